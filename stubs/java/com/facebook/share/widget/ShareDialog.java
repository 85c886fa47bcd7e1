// Stand-in for the Facebook SDK's ShareDialog: the signed-in user posts the feed content, which the
// stand-in's graph lists under the target's feed, and the dialog answers the new post's id.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.Graph;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog {

    /**
     * Only FEED exists here, whereas the SDK's Mode also has AUTOMATIC, NATIVE and WEB.
     */
    public enum Mode {
        FEED
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager,
        final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
            CallbackManagerImpl.SHARE_REQUEST_CODE, new CallbackManagerImpl.Callback() {
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (data.hasExtra("error")) {
                        callback.onError(new FacebookException(data.getStringExtra("error")));
                    } else {
                        callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                    }
                }
            });
    }

    /** Without a toId the post goes on the user's own feed. */
    public void show(ShareFeedContent content, Mode mode) {
        // The mode argument is ignored in this stub; the SDK's dialog uses it to choose how the
        // dialog is shown.
        Intent data = new Intent();
        AccessToken token = AccessToken.getCurrentAccessToken();
        try {
            if (token == null || token.isExpired()) {
                throw new FacebookException("The share dialog needs a signed-in user");
            }
            String to = content.getToId() == null ? token.getUserId() : content.getToId();
            JSONObject post = new JSONObject()
                .put("from", new JSONObject().put("id", token.getUserId()))
                .put("link", content.getLink())
                .put("name", content.getLinkName())
                .put("caption", content.getLinkCaption())
                .put("description", content.getLinkDescription())
                .put("picture", content.getMediaSource());
            data.putExtra("post_id", Graph.create(post, "feed", Collections.singletonList(to)));
        } catch (FacebookException | JSONException e) {
            data.putExtra("error", e.getMessage());
        }
        CallbackManagerImpl.answer(activity, CallbackManagerImpl.SHARE_REQUEST_CODE,
            Activity.RESULT_OK, data);
    }
}
