package com.sylatia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.Environment;
import com.sylatia.sdk.model.SDKServiceBroker;

/**
 * Controller class, this is what you should use to interact with the sylatia plugin SDK.
 *
 * In essence you should do the following to integrate the plugin:
 *
 * 1. Initialise the plugin, ideally at game startup via Sylatia.init(), if you set a pluginCallback at the same time the callbacks provide
 * an early method of knowing if the user is already subscribed.
 * 2. Check if there is already a subscription if you did not reliably receive a pluginReady callback. You can do this by calling hasActiveSubscription() or isInGameTrial().
 * 3. Call showPurchaseDialog() to prompt the user if they should not yet be able to enjoy the paid content.
 *
 */
public class Sylatia {
    /**
     * Theme colors that can be applied to the purchase dialog.
     */
    public enum ThemeColor {
        /**
         * Reordering these constants changes the ordinal sent to the dialog, since the ThemeColor
         * overload passes ordinal() and the int overload expects that index.
         */
        GOLD,
        PINK,
        GREEN,
        BLUE,
    };

    // constants for setEnvironment
    public static final String PRODUCTION = "PRODUCTION";
    public static final String TEST = "TEST";

    // constants for init - add test free trial duration
    public static final long NO_GAME_TRIAL = -1;
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
     */
    public static final long ONE_DAY_GAME_TRIAL = 86400000;
    /**
     * Seven days: 7 * 86400000 = 604800000.
     */
    public static final long ONE_WEEK_GAME_TRIAL = 604800000;
    public static final long ONE_HOUR_GAME_TRIAL = 3600000;
    public static final long ONE_MINUTE_GAME_TRIAL = 60000;
    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY = 86400000L;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_3_DAYS = 259200000L;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK = 604800000L;
    /**
     * Thirty days: 30 * 86400000 = 2592000000, above int's maximum of 2147483647, so the L suffix
     * is required.
     */
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_MONTH = 2592000000L;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until init runs; the tick loop reads it every second.
     */
    public static PluginCallback pluginCallback = null;



    /**
     * This initialises the SDK service broker and fetches the app status.
     * The Sylatia SDK is usually initialized when the app/game launches.
     *
     * @param ctx The current active Context.
     * @param sdkKey Your SDK Key.
     * @param packageId Package ID that you are publishing your app/game with.
     * @param callback Callback object which gets notified when the plugin is ready.
     */
    public static void init(final Application applicationContext, final Context ctx, final long gameTrialDuration, final long trialNotificationDuration,
                            final String appName, final String sdkKey, final String packageId, final PluginCallback callback) {
        // Stored before anything is posted so the first tick already sees it.
        Sylatia.pluginCallback = callback;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Broker setup runs later on the main thread, so broker state is not ready when
                // init returns.
                SDKServiceBroker.getInstance().init(applicationContext, ctx, gameTrialDuration, trialNotificationDuration, appName, sdkKey, packageId);

                SDKServiceBroker.getInstance().fetchAppStatus(new Callback() {
                    @Override
                    public void success( Object payload) {
                        // Only a successful status fetch marks the app visible.
                        SDKServiceBroker.getInstance().appVisible();
                        // pluginReady fires on both success and failure, so it signals completion,
                        // not subscription; callback must be non-null.
                        callback.pluginReady();
                        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INIT_SUCCESS");
                    }

                    @Override
                    public void failure(String errMsg) {
                        callback.pluginReady();
                        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INIT_FAIL");
                    }
                });
            }
        });
        // Each init call starts another one-second loop; earlier loops keep running.
        makeCallbackTick();
    }



    /**
     * Refreshes the subscription state every second and notifies the plugin callback that the state may have changed.
     */
    static private void makeCallbackTick() {
        // The first tick runs one second after init, then once per second for the life of the
        // process.
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception, including a null pluginCallback, is only printed so the loop
                // survives.
                try {
                    // Result is discarded; called only for the state it refreshes.
                    SDKServiceBroker.getInstance().hasActiveSubscription();
                    Sylatia.pluginCallback.pluginStateChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rescheduled outside the try so the loop continues even after a failed tick.
                makeCallbackTick();
            }
        }, 1000);
    }

    /**
     * Sets the environment to either PRODUCTION or TEST.
     *
     * @param environment Environment, either PRODUCTION or TEST
     */
    public static void setEnvironment(String environment) {
        // valueOf is case-sensitive and throws for any name outside the enum, and for null.
        SDKServiceBroker.getInstance().useEnvironment(Environment.valueOf(environment));
    }

    /**
     * Tells you if the user has an active subscription paying for the entitled product, based on the cached state.
     * If you are using a form of free trial you may want to use inGameTrialAllowed/isInGameTrial.
     *
     * Make sure that you first check if a subscription is active, if not then call showPurchaseDialog()
     *
     * @return true if the user has a subscription
     */
    public static boolean hasActiveSubscription() {
        // Reads cached state only and starts no network request.
        return SDKServiceBroker.getInstance().hasActiveSubscriptionCached();
    }

    /**
     * Tells you if the user is in the game trial.
     */
    public static boolean isInGameTrial() {
        return SDKServiceBroker.getInstance().isInTrial();
    }

    /**
     * Tells you if the game trial period has expired.
     */
    public static boolean isInGameTrialExpired() {
        return SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }


    /**
     * The trial period left in a string formatted format (e.g. 5 weeks, 3 hours)
     */
    public static String getTrialTrialLeftFormatted() {
        return SDKServiceBroker.getInstance().getTrialLeftFormatted();
    }

    /**
     * Returns the trial time left in milliseconds.
     */
    public static long getTrialTimeLeft() {
        return SDKServiceBroker.getInstance().getTrialTimeLeft();
    }


    /**
     * Gets subscription price in local currency format, e.g. "£3.39"
     * @return currencyLocale (String)
     */
    public static String getLocalizedSubscriptionPrice() {
        return SDKServiceBroker.getInstance().getLocalizedSubscriptionPrice();
    }

    /**
     * Tells you if we should allow a user to enjoy an in-game trial.
     *
     * @return true if the user has an in-game trial period remaining
     */
    public static boolean inGameTrialAllowed() {
        return SDKServiceBroker.getInstance().inGameTrialAllowed();
    }

    /**
     * Displays the payment plan dialog to the user if the project is active. This function should be called each time
     * when you are prompting the user to buy (or enter their payment method), and each time they access a paid area or feature of the
     * app.
     *
     * You should check hasActiveSubscription first to ensure the user can access paid content.
     *
     * @param ctx current Context
     * @param appName  The name of your app/game as given on itc / Google play listing.
     * @param packageId package ID that you are publishing your app/game with.
     * @param sdkKey Your SDK Key.
     * @param themeColorIdx Index of a theme color that will be applied to the dialog.
                            The color choices are defined in the ThemeColor enum.
     */
    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId, final String sdkKey, final int themeColorIdx) {
        // When the project is inactive nothing is shown and no event is recorded.
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            // Recorded before the activity starts; the ThemeColor overload records no such event.
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_OPEN");
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // No FLAG_ACTIVITY_NEW_TASK is set, so ctx should be an Activity.
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    // Both overloads use identical extra keys.
                    intent.putExtra("sylatia.appName", appName);
                    intent.putExtra("sylatia.packageId", packageId);
                    intent.putExtra("sylatia.sdkKey", sdkKey);
                    // Passed unchecked; valid values are ThemeColor ordinals 0 to 3.
                    intent.putExtra("sylatia.themeColor", themeColorIdx);
                    ctx.startActivity(intent);
                }
            });
        }
    }

    /**
     * Displays the payment plan dialog to the user if the project is active. This function should be called each time
     * you are prompting the user to buy (or enter their payment method), and each time they access a paid area or feature of the
     * app.
     *
     * You should check hasActiveSubscription first to ensure the user can access paid content.
     *
     * @param ctx current Context
     * @param appName  The name of your app/game as given on itc / Google play listing.
     * @param packageId package ID that you are publishing your app/game with.
     * @param sdkKey Your SDK Key.
     * @param themeColor ThemeColor you wish to apply to your dialog.
     */
    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId, final String sdkKey, final ThemeColor themeColor) {
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    intent.putExtra("sylatia.appName", appName);
                    intent.putExtra("sylatia.packageId", packageId);
                    intent.putExtra("sylatia.sdkKey", sdkKey);
                    // GOLD=0, PINK=1, GREEN=2, BLUE=3.
                    intent.putExtra("sylatia.themeColor", themeColor.ordinal());

                    ctx.startActivity(intent);
                }
            });
        }
    }

    /**
     * Deprecated; does nothing.
     */
    @Deprecated
    public static void dismiss() {

    }

    /**
     * Used to get the version number of the plugin SDK.
     */
    public static String getVersionNumber() {
        return "2.5.4";
    }

}
