package com.talviria.socket;

/**
 * onSuccess receives the body of an HTTP 200 reply, onFailed the status and error body of any
 * other reply, onThrow the message of an exception.
 */
public interface WarriorHttpCallback {
    void onSuccess(String result);
    void onFailed(int errorCode, String msg);
    void onThrow(String msg);
}
