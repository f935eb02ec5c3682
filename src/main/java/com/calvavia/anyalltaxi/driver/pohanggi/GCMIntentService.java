/*
 * Extends the GCM library's base service, which calls these hooks; the sender id is handed to the
 * superclass constructor. The registration id goes to the CalvaviaCustomer singleton, not
 * CalvaviaDriver.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCM callback service. Only registration has an effect here: the id is stored on CalvaviaCustomer.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Runs with whatever id the library delivers; nothing else is notified.
        CalvaviaCustomer.getInstance().setGcmRegistrationId(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String action = intent.getAction();
        boolean isReceive = ("com.google.android.c2dm.intent.RECEIVE").equals(action);
    }
}
