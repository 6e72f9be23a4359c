/*
 * Drives both wrapper actions end to end through UnityHostExample.call. That call returns the
 * first UnityPlayer message sent after it, or null after ten seconds. Each reply is checked for
 * its game object, callback method and message, so a missing reply fails the test.
 */
package com.velnevio.kjtaws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import userpool.UserPoolStandIn;

/**
 * Calls CognitoWrapper as the Unity game does, against the user-pool stand-in, and reads the
 * replies from the UnityPlayer stand-in. The pool stays for the whole run, so each test has user
 * names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CognitoWrapperTest {

    @Test
    public void signupActionRepliesSuccessOrAnErrorForATakenNameOrAnUnconfirmedUser() throws Exception {
        assertArrayEquals(new String[] {UnityHostExample.GAME_OBJECT, UnityHostExample.METHOD, "success"},
                UnityHostExample.call("signup", "signup-tester", "Pass-1"));

        String[] again = UnityHostExample.call("signup", "signup-tester", "Pass-1");
        assertEquals(UnityHostExample.GAME_OBJECT, again[0]);
        assertEquals(UnityHostExample.ERROR_METHOD, again[1]);
        assertTrue(again[2], again[2].contains("UsernameExistsException"));

        // autoConfirm is static and outlives this test, so the finally must restore it. Otherwise
        // later sign-ups in the same run, such as the login test's, would come back unconfirmed.
        UserPoolStandIn.autoConfirm = false;
        try {
            assertArrayEquals(new String[] {UnityHostExample.GAME_OBJECT, UnityHostExample.ERROR_METHOD,
                    "User is not confirmed."}, UnityHostExample.call("signup", "unconfirmed-tester", "Pass-4"));
        } finally {
            UserPoolStandIn.autoConfirm = true;
        }
    }

    @Test
    public void loginActionRepliesTheUsersIdTokenOrTheServiceErrorForAnUnknownName() throws Exception {
        // The sign-up reply is not checked; the call only puts the user into the pool so that
        // login finds it.
        UnityHostExample.call("signup", "login-tester", "Pass-2");

        String[] reply = UnityHostExample.call("login", "login-tester", "Pass-2");
        assertEquals(UnityHostExample.GAME_OBJECT, reply[0]);
        assertEquals(UnityHostExample.METHOD, reply[1]);
        String[] jwt = reply[2].split("\\.");
        assertEquals(3, jwt.length);
        String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
        assertTrue(claims, claims.contains("\"cognito:username\":\"login-tester\""));

        String[] unknown = UnityHostExample.call("login", "never-signed-up", "Pass-3");
        assertEquals(UnityHostExample.GAME_OBJECT, unknown[0]);
        assertEquals(UnityHostExample.ERROR_METHOD, unknown[1]);
        assertTrue(unknown[2], unknown[2].contains("UserNotFoundException"));
    }
}
