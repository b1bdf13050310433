/*
 * Application subclass that initialises the app's shared services at process start and exposes
 * static helpers reading the context it stores. onCreate stores the static context first. It then
 * builds the location client, registers for database changes, and sets up the database, analytics
 * dimensions and image loader. Finally it creates notification channels and starts the Verve,
 * Baron and Audience Network SDKs. The static helpers require onCreate to have run. Activity
 * lifecycle and section calls go to an optional ExternalSDKHandler, and the ExoPlayer factory
 * methods build data sources with the stored user agent.
 */
package com.calvabex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.vervewireless.advert.Category;
import com.vervewireless.advert.SplashAdManager;
import com.vervewireless.advert.VerveAdSDK;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioPlayerNotificationReceiver;
import com.calvabex.database.Database;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class MFApp extends MultiDexApplication implements Database.DatabaseChangeListener{

    private static Context mContext;
    /**
     * Starts true per process and changes only through setAppStartAdFlag.
     */
    private static boolean show_app_start_ad = true;
    private static int appColor;
    private static ExternalSDKHandler xSDKHandler;

    public static AdUtils.AdCodeProcessor bannerAdProcessor;
    public static AdUtils.AdCodeProcessor interstitialAdProcessor;

    public static void setAppStartAdFlag(boolean value){
        show_app_start_ad = value;
    }

    public static boolean getAppStartAdFlag(){
        return show_app_start_ad;
    }

    public static int getAppColor(){
        // 0 means "not loaded yet", so a stored scheme of 0 is read from prefs again on every
        // call.
        if (appColor == 0) {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(mContext);
            appColor = appPrefs.getColorScheme();
        }
        return appColor;
    }

    public static void setExternalSDKHandler(ExternalSDKHandler sdkHandler){
        xSDKHandler = sdkHandler;
    }
    public static void onCreateDefaultActivity(){
        // Each forwarder does nothing while no handler is set; createSections then returns null.
        if (xSDKHandler != null)
            xSDKHandler.onCreateDefaultActivity();
    }

    public static void onResumeDefaultActivity(){
        if (xSDKHandler != null)
            xSDKHandler.onResumeDefaultActivity();
    }

    public static void onPauseDefaultActivity(){
        if (xSDKHandler != null)
            xSDKHandler.onPauseDefaultActivity();
    }
    public static void onDestroyDefaultActivity(){
        if (xSDKHandler != null)
            xSDKHandler.onDestroyDefaultActivity();
    }
    public  static SectionHandler.NewsSection[] createSections(){
        if (xSDKHandler  != null)
            return xSDKHandler .createSections();
        return null;

    }
    public static void onSectionSelected(SectionHandler.NewsSection sectionItem){
        if (xSDKHandler != null)
            xSDKHandler.onSectionSelected(sectionItem);
    }

    private static void initImageLoader(Context context) {
        // LIFO loads the most recently requested images first, and the serial executors run one
        // load at a time. The disk cache holds up to 50 MB under MD5 file names.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .taskExecutor(AsyncTask.SERIAL_EXECUTOR)
                .taskExecutorForCachedImages(AsyncTask.SERIAL_EXECUTOR)
                .writeDebugLogs() // Remove for release app
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public static int getDeviceType() {
        // Throws NullPointerException if called before onCreate sets mContext.
        return mContext.getResources().getInteger(R.integer.deviceType);
    }

    public static boolean isPhone() {
        // The device type is an integer resource compared with the phone, 7-inch and 10-inch
        // constants.
        int deviceType = getDeviceType();
        int phoneType = mContext.getResources().getInteger(R.integer.phone);
        return (deviceType == phoneType);
    }

    public static boolean is7InchTab() {
        int deviceType = getDeviceType();
        int tab7Type = mContext.getResources().getInteger(R.integer.tab7);
        return (deviceType == tab7Type);
    }

    public static boolean is10InchTab() {
        int deviceType = getDeviceType();
        int tab10Type = mContext.getResources().getInteger(R.integer.tab10);
        return (deviceType == tab10Type);
    }

    public static Context getMFAppContext() {
        return mContext;
    }

    protected String userAgent;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log(this.getClass().getSimpleName() + "::onCreate()");

        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        // Set before the calls below, since they and other classes reach the context through
        // getMFAppContext.
        mContext = this;

        LocationHelper locationHelper = new LocationHelper();
        locationHelper.buildGoogleApiClient(this);

        // Register Database Change Listener.
        Database.setDatabaseChangeListener(this);

        // Initialize all other components for the App.
        initApp();

        // Create default Notification Channel
        FCMTopicManager.createDefaultChannel(this);

        //create custom Notification Channel
        FCMTopicManager.createCustomSoundChannel(this);

        // Create DndChannel
        FCMTopicManager.createDNDChannel(this);

        // Create Audio player notification channel.
        AudioPlayerNotificationReceiver.createNotificationChannel(this);

        // The resource value wins; the stored banner-ad JSON is consulted only when it is empty.
        String verveKey = getResources().getString(R.string.my_partner_keyword);

        // Initialize ComScore analytics
        ComScoreAnalytics.initComScore(getApplicationContext());
        try {
            // Get ad parameters from local storage
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(MFApp.this);
            String bannerAdParams = appPrefs.getBannerAds();
            // Missing prefs, bad JSON or a missing key are caught and leave the resource value in
            // place; if it is still empty, Verve is not initialised.
            JSONObject bannerAdJO = new JSONObject(bannerAdParams);
            // Fall back to the stored Verve key if none is configured in resources
            if (TextUtils.isEmpty(verveKey))
                verveKey = bannerAdJO.getString("verve_partner_keyword");
        } catch(Exception ex){
            ex.printStackTrace();
        }

        if(!TextUtils.isEmpty(verveKey))
            initVerveAdSDK(verveKey);

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    // Looked up by reflection; any failure is only logged.
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The context manager is set before initBaron because the background setup uses the SDK.
        if(this.getResources().getBoolean(R.bool.use_baron)) {
            ApplicationContextManager.getInstance().setContext(this);
            initBaron();
        }


        //Initialise Facebook
        AudienceNetworkAds.initialize(this);

    }

    /**
     * Initialize instance of VerveAdSDK
     */
    private void initVerveAdSDK(final String verveKey){
        try {
            // Once the SDK reports ready, a splash ad is preloaded with the same keyword in the
            // news category.
            VerveAdSDK.initialize(this, verveKey, new VerveAdSDK.InitializationListener() {
                @Override
                public void onInitialized(final VerveAdSDK verveAdSDK) {
                    //Preload splash ad
                    SplashAdManager splashAdManager = SplashAdManager.instance();
                    splashAdManager.setAdKeyword(verveKey);
                    splashAdManager.setCategory(Category.NEWS_AND_INFORMATION);
                    splashAdManager.setShowSplashImageOnAppStart(true);
                    splashAdManager.start();
                    verveAdSDK.setLogPrintLevel(4);
                }
            });
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void initApp() {
        Database.initDatabase(MFApp.this);
        WhizGoogleAnalytics.initCustomDimensions(this);
        initImageLoader(getApplicationContext());
    }

    @Override
    public void onDatabaseChanged() {
        Utils.log(this.getClass().getSimpleName() + "::onDatabaseChanged()");
        // Clears three cached user-pref keys and resets the timeline timestamp to 0 after any
        // database change.
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_MODIFIED", this);
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "IS_CACHE_AVAILABLE", this);
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_OPEN_CATEGORY_ID", this);

        ConfigPrefs.UserPrefs uPrefs = new ConfigPrefs.UserPrefs(this);
        uPrefs.setTimelineLastUpdated(0L);
    }

    // Returns whether extension renderers should be used.

    public boolean useExtensionRenderers() {

        // Both strings are literals, so this always returns false.
        return "".equals("withExtensions");

    }

    public DataSource.Factory buildDataSourceFactory(TransferListener<? super DataSource> listener) {

        // Wraps the HTTP factory so the same listener sees every transfer, while local URIs are
        // also handled.
        return new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(listener));

    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener<? super DataSource> listener) {

        // Connect and read timeouts are 300000 ms (5 minutes), and true allows redirects between
        // http and https.
        return new DefaultHttpDataSourceFactory(userAgent, listener,
                300000,
                300000, true

        );

    }

    private void initBaron() {
        // Runs on a new thread so SDK setup and the token fetch stay off onCreate; any exception
        // inside is logged and not reported.
        Thread setUpBaron = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaronForecast b = BaronForecast.getInstance();
                b.initialize(MFApp.this.getApplicationContext());

                b.setForecastKeys(getResources().getString(R.string.forecast_public_key), getResources().getString(R.string.forecast_private_key));

                b.setAlertSharedSecret(getResources().getString(R.string.alert_shared_secret_key));

                b.setVelocitySDKUrls();

                String appUrid = "";

                try {
                    // getToken blocks; if it fails, the device token stays the empty string.
                    appUrid = FirebaseInstanceId.getInstance().getToken(MFApp.this.getApplicationContext().getResources().getString(R.string.fcmAppID), "FCM");
                }catch (Exception e){
                    e.printStackTrace();
                }

                b.setDeviceToken(appUrid);

                b.setAppKey(MFApp.this.getResources().getString(R.string.app_key));

                FirebaseApp.initializeApp(MFApp.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        setUpBaron.start();

    }
}
