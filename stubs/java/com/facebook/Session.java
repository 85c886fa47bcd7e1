// Stand-in for the Facebook SDK 3.x Session and its login screen: opening signs in the user that the
// stand-in's graph names under "me" with the permissions asked, and tells the status callbacks.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession = null;

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final List<String> permissions = new CopyOnWriteArrayList<String>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile String userId = null;

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
        StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.open(callback, Collections.<String>emptyList(), SessionState.OPENED);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: the session was already opened");
        }
        open(openRequest.callback, openRequest.permissions, SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: the session is not open");
        }
        // The asked permissions are granted at once with no login screen, unlike the SDK, which
        // shows one where the user may decline them.
        open(null, newPermissionsRequest.permissions, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        userId = null;
        setState(SessionState.CLOSED, null);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** The user signed in, or null while the session is not open. */
    String getUserId() {
        return isOpened() ? userId : null;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void open(StatusCallback callback, final List<String> asked, final SessionState opened) {
        addCallback(callback);
        if (!isOpened()) {
            setState(SessionState.OPENING, null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String user = Graph.user();
                if (user == null) {
                    setState(SessionState.CLOSED_LOGIN_FAILED,
                        new FacebookException("No Facebook user to sign in"));
                    return;
                }
                userId = user;
                for (String permission : asked) {
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
                setState(opened, null);
            }
        });
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }
}
