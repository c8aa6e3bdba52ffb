// Stand-in for the engine's native library libUE4.so: receives the deep links MoeDeeplinkMgr hands on.
#include <jni.h>
#include <string.h>

static char last_deeplink[4096];

JNIEXPORT void JNICALL Java_com_tencent_letsgo_deeplink_MoeDeeplinkMgr_nativeProcessDeeplink(JNIEnv *env, jclass cls, jstring link)
{
    const char *s = (*env)->GetStringUTFChars(env, link, NULL);
    strncpy(last_deeplink, s, sizeof last_deeplink - 1);
    (*env)->ReleaseStringUTFChars(env, link, s);
}

JNIEXPORT jstring JNICALL Java_com_evrivel_ue4_EngineCore_lastDeeplink(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, last_deeplink);
}
