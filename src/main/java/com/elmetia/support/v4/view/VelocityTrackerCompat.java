/*
 * Provides a per-pointer horizontal velocity call. The only strategy ignores the pointer id and
 * returns the tracker's overall X velocity, so every id gets the same value.
 */
package com.elmetia.support.v4.view;

import android.view.VelocityTracker;

public class VelocityTrackerCompat {
    interface VelocityTrackerImpl {
        public float getXVelocity(VelocityTracker tracker, int id);
    }

    static class VelocityTrackerBase implements VelocityTrackerImpl {
    	
        public float getXVelocity(VelocityTracker tracker, int id) {
            return tracker.getXVelocity();
        }
    }

    static final VelocityTrackerImpl IMPL = new VelocityTrackerBase();
 
    public static float getXVelocity(VelocityTracker tracker, int id) {
        return IMPL.getXVelocity(tracker, id);
    }
}
