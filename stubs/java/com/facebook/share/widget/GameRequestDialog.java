// Stand-in for the Facebook SDK's GameRequestDialog: the signed-in user sends the request, which the
// stand-in's graph lists under each recipient's apprequests, and the dialog answers its new id.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.Graph;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRequestDialog {

    /**
     * This stub's Result has only the request id, while the SDK's also gives the request's
     * recipients.
     */
    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** The web dialog can always be shown. */
    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager,
        final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
            CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE, new CallbackManagerImpl.Callback() {
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (data.hasExtra("error")) {
                        callback.onError(new FacebookException(data.getStringExtra("error")));
                    } else {
                        callback.onSuccess(new Result(data.getStringExtra("request")));
                    }
                }
            });
    }

    /** Recipients may each hold several comma-separated ids, as the dialog's "to" does. */
    public void show(GameRequestContent content) {
        Intent data = new Intent();
        AccessToken token = AccessToken.getCurrentAccessToken();
        try {
            if (token == null || token.isExpired()) {
                throw new FacebookException("The game request dialog needs a signed-in user");
            }
            List<String> to = new ArrayList<String>();
            if (content.getRecipients() != null) {
                for (String recipients : content.getRecipients()) {
                    if (recipients != null && !recipients.trim().isEmpty()) {
                        to.addAll(Arrays.asList(recipients.trim().split("\\s*,\\s*")));
                    }
                }
            }
            JSONObject request = new JSONObject()
                .put("from", new JSONObject().put("id", token.getUserId()))
                .put("message", content.getMessage())
                .put("data", content.getData());
            data.putExtra("request", Graph.create(request, "apprequests", to));
        } catch (FacebookException | JSONException e) {
            data.putExtra("error", e.getMessage());
        }
        CallbackManagerImpl.answer(activity, CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE,
            Activity.RESULT_OK, data);
    }
}
