package com.sylatia.commonlib;

/**
 * Result of one HTTP request, delivered on the main thread. A 2xx answer gives its body as a
 * String; each kind of failure reaches its own method.
 */
public interface CallbackNetwork {
    void success(Object response);

    /**
     * Any other HTTP error status, with the body of the answer.
     */
    void failure(int statusCode, String response);

    /**
     * No answer: no base URL is set for the environment, or the connection failed.
     */
    void networkFailure();

    /**
     * The server answered with a 5xx status.
     */
    void serverFailure();

    /**
     * The server refused the request with 401 or 403.
     */
    void authFailure();
}
