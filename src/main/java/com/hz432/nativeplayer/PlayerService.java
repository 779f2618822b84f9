/*
 * Keeps a foreground notification whose previous, play/pause and next buttons reopen MainActivity
 * carrying one of this class's action strings. Each start command rebuilds the notification from
 * the title and playing extras and rebroadcasts any action it was started with. The channel is
 * created in onCreate on Android 8.0 and later, before any notification is posted to it.
 */
package com.hz432.nativeplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class PlayerService extends Service {
    /**
     * Same id as in com.hz432.player.PlayerService, so both services post to one channel.
     */
    private static final String CHANNEL_ID = "player432";
    public static final String ACTION_TOGGLE = "com.hz432.nativeplayer.TOGGLE";
    public static final String ACTION_PREV   = "com.hz432.nativeplayer.PREV";
    public static final String ACTION_NEXT   = "com.hz432.nativeplayer.NEXT";
    public static final String EXTRA_TITLE   = "title";
    public static final String EXTRA_PLAYING = "playing";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "432播放器",
                NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 将收到的 action 以广播转发
        if (intent != null && intent.getAction() != null) {
            // MainActivity starts this service without an action, so only intents that carry one
            // are rebroadcast, with the action string in the "action" extra.
            sendBroadcast(new Intent("com.hz432.nativeplayer.NOTIF_ACTION")
                .putExtra("action", intent.getAction()));
        }

        // Defaults cover a missing extra or a null intent, as after a sticky restart: the text
        // becomes "432播放器" and the toggle button reads "暂停".
        String title = "432播放器";
        boolean playing = true;
        if (intent != null) {
            if (intent.getStringExtra(EXTRA_TITLE) != null)
                title = intent.getStringExtra(EXTRA_TITLE);
            playing = intent.getBooleanExtra(EXTRA_PLAYING, true);
        }

        // Each PendingIntent gets its own request code, 0 to 3; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent piOpen = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // ── 按钮 PendingIntent ──
        PendingIntent piPrev = PendingIntent.getActivity(this, 1,
            new Intent(this, MainActivity.class)
                .setAction(ACTION_PREV)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // SINGLE_TOP hands the action to an existing MainActivity on top of its task through
        // onNewIntent, which is where the actions are handled, rather than onCreate.
        PendingIntent piToggle = PendingIntent.getActivity(this, 2,
            new Intent(this, MainActivity.class)
                .setAction(ACTION_TOGGLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piNext = PendingIntent.getActivity(this, 3,
            new Intent(this, MainActivity.class)
                .setAction(ACTION_NEXT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The constructor taking a channel id is needed from API 26; older releases use the plain
        // one.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The toggle label follows the playing extra, while its icon is always the pause icon.
        Notification n = builder
            .setContentTitle("432播放器·原生版")
            .setContentText(title)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(piOpen)
            .setOngoing(true)
            // 三个操作按钮
            .addAction(android.R.drawable.ic_media_previous,
                "上一首", piPrev)
            .addAction(android.R.drawable.ic_media_pause,
                playing ? "暂停" : "播放", piToggle)
            .addAction(android.R.drawable.ic_media_next,
                "下一首", piNext)
            .build();

        // Reusing id 1 on every command replaces the posted notification instead of adding
        // another.
        startForeground(1, n);
        // The system may recreate the service with a null intent, which the defaults above handle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any exception from leaving the foreground state is ignored so super.onDestroy still
        // runs.
        try { stopForeground(true); } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Used only as a started service; binding returns nothing.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
