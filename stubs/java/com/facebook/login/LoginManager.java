// Stand-in for the Facebook SDK's LoginManager and its login screen: the user that the stand-in's
// graph names under "me" grants the permissions asked, less those a test lists as declined; a test may
// queue a cancel or an error instead.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * How the login screen answers the next logins, in order: a FacebookOperationCanceledException
     * cancels, any other FacebookException fails with it. A login with nothing queued is granted.
     */
    public static final Queue<FacebookException> NEXT_ANSWERS = new LinkedList<FacebookException>();

    /** Permissions the user declines on the login screen: a login grants only the others. */
    public static final Set<String> DECLINED = new HashSet<String>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager,
        final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
            CallbackManagerImpl.LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (data.hasExtra("error")) {
                        callback.onError(new FacebookException(data.getStringExtra("error")));
                    } else {
                        callback.onSuccess(finishLogin(data.getStringExtra("user_id"),
                            data.getStringArrayListExtra("permissions")));
                    }
                }
            });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        FacebookException answer;
        synchronized (NEXT_ANSWERS) {
            answer = NEXT_ANSWERS.poll();
        }
        String user = Graph.user();
        Intent data = new Intent();
        if (answer == null && user == null) {
            answer = new FacebookException("No Facebook user to sign in");
        }
        if (answer instanceof FacebookOperationCanceledException) {
            CallbackManagerImpl.answer(activity, CallbackManagerImpl.LOGIN_REQUEST_CODE,
                Activity.RESULT_CANCELED, data);
            return;
        }
        if (answer != null) {
            data.putExtra("error", answer.getMessage());
        } else {
            data.putExtra("user_id", user);
            ArrayList<String> granted = new ArrayList<String>(permissions);
            granted.removeAll(DECLINED);
            data.putStringArrayListExtra("permissions", granted);
        }
        CallbackManagerImpl.answer(activity, CallbackManagerImpl.LOGIN_REQUEST_CODE,
            Activity.RESULT_OK, data);
    }

    /** The new token keeps what the same user granted before; the profile follows from the graph. */
    private LoginResult finishLogin(final String userId, Collection<String> permissions) {
        AccessToken old = AccessToken.getCurrentAccessToken();
        Set<String> granted = new HashSet<String>(permissions);
        Set<String> recentlyGranted = new HashSet<String>(permissions);
        if (old != null && old.getUserId().equals(userId)) {
            granted.addAll(old.getPermissions());
            recentlyGranted.removeAll(old.getPermissions());
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, granted,
            new Date(System.currentTimeMillis() + AccessToken.LIFETIME_MILLIS));
        AccessToken.setCurrentAccessToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String name = Graph.data.optJSONObject(userId) == null ? null
                    : Graph.data.optJSONObject(userId).optString("name", null);
                Profile.setCurrentProfile(new Profile(userId, name));
            }
        });
        return new LoginResult(token, recentlyGranted);
    }
}
