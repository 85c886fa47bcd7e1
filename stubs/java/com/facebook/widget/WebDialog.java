// Stand-in for the Facebook SDK 3.x WebDialog: the feed and requests dialogs post for the Session's
// user to the stand-in's graph (the feed of "to" or the user, the apprequests of each "to") and
// answer the new post or request id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.internal.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class BuilderBase<CONCRETE extends BuilderBase<?>> {
        private final String action;
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        BuilderBase(String action, Session session, Bundle parameters) {
            this.action = action;
            this.session = session;
            this.parameters = parameters;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (CONCRETE) this;
        }

        public WebDialog build() {
            return new WebDialog(action, session, parameters, listener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            // The context is ignored in this stub, while the SDK's builder uses it to show the
            // dialog.
            super("feed", session, parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super("apprequests", session, parameters);
        }
    }

    private final String action;
    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(String action, Session session, Bundle parameters,
        OnCompleteListener listener) {
        this.action = action;
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // On an error the listener gets this empty Bundle, whereas the SDK's WebDialog
                // hands null values with the error.
                Bundle values = new Bundle();
                FacebookException error = null;
                try {
                    values = post();
                } catch (FacebookException e) {
                    error = e;
                } catch (JSONException e) {
                    error = new FacebookException(e.getMessage());
                }
                if (listener != null) {
                    listener.onComplete(values, error);
                }
            }
        });
    }

    private Bundle post() throws JSONException {
        if (session == null || !session.isOpened()) {
            throw new FacebookException("The " + action + " dialog needs an open session");
        }
        String user = Graph.user();
        JSONObject object = new JSONObject().put("from", new JSONObject().put("id", user));
        for (String key : parameters.keySet()) {
            if (!key.equals("to")) {
                object.put(key, parameters.getString(key));
            }
        }
        String to = parameters.getString("to");
        Bundle values = new Bundle();
        if (action.equals("feed")) {
            values.putString("post_id", Graph.create(object, "feed",
                Arrays.asList(to == null ? user : to)));
        } else {
            List<String> recipients = to == null ? new ArrayList<String>()
                : Arrays.asList(to.split("\\s*,\\s*"));
            values.putString("request", Graph.create(object, "apprequests", recipients));
            for (int i = 0; i < recipients.size(); i++) {
                values.putString("to[" + i + "]", recipients.get(i));
            }
        }
        return values;
    }
}
