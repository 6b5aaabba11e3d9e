/*
 * Declares two permission name strings as constants, grouped in a nested permission class.
 */
package com.pelretor.meditation;

public final class Manifest {
	public static final class permission {
		public static final String READ="com.pelretor.meditation.provider.READ";
		public static final String SEND_NOTIFY="com.pelretor.meditation.SEND_NOTIFY";
	}
	
	
}
