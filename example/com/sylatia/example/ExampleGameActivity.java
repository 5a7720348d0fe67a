/*
 * A minimal host game: onCreate selects the production environment, then initialises the SDK with
 * the game's name, key and package id, passing itself as the PluginCallback. When pluginReady
 * arrives, it sets the flag and opens the purchase dialog, but only if the player has neither an
 * active subscription nor a running in-game trial.
 */
package com.sylatia.example;

import android.app.Activity;
import android.os.Bundle;

import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.Sylatia;

/**
 * An example game: it does the host's part, as the Sylatia class comment tells a game to, and no
 * more.
 */
public class ExampleGameActivity extends Activity implements PluginCallback {
    static final String APP_NAME = "Puzzle Game";
    static final String SDK_KEY = "puzzle-key";
    static final String PACKAGE_ID = "com.example.puzzlegame";
    /**
     * Set in pluginReady; RunExampleGame polls it to know when the SDK has finished starting.
     */
    boolean pluginReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sylatia.setEnvironment(Sylatia.PRODUCTION);
        Sylatia.init(getApplication(), this, Sylatia.ONE_HOUR_GAME_TRIAL, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY,
                APP_NAME, SDK_KEY, PACKAGE_ID, this);
    }

    @Override
    public void pluginReady() {
        pluginReady = true;
        if (!Sylatia.hasActiveSubscription() && !Sylatia.isInGameTrial()) {
            Sylatia.showPurchaseDialog(this, APP_NAME, PACKAGE_ID, SDK_KEY, Sylatia.ThemeColor.BLUE);
        }
    }

    @Override
    public void pluginStateChanged() {
    }
}
