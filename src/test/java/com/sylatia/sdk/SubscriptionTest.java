/*
 * Checks what the SDK learns from the master app's user provider and from the game's lifecycle.
 * Paying is noticed only on a later check one looper second on, not at once. Pausing the game
 * sends a TIMEUSAGE event and then zeroes the persisted total. A paying user's reminder
 * notification is posted once and not again after a restart.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.MasterAppUserProvider;

/**
 * Subscription state, usage tracking and the subscriber reminder (jobs 3, 8 and 9).
 */
public class SubscriptionTest extends SdkTestCase {
    @Test
    public void anUnpaidUserHasNoSubscriptionUntilATickAfterPaying() {
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Sylatia.hasActiveSubscription());

        // Swapping in the paid provider changes nothing at once; the answer turns true only after
        // a second of looper time lets the SDK's next check run.
        Robolectric.setupContentProvider(PaidMasterAppUserProvider.class, MasterAppUserProvider.AUTHORITY);
        assertFalse(Sylatia.hasActiveSubscription());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Sylatia.hasActiveSubscription());
    }

    @Test
    public void hidingTheGameSendsItsVisibleTimeThenClearsTheUnsentTotal() throws Exception {
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        // A short real sleep so the visible time measured at pause is above zero.
        Thread.sleep(20);
        gameController.pause();
        GenericPersistenceManager store = GenericPersistenceManager.getInstance();
        // pause stores the unsent total at once; it is cleared only after TIMEUSAGE is sent. The
        // await's -1 default tells a stored zero from a missing key.
        assertTrue(store.getLong("ACCUMULATED_MS", 0) > 0);
        awaitEvent("TIMEUSAGE", 1);
        await(() -> store.getLong("ACCUMULATED_MS", -1) == 0);
    }

    @Test
    public void aSubscriberIsRemindedAtMostOncePerInterval() throws Exception {
        // Registered before init, so the reminder is posted during init itself.
        Robolectric.setupContentProvider(PaidMasterAppUserProvider.class, MasterAppUserProvider.AUTHORITY);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_reminder_01_title), reminder.extras.getString(Notification.EXTRA_TITLE));

        // Cancelling first makes the later zero mean nothing new was posted. The restart keeps
        // what the SDK persisted, so a second init within the interval posts no reminder.
        notifications.cancelAll();
        restart();
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
