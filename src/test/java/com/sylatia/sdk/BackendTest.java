/*
 * Checks what init fetches and reports against a local BackendServer: the cached price, game
 * images, project status, version and init events. It also checks which server the environment
 * setting selects, and the placeholders kept when the key is unknown. Each test gets a fresh
 * server and game activity from SdkTestCase.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.sdk.model.GameImage;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;

import java.util.List;

import standin.BackendServer;

/**
 * Initialisation, the server environment, the price and events (jobs 1, 2, 5 and 8).
 */
public class BackendTest extends SdkTestCase {
    @Test
    public void initFetchesAndCachesTheServersDataThenIsReady() {
        init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);
        SDKServiceBroker broker = SDKServiceBroker.getInstance();
        // init waits only for pluginReady, so the cached icons, images and price are polled until
        // all of them have arrived.
        await(() -> broker.getAppIcons().size() == 3 && broker.getGameImageList().size() == 4 && !Sylatia.getLocalizedSubscriptionPrice().isEmpty());

        assertEquals("$4.49", Sylatia.getLocalizedSubscriptionPrice());
        assertEquals(server.url() + "/images/puzzle.png", broker.getGameImageList().get(0).getImage());
        assertTrue(broker.isProjectActive());
        assertEquals("2.5.4", Sylatia.getVersionNumber());
        assertTrue(server.requests().contains("GET /apps/com.example.puzzlegame/puzzle-key/status"));
        awaitEvent("EVENT_SDK_INIT_SUCCESS", 1);
    }

    @Test
    public void setEnvironmentSendsTheRequestsToThatEnvironmentsServer() throws Exception {
        BackendServer testServer = new BackendServer();
        // The TEST environment's base URL comes from this property, so a second server shows which
        // one was called. The finally stops it even when an assertion fails.
        System.setProperty(CommonNetworkBroker.BASE_URL_PROPERTY + "TEST", testServer.url());
        try {
            Sylatia.setEnvironment(Sylatia.TEST);
            init(PUZZLE, PUZZLE_KEY, Sylatia.ONE_HOUR_GAME_TRIAL);

            assertTrue(testServer.requests().contains("GET /apps/com.example.puzzlegame/puzzle-key/status"));
            // The default server must see no request, so the switch takes effect before init's
            // first call.
            assertTrue(server.requests().isEmpty());
        } finally {
            testServer.stop();
        }
    }

    @Test
    public void anUnknownKeyStillGivesPluginReadyAndKeepsThePlaceholders() {
        init(PUZZLE, "wrong-key", Sylatia.ONE_HOUR_GAME_TRIAL);
        awaitEvent("EVENT_SDK_INIT_FAIL", 1);

        List<GameImage> images = SDKServiceBroker.getInstance().getGameImageList();
        // After a failed init the placeholders stay, each image being the broken_image id as a
        // digit string, the form GameImageAdapter loads as a resource.
        assertEquals(3, images.size());
        assertEquals(String.valueOf(R.drawable.broken_image), images.get(0).getImage());
    }
}
