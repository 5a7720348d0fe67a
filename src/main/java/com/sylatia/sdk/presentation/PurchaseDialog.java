/*
 * Shows a full-screen themed dialog that promotes a subscription app from inside a game. Depending
 * on persisted and broker state, it renders one of three screens: a purchase or trial offer with
 * an auto-paging image carousel, a trial-active or trial-expired screen with a live countdown, or
 * a congratulations screen after a trial starts. onCreate picks the first screen, and initLayout
 * is the single place that swaps content and re-binds views, so every screen change goes through
 * it, including the countdown's switch on expiry. All clicks land in onClick, which starts the
 * in-game trial, dismisses, or hands off through openMasterApp; that method copies key, package
 * and mode to the clipboard and launches the companion app or its store page. The persisted
 * SHOW_CONGRATS_SCREEN flag links sessions: it is set once the confetti plays and cleared by the
 * return-to-game button.
 */
package com.sylatia.sdk.presentation;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;
import com.safedk.android.utils.Logger;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.ParticleView;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import java.util.Locale;

/**
 * Implements OnClickListener itself so that every button in every layout shares one dispatch in
 * onClick, keyed by view id.
 */
public class PurchaseDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "PurchaseDialog";
    private static final String SHOW_CONGRATS_SCREEN = "SHOW_CONGRATS_SCREEN";
    private static final String OPENED_COUNT = "OPENED_COUNT";
    private static final String SRC_SHOW_TRIAL_EXPIRED_SCREEN = "SHOW_TRIAL_EXPIRED_SCREEN";
    private static final String SRC_HAS_SHOWN_TRIAL_EXPIRED_SCREEN = "HAS_SHOWN_TRIAL_EXPIRED_SCREEN";
    private static final String MASTER_APP_PACKAGE_ID = "com.multiscription.app";
    private static final String EVENT_SDK_REDIRECT_TO_SYLATIA_APP = "EVENT_SDK_REDIRECT_TO_SYLATIA_APP";
    private static final String EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE = "EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE";

    private final String appName;
    private final String packageId;
    private final String sdkKey;
    /**
     * Captured from the broker at construction and used for activation, expiry and time left;
     * initTrialActiveLayout instead asks the broker again for its expiry check.
     */
    private final TrialPeriod trialPeriod = SDKServiceBroker.getInstance().getTrialPeriod();
    private final Sylatia.ThemeColor themeColor;
    private RecyclerView gameImageRecyclerView;
    /**
     * Next carousel position for the auto-pager; it is a field so it survives the runnable
     * reposting itself, and it cycles 0, 1, 2.
     */
    private int currentVisiblePageIndex = 0;
    /**
     * Shared by the auto-pager so that a drag can cancel it with removeCallbacksAndMessages(null);
     * it is bound to the looper of the thread that constructs the dialog.
     */
    private final Handler autoPageHandler = new Handler();
    /**
     * True once the confetti has played, or when onCreate finds the persisted flag set; it keeps
     * the confetti from replaying.
     */
    private boolean showingCongratsScreen = false;
    /**
     * Used only to colour the confetti; set in onCreate with the same mapping as
     * getPrimaryColorResource.
     */
    private int themeColorResource;

    public PurchaseDialog(@NonNull Context context, String appName, String packageId, String sdkKey, Sylatia.ThemeColor themeColor) {
        super(context, R.style.PurchaseDialog);
        this.appName = appName;
        this.packageId = packageId;
        this.sdkKey = sdkKey;
        this.themeColor = themeColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any initLayout call, because initSuccessLayout reads themeColorResource
        // for the confetti colour.
        setThemeColor(themeColor);

        final Window window = getWindow();

        // A stored true means a trial was started earlier and return-to-game was never pressed, so
        // the success screen is shown again instead of the offer.
        showingCongratsScreen = GenericPersistenceManager.getInstance().getBoolean(SHOW_CONGRATS_SCREEN, false);
        Log.d(TAG, "OnCreate, showCongratsScreen = " + showingCongratsScreen);

        if (window != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Window features have to be requested before setContentView, which initLayout calls
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (showingCongratsScreen) {
            initLayout(R.layout.layout_trial_success);
        } else if (trialPeriod.isTrialActivated() || trialPeriod.hasExpired()) {
            if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
                initLayout(R.layout.layout_purchase_dialog);
            } else {
                initLayout(R.layout.layout_trial_active);
            }
        } else {
            initLayout(R.layout.layout_purchase_dialog);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.act_btn) {
            // Any of these conditions means no new trial may start here, so the button hands off
            // in signup mode; otherwise the trial starts in place.
            if (trialPeriod.isTrialActivated() || !SDKServiceBroker.getInstance().inGameTrialAllowed() || SDKServiceBroker.getInstance().hasActiveSubscription()) {
                openMasterApp();
            } else {
                SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
                SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS");

                // The second event carries the stored open count as a suffix, e.g. an OPENED_COUNT
                // of 3 logs ..._SUCCESS_3, or _0 when nothing is stored.
                SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS_" +
                        GenericPersistenceManager.getInstance().getInt(OPENED_COUNT, 0));

                // Swaps to the success screen without dismissing; its layout listener then plays
                // the confetti and persists SHOW_CONGRATS_SCREEN.
                initLayout(R.layout.layout_trial_success);
            }
        } else if (view.getId() == R.id.success_try_other_games) {
            openMasterApp(true);
        } else if (view.getId() == R.id.success_return_game_btn) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_BACK_TO_GAME");

            // Clearing the flag is what stops the next onCreate from reopening the success screen.
            GenericPersistenceManager.getInstance().putBoolean(SHOW_CONGRATS_SCREEN, false);
            dismiss();
        } else if (view.getId() == R.id.success_subscribe_btn) {
            openMasterApp();
        } else if (view.getId() == R.id.close_btn) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_CLOSE");

            dismiss();
        } else if (view.getId() == R.id.about_sylatia_tv) {
            // Only logs an event; links inside the text are followed through the
            // LinkMovementMethod set where the view is bound.
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_WHAT_IS_SYLATIA");
        }
    }

    @Override
    public void onBackPressed() {
        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_CLOSE");
        // Logs the same close event as the close button before the default back handling closes
        // the dialog.
        super.onBackPressed();
    }

    /**
     * setContentView replaces every view, so each branch must look up its views and set listeners
     * again; initTopBar runs here because every layout includes the shared top bar.
     */
    private void initLayout(int layoutId) {
        setContentView(layoutId);
        initTopBar();
        if (layoutId == R.layout.layout_purchase_dialog) {
            initTrialPurchaseLayout();
        } else if (layoutId == R.layout.layout_trial_active) {
            // The flag defaults to true when never stored; when it is false, the trial-active
            // screen is skipped and the purchase layout is built instead, re-running initTopBar
            // for the new views.
            if(GenericPersistenceManager.getInstance().getBoolean(SRC_SHOW_TRIAL_EXPIRED_SCREEN, true)) {
                initTrialActiveLayout();
            } else {
                setContentView(R.layout.layout_purchase_dialog);
                initTopBar();
                initTrialPurchaseLayout();
            }
        } else if (layoutId == R.layout.layout_trial_success) {
            initSuccessLayout();
        }

    }

    /**
     * Same colour mapping as getPrimaryColorResource; any value other than PINK, GREEN or BLUE,
     * including GOLD, falls to gold_primary.
     */
    private void setThemeColor(Sylatia.ThemeColor themeColor) {
        switch (themeColor) {
            case PINK: {
                themeColorResource = R.color.pink_primary;
                break;
            }
            case GREEN: {
                themeColorResource = R.color.green_primary;
                break;
            }
            case BLUE: {
                themeColorResource = R.color.blue_primary;
                break;
            }
            default: {
                themeColorResource = R.color.gold_primary;
            }
        }
    }

    private void initTopBar() {
        TextView purchaseTitleTv = findViewById(R.id.purchase_title_tv);
        ImageView closeButton = findViewById(R.id.close_btn);
        ImageView logo = findViewById(R.id.logo_iv);
        // Subscribers see a fixed header; everyone else gets the header formatted with appName.
        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            purchaseTitleTv.setText(getContext().getString(R.string.top_bar_header_with_subscription));
        } else {
            purchaseTitleTv.setText(getContext().getString(R.string.top_bar_header, appName));
        }
        // Setting the immersive flags on a view in the new content keeps the navigation bar hidden
        // after each layout swap.
        purchaseTitleTv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        int primaryColorRes = getPrimaryColorResource();

        // The close button and logo are tinted with the theme's primary colour so one layout
        // serves every theme.
        ImageViewCompat.setImageTintList(closeButton, ColorStateList.valueOf(getContext().getResources().getColor(primaryColorRes)));
        ImageViewCompat.setImageTintList(logo, ColorStateList.valueOf(getContext().getResources().getColor(primaryColorRes)));

        closeButton.setOnClickListener(this);
    }

    private void initTrialActiveLayout() {
        initTopBar();

        final TextView subscribeTv = findViewById(R.id.success_subscribe_btn);
        final TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        final TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        // LinkMovementMethod makes links in the text tappable, while the click listener logs an
        // event.
        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);
        final TextView trialActivatedBenefits = findViewById(R.id.success_trial_benefits_tv);


        // Fallback text shown when the broker's price lookup throws for any reason; the exception
        // itself is dropped.
        String subscriptionPrice = "4.99 USD";
        try {
            subscriptionPrice = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
        } catch (Exception e) {
        }
        subscribeTv.setOnClickListener(this);
        tryOtherGamesBtn.setOnClickListener(this);

        pulseAnimation(subscribeTv);

        trialActivatedBenefits.setText(getContext().getString(R.string.trial_activated_join_now, subscriptionPrice));

        // Checks the broker's current trial rather than the field: a running trial shows the
        // countdown, and an expired one swaps in the expired graphic and wording.
        if(!SDKServiceBroker.getInstance().getTrialPeriod().hasExpired()) {
            findViewById(R.id.trial_expired_graphic).setVisibility(View.GONE);
            findViewById(R.id.countdown_include).setVisibility(View.VISIBLE);
            initCountdownTimer();
        } else {
            // Records, under its own key, that the expired screen has been displayed.
            GenericPersistenceManager.getInstance().putBoolean(SRC_HAS_SHOWN_TRIAL_EXPIRED_SCREEN, true);
            findViewById(R.id.trial_expired_graphic).setVisibility(View.VISIBLE);
            findViewById(R.id.countdown_include).setVisibility(View.GONE);
            final TextView headerTv = findViewById(R.id.success_header_tv);
            final TextView aboutTrialTv = findViewById(R.id.success_trial_additional_benefits_tv);
            headerTv.setText(getContext().getString(R.string.trial_expired));
            aboutTrialTv.setText(getContext().getString(R.string.trial_expired_subscribe_now));

            // Overwrites the benefits text set above with the expired-trial wording, still
            // formatted with the same price.
            trialActivatedBenefits.setText(getContext().getString(R.string.trial_expired_keep_benefits, subscriptionPrice));
        }
    }

    /**
     * Keeps the three countdown fields current by reposting one Runnable on a local Handler until
     * the trial expires, then rebuilds the screen through initLayout so it shows the expired
     * state.
     */
    private void initCountdownTimer() {
        final Handler handler = new Handler();
        final TextView hoursTv = findViewById(R.id.countdown_hours);
        final TextView minutesTv = findViewById(R.id.countdown_minutes);
        final TextView secondsTv = findViewById(R.id.countdown_seconds);
        final TextView hoursLabelTv = findViewById(R.id.label_hours);
        final TextView minutesLabelTv = findViewById(R.id.label_minutes);
        final TextView secondsLabelTv = findViewById(R.id.label_seconds);

        // With more than a day left the three fields show days, hours and minutes instead
        final boolean showDays = trialPeriod.getTrialTimeLeft() > TrialPeriod.ONE_DAY;

        // The mode is fixed when the timer starts: with more than ONE_DAY left, the labels become
        // days, hours and minutes, and they stay that way even after less than a day remains.
        if (showDays) {
            hoursLabelTv.setText(R.string.label_days);
            minutesLabelTv.setText(R.string.label_hours);
            secondsLabelTv.setText(R.string.label_minutes);
        }


        handler.post(new Runnable() {
            @Override
            public void run() {
                long hours, minutes, seconds;
                String paddedHours, paddedMinutes, paddedSeconds;
                long timeLeft = trialPeriod.getTrialTimeLeft();
                // Hours mode splits the remaining time into whole hours, leftover minutes, and
                // seconds taken from milliseconds; 2 h 5 min 9 s left gives 2, 5, 9.
                if (!showDays) {
                    hours = timeLeft / TrialPeriod.ONE_HOUR;
                    paddedHours = Long.toString(hours);
                    minutes = (timeLeft % TrialPeriod.ONE_HOUR) / TrialPeriod.ONE_MINUTE;
                    paddedMinutes = Long.toString(minutes);
                    seconds = (timeLeft / 1000) % 60;
                    paddedSeconds = Long.toString(seconds);
                } else {
                    // Days mode shifts every field up one unit: 3 days 4 h 7 min left gives 3, 4,
                    // 7, so the seconds field shows minutes.
                    hours = timeLeft / TrialPeriod.ONE_DAY;
                    paddedHours = Long.toString(hours);
                    minutes = (timeLeft % TrialPeriod.ONE_DAY) / TrialPeriod.ONE_HOUR;
                    paddedMinutes = Long.toString(minutes);
                    seconds = (timeLeft % TrialPeriod.ONE_HOUR) / TrialPeriod.ONE_MINUTE;
                    paddedSeconds = Long.toString(seconds);
                }

                // Left-pads to two characters by prefixing the part of "00" that the value's
                // length does not cover: "5" becomes "0" + "5" = "05", and "12" stays "12".
                paddedHours = "00".substring(paddedHours.length()) + paddedHours;
                hoursTv.setText(getContext().getString(R.string.countdown_hours, paddedHours));
                paddedMinutes = "00".substring(paddedMinutes.length()) + paddedMinutes;
                minutesTv.setText(getContext().getString(R.string.countdown_minutes, paddedMinutes));
                paddedSeconds = "00".substring(paddedSeconds.length()) + paddedSeconds;
                secondsTv.setText(getContext().getString(R.string.countdown_seconds, paddedSeconds));

                // On expiry the timer stops reposting and initLayout rebuilds the screen;
                // otherwise it ticks every 30 s in days mode, where no seconds are shown, and
                // every second in hours mode.
                if (trialPeriod.hasExpired()) {
                    initLayout(R.layout.layout_trial_active);
                } else {
                    handler.postDelayed(this, showDays ? 30000 : 1000);
                }
            }
        });
    }

    private void pulseAnimation(View targetTv) {
        // Scales between 95% and 105% about the view's centre and reverses every 800 ms forever,
        // so the button gently pulses.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.95f, 1.05f, 0.95f, 1.05f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(800);

        targetTv.startAnimation(scaleAnimation);
    }

    private void initTrialPurchaseLayout() {
        gameImageRecyclerView = findViewById(R.id.game_image_rc);
        // Glide is bound to the application context, so image loads follow the app's lifecycle
        // rather than this dialog's.
        final GameImageAdapter gameImageAdapter = new GameImageAdapter(Glide.with(getContext().getApplicationContext()), SDKServiceBroker.getInstance().getGameImageList());
        gameImageRecyclerView.setAdapter(gameImageAdapter);
        gameImageRecyclerView.setHasFixedSize(true);
        // The snap helper makes each fling or auto-scroll settle on a single page.
        final SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(gameImageRecyclerView);

        // Draws the page dots in the theme's primary and secondary colours.
        gameImageRecyclerView.addItemDecoration(
                new DotIndicatorDecoration(getContext(), getPrimaryColorResource(), getSecondaryColorResource()));


        gameImageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any user drag cancels all pending auto-page callbacks, so auto-paging stays off
                // until setupAutoScrolling runs again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoPageHandler.removeCallbacksAndMessages(null);
                }

            }
        });

        final TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);

        final TextView actBtn = findViewById(R.id.act_btn);
        actBtn.setOnClickListener(this);

        final TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        tryOtherGamesBtn.setOnClickListener(this);
        // Hidden by default; only the final branch below, with no trial on offer, shows it.
        tryOtherGamesBtn.setVisibility(View.GONE);

        final TextView benefitsTv = findViewById(R.id.benefits_tv);
        final TextView additionalBenefitsTv = findViewById(R.id.additional_benefits_tv);

        pulseAnimation(actBtn);
        // Three cases: subscribers get a play-more prompt; when in-game trials are allowed and the
        // expired-screen flag is true or unset, the trial offer or trial status is shown;
        // otherwise a plain subscribe offer with the localized price.
        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            actBtn.setText(getContext().getString(R.string.play_more_games));
            benefitsTv.setText(getContext().getString(R.string.has_subscription_text_title));
            additionalBenefitsTv.setText(getContext().getString(R.string.has_subscription_text_description));
        } else if (SDKServiceBroker.getInstance().inGameTrialAllowed() && GenericPersistenceManager.getInstance().getBoolean(SRC_SHOW_TRIAL_EXPIRED_SCREEN, true)) {
            if (!trialPeriod.isTrialActivated()) {
                // Upper-cased with Locale.US so the button text does not change with the device
                // locale's casing rules.
                actBtn.setText(getContext().getString(R.string.try_x_for_free, trialPeriod.getTimeLeftFormatted(getContext(), true)).toUpperCase(Locale.US));
                benefitsTv.setText(getContext().getString(R.string.trial_free_benefits));
                additionalBenefitsTv.setVisibility(View.VISIBLE);
            } else {
                actBtn.setText(getContext().getString(R.string.act_btn));
                additionalBenefitsTv.setVisibility(View.GONE);
                // Stays empty if the price lookup throws, which sends the text to the failure
                // strings in the catch below.
                String priceStr = "";

                try {
                    priceStr = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
                    if (trialPeriod.hasExpired()) {
                        benefitsTv.setText(getContext().getString(R.string.expired_trial_benefits, priceStr));
                    } else {
                        benefitsTv.setText(getContext().getString(R.string.trial_activated_x_left, trialPeriod.getTimeLeftFormatted(getContext(), false)));
                        benefitsTv.setTextSize(26);
                        additionalBenefitsTv.setText(getContext().getString(R.string.trial_activated_x_left_additional_benefits, priceStr));
                        additionalBenefitsTv.setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {
                    // Same layout without a price: the failed_ strings are used, and the
                    // additional text is formatted with the empty priceStr.
                    if (trialPeriod.hasExpired()) {
                        benefitsTv.setText(getContext().getString(R.string.failed_expired_trial_benefits));
                    } else {
                        benefitsTv.setText(getContext().getString(R.string.failed_trial_activated_x_left, trialPeriod.getTimeLeftFormatted(getContext(), false)));
                        benefitsTv.setTextSize(26);
                        additionalBenefitsTv.setText(getContext().getString(R.string.trial_activated_x_left_additional_benefits, priceStr));
                        additionalBenefitsTv.setVisibility(View.VISIBLE);

                    }
                }
            }
        } else {
            actBtn.setText(getContext().getString(R.string.subscribe));
            tryOtherGamesBtn.setVisibility(View.VISIBLE);
            additionalBenefitsTv.setText(getContext().getString(R.string.join_today, SDKServiceBroker.getInstance().getLocalizedSubscriptionPrice()));
            benefitsTv.setText(getContext().getString(R.string.expand_your_game));
        }

        // Auto-paging starts each time this layout is built, continuing from the carried-over
        // currentVisiblePageIndex.
        setupAutoScrolling();
    }

    private void setupAutoScrolling() {
        Runnable autoPageRunnable = new Runnable() {
            @Override
            public void run() {

                // Wraps before scrolling, so positions cycle 0, 1, 2, 0 every 2500 ms: at index 3
                // it resets to 0, and only the first three positions are visited whatever the
                // adapter's item count.
                currentVisiblePageIndex = (currentVisiblePageIndex >= 3) ? 0 : currentVisiblePageIndex;

                gameImageRecyclerView.smoothScrollToPosition(currentVisiblePageIndex);
                currentVisiblePageIndex++;
                autoPageHandler.postDelayed(this, 2500);


            }
        };

        // The first tick runs at once, scrolling to position 0.
        autoPageHandler.post(autoPageRunnable);
    }

    private void initSuccessLayout() {
        initTopBar();

        final TextView returnToGameBtn = findViewById(R.id.success_return_game_btn);
        final TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        final TextView headerTv = findViewById(R.id.success_header_tv);
        final TextView trialActivatedBenefits = findViewById(R.id.success_trial_benefits_tv);
        final TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        final ParticleView confettiLav = findViewById(R.id.success_confetti_lav);
        // Uses themeColorResource from setThemeColor, which onCreate runs before any layout is
        // built.
        confettiLav.setColor(getContext().getResources().getColor(themeColorResource));

        returnToGameBtn.setOnClickListener(this);
        tryOtherGamesBtn.setOnClickListener(this);
        // Unlike the other screens, the time left comes preformatted from the broker.
        String trialLeft = SDKServiceBroker.getInstance().getTrialLeftFormatted();
        trialActivatedBenefits.setText(getContext().getResources().getString(R.string.success_trial_benefits, trialLeft));

        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);

        pulseAnimation(returnToGameBtn);

        // Rocks the congrats image between -2 and 2 degrees about its centre, reversing every
        // second forever.
        final RotateAnimation rotateAnimation = new RotateAnimation(-2, 2,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);
        final ImageView congratsImageIv = findViewById(R.id.congrats_image);

        congratsImageIv.startAnimation(rotateAnimation);

        // Waits for a layout pass so the image's position and size are known before the confetti
        // is aimed at its centre.
        returnToGameBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                congratsImageIv.getLocationInWindow(location);
                // Plays only on the first display; when onCreate restored the persisted flag, the
                // confetti is skipped. An image at x 100 with width 200 bursts from x 200.
                if (!showingCongratsScreen) {
                    confettiLav.playAnimation(new PointF(location[0] + congratsImageIv.getWidth() / 2f, location[1] + congratsImageIv.getHeight() / 2f));
                    showingCongratsScreen = true;
                    GenericPersistenceManager.getInstance().putBoolean(SHOW_CONGRATS_SCREEN, true);
                }
                // Removing itself stops later layout passes from running this again.
                returnToGameBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Default hand-off, in signup mode.
     */
    private void openMasterApp() {
        openMasterApp(false);
    }

    /**
     * Hands off to the companion app: puts a comma-separated record on the clipboard, then
     * launches the installed app with source extras or, if it is not installed, opens its store
     * page and starts MasterAppMonitorService with the same ids.
     */
    private void openMasterApp(boolean openToDiscover) {
        final Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(MASTER_APP_PACKAGE_ID);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip reads sdkKey,packageId,isSubscribed,mode, e.g. k,p,true,discover when a
        // subscriber taps try-other-games.
        final Boolean isSubscribed = SDKServiceBroker.getInstance().hasActiveSubscription();
        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("Sylatia", sdkKey + "," + packageId + "," + isSubscribed + "," + (openToDiscover ? "discover" : "signup"));
        // Logs only the key and package, not the subscription flag or mode.
        Log.d(TAG, "Copy to clipboard: value = " + sdkKey + "," + packageId);
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);

        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, which selects the store branch.
        if (launchIntent != null) {
            // Open master app

            SDKServiceBroker.getInstance().registerEvent(EVENT_SDK_REDIRECT_TO_SYLATIA_APP);
            // True for signup hand-offs and false when the app is opened to discover.
            launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", !openToDiscover);
            launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            startActivity(getContext(), launchIntent);
        } else {
            // Open Google Play Store
            SDKServiceBroker.getInstance().registerEvent(EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE);
            // The second event appends the open count, as the trial-start events do.
            SDKServiceBroker.getInstance().registerEvent(EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE + "_" +
                    GenericPersistenceManager.getInstance().getInt(OPENED_COUNT, 0));
            startActivity(getContext(), new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + MASTER_APP_PACKAGE_ID)));

            // Passes the source ids to the service under key names that differ from the launch
            // extras used in the installed branch.
            Intent myIntent = new Intent(getContext(), MasterAppMonitorService.class);
            myIntent.putExtra("SOURCE_PACKAGE_ID", packageId);
            myIntent.putExtra("SOURCE_SDK_KEY", sdkKey);
            getContext().startService(myIntent);

        }
        // Reached on both branches, so the dialog closes after every hand-off.
        dismiss();
    }

    /**
     * Maps the theme to its primary colour resource, used for the top-bar tint and the page dots;
     * unknown values fall back to gold.
     */
    private int getPrimaryColorResource() {
        int returnValueResId;
        switch (themeColor) {
            case PINK: {
                returnValueResId = R.color.pink_primary;
                break;
            }
            case GREEN: {
                returnValueResId = R.color.green_primary;
                break;
            }
            case BLUE: {
                returnValueResId = R.color.blue_primary;
                break;
            }
            case GOLD: {
                returnValueResId = R.color.gold_primary;
                break;
            }
            default: {
                returnValueResId = R.color.gold_primary;
                break;
            }
        }
        return returnValueResId;
    }

    /**
     * Secondary counterpart to getPrimaryColorResource, passed to the page-dot decoration; unknown
     * values also fall back to gold.
     */
    private int getSecondaryColorResource() {
        int returnValueResId;
        switch (themeColor) {
            case PINK: {
                returnValueResId = R.color.pink_secondary;
                break;
            }
            case GREEN: {
                returnValueResId = R.color.green_secondary;
                break;
            }
            case BLUE: {
                returnValueResId = R.color.blue_secondary;
                break;
            }
            case GOLD: {
                returnValueResId = R.color.gold_secondary;
                break;
            }
            default: {
                returnValueResId = R.color.gold_secondary;
                break;
            }
        }
        return returnValueResId;
    }

    /**
     * Static wrapper that logs a fixed marker string through Logger, then ignores a null intent
     * instead of starting it.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
