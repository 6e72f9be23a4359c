package com.velnevio.kjtaws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.unity3d.player.UnityPlayer;

/**
 * Static entry points for Unity that sign up and log in users against one Cognito user pool.
 * Results are returned through UnitySendMessage to a named game object and method.
 */
public class CognitoWrapper {
    private static final String TAG = "AndroidCognitoWrapper";
    private static CognitoWrapper instance;

    static {
        instance = new CognitoWrapper();
    }

    private CognitoWrapper() {

    }

    public static CognitoWrapper getInstance() {
        return instance;
    }




    /* UnitySendMessage用データ*/
    public static String gameObjectName;
    public static String methodName;
    public static String errorMethodName;

    private static String userPassword;
    private static Context appContext = null;
    private static CognitoUserPool userPool = null;
    private static CognitoUserAttributes userAttributes = null;
    private static CognitoUser cognitoUser;


    // Signupcallbackの設定
    private static SignUpHandler signUpCallback = new SignUpHandler() {
        @Override
        public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails){
            // When the user is not yet confirmed, the error method is sent so that Unity still
            // gets a reply for that sign-up.
            if (userConfirmed) {
                CognitoWrapper.cognitoUser = cognitoUser;
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, "success");
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, errorMethodName, "User is not confirmed.");
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // getMessage() may return null, which Log.d does not take, so it is logged as text.
            Log.d(CognitoWrapper.TAG, String.valueOf(exception.getMessage()));
            UnityPlayer.UnitySendMessage(gameObjectName, errorMethodName, exception.getMessage());
        }
    };

    /**
     * Call from unity layer,
     * a wrapper function for user Signup and comfirmation registration.
     * @param context - Android context
     * @param poolID - AWS Cognito user pool id
     * @param clientID - AWS Cognito client id
     * @param clientSkey - AWS Cognito client skey
     * @param cognitoRegion - AWS Cognito region
     * @param username - User information to sign up
     * @param userpw - User information to sign up
     * @param gameObject - the name of unity game object
     * @param method - the name of unity game object method for return successful result
     * @param errorMethod - the name of unity game object method for return failed result
     */
    public static void SignupAction(Context context, final String poolID,
                                    final String clientID, final String
                                            clientSkey, final String
                                            cognitoRegion, final String
                                            username, final String userpw,
                                    final String gameObject, final String method,
                                    final String errorMethod){

        init(context, poolID, clientID, clientSkey, cognitoRegion);

        // The Unity target names are shared static fields. A second SignupAction or LoginAction
        // call before the first callback arrives redirects both replies to the newest target.
        gameObjectName = gameObject;
        methodName = method;
        errorMethodName = errorMethod;
        Signup(username, userpw);

    }


    // Call Handler class
    private static AuthenticationHandler authenticationHandler = new AuthenticationHandler() {

        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {
            Log.d(CognitoWrapper.TAG, "success");

            // On success the ID token JWT itself is passed to Unity as the message body, not the
            // word "success".
            String cognitoIdpString = cognitoUserSession.getIdToken().getJWTToken();
            try {

                // Any exception from UnitySendMessage is only logged, so Unity gets no fallback
                // error message.
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, cognitoIdpString);
            } catch (Exception e) {
                Log.d(CognitoWrapper.TAG, String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String uid) {

            // 認証の詳細を入れてContinueTaskを呼び出す
            authenticationContinuation.setAuthenticationDetails(new AuthenticationDetails(uid, userPassword,null));

            authenticationContinuation.continueTask();
        }

        @Override
        public void onFailure(Exception exception) {
            UnityPlayer.UnitySendMessage(gameObjectName, errorMethodName, exception.getMessage());
        }

        // An MFA request is left unanswered, so the login never completes and Unity gets no reply.
        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

        }

        // A custom challenge is also left unanswered, so Unity gets no reply.
        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {

        }
    };

    /**
     * Call from unity layer,
     * a wrapper function for user Login.
     * @param context - Android context
     * @param poolID - AWS Cognito user pool id
     * @param clientID - AWS Cognito client id
     * @param clientSkey- AWS Cognito client skey
     * @param cognitoRegion -AWS Cognito region
     * @param username - use information to login
     * @param userpw - use information to user login
     * @param gameObject - the name of unity game object
     * @param method - the name of unity game object method for return successful result
     * @param errorMethod - the name of unity game object method for return failed result
     */
    public static void LoginAction(Context context, final String poolID, final
    String clientID, final String clientSkey, final String cognitoRegion,
                                   final String username, final String userpw,
                                   final String gameObject,
                                   final String method, final String errorMethod){

        init(context, poolID, clientID, clientSkey, cognitoRegion);

        gameObjectName = gameObject;
        methodName = method;
        errorMethodName = errorMethod;

        Login(username,userpw);

    }

    // 初期化、どのリージョンにユーザープールがあるかなどの情報を入れる
    private static void init(Context context, String poolID, String clientID, String clientSkey, String cognitoRegion){
        // The first context passed in is kept for the life of the process. Later contexts are
        // ignored.
        if (appContext == null){
            appContext = context;

        }

        if(userPool == null){
            // The pool and attributes are built only on the first call. Later calls with a
            // different pool ID, client ID, key or region keep using the first pool.
            userPool = new CognitoUserPool(appContext, poolID, clientID, clientSkey, getRegion(cognitoRegion));
            userAttributes = new CognitoUserAttributes();
        }
    }



    // ユーザーのサインアップを試みる処理
    private static void Signup(String username, String userpw) {
        // No attributes are ever added, so sign-up sends an empty attribute set and null
        // validation data.
        userPool.signUpInBackground(username, userpw, userAttributes,
                null, signUpCallback);
    }



    // ユーザーのログインを試みる処理
    private static void Login(String username, String userpw){
        // This assignment has to come before getSessionInBackground, which can ask for
        // authentication details that read userPassword.
        userPassword = userpw;
        // The user object is replaced on every login. The one stored by a confirmed sign-up is
        // overwritten here.
        cognitoUser = userPool.getUser(username);
        cognitoUser.getSessionInBackground(authenticationHandler);
    }

    // 与えられた文字列からリージョンをはかる
    private static Regions getRegion(String region){

        switch(region){
            case "us-east-1": return Regions.US_EAST_1;
            case "us-east-2": return Regions.US_EAST_2 ;
            case "us-west-1": return Regions.US_WEST_1 ;
            case "us-west-2": return Regions.US_WEST_2 ;
            case "ca-central-1": return Regions.CA_CENTRAL_1 ;
            case "eu-central-1": return Regions.EU_CENTRAL_1 ;
            case "eu-west-1": return Regions.EU_WEST_1 ;
            case "eu-west-2": return Regions.EU_WEST_2 ;
            case "eu-west-3": return Regions.EU_WEST_3 ;
            case "ap-northeast-1": return Regions.AP_NORTHEAST_1;
            case "ap-northeast-2": return Regions.AP_NORTHEAST_2 ;
            case "ap-southeast-1": return Regions.AP_SOUTHEAST_1 ;
            case "ap-southeast-2": return Regions.AP_SOUTHEAST_2 ;
            case "ap-south-1": return Regions.AP_SOUTH_1 ;
            case "sa-east-1": return Regions.SA_EAST_1;

            // An unlisted region string is looked up by name, which throws
            // IllegalArgumentException for an unknown one. A null region string throws
            // NullPointerException from the switch.
            default: return Regions.fromName(region);
        }

    }

}
