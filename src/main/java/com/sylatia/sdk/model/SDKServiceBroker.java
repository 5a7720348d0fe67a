/*
 * Singleton broker that, on its first init, sets up persistence, trial state and the network
 * layer, counts app opens, flags the trial-expired screen, registers a lifecycle monitor and
 * starts three background fetches whose results are cached in GenericPersistenceManager under the
 * public key constants. Later reads of price, icons and game images come from that cache, with
 * placeholder lists when nothing is stored. While visible, a 30-second timer measures elapsed time
 * in handleTimeDiff, keeps a persisted running total and queues a TIMEUSAGE event through
 * registerUsage. Every init call, first or not, may post a rotating reminder notification to
 * subscribers once the minimum interval has passed.
 */
package com.sylatia.sdk.model;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.Environment;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.pinpoint.BatchItem;
import com.sylatia.commonlib.pinpoint.BatchItemContainer;
import com.sylatia.commonlib.pinpoint.Demographic;
import com.sylatia.commonlib.pinpoint.Endpoint;
import com.sylatia.commonlib.pinpoint.EndpointId;
import com.sylatia.commonlib.pinpoint.EventId;
import com.sylatia.commonlib.pinpoint.Events;
import com.sylatia.commonlib.pinpoint.Metrics;
import com.sylatia.sdk.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SDKServiceBroker extends CommonServiceBroker {

    /**
     * Keys into GenericPersistenceManager; the public ones are shared with callers that read or
     * clear the same flags.
     */
    public static final String OPENED_COUNT = "OPENED_COUNT";
    public static final String HAS_SHOWN_TRIAL_EXPIRED_SCREEN = "HAS_SHOWN_TRIAL_EXPIRED_SCREEN";
    public static final String HAS_LOGGED_TRIAL_END = "HAS_LOGGED_TRIAL_END";
    public static final String SHOW_CONGRATS_SCREEN = "SHOW_CONGRATS_SCREEN";
    public static final String SHOW_TRIAL_EXPIRED_SCREEN = "SHOW_TRIAL_EXPIRED_SCREEN";
    public static final String ENDING_TRIAL_TIME = "ENDING_TRIAL_TIME";
    public static final String CACHED_TRIAL_PERIOD = "CACHED_TRIAL_PERIOD";
    public static final String SHAZING_INFO = "SHAZING_INFO";
    public static final String GAME_IMAGE_LIST = "GAME_IMAGE_LIST";
    public static final String APP_ICONS = "APP_ICONS";
    public static final String IS_ACTIVE = "IS_ACTIVE";
    private static final String TAG = "SDKServiceBroker";
    /**
     * 30 * 1000 = 30000 ms, used both as the first delay and as the repeat period of the usage
     * timer.
     */
    private static final long TICK_INTERVAL = 30 * 1000;
    private static final String CHANNEL_ID = "232875";
    private static final String PATH_GAME_IMAGE = "/apps/%s/%s/benefits";
    private static final String PATH_BENEFITS = "/benefits";
    private static final String PATH_PRICE = "/price";
    private static final String PATH_APPS = "/apps";
    /**
     * A fixed id, so each reminder posted by init replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 43535;
    public static final String PRODUCT_SINGLEUSER = "monthly_singleuser_subscription";
    public static final String PRODUCT_FAMILY = "monthly_family_subscription";
    private static final String ACCUMULATED_MS = "ACCUMULATED_MS";
    private static final String LAST_NOTIFICATION_TIMESTAMP = "LAST_NOTIFICATION_TIMESTAMP";
    private static final String CURRENT_NOTIFICATION_COUNT = "CURRENT_NOTIFICATION_COUNT";
    /**
     * Fallback returned by isProjectActive while fetchAppStatus has not yet stored IS_ACTIVE.
     */
    private static boolean mIsActive = true;
    /**
     * Created lazily by the first getInstance call.
     */
    private static SDKServiceBroker INSTANCE;
    /**
     * Set true by appVisible and false by appInvisible; volatile so a write on one thread is seen
     * by others such as the timer thread.
     */
    private volatile boolean appIsRunning = false;
    private String packageId;
    /**
     * Start of the interval not yet counted; reset when a new timer starts and advanced by every
     * handleTimeDiff.
     */
    private long mLastTimeStamp;
    private String sdkKey;
    private String appVersionName;
    private long mInGameTrialDuration;
    /**
     * Filled by hasActiveSubscription; getUserId, getFamilyId and hasActiveSubscriptionCached read
     * whatever was last fetched and see null before the first fetch.
     */
    private User mUser;
    /**
     * Non-null exactly while the usage timer runs, which lets appVisible avoid starting a second
     * one.
     */
    private Timer tickTimer;
    private ApplicationVisibilityMonitor mApplicationMonitor;
    /**
     * Also serves as the first-init guard: once set, later init calls skip setup and only run the
     * reminder check.
     */
    private Application mApplication;
    /**
     * Only compared inside the first-init block, so useEnvironment must be called before the first
     * init to have an effect there.
     */
    private Environment mSelectedEnvironment = Environment.PRODUCTION;



    public static SDKServiceBroker getInstance() {
        if (INSTANCE == null) INSTANCE = new SDKServiceBroker();
        return INSTANCE;
    }

    public SDKServiceBroker() {
    }

    /**
     * minimumNotificationInterval is in milliseconds, compared against System.currentTimeMillis();
     * inGameTrialDuration goes both to TrialPeriod.init and to getTrialPeriodDuration.
     */
    public void init(Application application, Context applicationContext, long inGameTrialDuration, long minimumNotificationInterval, String appVersionName, String sdkKey, String gamePackageId) {

        if (mApplication == null) {
            mApplication = application;
            // Initialized first because the open counter, the trial flags and every cache write
            // below go through it.
            GenericPersistenceManager.getInstance().initInstance(mApplication);
            TrialPeriod.init(inGameTrialDuration);
            CommonNetworkBroker.initInstance(mApplication);

            // OPEN APP:

            int opened = GenericPersistenceManager.getInstance().getInt(OPENED_COUNT, 0);
            // E.g. a stored count of 4 becomes 5; on the very first launch 0 becomes 1.
            opened++;
            GenericPersistenceManager.getInstance().putInt(OPENED_COUNT, opened);

            // Only an activated and expired trial touches the flag; SHOW_TRIAL_EXPIRED_SCREEN
            // becomes the inverse of HAS_SHOWN_TRIAL_EXPIRED_SCREEN, so an already shown screen
            // clears any pending request, and an unexpired trial leaves the flag as stored.
            if (TrialPeriod.getInstance().isTrialActivated() && TrialPeriod.getInstance().hasExpired()) {
                // trial should be over at this moment since the game starts again
                // did we already shown the screen?
                boolean hasShownTrialExpiredScreen = GenericPersistenceManager.getInstance().getBoolean(HAS_SHOWN_TRIAL_EXPIRED_SCREEN, false);
                // if not we have to request the popup
                GenericPersistenceManager.getInstance().putBoolean(SHOW_TRIAL_EXPIRED_SCREEN, !hasShownTrialExpiredScreen);
            }

            // always reset from shown state
            GenericPersistenceManager.getInstance().putBoolean(SHOW_CONGRATS_SCREEN, false);

            Environment env = CommonNetworkBroker.getInstance().getEnvironment();
            // The persistence manager is switched only when the environment picked through
            // useEnvironment differs from what the network broker reports.
            if (mSelectedEnvironment != env) {
                GenericPersistenceManager.getInstance().setEnvironment(mSelectedEnvironment);
            }

            // init stuff in this scope
            this.packageId = gamePackageId;
            this.mInGameTrialDuration = inGameTrialDuration;
            this.appVersionName = appVersionName;
            // fetchGameImageList formats its path from packageId and sdkKey, so both must be
            // assigned before the fetches below start.
            this.sdkKey = sdkKey;
            mApplicationMonitor = new ApplicationVisibilityMonitor();
            // Registered on the Application, so lifecycle events of all its activities reach the
            // monitor.
            mApplication.registerActivityLifecycleCallbacks(mApplicationMonitor);

            // fetch data
            String lang = Locale.getDefault().getLanguage();
            // Queried with the device language; a failure leaves the previously cached price in
            // place, and fetchShazingPrice has already logged it.
            fetchShazingPrice(lang, new Callback() {
                @Override
                public void success(Object response) {
                    ShazingPrice shazingPrice = (ShazingPrice) response;
                    SDKServiceBroker.this.setShazingInfo(shazingPrice);
                }

                @Override
                public void failure(String message) {

                }
            });
            fetchAppIcons(new Callback() {
                @Override
                public void success(Object response) {
                    // A null response fails instanceof, so an empty or unparsable reply never
                    // overwrites the cached icon list.
                    if (response instanceof List) {
                        SDKServiceBroker.this.setAppIcons((List<ShazingBenefit>) response);
                    }
                }

                @Override
                public void failure(String message) {
                }
            });

            fetchGameImageList(new Callback() {
                @Override
                public void success(Object response) {
                    // Same guard as for the icons: a null response keeps the earlier cached image
                    // list.
                    if (response instanceof List) {
                        SDKServiceBroker.this.setGameImageList((List<GameImage>) response);
                    }
                }

                @Override
                public void failure(String message) {

                }
            });

        }

        // hasActiveSubscription also refreshes mUser from the provider, so the reminder only goes
        // to users whose access is granted right now.
        if (this.hasActiveSubscription()) {
            long lastNotified = GenericPersistenceManager.getInstance().getLong(LAST_NOTIFICATION_TIMESTAMP, 0);
            // Zero means never notified. E.g. with an interval of 86,400,000 ms, a last post at T
            // and now T+90,000,000, lastNotified < now − interval holds and a reminder is posted.
            if (lastNotified == 0 || lastNotified < System.currentTimeMillis() - minimumNotificationInterval) {

                long currentCount = GenericPersistenceManager.getInstance().getLong(CURRENT_NOTIFICATION_COUNT, 0);

                int message = R.string.notification_reminder_01_title;
                // The persisted counter cycles through ten titles: count 13 gives 13 % 10 = 3 and
                // so reminder_04; the initial value covers any case outside 0–9.
                switch ((int) (currentCount % 10)) {
                    case 0:
                        message = R.string.notification_reminder_01_title;
                        break;
                    case 1:
                        message = R.string.notification_reminder_02_title;
                        break;
                    case 2:
                        message = R.string.notification_reminder_03_title;
                        break;
                    case 3:
                        message = R.string.notification_reminder_04_title;
                        break;
                    case 4:
                        message = R.string.notification_reminder_05_title;
                        break;
                    case 5:
                        message = R.string.notification_reminder_06_title;
                        break;
                    case 6:
                        message = R.string.notification_reminder_07_title;
                        break;
                    case 7:
                        message = R.string.notification_reminder_08_title;
                        break;
                    case 8:
                        message = R.string.notification_reminder_09_title;
                        break;
                    case 9:
                        message = R.string.notification_reminder_10_title;
                        break;
                }

                NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from Android O; the channel is created on each post and
                // named with the version string passed to init.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appVersionName, NotificationManager.IMPORTANCE_DEFAULT));
                }
                notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mApplication, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(mApplication.getString(message))
                        .build());

                // Counter and timestamp are advanced only after the notification was handed to the
                // system, so the next eligible reminder takes the next title.
                GenericPersistenceManager.getInstance().putLong(CURRENT_NOTIFICATION_COUNT, currentCount + 1);
                GenericPersistenceManager.getInstance().putLong(LAST_NOTIFICATION_TIMESTAMP, System.currentTimeMillis());
            }
        }
    }

    /**
     * Only stores the choice; init applies it during first-time setup.
     */
    public void useEnvironment(Environment env) {
        mSelectedEnvironment = env;
    }

    public void setShazingInfo(ShazingPrice shazingPrice) {
        // Persists the whole object under SHAZING_INFO; getShazingInfo reads it back with the same
        // class.
        GenericPersistenceManager.getInstance().set(SHAZING_INFO, shazingPrice);
    }

    public ShazingPrice getShazingInfo() {
        return (ShazingPrice) GenericPersistenceManager.getInstance().get(SHAZING_INFO, ShazingPrice.class);
    }

    public void setAppIcons(List<ShazingBenefit> shazingBenefits) {
        GenericPersistenceManager.getInstance().set(APP_ICONS, shazingBenefits);
    }

    /**
     * Returns the cached list, or, when nothing is stored, six placeholder entries carrying the
     * broken_image drawable id as a string; placeholders are built per call and not persisted.
     */
    public List<ShazingBenefit> getAppIcons() {
        Type type = new TypeToken<List<ShazingBenefit>>() {
        }.getType();
        List<ShazingBenefit> benefits = (List<ShazingBenefit>) GenericPersistenceManager.getInstance().get(APP_ICONS, type);

        if (benefits == null) {
            benefits = new ArrayList<>();
            //add broken_image 6 times to show temporary state
            for (int i = 0; i < 6; i++) {
                benefits.add(new ShazingBenefit("", String.valueOf(R.drawable.broken_image)));
            }
        }

        return benefits;
    }

    /**
     * Only reached from the success callback of the fetch started in init.
     */
    private void setGameImageList(List<GameImage> gameImageList) {
        GenericPersistenceManager.getInstance().set(GAME_IMAGE_LIST, gameImageList);
    }

    /**
     * Same cache-or-placeholder scheme as getAppIcons, with three broken_image entries instead of
     * six.
     */
    public List<GameImage> getGameImageList() {
        Type type = new TypeToken<List<GameImage>>() {
        }.getType();
        List<GameImage> imageList = (List<GameImage>) GenericPersistenceManager.getInstance().get(GAME_IMAGE_LIST, type);

        if (imageList == null) {
            imageList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                imageList.add(new GameImage(String.valueOf(R.drawable.broken_image)));
            }
        }

        return imageList;
    }


    /**
     * Marks the passed object as activated before persisting it under ENDING_TRIAL_TIME, so the
     * caller's object is changed as well.
     */
    public void setTrialPeriod(TrialPeriod trialPeriod) {
        trialPeriod.setTrialActivated(true);
        GenericPersistenceManager.getInstance().set(ENDING_TRIAL_TIME, trialPeriod);
    }

    public TrialPeriod getTrialPeriod() {
        return TrialPeriod.getInstance();
    }



    /**
     * Needs init first because it reads the telephony service from mApplication. The network
     * country code fills both country parameters, e.g. lang "en" and iso "de" give
     * /price?lang=en&country_sim=de&country_cell=de&iap_pid=monthly_singleuser_subscription.
     */
    public void fetchShazingPrice(final String lang, final Callback callback) {
        TelephonyManager manager = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getNetworkCountryIso();

        final String preamble = PATH_PRICE + "?lang=" + lang + "&country_sim=" + iso + "&country_cell=" + iso + "&iap_pid=" + PRODUCT_SINGLEUSER;
        CommonNetworkBroker.getInstance().sendGet(preamble, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                String res = (String) response;
                Gson gson = new GsonBuilder().serializeNulls().create();
                // Parsed with a Gson that serializes nulls; the ShazingPrice goes to the callback
                // and caching is left to the caller.
                ShazingPrice shazingPrice = gson.fromJson(res, ShazingPrice.class);
                callback.success(shazingPrice);
            }

            @Override
            public void failure(int errorCode, String response) {
                fireGeneralFailure(Integer.toString(errorCode), response);
                // Each failure path reports to the broker's own fire method first, then hands the
                // callback a null message.
                if (callback != null) callback.failure(null);
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void authFailure() {
                // On this path the request is only logged and the callback receives neither
                // success nor failure.
                Log.d(TAG, "PINPOINT authFailure");
            }
        });
    }

    /**
     * Requires init, since the path is built from packageId and sdkKey, e.g.
     * /apps/com.example.game/k1/status.
     */
    public void fetchAppStatus(final Callback callback) {
        final String preamble = PATH_APPS + "/" + packageId + "/" + sdkKey + "/status";
        CommonNetworkBroker.getInstance().sendGet(preamble, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                String res = (String) response;
                Gson gson = new GsonBuilder().serializeNulls().create();
                Type projectStatusType = new TypeToken<ProjectStatus>() {
                }.getType();
                ProjectStatus projectStatus = gson.fromJson(res, projectStatusType);
                // The active flag and the server trial duration are stored before the callback
                // runs, so the callback already sees isProjectActive and TrialPeriod updated.
                GenericPersistenceManager.getInstance().putBoolean(IS_ACTIVE, projectStatus.getIsActive());
                TrialPeriod.setDurationFromServer(projectStatus.mTrial);
                Log.d("fetchAppStatus", res);
                callback.success(projectStatus);
            }

            @Override
            public void failure(int statusCode, String message) {
                fireGeneralFailure(Integer.toString(statusCode), message);
                if (callback != null) callback.failure(null);
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void authFailure() {
                // Unlike the three other fetches, an auth failure here does reach the callback as
                // a failure.
                if (callback != null) callback.failure(null);
            }
        });
    }

    /**
     * GETs /benefits and parses the body into a ShazingBenefit list for the callback; init's
     * callback is what caches it under APP_ICONS.
     */
    public void fetchAppIcons(final Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_BENEFITS, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                String res = (String) response;
                Gson gson = new GsonBuilder().serializeNulls().create();
                Type listType = new TypeToken<List<ShazingBenefit>>() {
                }.getType();
                List<ShazingBenefit> benefitList = gson.fromJson(res, listType);
                callback.success(benefitList);
            }

            @Override
            public void failure(int errorCode, String response) {
                fireGeneralFailure(Integer.toString(errorCode), response);
                if (callback != null) callback.failure(null);
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
            }
        });
    }


    public void fetchGameImageList(final Callback callback) {
        // PATH_GAME_IMAGE takes packageId then sdkKey, e.g. /apps/com.example.game/k1/benefits.
        final String preamble = String.format(PATH_GAME_IMAGE, packageId, sdkKey);
        CommonNetworkBroker.getInstance().sendGet(preamble, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                String res = (String) response;
                Gson gson = new GsonBuilder().serializeNulls().create();
                Type type = new TypeToken<List<GameImage>>() {
                }.getType();
                List<GameImage> gameImageList = gson.fromJson(res, type);
                callback.success(gameImageList);
            }

            @Override
            public void failure(int errorCode, String response) {
                fireGeneralFailure(Integer.toString(errorCode), response);
                if (callback != null) callback.failure(null);
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) callback.failure(null);
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "Fetching game image list authFailure");
            }
        });
    }

    /**
     * These overrides hand the identity values given to init, and the user from the last
     * subscription check, to CommonServiceBroker.
     */
    @Override
    public String getAppVersion() {
        return appVersionName;
    }

    @Override
    public String getTriggeringGame() {
        return packageId;
    }

    @Override
    public String getSDKKey() {
        return sdkKey;
    }

    @Override
    public String getUserId() {
        return mUser != null ? mUser.userId : null;
    }

    @Override
    public String getAndroidId() {
        // Reads the secure Android id through getApplicationContext, so it needs init to have run.
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getFamilyId() {
        return mUser != null ? mUser.familyId : null;
    }

    /**
     * Called by every fetch on a non-success status with the code as a decimal string; it logs the
     * event.
     */
    public void fireGeneralFailure(String errorCode, String response) {
        Log.e(TAG, "GeneralFailure triggered");
        if (errorCode.equals(Integer.toString(417))) {
        }
    }


    /**
     * Resets mLastTimeStamp when a new daemon timer starts, so time spent invisible is not
     * counted; a second call while the timer runs keeps the existing mark and timer.
     */
    public void appVisible() {
        this.appIsRunning = true;
        Log.d("DEBUG", " is set to running "+appIsRunning);
        if (tickTimer == null) {
            mLastTimeStamp = System.currentTimeMillis();
            final Timer timer = new Timer(true);

            // First tick after 30 s, then every 30 s, each on the timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("DEBUG", "TIIIIICK:" + Thread.currentThread());
                    handleTimeDiff();
                }
            }, TICK_INTERVAL, TICK_INTERVAL);
            tickTimer = timer;
        }
    }

    /**
     * Cancelling first and then flushing counts the partial interval: 75 s visible gives ticks of
     * 30000 and 30000, then about 15000 here.
     */
    public void appInvisible() {
        this.appIsRunning = false;
        Log.d("DEBUG", " is set to running "+appIsRunning);
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
            handleTimeDiff();
        }
    }

    // Runs on the timer's thread and on the main thread (appInvisible), so it takes the broker's lock.
    private synchronized void handleTimeDiff() {
        // Elapsed time since the last mark is added to the persisted total and the mark moves to
        // now, e.g. a stored 15000 plus a diff of 30000 stores 45000.
        long currentTimestamp = System.currentTimeMillis();
        long timeDiff = currentTimestamp - mLastTimeStamp;
        mLastTimeStamp = currentTimestamp;
        long accumulatedMs = timeDiff + GenericPersistenceManager.getInstance().getLong(ACCUMULATED_MS, 0);
        GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, accumulatedMs);

        // Each interval is sent as its own event carrying only timeDiff; the persisted total is
        // zeroed only on a success.
        registerUsage(timeDiff, new Callback() {
            @Override
            public void success(Object responseO) {
                Log.d(TAG, "Time usage sent: " + timeDiff);
                // Takes the same lock as handleTimeDiff, so the reset cannot land between another
                // tick's read and write of ACCUMULATED_MS.
                synchronized (SDKServiceBroker.this) {
                    GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, 0);
                }
            }

            @Override
            public void failure(String message) {
                Log.e(TAG, "Could send time diff");
            }
        });
    }

    private void registerUsage(long durationMs, final Callback callback) {
        // Builds the nested payload: BatchItem holds EndpointId, which holds an Endpoint with
        // device demographics and an empty user, plus Events whose EventId carries identity,
        // trial, subscription and the duration metric.
        BatchItem eventLogger = new BatchItem();

        EndpointId endpointId = new EndpointId();
        eventLogger.setEndpointId(endpointId);

        Endpoint endpoint = new Endpoint();

        Demographic demographic = new Demographic();
        demographic.setMake(Build.MANUFACTURER);
        demographic.setModel(Build.MODEL);
        demographic.setModelVersion(System.getProperty("os.version"));
        demographic.setTimezone(TimeZone.getDefault().getDisplayName());
        demographic.setLocale(Locale.getDefault().getLanguage());
        demographic.setAppVersion(this.getAppVersion());
        demographic.setPlatform("Android");
        demographic.setPlatformVersion(android.os.Build.VERSION.RELEASE);

        endpoint.setDemographic(demographic);
        endpoint.setUser(new com.sylatia.commonlib.pinpoint.User());

        Events events = new Events();
        EventId eventId = new EventId();
        events.setEventId(eventId);

        // A null user, family or game id is sent as an empty string.
        eventId.setUserId(this.getUserId() == null ? "" : this.getUserId());
        eventId.setAndroidId(this.getAndroidId());
        eventId.setFamilyId(this.getFamilyId() == null ? "" : this.getFamilyId());
        eventId.setSDKKey(this.getSDKKey());
        eventId.setCustomEvent("TIMEUSAGE");
        // isInTrial can log the trial-stopped event once as a side effect, and
        // hasActiveSubscription below refreshes mUser, so the user and family ids above come from
        // the previous fetch.
        eventId.setInTrial(this.isInTrial());
        eventId.setTriggeringGame(this.getTriggeringGame() != null ? this.getTriggeringGame() : "");
        eventId.setHasActiveSubscription(this.hasActiveSubscription());
        eventId.setEventType("TIMEUSAGE");
        eventId.setClientSdkVersion("1.0");

        // UTC in ISO 8601 form with milliseconds and a literal Z suffix.
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        Metrics metrics = new Metrics();
        metrics.setDuration(durationMs);

        eventId.setMetrics(metrics);

        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);

        // queued; sent later in a batch
        mConsumableEventQueue.add(new BatchItemContainer(eventLogger, "/events", 1, callback));
    }



    public void fireNetworkFailure() {
       Log.e(TAG, "NetworkFailure triggered");
    }

    public void fireServerFailure() {
        Log.e(TAG, "ServerFailure triggered");
    }

    /**
     * Returns the duration given to init, not any value later passed to
     * TrialPeriod.setDurationFromServer.
     */
    public long getTrialPeriodDuration() {
        return mInGameTrialDuration;
    }

    public int getTrialDays() {
        // Integer division truncates: a duration of two and a half ONE_DAY units yields 2.
        return (int) (getTrialPeriodDuration() / TrialPeriod.ONE_DAY);
    }

    public String getTrialLeftFormatted() {
        // roundDown is true whenever the trial is not running, including before it starts.
        boolean roundDown = !this.isInTrial();
        // roundDown is passed through to TrialPeriod's formatter together with the Application
        // used to build the text.
        return getTrialPeriod().getTimeLeftFormatted(mApplication, roundDown);
    }

    public long getTrialTimeLeft() {
        return getTrialPeriod().getTrialTimeLeft();
    }

    public boolean inGameTrialAllowed() {
        // A duration of zero or less given to init disables the in-game trial.
        return getInstance().getTrialPeriodDuration() > 0;
    }

    public String getLocalizedSubscriptionPrice() {

        // A missing cache entry makes getPrice throw on null, which the catch turns into an empty
        // string, as it does any other exception.
        try {
            ShazingPrice shazingPrice = getInstance().getShazingInfo();
            return shazingPrice.getPrice();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean hasActiveSubscription() {
            // Queries the provider on every call and overwrites mUser, which the cached variant
            // below and the id getters then reuse.
            mUser = FetchUserFromProvider.getUser(mApplication);
            return mUser != null && mUser.access;
    }

    public boolean hasActiveSubscriptionCached() {
        return mUser != null && mUser.access;
    }

    // whether the project is active, as last stored by fetchAppStatus
    public boolean isProjectActive() {
        // Stays at mIsActive (true) until fetchAppStatus stores a server value.
        return GenericPersistenceManager.getInstance().getBoolean(IS_ACTIVE, mIsActive);
    }

    @Override
    public boolean isInTrial() {
        // false if trial has expired or not started
        boolean hasActiveTrial = this.getTrialPeriod().isTrialActivated() && !this.getTrialPeriod().hasExpired();

        // On the first call that sees an expired trial, the flag is persisted before the event is
        // registered, so EVENT_SDK_INGAME_TRIAL_STOPPED goes out at most once; any caller of
        // isInTrial can trigger it.
        if (this.getTrialPeriod().hasExpired() && !GenericPersistenceManager.getInstance().getBoolean(HAS_LOGGED_TRIAL_END, false)) {
            GenericPersistenceManager.getInstance().putBoolean(HAS_LOGGED_TRIAL_END, true);
            getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STOPPED");
            Log.d("SDKServiceBroker", "Logged trial end");
        }
        return hasActiveTrial;
    }

    public Context getApplicationContext()
    {
        // Returns the Application passed to init, or null before init.
        return this.mApplication;
    }
}
