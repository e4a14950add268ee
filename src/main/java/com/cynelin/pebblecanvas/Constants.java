package com.cynelin.pebblecanvas;

/**
 * Broadcast actions of the Pebble app, as PebbleKit names them.
 */
public class Constants {
	public static final String INTENT_APP_NACK = com.getpebble.android.kit.Constants.INTENT_APP_NACK;
	public static final String INTENT_PEBBLE_CONNECTED = com.getpebble.android.kit.Constants.INTENT_PEBBLE_CONNECTED;
	public static final String INTENT_PEBBLE_DISCONNECTED = com.getpebble.android.kit.Constants.INTENT_PEBBLE_DISCONNECTED;
	public static final String INTENT_APP_RECEIVE = com.getpebble.android.kit.Constants.INTENT_APP_RECEIVE;
}
