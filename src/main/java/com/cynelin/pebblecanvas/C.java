package com.cynelin.pebblecanvas;

import java.util.UUID;

/**
 * App-wide constants.
 */
public class C {
	/**
	 * UUID of the watchapp; the bundled pbw files carry the same one.
	 */
	public static final UUID MY_UUID = UUID.fromString("b9ba6640-aa62-4ea3-aec4-b89894c38145");

	/**
	 * Built-in SVG images. Saved screens store an index into this array (Image.static_image_id),
	 * so entries may only be added at the end. 0 means no image, and is also where ids that are not
	 * listed fall back to.
	 */
	public static final int[] STATIC_SVG_IMAGES = {
		0,
		R.raw.battery,
		R.raw.battery_charging,
		R.raw.bluetooth,
		R.raw.signal,
		R.raw.no_signal,
		R.raw.wifi,
		R.raw.wifi_disconnected,
		R.raw.ic_lock_ringer_on,
		R.raw.ic_lock_silent_mode,
		R.raw.ic_lock_silent_mode_vibrate,
		R.raw.clock,
		R.raw.watch, // 12: default image of a layer
		R.raw.phone,
		R.raw.sym_action_chat, // 14: SMS
		R.raw.sym_call_missed, // 15: missed calls
		R.raw.sym_action_call,
		R.raw.sym_action_email,
		R.raw.ic_menu_call,
		R.raw.ic_menu_start_conversation,
		R.raw.ic_menu_end_conversation,
		R.raw.ic_menu_compose,
		R.raw.ic_menu_agenda,
		R.raw.ic_menu_my_calendar,
		R.raw.ic_menu_today,
		R.raw.ic_menu_recent_history,
		R.raw.ic_menu_allfriends,
		R.raw.ic_menu_invite,
		R.raw.ic_menu_mapmode,
		R.raw.ic_menu_view,
		R.raw.gmail_static, // 30: Gmail
		R.raw.ic_menu_star,
		R.raw.ic_menu_close_clear_cancel,
		R.raw.heart,
		R.raw.home,
		R.raw.old_phone,
		R.raw.phone_power,
		R.raw.pen,
		R.raw.settings,
		R.raw.sync,
		R.raw.trace,
		R.raw.down,
		R.raw.signal_0, // 42
		R.raw.signal_1,
		R.raw.signal_2,
		R.raw.signal_3,
		R.raw.signal_4,
		R.raw.signal_5,
		R.raw.w1, // 48: weather w1 to w34
		R.raw.w2,
		R.raw.w3,
		R.raw.w4,
		R.raw.w5,
		R.raw.w6,
		R.raw.w7,
		R.raw.w8,
		R.raw.w9,
		R.raw.w10,
		R.raw.w11,
		R.raw.w12,
		R.raw.w13,
		R.raw.w14,
		R.raw.w15,
		R.raw.w16,
		R.raw.w17,
		R.raw.w18,
		R.raw.w19,
		R.raw.w20,
		R.raw.w21,
		R.raw.w22,
		R.raw.w23,
		R.raw.w24,
		R.raw.w25,
		R.raw.w26,
		R.raw.w27,
		R.raw.w28,
		R.raw.w29,
		R.raw.w30,
		R.raw.w31,
		R.raw.w32,
		R.raw.w33,
		R.raw.w34
	};

	/**
	 * Grey levels (0-255) offered as the black and white threshold of an image; the seek bar
	 * position is the index.
	 */
	public static final int[] IMAGE_MONO_THRESHOLDS = {
		10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130,
		140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250
	};

	/**
	 * Clockwise image rotations, indexed like R.array.rotate_desc.
	 */
	public static final int[] ROTATE_DEGREES = { 0, 90, 180, 270 };

	/**
	 * Weather refresh intervals in minutes, indexed like R.array.weather_update_time_descs.
	 */
	public static final int[] WEATHER_UPDATE_MINS = { 15, 30, 60, 120, 180, 360, 720, 1440 };

	/**
	 * Time masks whose text changes every second, so the watch must update each second.
	 */
	public static final String[] TIME_FORMAT_MASKS_REQUIRING_SECONDS = { "%S", "%T", "%r", "%X" };

	/**
	 * Countdown masks with seconds: the seconds part and the total in seconds.
	 */
	public static final String[] COUNTDOWN_FORMAT_MASKS_REQUIRING_SECONDS = { "%S", "%s" };

	/**
	 * Send the phone's text-time words when the watch reports another language (key 205).
	 */
	public static final boolean USE_TEXT_DATE_TRANSLATE = true;
}
