/*
 * Drives one scripted session of ExampleGameActivity as a JUnit test under Robolectric. It starts
 * a BackendServer, points the production base-URL property at it and registers
 * MasterAppUserProvider, then builds the game and waits for pluginReady. It prints the SDK's
 * state, replays the started PurchaseActivity, clicks the dialog's act button and waits for at
 * least three server events. main runs the test through JUnitCore, prints each failure trace and
 * exits with 0 on success or 1 otherwise.
 */
package com.sylatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.sdk.PurchaseActivity;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.MasterAppUserProvider;

/**
 * Runs the example game under Robolectric against the backend stand-in on this machine and the
 * master app stand-in, plays as a player would, and prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExampleGame {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Each round idles the main looper and then sleeps 10 ms. It gives up silently after 1000
     * rounds, so a condition that never holds does not fail the test; the later prints just show
     * the state reached.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void play() throws Exception {
        BackendServer server = new BackendServer();
        // This must be set before the game is built, because CommonNetworkBroker reads the
        // property at each send.
        System.setProperty(CommonNetworkBroker.BASE_URL_PROPERTY + Sylatia.PRODUCTION, server.url());
        Robolectric.setupContentProvider(MasterAppUserProvider.class, MasterAppUserProvider.AUTHORITY);

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> game.pluginReady);
        System.out.println("plugin ready: " + game.pluginReady);
        System.out.println("subscription active: " + Sylatia.hasActiveSubscription());
        System.out.println("trial allowed: " + Sylatia.inGameTrialAllowed() + ", time left: "
                + Sylatia.getTrialTrialLeftFormatted() + " (" + Sylatia.getTrialTimeLeft() + " ms)");
        System.out.println("price: " + Sylatia.getLocalizedSubscriptionPrice());

        // Idling runs the game's queued startActivity. Robolectric only records started intents,
        // so the intent is replayed here to create a real PurchaseActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog title: " + text(dialog, R.id.purchase_title_tv));
        System.out.println("act button: " + text(dialog, R.id.act_btn));

        dialog.findViewById(R.id.act_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after the act button: in trial " + Sylatia.isInGameTrial() + ", "
                + Sylatia.getTrialTrialLeftFormatted() + " left; the dialog says: " + text(dialog, R.id.success_trial_benefits_tv));

        // Events are POSTed from the SDK's background queue after the click, so the test waits for
        // them before printing the list and stopping the server.
        waitFor(() -> server.eventTypes().size() >= 3);
        System.out.println("events received by the server: " + server.eventTypes());
        server.stop();
    }
}
