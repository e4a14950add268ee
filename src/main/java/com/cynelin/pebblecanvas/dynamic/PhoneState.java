/*
 * Keeps a snapshot of phone status (ringer mode, battery percentage, Wi-Fi state and SSID,
 * operator names, service state, signal level and network type) and substitutes it into text masks
 * for display. The constructor seeds ringer and battery from sticky broadcasts through
 * process_intent and reads Wi-Fi directly. Later updates arrive through process_intent,
 * get_wifi_state and the inner telephony listener, which writes the network fields and then calls
 * Communicate. getValueString and the image getters only read these fields, so they show whatever
 * was last recorded. The static screen_uses_* checks tell callers which kinds of update a screen
 * needs, and register_service_state_listener switches the telephony callbacks on or off.
 */
package com.cynelin.pebblecanvas.dynamic;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.FormatMask;
import com.cynelin.pebblecanvas.util.SignalStrengthUtil;

import java.util.ArrayList;

public class PhoneState extends Dynamic
{
	private static final String LOG_TAG = PhoneState.class.getSimpleName();
	
	/**
	 * Marks "no ringer mode known". While current_ringer_mode holds it, getValueString leaves %R
	 * in the text and get_ringer_image returns 0.
	 */
	private static final int NONE = -1;
	
	/**
	 * These three values index STATE_DESC_KEY and WIFI_STATE_DESCS, so their order must match that
	 * array.
	 */
	private static final int WIFI_STATE_DISABLED = 0;
	private static final int WIFI_STATE_ENABLED = 1;
	private static final int WIFI_STATE_CONNECTED = 2;
	
	/**
	 * Index 0 is disabled, 1 is enabled and 2 is connected, matching the constants above.
	 */
	private static final int[] STATE_DESC_KEY = new int[] {R.string.disabled, R.string.enabled, R.string.connected};
	
	private static final String MASK_RINGER_MODE = "%R";
	private static final String MASK_WIFI_STATE = "%W";
	private static final String MASK_WIFI_SSID = "%S";
	private static final String MASK_BATTERY= "%B";
	private static final String MASK_NETWORK_SHORT = "%NNS";
	private static final String MASK_NETWORK_LONG = "%NNL";
	private static final String MASK_NETWORK_STATE = "%NS";
	/**
	 * Differs from %NS only in letter case. String.replace is case sensitive, so the two masks
	 * never match each other.
	 */
	private static final String MASK_NETWORK_STATE_ON = "%Ns";
	
	private static final String MASK_NETWORK_TYPE= "%NT";
	
	private static final String MASK_SIGNAL_STRENGTH_0_4 = "%NP";
	private static final String MASK_SIGNAL_STRENGTH_DESC = "%Np";
	/**
	 * Every network-related mask starts with this prefix, so screen_uses_network_state can detect
	 * all six with one search.
	 */
	private static final String MASK_NETWORK_WILDCARD = "%N";
	
	/**
	 * Static so that the static decode_network_type can return it. It is filled in by the
	 * constructor.
	 */
	private static String NA = null;
	
	private int current_ringer_mode = NONE;
	private int battery_level;
	private String current_ssid = "";
	private int current_wifi_state = WIFI_STATE_DISABLED;
	private String network_short = "";
	private String network_long = "";
	/**
	 * Until the first service-state callback this holds 0, which is the value of
	 * ServiceState.STATE_IN_SERVICE.
	 */
	private int network_state;
	/**
	 * Used directly as an index into SIGNAL_STRENGTH_DESCS, so it must stay within that array's
	 * bounds. get_signal_strength_image accepts values 0 to 5.
	 */
	private int signal_strength_0_4;
	private int network_type;
	/**
	 * Mirrors whether state_listener is currently registered with TelephonyManager. It changes
	 * only in register_service_state_listener, which keeps the two in step.
	 */
	private boolean listening_network_state = false;
	
	/**
	 * Filled in the constructor from string resources, in STATE_DESC_KEY order.
	 */
	private String[] WIFI_STATE_DESCS = new String[STATE_DESC_KEY.length];
	private String[] SIGNAL_STRENGTH_DESCS;
	
	public PhoneState()
	{
		// Get the descriptions for the wifi states. 
		for (int i=0; i < STATE_DESC_KEY.length; i++)
			WIFI_STATE_DESCS[i] = App.appContext.getString(STATE_DESC_KEY[i]);
		
		NA = App.appContext.getString(R.string.NA);
		
		SIGNAL_STRENGTH_DESCS = App.appContext.getResources().getStringArray(R.array.signal_strength_descs);
		
		// Get ringer mode immediately
		Intent ringer_intent = App.appContext.registerReceiver(null, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// Passing a null receiver returns the current sticky broadcast without registering
		// anything. The result may be null, which process_intent logs and ignores.
		process_intent(ringer_intent);
		
		// Get battery state immediately
		Intent battery_intent = App.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		process_intent(battery_intent);
		
		get_wifi_state();
		
		// Listen for any phone state changes.
		state_listener = new PebbleStateListener();
		
		// listening_network_state starts false, so this call does reach TelephonyManager.listen.
		// The next line then clears the registration, and the object leaves the constructor not
		// listening.
		register_service_state_listener(true);
		
		// Stop listening for PHONE_STATE changes for now.
		register_service_state_listener(false);
	}
	
	/**
	 * Register the listeners for following the various aspects of the phone state.
	 * @param do_register whether to register or unregister
	 */
	public void register_service_state_listener(boolean do_register)
	{
		// Repeated calls with the current value do nothing, so callers may invoke this freely on
		// every screen change.
		if (do_register != listening_network_state)
		{
			App.log(LOG_TAG, "register_service_state_listener(): "+do_register);
			TelephonyManager tm = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			// LISTEN_SERVICE_STATE drives onServiceStateChanged and LISTEN_SIGNAL_STRENGTHS drives
			// onSignalStrengthsChanged. LISTEN_NONE stops both.
			if (do_register)
				tm.listen(state_listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			else
				tm.listen(state_listener, PhoneStateListener.LISTEN_NONE);
			
			listening_network_state = do_register;
		}
	}
	
	/**
	 * Get the default format string for the phone state
	 */
	@Override
	public String getDefaultFormatString(LayerText layer_text)
	{
		// Default is the battery percentage
		return MASK_BATTERY + "%";
	}
	
	/**
	 * Get the format masks for the phone state
	 */
	public ArrayList<FormatMask> getFormatMasks(LayerText layer_text)
	{
		FormatMask fm = new FormatMask();
		fm.mask = MASK_BATTERY;
		fm.desc = App.appContext.getString(R.string.battery_level);
		
		// Eleven masks are offered here. The %N wildcard is left out because it is used only for
		// detection, never for substitution.
		ArrayList<FormatMask> ret = new ArrayList<FormatMask>();
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_RINGER_MODE;
		fm.desc = App.appContext.getString(R.string.ringer_mode);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_WIFI_STATE;
		fm.desc = App.appContext.getString(R.string.wifi_state);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_WIFI_SSID;
		fm.desc = App.appContext.getString(R.string.wifi_ssid);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_NETWORK_SHORT;
		fm.desc = App.appContext.getString(R.string.network_short);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_NETWORK_LONG;
		fm.desc = App.appContext.getString(R.string.network_long);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_NETWORK_STATE;
		fm.desc = App.appContext.getString(R.string.network_state);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_NETWORK_STATE_ON;
		fm.desc = App.appContext.getString(R.string.network_state_on);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_SIGNAL_STRENGTH_0_4;
		fm.desc = App.appContext.getString(R.string.signal_strength_0_4);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_SIGNAL_STRENGTH_DESC;
		fm.desc = App.appContext.getString(R.string.signal_strength_description);
		ret.add(fm);
		
		fm = new FormatMask();
		fm.mask = MASK_NETWORK_TYPE;
		fm.desc = App.appContext.getString(R.string.network_type);
		ret.add(fm);
		
		
		return ret;
	}
	
	/**
	 * Get the string representation of the phone state based on the format string
	 */
	public String getValueString(LayerText layer_text, String override_mask)
	{
		// A non-null override_mask takes precedence over the layer's stored format.
		String mask = override_mask;
		
		if (mask == null)
			mask = layer_text.dynamic_format;
		
		// Every occurrence is replaced. For example, the default format "%B%" with battery_level
		// 57 becomes "57%".
		if ( mask.contains(MASK_BATTERY))
			mask = mask.replace(MASK_BATTERY, String.valueOf(battery_level));
		
		// Ringer Mode
		if ( mask.contains(MASK_RINGER_MODE))
		{
			String res = null;
			
			switch (current_ringer_mode)
			{
				case AudioManager.RINGER_MODE_SILENT:
					res = App.appContext.getString(R.string.silent);
					break;
					
				case AudioManager.RINGER_MODE_VIBRATE: 
					res = App.appContext.getString(R.string.vibrate);
					break;
					
				case AudioManager.RINGER_MODE_NORMAL:
					res = App.appContext.getString(R.string.normal);
					break;
			}
			
			// For NONE or any unrecognised mode, res stays null and %R is left in the text
			// unchanged.
			if (res != null)
				mask = mask.replace(MASK_RINGER_MODE, res);
		}
		
		// Wifi State
		if (mask.contains(MASK_WIFI_STATE))
		{
			// current_wifi_state is only ever assigned one of the three WIFI_STATE_* constants, so
			// this index stays within the array.
			String res = WIFI_STATE_DESCS[current_wifi_state];
		
			mask = mask.replace(MASK_WIFI_STATE, res);
		}
		
		// Wifi Ssid
		if (mask.contains(MASK_WIFI_SSID) && current_ssid != null)
			mask = mask.replace(MASK_WIFI_SSID, current_ssid);
		
		// Network short
		if (mask.contains(MASK_NETWORK_SHORT) && network_short != null)
			mask = mask.replace(MASK_NETWORK_SHORT, network_short);
		
		// Network long
		if (mask.contains(MASK_NETWORK_LONG) && network_long != null)
			mask = mask.replace(MASK_NETWORK_LONG, network_long);
		
		// Network State
		if (mask.contains(MASK_NETWORK_STATE))
		{
			// A state outside the four handled cases leaves this empty, which removes %NS from the
			// text.
			String network_state_string = "";
			
			switch (this.network_state)
			{
				case ServiceState.STATE_IN_SERVICE: 
					network_state_string = App.appContext.getString(R.string.in_service);
					break;
					
				case ServiceState.STATE_OUT_OF_SERVICE: 
					network_state_string = App.appContext.getString(R.string.out_of_service);
					break;
					
				case ServiceState.STATE_EMERGENCY_ONLY:
					network_state_string = App.appContext.getString(R.string.emergency_only);
					break;
					
				case ServiceState.STATE_POWER_OFF:
					network_state_string = App.appContext.getString(R.string.power_off);
					break;
			}
			
			mask = mask.replace(MASK_NETWORK_STATE, network_state_string);
		}
		
		// Network State in service
		if (mask.contains(MASK_NETWORK_STATE_ON))
		{
			// Gives "1" only for STATE_IN_SERVICE. Emergency-only and every other state give "0".
			String on_string = network_state == ServiceState.STATE_IN_SERVICE ? "1" : "0";
			mask = mask.replace(MASK_NETWORK_STATE_ON, on_string);
		}
		
		if (mask.contains(MASK_SIGNAL_STRENGTH_0_4))
		{
			String val = String.valueOf(signal_strength_0_4);
			mask = mask.replace(MASK_SIGNAL_STRENGTH_0_4, val);
		}
		
		// The value indexes the resource array directly, so signal_strength_0_4 must be a valid
		// position in it.
		if (mask.contains(MASK_SIGNAL_STRENGTH_DESC))
			mask = mask.replace(MASK_SIGNAL_STRENGTH_DESC, SIGNAL_STRENGTH_DESCS[signal_strength_0_4]);
		
		// Unrecognised network types become NA.
		if (mask.contains(MASK_NETWORK_TYPE))
			mask = mask.replace(MASK_NETWORK_TYPE, decode_network_type(network_type));
		
		return mask;
	}
	
	/**
	 * Network type is an int from the TelephonyManager. It is returned as a string for display
	 */
	private static String decode_network_type(int type_to_decode)
	{
		String s;
		
		// Collapses TelephonyManager types into short labels. For example, NETWORK_TYPE_LTE gives
		// "4G" and NETWORK_TYPE_HSPAP gives "H+". Any other value, including NETWORK_TYPE_UNKNOWN,
		// falls to the default and gives NA.
		switch (type_to_decode)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				s = "2G";
				break;
				
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B: 
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				s = "3G";
				break;
				
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA: 
			case TelephonyManager.NETWORK_TYPE_HSUPA: 
				s = "H";
				break;
				
			case TelephonyManager.NETWORK_TYPE_HSPAP: 
				s = "H+";
				break;
				
			case TelephonyManager.NETWORK_TYPE_LTE:
				s = "4G";
				break;
				
			default:
				s = NA;
		}
		
		return s;
	}
	
	public int get_ringer_image()
	{
		// 0 means "no image" and is returned for NONE or any unrecognised ringer mode.
		int res_id = 0;
		
		switch (current_ringer_mode)
		{
			case AudioManager.RINGER_MODE_NORMAL: 
				res_id = R.raw.ic_lock_ringer_on;
				break;
				
			case AudioManager.RINGER_MODE_SILENT: 
				res_id = R.raw.ic_lock_silent_mode;
				break;
				
			case AudioManager.RINGER_MODE_VIBRATE:
				res_id = R.raw.ic_lock_silent_mode_vibrate;
				break;
		}
		
		return res_id;
	}
	
	public int get_wifi_image()
	{
		// An enabled radio that is not associated with a network gets the disconnected icon.
		int res_id = 0;
		
		switch (current_wifi_state)
		{
			case PhoneState.WIFI_STATE_ENABLED: 
				res_id = R.raw.wifi_disconnected;
				break;
				
			case PhoneState.WIFI_STATE_DISABLED: 
				res_id = R.raw.ic_menu_close_clear_cancel;
				break;
				
			case PhoneState.WIFI_STATE_CONNECTED:
				res_id = R.raw.wifi;
				break;
		}
		
		return res_id;
	}
	
	public int get_signal_strength_image()
	{
		// Any level outside 0 to 5 returns 0.
		int res_id = 0;
		
		switch (signal_strength_0_4)
		{
			case 0: 
				res_id = R.raw.signal_0;
				break;
				
			case 1: 
				res_id = R.raw.signal_1;
				break;
				
			case 2:
				res_id = R.raw.signal_2;
				break;
				
			case 3:
				res_id = R.raw.signal_3;
				break;
				
			case 4:
				res_id = R.raw.signal_4;
				break;
				
			case 5:
				res_id = R.raw.signal_5;
				break;
		}
		
		return res_id;
	}
	
	/**
	 * Get the current wifi state. If enabled, see if connected and try to read the SSID.
	 */
	public void get_wifi_state()
	{
		WifiManager wifi = (WifiManager) App.appContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		SupplicantState sup_state = info.getSupplicantState();
		
		// Cleared so that only the connected branch can supply an SSID. Every other path ends with
		// an empty string.
		current_ssid = null;
		
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			current_wifi_state = WIFI_STATE_ENABLED;
			
			// COMPLETED is the supplicant state reached once association and authentication have
			// finished, so it is treated as connected.
			if (SupplicantState.COMPLETED.equals(sup_state))
			{
				current_wifi_state = WIFI_STATE_CONNECTED;
				current_ssid = info.getSSID();
			}
		}
		else
		{
			current_wifi_state = WIFI_STATE_DISABLED;
		}
		
		// Normalising null to "" makes %S disappear from the text instead of staying in place.
		if (current_ssid == null)
			current_ssid = "";
		
		App.log(LOG_TAG, "get_wifi_state: current_ssid = "+current_ssid +" supstate = "+sup_state.name() + " state = "+ wifi.getWifiState() + " wifi_connected = "+ WIFI_STATE_DESCS[current_wifi_state]);
	}
	
	/**
	 * Determine whether the given screen is using the wifi state or SSID.
	 */
	public static boolean screen_uses_wifi_status(Screen s)
	{
		// Checks %W first with the extra argument 5, then %S without it. A match on either gives
		// true.
		boolean ret = Screen.screen_uses_generic_dynamic_value(s, 0, MASK_WIFI_STATE, 5);
		
		if (! ret)
			ret = Screen.screen_uses_generic_dynamic_value(s, 0, MASK_WIFI_SSID);
		
		return ret;
	}
	
	public static boolean screen_uses_battery_status(Screen s)
	{
		return Screen.screen_uses_generic_dynamic_value(s, 0, MASK_BATTERY);
	}
	
	
	/**
	 * Determine whether the given screen is using the ringer mode.
	 */
	public static boolean screen_uses_ringer_status(Screen s)
	{
		return Screen.screen_uses_generic_dynamic_value(s, 0, MASK_RINGER_MODE, 4);
	}
	
	/**
	 * Determine whether the given screen is using the network state or related.
	 */
	public static boolean screen_uses_network_state(Screen s)
	{
		// Because %N prefixes every network mask, any of them in use makes this true.
		return Screen.screen_uses_generic_dynamic_value(s, 0, MASK_NETWORK_WILDCARD, 6);
	}
	
	/**
	 * Process the received intent.
	 */
	public void process_intent(Intent i)
	{
		// Null arrives when the constructor finds no sticky broadcast.
		if (i == null)
		{
			App.log(LOG_TAG, "process_intent: intent is null");
		}
		else if (i.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
		{
			// Ringer mode changed
			int new_ringer_mode = i.getIntExtra(AudioManager.EXTRA_RINGER_MODE, NONE);
			
			// An intent without the extra keeps the previous mode.
			if (new_ringer_mode != NONE)
			{
				App.log(LOG_TAG, "new ringer mode: "+new_ringer_mode);
				current_ringer_mode= new_ringer_mode;
			}
		}
		else if (i.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
		{
			// Battery level changed
			int raw_level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// Reading the scale as a double makes the division floating point. For example, level
			// 45 with scale 50 gives 0.9 * 100 = 90. Level 1 with scale 3 gives 33.33, and the
			// cast truncates it to 33. Missing extras leave battery_level unchanged, at 0 if never
			// set.
			double scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			if (raw_level >= 0 && scale > 0)
				this.battery_level = (int) ((raw_level / scale) * 100);
		}
	}

	// Service State listener
	
	/**
	 * Handles phone state changes
	 */
	public class PebbleStateListener extends PhoneStateListener
	{
		@Override
		public void onServiceStateChanged(ServiceState serviceState)
		{
			// Operator names can be null. getValueString then skips the %NNS or %NNL replacement
			// and leaves the mask in the text.
			PhoneState.this.network_short = serviceState.getOperatorAlphaShort();
			PhoneState.this.network_long = serviceState.getOperatorAlphaLong();
			PhoneState.this.network_state = serviceState.getState();
			
			App.log(LOG_TAG, "onServiceStateChanged() network_short = " + PhoneState.this.network_short+" network_long = "+PhoneState.this.network_long+" network_state = "+PhoneState.this.network_state);
			// Called only after all three fields have been written.
			Communicate.send_message_vals_only();
		}
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			// The network type is refreshed only here, on signal-strength callbacks, not on
			// service-state changes.
			signal_strength_0_4 = SignalStrengthUtil.process_signal_strength_0_4(signalStrength);
			get_network_type();
			Communicate.send_message_vals_only();
		}
	}
	
	/**
	 * Assigned in the constructor before any call to register_service_state_listener, which passes
	 * it to TelephonyManager.
	 */
	public PebbleStateListener state_listener;
	
	private void get_network_type()
	{
		TelephonyManager tm = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Stored raw. decode_network_type turns it into a label when the text is built.
		this.network_type = tm.getNetworkType();
		App.log(LOG_TAG, "get_network_type() = " + this.network_type + " ("+decode_network_type(this.network_type)+")");
	}
}
