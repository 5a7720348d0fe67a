/*
 * Tracks a timed trial through one shared TrialPeriod instance. init or setDurationFromServer sets
 * that instance, preferring one restored from GenericPersistenceManager under "ENDING_TRIAL_TIME"
 * and otherwise building a new one whose duration comes from the cached "CACHED_TRIAL_PERIOD"
 * value or from the server. setTrialActivated then stamps the start and end times, and hasExpired
 * and the time-left methods compare the clock against that end. getInstance returns null until one
 * of the two setters has run.
 */
package com.sylatia.sdk.model;

import android.content.Context;

import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.sdk.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrialPeriod {
    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long ONE_MINUTE_GAME_TRIAL = 1000 * 60;
    public static final long ONE_HOUR_GAME_TRIAL = 1000 * 60 * 60;
    public static final long ONE_DAY_GAME_TRIAL = 1000 * 60 * 60 * 24;
    public static final long ONE_WEEK_GAME_TRIAL = 1000 * 60 * 60 * 24 * 7;
    /**
     * Sentinel durations: -2 means no length has been set yet and -1 means there is no trial;
     * hasExpired treats both as never expiring.
     */
    public static final long NO_GAME_TRIAL_SET = -2;
    public static final long NO_GAME_TRIAL = -1;

    public static long ONE_MINUTE = 60000;
    public static long ONE_HOUR = 3600000;
    public static long ONE_DAY = 86400000;

    private static TrialPeriod instance;

    private long startTime;
    private long endTime;

    private boolean trialActivated;

    private long duration;

    private TrialPeriod() {
        duration = NO_GAME_TRIAL_SET;
    }

    private long getEndTime() {
        return endTime;
    }

    public boolean hasExpired() {
        return duration != NO_GAME_TRIAL
                && duration != NO_GAME_TRIAL_SET
                && isTrialActivated()
                && new Date().getTime() > getEndTime();
    }

    /**
     * Returns date2 minus date1 in milliseconds; converting milliseconds to milliseconds leaves
     * the value unchanged.
     */
    private long getDifferenceMilliseconds(final Date date1, final Date date2) {
        final long diffInMillis = date2.getTime() - date1.getTime();
        return TimeUnit.MILLISECONDS.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    public long getTrialTimeLeft() {
        // Before activation the full duration is reported, so a sentinel duration of -1 or -2
        // becomes 0 through the clamp below.
        final long result = !isTrialActivated() ? duration : getDifferenceMilliseconds(new Date(), new Date(getEndTime()));

        return result < 0 ? 0 : result;
    }

    public String getTimeLeftFormatted(final Context context, final boolean roundDown) {
        final long timeLeft = !isTrialActivated() ? duration : getDifferenceMilliseconds(new Date(), new Date(getEndTime()));
        final long result = timeLeft < 0 ? 0 : timeLeft;

        // Picks the largest whole unit present. For 5,400,000 ms (1.5 hours) the day quotient is 0
        // and the hour quotient is 1, giving 1 hour with roundDown or 2 hours without.
        if (result / ONE_DAY != 0) {
            final int numberOfDays = (int) (result / ONE_DAY) + (roundDown ? 0 : 1);
            return context.getResources().getQuantityString(R.plurals.trial_period_days_left, numberOfDays, numberOfDays);

        } else if (result / ONE_HOUR != 0) {

            final int numberOfHour = (int) (result / ONE_HOUR) + (roundDown ? 0 : 1);
            return context.getResources().getQuantityString(R.plurals.trial_period_hours_left, numberOfHour, numberOfHour);

        } else {
            // Under one minute this yields 0 minutes when rounding down and 1 otherwise.
            final int numberOfMins = (int) (result / ONE_MINUTE) + (roundDown ? 0 : 1);
            return context.getResources().getQuantityString(R.plurals.trial_period_minutes_left, numberOfMins, numberOfMins);
        }
    }

    static void init(final long defaultTrialPeriod) {
        //attempt to restore previously stored instance from prefs manager
        TrialPeriod restoredInstance = (TrialPeriod) GenericPersistenceManager.getInstance().get("ENDING_TRIAL_TIME", TrialPeriod.class);

        if (restoredInstance == null) {
            restoredInstance = new TrialPeriod();
            restoredInstance.duration = GenericPersistenceManager.getInstance().getLong("CACHED_TRIAL_PERIOD", defaultTrialPeriod);
        }
        instance = restoredInstance;
    }

    static void setDurationFromServer(final long serverDuration) {

        //attempt to restore previously stored instance from prefs manager
        TrialPeriod restoredInstance = (TrialPeriod) GenericPersistenceManager.getInstance().get("ENDING_TRIAL_TIME", TrialPeriod.class);

        // A restored instance takes precedence, so the server duration is applied and cached only
        // when nothing was stored.
        if (restoredInstance == null) {
            restoredInstance = new TrialPeriod();
            restoredInstance.duration = serverDuration;
            GenericPersistenceManager.getInstance().putLong("CACHED_TRIAL_PERIOD", serverDuration);
        }
        instance = restoredInstance;
    }

    public static TrialPeriod getInstance() {
        return instance;
    }

    public boolean isTrialActivated() {
        return trialActivated;
    }

    void setTrialActivated(final boolean value) {
        trialActivated = value;

        // The start time is reset even when value is false, and endTime uses the duration in force
        // at this moment, so the duration must be set before this call.
        startTime = new Date().getTime();
        endTime = startTime + duration;

    }
}
