/* Native side of org.jitsi.impl.neomedia.codec.audio.opus.Opus (Opus.java) over the system libopus
 * (Debian libopus-dev): its 28 static natives. The Maven build compiles it with gcc into
 * target/native/ under the name Opus.Load() asks for. Handles are libopus states as jlong; PCM is
 * 16-bit native-order samples in byte arrays; offsets and lengths are in bytes. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <opus/opus.h>

#define F(type, name) JNIEXPORT type JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define ENC(h) ((OpusEncoder *)(intptr_t)(h))
#define DEC(h) ((OpusDecoder *)(intptr_t)(h))
#define SET(name, ctl) F(jint, encoder_1set_1##name)(JNIEnv *env, jclass c, jlong h, jint v) \
    { return opus_encoder_ctl(ENC(h), ctl(v)); }
#define GET(name, ctl) F(jint, encoder_1get_1##name)(JNIEnv *env, jclass c, jlong h) \
    { opus_int32 v; int r = opus_encoder_ctl(ENC(h), ctl(&v)); return r == OPUS_OK ? v : r; }

F(jint, encoder_1get_1size)(JNIEnv *env, jclass c, jint channels) { return opus_encoder_get_size(channels); }
F(jint, decoder_1get_1size)(JNIEnv *env, jclass c, jint channels) { return opus_decoder_get_size(channels); }

F(jlong, encoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
    int err;
    OpusEncoder *e = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong)(intptr_t)e : 0;
}

F(jlong, decoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
    int err;
    OpusDecoder *d = opus_decoder_create(rate, channels, &err);
    return err == OPUS_OK ? (jlong)(intptr_t)d : 0;
}

F(void, encoder_1destroy)(JNIEnv *env, jclass c, jlong h) { opus_encoder_destroy(ENC(h)); }
F(void, decoder_1destroy)(JNIEnv *env, jclass c, jlong h) { opus_decoder_destroy(DEC(h)); }

SET(bitrate, OPUS_SET_BITRATE)
GET(bitrate, OPUS_GET_BITRATE)
SET(bandwidth, OPUS_SET_BANDWIDTH)
GET(bandwidth, OPUS_GET_BANDWIDTH)
SET(vbr, OPUS_SET_VBR)
GET(vbr, OPUS_GET_VBR)
SET(vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GET(vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SET(complexity, OPUS_SET_COMPLEXITY)
SET(inband_1fec, OPUS_SET_INBAND_FEC)
SET(force_1channels, OPUS_SET_FORCE_CHANNELS)
SET(dtx, OPUS_SET_DTX)
GET(dtx, OPUS_GET_DTX)
SET(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SET(max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

/* frameSize samples (mono) from pcm[offset..]; returns the packet length or a libopus error */
F(jint, encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint offset, jint frameSize,
    jbyteArray out, jint max)
{
    if (offset < 0 || frameSize < 0 || offset + 2 * frameSize > (*env)->GetArrayLength(env, pcm)) return OPUS_BAD_ARG;
    if (max > (*env)->GetArrayLength(env, out)) max = (*env)->GetArrayLength(env, out);
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int r = opus_encode(ENC(h), (const opus_int16 *)(in + offset), frameSize, (unsigned char *)o, max);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return r;
}

/* Opus.decode() passes twice the packet's sample count as frameSize: clamp it to what pcm holds.
 * Returns the decoded samples (per channel) or a libopus error. */
F(jint, decode)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint offset, jint length,
    jbyteArray pcm, jint frameSize, jint fec)
{
    if (frameSize > (*env)->GetArrayLength(env, pcm) / 2) frameSize = (*env)->GetArrayLength(env, pcm) / 2;
    if (offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, buf)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, buf, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, pcm, NULL);
    int r = opus_decode(DEC(h), length > 0 ? (const unsigned char *)(in + offset) : NULL, length,
        (opus_int16 *)o, frameSize, fec != 0);
    (*env)->ReleaseByteArrayElements(env, pcm, o, 0);
    (*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
    return r;
}

F(jint, decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint offset, jint length)
{
    if (offset < 0 || length < 1 || offset + length > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int r = opus_decoder_get_nb_samples(DEC(h), (const unsigned char *)(in + offset), length);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return r;
}

F(jint, packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint length)
{
    if (offset < 0 || length < 1 || offset + length > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int r = opus_packet_get_nb_frames((const unsigned char *)(in + offset), length);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return r;
}

/* the TOC byte alone gives bandwidth and channel count */
F(jint, packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray data, jint length)
{
    jbyte toc;
    if (length < 1 || (*env)->GetArrayLength(env, data) < 1) return OPUS_BAD_ARG;
    (*env)->GetByteArrayRegion(env, data, 0, 1, &toc);
    return opus_packet_get_bandwidth((const unsigned char *)&toc);
}

F(jint, packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray data, jint length)
{
    jbyte toc;
    if (length < 1 || (*env)->GetArrayLength(env, data) < 1) return OPUS_BAD_ARG;
    (*env)->GetByteArrayRegion(env, data, 0, 1, &toc);
    return opus_packet_get_nb_channels((const unsigned char *)&toc);
}

/* "libopus 1.3.1" -> 10301 */
F(jint, get_1version)(JNIEnv *env, jclass c)
{
    int a = 0, b = 0, d = 0;
    sscanf(opus_get_version_string(), "libopus %d.%d.%d", &a, &b, &d);
    return a * 10000 + b * 100 + d;
}
