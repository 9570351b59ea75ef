/*
 * Routes calls from the game side to the ad, analytics, payment, notification and account
 * services, each reached through its own manager or tracker singleton. km_initAdSDK drives
 * start-up. It stores the key and secret on the shared AppController, fetches remote config, and
 * starts each module whose settings are present, recording it in the controller's enabled-module
 * set. It then reports the outcome as "km_didInited" through NotificationSender. Only a fully
 * successful start flushes the controller's queued messages and asks for notification permission.
 * The event methods take JSON strings, parse them with the application's Gson, and report
 * malformed input through DataRepository instead of throwing.
 */
package com.km.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.km.adsdk.adjust.AdjustTracker;
import com.km.adsdk.application.AppConfig;
import com.km.adsdk.application.AppController;
import com.km.adsdk.application.BaseApplication;
import com.km.adsdk.applovin_rewarded_sdk.AppLovinManager;
import com.km.adsdk.applovin_rewarded_sdk.AppOpenAdManager;
import com.km.adsdk.applovin_rewarded_sdk.BannerAdManager;
import com.km.adsdk.applovin_rewarded_sdk.InterstitialAdManager;
import com.km.adsdk.applovin_rewarded_sdk.NativeAdManager;
import com.km.adsdk.applovin_rewarded_sdk.RewardedAdManager;
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType;
import com.km.adsdk.applovin_rewarded_sdk.mrecs.MrecAdManager;
import com.km.adsdk.data.DataRepository;
import com.km.adsdk.data.enums.ErrorType;
import com.km.adsdk.data.enums.ListType;
import com.km.adsdk.data.enums.SdkModule;
import com.km.adsdk.data.model.DataModel;
import com.km.adsdk.data.model.FacebookEvent;
import com.km.adsdk.data.model.FirebaseEvent;
import com.km.adsdk.data.model.SensorsEvent;
import com.km.adsdk.data.model.report.ErrorReport;
import com.km.adsdk.data.model.unity_callback.InitInfo;
import com.km.adsdk.data.model.unity_callback.UnityResult;
import com.km.adsdk.facebook.FacebookTracker;
import com.km.adsdk.firebase.FirebaseSetup;
import com.km.adsdk.firebase.FirebaseTracker;
import com.km.adsdk.game_analytics.GameAnalyticsTracker;
import com.km.adsdk.google_pay.GooglePayManager;
import com.km.adsdk.sensors.SensorsTracker;
import com.km.adsdk.utils.DeviceInfo;
import com.km.adsdk.utils.LogUtils;
import com.km.adsdk.utils.NotificationSender;
import com.km.adsdk.utils.notification.NotificationModel;
import com.km.adsdk.utils.notification.NotificationScheduler;
import com.km.adsdk.utils.permission.PermissionResultHandler;

import java.util.Map;

/**
 * SDK桥接类
 */
public class SDKBridge {

    public static final String TAG = "SDKBridge";

    /**
     * Shared instance, created lazily by getInstance; it is public, so code that assigns it
     * directly replaces what later getInstance calls return.
     */
    public static SDKBridge instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SDKBridge getInstance() {
        if (instance == null) {
            instance = new SDKBridge();
        }
        return instance;
    }

    /**
     * Read once, when the class is initialized, from whatever activity is current at that moment;
     * later activity changes do not update it.
     */
    public static Context context =  NotificationSender.getCurrentActivity();

    /**
     * The whole string is used as the event name; no parameters are attached (null second
     * argument).
     */
    public void km_adjustReportEvent(String s) {
        AdjustTracker.INSTANCE.reportEvent(s, null);
    }

    public void km_buyProduct(String s) {
        Activity activity = NotificationSender.getCurrentActivity();
        // A purchase is started only with a live activity; with none, or one that is finishing,
        // the call does nothing and reports nothing.
        if (activity != null && !activity.isFinishing()) {
            GooglePayManager.getInstance().buyProduct(s, activity);
        }
    }

    public void km_checkGDPRRegion() {
        AppLovinManager.getInstance().checkGdprRegion();
    }

    public void km_debugUserCMP(boolean isDebug) {
        NotificationSender.setDebugCmp(isDebug);
    }

    public void km_deleteAccount() {
        // Whatever the outcome, the result's data is forwarded under "km_didDeleteAccount"; the
        // lambda returns null only to satisfy the callback's return type.
        DataRepository.INSTANCE.deleteAccount((res) -> {
            NotificationSender.sendMessage("km_didDeleteAccount",res.getData());
            return null;
        });
    }

    public void km_facebookReportEvent(String s) {
        // Null or empty input is dropped silently, without an error report.
        if (TextUtils.isEmpty(s)) return;
        try {
            // Only JsonSyntaxException is caught; a parsed event whose name is empty is dropped
            // without a report.
            FacebookEvent model = BaseApplication.getInstance().getGson().fromJson(s, FacebookEvent.class);
            if (!TextUtils.isEmpty(model.getEventName())) {
                FacebookTracker.INSTANCE.reportEvent(model.getEventName(), model.getParams(), model.getValue());
            }
        } catch (JsonSyntaxException e) {
            // The report carries the fixed code 100000 plus the raw input and parser message, so
            // the failing payload can be seen server-side.
            DataRepository.INSTANCE.reportError(ErrorType.PROCEDURE_ERROR, "Facebook.reportEvent", new ErrorReport(100000, "params: " + s + " err: " + e.getMessage()));
        }
    }

    public void km_firebaseReportEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        try {
            FirebaseEvent model = BaseApplication.getInstance().getGson().fromJson(s, FirebaseEvent.class);
            if (!TextUtils.isEmpty(model.getEventName())) {
                FirebaseTracker.getInstance().logEvent(model.getEventName(), model.getParams());
            }
        } catch (JsonSyntaxException e) {
            DataRepository.INSTANCE.reportError(ErrorType.PROCEDURE_ERROR, "Firebase.reportEvent", new ErrorReport(100000, "params: " + s + " err: " + e.getMessage()));
        }
    }

    /**
     * The GameAnalytics methods pass the raw string on unparsed; only empty or null strings are
     * filtered here.
     */
    public void km_gaAdEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.adEvent(s);
    }

    public void km_gaBusinessEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.businessEvent(s);
    }

    public void km_gaConfigureResource(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.configureResource(s);
    }

    public void km_gaDesignEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.designEvent(s);
    }

    public void km_gaErrorEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.errorEvent(s);
    }

    public void km_gaProgressionEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.progressionEvent(s);
    }

    public void km_gaResourceEvent(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        GameAnalyticsTracker.INSTANCE.resourceEvent(s);
    }

    public void km_hideAdWithAdType(int adTypeValue) {
        // Maps the integer the caller sends onto AdType; an unknown value yields null and is
        // logged and ignored.
        AdType adType = AdType.fromValue(adTypeValue);
        if (adType == null) {
            LogUtils.e(TAG, "无效的广告类型：" + adTypeValue);
            return;
        }

        // Only banner, native and MREC ads can be hidden; any other valid type matches no case and
        // does nothing.
        switch (adType) {
            case KM_ADS_BANNER:
                hideBannerAd("");
                break;
            case KM_ADS_NATIVE:
                hideNativeAds("");
                break;
            case KM_ADS_MREC:
                hideMrecAd("");
                break;
        }
    }

    /**
     * Delegates with a null secret, which the two-argument version stores on the controller
     * unchanged.
     */
    public void km_initAdSDK(String appKey) throws Exception {
        km_initAdSDK(appKey,null);
    }

    public void km_login() {
        // The COLD list type is passed to login; the result is sent as "km_didLogin" before its
        // code is checked, so failures reach the caller too.
        DataRepository.INSTANCE.login(ListType.COLD,(res) -> {
            NotificationSender.sendMessage("km_didLogin", res.getData());
                if (res.getCode() == 0) {
                    // 登录成功后获取支付管理实例
                    GooglePayManager.getInstance();
                }
            return null;
        });
    }

    public void km_queryProductList() {
        // A null argument is passed to the product query.
        GooglePayManager.getInstance().queryProductList(null);
    }

    public void km_reportCrash(String reason, String stackTrace) {
        try {
            // Prefixes the reason and inserts a header before the caller's stack trace, so both
            // arrive as one message string.
            String withPrefix = TextUtils.concat("Unity : " , reason , "\nUnity Stack Trace:\n" , stackTrace).toString();
            Exception exception = new Exception(withPrefix);
            // Recorded as a non-fatal exception; its own stack trace points here, so the caller's
            // real trace lives only inside the message.
            FirebaseCrashlytics.getInstance().recordException(exception);
            LogUtils.e("Applovin", "崩溃信息： " + exception.getMessage());
        } catch( Exception ex ) {
            // Any failure while recording is printed and swallowed, so reporting a crash never
            // throws back to the caller.
            ex.printStackTrace();
        }
    }

    public void km_restorePurchases() {
        GooglePayManager.getInstance().restorePurchases();
    }

    public void km_scheduleLocalNoti(String params) {
        if (TextUtils.isEmpty(params)) {
            return;
        }

        try {
            NotificationModel model = BaseApplication.getInstance()
                    .getGson()
                    .fromJson(params, NotificationModel.class);

            // An absent delay defaults to 1 second. For 2.5 the trigger is now + 2500 ms; for
            // 0.0015 the product 1.5 is cut to 1 ms by the long cast.
            double delaySeconds = model.getDelaySeconds() == null ? 1.0d : model.getDelaySeconds();
            long triggerAtMillis = System.currentTimeMillis() + (long) (delaySeconds * 1000d);

            // The current activity is the context, and the untouched JSON is handed over alongside
            // the parsed fields.
            NotificationScheduler.INSTANCE.schedule(
                    NotificationSender.getCurrentActivity(),
                    model.getId(),
                    model.getTitle(),
                    model.getContent(),
                    model.getChannelId(),
                    triggerAtMillis,
                    model.getExtra(),
                    params
            );
        } catch (JsonSyntaxException exception) {
            DataRepository.INSTANCE.reportError(ErrorType.PROCEDURE_ERROR, "Notification.create", new ErrorReport(100000, "params: " + params + " err: " + exception.getMessage()));
        }
    }

    public void km_sensorsReportEvent(String s) {
        // Same parse-and-report pattern as the other trackers; failures are also written to the
        // log here.
        if (!TextUtils.isEmpty(s)) {
            try {
                SensorsEvent model = BaseApplication.getInstance().getGson().fromJson(s, SensorsEvent.class);
                if (!TextUtils.isEmpty(model.getEventName())) {
                    SensorsTracker.INSTANCE.reportEvent(model.getEventName(), model.getParams());
                }
            } catch (JsonSyntaxException e) {
                DataRepository.INSTANCE.reportError(
                        ErrorType.PROCEDURE_ERROR,
                        "Sensors.reportEvent",
                        new ErrorReport(100000, "params: " + s + " err: " + e.getMessage())
                );
                LogUtils.e(TAG, "sensors事件上报异常：" + e.getMessage());
            }
        }
    }

    public void km_setAdsPrivacy(Boolean hasUserConsent,Boolean doNotSell) {
        // The boxed Boolean values are passed through as given, null included.
        NotificationSender.setConsent(hasUserConsent);
        NotificationSender.setDoNotSell(doNotSell);
    }

    public void km_setDebugEnabled(boolean debug, boolean logAble) {
        // The debug flag and the log switch are set independently; the Log.i line bypasses
        // LogUtils, so it is written even when logging is turned off.
        AppConfig.setDebug(debug);
        LogUtils.INSTANCE.setLogEnable(logAble);
        Log.i("SDKBridge", "debug: " + debug + "  log:" + logAble);
    }

    public void km_setMargin(int left, int top, int right) {
        NativeAdManager.getInstance().setMargin(left, top, right);
    }


    public void km_setUserProperty(String key, String value) {
        FirebaseTracker.getInstance().setUserProperty(key, value);
    }

    /**
     * direction is used only for banner and MREC placement; the other types ignore it.
     */
    public void km_showAdWithAdType(int adTypeValue,int direction) {
        AdType adType = AdType.fromValue(adTypeValue );
        if( adType == null ) {
            LogUtils.e(TAG, "无效的广告类型：" + adTypeValue);
            return;
        }

        // Unlike hiding, every AdType case the code knows has a show path here.
        switch (adType) {
            case KM_ADS_BANNER:
                showBannerAd("" ,direction);
                break;

            case KM_ADS_INTERSTITIAL:
                showInterstitialAd("");
                break;
            case KM_ADS_REWARDED:
                showRewardedAd("" );
                break;
            case KM_ADS_NATIVE:
                showNativeAd("" );
                break;
            case KM_ADS_APPOPEN:
                showAppOpenAd("");
                break;
            case KM_ADS_MREC:
                showMrecAd("",direction);
                break;
        }
    }

    public void km_showCMPForExistingUser() {
        LogUtils.d("Applovin", "km_showAppLovinConsentFlow");
        // The flag passed is false here and true in km_showCMPOnce; that flag is the only
        // difference between the two entry points.
        AppLovinManager.getInstance().showConsentFlow(false);

    }

    public void km_showCMPOnce() {
        LogUtils.d("Applovin", "km_showAppLovinConsentFlowOnce");
        AppLovinManager.getInstance().showConsentFlow(true);
    }

    public void km_showMediationDebugger() {
        AppLovinManager.getInstance().showMediationDebugger();
    }

    public void km_initAdSDK(String appKey,String appSecret) throws Exception {
        // Without the required Application subclass, the failure is sent as "km_didInited" first
        // and then thrown, so the caller sees both the message and the exception.
        if (!BaseApplication.hasInstance()) {
            UnityResult initResult = new UnityResult(-1, "BaseApplication not configured in AndroidManifest");
            NotificationSender.sendMessage("km_didInited", initResult.toJson());
            throw new Exception("You must extends BaseApplication with your Application class and declare it in the AndroidManifest");
        }

        AppController controller = AppController.instance;
        // Key and secret are stored on the controller before fetchInitConfig is called.
        controller.setAppKey(appKey);
        // The one-argument overload passes null here.
        controller.setAppSecret(appSecret);
        // 拉取配置
        DataRepository.INSTANCE.fetchInitConfig((retCode, data) -> {
            // Return code 100008 is reported as an invalid key, and no module is started.
            if (retCode == 100008) {
                UnityResult initResult = new UnityResult(-1, "app key invalid");
                NotificationSender.sendMessage("km_didInited", initResult.toJson());

            }else if (data != null) {
                // Modules are started first, so the check below sees what this config actually
                // enabled.
                initSdkFromConfig(data);

                // 检测需要的sdk是否都拉起来了
                if ( controller.getEnabledModules().size() < SdkModule.getAll().size()) {
                    StringBuilder msg = new StringBuilder();
                    for (SdkModule currentModule :  SdkModule.getAll()) {
                        if (!controller.getEnabledModules().contains(currentModule)) {
                            msg.append(currentModule.name()).append(" ");
                        }
                    }


                    UnityResult initResult = new UnityResult(-1, msg + "init config unknow");
                    NotificationSender.sendMessage("km_didInited", initResult.toJson());
                } else {
                    // The success payload combines the fetched init config with the device id, and
                    // initBridge runs only on this path.
                    InitInfo initInfo = new InitInfo(data.getInitConfig(), DeviceInfo.getDeviceId());
                    UnityResult initResult = new UnityResult(0, initInfo);

                    NotificationSender.sendMessage("km_didInited", initResult.toJson());
                    initBridge();
                }
            } else {

                // Reached when no data comes back and the code is not 100008.
                UnityResult initResult = new UnityResult(-1, "Get init config fail");
                NotificationSender.sendMessage("km_didInited",initResult.toJson());
            }
            return null;
        });
    }

    /**
     * Messages queued before start-up are delivered before the permission dialog is requested.
     */
    public final void initBridge() {
        flushPendingMessages();
        requestNotificationPermission();
    }

    /**
     * 请求通知权限
     */
    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity activity = NotificationSender.getCurrentActivity();
            // Without a current activity the request is skipped silently and is not retried.
            if (activity != null) {
                PermissionResultHandler.INSTANCE.request(
                        activity,
                        new String [] { Manifest.permission.POST_NOTIFICATIONS },
                        (PermissionResultHandler.PermissionResult permissionResult) -> {
                            // Permanent denial is checked first, so a result with entries in both
                            // lists is logged as permanent.
                            if (!permissionResult.getPermanentlyDenied().isEmpty()) {
                                LogUtils.e(TAG, "通知权限被永久拒绝");
                            }
                            else if (!permissionResult.getDenied().isEmpty()) {
                                LogUtils.e(TAG, "通知权限被拒绝");
                            } else {
                                LogUtils.i(TAG, "通知权限已授予");
                            }
                            return null;
                        }
                );
            }
        }
    }

    /**
     * Banner 广告
     */
    public void showBannerAd(String placementID, int param) {
        // Each call re-inits with the current activity and then sets the position, loads and
        // shows, in that order; the hide path destroys the banner, so showing again starts from
        // scratch.
        BannerAdManager.getInstance().init(NotificationSender.getCurrentActivity());
        // 设置广告
        BannerAdManager.getInstance().setPosition(param);
        // 加载广告
        BannerAdManager.getInstance().load();
        // 显示广告
        BannerAdManager.getInstance().show();
    }

    public void hideBannerAd(String placementID) {
        // Hides and then destroys the banner, unlike the native and MREC hide paths, which only
        // hide.
        BannerAdManager.getInstance().hide();
        BannerAdManager.getInstance().destroy();
    }


    public void showInterstitialAd(String placementID) {
        // Shows whatever the manager already holds; nothing is loaded here.
        InterstitialAdManager.getInstance().show();
    }


    public void showRewardedAd(  String placementID ) {
        RewardedAdManager.getInstance().show();
    }


    public void showNativeAd( String placementID) {
        LogUtils.d("Applovin", "callSDKShowNativeAds");

        // Runs init, load, show and refresh in that order on every call.
        NativeAdManager.getInstance().init(NotificationSender.getCurrentActivity());
        NativeAdManager.getInstance().load();
        NativeAdManager.getInstance().show();
        NativeAdManager.getInstance().refresh();
    }

    public void hideNativeAds(String  placementID) {
        LogUtils.d("Applovin", "callSDKHideNativeAds");

        // Only hides; the instance is kept, and the next showNativeAd calls init again.
        NativeAdManager.getInstance().hide();
    }

    public void showAppOpenAd( String placementID) {
        AppOpenAdManager.getInstance().show();
    }


    public void showMrecAd( String placementID, int direction ) {

        // Init and position are set before show, and no explicit load is issued here.
        MrecAdManager.getInstance().init(NotificationSender.getCurrentActivity());
        MrecAdManager.getInstance().setPosition(direction);
        // 显示广告
        MrecAdManager.getInstance().show();
    }

    public void hideMrecAd( String placementID ) {
        MrecAdManager.getInstance().hide();
    }
    /**
     * Each pending entry is sent with its key as the message name; the map is cleared only after
     * all are sent, and an empty map returns early.
     */
    public final void flushPendingMessages() {
        Map<String, String> messages = AppController.instance.getPendingMessages();
        if (messages.isEmpty()) {
            return;
        }

        for (String key : messages.keySet()) {
            String message = messages.get(key);
            NotificationSender.sendMessage(key, message);
        }
        AppController.instance.getPendingMessages().clear();
    }
    /**
     * Each block checks the enabled-module set first, so repeat calls never start a module twice.
     * A module is added only after it starts, so missing settings leave it out, and km_initAdSDK
     * then reports that.
     */
    public final void initSdkFromConfig(DataModel data){
        String applovinKey = data.getApplovinKey();
        String adjustToken = data.getAdjustToken();
        String fbAppId     = data.getFacebookAppId();
        String fbToken     = data.getFacebookClientToken();
        String gaAppKey    = data.getGameAnalyticsKey();
        String gaAppSecret = data.getGameAnalyticsSecret();

        Activity activity = NotificationSender.getCurrentActivity();

        AppController controller = AppController.instance;

        // Firebase needs no remote settings and always starts on the first call.
        if (!controller.getEnabledModules().contains(SdkModule.FIREBASE)) {
            FirebaseTracker.getInstance().init();
            FirebaseSetup.setup();
            controller.getEnabledModules().add(SdkModule.FIREBASE);
        }

        // Adjust starts only when the config carries a non-empty token.
        if (!controller.getEnabledModules().contains(SdkModule.ADJUST) && !TextUtils.isEmpty(adjustToken)) {
            AdjustTracker.INSTANCE.init(BaseApplication.getInstance(), adjustToken);
            controller.getEnabledModules().add(SdkModule.ADJUST);
        }

        // Facebook needs both the app id and the client token; after init it is attached to the
        // application from AppConfig.
        if (!controller.getEnabledModules().contains(SdkModule.FACEBOOK) && !TextUtils.isEmpty(fbAppId) && !TextUtils.isEmpty(fbToken) ) {
            FacebookTracker tracker = FacebookTracker.INSTANCE;
            tracker.init(BaseApplication.getInstance(), fbAppId, fbToken);
            tracker.setup(AppConfig.getApplication());
            controller.getEnabledModules().add(SdkModule.FACEBOOK);
        }

        // AppLovin starts only when its key is present; it uses the current activity.
        if (!controller.getEnabledModules().contains(SdkModule.APPLOVIN) && !TextUtils.isEmpty(applovinKey) ) {
            AppLovinManager.getInstance().init(activity, applovinKey);
            controller.getEnabledModules().add(SdkModule.APPLOVIN);
        }

        // GameAnalytics also needs a current activity; without one it stays off even when both key
        // and secret are present.
        if (!controller.getEnabledModules().contains(SdkModule.GAME_ANALYTICS)  && !TextUtils.isEmpty(gaAppKey) && !TextUtils.isEmpty(gaAppSecret) && activity != null) {
            GameAnalyticsTracker tracker = GameAnalyticsTracker.INSTANCE;
            tracker.init(activity, gaAppKey, gaAppSecret);
            tracker.attachApplication(AppConfig.getApplication());
            controller.getEnabledModules().add(SdkModule.GAME_ANALYTICS);
        }

        // Sensors, like Firebase, starts on the first call without any config values.
        if (!controller.getEnabledModules().contains(SdkModule.SENSORS)) {
            SensorsTracker.setup();
            controller.getEnabledModules().add(SdkModule.SENSORS);
        }
    }}
