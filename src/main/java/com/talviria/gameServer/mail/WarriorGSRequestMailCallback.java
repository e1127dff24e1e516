/*
 * Delivers the fetched mail list on success, or a failure message.
 */
package com.talviria.gameServer.mail;

import java.util.List;

public interface WarriorGSRequestMailCallback {
    void onSuccess(List<WarriorGameServerMailInfo> mailList);
    void onFailed(String msg);
}
