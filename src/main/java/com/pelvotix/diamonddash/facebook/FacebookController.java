/*
 * Drives Facebook SDK login and Graph API calls for the game and hands each result back through
 * FacebookJni callbacks, most of them tagged with the caller's callbackId. init must run first: it
 * stores the activity, creates the shared CallbackManager, registers the login callback and the
 * profile tracker, and after a short delay sets the state from any cached access token. Login asks
 * for read permissions first; a success without publish_actions then starts a publish-permission
 * login whose result returns to the same callback. Each request checks for an unexpired token, and
 * most also ask the current FacebookState whether API calls are allowed; otherwise the callback
 * fires at once with a failure or null. Activity results must be forwarded through
 * onActivityResult for login and dialog callbacks to fire.
 */
package com.pelvotix.diamonddash.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.facebook.states.FacebookState;
import com.pelvotix.diamonddash.facebook.states.FacebookStateInitializing;
import com.pelvotix.diamonddash.facebook.states.FacebookStateLoggingIn;
import com.pelvotix.diamonddash.facebook.states.FacebookStateNoSession;
import com.pelvotix.diamonddash.facebook.states.FacebookStateReady;
import com.pelvotix.diamonddash.facebook.states.FacebookStateRequestingPublishPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookController {

    /**
     * Sent as the "limit" parameter of both friend requests; it is a String because it goes into a
     * Bundle with putString.
     */
    public static String FB_REQUEST_LIMIT = "5000";
    /**
     * Set by init and used to start logins and show dialogs.
     */
    private Activity activity = null;

    private CallbackManager callbackManager = null;
    private ProfileTracker profileTracker = null;
    /**
     * Holds the latest profile reported by profileTracker.
     */
    private Profile currentProfile = null;

    /**
     * Null until init sets the initializing state; the request methods call canMakeApiRequests on
     * it, so they need init to have run.
     */
    private FacebookState facebookState = null;

    /**
     * Must run on a thread with a Looper, because the Handler below binds to the calling thread.
     * FacebookSdk.sdkInitialize runs before the CallbackManager and LoginManager are used.
     */
    public void init(String facebookAppId, final Activity mainActivity, Bundle savedInstanceState) {

        activity = mainActivity;

        setFacebookState(new FacebookStateInitializing());
        Log.v("FacebookController", "FacebookController.init: initialization");
        FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // This one callback serves every login started through LoginManager: the read login, the
        // friends re-request and the publish request.
        LoginManager.getInstance()
            .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.v("FacebookController", "FacebookController.OnSucess: " + loginResult.toString());

                    AccessToken token = loginResult.getAccessToken();
                    if (token != null) {
                        // The friends grant is reported on its own, before and apart from the
                        // publish check below.
                        if (loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                            FacebookJni.onFriendsPermissionsGrantedCallback();
                        }
                    }

                    // Login is reported as successful only once the token holds publish_actions.
                    // Otherwise a publish-permission login starts, and its result comes back
                    // through this same callback; declined there, it fails as a cancel does.
                    if (token != null && token.getPermissions()
                        .contains("publish_actions")) {
                        setFacebookState(new FacebookStateReady());
                        FacebookJni.onLoginCallback(true);
                    } else if (facebookState instanceof FacebookStateRequestingPublishPermissions) {
                        setFacebookState(new FacebookStateNoSession());
                        FacebookJni.onLoginCallback(false);
                    } else {
                        // Example: login grants public_profile and user_friends but not
                        // publish_actions, so the state becomes RequestingPublishPermissions and a
                        // publish login starts; if that success still lacks publish_actions, the
                        // branch above sets NoSession and reports false.
                        setFacebookState(new FacebookStateRequestingPublishPermissions());
                        List<String> permissionNeeds = Arrays.asList("publish_actions");
                        LoginManager.getInstance().logInWithPublishPermissions(mainActivity, permissionNeeds);
                    }
                    // profileTracker is assigned later in init, but this callback only runs after
                    // a login, by which time the tracker exists.
                    profileTracker.startTracking();
                }

                @Override
                public void onCancel() {
                    Log.v("FacebookController", "FacebookController.onCancel: cancelled");
                    // The state is reset before reporting the failure, so native code that checks
                    // the state sees NoSession.
                    DiamondDashMain.facebookController.setFacebookState(new FacebookStateNoSession());
                    FacebookJni.onLoginCallback(false);
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.v("FacebookController", "FacebookController.onError: " + exception
                        .getLocalizedMessage());
                    DiamondDashMain.facebookController.setFacebookState(new FacebookStateNoSession());
                    FacebookJni.onLoginCallback(false);
                    System.out.println(
                        "Error: RealFacebookController::RealFacebookController: canLogin = false");
                }
            });

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile,
                Profile currentProfile) {
                FacebookController.this.currentProfile = currentProfile;
            }
        };

        // Delay execution to give AccessToken a chance to load.
        Log.v("FacebookController", "1. AccessToken is " + AccessToken.getCurrentAccessToken());
        // A 100 ms delay before reading the cached token; with a token the state becomes Ready
        // without checking publish_actions, otherwise NoSession.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.v("FacebookController",
                    "2. AccessToken is " + AccessToken.getCurrentAccessToken());
                if (AccessToken.getCurrentAccessToken() != null) {

                    AccessToken.refreshCurrentAccessTokenAsync();
                    setFacebookState(new FacebookStateReady());
                    profileTracker.startTracking();
                } else {
                    setFacebookState(new FacebookStateNoSession());
                }
            }
        }, 100);
    }

    /**
     * Stores the new state before calling its onEnter, so code run from onEnter already sees it
     * through getFacebookState.
     */
    public void setFacebookState(FacebookState newState) {
        if (facebookState != null) {
        }
        facebookState = newState;
        newState.onEnter();
    }

    public FacebookState getFacebookState() {
        return this.facebookState;
    }

    /**
     * Asks only for read permissions; the outcome arrives in the login callback from init once
     * onActivityResult is forwarded.
     */
    public void login() {
        setFacebookState(new FacebookStateLoggingIn());
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(
            "public_profile",
            "user_friends"));
    }

    /**
     * Logs out and sets NoSession at once; the restart runs 1.5 s later on the Timer's background
     * thread, not the UI thread.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
        setFacebookState(new FacebookStateNoSession());

        Timer timer = new Timer();
        TimerTask restartTimerTask = new TimerTask() {
            public void run() {
                DiamondDashMain.restart();
            }
        };
        timer.schedule(restartTimerTask, 1500);
    }

    /**
     * Fetches the current user's profile fields. Only the session is checked here, not the state's
     * canMakeApiRequests. The callback gets the JSON as a string, or null when the session is
     * invalid or the response has no JSON.
     */
    public void requestMe(final int callbackId) {
        if (IsValidSession()) {
            GraphRequest graphRequest = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json, GraphResponse response) {
                        Log.v("FacebookController", "requestMe SUCCEEDED: " + response.toString());
                        if (json == null) {
                            FacebookJni.onMeCallback(callbackId, null);
                        } else {

                            // optString gives an empty string when "id" is missing, so the ad
                            // controller is only given a real id.
                            String facebookId = json.optString("id");
                            if (!facebookId.isEmpty()) {
                                DiamondDashMain.advertisementController.setFacebookId(facebookId);
                            }

                            FacebookJni.onMeCallback(callbackId, json.toString());
                        }
                    }
                }
            );
            Bundle parameters = new Bundle();
            parameters.putString("fields",
                "id, name, first_name, last_name, gender, location, locale, picture, installed");
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        } else {
            Log.v("FacebookController", "FacebookController.requestMe PREREQUISITES INVALID");
            FacebookJni.onMeCallback(callbackId, null);
        }

    }

    /**
     * True only when a current token exists and lists user_friends.
     */
    public boolean hasFriendsPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getPermissions().contains("user_friends");
        }
        return false;
    }

    /**
     * Does nothing without a current token. The result comes through the shared login callback,
     * which also runs the publish-permission checks.
     */
    public void reRequestFriendsPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_friends"));
        }
    }

    /**
     * Chains two requests: the user's friends, then, from inside the first callback, the invitable
     * friends. The callback gets both lists joined, friends first. A null first list or a missing
     * second response or data array gives null, and a join failure gives only the first list.
     */
    public void requestFriends(final int callbackId) {
        if (IsValidSession() && facebookState.canMakeApiRequests()) {
            GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonFriendsArray, GraphResponse response) {

                        if (jsonFriendsArray == null) {
                            FacebookJni.onFriendsCallback(callbackId, null);
                        } else {
                            // Parameters for the second request; unlike the first it does not ask
                            // for "installed".
                            Bundle parameters = new Bundle();
                            parameters.putString("fields",
                                "id, name, last_name, first_name, picture");
                            parameters.putString("limit", FB_REQUEST_LIMIT);

                            GraphRequest invitableFriendsRequest = GraphRequest.newGraphPathRequest(
                                AccessToken.getCurrentAccessToken(),
                                "me/invitable_friends",
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {

                                        if (response == null
                                            || response.getJSONObject() == null) {
                                            FacebookJni.onFriendsCallback(callbackId, null);
                                        } else {
                                            JSONArray jsonInvitableFriendsArray
                                                = response.getJSONObject().optJSONArray("data");

                                            if (jsonInvitableFriendsArray == null) {
                                                FacebookJni.onFriendsCallback(callbackId, null);
                                            } else {

                                                JSONArray jsonAllFriends;
                                                try {
                                                    // With two friends and three invitable friends the
                                                    // result holds five entries, the two friends first.
                                                    jsonAllFriends
                                                        = concatArray(jsonFriendsArray,
                                                                jsonInvitableFriendsArray
                                                        );
                                                } catch (JSONException e) {
                                                    e.printStackTrace();

                                                    FacebookJni.onFriendsCallback(callbackId,
                                                        jsonFriendsArray.toString()
                                                    );
                                                    return;
                                                }

                                                FacebookJni.onFriendsCallback(callbackId,
                                                    (jsonAllFriends != null) ? jsonAllFriends
                                                        .toString() : null
                                                );
                                            }

                                        }
                                    }
                                }
                            );
                            invitableFriendsRequest.setParameters(parameters);
                            invitableFriendsRequest.executeAsync();
                        }
                    }
                }
            );
            Bundle parameters = new Bundle();
            parameters.putString("fields",
                "id, name, last_name, first_name, picture, installed");
            parameters.putString("limit", FB_REQUEST_LIMIT);
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        } else {
            FacebookJni.onFriendsCallback(callbackId, null);
        }

    }

    /**
     * Fetches the user's app requests and passes the response's "data" array as a string; a
     * missing response or JSON object gives null.
     */
    public void requestAppRequests(final int callbackId) {
        if (IsValidSession() && facebookState.canMakeApiRequests()) {
            Bundle parameters = new Bundle();
            parameters.putString("fields",
                "id, data, from, to, message, application, created_time, action_type");
            GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/apprequests",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        if (response == null || response.getJSONObject() == null) {
                            FacebookJni.onAppRequestsCallback(callbackId, null);
                        } else {
                            JSONArray jsonAppRequestsArray
                                = response.getJSONObject().optJSONArray("data");

                            FacebookJni.onAppRequestsCallback(callbackId,
                                jsonAppRequestsArray.toString()
                            );
                        }
                    }
                }
            );
            graphRequest.executeAsync();
        } else {
            FacebookJni.onAppRequestsCallback(callbackId, null);
        }
    }

    /**
     * Shows a game request dialog addressed to the single recipient in "to". The dialog callback
     * is registered on the shared CallbackManager, so its result depends on onActivityResult being
     * forwarded; success passes the new request id.
     */
    public void sendRequest(
        final int callbackId,
        String to,
        String messageString,
        String dataString
    ) {
        if (IsValidSession() && facebookState.canMakeApiRequests() && GameRequestDialog.canShow()) {
            GameRequestDialog dialog = new GameRequestDialog(this.activity);

            dialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onCancel() {
                        FacebookJni.onSendAppRequestCallback(callbackId, false, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        FacebookJni.onSendAppRequestCallback(callbackId, false, null);
                    }

                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        FacebookJni.onSendAppRequestCallback(callbackId, true,
                            result.getRequestId());
                    }
                });

            GameRequestContent content = new GameRequestContent.Builder()
                .setRecipients(Arrays.asList(to))
                .setMessage(messageString)
                .setData(dataString)
                .build();

            dialog.show(content);
        } else {
            FacebookJni.onSendAppRequestCallback(callbackId, false, null);
        }
    }

    /**
     * Deletes each listed request in one batch. The native callback gets the original id string
     * and true once the batch completes; the precondition failure path gives null and false.
     */
    public void deleteRequests(final String requestIds) {
        Log.v("FacebookController", "FacebookController.deleteRequests: " + requestIds);
        if (IsValidSession() && facebookState.canMakeApiRequests()) {
            // Splits on commas and trims the spaces beside them, so "1, 2 ,3" becomes "1", "2" and
            // "3".
            List<String> idsArray = Arrays.asList(requestIds.split("\\s*,\\s*"));
            List<GraphRequest> graphRequestsArray = new ArrayList<GraphRequest>(idsArray.size());
            for (String idString : idsArray) {

                GraphRequest graphRequest
                    = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
                        idString,
                        new GraphRequest.Callback() {
                            // Per-request results are ignored; only the batch callback reports
                            // back.
                            public void onCompleted(GraphResponse response) {

                            }
                        }
                    );
                graphRequestsArray.add(graphRequest);
            }
            
            GraphRequestBatch batch = new GraphRequestBatch(graphRequestsArray);
            GraphRequestBatch.Callback callback = new GraphRequestBatch.Callback() {
                // Runs once after every request in the batch has finished, and reports true
                // without reading the individual responses.
                public void onBatchCompleted(GraphRequestBatch batch) {
                    FacebookJni.onDeleteRequestsCallback(requestIds, true);
                }
            };

            batch.addCallback(callback);
            batch.executeAsync();
        } else {
            FacebookJni.onDeleteRequestsCallback(null, false);
        }
    }

    /**
     * Requests the listed profile fields for the ids in userIds through the "ids" parameter on an
     * empty graph path, and passes the whole response object as a string, or null when there is no
     * response or JSON.
     */
    public void requestPlayersInformation(final int callbackId, String userIds) {

        if (IsValidSession() && facebookState.canMakeApiRequests()) {
            GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        String informationJSONString = null;
                        if (response != null && response.getJSONObject() != null) {
                            informationJSONString = response.getJSONObject().toString();
                        }
                        FacebookJni.onPlayersInformationCallback(callbackId, informationJSONString);
                    }
                }
            );
            Bundle parameters = new Bundle();
            parameters.putString("fields",
                "id, name, first_name, last_name, gender, location, locale, picture, installed");
            parameters.putString("ids", userIds);
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        } else {
            FacebookJni.onPlayersInformationCallback(callbackId, null);
        }

    }

    /**
     * Parses messageString as a JSON object and maps its keys onto feed share content shown in a
     * feed dialog. A JSON parse failure or a failed precondition reports false at once; otherwise
     * the dialog's outcome is reported.
     */
    public void post(final int callbackId, String messageString) {
        Log.v("FacebookController",
            "FacebookController.post: " + callbackId + " json " + messageString);
        if (IsValidSession() && facebookState.canMakeApiRequests()) {
            try {
                // Example: {"LinkName":"Play","Caption":"Hi"} sets only the link name and caption;
                // every other key is absent, so those builder fields are given null.
                JSONObject messageJSON = (JSONObject) new JSONTokener(messageString).nextValue();

                ShareFeedContent.Builder b = new ShareFeedContent.Builder();

                b.setToId(retrievePropertyFromJSON("UserIDOfWallToPostOn", messageJSON));

                b.setMediaSource(retrievePropertyFromJSON("PictureURL", messageJSON));
                b.setLink(retrievePropertyFromJSON("LinkURL", messageJSON));

                b.setLinkDescription(retrievePropertyFromJSON("Description", messageJSON));
                b.setLinkName(retrievePropertyFromJSON("LinkName", messageJSON));
                b.setLinkCaption(retrievePropertyFromJSON("Caption", messageJSON));

                ShareFeedContent feedContent = b.build();

                ShareDialog feeddialog = new ShareDialog(this.activity);
                feeddialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<Sharer.Result>() {

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            FacebookJni.onPostCallback(callbackId, true);
                        }

                        @Override
                        public void onCancel() {
                            FacebookJni.onPostCallback(callbackId, false);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            FacebookJni.onPostCallback(callbackId, false);
                        }
                    }
                );

                feeddialog.show(feedContent, ShareDialog.Mode.FEED);

            } catch (JSONException ex) {
                ex.printStackTrace();
                FacebookJni.onPostCallback(callbackId, false);
            }
        } else {
            FacebookJni.onPostCallback(callbackId, false);
        }

    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Stops the profile tracker started after login or by init's delayed token check.
     */
    public void onDestroy() {
        profileTracker.stopTracking();
    }

    /**
     * Must be called from the activity's own onActivityResult, or login, request and share
     * callbacks never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns null when the key is absent, so absent keys leave the matching content field null.
     */
    private String retrievePropertyFromJSON(String key, JSONObject inputJson)
        throws JSONException {
        if (inputJson.has(key)) {
            return inputJson.getString(key);
        }
        return null;
    }

    /**
     * A session counts as valid when a current token exists and has not expired.
     */
    private boolean IsValidSession() {
        return AccessToken.getCurrentAccessToken() != null &&
            !AccessToken.getCurrentAccessToken().isExpired();
    }

     /**
      * Copies every element of each array into a new array in argument order; empty arrays add
      * nothing, and the result is never null.
      */
     private JSONArray concatArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }
}
