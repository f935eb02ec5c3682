/*
 * Wakes and brightens the screen with a new wake lock, which is held for timeout milliseconds when
 * timeout is positive.
 */
package com.obmevik.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockEx  {

	public static void acquire(Context context, long timeout) {
	    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
	    		PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getClass().getName());

	    if( timeout > 0 ) {
	    	wl.acquire(timeout);
	    } else {
		    // Without a timeout the lock is released at once, leaving only the wakeup and the
		    // brief screen-on that ON_AFTER_RELEASE gives.
		    wl.acquire();
			if( wl.isHeld() ) wl.release();
	    }
	}
	
	public static void acquire(Context context) {
	    acquire(context, 0);
	}
}
