// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests in order, then its callbacks.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<Callback>();

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<GraphRequest>(requests);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void executeAsync() {
        // Runs all requests and callbacks on the main thread and returns nothing, unlike the SDK,
        // which returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (GraphRequest request : requests) {
                    GraphResponse response = request.execute();
                    if (request.callback != null) {
                        request.callback.onCompleted(response);
                    }
                }
                for (Callback callback : callbacks) {
                    callback.onBatchCompleted(GraphRequestBatch.this);
                }
            }
        });
    }
}
