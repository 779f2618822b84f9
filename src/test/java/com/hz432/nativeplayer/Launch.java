/*
 * Runs the app under Robolectric with the audio files named in the "tracks" system property, as
 * Android would launch it with shared files. It waits for the activity's decoder to finish, then
 * prints the started service's notification and how much PCM the shadowed AudioTrack received,
 * with its format. open builds the launch intent and starts MainActivity; notification then
 * creates the service from the intent the activity started, and shown turns its notification into
 * one line, which PlayerTest also uses.
 */
package com.hz432.nativeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** The app's start; it does only the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Counts every block's bytes halved, two bytes per sample over all channels: one second of
     * 44.1 kHz stereo gives 176400 bytes, so 88200.
     */
    private long samples;
    /**
     * Stays empty when no audio arrives, so the output shows only the count.
     */
    private String format = "";

    @Test
    public void run() throws Exception {
        // Registered before the app opens so that no block is missed; each block overwrites
        // format, so the last one wins.
        ShadowAudioTrack.addAudioDataListener((track, pcm, f) -> {
            samples += pcm.length / 2;
            format = " samples, " + f.getSampleRate() + " Hz, " + f.getChannelCount() + " channels";
        });
        // Joining the decoder makes sure all PCM has been written before printing. Paths are split
        // on commas, so a path can't contain one.
        open(System.getProperty("tracks").split(",")).get().decoder.join();
        System.out.println(notification() + "\n" + samples + format);
    }

    // Opens the app with the files, as Android does.
    static ActivityController<MainActivity> open(String... files) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String file : files) {
            ClipData.Item item = new ClipData.Item(Uri.fromFile(new File(file).getAbsoluteFile()));
            if (intent.getClipData() == null) intent.setClipData(new ClipData("tracks", new String[] {"audio/*"}, item));
            else intent.getClipData().addItem(item);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Runs the started service; returns what its notification shows.
    static String notification() {
        // Null means the activity started no service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starting the command is what makes the service post its foreground notification.
        return started == null ? "no notification" : shown(shadowOf(
            Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get()).getLastForegroundNotification());
    }

    static String shown(Notification n) {
        // Joins title, text and each action title with " | ", in button order.
        StringBuilder s = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
            .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) s.append(" | ").append(a.title);
        return s.toString();
    }
}
