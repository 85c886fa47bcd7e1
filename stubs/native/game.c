/*
 * Stand-in for the game's native libraries: the cocos2d-x engine and the game's C++ core, which are
 * not in this repo (libgame.so; libImmEmulatorJ.so and libfmodex.so are built empty beside it).
 * Each JNI function that the Java code calls is here. Every call and its arguments are reported
 * through android.util.Log under the tag "game". CCUserDefault keeps its string, integer and
 * boolean values by key in memory. Its settings are Java system properties, or else environment
 * variables: getVersionsCode() reports engine.versionsCode / DD_VERSIONS_CODE, by default 22, the
 * code this Java build expects; isWebServerEnabled() and isProduction() answer from
 * engine.webServer / DD_WEB_SERVER and engine.production / DD_PRODUCTION ("1" turns each on; both
 * are off by default).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- reporting ---- */

typedef struct { char *s; size_t len; int args; } call_t;

static void add(call_t *c, const char *text)
{
	size_t n = strlen(text);
	c->s = realloc(c->s, c->len + n + 1);
	memcpy(c->s + c->len, text, n + 1);
	c->len += n;
}

static void addf(call_t *c, const char *fmt, ...)
{
	char buf[64];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	add(c, buf);
}

static void sep(call_t *c)
{
	if (c->args++) add(c, ", ");
}

static void add_jstring(JNIEnv *env, call_t *c, jstring value)
{
	if (value == NULL) { add(c, "null"); return; }
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	add(c, "\"");
	add(c, chars);
	add(c, "\"");
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void add_object(JNIEnv *env, call_t *c, jobject value)
{
	if (value == NULL) { add(c, "null"); return; }
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
	jstring text = (jstring) (*env)->CallObjectMethod(env, value, toString);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	add(c, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

static void report(JNIEnv *env, const char *message)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, text);
}

#define CALL(name) call_t c = { NULL, 0, 0 }; add(&c, name "(")
#define ARG_S(v) sep(&c); add_jstring(env, &c, v)
#define ARG_B(v) sep(&c); add(&c, (v) ? "true" : "false")
#define ARG_I(v) sep(&c); addf(&c, "%lld", (long long) (v))
#define ARG_F(v) sep(&c); addf(&c, "%g", (double) (v))
#define ARG_O(v) sep(&c); add_object(env, &c, v)
#define REPORT() add(&c, ")"); report(env, c.s); free(c.s)

/* ---- CCUserDefault: values by key, in memory ---- */

typedef struct entry { char *key; char *value; struct entry *next; } entry_t;
static entry_t *defaults = NULL;
static pthread_mutex_t defaults_lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns a copy of the value stored under key, or NULL; the caller frees it. */
static char *get_default(const char *key)
{
	char *value = NULL;
	pthread_mutex_lock(&defaults_lock);
	for (entry_t *e = defaults; e != NULL; e = e->next) {
		if (strcmp(e->key, key) == 0) { value = strdup(e->value); break; }
	}
	pthread_mutex_unlock(&defaults_lock);
	return value;
}

static void set_default(const char *key, const char *value)
{
	pthread_mutex_lock(&defaults_lock);
	entry_t *e = defaults;
	while (e != NULL && strcmp(e->key, key) != 0) e = e->next;
	if (e == NULL) {
		e = calloc(1, sizeof *e);
		e->key = strdup(key);
		e->next = defaults;
		defaults = e;
	} else {
		free(e->value);
	}
	e->value = strdup(value);
	pthread_mutex_unlock(&defaults_lock);
}

static char *get_default_j(JNIEnv *env, jstring key)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	char *value = get_default(k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return value;
}

static void set_default_j(JNIEnv *env, jstring key, const char *value)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	set_default(k, value);
	(*env)->ReleaseStringUTFChars(env, key, k);
}

/* The system property, or else the environment variable; NULL when neither is set. The caller frees it. */
static char *setting(JNIEnv *env, const char *property, const char *variable)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, property);
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, name);
	(*env)->DeleteLocalRef(env, name);
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		char *result = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
		return result;
	}
	const char *text = getenv(variable);
	return text == NULL ? NULL : strdup(text);
}

static jboolean setting_on(JNIEnv *env, const char *property, const char *variable)
{
	char *value = setting(env, property, variable);
	jboolean on = value != NULL && strcmp(value, "1") == 0;
	free(value);
	return on;
}

/* ---- the JNI functions ---- */

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_AmazonGameCircleController_mergeAchievements(JNIEnv *env, jclass cls, jstring jsonData)
{
	CALL("AmazonGameCircleController.mergeAchievements");
	ARG_S(jsonData);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_AmazonGameCircleController_setAchievementsAvailable(JNIEnv *env, jclass cls, jboolean value)
{
	CALL("AmazonGameCircleController.setAchievementsAvailable");
	ARG_B(value);
	REPORT();
}

JNIEXPORT jstring JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_getStringForKey(JNIEnv *env, jclass cls, jstring key)
{
	CALL("CCUserDefault.getStringForKey");
	ARG_S(key);
	REPORT();
	char *value = get_default_j(env, key);
	jstring result = value == NULL ? NULL : (*env)->NewStringUTF(env, value);
	free(value);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_getBooleanForKey(JNIEnv *env, jclass cls, jstring key)
{
	CALL("CCUserDefault.getBooleanForKey");
	ARG_S(key);
	REPORT();
	char *value = get_default_j(env, key);
	jboolean result = value != NULL && strcmp(value, "true") == 0;
	free(value);
	return result;
}

JNIEXPORT jint JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_getIntegerForKey(JNIEnv *env, jclass cls, jstring key)
{
	CALL("CCUserDefault.getIntegerForKey");
	ARG_S(key);
	REPORT();
	char *value = get_default_j(env, key);
	jint result = value == NULL ? 0 : atoi(value);
	free(value);
	return result;
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_setBooleanForKey(JNIEnv *env, jclass cls, jstring key, jboolean value)
{
	CALL("CCUserDefault.setBooleanForKey");
	ARG_S(key);
	ARG_B(value);
	REPORT();
	set_default_j(env, key, value ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_setIntegerForKey(JNIEnv *env, jclass cls, jstring key, jint value)
{
	CALL("CCUserDefault.setIntegerForKey");
	ARG_S(key);
	ARG_I(value);
	REPORT();
	char text[16];
	snprintf(text, sizeof text, "%d", (int) value);
	set_default_j(env, key, text);
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_CCUserDefault_setStringForKey(JNIEnv *env, jclass cls, jstring key, jstring value)
{
	CALL("CCUserDefault.setStringForKey");
	ARG_S(key);
	ARG_S(value);
	REPORT();
	if (value == NULL) { set_default_j(env, key, ""); return; }
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	set_default_j(env, key, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DevServer_debugWebserverPetitionReceived(JNIEnv *env, jclass cls, jstring json)
{
	CALL("DevServer.debugWebserverPetitionReceived");
	ARG_S(json);
	REPORT();
}

JNIEXPORT jboolean JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_isProduction(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.isProduction");
	REPORT();
	return setting_on(env, "engine.production", "DD_PRODUCTION");
}

JNIEXPORT jboolean JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_isWebServerEnabled(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.isWebServerEnabled");
	REPORT();
	return setting_on(env, "engine.webServer", "DD_WEB_SERVER");
}

JNIEXPORT jfloat JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_getLayoutScale(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.getLayoutScale");
	REPORT();
	return 1.0f;
}

JNIEXPORT jint JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_getVersionsCode(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.getVersionsCode");
	REPORT();
	char *value = setting(env, "engine.versionsCode", "DD_VERSIONS_CODE");
	jint code = value == NULL ? 22 : atoi(value);
	free(value);
	return code;
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_DDLog(JNIEnv *env, jclass cls, jstring categoryName, jstring text)
{
	CALL("DiamondDashMain.DDLog");
	ARG_S(categoryName);
	ARG_S(text);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_initializeVibration(JNIEnv *env, jclass cls, jobject pContext, jboolean vibrate)
{
	CALL("DiamondDashMain.initializeVibration");
	ARG_O(pContext);
	ARG_B(vibrate);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_nativePipeSTDERRToLogcat(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.nativePipeSTDERRToLogcat");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_onCountrySelected(JNIEnv *env, jclass cls, jstring isoCode)
{
	CALL("DiamondDashMain.onCountrySelected");
	ARG_S(isoCode);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_onShowCountryPickerView(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.onShowCountryPickerView");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_printPerformanceLog(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.printPerformanceLog");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_sendReferrerCall(JNIEnv *env, jclass cls, jstring referID)
{
	CALL("DiamondDashMain.sendReferrerCall");
	ARG_S(referID);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setAppName(JNIEnv *env, jclass cls, jstring appName)
{
	CALL("DiamondDashMain.setAppName");
	ARG_S(appName);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setAppVersion(JNIEnv *env, jclass cls, jstring appVersion)
{
	CALL("DiamondDashMain.setAppVersion");
	ARG_S(appVersion);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setCocos2DXScreenProperties(JNIEnv *env, jclass cls, jint width, jint height, jint dpi, jint orientation, jint isTablet)
{
	CALL("DiamondDashMain.setCocos2DXScreenProperties");
	ARG_I(width);
	ARG_I(height);
	ARG_I(dpi);
	ARG_I(orientation);
	ARG_I(isTablet);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setDeviceId(JNIEnv *env, jclass cls, jstring deviceId)
{
	CALL("DiamondDashMain.setDeviceId");
	ARG_S(deviceId);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setDeviceName(JNIEnv *env, jclass cls, jstring deviceName)
{
	CALL("DiamondDashMain.setDeviceName");
	ARG_S(deviceName);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setFBAppInstalled(JNIEnv *env, jclass cls, jboolean installed)
{
	CALL("DiamondDashMain.setFBAppInstalled");
	ARG_B(installed);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setLocale(JNIEnv *env, jclass cls, jstring locale)
{
	CALL("DiamondDashMain.setLocale");
	ARG_S(locale);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setMACAddress(JNIEnv *env, jclass cls, jstring macAddress)
{
	CALL("DiamondDashMain.setMACAddress");
	ARG_S(macAddress);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setMobileCarrier(JNIEnv *env, jclass cls, jstring carrier)
{
	CALL("DiamondDashMain.setMobileCarrier");
	ARG_S(carrier);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setOSVersion(JNIEnv *env, jclass cls, jstring osVersion)
{
	CALL("DiamondDashMain.setOSVersion");
	ARG_S(osVersion);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setReferrer(JNIEnv *env, jclass cls, jstring referrer)
{
	CALL("DiamondDashMain.setReferrer");
	ARG_S(referrer);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setThousandsSeparator(JNIEnv *env, jclass cls, jstring newValue)
{
	CALL("DiamondDashMain.setThousandsSeparator");
	ARG_S(newValue);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setVendor(JNIEnv *env, jclass cls, jint vendor)
{
	CALL("DiamondDashMain.setVendor");
	ARG_I(vendor);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_setupUserDefaults(JNIEnv *env, jclass cls)
{
	CALL("DiamondDashMain.setupUserDefaults");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_DiamondDashMain_takeScreenShot(JNIEnv *env, jclass cls, jstring fileName)
{
	CALL("DiamondDashMain.takeScreenShot");
	ARG_S(fileName);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbDidLogin(JNIEnv *env, jclass cls)
{
	CALL("NetworkController.fbDidLogin");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbDidNotLogin(JNIEnv *env, jclass cls, jboolean cancelled)
{
	CALL("NetworkController.fbDidNotLogin");
	ARG_B(cancelled);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnAppRequestDeleted(JNIEnv *env, jclass cls, jint requestID, jboolean success)
{
	CALL("NetworkController.fbOnAppRequestDeleted");
	ARG_I(requestID);
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnAppRequestSent(JNIEnv *env, jclass cls, jboolean success, jstring requestID, jstring to)
{
	CALL("NetworkController.fbOnAppRequestSent");
	ARG_B(success);
	ARG_S(requestID);
	ARG_S(to);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnAppRequestsReceived(JNIEnv *env, jclass cls, jint requestID, jboolean success, jstring result)
{
	CALL("NetworkController.fbOnAppRequestsReceived");
	ARG_I(requestID);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnResultCurrentFacebookUser(JNIEnv *env, jclass cls, jint requestID, jboolean success, jstring result)
{
	CALL("NetworkController.fbOnResultCurrentFacebookUser");
	ARG_I(requestID);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnResultFacebookDataForGTPlayer(JNIEnv *env, jclass cls, jint requestID, jboolean success, jstring result)
{
	CALL("NetworkController.fbOnResultFacebookDataForGTPlayer");
	ARG_I(requestID);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnResultFriendsOfCurrentFacebookUser(JNIEnv *env, jclass cls, jint requestID, jboolean success, jstring result)
{
	CALL("NetworkController.fbOnResultFriendsOfCurrentFacebookUser");
	ARG_I(requestID);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnResultFriendsWhoDontPlayThisGame(JNIEnv *env, jclass cls, jint requestID, jboolean success, jstring result)
{
	CALL("NetworkController.fbOnResultFriendsWhoDontPlayThisGame");
	ARG_I(requestID);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_fbOnResultWallPost(JNIEnv *env, jclass cls, jboolean success, jstring postID)
{
	CALL("NetworkController.fbOnResultWallPost");
	ARG_B(success);
	ARG_S(postID);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_NetworkController_trackError(JNIEnv *env, jclass cls, jstring errorMessage)
{
	CALL("NetworkController.trackError");
	ARG_S(errorMessage);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_PostNotifications_postFacebookSeriousErrorOccurredNotificationWithMessage(JNIEnv *env, jclass cls, jint stringIndex)
{
	CALL("PostNotifications.postFacebookSeriousErrorOccurredNotificationWithMessage");
	ARG_I(stringIndex);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_PostNotifications_postFacebookSessionStateDidChangeNotification(JNIEnv *env, jclass cls)
{
	CALL("PostNotifications.postFacebookSessionStateDidChangeNotification");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_PostNotifications_postUpdateMainMenuViewStateNotification(JNIEnv *env, jclass cls, jint i)
{
	CALL("PostNotifications.postUpdateMainMenuViewStateNotification");
	ARG_I(i);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_Reachability_notifyNativeCodeForReachabilityChanges(JNIEnv *env, jclass cls)
{
	CALL("Reachability.notifyNativeCodeForReachabilityChanges");
	REPORT();
}

JNIEXPORT jstring JNICALL Java_com_pelvotix_diamonddash_SystemWrapper_getFacebookEquivalentUUIDForThisInstall(JNIEnv *env, jclass cls)
{
	CALL("SystemWrapper.getFacebookEquivalentUUIDForThisInstall");
	REPORT();
	char *uuid = get_default("FacebookEquivalentUUID");
	if (uuid == NULL) {
		unsigned char b[16];
		FILE *random = fopen("/dev/urandom", "rb");
		if (random == NULL || fread(b, 1, sizeof b, random) != sizeof b) {
			for (int i = 0; i < 16; i++) b[i] = (unsigned char) rand();
		}
		if (random != NULL) fclose(random);
		b[6] = (b[6] & 0x0f) | 0x40;
		b[8] = (b[8] & 0x3f) | 0x80;
		uuid = malloc(37);
		snprintf(uuid, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
			b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
		set_default("FacebookEquivalentUUID", uuid);
	}
	jstring result = (*env)->NewStringUTF(env, uuid);
	free(uuid);
	return result;
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_WebServerTesting_debugWebserverPetitionReceived(JNIEnv *env, jclass cls, jstring petitionData)
{
	CALL("WebServerTesting.debugWebserverPetitionReceived");
	ARG_S(petitionData);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_adm_1notifications_DiamondDashADMMessageHandler_sendADMRegistrationIdToPelvotix(JNIEnv *env, jclass cls, jstring newRegistrationId)
{
	CALL("DiamondDashADMMessageHandler.sendADMRegistrationIdToPelvotix");
	ARG_S(newRegistrationId);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_onInterstitialDisplayCallback(JNIEnv *env, jclass cls, jboolean state)
{
	CALL("AdvertisementJni.onInterstitialDisplayCallback");
	ARG_B(state);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_onStartupInterstitialDisplayCallback(JNIEnv *env, jclass cls, jboolean state)
{
	CALL("AdvertisementJni.onStartupInterstitialDisplayCallback");
	ARG_B(state);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_onVideoPlaybackCallback(JNIEnv *env, jclass cls, jboolean state)
{
	CALL("AdvertisementJni.onVideoPlaybackCallback");
	ARG_B(state);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_onVideoRequestAvailabilityCallback(JNIEnv *env, jclass cls, jboolean state)
{
	CALL("AdvertisementJni.onVideoRequestAvailabilityCallback");
	ARG_B(state);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_sendApplicationInstallTrackingCall(JNIEnv *env, jclass cls, jstring googleAdvertisementId)
{
	CALL("AdvertisementJni.sendApplicationInstallTrackingCall");
	ARG_S(googleAdvertisementId);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementJni_sendPageRequestTrackingCall(JNIEnv *env, jclass cls, jstring googleAdvertisementId, jboolean isGT)
{
	CALL("AdvertisementJni.sendPageRequestTrackingCall");
	ARG_S(googleAdvertisementId);
	ARG_B(isGT);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementManager_advertisementMopubFinished(JNIEnv *env, jclass cls, jboolean success)
{
	CALL("AdvertisementManager.advertisementMopubFinished");
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementManager_advertisementVideoPlaybackFinished(JNIEnv *env, jclass cls)
{
	CALL("AdvertisementManager.advertisementVideoPlaybackFinished");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_advertisement_AdvertisementManager_advertisementVideoV4VCFeedbackReceived(JNIEnv *env, jclass cls, jstring currencyName, jint coins, jboolean success)
{
	CALL("AdvertisementManager.advertisementVideoV4VCFeedbackReceived");
	ARG_S(currencyName);
	ARG_I(coins);
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onAppRequestsCallback(JNIEnv *env, jclass cls, jint id, jstring result)
{
	CALL("FacebookJni.onAppRequestsCallback");
	ARG_I(id);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onFriendsCallback(JNIEnv *env, jclass cls, jint id, jstring result)
{
	CALL("FacebookJni.onFriendsCallback");
	ARG_I(id);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onLoginCallback(JNIEnv *env, jclass cls, jboolean success)
{
	CALL("FacebookJni.onLoginCallback");
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onDeleteRequestsCallback(JNIEnv *env, jclass cls, jstring id, jboolean success)
{
	CALL("FacebookJni.onDeleteRequestsCallback");
	ARG_S(id);
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onFriendsPermissionsGrantedCallback(JNIEnv *env, jclass cls)
{
	CALL("FacebookJni.onFriendsPermissionsGrantedCallback");
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onMeCallback(JNIEnv *env, jclass cls, jint id, jstring result)
{
	CALL("FacebookJni.onMeCallback");
	ARG_I(id);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onPlayersInformationCallback(JNIEnv *env, jclass cls, jint id, jstring result)
{
	CALL("FacebookJni.onPlayersInformationCallback");
	ARG_I(id);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onPostCallback(JNIEnv *env, jclass cls, jint id, jboolean success)
{
	CALL("FacebookJni.onPostCallback");
	ARG_I(id);
	ARG_B(success);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_facebook_FacebookJni_onSendAppRequestCallback(JNIEnv *env, jclass cls, jint id, jboolean success, jstring result)
{
	CALL("FacebookJni.onSendAppRequestCallback");
	ARG_I(id);
	ARG_B(success);
	ARG_S(result);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_gcm_1notifications_GCMController_sendGCMRegistrationIdToPelvotix(JNIEnv *env, jclass cls, jstring id)
{
	CALL("GCMController.sendGCMRegistrationIdToPelvotix");
	ARG_S(id);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_AmazonPaymentModule_onPurchaseFinished(JNIEnv *env, jclass cls, jstring receiptJson)
{
	CALL("AmazonPaymentModule.onPurchaseFinished");
	ARG_S(receiptJson);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_BasePaymentModule_onPaymentAvailabilityResponse(JNIEnv *env, jclass cls, jint responseCode, jstring additionalMsg)
{
	CALL("BasePaymentModule.onPaymentAvailabilityResponse");
	ARG_I(responseCode);
	ARG_S(additionalMsg);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_BasePaymentModule_onPurchaseFailed(JNIEnv *env, jclass cls, jint responseCode, jstring additionalMsg)
{
	CALL("BasePaymentModule.onPurchaseFailed");
	ARG_I(responseCode);
	ARG_S(additionalMsg);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_BasePaymentModule_onQueryProductDetailsFinished(JNIEnv *env, jclass cls, jint responseCode, jstring productsJson)
{
	CALL("BasePaymentModule.onQueryProductDetailsFinished");
	ARG_I(responseCode);
	ARG_S(productsJson);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_BasePaymentModule_onQueryProductOffersDetailsFinished(JNIEnv *env, jclass cls, jint responseCode, jstring offersJson)
{
	CALL("BasePaymentModule.onQueryProductOffersDetailsFinished");
	ARG_I(responseCode);
	ARG_S(offersJson);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_BasePaymentModule_onQueryProductPromotionsDetailsFinished(JNIEnv *env, jclass cls, jint responseCode, jstring promotionsJson)
{
	CALL("BasePaymentModule.onQueryProductPromotionsDetailsFinished");
	ARG_I(responseCode);
	ARG_S(promotionsJson);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_GooglePaymentModule_onItemConsumeFailed(JNIEnv *env, jclass cls, jint response, jstring errorMessage)
{
	CALL("GooglePaymentModule.onItemConsumeFailed");
	ARG_I(response);
	ARG_S(errorMessage);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_GooglePaymentModule_onItemConsumed(JNIEnv *env, jclass cls, jstring productId)
{
	CALL("GooglePaymentModule.onItemConsumed");
	ARG_S(productId);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_GooglePaymentModule_onPurchaseFinished(JNIEnv *env, jclass cls, jstring signature, jstring data)
{
	CALL("GooglePaymentModule.onPurchaseFinished");
	ARG_S(signature);
	ARG_S(data);
	REPORT();
}

JNIEXPORT void JNICALL Java_com_pelvotix_diamonddash_payment_GooglePaymentModule_onQueryInventoryFinished(JNIEnv *env, jclass cls)
{
	CALL("GooglePaymentModule.onQueryInventoryFinished");
	REPORT();
}

