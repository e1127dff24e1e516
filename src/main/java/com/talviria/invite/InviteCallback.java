/*
 * Three outcomes of an invite, none carrying data: success, cancel, failure.
 */
package com.talviria.invite;

public interface InviteCallback {
    void onSuccess();
    void onCancel();
    void onFailed();
}
