// Stand-in for the Facebook SDK's Profile: the signed-in user, as the graph holds it.
package com.facebook;

public final class Profile {

    private static Profile current = null;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Tells the tracking ProfileTrackers. */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        for (ProfileTracker tracker : ProfileTracker.TRACKING) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    @Override
    public String toString() {
        return "{Profile id:" + id + " name:" + name + "}";
    }
}
