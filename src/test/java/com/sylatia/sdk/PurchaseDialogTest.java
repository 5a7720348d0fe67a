/*
 * Drives the purchase dialog as a game would: shows it through SdkTestCase.showDialog, clicks its
 * buttons, then checks views, trial state, started activities and services, the clipboard and
 * events the server received. The trial test restarts the SDK's singleton midway to prove the
 * trial persists. The subscribe tests register a launcher activity with the shadow package manager
 * so the SDK finds the master app installed.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * The in-game trial through the purchase dialog, and the dialog's other buttons (jobs 4, 6 and 7).
 */
public class PurchaseDialogTest extends SdkTestCase {
    /**
     * Package the subscribe button targets; installMasterApp registers a launcher activity under
     * it.
     */
    private static final String MASTER_APP = "com.multiscription.app";

    /**
     * The view must exist and be a TextView, or this throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The shadow package manager knows only what it is told, so the app counts as installed only
     * once a MAIN/LAUNCHER activity exists, which a launch-intent lookup looks for.
     */
    private void installMasterApp() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(MASTER_APP, MASTER_APP + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Takes the next activity the application started, which must exist. It must target the master
     * app and carry the game's package, SDK key and the within-game flag.
     */
    private void assertMasterAppOpened() {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MASTER_APP, opened.getComponent().getPackageName());
        assertEquals(PUZZLE, opened.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals(PUZZLE_KEY, opened.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
        assertTrue(opened.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
    }

    @Test
    public void theTrialStartsFromTheDialogCountsDownSurvivesARestartAndEndsOnce() throws Exception {
        // For QUICK the trial left is 5000 ms despite the one-minute constant, so the button shows
        // 0 whole minutes and the expiry falls well inside await's ten seconds.
        init(QUICK, QUICK_KEY, Sylatia.ONE_MINUTE_GAME_TRIAL);
        assertTrue(Sylatia.inGameTrialAllowed());
        assertEquals(5000, Sylatia.getTrialTimeLeft());
        Dialog dialog = showDialog(QUICK, QUICK_KEY, Sylatia.ThemeColor.GOLD);
        assertEquals("TRY 0 MINUTES FOR FREE", text(dialog, R.id.act_btn));
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.game_image_rc)).getAdapter().getItemCount());

        // Idling runs whatever the click posted to the main looper before the trial state and
        // success views are checked.
        dialog.findViewById(R.id.act_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Sylatia.isInGameTrial());
        assertNotNull(dialog.findViewById(R.id.success_confetti_lav));
        dialog.findViewById(R.id.success_return_game_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Return-to-game finishes the PurchaseActivity that showDialog built.
        assertTrue(purchase.get().isFinishing());

        // After dropping the singleton and initing again the trial must still run, so its state
        // was persisted, not held in memory.
        restart();
        init(QUICK, QUICK_KEY, Sylatia.ONE_MINUTE_GAME_TRIAL);
        assertTrue(Sylatia.isInGameTrial());
        dialog = showDialog(QUICK, QUICK_KEY, Sylatia.ThemeColor.GOLD);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.countdown_include).getVisibility());
        assertEquals("00", text(dialog, R.id.countdown_hours));

        // Waits in real time for the seconds left to pass, then idles a second of looper time so
        // the dialog's main-thread updates can show the expired state.
        await(Sylatia::isInGameTrialExpired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.trial_expired_graphic).getVisibility());
        assertEquals(app.getString(R.string.trial_expired), text(dialog, R.id.success_header_tv));
        // Asked twice on purpose: the stopped event checked below must still have been sent only
        // once.
        assertFalse(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrial());
        dialog.findViewById(R.id.close_btn).performClick();
        awaitEvent("EVENT_SDK_POPUP_CLOSE", 1);
        // An exact count, unlike awaitEvent's at-least check, so a second STOPPED event fails the
        // test.
        assertEquals(1, java.util.Collections.frequency(server.eventTypes(), "EVENT_SDK_INGAME_TRIAL_STOPPED"));
    }

    @Test
    public void closeAndBackCloseTheDialogAndAreRegistered() {
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        Dialog dialog = showDialog(PUZZLE, PUZZLE_KEY, Sylatia.ThemeColor.BLUE);
        assertEquals("TRY 1 HOUR FOR FREE", text(dialog, R.id.act_btn));
        // The click dismisses the dialog at once, while the activity finishes only after the
        // looper runs.
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.get().isFinishing());

        // Back on a freshly shown dialog must also count as a close, giving two POPUP_CLOSE
        // events.
        showDialog(PUZZLE, PUZZLE_KEY, Sylatia.ThemeColor.BLUE).onBackPressed();
        awaitEvent("EVENT_SDK_POPUP_CLOSE", 2);
    }

    @Test
    public void anInactiveProjectShowsNoDialog() {
        init("com.example.retiredgame", "retired-key", Sylatia.ONE_HOUR_GAME_TRIAL);
        // showDialog returns null when no activity started, which must be the outcome for an
        // inactive project.
        assertNull(showDialog("com.example.retiredgame", "retired-key", Sylatia.ThemeColor.GOLD));
    }

    @Test
    public void eachThemeColourTintsTheTopBar() {
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        // Indexed by ordinal, so this array must follow the order of ThemeColor's constants: gold,
        // pink, green, blue.
        int[] colours = {R.color.gold_primary, R.color.pink_primary, R.color.green_primary, R.color.blue_primary};
        for (Sylatia.ThemeColor themeColor : Sylatia.ThemeColor.values()) {
            ImageView close = showDialog(PUZZLE, PUZZLE_KEY, themeColor).findViewById(R.id.close_btn);
            assertEquals(app.getColor(colours[themeColor.ordinal()]), ImageViewCompat.getImageTintList(close).getDefaultColor());
        }
    }

    @Test
    public void subscribingOpensTheInstalledMasterAppWithTheClip() {
        installMasterApp();
        // NO_GAME_TRIAL makes the action button Subscribe, so its click goes to subscribing.
        init(PUZZLE, PUZZLE_KEY, Sylatia.NO_GAME_TRIAL);
        Dialog dialog = showDialog(PUZZLE, PUZZLE_KEY, Sylatia.ThemeColor.GOLD);
        assertEquals(app.getString(R.string.subscribe), text(dialog, R.id.act_btn));

        dialog.findViewById(R.id.act_btn).performClick();
        assertMasterAppOpened();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds key, package, a false flag and signup, comma-separated.
        assertEquals("puzzle-key,com.example.puzzlegame,false,signup", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutTheMasterAppTheStoreOpensAndTheMonitorOpensTheAppOnceInstalled() {
        init(PUZZLE, PUZZLE_KEY, Sylatia.NO_GAME_TRIAL);
        // Without the master app installed, the click opens its store page and starts
        // MasterAppMonitorService.
        showDialog(PUZZLE, PUZZLE_KEY, Sylatia.ThemeColor.GOLD).findViewById(R.id.act_btn).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + MASTER_APP), shadowOf(app).getNextStartedActivity().getData());
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(MasterAppMonitorService.class.getName(), monitor.getComponent().getClassName());

        // The started intent is replayed into a real service. It must open nothing while the app
        // is missing, then, one idled second after installation, open it and stop itself.
        ServiceController<MasterAppMonitorService> service = Robolectric.buildService(MasterAppMonitorService.class, monitor).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        installMasterApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertMasterAppOpened();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
