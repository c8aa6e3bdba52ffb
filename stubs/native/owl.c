// Stand-in for the native library libowl.so: loaded by IlinkLiveImpl; holds AudioCollector's recorder natives, a recorder device that keeps its state (stopped, recording, paused) and records no sound.
#include <jni.h>

enum { STOPPED, RECORDING, PAUSED };
static int state = STOPPED;
static int channels, sample_rate;

JNIEXPORT jint JNICALL Java_com_tencent_wx_gamelive_audio_AudioCollector_startRecording(JNIEnv *env, jobject self, jint channel_count, jint rate) {
    if (state != STOPPED || channel_count < 1 || rate <= 0)
        return -1;
    channels = channel_count;
    sample_rate = rate;
    state = RECORDING;
    return 0;
}

JNIEXPORT void JNICALL Java_com_tencent_wx_gamelive_audio_AudioCollector_stopRecording(JNIEnv *env, jobject self) {
    state = STOPPED;
}

JNIEXPORT jint JNICALL Java_com_tencent_wx_gamelive_audio_AudioCollector_pauseRecording(JNIEnv *env, jobject self) {
    if (state != RECORDING)
        return -1;
    state = PAUSED;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_wx_gamelive_audio_AudioCollector_resumeRecording(JNIEnv *env, jobject self) {
    if (state != PAUSED)
        return -1;
    state = RECORDING;
    return 0;
}
