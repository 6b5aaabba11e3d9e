/*
 * Lazily creates one instance per Singleton object under synchronization, always passing the
 * application context to createInstance.
 */
package com.quadelio.meditation;

import android.content.Context;

public abstract class Singleton<T> {

	private volatile T instance;

	public synchronized T getInstance(Context context) {
		if(instance == null) {
			instance = createInstance(context.getApplicationContext());
		}
		return instance;
	}
	
	protected abstract T createInstance(Context context);
	
}
