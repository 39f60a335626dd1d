/*
 * Wraps a call to service_restart's runNotify for the held activity in a Runnable, so the call can
 * be posted or scheduled.
 */
package com.quadenix.andutils;

import android.app.Activity;

public class DevNotifyRunnable implements Runnable {

    private Activity _activity;

    public DevNotifyRunnable(Activity activity) {
        this._activity = activity;
    }

    @Override
    public void run() {
        new service_restart().runNotify(_activity);
    }
}
