package com.sylatia.sdk;

/**
 * Handed in by the game to Sylatia.init.
 */
public interface PluginCallback {
    /**
     * The project status fetch has ended, whether it succeeded or failed.
     */
    void pluginReady();

    /**
     * Called every second after init, once the subscription state has been refreshed.
     */
    void pluginStateChanged();
}
