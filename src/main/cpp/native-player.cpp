// native-player: MainActivity 的 JNI 方法
#include <jni.h>
#include <sndfile.h>
#include <soundtouch/SoundTouch.h>
#include <atomic>
#include <cmath>
#include <complex>
#include <string>
#include <vector>

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_hz432_nativeplayer_MainActivity_##name

using namespace soundtouch;
typedef std::complex<double> cplx;

static const int BLOCK = 4096;  // 每块帧数
static const int N = 16384;     // FFT 长度
static std::atomic<bool> detectCancel(false), stopPlay(false);
static std::atomic<float> pitch(1.f);
static std::atomic<long long> seekUs(-1);
static long long durationUs;
static int sampleRate, channels;

// 路径或 file:// URI（还原 %XX）
static SNDFILE* open(JNIEnv* env, jstring uri, int mode, SF_INFO& info) {
    const char* c = env->GetStringUTFChars(uri, nullptr);
    std::string p = c;
    env->ReleaseStringUTFChars(uri, c);
    if (p.compare(0, 7, "file://") == 0) {
        std::string d;
        for (size_t i = 7; i < p.size(); i++)
            if (p[i] == '%' && i + 2 < p.size()) { d += (char) std::stoi(p.substr(i + 1, 2), nullptr, 16); i += 2; }
            else d += p[i];
        p = d;
    }
    return sf_open(p.c_str(), mode, &info);
}

// next() 在每块前可跳转、改音高或停止
template <class Next, class Out>
static bool pump(SNDFILE* in, int ch, SoundTouch& st, Next next, Out out) {
    std::vector<float> buf(BLOCK * ch);
    for (bool end = false; !end;) {
        if (!next()) return true;
        sf_count_t n = sf_readf_float(in, buf.data(), BLOCK);
        if (n > 0) st.putSamples(buf.data(), n);
        else { st.flush(); end = true; }
        while ((n = st.receiveSamples(buf.data(), BLOCK)) > 0)
            if (!out(buf.data(), (int) n)) return false;
    }
    return true;
}

static void fft(std::vector<cplx>& x) {
    int n = x.size();
    if (n == 1) return;
    std::vector<cplx> even(n / 2), odd(n / 2);
    for (int i = 0; i < n / 2; i++) even[i] = x[2 * i], odd[i] = x[2 * i + 1];
    fft(even);
    fft(odd);
    for (int k = 0; k < n / 2; k++) {
        cplx t = std::polar(1.0, -2 * M_PI * k / n) * odd[k];
        x[k] = even[k] + t;
        x[k + n / 2] = even[k] - t;
    }
}

// 每 every 块分析一块：各峰值偏离 440 Hz 网格的音分，在 100 音分的圆上平均
static float detect(JNIEnv* env, jstring path, int every) {
    detectCancel = false;
    SF_INFO info{};
    SNDFILE* f = open(env, path, SFM_READ, info);
    if (!f) return 0;
    int ch = info.channels;
    std::vector<float> buf(N * ch);
    std::vector<cplx> x(N);
    std::vector<double> mag(N / 2);
    double s = 0, c = 0;
    while (!detectCancel && sf_readf_float(f, buf.data(), N) == N) {
        for (int i = 0; i < N; i++) {
            double m = 0;
            for (int k = 0; k < ch; k++) m += buf[i * ch + k];
            x[i] = m / ch * (1 - cos(2 * M_PI * i / N)) / 2;
        }
        fft(x);
        double top = 1e-3;  // -60 dB 以下视为无音
        for (int i = 0; i < N / 2; i++) top = std::max(top, mag[i] = std::abs(x[i]) * 4 / N);
        for (int i = 2; i < N / 2 - 1; i++) {
            if (mag[i] < top / 10 || mag[i] <= mag[i - 1] || mag[i] < mag[i + 1]) continue;
            double l = log(mag[i - 1]), m = log(mag[i]), r = log(mag[i + 1]);
            double hz = (i + (l - r) / (2 * (l - 2 * m + r))) * info.samplerate / N;
            double a = 2 * M_PI * 12 * log2(hz / 440);
            if (hz > 50 && hz < 5000) s += mag[i] * sin(a), c += mag[i] * cos(a);
        }
        sf_seek(f, (sf_count_t) N * (every - 1), SEEK_CUR);
    }
    sf_close(f);
    return detectCancel || (s == 0 && c == 0) ? 0 : 440 * pow(2, atan2(s, c) / (2 * M_PI) / 12);
}

static void setup(SoundTouch& st, const SF_INFO& info) {
    st.setSampleRate(info.samplerate);
    st.setChannels(info.channels);
}

JNI(jstring, getNativeVersion)(JNIEnv* env, jclass) {
    return env->NewStringUTF((std::string("native-player 1.0, SoundTouch ") + SoundTouch::getVersionString()).c_str());
}

JNI(jfloat, nativeDetectA4)(JNIEnv* env, jclass, jstring path) { return detect(env, path, 1); }

JNI(jfloat, nativeDetectFast)(JNIEnv* env, jclass, jstring path) { return detect(env, path, 4); }

JNI(void, nativeSetDetectCancel)(JNIEnv*, jclass) { detectCancel = true; }

JNI(jboolean, nativeSaveToWav)(JNIEnv* env, jclass, jstring wavPath, jstring outPath, jfloat p) {
    SF_INFO info{};
    SNDFILE* in = open(env, wavPath, SFM_READ, info);
    if (!in) return false;
    SF_INFO oi{0, info.samplerate, info.channels, SF_FORMAT_WAV | SF_FORMAT_PCM_16};
    SNDFILE* out = open(env, outPath, SFM_WRITE, oi);
    if (!out) { sf_close(in); return false; }
    sf_command(out, SFC_SET_CLIPPING, nullptr, SF_TRUE);
    SoundTouch st;
    setup(st, info);
    st.setPitch(p);
    bool ok = pump(in, info.channels, st, [] { return true; },
        [&](const float* b, int n) { return sf_writef_float(out, b, n) == n; });
    sf_close(in);
    return sf_close(out) == 0 && ok;
}

JNI(jboolean, nativeStreamDecode)(JNIEnv* env, jclass, jstring uri, jfloat rate, jobject callback) {
    stopPlay = false;
    seekUs = -1;
    SF_INFO info{};
    SNDFILE* in = open(env, uri, SFM_READ, info);
    if (!in) return false;
    sampleRate = info.samplerate;
    channels = info.channels;
    durationUs = info.frames * 1000000 / info.samplerate;
    SoundTouch st;
    setup(st, info);
    st.setRate(rate);
    jmethodID onPcm = env->GetMethodID(env->GetObjectClass(callback), "onPcm", "([BI)V");
    std::vector<jshort> pcm;
    pump(in, info.channels, st, [&] {
        long long us = seekUs.exchange(-1);
        if (us >= 0) { sf_seek(in, us * info.samplerate / 1000000, SEEK_SET); st.clear(); }
        st.setPitch(pitch);
        return !stopPlay;
    }, [&](const float* b, int frames) {
        int n = frames * info.channels;
        pcm.resize(n);
        for (int i = 0; i < n; i++) pcm[i] = std::max(-32768, std::min(32767, (int) lrintf(b[i] * 32767)));
        jbyteArray a = env->NewByteArray(2 * n);
        env->SetByteArrayRegion(a, 0, 2 * n, (jbyte*) pcm.data());  // 各平台均为小端
        env->CallVoidMethod(callback, onPcm, a, 2 * n);
        env->DeleteLocalRef(a);
        return !env->ExceptionCheck();
    });
    sf_close(in);
    return true;
}

JNI(void, nativeStopPlay)(JNIEnv*, jclass) { stopPlay = true; }

JNI(void, nativeSetPitch)(JNIEnv*, jclass, jfloat p) { pitch = p; }

JNI(void, nativeSeekUs)(JNIEnv*, jclass, jlong us) { seekUs = us; }

JNI(jlong, nativeGetDurationUs)(JNIEnv*, jclass) { return durationUs; }

JNI(jint, nativeGetSampleRate)(JNIEnv*, jclass) { return sampleRate; }

JNI(jint, nativeGetChannels)(JNIEnv*, jclass) { return channels; }
