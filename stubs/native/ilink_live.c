// Stand-in for the ilink live SDK's native core (libilink_live.so): the session's state, its answers through the callback object, and the log uploader's handles.
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *appid, *token, *addr, *extra;
    int inited, fps, gray, logined, live, game_live_api, max_bitrate, sample_rate;
    long long video_frames, audio_bytes;
    jobject cb;
} Session;

#define FN(name) Java_com_tencent_ilinklive_interfaces_IlinkLive_##name
#define REPORT_EVERY_FRAMES 30

static void set_long(JNIEnv *env, jobject thiz, const char *name, jlong v) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, c, name, "J"), v);
}

static Session *get(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    return (Session *) (intptr_t) (*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, c, "nativeHandle", "J"));
}

static char *dup_str(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void call(JNIEnv *env, Session *s, const char *name, const char *sig, ...) {
    if (!s || !s->cb || (*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->GetObjectClass(env, s->cb);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, s->cb, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
}

static void answer(JNIEnv *env, Session *s, const char *name, jlong id, const char *json) {
    jstring js = (*env)->NewStringUTF(env, json);
    call(env, s, name, "(JLjava/lang/String;)V", id, js);
    (*env)->DeleteLocalRef(env, js);
}

static void bytes_event(JNIEnv *env, Session *s, const char *name, const char *json) {
    jsize n = (jsize) strlen(json);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) json);
    call(env, s, name, "([B)V", a);
    (*env)->DeleteLocalRef(env, a);
}

static const char *code_json(int code) {
    return code == 0 ? "{\"err_code\":0}" : "{\"err_code\":-1,\"err_msg\":\"not logged in\"}";
}

static void stop_live(JNIEnv *env, Session *s) {
    if (s->live) {
        s->live = 0;
        call(env, s, "onLiveStopEvent", "()V");
    }
}

static int login(Session *s, int ok) {
    if (ok && s->inited) s->logined = 1;
    return s->logined ? 0 : -1;
}

// A request the server would answer: echoed back as {"err_code":0,"request":"<escaped>"}.
static void answer_request(JNIEnv *env, Session *s, const char *name, jlong id, jstring req) {
    if (!s->logined) {
        answer(env, s, name, id, code_json(-1));
        return;
    }
    char *in = dup_str(env, req), *out = malloc(strlen(in) * 6 + 40), *p = out;
    p += sprintf(p, "{\"err_code\":0,\"request\":\"");
    for (unsigned char *c = (unsigned char *) in; *c; c++) {
        if (*c == '"' || *c == '\\') p += sprintf(p, "\\%c", *c);
        else if (*c < 0x20) p += sprintf(p, "\\u%04x", *c);
        else *p++ = (char) *c;
    }
    strcpy(p, "\"}");
    answer(env, s, name, id, out);
    free(in);
    free(out);
}

static void frame(JNIEnv *env, Session *s, int width, int height) {
    if (!s || !s->live || ++s->video_frames % REPORT_EVERY_FRAMES) return;
    char json[200];
    snprintf(json, sizeof json, "{\"video_frames\":%lld,\"audio_bytes\":%lld,\"width\":%d,\"height\":%d,\"max_bitrate\":%d}",
             s->video_frames, s->audio_bytes, width, height, s->max_bitrate);
    bytes_event(env, s, "onRtmpReportDataEvent", json);
}

static void audio(JNIEnv *env, Session *s, jobject buf) {
    jlong n = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    if (s && s->live && n > 0) s->audio_bytes += n;
}

JNIEXPORT void JNICALL FN(jniCreateIlinkLive__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring appid, jstring token) {
    Session *s = calloc(1, sizeof(Session));
    s->appid = dup_str(env, appid);
    s->token = dup_str(env, token);
    s->addr = strdup("");
    s->extra = strdup("");
    set_long(env, thiz, "nativeHandle", (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL FN(jniDestroyIlinkLive)(JNIEnv *env, jobject thiz) {
    Session *s = get(env, thiz);
    if (!s) return;
    if (s->cb) (*env)->DeleteGlobalRef(env, s->cb);
    free(s->appid);
    free(s->token);
    free(s->addr);
    free(s->extra);
    free(s);
    set_long(env, thiz, "nativeHandle", 0);
    set_long(env, thiz, "callbackHandle", 0);
}

JNIEXPORT void JNICALL FN(jniSetCallback)(JNIEnv *env, jobject thiz, jobject cb) {
    Session *s = get(env, thiz);
    if (s->cb) (*env)->DeleteGlobalRef(env, s->cb);
    s->cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    set_long(env, thiz, "callbackHandle", (jlong) (intptr_t) s->cb);
}

JNIEXPORT void JNICALL FN(jniInit)(JNIEnv *env, jobject thiz, jstring addr, jint fps, jint audio_kb, jboolean gray) {
    Session *s = get(env, thiz);
    free(s->addr);
    s->addr = dup_str(env, addr);
    s->fps = fps;
    s->gray = gray;
    s->inited = 1;
}

JNIEXPORT void JNICALL FN(jniUnInit)(JNIEnv *env, jobject thiz) {
    Session *s = get(env, thiz);
    stop_live(env, s);
    s->inited = 0;
}

JNIEXPORT void JNICALL FN(jniAppWillEnterForeground)(JNIEnv *env, jobject thiz) {
    Session *s = get(env, thiz);
    if (s->live) bytes_event(env, s, "onVideoEncodeAdjustEvent", "{\"force_keyframe\":true}");
}

JNIEXPORT jboolean JNICALL FN(jniCanAutoLogin)(JNIEnv *env, jobject thiz) {
    Session *s = get(env, thiz);
    return s->inited && s->token[0];
}

JNIEXPORT void JNICALL FN(jniAutoLogin)(JNIEnv *env, jobject thiz, jlong id) {
    Session *s = get(env, thiz);
    call(env, s, "onAutoLoginComplete", "(JI)V", id, login(s, s->token[0] != 0));
}

JNIEXPORT void JNICALL FN(jniJsAutoLogin)(JNIEnv *env, jobject thiz, jlong id) {
    Session *s = get(env, thiz);
    answer(env, s, "onJsAutoLoginComplete", id, code_json(login(s, s->token[0] != 0)));
}

JNIEXPORT void JNICALL FN(jniThirdAppLogin)(JNIEnv *env, jobject thiz, jlong id, jbyteArray identity, jint app) {
    Session *s = get(env, thiz);
    call(env, s, "onThirdAppLoginComplete", "(JI)V", id, login(s, identity && (*env)->GetArrayLength(env, identity) > 0));
}

JNIEXPORT void JNICALL FN(jniJsThirdAppLogin)(JNIEnv *env, jobject thiz, jlong id, jbyteArray identity, jint app) {
    Session *s = get(env, thiz);
    answer(env, s, "onJsThirdAppLoginComplete", id, code_json(login(s, identity && (*env)->GetArrayLength(env, identity) > 0)));
}

JNIEXPORT void JNICALL FN(jniJsLogout)(JNIEnv *env, jobject thiz, jlong id) {
    Session *s = get(env, thiz);
    stop_live(env, s);
    s->logined = 0;
    answer(env, s, "onJsLogoutComplete", id, code_json(0));
}

JNIEXPORT void JNICALL FN(jniJsSendAppRequest)(JNIEnv *env, jobject thiz, jlong id, jstring value) {
    answer_request(env, get(env, thiz), "onJsSendAppRequestComplete", id, value);
}

JNIEXPORT void JNICALL FN(jniSendTransferRequest)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    answer_request(env, get(env, thiz), "onSendTransferRequestComplete", id, params);
}

// params: {"path":"<file>"}; the file is read in chunks, each reported as progress.
JNIEXPORT void JNICALL FN(jniUploadMediaFile)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    char *p = dup_str(env, params), *path = strstr(p, "\"path\":\""), json[100];
    FILE *f = NULL;
    if (path) {
        path += 8;
        char *end = strchr(path, '"');
        if (end) *end = 0;
        f = fopen(path, "rb");
    }
    if (!f) {
        answer(env, s, "onUploadMediaFileComplete", id, "{\"err_code\":-1,\"err_msg\":\"cannot open file\"}");
        free(p);
        return;
    }
    fseek(f, 0, SEEK_END);
    long long total = ftell(f), done = 0;
    fseek(f, 0, SEEK_SET);
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) {
        done += (long long) n;
        call(env, s, "onUploadMediaFileProgress", "(JJJ)V", id, (jlong) done, (jlong) total);
    }
    fclose(f);
    free(p);
    snprintf(json, sizeof json, "{\"err_code\":0,\"size\":%lld}", done);
    answer(env, s, "onUploadMediaFileComplete", id, json);
}

JNIEXPORT void JNICALL FN(jniFinderInit)(JNIEnv *env, jobject thiz, jlong id) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderInitComplete", id, code_json(s->inited ? 0 : -1));
}

// Creating the live gives the stream its push url, then starts it.
JNIEXPORT void JNICALL FN(jniFinderCreateLive)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderCreateLiveComplete", id, code_json(s->logined ? 0 : -1));
    if (!s->logined || s->live) return;
    char url[300];
    snprintf(url, sizeof url, "rtmp://127.0.0.1/live/%.200s", s->appid);
    jstring js = (*env)->NewStringUTF(env, url);
    call(env, s, "onRtmpUrlUpdateEvent", "(Ljava/lang/String;)V", js);
    (*env)->DeleteLocalRef(env, js);
    s->live = 1;
    s->video_frames = s->audio_bytes = 0;
    call(env, s, "onLiveStartEvent", "()V");
}

JNIEXPORT void JNICALL FN(jniFinderCloseLive)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderCloseLiveComplete", id, code_json(s->logined ? 0 : -1));
    stop_live(env, s);
}

JNIEXPORT void JNICALL FN(jniFinderSetAnchorStatus)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderSetAnchorStatusComplete", id, code_json(s->logined ? 0 : -1));
}

JNIEXPORT void JNICALL FN(jniFinderJoinLive)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderJoinLiveComplete", id, code_json(s->logined ? 0 : -1));
}

JNIEXPORT void JNICALL FN(jniFinderLivePrepare)(JNIEnv *env, jobject thiz, jlong id, jstring params) {
    Session *s = get(env, thiz);
    answer(env, s, "onFinderLivePrepareComplete", id, code_json(s->logined ? 0 : -1));
}

JNIEXPORT void JNICALL FN(jniUseGameLiveApi)(JNIEnv *env, jobject thiz, jboolean on) {
    get(env, thiz)->game_live_api = on;
}

JNIEXPORT void JNICALL FN(jniSendAudioData)(JNIEnv *env, jobject thiz, jobject buf) {
    audio(env, get(env, thiz), buf);
}

JNIEXPORT void JNICALL FN(jniSendAACAudioData)(JNIEnv *env, jobject thiz, jobject buf) {
    audio(env, get(env, thiz), buf);
}

JNIEXPORT void JNICALL FN(jniSendRGBAVideoData)(JNIEnv *env, jobject thiz, jobject buf, jint w, jint h, jboolean flip, jint row_bytes) {
    frame(env, get(env, thiz), w, h);
}

JNIEXPORT void JNICALL FN(jniSendH264VideoData)(JNIEnv *env, jobject thiz, jobject buf, jboolean idr, jlong pts) {
    frame(env, get(env, thiz), 0, 0);
}

JNIEXPORT void JNICALL FN(jniSetVideoMaxBitrate)(JNIEnv *env, jobject thiz, jint kbps) {
    Session *s = get(env, thiz);
    int changed = kbps != s->max_bitrate;
    s->max_bitrate = kbps;
    if (changed && s->live) call(env, s, "onVideoBitrateAdjustEvent", "(I)V", kbps);
}

JNIEXPORT void JNICALL FN(jniSetExtraSetting)(JNIEnv *env, jobject thiz, jstring json) {
    Session *s = get(env, thiz);
    free(s->extra);
    s->extra = dup_str(env, json);
}

JNIEXPORT void JNICALL FN(jniSetAudioSampleRate)(JNIEnv *env, jobject thiz, jint rate) {
    get(env, thiz)->sample_rate = rate;
}

// The session asks for the logs of [begin, end] to be uploaded.
JNIEXPORT void JNICALL FN(jniUploadLogfiles)(JNIEnv *env, jobject thiz, jint begin, jint end) {
    Session *s = get(env, thiz);
    char json[300];
    snprintf(json, sizeof json, "{\"appid\":\"%.200s\",\"begin\":%d,\"end\":%d}", s->appid, begin, end);
    bytes_event(env, s, "onRequestUploadLogfilesEvent", json);
}

#define MAX_UPLOADERS 16
static int uploader_used[MAX_UPLOADERS];

static int uploader_slot(jlong h) {
    return h >= 1 && h <= MAX_UPLOADERS && uploader_used[h - 1] ? (int) h - 1 : -1;
}

JNIEXPORT jlong JNICALL Java_com_tencent_ilink_loguploaderins_IlinkLogUploaderInsJniInterface_aa(JNIEnv *env, jclass cls) {
    for (int i = 0; i < MAX_UPLOADERS; i++) {
        if (!uploader_used[i]) {
            uploader_used[i] = 1;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_tencent_ilink_loguploaderins_IlinkLogUploaderInsJniInterface_ac(JNIEnv *env, jclass cls, jlong h, jbyteArray info) {
    int i = uploader_slot(h);
    if (i < 0 || !info || (*env)->GetArrayLength(env, info) == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         i < 0 ? "unknown log uploader" : "empty log info");
    }
}

JNIEXPORT void JNICALL Java_com_tencent_ilink_loguploaderins_IlinkLogUploaderInsJniInterface_ad(JNIEnv *env, jclass cls, jlong h) {
    int i = uploader_slot(h);
    if (i >= 0) uploader_used[i] = 0;
}
