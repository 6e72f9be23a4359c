package com.velnevio.kjtaws;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import userpool.UserPoolStandIn;

/**
 * Plays the Unity game's part, which can't run here: starts the user-pool stand-in, then makes
 * each call given in -Dcalls ("signup|login user password", comma-separated) as a Unity script
 * would, and prints the reply. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static final String REGION = "ap-northeast-1";
    static final String POOL_ID = REGION + "_Example";
    static final String CLIENT_ID = "example-client";
    static final String CLIENT_SECRET = "example-secret";
    static final String GAME_OBJECT = "CognitoManager";
    static final String METHOD = "OnCognitoResult";
    static final String ERROR_METHOD = "OnCognitoError";

    @Test
    public void run() throws Exception {
        // With no -Dcalls, the default "" splits into one empty entry. The word check below skips
        // it, so nothing is called.
        for (String call : System.getProperty("calls", "").split(",")) {
            String[] words = call.trim().split("\\s+");
            // An entry that does not have exactly three words is skipped without notice.
            if (words.length == 3) {
                // The UnityPlayer stand-in prints the reply itself.
                System.out.println("> " + call.trim());
                if (call(words[0], words[1], words[2]) == null) {
                    System.out.println("no reply");
                }
            }
        }
    }

    /**
     * Starts the stand-in if needed, makes one call and runs the main looper, where the SDK
     * posts its callbacks, until a reply arrives or a few seconds pass.
     * @return the reply as {gameObject, method, message}, or null when none came
     */
    static String[] call(String action, String username, String password) throws Exception {
        UserPoolStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // Messages from earlier calls stay in the list. The reply to this call is the first one at
        // index sent or later.
        int sent = UnityPlayer.messages.size();
        if (action.equals("signup")) {
            CognitoWrapper.SignupAction(context, POOL_ID, CLIENT_ID, CLIENT_SECRET, REGION,
                    username, password, GAME_OBJECT, METHOD, ERROR_METHOD);
        } else {
            CognitoWrapper.LoginAction(context, POOL_ID, CLIENT_ID, CLIENT_SECRET, REGION,
                    username, password, GAME_OBJECT, METHOD, ERROR_METHOD);
        }
        long end = System.currentTimeMillis() + 10_000;
        while (UnityPlayer.messages.size() == sent && System.currentTimeMillis() < end) {
            // Callbacks that the SDK posts to the main looper run only when the looper is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Only the first new message is returned; any later ones stay unread.
        return UnityPlayer.messages.size() == sent ? null : UnityPlayer.messages.get(sent);
    }
}
