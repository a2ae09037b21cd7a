package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location (a host program on the phone): the settings of a
 * location request, the priority (which decides the providers asked) and the update interval.
 */
public class LocationRequest {

    /** Most accurate fixes: satellite and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The default priority (balanced power and accuracy): the network provider. */
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any int is kept here; Play services rejects a priority outside its constants with
     * IllegalArgumentException.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
