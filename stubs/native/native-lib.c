/*
 * Stand-in for the app's native library "native-lib" (System.loadLibrary("native-lib")).
 * Every native getter of the code returns only what a setting gives it: the Java system
 * property "native-lib.<method name>" (for example native-lib.getE1), or "" when it is unset.
 * It holds no value of its own and decodes nothing.
 */
#include <jni.h>

static jstring setting(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    jstring none = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, none);
}

/* MainSlidingTabs: instance methods */
#define INSTANCE_GETTER(cls, name) \
    JNIEXPORT jstring JNICALL Java_##cls##_##name(JNIEnv *env, jobject self) \
    { return setting(env, "native-lib." #name); }
/* QuestionsManager and Utils: static methods */
#define STATIC_GETTER(cls, name) \
    JNIEXPORT jstring JNICALL Java_##cls##_##name(JNIEnv *env, jclass type) \
    { return setting(env, "native-lib." #name); }

INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getX1)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getX2)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getX3)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getX4)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getX5)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getE1)
INSTANCE_GETTER(qualatix_com_quiz360_activities_MainSlidingTabs, getE2)

STATIC_GETTER(qualatix_com_quiz360_bll_QuestionsManager, getX1)
STATIC_GETTER(qualatix_com_quiz360_bll_QuestionsManager, getX2)
STATIC_GETTER(qualatix_com_quiz360_bll_QuestionsManager, getX3)
STATIC_GETTER(qualatix_com_quiz360_bll_QuestionsManager, getX4)
STATIC_GETTER(qualatix_com_quiz360_bll_QuestionsManager, getX5)

STATIC_GETTER(qualatix_com_quiz360_utils_Utils, getE1)
STATIC_GETTER(qualatix_com_quiz360_utils_Utils, getE2)
