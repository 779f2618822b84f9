package com.hz432.nativeplayer;

// JNI 入口：加载原生播放库与 soundtouch
public class MainActivity {
    static { System.loadLibrary("native-player"); System.loadLibrary("soundtouch"); }


    // 流式解码：传 URI 字符串 + 速率 + 回调对象
    public static native boolean nativeStreamDecode(
        String uri, float rate, Object callback);
    /**
     * These bind through JNI to symbols in the two libraries loaded above, so renaming the class,
     * its package or a method breaks the link.
     */
    public static native float nativeDetectFast(String wavPath);
public static native void nativeSetDetectCancel();
    // 原生检测：传 wav 路径 → 返回频率
    public static native float nativeDetectA4(String wavPath);
    public static native String getNativeVersion();
    /**
     * Takes the same pitch factor as nativeSetPitch and reports success as a boolean.
     */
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
}
