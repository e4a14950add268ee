/*
 * Builds keyed PebbleDictionary messages for the watch, sends them one at a time and reacts to
 * what the watch sends back. Callers start a message with message_init, add strings with
 * message_add under a 124-byte size estimate, and close it with message_flush, which queues the
 * dictionary. Only the head of the queue is ever in flight: an "ACK" from the watch, routed
 * through receive_data, removes it and sends the next one, while a 15-second timer clears
 * everything if no reply comes. receive_data also compares the watch's screen hash with the active
 * screen and then sends either full layer definitions or only the values. All state is static and
 * shared by every caller.
 */
package com.cynelin.pebblecanvas.service;

import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerBackground;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.TimeDate;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class Communicate {
	
	private static final String TAG = Communicate.class.getSimpleName();
	private static final String ANALYTICS_CAT = "comms";
	public static PebbleKit.FirmwareVersionInfo current_fw;
	/**
	 * Set by the timeout runnable and cleared on any received data; ack() checks it to drop the
	 * queue instead of sending the next message.
	 */
	public static boolean timed_out = false;
	/**
	 * Starts true until init reads the real state; every send path returns early with a status
	 * message while it is false.
	 */
	public static boolean is_pebble_connected = true;
	public static String current_pebble_android_app_ver = "";
	/**
	 * When set, the next send_message forces all dynamic values and then resets it.
	 */
	public static boolean just_connected = false;
	/**
	 * Cached by get_current_fw; send_message refuses to send while it is false.
	 */
	private static boolean current_v2_firmware_app_are_ok = false;
	/**
	 * The head is the message awaiting an ack; it stays queued until ack() polls it, so resend()
	 * can send it again.
	 */
	private static Queue<PebbleDictionary> msg_queue = new LinkedList<PebbleDictionary>(); 
	/**
	 * True while a message awaits an ack; send_message_to_pebble then only queues.
	 */
	private static boolean pending = false;
	/**
	 * Set when layer definitions are queued, cleared when the queue drains or is cleared;
	 * receive_data skips the hash check while it is set.
	 */
	private static boolean sending_defs = false;
	/**
	 * Marks that no key has been added to the current message yet.
	 */
	private static final int NOKEY = -1;
	// format of message building variables
	private static PebbleDictionary msgdata;
	/**
	 * Strings added under currentkey, joined with no separator until the key changes or a flush
	 * stores them.
	 */
	private static StringBuilder msgbuffer;
	private static int currentkey;
	/**
	 * Estimated bytes used by the message being built; each message starts at 10.
	 */
	private static int currentsize;

	private static long time_sent_millis;
	private static Handler handler_use_via_fn;
	/**
	 * Posted 15000 ms after each send and removed on each ack, so it runs only when no ack arrives
	 * in time; it drops everything queued.
	 */
	private static Runnable handlerRunnable = new Runnable() {
		@Override
    	public void run() {
			App.log(TAG, "pebble message timed out (15000 ms)");
			Analytics.event(ANALYTICS_CAT, "timed_out", null, null);
    		Status.update_status(R.string.pebble_timeout);
    		clear_queue();
    		timed_out = true;
    		Crashlytics.setBool("timed_out", true);
    	}
    };
	
	/**
	 * Exceptions from the connection check are only logged, so the firmware lookup below still
	 * runs.
	 */
	public static void init() {
    	try {
    		is_pebble_connected = PebbleKit.isWatchConnected(App.appContext);
    		App.log(TAG, "init is_pebble_connected = " + is_pebble_connected);
    		Crashlytics.setBool("is_pebble_connected", is_pebble_connected);
    	} catch (SecurityException e) {
    		App.exception(TAG, e);
    	} catch (NullPointerException e) {
    		App.exception(TAG, e);
    	}
    	get_current_fw();
	}
	
	/**
	 * The Handler is created lazily on the calling thread's Looper; if construction throws, the
	 * call is skipped.
	 */
	private static void handler_remove_callbacks(Runnable r) {
		if (handler_use_via_fn == null) {
			try {
				handler_use_via_fn = new Handler();
			} catch (Exception e) {
				App.exception(TAG, e);
			}
		}
		if (handler_use_via_fn != null) {
			handler_use_via_fn.removeCallbacks(r);
		}
	}

	private static void handler_post_delayed(Runnable r, int millis) {
		if (handler_use_via_fn == null) {
			try {
				handler_use_via_fn = new Handler();
			} catch (Exception e) {
				App.exception(TAG, e);
			}
		}
		if (handler_use_via_fn != null) {
			handler_use_via_fn.postDelayed(r, millis);
		}
	}

	/**
	 * If the lookup throws, current_fw keeps its earlier value; the compatibility flag is
	 * recomputed either way.
	 */
	public static void get_current_fw() {
		try {
    		current_fw = PebbleKit.getWatchFWVersion(App.appContext);
    		if (current_fw != null) {
    			String fw_string = new StringBuilder()
    			.append(current_fw.getMajor())
    			.append(" / ")
    			.append(current_fw.getMinor())
    			.append(" / ")
    			.append(current_fw.getPoint())
    			.append(" / ")
    			.append(current_fw.getTag())
    			.toString();
    			App.log(TAG, "firmware ver: " + fw_string);
        		Crashlytics.setString("current_fw", fw_string);
    		}
    	} catch (Exception e) {
    		App.exception(TAG, e);
    	}
    	current_v2_firmware_app_are_ok = set_current_v2_firmware_app_are_ok();
	}

	/**
	 * True only for major version 2 or above whose tag is none of the listed betas; a major
	 * version of 2 with tag "v2.0-BETA6" gives false.
	 */
	public static boolean set_current_v2_firmware_app_are_ok() {
	return (current_fw != null && current_fw.getMajor() >= 2 && 
    			!current_fw.getTag().equals("v2.0-BETA1") &&
    			!current_fw.getTag().equals("v2.0-BETA2") &&
    			!current_fw.getTag().equals("v2.0-BETA3") &&
    			!current_fw.getTag().equals("v2.0-BETA4") &&
    			!current_fw.getTag().equals("v2.0-BETA5") &&
    			!current_fw.getTag().equals("v2.0-BETA6")
    			);
	}

	public static void send_start() {
    	App.log(TAG, "send_start()");
		PebbleKit.startAppOnPebble(App.appContext, C.MY_UUID);
    }

	/**
	 * Must run before message_add, since it creates the dictionary and buffer that message_add
	 * writes into.
	 */
	private static void message_init() {
		msgdata = new PebbleDictionary();
		msgbuffer = new StringBuilder();
		currentsize = 10;
		currentkey = NOKEY;
	}

	/**
	 * Example: key 100 with a 20-byte string on a fresh message costs 20 (the first key adds
	 * nothing), so the size goes 10 to 30. Then key 50 with 10 bytes costs 10 + 9 = 19, so the
	 * size reaches 49, and "…;" is stored under 100. Strings under the same key are concatenated,
	 * so callers append their own ";".
	 */
	private static void message_add(int key, String msg) {
		int thissize = LayerText.string_length_inc_utf(msg);
		// the first key of a message adds no extra key overhead
		if (key != currentkey) {
			if (currentkey == NOKEY) {
				currentkey = key;
			} else {
				thissize += 9;
			}
		}
		int newsize = currentsize + thissize;
		// If the budget is exceeded, an empty buffer means the string alone is too big and it is
		// dropped; otherwise the current message is sent first.
		if (newsize > 124) {
			App.log(TAG, " newsize (" + newsize + ") > C.PEBBLE_MSG_SIZE (124)");
			if (msgbuffer.length() == 0) {
				App.log(TAG, " too big to fit in message buffer; BUT buffer is empty! msg = '" + msg + "'");
				return;
			} else { // flush
				message_flush();
				// Too large even for the fresh message: dropped as well.
				if (currentsize + thissize > 124)
					return;
			}
		}
		// After a flush the buffer is empty, so nothing is stored here even when the key changes.
		if (key != currentkey && msgbuffer.length() > 0) {
			// we're onto a new key, so chuck in buffer
			msgdata.addString(currentkey, msgbuffer + ";");
			msgbuffer = new StringBuilder();
		}
		msgbuffer.append(msg);
		currentsize += thissize;
		currentkey = key;
	}

	/**
	 * Stores the buffer under currentkey with a ";" terminator, queues the dictionary only if it
	 * holds something, then starts a fresh one at size 10.
	 */
	private static void message_flush() {
		if (currentkey != NOKEY && msgbuffer.length() > 0) {
			msgdata.addString(currentkey, msgbuffer + ";");
		}
		if (msgdata.size() > 0) {
			send_message_to_pebble();
		}
		msgdata = new PebbleDictionary();
		msgbuffer = new StringBuilder();
		currentsize = 10;
	}

	/**
	 * Logs an estimated size per tuple: 8 plus the UTF length for strings and 7 plus the length
	 * for byte arrays, with the running total starting at 1.
	 */
	public static void dump_dict(PebbleDictionary dict) {
		int running = 1;
		if (dict.size() == 0) {
			App.log(TAG, " [empty dict]");
		}
		for (PebbleTuple t : dict) {
			int key_overhead = 0;
			int content_size = 0;
			if (t.value instanceof String) {
				content_size = LayerText.string_length_inc_utf(t.value.toString());
				key_overhead = 8;
			} else if (t.value instanceof byte[]) {
				content_size = t.length;
				key_overhead = 7;
			}
			int key_size = key_overhead + content_size;
			running += key_size;
    		App.log(TAG, " " + t.key + " / " + t.value + " (" + key_overhead + " + " + content_size + " = " + key_size + ") running = " + running);
    	}
	}

	/**
	 * PebbleKit's own transaction nacks are only logged; flow control relies on the "NACK" string
	 * handled in receive_data.
	 */
	public static void pebble_nack(int transaction) {
		App.log(TAG, "receiveNack: " + transaction);
	}

	public static void pebble_ack(int transaction) {
		App.log(TAG, "receiveAck: " + transaction);
	}

    private static void start_timer() {
    	// Recorded so ack() can log the round-trip delay.
    	time_sent_millis = System.currentTimeMillis();
    }

	/**
	 * The queue holds this same dictionary object, so callers must replace msgdata afterwards, as
	 * message_flush and the image loop do.
	 */
	private static void send_message_to_pebble() {
		msg_queue.add(msgdata);
		App.log(TAG, "send queue length = " + msg_queue.size());
		if (pending) return;
		PebbleDictionary dict = msg_queue.peek();
        if (dict == null) return;
        // otherwise send
        dump_dict(dict);
        PebbleKit.sendDataToPebble(App.appContext, C.MY_UUID, dict);
        start_timer();
        // Removing the runnable before posting keeps only one timeout pending.
        handler_remove_callbacks(handlerRunnable);
    	handler_post_delayed(handlerRunnable, 15000);
        pending = true;
	}

	/**
	 * Example: a message sent at 1000 ms and acked at 3500 ms logs a delay of 2.5 s.
	 */
	public static void ack() {
		msg_queue.poll();
		long time_received_millis = System.currentTimeMillis();
		float msg_delay = (time_received_millis - time_sent_millis) / 1000f;
		App.log(TAG, "ack received queue length = " + msg_queue.size() + " delay = " + msg_delay + "s");
		// If the timeout already fired, the remaining queue is discarded rather than continued.
		if (timed_out) {
			App.log(TAG, "ack after timeout");
			clear_queue();
		} else {
			handler_remove_callbacks(handlerRunnable);
	        if (msg_queue.size() > 0) {
	            PebbleDictionary dict = msg_queue.peek();
	            dump_dict(dict);
	            start_timer();
	            PebbleKit.sendDataToPebble(App.appContext, C.MY_UUID, dict);
	            handler_post_delayed(handlerRunnable, 15000);
	        } else {
	            // The queue is empty, so the next send goes out immediately; when definitions were
	            // being sent, this is where "screen sent" is reported.
	            pending = false;
		    	if (sending_defs) {
		    		Status.update_status(R.string.screen_sent);
		    		Analytics.event(ANALYTICS_CAT, "defs_sent_fin", null, null);
		    		sending_defs = false;
		    	}
	        }
		}
    	timed_out = false;
    	Crashlytics.setBool("timed_out", false);
	}
	
	/**
	 * A rejection discards every queued message, not just the head.
	 */
	public static void nack() {
		Status.update_status(R.string.pebble_rejected);
		Analytics.event(ANALYTICS_CAT, "nack", null, null);
		clear_queue();
	}

	/**
	 * Sends the head again without removing it and restarts the timer; pending stays set.
	 */
	private static void resend() { // watch sends resend if app is busy
		App.log(TAG, "resend received (peb app busy)");
		Analytics.event(ANALYTICS_CAT, "resend", null, null);
		PebbleDictionary dict = msg_queue.peek();
        if (dict == null) return;
        dump_dict(dict);
        PebbleKit.sendDataToPebble(App.appContext, C.MY_UUID, dict);
    	handler_remove_callbacks(handlerRunnable);
    	handler_post_delayed(handlerRunnable, 15000);
	}
	
	/**
	 * Also cancels the timeout, so stale timers cannot clear later sends.
	 */
	private static void clear_queue() {
		App.log(TAG, "clear queue");
		msg_queue.clear();
		pending = false;
		sending_defs = false;
		handler_remove_callbacks(handlerRunnable);
	}
	
	public static void send_ping() {
		App.log(TAG, "send_ping");
		
		// A hash of 0 is sent under key 102 when there is no active screen.
		if (!is_pebble_connected) {
			Status.update_status(R.string.pebble_not_connected);
			return;
		}
		
		message_init();
		int hash = 0;
		if (Data.get_active_screen() != null) {
			hash = Data.get_active_screen().hashCode();
		}		
		message_add(102, String.valueOf(hash));
		message_flush();
	}

	public static void send_text_time_lang_def(String[] numbers, String[] tens, int lang_index) {
		
		App.log(TAG, "send_text_time_lang_def");
    	if (!is_pebble_connected) {
    		Status.update_status(R.string.pebble_not_connected);
    		return;
    	}
		
    	// Skips the call if a language definition (key 53 or 54) is already queued, so repeated
    	// requests don't stack up.
    	for (PebbleDictionary d : msg_queue) {
    		if (d.contains(53) || d.contains(54)) {
    			App.log(TAG, ".. already in queue; skip");
    			return;
    		}
    	}
    	
		message_init();
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		// Numbers are comma-joined into one message; tens and the language index go in a second
		// one. A joined string over the size budget is dropped by message_add.
		for (String s : numbers) {
			if (first) {
				first = false;
			} else {
				buf.append(",");
			}
			buf.append(LayerText.clean_string(s, 50));
		}
		message_add(53, buf.toString());
		message_flush();
		
		message_init();
		buf = new StringBuffer();
		first = true;
		for (String s : tens) {
			if (first) {
				first = false;
			} else {
				buf.append(",");
			}
			buf.append(s);
		}
		message_add(54, buf.toString());
		message_add(55, String.valueOf(lang_index));
		message_flush();
	}

	private static void send_message_vals_only(boolean forceDynamicVals) {
		send_message(false, false, forceDynamicVals);
	}
	
	public static void send_message_vals_only() {
		send_message(false, false, false);
	}
	
	/**
	 * The build order is: definitions under key 100 (if sendDefs), dynamic values under 50,
	 * dynamic sizes under 52, a flush, image chunks under 51, and finally the hash under 101. It
	 * runs only with an active screen, a connected watch, compatible firmware and watchapp 3.2 or
	 * later.
	 */
	private static void send_message(boolean sendDefs, boolean clearQueue, boolean forceDynamicVals) {
		App.log(TAG, "send_message: send_defs = " + sendDefs + " force_dynamic_vals = " + forceDynamicVals);
		App.assert_thread(TAG, true, "send_message");
		App.assert_data_inited(TAG, "send_message");
		if (Data.get_active_screen() == null) {
			App.log(TAG, " Data.active_screen null");
			return;
		}
    	if (!is_pebble_connected) {
    		Status.update_status(R.string.pebble_not_connected);
    		return;
    	}
    	if (!current_v2_firmware_app_are_ok) {
    		Status.update_status(R.string.install_latest_firmware_and_app);
    		return;
    	}
    	if (Settings.current_watchapp_version < 3.2f) {
    		Status.update_status(R.string.install_latest_watchapp);
    		return;
    	}
    	
    	message_init();
    	boolean content = false;
    	int hash = 0;
    	// Shared with Data while the message is built and reset to false at the end.
    	Data.force_update_all_dynamic = forceDynamicVals;
    	if (just_connected) {
    		App.log(TAG, "just_connected: force_update_all_dynamic = true");
    		Data.force_update_all_dynamic = true;
    		just_connected = false;
    	}
    	
    	if (sendDefs) {
    		// Dropped before the new definitions are queued, so they don't wait behind stale
    		// messages.
    		if (clearQueue) clear_queue();
    		hash = Data.get_active_screen().hashCode();
    		Receiver.set_receiver_status();
    		if (PebbleService.pebble_service != null) {
        		PebbleService.pebble_service.post_next_service_callback();
    		}
    		App.log(TAG, "sending def active screen '" + Data.get_active_screen().getName() + "' hash: " + hash);
    		Analytics.event(ANALYTICS_CAT, "send_defs", Data.get_active_screen().getName(), null);
    		int i = 0;
    		for (Layer l : Data.get_active_screen().defs) {
    			// i counts only the layers sent, so at most 26 definitions (i = 0..25) are sent.
    			if (i <= 25) {
    				boolean active = false;
        			if (l instanceof LayerBackground) {
        				active = true;
        			} else if (l instanceof LayerText) {
        				LayerText lt = (LayerText) l;
        				active = lt.active;
        			}
        			if (active) {
        				String def = l.getDefString(Data.get_active_screen());
	        			message_add(100, def + ";");
	        			// Once any definition goes out, all dynamic values are forced to follow
	        			// it.
	        			Data.force_update_all_dynamic = true;
	        			sending_defs = true;
	        			content = true;
	        			i++;
        			}
    			} else {
    				App.log(TAG, "didn't send layer index " + i + "; over max layers");
    			}
    		}
    	}

    	// The index counts active text layers in defs order, the same way in each loop below.
    	int i = 0;
    	for (Layer l : Data.get_active_screen().defs) {
    		if (l instanceof LayerText) {
    			LayerText lt = (LayerText) l;
    			if (lt.active) {
    				// Only content types 2 and 3 send values, and inverter layers are excluded.
    				if (lt.content == 3 || lt.content == 2) {
    					if (!lt.inverter) {
		    				String val = lt.getDynamicVal(i);
		    				if (!val.isEmpty()) {
				    			message_add(50, val + ";");
		    					content = true;
		    				}
    					}
    				}
    				i++;
    			}
    		}
    	}
    	
    	// now send dyn_size values
    	i = 0;
    	for (Layer l : Data.get_active_screen().defs) {
    		if (l instanceof LayerText) {
    			LayerText lt = (LayerText) l;
    			if (lt.active) {
    				if (lt.content == 3) {
    	    			// Only content type 3 with at least one dynamic edge sends a size value.
    	    			if (lt.dyn_bottom || lt.dyn_top || lt.dyn_left || lt.dyn_right) {
		    				String val = lt.getDynamicSizeVal(i);
		    				if (!val.isEmpty()) {
				    			message_add(52, val + ";");
		    					content = true;
		    				}
    	    			}
    				}
    				i++;
    			}
    		}
    	}
    	
    	// Text values are flushed before any image chunks are queued.
    	message_flush();
    	
    	// now do image layers
    	i = 0;
    	for (Layer l : Data.get_active_screen().defs) {
    		if (l instanceof LayerText) {
    			LayerText lt = (LayerText) l;
    			if (lt.active) {
    				if (lt.content == 4) {
    					boolean possibly_send_image = true;
    					// Images in mode 0 or 2 are skipped unless values are forced or
    					// definitions are being sent.
    					if (!Data.force_update_all_dynamic && 
    							(lt.image.mode == 0 || lt.image.mode == 2) && 
    							!sendDefs) {
    						possibly_send_image = false;
    					}
    					if (possibly_send_image) {
	    					lt.image.process_weather();
	    					lt.image.process_ringer();
	    					lt.image.process_wifi();
	    					lt.image.process_signal_strength();
	    					lt.image.process_plugin(lt);
	    					if (lt.image.image_needs_updating()) {
		    					ArrayList<byte[]> message_chunks = lt.image.get_message_chunks(i);
		    					if (message_chunks != null) {
			    					for (byte[] img_data : message_chunks) {
			    						App.log(TAG, "sending image data chunk size = " + img_data.length);
					    				// Each chunk bypasses the size budget and is queued
					    				// immediately as its own dictionary.
					    				msgdata.addBytes(51, img_data);
					    				send_message_to_pebble(); // send all in own message
					    				msgdata = new PebbleDictionary();
					    				content = true;
			    					}
		    					} else {
		    						App.log(TAG, "image chunks = null");
		    					}
	    					}
    					}
    				}
    				i++;
    			}
    		}
    	}
    	
    	// The hash is 0 unless definitions were sent in this call.
    	if (content) {
    		message_add(101, String.valueOf(hash));
    	}
    	message_flush();

    	Data.force_update_all_dynamic = false; // reset back to false
	}
	
	/**
	 * Only short presses S1 (previous screen) and S3 (next screen) do anything; the other codes
	 * are ignored.
	 */
	private static void process_button(String command) {
		App.log(TAG, "button: " + command);
		if (command.equals("CL_S1")) {
			Data.navigate_screen(false); // prev
		} else if (command.equals("CL_L1")) {
		} else if (command.equals("CL_S2")) {
		} else if (command.equals("CL_L2")) {
		} else if (command.equals("CL_S3")) {
			Data.navigate_screen(true); // next
		} else if (command.equals("CL_L3")) {
		}
	}

	/**
	 * Keys read: 200 is the command, 203 the screen hash, 204 the battery, 202 the watchapp
	 * version, 201 debug text and 205 the language index.
	 */
	public static void receive_data(PebbleDictionary data) {
		
		if (!App.is_data_inited) {
			App.log(TAG, "receive_data: Data not inited yet; ping will be sent once it is");
			return;
		}
		
		App.log(TAG, "receive_data.. dict:");
		dump_dict(data);
		
		Long hash_long = data.getInteger(203);
		int hash = 0;
    	if (hash_long != null) {
    		hash = hash_long.intValue();
    	} else {
    		App.log(TAG, "receive_data: no hash found");
    	}

    	boolean send_if_hash = false;
    	boolean force_dynamic_vals = false;
    	String msg = data.getString(200);
		App.assert_thread(TAG, true, "receive_data");
    	// A refresh drops the queue and forces fresh dynamic values; with no active screen, only a
    	// ping is sent.
    	if (msg.equals("RFH")) {
    		App.log(TAG, "refresh msg received from pebble");
    		send_if_hash = true;
    		force_dynamic_vals = true; // watch asked for a general refresh, so send fresh dynamic values too
    		clear_queue();
    		if (Data.get_active_screen() == null) {
        		send_ping();
    		}
    	} else if (msg.equals("ACK")) {
    		ack();
    		send_if_hash = true;
    	} else if (msg.equals("NACK")) {
    		App.log(TAG, "nack msg received from pebble");
    		nack();
    		send_if_hash = false;
    	} else if (msg.equals("RSD")) {
    		resend();
    		send_if_hash = false;
    	} else if (msg.startsWith("CL_")) {
    		send_if_hash = false;
    	}
    	
    	String battery = data.getString(204);
    	if (battery != null) {
    		Data.watch_battery.parse_string_from_watch(battery);
    	}
    	String version = data.getString(202);
    	if (version != null && App.is_data_inited) {
    		Data.watchapp.received_watchface_version(version);
    	}
    	String debug = data.getString(201);
    	if (debug != null) {
    		Analytics.event(ANALYTICS_CAT, "watch_error", debug, null);
    		App.log(TAG, "WATCH_DEBUG: '" + debug + "'");
    		// Debug text starting with "m_" is shown as an out-of-memory status.
    		if (debug.startsWith("m_")) {
    			Status.update_status(R.string.pebble_ran_out_of_memory_loading_this_screen);
    		}
    	}
    	
    	// Any received message cancels an earlier timeout state.
    	timed_out = false;
    	Crashlytics.setBool("timed_out", false);
    	
    	// A hash mismatch sends full definitions after clearing the queue; a match sends values
    	// only. With translation on, send_message clears the queue again only when
    	// received_lang_index returns false.
    	if (send_if_hash && !sending_defs && Data.get_active_screen() != null) {
    		int active_hash = Data.get_active_screen().hashCode();
    		if (active_hash != hash) {
    			App.log(TAG, "hash different (pebble: " + hash + " active_screen: " + active_hash + "); send defs");
    			clear_queue();
    			if (C.USE_TEXT_DATE_TRANSLATE) {
    				Long lang_def_index = data.getUnsignedIntegerAsLong(205);
        			send_message(true, ! TimeDate.received_lang_index(lang_def_index.intValue()), force_dynamic_vals);
    			} else {
    				send_message(true, true, force_dynamic_vals);
    			}
    		} else {
    			if (C.USE_TEXT_DATE_TRANSLATE) {
        			Long lang_def_index = data.getUnsignedIntegerAsLong(205);
        			TimeDate.received_lang_index(lang_def_index.intValue());
    			}
    			send_message_vals_only(force_dynamic_vals); // send data message
    		}
    	}
    	
    	// Buttons are handled after any send triggered above.
    	if (msg.startsWith("CL_")) {
    		process_button(msg);
    	}
		
	}
	
	/**
	 * The active screen is saved and listeners are notified only if it changed; the queue is
	 * always cleared and the watchapp started before pinging with the new hash.
	 */
	public static void publish_screen(Screen s) {
		if (Data.get_active_screen() != s) {
			Data.set_active_screen(s);
			Settings.current_screen_id = Data.get_active_screen().id;
			Settings.save_settings();
			
			// notify listeners that the screens changed
			EventRefreshScreens event = new EventRefreshScreens();
			PebbleBus.post(event);
		}
		App.log(TAG, "publish_screen() .. clear");
		clear_queue();
		
		send_start();
		send_ping(); // sends as a ping
	}
}
