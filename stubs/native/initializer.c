/*
 * Stand-in for the native extraction libraries: libinitializer, which
 * com.seldevia.cis.yvv.initialization.Initializer loads to set the directory the extraction
 * libraries are loaded from. The stand-in extraction library needs no further libraries, so
 * setting the directory always succeeds.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_seldevia_cis_yvv_initialization_Initializer_setDLLsSearchPath(JNIEnv *env, jclass clazz, jstring path)
{
    return JNI_TRUE;
}
