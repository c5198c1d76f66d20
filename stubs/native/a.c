/*
 * Stand-in for liba.so, the speech codec and echo canceller behind cn.beldano.um3.toolKits.NativeAudio
 * (System.loadLibrary("a")), shared by voice messages (RecordToFile) and calls (Protocol_audio,
 * EProtocol_CallMeetingAudio). Both peers use this same stand-in, so what it encodes it decodes.
 * Every frame is coded on its own (the coder state starts afresh per frame), since the callers drop
 * silent frames; so ie/id/it/rls have nothing to set up or free.
 *
 * se/sd: a frame of 160 samples as 4-bit IMA ADPCM: int16 LE first sample, a step index byte, then
 * one nibble per further sample: 3 + 80 = 83 bytes (the callers send the length as a signed byte).
 * A silent frame is the single byte 0 (callers count under 10 bytes as silence); sd plays zeros.
 * e/d: the older frame of 80 samples in 10 bytes: 1-bit adaptive delta modulation (one bit per
 * sample, step on the IMA table). e returns 10, or 0 for a silent frame (still coded); d multiplies
 * by amp (callers pass 1, or 0 for silent frames).
 * ec: no echo cancelling: a plain pass-through copy of rec into out; it returns the peak level of
 * the frame on 0..255 (AudioDevice's gain_level). pl and cp have no callers and are left out.
 */
#include <jni.h>
#include <stdlib.h>

#define SILENCE 64 /* mean absolute sample value under which a frame counts as silent */

static const int steps[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
	73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
	494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
	2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
	10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int index_change[8] = {-1, -1, -1, -1, 2, 4, 6, 8};

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

static int silent(const jshort *x, int n)
{
	long sum = 0;
	for (int i = 0; i < n; i++)
		sum += abs(x[i]);
	return n == 0 || sum / n < SILENCE;
}

/* One IMA ADPCM step: the nibble moves the prediction and the step index. */
static void ima_step(int code, int *pred, int *index)
{
	int step = steps[*index], diff = step >> 3;
	if (code & 4) diff += step;
	if (code & 2) diff += step >> 1;
	if (code & 1) diff += step >> 2;
	*pred = clamp(code & 8 ? *pred - diff : *pred + diff, -32768, 32767);
	*index = clamp(*index + index_change[code & 7], 0, 88);
}

JNIEXPORT jint JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_se(JNIEnv *env, jobject self, jshortArray in, jbyteArray out)
{
	int n = (*env)->GetArrayLength(env, in), cap = (*env)->GetArrayLength(env, out);
	n = clamp(n, 0, 2 * (clamp(cap, 3, 127) - 3) + 1);
	jshort *x = (*env)->GetShortArrayElements(env, in, NULL);
	jbyte b[127] = {0};
	int len = 1;
	if (!silent(x, n)) {
		int pred = x[0], index = 0, gap = n > 1 ? abs(x[1] - x[0]) : 0;
		while (index < 88 && steps[index] < gap)
			index++;
		b[0] = (jbyte)(pred & 0xFF);
		b[1] = (jbyte)(pred >> 8);
		b[2] = (jbyte)index;
		for (int i = 1; i < n; i++) {
			int diff = x[i] - pred, step = steps[index], code = 0;
			if (diff < 0) { code = 8; diff = -diff; }
			if (diff >= step) { code |= 4; diff -= step; }
			if (diff >= step >> 1) { code |= 2; diff -= step >> 1; }
			if (diff >= step >> 2) code |= 1;
			ima_step(code, &pred, &index);
			b[3 + (i - 1) / 2] |= (jbyte)((i - 1) % 2 ? code << 4 : code);
		}
		len = 3 + n / 2;
	}
	(*env)->ReleaseShortArrayElements(env, in, x, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, out, 0, len, b);
	return len;
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_sd(JNIEnv *env, jobject self, jbyteArray in, jshortArray out, jint size)
{
	int n = (*env)->GetArrayLength(env, out);
	size = clamp(size, 0, clamp((*env)->GetArrayLength(env, in), 0, 127));
	jbyte b[127];
	(*env)->GetByteArrayRegion(env, in, 0, size, b);
	jshort *y = calloc(n + 1, sizeof(jshort));
	if (size >= 3 && n > 0) {
		int pred = (short)((b[0] & 0xFF) | b[1] << 8), index = clamp(b[2], 0, 88);
		y[0] = (jshort)pred;
		for (int i = 1; i < n && i <= 2 * (size - 3); i++) {
			ima_step((b[3 + (i - 1) / 2] >> ((i - 1) % 2 ? 4 : 0)) & 0xF, &pred, &index);
			y[i] = (jshort)pred;
		}
	}
	(*env)->SetShortArrayRegion(env, out, 0, n, y);
	free(y);
}

/* One delta modulation step: the bit moves the prediction by the step, a run of like bits grows it. */
static void dm_step(int bit, int *last, int *pred, int *index)
{
	*pred = clamp(*pred + (bit ? steps[*index] : -steps[*index]), -32768, 32767);
	*index = clamp(*index + (bit == *last ? 1 : -1), 0, 88);
	*last = bit;
}

JNIEXPORT jint JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_e(JNIEnv *env, jobject self, jshortArray lin, jbyteArray encoded)
{
	int n = clamp((*env)->GetArrayLength(env, lin), 0, 80);
	jshort *x = (*env)->GetShortArrayElements(env, lin, NULL);
	jbyte b[10] = {0};
	int pred = 0, index = 40, last = -1;
	for (int i = 0; i < n; i++) {
		int bit = x[i] >= pred;
		dm_step(bit, &last, &pred, &index);
		b[i / 8] |= (jbyte)(bit << (i % 8));
	}
	int quiet = silent(x, n);
	(*env)->ReleaseShortArrayElements(env, lin, x, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, encoded, 0, 10, b);
	return quiet ? 0 : 10;
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_d(JNIEnv *env, jobject self, jbyteArray encoded, jshortArray lin, jshort amp)
{
	int n = clamp((*env)->GetArrayLength(env, lin), 0, 80);
	jbyte b[10];
	jshort y[80];
	(*env)->GetByteArrayRegion(env, encoded, 0, 10, b);
	int pred = 0, index = 40, last = -1;
	for (int i = 0; i < n; i++) {
		dm_step((b[i / 8] >> (i % 8)) & 1, &last, &pred, &index);
		y[i] = (jshort)clamp(pred * amp, -32768, 32767);
	}
	(*env)->SetShortArrayRegion(env, lin, 0, n, y);
}

JNIEXPORT jint JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_ec(JNIEnv *env, jobject self, jshortArray rec, jshortArray play,
	jshortArray out, jint format_)
{
	int n = (*env)->GetArrayLength(env, rec), m = (*env)->GetArrayLength(env, out), peak = 0;
	jshort *x = (*env)->GetShortArrayElements(env, rec, NULL);
	for (int i = 0; i < n; i++)
		peak = abs(x[i]) > peak ? abs(x[i]) : peak;
	(*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, x);
	(*env)->ReleaseShortArrayElements(env, rec, x, JNI_ABORT);
	return clamp(peak >> 7, 0, 255);
}

JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_ie(JNIEnv *env, jobject self, jint quality) {}
JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_id(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_it(JNIEnv *env, jobject self, jint rate, jint size) {}
JNIEXPORT void JNICALL Java_cn_beldano_um3_toolKits_NativeAudio_rls(JNIEnv *env, jobject self) {}
