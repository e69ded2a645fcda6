/* JNI part of com.ixritix.voicerecorder.recorder.SimpleLame over LAME (libmp3lame). */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_ixritix_voicerecorder_recorder_SimpleLame_init(JNIEnv *env,
        jclass cls, jint inSampleRate, jint channelCount, jint outSampleRate, jint outBitrate,
        jint quality) {
    if (lame != NULL)
        lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, channelCount);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_ixritix_voicerecorder_recorder_SimpleLame_encode(JNIEnv *env,
        jclass cls, jshortArray bufferL, jshortArray bufferR, jint samples, jbyteArray mp3buf) {
    jshort *l = (*env)->GetShortArrayElements(env, bufferL, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, bufferR, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_buffer(lame, l, r, samples, (unsigned char *) mp3,
            (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseShortArrayElements(env, bufferL, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferR, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, mp3, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixritix_voicerecorder_recorder_SimpleLame_flush(JNIEnv *env,
        jclass cls, jbyteArray mp3buf) {
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) mp3, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, mp3, 0);
    return result;
}
