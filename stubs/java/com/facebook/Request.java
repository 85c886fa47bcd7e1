// Stand-in for the Facebook SDK 3.x Request: answered from the stand-in's in-memory graph
// (com.facebook.internal.Graph) for the Session's user, its callback run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.Graph;
import com.facebook.model.GraphObject;

import java.util.Collections;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
        Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static void executeGraphPathRequestAsync(Session session, String graphPath,
        Callback callback) {
        new Request(session, graphPath, null, HttpMethod.GET, callback).executeAsync();
    }

    public void executeAsync() {
        // Answers from the in-memory Graph on the main thread and returns nothing, unlike the SDK,
        // whose executeAsync returns a RequestAsyncTask and works off the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response;
                try {
                    response = new Response(new GraphObject(Graph.answer(
                        session == null ? null : session.getUserId(),
                        session == null ? Collections.<String>emptyList()
                            : session.getPermissions(),
                        graphPath, parameters, httpMethod)), null);
                } catch (FacebookException e) {
                    response = new Response(null, new FacebookRequestError(e.getMessage()));
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
