package com.velmerix.tag;

/**
 * Receives what HttpTask gets back from the server
 */
public interface HttpListener {
    void successHttp(JsonMap response);

    void errorHttp(JsonMap response);
}
