/*
 * hhjtrace: the native side of com.lorletec.tracer.HHNativeTracer. Trace writes one line per
 * event to standard error: severity, location and message.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_lorletec_tracer_HHNativeTracer_Trace(JNIEnv *env, jobject self,
		jint iSev, jstring location, jstring msg)
{
	const char *loc = location ? (*env)->GetStringUTFChars(env, location, NULL) : NULL;
	const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;

	fprintf(stderr, "%d %s %s\n", (int) iSev, loc ? loc : "", text ? text : "");
	fflush(stderr);

	if (loc)
		(*env)->ReleaseStringUTFChars(env, location, loc);
	if (text)
		(*env)->ReleaseStringUTFChars(env, msg, text);
}
