// Stand-in for the Facebook SDK: GameRequestDialog, shows a game request through an activity started for result.
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    /** Request code of the game request activity. */
    static final int REQUEST_CODE = 0xface + 1;

    private final Activity m_Activity;

    public GameRequestDialog(Activity activity) {
        m_Activity = activity;
    }

    /** A sent request: its id and the ids of the users it went to. */
    public static final class Result {
        private final String m_RequestId;
        private final List<String> m_Recipients;

        private Result(String requestId, List<String> recipients) {
            m_RequestId = requestId;
            m_Recipients = recipients;
        }

        public String getRequestId() {
            return m_RequestId;
        }

        public List<String> getRequestRecipients() {
            return m_Recipients;
        }
    }

    /**
     * The request activity answers RESULT_OK with an intent carrying the request id (extra
     * "request_id") and the recipients (string list extra "recipients").
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                String requestId = data == null ? null : data.getStringExtra("request_id");
                if (resultCode != Activity.RESULT_OK || requestId == null || requestId.isEmpty()) {
                    callback.onError(new FacebookException("game request failed, result code " + resultCode));
                    return;
                }
                List<String> recipients = data.getStringArrayListExtra("recipients");
                callback.onSuccess(new Result(requestId, recipients == null ? new ArrayList<String>() : recipients));
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.GAME_REQUEST");
        intent.putExtra("message", content.getMessage());
        intent.putExtra("data", content.getData());
        m_Activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
