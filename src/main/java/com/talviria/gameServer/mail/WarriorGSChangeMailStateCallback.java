/*
 * Reports a mail state change: success, or failure with a message.
 */
package com.talviria.gameServer.mail;

public interface WarriorGSChangeMailStateCallback {
    void onSuccess();
    void onFailed(String msg);
}
