/*
 * Plays a list of audio URIs from the launching intent with pitch set to the ratio 432/440, using
 * a native decoder that streams 16-bit PCM back into onPcm. play() stops the current decode, picks
 * a wrapped index, sets the pitch, starts a decoder thread and refreshes the foreground
 * notification. The decoder thread creates and feeds the AudioTrack, while the UI thread pauses,
 * resumes or releases it, so paused and track are shared between both threads.
 */
package com.hz432.nativeplayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

// JNI 入口：加载原生播放库与 soundtouch
public class MainActivity extends Activity {
    static { System.loadLibrary("native-player"); System.loadLibrary("soundtouch"); }


    // 流式解码：传 URI 字符串 + 速率 + 回调对象
    public static native boolean nativeStreamDecode(
        String uri, float rate, Object callback);
    public static native float nativeDetectFast(String wavPath);
    public static native void nativeSetDetectCancel();
    // 原生检测：传 wav 路径 → 返回频率
    public static native float nativeDetectA4(String wavPath);
    public static native String getNativeVersion();
    public static native boolean nativeSaveToWav(String wavPath, String outPath, float pitch);

    // 播放
    public static native void nativeStopPlay();  // 停止原生播放
    public static native void nativeSetPitch(float pitch);

    // Seek
    public static native void nativeSeekUs(long posUs);

    // 音频信息
    public static native long nativeGetDurationUs();
    public static native int nativeGetSampleRate();
    public static native int nativeGetChannels();

    /**
     * Filled only in onCreate, so the index arithmetic in play() works against a fixed size.
     */
    private final List<Uri> tracks = new ArrayList<>();
    private int index;
    /**
     * Written on the UI thread and read by onPcm on the decoder thread, hence volatile.
     */
    private volatile boolean paused;
    /**
     * Created lazily by onPcm on the decoder thread and released by stop() on the UI thread.
     */
    private volatile AudioTrack track;
    Thread decoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipData clip = getIntent().getClipData();
        // Multiple selections arrive as clip data; the single data URI is used only when there is
        // no clip.
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) tracks.add(clip.getItemAt(i).getUri());
        if (clip == null && getIntent().getData() != null) tracks.add(getIntent().getData());
        if (!tracks.isEmpty()) play(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without tracks there is no entry for index to point at, so button actions are ignored.
        if (tracks.isEmpty() || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case PlayerService.ACTION_TOGGLE:
            // Each service class defines its own action strings, so either set is accepted here.
            case com.hz432.player.PlayerService.ACTION_TOGGLE:
                paused = !paused;
                // track stays null until the first PCM chunk arrives; onPcm then starts it only if
                // not paused.
                if (track != null) { if (paused) track.pause(); else track.play(); }
                showNotification();
                break;
            case PlayerService.ACTION_PREV:
            case com.hz432.player.PlayerService.ACTION_PREV:
                play(index - 1);
                break;
            case PlayerService.ACTION_NEXT:
            case com.hz432.player.PlayerService.ACTION_NEXT:
                play(index + 1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        stop();
        stopService(new Intent(this, PlayerService.class));
        super.onDestroy();
    }

    private void play(int i) {
        stop();
        // Adding the size before the modulo wraps both ends: with 3 tracks, play(-1) gives 2 and
        // play(3) gives 0.
        index = (i + tracks.size()) % tracks.size();
        paused = false;
        String uri = tracks.get(index).toString();
        // The ratio passed is about 0.9818.
        nativeSetPitch(432f / 440f);
        // Runs on its own thread until decoding ends or nativeStopPlay is called, passing this
        // activity as the object whose onPcm receives the PCM.
        decoder = new Thread(() -> nativeStreamDecode(uri, 1f, this));
        decoder.start();
        showNotification();
    }

    // 先释放 AudioTrack，暂停时阻塞的 write 才会返回
    private void stop() {
        if (track != null) track.release();
        // Repeats the stop request every 50 ms until the decoder thread finishes, so a new decode
        // never overlaps the old one; if interrupted it returns with track still set.
        while (decoder != null && decoder.isAlive()) {
            nativeStopPlay();
            try { decoder.join(50); } catch (InterruptedException e) { return; }
        }
        track = null;
    }

    private void showNotification() {
        // Each call restarts the service, which rebuilds the notification from the URI's last path
        // segment and the current play state.
        startService(new Intent(this, PlayerService.class)
            .putExtra(PlayerService.EXTRA_TITLE, tracks.get(index).getLastPathSegment())
            .putExtra(PlayerService.EXTRA_PLAYING, !paused));
    }

    // nativeStreamDecode 的回调
    public void onPcm(byte[] pcm, int size) {
        // The output format comes from the native side, so the track is built on the first chunk;
        // one native channel selects mono, any other count stereo.
        if (track == null) {
            int rate = nativeGetSampleRate();
            int ch = nativeGetChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, ch, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(rate, ch, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            if (!paused) track.play();
        }
        // In stream mode this blocking write waits while the buffer is full, which paces decoding
        // to playback.
        track.write(pcm, 0, size);
    }
}
