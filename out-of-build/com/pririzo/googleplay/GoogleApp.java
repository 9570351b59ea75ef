/*
 * Connects Google sign-in to the SDK's login callbacks. initServiceConfig loads the "googleplay"
 * config, and onCreate keeps the activity and builds two clients: the classic Google sign-in
 * client and a One Tap client with its request. Login starts the classic sign-in screen. Results
 * come back through onActivityResult, which picks a parser by request code to read the account id
 * and ID token. yhLogin then either reports success at once or sends them to the referrer backend
 * first. initServiceConfig must run before onCreate, because both init methods read
 * googleConfig.clientID.
 */
package com.pririzo.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pririzo.AppActivity;
import com.pririzo.YHSDKReferrer;
import com.pririzo.baseservice.BaseAppService;
import com.pririzo.config.ServiceConfig;
import com.pririzo.core.SdkManager;
import com.pririzo.interfaces.callback.YHCallback;

/**
 * 说明：Google服务
 **/

public class GoogleApp extends BaseAppService {
    private static final String TAG = "HG-GoogleApp";
    /**认证配置*/
    private GoogleConfig googleConfig;
    /**
     * Passed to loginByThird as the channel name for the third-party login.
     */
    protected static String CHANNEL_NAME = "google";
    /**
     * The two request codes must differ because onActivityResult picks the result parser by
     * switching on them.
     */
    private final static int RC_SIGN_IN = 9001;    //谷歌登录标识符
    private final static int REQ_ONE_TAP = 778899;   //一键登录标识符
    /** Client used to sign in with Google APIs */
    private GoogleSignInClient mGoogleSignInClient;
    /** The Sign in client */
    private SignInClient oneTapClient;
    /** Sign in request structure */
    private BeginSignInRequest signInRequest;
    /**
     * Set only in onCreate; every client, toast and activity launch in this class uses it, so it
     * is null before onCreate.
     */
    private AppActivity mActivity;

    @Override
    public void initServiceConfig(ServiceConfig config) {
        super.initServiceConfig(config);
        // Also stored in baseConfig so the base class's isDebug(), used in the result handlers,
        // reads the Google config.
        googleConfig = SdkManager.getInstance().getSDKConfig("googleplay", GoogleConfig.class);
        baseConfig = googleConfig;
    }

    @Override
    public void onCreate(Activity activity, Bundle b) {
        // Throws a NullPointerException if initServiceConfig has not run yet, since googleConfig
        // would still be null.
        Log.d(TAG, "onCreate: " + googleConfig.clientID);
        // The cast fails with a ClassCastException if the host activity is not an AppActivity.
        mActivity = (AppActivity) activity;
        /**初始化登录*/
        gpLoginInit();
        /**初始化一键登录*/
        oneTapLoginInit();
    }

    @Override
    public boolean Login(Activity activity) {
        Log.d(TAG, "Login: ");
        // Returns true as soon as the sign-in screen is queued on the UI thread; the real outcome
        // arrives later through onActivityResult and the success or failure callbacks.
        activity.runOnUiThread(this::gpSignIn);
        return true;
    }

    /** ------------------------------------------- GoogleLogin ---------------------------------------------------*/

    /**
     * 系统提供的登录
     */
    private void gpLoginInit() {
        // Configure Google sign in to request the info about user
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestIdToken(googleConfig.clientID)
                .build();
        // Build a GoogleSignInClient with the options
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
    }

    // 启动登录流程
    private void gpSignIn() {
        //此处有登录界面进行登录操作
        //一、获取登录的意图实例
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        //二、通过startActivityForResult()方法启动该登录意图 （带返回结果）
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    //登出操作
    private void gpSignOut() {
        // Sign-out completion only shows a toast and does not call any login callback; the
        // listener is tied to mActivity's lifecycle.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Toast.makeText(mActivity, "signOut Complete!", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 一键查看登录
     */
    private void oneTapLoginInit() {
        // Must run after mActivity is set, which onCreate ensures by calling gpLoginInit and this
        // method in order.
        oneTapClient = Identity.getSignInClient(mActivity);
        // The request accepts both saved passwords and Google ID tokens. With authorized-account
        // filtering off, any Google account on the device can be offered. Auto-select lets a
        // single matching credential sign in without a prompt.
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(googleConfig.clientID)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(true)
                .build();
    }

    private void oneTapSignIn() {
        // beginSignIn is asynchronous. On success it opens the One Tap UI tagged with REQ_ONE_TAP,
        // so the credential returns through onActivityResult. On failure it only logs and sends no
        // failure callback.
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(mActivity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            mActivity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                    null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "oneTapSignIn : " + e.getMessage());
                    }
                });
    }

    /**---------------------------------------------------------------------------------------------*/

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored, so results meant for other services pass through
        // untouched.
        switch (requestCode) {//其中RC_SIGN_IN为之前登录提供的标识符，每个请求发出时都需要带上标识符，回调返回结果时检查所带标识符来确定是哪个请求
            case RC_SIGN_IN:
                gpLoginResult(data);
                break;
            case REQ_ONE_TAP:
                oneTapLoginResult(data);
                break;
        }
    }

    private void gpLoginResult(Intent data) {
        // The task for this intent is already complete, so getResult either returns the account or
        // throws ApiException right away.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            Log.d(TAG, "gpLoginResult: successfully");
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // In debug builds the toast shows both the account id and the ID token on screen.
            if (baseConfig.isDebug()) {
                String loginInfo = "id = " + account.getId() + "\ntoken = " + account.getIdToken();
                Log.d(TAG, "id = " + account.getId());
                Toast.makeText(mActivity, loginInfo, Toast.LENGTH_LONG).show();
            }
            // Hands the Google account id and ID token to yhLogin, which chooses between direct
            // success and the server exchange.
            yhLogin(account.getId(), account.getIdToken());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            String msg = "signInResult:failed code=" + e.getStatusCode() + "," + e.getMessage();
            Log.e(TAG, msg);
            if (baseConfig.isDebug()) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
            }
            // Any sign-in failure, including a user cancel, reaches the failure callback with the
            // exception message.
            onLoginFailedCallback(e.getMessage());
        }
    }

    private void oneTapLoginResult(Intent data) {
        try {
            // Throws ApiException when the dialog is closed or no credential can be read, and
            // control jumps to the status switch below.
            SignInCredential googleCredential = oneTapClient.getSignInCredentialFromIntent(data);
            String idToken = googleCredential.getGoogleIdToken();
            String username = googleCredential.getId();
            String password = googleCredential.getPassword();
            // These branches only log the credential type. Either way, yhLogin then gets getId()
            // and getGoogleIdToken(), and the token is null for a password credential.
            if (idToken != null) {
                Log.d(TAG, "Got ID token.");
            } else if (password != null) {
                Log.d(TAG, "Got password.");
            }
            yhLogin(googleCredential.getId(), googleCredential.getGoogleIdToken());
        } catch (ApiException e) {
            // The status code only picks the log message; every case, including CANCELED, still
            // reaches the failure callback below.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.CANCELED:
                    Log.d(TAG, "One-tap dialog was closed.");
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    Log.d(TAG, "One-tap encountered a network error.");
                    break;
                default:
                    Log.d(TAG, "Couldn't get credential from result."
                            + e.getLocalizedMessage());
                    break;
            }

            onLoginFailedCallback(e.getMessage());
        }
    }

    private void yhLogin(String accountID, String token) {
        // Gives the login one outcome from two paths: success with the Google id when the referrer
        // is unavailable, otherwise success with the backend's id.
        Log.d(TAG, "yhLogin: " + accountID);
        if (YHSDKReferrer.getInstance().notAvailable()) {
            // On this path success reports the raw Google account id, while the backend path
            // reports the server's account_id, so the id type depends on referrer availability.
            onLoginSucceedCallback(accountID);
            return;
        }

        // Starts from an empty JSON object so the request extra becomes {"auth_token": token}.
        JsonObject extData = new Gson().fromJson("{}", JsonObject.class);
        extData.addProperty("auth_token", token);
        YHSDKReferrer.getInstance().loginByThird(mActivity, CHANNEL_NAME, accountID, extData, new YHCallback() {
            @Override
            public void onSuccess(String loginRespStr) {
                // The backend response is expected to be a JSON object with a string field
                // "account_id", and that value becomes the logged-in id.
                JsonObject respBody = new Gson().fromJson(loginRespStr, JsonObject.class).getAsJsonObject();
                onLoginSucceedCallback(respBody.get("account_id").getAsString());
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // Backend errors pass only the message on; the error code is dropped.
                onLoginFailedCallback(errMessage);
            }
        });
    }

    @Override
    public int Priority() {
        return 999;
    }
}
