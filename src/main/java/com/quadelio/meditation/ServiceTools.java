/*
 * Tells whether a service of the given class from this app's package is running. It scans every
 * running service the ActivityManager reports, with the limit set to Integer.MAX_VALUE, and
 * matches both the package name and the class name.
 */
package com.quadelio.meditation;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    boolean isServiceFound = false;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	      if (service.service.getPackageName().equals(context.getApplicationContext().getPackageName())) {
	        if (service.service.getClassName().equals(serviceClass.getName())) {
	          isServiceFound = true;
	        }
	      }
	    }
	    return isServiceFound;
	}
	
}
