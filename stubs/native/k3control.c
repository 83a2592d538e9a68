/*
 * Stand-in for the card's control library, which reads the slot and frame ids from the frame's
 * hardware: a device that this machine doesn't have. Its two JNI functions for NativeSupport
 * return the ids given in the environment variables K3_SLOT_ID and K3_FRAME_ID, or -1 (invalid)
 * when they are not set.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o target/native/libk3control.so stubs/native/k3control.c
 */
#include <jni.h>
#include <stdlib.h>

static jint id_from_environment(const char *name)
{
	const char *value = getenv(name);
	return value == NULL ? -1 : atoi(value);
}

JNIEXPORT jint JNICALL Java_com_briberia_executive_NativeSupport_getOurSlotIdNative(JNIEnv *env, jclass cls)
{
	return id_from_environment("K3_SLOT_ID");
}

JNIEXPORT jint JNICALL Java_com_briberia_executive_NativeSupport_getOurFrameIdNative(JNIEnv *env, jclass cls)
{
	return id_from_environment("K3_FRAME_ID");
}
