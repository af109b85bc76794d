/*
 * Keeps the app's remote configuration. A built-in default model is replaced by one parsed from a
 * JSON file, which is fetched over HTTP on a repeating schedule and cached in private storage.
 * startSyncScheduler queues pullConfigFile on a single background thread. The Retrofit callback
 * parses the reply with parseConfigFile, swaps mConfigModel and writes the cache, and it falls
 * back to the cached copy when the download or the parse fails. Either way the weakly held
 * Delegate is told afterwards and receives whatever model is then current; the singleton also
 * tracks a splash timestamp and lazily registers a cast splash image with ConnectManager.
 */
package com.garlavo.divxmobile2016.config;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Process-wide singleton; all state lives in the one instance reached through getInstance().
 */
public class ConfigManager {

    public static final String DEFAULT_CAST_SPLASH_FILENAME = "castSplash.jpg";
    public static final String DEFAULT_SPONSOR_LOGO_APP_SPLASH_FILENAME = "sponsorLogoAppSplash.jpg";
    public static final String DEFAULT_SPONSOR_LOGO_SIDE_MENU_FILENAME = "sponsorLogoSideMenu.jpg";

    private static final String DEFAULT_GOOGLE_AD_UNIT_ID = "BOGUS_GOOGLE_AD_UNIT_ID_1234567890";

    public static final String DEFAULT_CA_APP_PUB_9152186026354497_2748641642 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static final int DEFAULT_RATINGS_SHOW_AFTER_COUNT = 10;

    public static final String DEFAULT_DMS_INFO_PAGE_URL = "http://www.media-vendor.example/solutions/mobile-faqs/#transcoding";
    public static final String DEFAULT_TERMS_OF_USE_PAGE_URL = "http://www.app-vendor.example/SportSelect.dbml?&DB_OEM_ID=30000&SPID=122608&SPSID=1020610";
    public static final String DEFAULT_EULA_PAGE_URL = "http://www.app-vendor.example/SportSelect.dbml?&DB_OEM_ID=30000&SPID=122608&SPSID=1020610";
    public static final String DEFAULT_DISABLE_APP_MESSAGE = "This version of the DivX Mobile app is no longer supported.";
    public static final boolean DEFAULT_HOCKEY_APP_ENABLED = true;
    public static final boolean DEFAULT_RATINGS_ENABLED = false;
    public static final String PREMIUM_UPGRADE_PAYLOAD_SECRET = "PREMIUM_UPGRADE_PAYLOAD_SECRET_PLACEHOLDER";

    public static final boolean DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_ENABLED = false;

    public static final int DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_DURATION_IN_SECONDS = 3;

    private static final String TAG = ConfigManager.class.getSimpleName();
    public static final String DEFAULT_FAQ_PAGE_URL = "http://www.media-vendor.example/solutions/mobile-faqs/";

    public static final String DEFAULT_PRIVACY_PAGE_URL = "http://www.app-vendor.example/SportSelect.dbml?&DB_OEM_ID=30000&SPID=122608&SPSID=1020510";

    /**
     * Double-checked singleton slot, volatile so that a thread which sees it non-null also sees
     * the fully built instance. It must stay declared above sRestAdapter: that initializer calls
     * getInstance() during class initialization, and a null initializer placed after it would wipe
     * the instance it created.
     */
    private static volatile ConfigManager sInstance = null;

    private static RequestInterceptor sRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Content-Type", "application/json");
        }
    };

    /**
     * One thread only, so scheduled pulls run one after another and never overlap.
     */
    private ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    // Endpoint comes from the built-in default config model.
    private static RestAdapter sRestAdapter = new RestAdapter.Builder().setEndpoint(getInstance().getConfigModel().getServerBaseUrl()).build();

    /**
     * Non-null exactly while a schedule is active; startSyncScheduler uses it to refuse a second
     * schedule, and stopSyncScheduler resets it to null.
     */
    private ScheduledFuture mScheduledFuture;
    /**
     * Set to the current time when the schedule starts and reset to 0 when it stops; nothing else
     * in this class reads it.
     */
    private long mLastSplashTimeMillis;
    /**
     * Built-in defaults, in effect until a fetched or cached file parses. Each successful parse
     * replaces the whole model rather than merging fields, so a field missing from the file takes
     * parseConfigFile's fallback, not this value. hockeyAppEnabled, ratingsEnabled and
     * ratingsShowAfterCount are not set here and come from the builder.
     */
    private ConfigModel mConfigModel = new ConfigModel.Builder()
            .serverBaseUrl("http://cdn.app-vendor.example/media")
            .configFileFetchIntervalInMinutes(60)
            .googleAdUnitId(DEFAULT_CA_APP_PUB_9152186026354497_2748641642)
            .adMobEnabled(true)
            .emailToSendLogs("mobilelogs@app-vendor.example")
            .premiumCodec("dts")
            .premiumCodec("dtse")
            .premiumCodec("ac3")
            .premiumCodec("mpeg4")
            .analyticsEnabled(true)
            .sponsorLogoLaunchScreenEnabled(DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_ENABLED)
            .sponsorLogoLaunchScreenDurationInSeconds( DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_DURATION_IN_SECONDS )
            .dmsInfoPageUrl(DEFAULT_DMS_INFO_PAGE_URL)
            .legalPageUrl("file:///android_asset/http/licenses.html")
            .faqPageUrl(DEFAULT_FAQ_PAGE_URL)
            .eulaPageUrl(DEFAULT_EULA_PAGE_URL)
            .termsOfUsePageUrl(DEFAULT_TERMS_OF_USE_PAGE_URL)
            .privacyPageUrl(DEFAULT_PRIVACY_PAGE_URL)
            .disableApp(false)
            .disableAppMessage(DEFAULT_DISABLE_APP_MESSAGE)
            .build();

    /**
     * Held weakly so this long-lived singleton does not keep the delegate alive; once the referent
     * is collected, results are no longer delivered.
     */
    private WeakReference<Delegate> mDelegate;
    /**
     * Cached result of initializeConnectSplashImage; stays null until registration succeeds.
     */
    private MediaInfo mCastSplashInfo;

    private ConfigManager() {
        // Exists only to defeat instantiation.
        if (sInstance != null) {
            // Refuses a second construction, for example through reflection, once the singleton
            // exists.
            throw new IllegalStateException("Instance is already initialized.");
        }
    }

    /**
     * Reads the volatile field once into a local, so the usual already-built path costs one
     * volatile read. The second check inside the lock stops two racing threads from each building
     * an instance.
     */
    public static ConfigManager getInstance() {
        ConfigManager instance = sInstance;
        if (instance == null) {
            synchronized (ConfigManager.class) {
                instance = sInstance;
                if (instance == null)
                    sInstance = instance = new ConfigManager();
            }
        }
        return instance;
    }

    public static String getSponsorLogoSideMenuUrl() {
        // Built from the current model, so the result follows the serverBaseUrl of the latest
        // parsed file; with the built-in model it is the CDN media base followed by
        // /images/sponsorLogoSideMenu.jpg.
        return getInstance().getConfigModel().getServerBaseUrl() + "/images/" + DEFAULT_SPONSOR_LOGO_SIDE_MENU_FILENAME;
    }

    public void setDelegate(Delegate delegate) {
        // Passing null clears the delegate, and later results are then dropped.
        mDelegate = delegate != null ? new WeakReference<>(delegate) : null;
    }


    /**
     * Returns false without rescheduling when a schedule already exists, and true when a new one
     * was queued.
     */
    public boolean startSyncScheduler() {
        if (mScheduledFuture != null) {
            Log.d(TAG, "Scheduler already running...");
            return false;
        }
        setLastSplashTimeMillis(System.currentTimeMillis());
        // Converts minutes to seconds: the default 60 minutes gives 3600. The interval is read
        // once here, so a new interval from a fetched file only takes effect after
        // stopSyncScheduler and another start. A value of 0 or less would make scheduleAtFixedRate
        // throw IllegalArgumentException.
        long interval = mConfigModel.getConfigFileFetchIntervalInMinutes() * 60;
        // An initial delay of 0 makes the first pull run at once; later runs follow at the fixed
        // rate on the single executor thread.
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        pullConfigFile();
                                                                    }
                                                                },
                /* initialDelay */ 0,
                /* interval */ interval,
                TimeUnit.SECONDS
        );
        return true;
    }

    public void stopSyncScheduler() {
        if (mScheduledFuture != null) {
            // Passing true interrupts a pull that is running; clearing the future afterwards lets
            // startSyncScheduler schedule again.
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
            setLastSplashTimeMillis(0);
        }
    }

    public long getLastSplashTimeMillis() {
        return mLastSplashTimeMillis;
    }

    public void setLastSplashTimeMillis(long lastSplashTimeMillis) {
        this.mLastSplashTimeMillis = lastSplashTimeMillis;
    }

    public ConfigModel getConfigModel() {
        return mConfigModel;
    }

    /**
     * Starts an asynchronous request; results arrive through the callback, which updates
     * mConfigModel before notifying the delegate.
     */
    private void pullConfigFile() {
        // The adapter's endpoint was fixed from the built-in model when the class loaded, so
        // requests go to the default base URL even after a file supplies a different
        // serverBaseUrl.
        ConfigRestApi configRestApi = sRestAdapter.create(ConfigRestApi.class);
        configRestApi.pullConfigFile("DivXMobileConfig_1.1.json", new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                logMessage("success() called with: response = [" + response + "], response2 = [" + response2 + "]");
                // getResponseJson returns null if reading the body fails; parseConfigFile then
                // returns null, and the cached file is tried instead.
                String json = getResponseJson(response);
                ConfigModel configModel = parseConfigFile(json);
                if (null != configModel) {
                    mConfigModel = configModel;
                    // Only a body that parsed is cached, so the stored file held a parseable
                    // config when it was written.
                    writeLocalString("DivXMobileConfig_1.1.json", json);
                } else {
                    // Use the cached file.
                    String cachedJson = readLocalString("DivXMobileConfig_1.1.json");
                    // readLocalString returns an empty string rather than null for a missing file,
                    // and parseConfigFile returns null for that, leaving the current model in
                    // place.
                    if ( null != cachedJson ) {
                        configModel = parseConfigFile(cachedJson);
                        if (null != configModel) {
                            mConfigModel = configModel;
                        }
                    }
                }

                // If the ConfigManager.Delegate has not been set yet the config data is not delivered.
                Delegate delegate = null != mDelegate ? mDelegate.get() : null;
                if (null != delegate) {
                    // Called on every successful HTTP reply, including when neither the reply nor
                    // the cache parsed and mConfigModel is unchanged.
                    delegate.configFileDidLoad(mConfigModel);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "pullConfigFile() failure: " + retrofitError.getMessage() + "...loading local config file." );
                // On network failure, the cached copy becomes the model if it is present and
                // parseable; otherwise the previous model, possibly the built-in one, stays.
                String json = readLocalString("DivXMobileConfig_1.1.json");
                if (! json.isEmpty() ) {
                    // Use the cached file.
                    ConfigModel configModel = parseConfigFile(json);
                    if ( null != configModel ) {
                        mConfigModel = configModel;
                    }
                }

                Delegate delegate = null != mDelegate ? mDelegate.get() : null;
                if (null != delegate) {
                    // The delegate still receives a usable model with the error, whichever one is
                    // now current.
                    delegate.configFileLoadError(mConfigModel);
                }
            }
        });
    }

    /**
     * Returns null only for null, empty or non-JSON input. Otherwise every field is read in its
     * own try, so a missing or wrong-typed field falls back to a default without affecting the
     * others. For example, a file holding just {"disableApp":true} yields a model with disableApp
     * true and every other field at its fallback.
     */
    private static ConfigModel parseConfigFile(String configFile) {
        ConfigModel configModel = null;
        if ((null != configFile) && !configFile.isEmpty()) {
            if ( "debug".equalsIgnoreCase("release") ) {
                logMessage("parseConfigFile() called with: **** json = [" + configFile + "]");
            }
            logMessage("**** time: " + new Date());
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(configFile);
            } catch (JSONException e) {
                Log.d(TAG, "parseConfigFile(): failed to create json object " + e.getMessage());
                // configModel is still null here, so malformed JSON returns null.
                return configModel;
            }

            String s = null;
            int i = 0;
            boolean b = false;

            final ConfigModel.Builder builder = new ConfigModel.Builder();


            try {
                builder.serverBaseUrl(jsonObject.getString("serverBaseUrl"));
            } catch (JSONException e) {
                if ( "debug".equalsIgnoreCase("release") ) {
                    logMessage("parseConfigFile(): failed to get field serverBaseUrl, " + e.getMessage());
                }
                s = "http://cdn.app-vendor.example/media";
                if ( "debug".equalsIgnoreCase("release") ) {
                    logMessage("**** set value to " + s);
                }
                builder.serverBaseUrl(s);
            }

            try {
                // org.json getInt also accepts a numeric string, so "30" gives 30; a non-numeric
                // value throws, and the 60-minute default is used.
                builder.configFileFetchIntervalInMinutes(jsonObject.getInt("configFileFetchIntervalInMinutes"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field configFileFetchIntervalInMinutes, " + e.getMessage());
                i = 60;
                logMessage("**** set value to " + i);
                builder.configFileFetchIntervalInMinutes(i);
            }

            try {
                builder.googleAdUnitId(jsonObject.getString("googleAdUnitID"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field googleAdUnitID, " + e.getMessage());
                // This is bogus...do not use it when submitting to developer console.
                s = DEFAULT_GOOGLE_AD_UNIT_ID;
                logMessage("**** set value to " + s);
                builder.googleAdUnitId(s);
            }

            try {
                builder.adMobEnabled(jsonObject.getBoolean("adMobEnabled"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field adMobEnabled, " + e.getMessage());
                b = true;
                logMessage("**** set value to " + b);
                builder.adMobEnabled(b);
            }

            try {
                builder.emailToSendLogs(jsonObject.getString("emailToSendLogs"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field emailToSendLogs, " + e.getMessage());
                // Falls back to an app string resource rather than the literal used in the
                // built-in model.
                s = DivXMobileApp.getContext().getString(R.string.config_email_to_send_logs);
                logMessage("**** set value to " + s);
                builder.emailToSendLogs(s);
            }

            try {
                // A missing or non-array premiumCodecs takes the catch path. Empty names inside
                // the array are skipped, so an array of only empty strings adds no codecs.
                JSONArray jsonArray = jsonObject.getJSONArray("premiumCodecs");
                final int length = jsonArray.length();
                for (int ii = 0; ii < length; ii++) {
                    String codecName = jsonArray.getString(ii);
                    if ((null != codecName) && !codecName.isEmpty()) {
                        builder.premiumCodec(codecName);
                    }
                }
            } catch (JSONException e) {
                // If an element read fails partway through, the names appended before the failure
                // stay and the four defaults are appended after them.
                logMessage("parseConfigFile(): failed to get field premiumCodecs, " + e.getMessage());
                // Built in hard coded values which are used if this information is not available from the
                // configuration file.
                builder.premiumCodec("dts")
                        .premiumCodec("dtse")
                        .premiumCodec("ac3")
                        .premiumCodec("mpeg4");
                logMessage("**** set value to [\"dts\",\"dtse\",\"ac3\",\"mpeg4\"]");
            }

            try {
                builder.analyticsEnabled(jsonObject.getBoolean("analyticsEnabled"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field analyticsEnabled, " + e.getMessage());
                b = true;
                logMessage("**** set value to " + b);
                builder.analyticsEnabled(b);
            }

            try {
                builder.sponsorLogoLaunchScreenEnabled(jsonObject.getBoolean("sponsorLogoLaunchScreenEnabled"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field sponsorLogoLaunchScreenEnabled, " + e.getMessage());
                b = DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_ENABLED;
                logMessage("**** set value to " + b);
                builder.sponsorLogoLaunchScreenEnabled(b);
            }

            try {
                builder.sponsorLogoLaunchScreenDurationInSeconds(jsonObject.getInt("sponsorLogoLaunchScreenDurationInSeconds"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field sponsorLogoLaunchScreenDurationInSeconds, " + e.getMessage());
                i = DEFAULT_SPONSOR_LOGO_LAUNCH_SCREEN_DURATION_IN_SECONDS;
                logMessage("**** set value to " + i);
                builder.sponsorLogoLaunchScreenDurationInSeconds(i);
            }

            try {
                builder.dmsInfoPageUrl(jsonObject.getString("dmsInfoPageUrl"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field dmsInfoPageUrl, " + e.getMessage());
                s = DEFAULT_DMS_INFO_PAGE_URL;
                logMessage("**** set value to " + s);
                builder.dmsInfoPageUrl(s);
            }

            try {
                s = jsonObject.getString("legalPageUrl");
                // Unlike the other string fields, an empty legalPageUrl is treated as missing and
                // replaced by the resource value; the single builder call below covers both paths.
                if ( s.isEmpty() ) {
                    s = DivXMobileApp.getContext().getString(R.string.url_legal_licenses);
                }
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field legalPageUrl, " + e.getMessage());
                s = DivXMobileApp.getContext().getString(R.string.url_legal_licenses);
                logMessage("**** set value to " + s);
            }
            builder.legalPageUrl(s);

            try {
                builder.faqPageUrl(jsonObject.getString("faqPageUrl"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field faqPageUrl, " + e.getMessage());
                s = DEFAULT_FAQ_PAGE_URL;
                logMessage("**** set value to " + s);
                builder.faqPageUrl(s);
            }

            try {
                builder.eulaPageUrl(jsonObject.getString("eulaPageUrl"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field eulaPageUrl, " + e.getMessage());
                s = DEFAULT_EULA_PAGE_URL;
                logMessage("**** set value to " + s);
                builder.eulaPageUrl(s);
            }

            try {
                builder.termsOfUsePageUrl(jsonObject.getString("termsOfUsePageUrl"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field termsOfUsePageUrl, " + e.getMessage());
                s = DEFAULT_TERMS_OF_USE_PAGE_URL;
                logMessage("**** set value to " + s);
                builder.termsOfUsePageUrl(s);
            }

            try {
                builder.privacyPageUrl(jsonObject.getString("privacyPageUrl"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field privacyPageUrl, " + e.getMessage());
                s = DEFAULT_PRIVACY_PAGE_URL;
                logMessage("**** set value to " + s);
                builder.privacyPageUrl(s);
            }

            try {
                // org.json getBoolean also accepts the strings "true" and "false" regardless of
                // case; any other value throws, and the field falls back to false.
                builder.disableApp(jsonObject.getBoolean("disableApp"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field disableApp, " + e.getMessage());
                b = false;
                logMessage("**** set value to " + b);
                builder.disableApp(b);
            }

            try {
                builder.disableAppMessage(jsonObject.getString("disableAppMessage"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field disableAppMessage, " + e.getMessage());
                s = DEFAULT_DISABLE_APP_MESSAGE;
                logMessage("**** set value to " + s);
                builder.disableAppMessage(s);
            }

            try {
                builder.hockeyAppEnabled(jsonObject.getBoolean("hockeyAppEnabled"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field hockeyAppEnabled, " + e.getMessage());
                b = DEFAULT_HOCKEY_APP_ENABLED;
                logMessage("**** set value to " + b);
                builder.hockeyAppEnabled(b);
            }

            try {
                builder.ratingsEnabled(jsonObject.getBoolean("ratingsEnabled"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field ratingsEnabled, " + e.getMessage());
                b = DEFAULT_RATINGS_ENABLED;
                logMessage("**** set value to " + b);
                builder.ratingsEnabled(b);
            }

            try {
                builder.ratingsShowAfterCount(jsonObject.getInt("ratingsShowAfterCount"));
            } catch (JSONException e) {
                logMessage("parseConfigFile(): failed to get field ratingsShowAfterCount, " + e.getMessage());
                i = DEFAULT_RATINGS_SHOW_AFTER_COUNT;
                logMessage("**** set value to " + i);
                builder.ratingsShowAfterCount(i);
            }

            // Each field above has been set either from the file or from its fallback, so build()
            // receives a value for every one of them.
            configModel = builder.build();
        }

        return configModel;
    }

    private static void logMessage(String message) {
        if ( "debug".equalsIgnoreCase("release") ) {
            Log.d(TAG, message);
        }
    }

    /**
     * Writes to the app's private files directory, replacing any earlier file of that name.
     * Returns true only when the bytes were written, and the stream is closed on every path.
     */
    private static boolean writeLocalString(String fileName, String content) {
        boolean ok = false;
        FileOutputStream fos = null;
        try {
            fos = DivXMobileApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            // Encodes with the platform default charset, which readLocalString also uses to
            // decode.
            fos.write(content.getBytes());
            ok = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "failed to close FileOutputStream: " + e.getMessage());
                }
            }
        }
        return ok;
    }

    /**
     * Never returns null. A missing or unreadable file yields an empty string, or whatever was
     * read before an IOException, and callers test for that with isEmpty or parseConfigFile's
     * empty check.
     */
    private static String readLocalString(String fileName) {
        StringBuffer localString = new StringBuffer("");
        FileInputStream fis = null;
        try {
            fis = DivXMobileApp.getContext().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Reads in chunks of at most 1024 bytes until read returns -1 at end of file; for
            // example, a 2500-byte file may come back as 1024, 1024 and 452 bytes.
            while ((bytesRead = fis.read(buffer)) != -1) {
                localString.append(new String(buffer, 0, bytesRead));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "failed to close FileInputStream: " + e.getMessage());
                }
            }
        }
        return localString.toString();
    }

    /**
     * Registers the splash on the first call and returns the cached MediaInfo afterwards. Returns
     * null if registration failed, and the next call tries again.
     */
    public MediaInfo getCastSplashInfo() {
        initializeConnectSplashImage();
        return mCastSplashInfo;
    }

    private void initializeConnectSplashImage() {
        if (mCastSplashInfo == null) {
            try {
                File directory = new File(ImageUtil.CONNECT_SPLASH_PATH);
                File file = new File(directory, "cast_splash.png");
                // Creates the whole directory path if it is absent. The result is not checked, so
                // a failure surfaces as an exception from createNewFile and is caught below.
                directory.mkdirs();
                // A .nomedia file tells Android's media scanner not to index this directory, so
                // its images stay out of the device's media listings.
                File nomediaFile = new File(directory, ".nomedia");
                if (!nomediaFile.exists()) {
                    nomediaFile.createNewFile();
                }

                // The image is only referenced by its path here; this method registers it but does
                // not write it.
                String publicUrl = Util.generatePublicUrl(file.getAbsolutePath());
                String mimeType = "image/png";

                PhotoResource photoResource = new PhotoResource.Builder()
                        .title(DivXMobileApp.getContext().getString(R.string.app_name) + "1.1.0 release(42)")
                        .localUrl(file.getAbsolutePath())
                        .publicUrl(publicUrl)
                        .mimeType(mimeType)
                        .build();
                // The MediaInfo returned by ConnectManager is cached; any exception above leaves
                // the field null.
                mCastSplashInfo = ConnectManager.getInstance().addHttpResource(photoResource);

            } catch (Exception e) {
                // Catches every exception, including I/O and registration errors, so callers only
                // ever see a null result.
                Log.d(getClass().getSimpleName(), "initializeConnectSplashImage: caught exception: " + e.getMessage());
            }
        }
    }

    /**
     * Joins the lines with no separators, because readLine drops line endings; JSON needs no
     * whitespace between tokens, so the parse is unaffected. Returns null if reading fails, and
     * decoding uses InputStreamReader's default charset.
     */
    private static String getResponseJson(Response response) {
        String json = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line;
            while ((line = reader.readLine()) != null) {
                {
                    sb.append(line);
                }
            }
            json = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Callbacks from pullConfigFile; exactly one of the two runs per pull, after mConfigModel has
     * been updated.
     */
    public interface Delegate {
        void configFileDidLoad(ConfigModel model);

        void configFileLoadError(ConfigModel model);
    }

    /**
     * Retrofit builds the implementation. The request path is the endpoint followed by
     * /config/android/ and the file name, and the void return with a Callback makes the call
     * asynchronous.
     */
    private interface ConfigRestApi {
        @GET("/config/android/{config_filename}")
        void pullConfigFile(@Path("config_filename") String configFilename,
                            Callback<Response> callback
        );
    }
}
