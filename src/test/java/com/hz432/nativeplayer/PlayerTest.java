/*
 * Robolectric tests of the app's two notification services, of MainActivity's playback as driven
 * by intents, and of MainActivity's static native methods for A4 detection, saving retuned WAV
 * files and streaming decode. Test audio is a sine tone written by javax.sound as a 16-bit
 * little-endian 44.1 kHz stereo WAV temp file. Launch starts the app, and Launch.shown renders
 * notifications for comparison.
 */
package com.hz432.nativeplayer;

import static com.hz432.nativeplayer.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import java.io.*;
import javax.sound.sampled.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every PCM byte written to any AudioTrack; track keeps the last track written to, so
     * its play state can be checked.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private AudioTrack track;

    private static String tone(double hz, int seconds) throws Exception {
        // Four bytes per stereo 16-bit frame: one second is 44100 * 4 = 176400 bytes.
        byte[] b = new byte[seconds * 44100 * 4];
        // Steps one two-byte sample at a time; i / 4 is the frame index, so both channels of a
        // frame get the same value (i = 0 and 2 are frame 0, i = 4 is frame 1).
        for (int i = 0; i < b.length; i += 2) {
            // Amplitude 12000 fits a signed 16-bit sample; hz 0 gives silence.
            int v = (int) (Math.sin(2 * Math.PI * hz * (i / 4) / 44100) * 12000);
            b[i] = (byte) v;
            b[i + 1] = (byte) (v >> 8);
        }
        return wav(b);
    }

    // 44.1 kHz stereo; a file:// URI escapes the name.
    private static String wav(byte[] b) throws Exception {
        // The name has a space and non-ASCII characters, so playing it checks that the app decodes
        // the escaped URI back to the file.
        File f = File.createTempFile("音 432", ".wav");
        f.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b),
            new AudioFormat(44100, 16, 2, true, false), b.length / 4), AudioFileFormat.Type.WAVE, f);
        return f.getPath();
    }

    @Test
    public void bothServicesNotify() {
        // Both checks post to the same application shadow, so the first service's broadcast is
        // index 0 and the second's is index 1; this order is required.
        check(PlayerService.class, "com.hz432.nativeplayer.", 0);
        check(com.hz432.player.PlayerService.class, "com.hz432.player.", 1);
    }

    private void check(Class<? extends Service> type, String names, int broadcast) {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Started as not playing, it shows the given title and the play label, and relays the PREV
        // action as a NOTIF_ACTION broadcast.
        Service service = Robolectric.buildService(type, new Intent(names + "PREV")
            .putExtra("title", "a.wav").putExtra("playing", false)).create().startCommand(0, 1).get();
        assertEquals("432播放器·原生版 | a.wav | 上一首 | 播放 | 下一首", Launch.shown(nm.getNotification(1)));
        assertEquals(MainActivity.class.getName(),
            shadowOf(nm.getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
        Intent sent = shadowOf(app).getBroadcastIntents().get(broadcast);
        assertEquals(names + "NOTIF_ACTION", sent.getAction());
        assertEquals(names + "PREV", sent.getStringExtra("action"));

        // A null intent makes the service show its default text and the other toggle label.
        service.onStartCommand(null, 0, 2);
        assertEquals("432播放器·原生版 | 432播放器 | 上一首 | 暂停 | 下一首", Launch.shown(nm.getNotification(1)));
        // Destroying the service must remove its notification.
        service.onDestroy();
        assertEquals(0, nm.size());
    }

    @Test
    public void playsTheFirstFileAndAnswersTheButtons() throws Exception {
        ShadowAudioTrack.addAudioDataListener((t, pcm, format) -> { track = t; played.writeBytes(pcm); });
        // Two separate files with the same tone, so only the notification's file name tells them
        // apart.
        String a = tone(440, 1), b = tone(440, 1);
        ActivityController<MainActivity> activity = Launch.open(a, b);
        activity.get().decoder.join();
        // Only the first file plays: about one second of bytes, within a tenth of a second.
        assertEquals(44100 * 4, played.size(), 4410 * 4);
        // The played PCM, written back as a WAV, detects as about 432 Hz, so playback retunes the
        // 440 Hz tone.
        assertEquals(432, nativeDetectA4(wav(played.toByteArray())), 1);
        assertShown(a, "暂停");

        // The activity takes both services' action names.
        activity.newIntent(new Intent(PlayerService.ACTION_TOGGLE));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        assertShown(a, "播放");
        activity.newIntent(new Intent("com.hz432.player.TOGGLE"));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertShown(a, "暂停");

        activity.newIntent(new Intent(PlayerService.ACTION_NEXT));
        assertShown(b, "暂停");
        // With two files NEXT wraps from b back to a, and PREV from a goes to b.
        activity.newIntent(new Intent("com.hz432.player.NEXT"));
        assertShown(a, "暂停");
        activity.newIntent(new Intent("com.hz432.player.PREV"));
        assertShown(b, "暂停");

        activity.destroy();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openedWithNoFilePlaysNothing() {
        // With no files, NEXT does nothing and no service is started.
        Launch.open().newIntent(new Intent(PlayerService.ACTION_NEXT)).destroy();
        assertEquals("no notification", Launch.notification());
    }

    private static void assertShown(String file, String toggle) {
        assertEquals("432播放器·原生版 | " + new File(file).getName() + " | 上一首 | " + toggle + " | 下一首",
            Launch.notification());
    }

    @Test
    public void detectsA4() throws Exception {
        assertEquals(440, nativeDetectA4(tone(440, 3)), 0.5);
        assertEquals(432, nativeDetectFast(tone(432, 3)), 0.5);
        // Silence and a missing file both give 0.
        assertEquals(0, nativeDetectA4(tone(0, 1)), 0);
        assertEquals(0, nativeDetectA4("/none.wav"), 0);
        assertTrue(getNativeVersion().contains("SoundTouch 2."));

        // Ten seconds is long enough that the cancel lands during detection.
        String path = tone(440, 10);
        float[] found = {-1};
        Thread detection = new Thread(() -> found[0] = nativeDetectA4(path));
        detection.start();
        // Cancel is requested every millisecond until the thread ends, so it comes while detection
        // runs, not only before it starts; a cancelled run gives 0.
        while (detection.isAlive()) {
            nativeSetDetectCancel();
            detection.join(1);
        }
        assertEquals(0, found[0], 0);
    }

    @Test
    public void savesRetunedTo432() throws Exception {
        String out = File.createTempFile("out", ".wav").getPath();
        assertTrue(nativeSaveToWav(tone(440, 3), out, 432f / 440f));
        AudioFileFormat saved = AudioSystem.getAudioFileFormat(new File(out));
        assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), saved.getFormat().toString());
        // The frame count stays at about three seconds, so the change is in pitch and not in
        // length.
        assertEquals(3 * 44100, saved.getFrameLength(), 4410);
        assertEquals(432, nativeDetectA4(out), 1);
        // A missing input or an output in a missing directory gives false.
        assertFalse(nativeSaveToWav("/none.wav", out, 1));
        assertFalse(nativeSaveToWav(tone(440, 1), "/none/out.wav", 1));
    }

    @Test
    public void streamsSeeksAndStops() throws Exception {
        String uri = Uri.fromFile(new File(tone(440, 2))).toString();
        // Two seconds is 352800 bytes, give or take 17640.
        assertEquals(2 * 44100 * 4, stream(uri, () -> {}), 4410 * 4);
        assertEquals(44100, nativeGetSampleRate());
        assertEquals(2, nativeGetChannels());
        assertEquals(2_000_000, nativeGetDurationUs());
        // Seeking to 1.5 s at the first block leaves about 0.5 s, under the 0.8 s bound.
        assertTrue(stream(uri, () -> nativeSeekUs(1_500_000)) < 44100 * 4 * 0.8);
        // Stopping at the first block leaves less than 0.2 s of bytes.
        assertTrue(stream(uri, MainActivity::nativeStopPlay) < 44100 * 4 * 0.2);
        assertFalse(nativeStreamDecode("file:///none.wav", 1, null));
    }

    // The bytes that reach onPcm; first runs at the first block.
    private static int stream(String uri, Runnable first) {
        // A one-element array lets the anonymous class add to the count.
        int[] bytes = {0};
        assertTrue(nativeStreamDecode(uri, 1, new Object() {
            public void onPcm(byte[] pcm, int size) {
                // A count of zero marks the first block, which holds only while blocks have
                // nonzero size.
                if (bytes[0] == 0) first.run();
                bytes[0] += size;
            }
        }));
        return bytes[0];
    }
}
