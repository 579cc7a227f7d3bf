/*
 * Stand-in for the DGKit engine (native library "DGKit"), which is not part of this project.
 * It implements every native method of DGKitActivity, DGView and DGLayout and records each call:
 * one line, the method's name and its arguments, to stderr and, from NativeCreateApp on,
 * to dgkit.log in the storage path that NativeCreateApp receives.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define GAME_WIDTH 1280
#define GAME_HEIGHT 720

static char logPath[4096];
static float displayPPI;

static void trace(const char *fmt, ...)
{
	va_list args;
	va_start(args, fmt);
	vfprintf(stderr, fmt, args);
	va_end(args);
	fputc('\n', stderr);
	FILE *log = logPath[0] ? fopen(logPath, "a") : NULL;
	if (log)
	{
		va_start(args, fmt);
		vfprintf(log, fmt, args);
		va_end(args);
		fputc('\n', log);
		fclose(log);
	}
}

static const char *flag(jboolean b) { return b ? "true" : "false"; }

#define CALL(cls, name) JNICALL Java_com_zalmevan_dgkit_##cls##_##name

/* DGKitActivity */
JNIEXPORT void CALL(DGKitActivity, NativeCreateApp)(JNIEnv *env, jobject self, jobject assets, jstring storage, jstring cache, jfloat ppi, jint apiLevel, jint sampleRate, jint bufferSize)
{
	const char *s = (*env)->GetStringUTFChars(env, storage, NULL);
	const char *c = (*env)->GetStringUTFChars(env, cache, NULL);
	snprintf(logPath, sizeof logPath, "%s/dgkit.log", s);
	displayPPI = ppi;
	trace("NativeCreateApp %s %s %s %.1f %d %d %d", assets ? "assets" : "null", s, c, ppi, apiLevel, sampleRate, bufferSize);
	(*env)->ReleaseStringUTFChars(env, storage, s);
	(*env)->ReleaseStringUTFChars(env, cache, c);
}

JNIEXPORT void CALL(DGKitActivity, NativeOnBackPressed)(JNIEnv *env, jobject self) { trace("NativeOnBackPressed"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnFocus)(JNIEnv *env, jobject self, jboolean hasFocus) { trace("NativeOnFocus %s", flag(hasFocus)); }
JNIEXPORT void CALL(DGKitActivity, NativeOnDestroy)(JNIEnv *env, jobject self) { trace("NativeOnDestroy"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnStart)(JNIEnv *env, jobject self) { trace("NativeOnStart"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnResume)(JNIEnv *env, jobject self) { trace("NativeOnResume"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnPause)(JNIEnv *env, jobject self) { trace("NativeOnPause"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnStop)(JNIEnv *env, jobject self) { trace("NativeOnStop"); }

JNIEXPORT void CALL(DGKitActivity, NativeOnIAPPurchaseComplete)(JNIEnv *env, jobject self, jstring id, jboolean success)
{
	const char *s = (*env)->GetStringUTFChars(env, id, NULL);
	trace("NativeOnIAPPurchaseComplete %s %s", s, flag(success));
	(*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT jint CALL(DGKitActivity, NativeGetAppResolutionW)(JNIEnv *env, jobject self) { trace("NativeGetAppResolutionW"); return GAME_WIDTH; }
JNIEXPORT jint CALL(DGKitActivity, NativeGetAppResolutionH)(JNIEnv *env, jobject self) { trace("NativeGetAppResolutionH"); return GAME_HEIGHT; }
JNIEXPORT void CALL(DGKitActivity, NativeSetSurface)(JNIEnv *env, jobject self, jobject surface) { trace("NativeSetSurface %s", surface ? "surface" : "null"); }
JNIEXPORT void CALL(DGKitActivity, NativeOnKeyUp)(JNIEnv *env, jobject self, jint keyCode) { trace("NativeOnKeyUp %d", keyCode); }
JNIEXPORT void CALL(DGKitActivity, NativeOnKeyDown)(JNIEnv *env, jobject self, jint keyCode) { trace("NativeOnKeyDown %d", keyCode); }
JNIEXPORT jint CALL(DGKitActivity, NativeGetScreenGfxMultiplier)(JNIEnv *env, jobject self) { trace("NativeGetScreenGfxMultiplier"); return displayPPI >= 320 ? 2 : 1; }

/* DGView */
JNIEXPORT jint CALL(DGView, NativeGetAllowOverscan)(JNIEnv *env, jobject self) { trace("NativeGetAllowOverscan"); return 0; }
JNIEXPORT void CALL(DGView, NativeSetDeviceInset)(JNIEnv *env, jobject self, jint l, jint t, jint r, jint b) { trace("NativeSetDeviceInset %d %d %d %d", l, t, r, b); }
JNIEXPORT void CALL(DGView, NativeSetFingerPosition)(JNIEnv *env, jobject self, jint index, jfloat x, jfloat y) { trace("NativeSetFingerPosition %d %.1f %.1f", index, x, y); }
JNIEXPORT void CALL(DGView, NativeSetFingerDown)(JNIEnv *env, jobject self, jint index, jboolean down) { trace("NativeSetFingerDown %d %s", index, flag(down)); }

/* DGLayout */
JNIEXPORT void CALL(DGLayout, NativeSetAdStatus)(JNIEnv *env, jobject self, jint status, jint width, jint height) { trace("NativeSetAdStatus %d %d %d", status, width, height); }
