/*
 * Builds an analytics event from the subclass's getters and from device data, and sends queued
 * events in the background. The constructor starts a daemon consumer thread. It takes containers
 * from mConsumableEventQueue one by one, serialises each BatchItem with Gson and POSTs it through
 * CommonNetworkBroker. Network and 5xx failures put the container back while it has retries left.
 * CommonNetworkBroker.initInstance must have run before the first item is taken, because the
 * consumer fetches that instance for every send.
 */
package com.sylatia.commonlib;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.sylatia.commonlib.pinpoint.BatchItem;
import com.sylatia.commonlib.pinpoint.BatchItemContainer;
import com.sylatia.commonlib.pinpoint.Demographic;
import com.sylatia.commonlib.pinpoint.Endpoint;
import com.sylatia.commonlib.pinpoint.EndpointId;
import com.sylatia.commonlib.pinpoint.EventId;
import com.sylatia.commonlib.pinpoint.Events;
import com.sylatia.commonlib.pinpoint.User;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the SDK's broker: the getters that describe the game, the user and the device, and the
 * event queue. A daemon thread consumes the queue and POSTs each item to its path as JSON.
 */
public abstract class CommonServiceBroker {
    private static final String TAG = "CommonServiceBroker";
    private static final String PATH_EVENTS = "/events";
    /**
     * Unbounded and shared by three kinds of caller: registerEvent on the caller's thread, the
     * consumer thread, and retries that run on the main thread. LinkedBlockingQueue makes these
     * adds and takes thread-safe.
     */
    protected final BlockingQueue<BatchItemContainer> mConsumableEventQueue = new LinkedBlockingQueue<>();

    /**
     * The thread starts before the subclass constructor has run, but it only blocks in take until
     * the first item is added.
     */
    protected CommonServiceBroker() {
        Thread consumer = new Thread(new Runnable() {
            @Override
            public void run() {
                consumeEvents();
            }
        }, "sylatia-events");
        consumer.setDaemon(true);
        consumer.start();
    }

    public abstract String getAppVersion();

    public abstract String getTriggeringGame();

    public abstract String getSDKKey();

    public abstract String getUserId();

    public abstract String getAndroidId();

    public abstract String getFamilyId();

    public abstract boolean hasActiveSubscription();

    public abstract boolean isInTrial();

    /**
     * Queues an event named eventName, described by this broker's getters, for POST /events.
     */
    public void registerEvent(String eventName) {
        Demographic demographic = new Demographic();
        demographic.setMake(Build.MANUFACTURER);
        demographic.setModel(Build.MODEL);
        demographic.setModelVersion(System.getProperty("os.version"));
        demographic.setTimezone(TimeZone.getDefault().getDisplayName());
        demographic.setLocale(Locale.getDefault().getLanguage());
        demographic.setAppVersion(getAppVersion());
        demographic.setPlatform("Android");
        demographic.setPlatformVersion(Build.VERSION.RELEASE);
        Endpoint endpoint = new Endpoint();
        endpoint.setDemographic(demographic);
        endpoint.setUser(new User());

        EventId eventId = new EventId();
        // Gson leaves null fields out of the JSON. Null user, family and triggering-game ids are
        // therefore sent as empty strings to keep the fields present; the android id and SDK key
        // are passed as they are.
        eventId.setUserId(getUserId() == null ? "" : getUserId());
        eventId.setAndroidId(getAndroidId());
        eventId.setFamilyId(getFamilyId() == null ? "" : getFamilyId());
        eventId.setSDKKey(getSDKKey());
        eventId.setCustomEvent(eventName);
        eventId.setInTrial(isInTrial());
        eventId.setTriggeringGame(getTriggeringGame() != null ? getTriggeringGame() : "");
        eventId.setHasActiveSubscription(hasActiveSubscription());
        // The same name fills both customEvent and eventType.
        eventId.setEventType(eventName);
        eventId.setClientSdkVersion("1.0");
        // Gives a UTC time with millisecond precision and a literal Z suffix.
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        Events events = new Events();
        events.setEventId(eventId);

        EndpointId endpointId = new EndpointId();
        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);
        BatchItem batchItem = new BatchItem();
        batchItem.setEndpointId(endpointId);
        // One retry means an event that meets a network or server failure is attempted at most
        // twice in all.
        mConsumableEventQueue.add(new BatchItemContainer(batchItem, PATH_EVENTS, 1));
    }

    /**
     * A container whose send fails for want of a network or a working server goes back in the
     * queue while it has retries left; its callback, if any, hears the final outcome.
     */
    private void consumeEvents() {
        final Gson gson = new Gson();
        while (true) {
            final BatchItemContainer container;
            try {
                container = mConsumableEventQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            // sendPost returns at once, so the loop does not wait for the answer. Several events
            // can be pending on the network thread, and a retried container rejoins the queue
            // behind anything added meanwhile.
            CommonNetworkBroker.getInstance().sendPost(container.path, gson.toJson(container.batchItem), new CallbackNetwork() {
                @Override
                public void success(Object response) {
                    Log.d(TAG, "Event sent to " + container.path);
                    if (container.callback != null) container.callback.success(response);
                }

                @Override
                public void failure(int statusCode, String response) {
                    Log.e(TAG, "Event refused: " + statusCode + " " + response);
                    if (container.callback != null) container.callback.failure(response);
                }

                @Override
                public void networkFailure() {
                    retry(container);
                }

                @Override
                public void serverFailure() {
                    retry(container);
                }

                @Override
                public void authFailure() {
                    // Auth refusals and other error statuses are final and are never requeued.
                    Log.e(TAG, "Event refused: auth failure");
                    if (container.callback != null) container.callback.failure("auth failure");
                }
            });
        }
    }

    private void retry(BatchItemContainer container) {
        // This is a post-decrement. With retries at 1, the check sees 1, requeues and leaves 0.
        // The next failure sees 0, leaves -1 and reports "not sent" to the callback if there is
        // one.
        if (container.retries-- > 0) {
            mConsumableEventQueue.add(container);
        } else if (container.callback != null) {
            container.callback.failure("not sent");
        }
    }
}
