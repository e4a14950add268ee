/*
 * Forwards PebbleKit nacks for one app UUID to Communicate.pebble_nack, which only logs the
 * transaction id.
 */
package com.cynelin.pebblecanvas.service;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;

import java.util.UUID;

public class NackReceiver extends PebbleKit.PebbleNackReceiver {

	public NackReceiver(UUID uuid) {
		super(uuid);
	}

	@Override
	public void receiveNack(Context context, int transactionId) {
		Communicate.pebble_nack(transactionId);
	}

}
