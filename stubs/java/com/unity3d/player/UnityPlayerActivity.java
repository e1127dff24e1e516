// Stand-in for Unity's UnityPlayerActivity: the host activity; CallToUnity logs each message, under the tag "Unity",
// as the engine would receive it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayerActivity extends Activity {

    private static final String TAG = "Unity";

    public static void CallToUnity(String gameObject, String method, String message) {
        Log.d(TAG, "CallToUnity " + gameObject + "." + method + ": " + message);
    }
}
