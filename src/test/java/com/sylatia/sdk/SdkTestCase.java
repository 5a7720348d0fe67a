/*
 * Runs the SDK as a game would under Robolectric. Before each test it starts a new BackendServer,
 * points the production base URL at it, builds a plain game Activity, drops the SDK singleton and
 * registers the unpaid user provider; afterwards it stops the server. Subclasses call init, then
 * showDialog or the SDK's API, and wait for network results with await or awaitEvent, which keep
 * the main looper running. Fields such as purchase and ready carry state between these helpers
 * within one test.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.MasterAppUserProvider;

/**
 * Runs the SDK as a game does, against the backend stand-in and the master app's user provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    static final String PUZZLE = "com.example.puzzlegame";
    static final String PUZZLE_KEY = "puzzle-key";
    static final String QUICK = "com.example.quickgame";
    static final String QUICK_KEY = "quick-key";
    BackendServer server;
    Application app;
    ActivityController<Activity> gameController;
    Activity game;
    ActivityController<PurchaseActivity> purchase;
    /**
     * Set by pluginReady; init clears it first, so each init waits for its own callback.
     */
    boolean ready;

    @Before
    public void startGame() throws Exception {
        server = new BackendServer();
        // Set before any init, so the SDK's production requests reach this test's server on its
        // fresh port.
        System.setProperty(CommonNetworkBroker.BASE_URL_PROPERTY + "PRODUCTION", server.url());
        app = RuntimeEnvironment.getApplication();
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        // So each test starts with no broker instance from a previous test.
        restart();
        // Reports an unpaid user; a test switches to paid by registering PaidMasterAppUserProvider
        // under the same authority.
        Robolectric.setupContentProvider(MasterAppUserProvider.class, MasterAppUserProvider.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A new process of the game: the SDK's singleton is dropped, what it persisted stays.
     */
    static void restart() throws Exception {
        // Nulls the static INSTANCE field by reflection (null owner for a static). Persisted state
        // is left alone, which lets trial and reminder state outlive a restart.
        Field instance = SDKServiceBroker.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Passes a fixed every-day benefit notification frequency and the game name "Puzzle", then
     * blocks until pluginReady or fails after ten seconds.
     */
    void init(String packageId, String sdkKey, long gameTrialDuration) {
        ready = false;
        Sylatia.init(app, game, gameTrialDuration, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "Puzzle", sdkKey, packageId, new PluginCallback() {
            @Override
            public void pluginReady() {
                ready = true;
            }

            @Override
            public void pluginStateChanged() {
            }
        });
        await(() -> ready);
    }

    /**
     * Polls the condition, idling the main looper so posted callbacks run and sleeping 10 ms so
     * network threads can progress. It fails with "timed out" after 10000 ms of wall-clock time.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the server has received the event as often as expected.
     */
    void awaitEvent(String eventType, int times) {
        // An at-least count, so events already received from earlier steps don't make it wait
        // forever.
        await(() -> Collections.frequency(server.eventTypes(), eventType) >= times);
    }

    /**
     * The dialog that showPurchaseDialog brings up, or null when it starts nothing.
     */
    Dialog showDialog(String packageId, String sdkKey, Sylatia.ThemeColor themeColor) {
        // showPurchaseDialog starts an activity rather than a dialog. Its intent is taken from the
        // game and replayed into a real PurchaseActivity, and the latest dialog after setup is
        // taken as the one it showed.
        Sylatia.showPurchaseDialog(game, "Puzzle", packageId, sdkKey, themeColor);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) return null;
        purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }
}
