/*
 * Runs the same foreground notification logic as the nativeplayer service, but with
 * com.hz432.player action strings and broadcast action. Each start command reads the title and
 * playing extras, rebroadcasts any incoming action, and posts an ongoing notification whose
 * buttons launch com.hz432.nativeplayer.MainActivity with one of these actions. MainActivity
 * accepts this action set alongside its own package's, so either service's buttons drive the same
 * player.
 */
package com.hz432.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import com.hz432.nativeplayer.MainActivity;

/**
 * 后台播放前台服务：显示带上一首/暂停/下一首按钮的通知.
 */
public class PlayerService extends Service {

    /**
     * Same id as the nativeplayer service's channel, so creating it here on Android 8.0 and later
     * leaves a single shared channel.
     */
    private static final String CHANNEL_ID = "player432";

    /**
     * MainActivity's onNewIntent matches these alongside the nativeplayer action strings.
     */
    public static final String ACTION_TOGGLE = "com.hz432.player.TOGGLE";
    public static final String ACTION_PREV   = "com.hz432.player.PREV";
    public static final String ACTION_NEXT   = "com.hz432.player.NEXT";

    /**
     * MainActivity sends these extras under the nativeplayer class's constants, which have the
     * same key values, so they are read correctly here.
     */
    public static final String EXTRA_TITLE   = "title";
    public static final String EXTRA_PLAYING = "playing";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "432播放器", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 将收到的 action 以广播转发
        if (intent != null && intent.getAction() != null) {
            // Only intents that carry an action are rebroadcast, with the action string in the
            // "action" extra.
            sendBroadcast(new Intent("com.hz432.player.NOTIF_ACTION").putExtra("action", intent.getAction()));
        }

        // With a null intent, as after a sticky restart, the text is "432播放器" and the toggle reads
        // "暂停".
        String title = "432播放器";
        boolean playing = true;
        if (intent != null) {
            if (intent.getStringExtra(EXTRA_TITLE) != null) title = intent.getStringExtra(EXTRA_TITLE);
            playing = intent.getBooleanExtra(EXTRA_PLAYING, true);
        }

        // 通知点击打开主界面
        PendingIntent piOpen = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // 通知按钮的 PendingIntent
        PendingIntent piPrev = PendingIntent.getActivity(this, 1,
            new Intent(this, MainActivity.class).setAction(ACTION_PREV)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // SINGLE_TOP delivers the action to a MainActivity already on top through onNewIntent,
        // where the button actions are handled.
        PendingIntent piToggle = PendingIntent.getActivity(this, 2,
            new Intent(this, MainActivity.class).setAction(ACTION_TOGGLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piNext = PendingIntent.getActivity(this, 3,
            new Intent(this, MainActivity.class).setAction(ACTION_NEXT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 26 a channel id must be given; older releases fall back to the deprecated
        // constructor.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // The warning suppression applies only to this local declaration.
            @SuppressWarnings("deprecation")
            Notification.Builder b = new Notification.Builder(this);
            builder = b;
        }

        // The toggle button's label follows the playing extra, while its icon is always the pause
        // icon.
        Notification n = builder
                .setContentTitle("432播放器·原生版")
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(piOpen)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_previous, "上一首", piPrev)
                .addAction(android.R.drawable.ic_media_pause,
                        playing ? "暂停" : "播放", piToggle)
                .addAction(android.R.drawable.ic_media_next, "下一首", piNext)
                .build();

        // Using id 1 on every command replaces the existing notification rather than adding
        // another.
        startForeground(1, n);
        // A restarted service receives a null intent, covered by the defaults above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Exceptions from leaving the foreground state are ignored so super.onDestroy still runs.
        try { stopForeground(true); } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * The service is only started, never bound, so no binder is offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
