// Stand-in for the Facebook SDK's ProfileTracker: told of each change of the current Profile while it tracks.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {

    static final List<ProfileTracker> TRACKING = new CopyOnWriteArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }
}
