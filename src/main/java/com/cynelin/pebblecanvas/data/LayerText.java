/*
 * Holds the settings of one watch layer and turns them into comma-separated strings for the watch.
 * getDefString gives the full layer definition, while getDynamicVal and getDynamicSizeVal give
 * short per-update values prefixed with the caller's index. The content field picks which text
 * source and settings apply. Dynamic values pass through process_conditionals, then process_maths,
 * then clean_string, which limits characters and byte length. Each dynamic getter remembers its
 * last result and returns an empty string while nothing changed. The time zone and countdown
 * setters keep the derived transient fields in step with the stored ones.
 */
package com.cynelin.pebblecanvas.data;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.dynamic.Dynamic;
import com.cynelin.pebblecanvas.dynamic.Sensors;
import com.cynelin.pebblecanvas.dynamic.TimeDate;
import com.cynelin.pebblecanvas.dynamic.TimeZones;

import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayerText extends Layer {
	private static final String TAG = LayerText.class.getSimpleName();

	public int layer_type;
	public boolean inverter;
	public boolean dyn_top, dyn_bottom, dyn_left, dyn_right;
	public boolean active;
	/**
	 * Selects what getDefString sends as text and which settings apply: 0 time_format, 1
	 * static_text, 2 countdown_format, 3 a value from Data.dynamic_types, 4 the image's alignment
	 * and comp_mode, 5 the three analogue widths.
	 */
	public int content;
	public String static_text = "";
	public String time_format = "";
	public String dynamic_format = "";
	public String dynamic_size_format = "";
	public String countdown_format = "";
	public int countdown_mode;
	public long countdown_time;
	/**
	 * Transient, so only countdown_time is stored; set_countdown_time(long) rebuilds this calendar
	 * from it, and the constructor keeps it in UTC.
	 */
	public transient Calendar countdown_cal;
	public int font;
	public int align;
	public int align_image = 1;
	public boolean autohide;
	public String timezone;
	public Image image;
	public int animate;
	public int animate_duration_ms = 1000;
	public int wrap;
	public int vibrate;
	public String vibrate_pat = "2";
	/**
	 * Index into Data.dynamic_types used when content is 3; an index past the end of the list
	 * makes both dynamic getters return an empty string.
	 */
	public int dynamic_content;
	
	public int text_colour;

	public int analogue_hour_width = 5, analogue_min_width = 3, analogue_sec_width = 2;
	
	/**
	 * Last values returned by the two dynamic getters, used to skip an unchanged value; null until
	 * the first call.
	 */
	private transient String last_dynamic_val;
	private transient String last_dynamic_size_val;
	/**
	 * Derived from timezone by set_time_zone_offsets rather than stored.
	 */
	public transient int time_zone_index;
	public transient int time_zone_offset_mins;
	
	public int dynamic_value_index;

	public String plugin_uid;
	public String plugin_params;
	public String tasker_name;

	public LayerText() {
		image = new Image();
		countdown_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void migrateColours() {
		super.migrateColours();
		
		text_colour = migrateColour(text_colour);
	}
	
	/**
	 * Text fields go through clean_string first, so a comma typed by the user arrives as a
	 * backtick and cannot shift the fields after it.
	 */
	public String getDefString(Screen s) {
		String text = "";
		// Byte budgets differ: 25 for time and countdown formats, 40 for static text.
		if (content == 0) {
			text = time_format;
			text = TimeDate.pre_process_tz_masks(this, text);
			text = clean_string(text, 25);

		} else if (content == 1) {
			text = static_text;
			text = clean_string(text, 40);
		} else if (content == 2) {
			text = countdown_format;

			if (countdown_mode == 1)
			{
					Data.countdown.get_countdown_time_diff(this);
					text = Data.countdown.pre_process(text);
			}

			text = clean_string(text, 25);
		}

		boolean uses_seconds = false;
		boolean uses_health = false;
		if ( dynamic_size_format == null ) {
			// make sure non-null as will fail if so
			dynamic_size_format = "";
		}

		// Seconds are needed when a mask from C appears in the main or size format for content 0
		// or 2, or for content 5 whenever the second hand width is above zero.
		if (content == 0) {
			for (String mask : C.TIME_FORMAT_MASKS_REQUIRING_SECONDS) {
				if (time_format.contains(mask) || dynamic_size_format.contains(mask)) {
					uses_seconds = true;
					break;
				}
			}

			if (time_format.contains("%s")) {
				uses_health = true;
			}
		}

		if (content == 2) {
			for (String mask : C.COUNTDOWN_FORMAT_MASKS_REQUIRING_SECONDS) {
				if (countdown_format.contains(mask) || dynamic_size_format.contains(mask)) {
					uses_seconds = true;
					break;
				}
			}
		}

		if (content == 5 && analogue_sec_width > 0) {
			uses_seconds = true;
		}

		int align_use = align;
		if (content == 4) {
			// images use their own alignment
			align_use = align_image;
		}
		
		String vibrate_str;
		if ( vibrate == 0 ) {
			vibrate_str = "";
		} else {
			vibrate_str = vibrate_pat;
			
			// An invalid pattern falls back to "2", the same as the field default, while vibrate 0
			// sends an empty field.
			boolean ok = Vibrate.validate_vib_pattern(vibrate_str);
			if ( !ok ) {
				vibrate_str = "2";
			}
		}
		
		int time_zone_offset_autohide = time_zone_offset_mins;
		// For content 3 this field carries autohide as 1 or 0 instead of the zone offset.
		if (content == 3) {
			if ( autohide )
				time_zone_offset_autohide = 1;
			else
				time_zone_offset_autohide = 0;
		}
		
		final Font f = Data.fonts.get(font);

		String dyn_size_format_str = "";
		if (content == 0) {
			dyn_size_format_str = clean_string(dynamic_size_format, 25);
		} else if (content == 5) {
			// The widths are joined with no separator, so 5, 3 and 2 give "532"; a width of 10 or
			// more adds digits.
			dyn_size_format_str = "" + analogue_hour_width + analogue_min_width + analogue_sec_width;
		}		

		// Bits are top 1, bottom 2, left 4, right 8, so top and left together give 5.
		int dynamic_size_bitmask = 0;
		if (dyn_top) {
			dynamic_size_bitmask |= 1;
		}
		if (dyn_bottom) {
			dynamic_size_bitmask |= 2;
		}
		if (dyn_left) {
			dynamic_size_bitmask |= 4;
		}
		if (dyn_right) {
			dynamic_size_bitmask |= 8;
		}

		// Bits are 0x01 inverter, 0x02 uses_seconds, 0x04 uses_health.
		int flags = 0;
		if (inverter) {
			flags |= 0x01;
		}
		if (uses_seconds) {
			flags |= 0x02;
		}
		if (uses_health) {
			flags |= 0x04;
		}

		// The animation kind goes in the hundreds and the duration in tenths of a second below it:
		// animate 2 with 1000 ms gives 210. The two parts stay apart only while the duration is
		// under 10000 ms.
		int animate_int_to_send = (animate * 100) + (animate_duration_ms/100);
		
		int wrap_image_comp = wrap;
		if ( content == 4 ) {
			wrap_image_comp = image.comp_mode;
		}

        final Colours.Details backgroundColour = Colours.getInstance().fromInt(background_colour);
        final Colours.Details foregroundColour = Colours.getInstance().fromInt(text_colour);

		// A colour with no entry in Colours is logged and replaced by 1 for the background or 100
		// for the foreground, so the definition is still sent.
		int bgColourToSend;
		if ( backgroundColour == null ) {
			App.log(TAG, "backgroundColour is null for " + background_colour + "!!");
			bgColourToSend = 1;
		} else {
			bgColourToSend = backgroundColour.byteValue;
		}
		
		int fgColourToSend;
		if ( foregroundColour == null ) {
			App.log(TAG, "foregroundColour is null for " + text_colour + "!!");
			fgColourToSend = 100;
		} else {
			fgColourToSend = foregroundColour.byteValue;
		}

		App.log(TAG, "sending colours bg ("+(backgroundColour == null ? null : backgroundColour.identifier)+") "+bgColourToSend+" fg ("+(foregroundColour == null ? null : foregroundColour.identifier)+") "+fgColourToSend);
		

		// The field order is fixed: type, flags, x, y, width, height, content, background,
		// foreground, font key, text, alignment, wrap or comp mode, offset or autohide, animation,
		// vibration, size bitmask, size format.
		return new StringBuilder()
			.append(layer_type).append(",")
			.append(flags).append(",").append(pos_x)
			.append(",").append(pos_y).append(",").append(width)
			.append(",").append(height).append(",").append(content)
			.append(",").append(bgColourToSend).append(",").append(fgColourToSend)
			.append(",").append(f.key_pebble)
			.append(",").append(text).append(",").append(align_use)
			.append(",").append(wrap_image_comp)
			.append(",").append(time_zone_offset_autohide)
			.append(",").append(animate_int_to_send)
			.append(",").append(vibrate_str)
			.append(",").append(dynamic_size_bitmask)
			.append(",").append(dyn_size_format_str)
			.toString();
	}

	/**
	 * A token is a run of digits and dots, one operator, or a bracket, with at most one space on
	 * each side.
	 */
	private static final Pattern pat_indiv_maths = Pattern.compile("\\s?([\\.0-9]+|[+\\-\\*/]+?|\\(|\\))\\s?");
	/**
	 * Matches "[expr]" or "[expr@d]", where the expression holds at least one operator and d is a
	 * single digit giving decimal places.
	 */
	private static final Pattern pat_maths = Pattern.compile("\\[([\\s?\\.0-9+\\-\\*/\\(\\)]+[+\\-\\*/]+?[\\s?\\.0-9+\\-\\*/\\(\\)]+)@?([0-9])?\\]");
	/**
	 * Evaluates each bracketed expression with an operand stack and an operator stack, and
	 * replaces the whole match with the rounded result; text with no match is returned as given.
	 */
	public static String process_maths(String in) {
		StringBuffer out = null;
		
		try
		{
			Matcher match = pat_maths.matcher(in);

			while ( match.find() )
			{
				if ( out == null ) {
					out = new StringBuffer(in);
				}
				
				Stack<String> ops = new Stack<String>();
				Stack<Double> vals = new Stack<Double>();

				// Outer brackets are added so the last operator is applied at the final closing
				// bracket.
				String expr = "("+match.group(1)+")";
				
		        Matcher token_match = pat_indiv_maths.matcher(expr);

		        while ( token_match.find() )
		        {
		            App.log(TAG, "pat_indiv_maths = '"+token_match.group()+"'");
		            
		            String token = token_match.group(1);

		            // Opening brackets are skipped, and an operator is applied only at a closing
		            // bracket, so every operator but the outermost needs its own brackets:
		            // "[(2+3)*4]" becomes "((2+3)*4)", giving 5 at the first ")" and 20 at the
		            // second.
		            if (token.equals("(")) 
		                ;
		            else if (token.equals("+"))
		                ops.push(token);
		            else if (token.equals("-"))
		                ops.push(token);
		            else if (token.equals("*"))
		                ops.push(token);
		            else if (token.equals("/"))
		                ops.push(token);
		            else if (token.equals(")"))
		            {
		                // The right operand is popped first, so for "(8-2)" it pops 2, then 8, and
		                // gives 6.
		                final String op = ops.pop();
		                double v = vals.pop();
		                if      (op.equals("+")) v += vals.pop();
		                else if (op.equals("-")) v = vals.pop() - v;
		                else if (op.equals("*")) v *= vals.pop();
		                else if (op.equals("/")) v = vals.pop() / v;
		                vals.push(v);
		            }
		            else vals.push(Double.parseDouble(token));
		        }

		        final double result = vals.pop();
		        // Without "@d" the result is rounded to 0 decimal places.
		        final String precision_str = match.group(2);
		        int precision_dp = 0;
		        if ( precision_str != null )
		        {
		        	precision_dp = Integer.parseInt(precision_str);
		        }
		        
		        final String output = Sensors.round(result,precision_dp);
				
				// The match positions index into out, which still equals the text this matcher
				// scanned.
				out.replace(match.start(), match.end(), output);
				App.log(TAG, "process_maths in = '"+in+"' pat = '"+match.group()+"' expr = '"+expr+"' precStr = '"+precision_str+"' dp = "+precision_dp+" result = "+result+" out = '"+out+"'");

				// search again in the updated text
				match = pat_maths.matcher(out.toString());
			}
		} catch ( NumberFormatException | EmptyStackException e ) {
			// A bad number, or a bracket or operator with nothing to apply to, stops further
			// processing, but any earlier replacements are kept.
			App.exception(TAG, e);
		}
		
		if ( out != null )
		{
			return out.toString();
		} else {
			return in;
		}
	}
	
	private static final String CONDITION_LARGER_THAN_OR_EQUALS = ">=";
	private static final String CONDITION_SMALLER_THAN_OR_EQUALS = "<=";
	private static final String CONDITION_LARGER_THAN = ">";
	private static final String CONDITION_SMALLER_THAN = "<";
	private static final String CONDITION_EQUALS = "=";

	/**
	 * The lazy first group and greedy operator group split "5>=3" into "5", ">=" and "3".
	 */
	private static final Pattern pat_indiv_condition = Pattern.compile("(.+?)([<>=]+)(.+)");

	/**
	 * Matches a "{...}" block holding at least one '#'; its body is split on '#' into value,
	 * condition, value, condition and so on.
	 */
	private static final Pattern pat_conditional = Pattern.compile("\\{(.+?#.+?)\\}");
	/**
	 * Each block becomes the first value whose following condition holds; a last value with no
	 * condition acts as the default, and a block where nothing holds becomes empty.
	 * "{low#5<10#high}" gives "low", and with 15<10 it gives "high".
	 */
	public static String process_conditionals(String in) {
		StringBuffer out = null;

		Matcher match = pat_conditional.matcher(in);

		while ( match.find() )
		{
			if ( out == null ) {
				out = new StringBuffer(in);
			}

			String str = match.group(1);
			String[] parts = str.split("#");

			String result = "";

			for ( int i=0; i<parts.length; i++ )
			{
				// Even parts are candidate values, and odd parts are the conditions for the value
				// before them.
				if ( i%2 == 0 )
				{
					result = parts[i];
					if ( i+1 < parts.length )
					{
						String condition = parts[i+1];
						Matcher cond_match = pat_indiv_condition.matcher(condition);

						App.log(TAG, " condition '"+condition+"'");

						if ( cond_match.find() )
						{
							String variable = cond_match.group(1);
							String operator = cond_match.group(2);
							String value = cond_match.group(3);

							App.log(TAG, "condition variable = '"+variable+"' operator = '"+operator+"' value = '"+value+"'");

							if ( variable == null || operator == null || value == null )
							{
								break;
							}

							// For <, <=, >, >= both sides must parse as int; an operator string
							// not listed here, such as "=<", never shows its value.
							try {
								int variable_int = Integer.parseInt(variable);
								int val_int = Integer.parseInt(value);

								boolean show = false;

								if ( operator.equals(CONDITION_SMALLER_THAN) )
								{
									if ( variable_int < val_int )
									{
										show = true;
									}
								} else if ( operator.equals(CONDITION_SMALLER_THAN_OR_EQUALS) )
								{
									if ( variable_int <= val_int )
									{
										show = true;
									}
								} else if ( operator.equals(CONDITION_LARGER_THAN) )
								{
									if ( variable_int > val_int )
									{
										show = true;
									}
								} else if ( operator.equals(CONDITION_LARGER_THAN_OR_EQUALS) )
								{
									if ( variable_int >= val_int )
									{
										show = true;
									}
								} else if ( operator.equals(CONDITION_EQUALS) )
								{
									if ( variable_int == val_int )
									{
										show = true;
									}
								}

								if ( show )
								{
									break;
								} else {
									result = "";
								}
							} catch (NumberFormatException e) {
								// not a number
								if ( operator.equals(CONDITION_EQUALS) )
								{
									App.log(TAG, "condition str '"+variable+"' = '"+value+"'");
									if ( variable.equalsIgnoreCase(value) )
									{
										break;
									} else {
										result = "";
									}
								} else {
									result = "";
								}
							}

						}
					}
				}
			}

			// The block is replaced in place, and later blocks are found by rescanning the updated
			// text from its start.
			out.replace(match.start(), match.end(), result);

			// search again in the updated text
			match = pat_conditional.matcher(out);
		}

		if ( out != null )
		{
			return out.toString();
		} else {
			return in;
		}
	}

	/**
	 * Returns "index,value" for content 3 or 2, or an empty string when the value equals the last
	 * one returned and Data.force_update_all_dynamic is not set.
	 */
	public String getDynamicVal(int index) {
		String ret = null;

		if (content == 3) {
			if ( dynamic_content >= Data.dynamic_types.size() )
			{
				return "";
			}

			Dynamic dyn = Data.dynamic_types.get(dynamic_content);
			if ( dyn == null )
			{
				return "";
			}

			ret = dyn.getValueString(this, null);

			// handle conditionals before maths
			ret = process_conditionals(ret);
			// handle maths expressions in values
			ret = process_maths(ret);
		} else if (content == 2) {
			Data.countdown.get_countdown_time_diff(this);
			ret = String.valueOf(Data.countdown.get_countdown_time(this));
		}

		ret = clean_string(ret, 40);
		
		// The cache is updated whenever a value is returned, forced updates included, so the next
		// unforced call compares against it.
		if ( last_dynamic_val != null
			&& !Data.force_update_all_dynamic
			&& last_dynamic_val.equals(ret) ) {
			// not updated since last check, return empty string so its not sent to pebble
			return "";
		} else {
			last_dynamic_val = ret;
		}
		
		return "" + index + "," + ret;
	}

	/**
	 * Works like getDynamicVal but renders dynamic_size_format and keeps its own last value; for
	 * content 2 the value is empty, so only the first call returns "index,".
	 */
	public String getDynamicSizeVal(int index) {
		String ret = null;

		if (content == 3) {
			if (dynamic_content >= Data.dynamic_types.size()) {
				return "";
			}

			Dynamic dyn = Data.dynamic_types.get(dynamic_content);
			if (dyn == null) {
				return "";
			}
			
			App.log(TAG, "dynamic_size_format: "+dynamic_size_format+" (main format: "+dynamic_format+")");

			ret = dyn.getValueString(this, dynamic_size_format);
			App.log(TAG, "rendered: "+ret);
			// handle conditionals before maths
			ret = process_conditionals(ret);
			// handle maths expressions in values
			ret = process_maths(ret);
			
		} else if (content == 2) {
			ret = "";
		}

		ret = clean_string(ret, 40);
		
		if ( last_dynamic_size_val != null
			&& !Data.force_update_all_dynamic
			&& last_dynamic_size_val.equals(ret) ) {
			// not updated since last check, return empty string so its not sent to pebble
			return "";
		} else {
			last_dynamic_size_val = ret;
		}
		
		return "" + index + "," + ret;
	}

	public void set_time_zone(String value) {
		timezone = value;
		set_time_zone_offsets();
	}

	/**
	 * Every entry whose id matches is marked recently_used, and time_zone_index ends on the last
	 * match; with no match the index keeps its old value.
	 */
	public void set_time_zone_offsets() {
		time_zone_offset_mins = TimeZones.get_timezone_offset_mins(timezone);

		for (int tzi=0; tzi<TimeZones.time_zones.size(); tzi++)
		{
			final TimeZones tz = TimeZones.time_zones.get(tzi);

			if ( tz.id.equals(timezone) ) {
				tz.recently_used = true;
				time_zone_index = tzi;
			}
		}
	}
	
	/**
	 * countdown_time is held in seconds and the calendar in milliseconds.
	 */
	public void set_countdown_time(long epoch_secs)
	{
		countdown_time = epoch_secs;
		countdown_cal.setTimeInMillis(epoch_secs*1000);
	}

	public void set_countdown_time(int hour, int mins)
	{
		// The date already in the UTC calendar is kept, and the hour is in UTC. The seconds are
		// zeroed: a calendar that was never set holds the second it was made in.
		countdown_cal.set(Calendar.HOUR_OF_DAY, hour);
		countdown_cal.set(Calendar.MINUTE, mins);
		countdown_cal.set(Calendar.SECOND, 0);
		countdown_time = countdown_cal.getTimeInMillis()/1000;
	}

	/**
	 * month uses Calendar's zero-based numbering (January is 0), and the time of day already in
	 * the calendar is kept.
	 */
	public void set_countdown_time(int year, int month, int day)
	{
		countdown_cal.set(Calendar.YEAR, year);
		countdown_cal.set(Calendar.MONTH, month);
		countdown_cal.set(Calendar.DAY_OF_MONTH, day);
		countdown_time = countdown_cal.getTimeInMillis()/1000;
	}

	// characters that are not sent to the watch
	private static final Pattern CHARS_NOT_TO_SEND = Pattern.compile(
		"[^\\x0a\\x20-\\x7e\\xa1-\\xfe]");
	/**
	 * The result holds only newline, 0x20-0x7e and 0xa1-0xfe, with no comma and no semicolon, and
	 * never exceeds length bytes as limit_string_length counts them.
	 */
	public static String clean_string(String in, int length)
	{
		// remove all illegal characters
		String out = CHARS_NOT_TO_SEND.matcher(in).replaceAll("");
		
		// replace comma so not misunderstood as delimiter - normal backtick approximates as well as possible
		out = out.replace(',', '`');
		out = out.replace(";", "");
		
		// limit to the given number of bytes (note: greater than 127 counts as 2 bytes!)
		out = limit_string_length(out, length);
		
		return out;
	}

	/**
	 * Stops before the first character that would pass length, never splitting one: "aé" with
	 * length 2 gives "a", since é brings the count to 3.
	 */
	public static String limit_string_length(String in, int length) {
		// limit to the given number of bytes (note: greater than 127 counts as 2 bytes!)
		int size_running = 0;
		int set_length = 0;

		for ( int i=0; i<in.length(); i++ )
		{
			size_running += 1;

			if ( in.charAt(i) > 127 )
			{
				size_running += 1;
			}

			if ( size_running > length ) {
				break;
			}

			set_length = i+1;
		}

		return in.substring(0, set_length);
	}

	/**
	 * Uses the same count with no limit: "né" gives 3.
	 */
	public static int string_length_inc_utf(String in) {
		// count length up to 127 = 1, more than = 2
		int size_running = 0;

		for ( int i=0; i<in.length(); i++ )
		{
			size_running += 1;

			if ( in.charAt(i) > 127 )
			{
				size_running += 1;
			}
		}
		
		return size_running;
	}
	
	/**
	 * Reads the content type's rendering of dynamic_size_format as "numerator/denominator", so
	 * "3/4" gives 0.75.
	 */
	public float get_dynamic_size_perc() {
		final String ret = Data.content_types.get(content).getContentString(this, dynamic_size_format);
		
		if ( ret == null ) {
			return 1f;
		}
		
		final int div = ret.indexOf('/');
		
		// A missing '/', or one at the start or end, returns 1; only the first '/' splits, so
		// "1/2/3" fails to parse and also gives 1.
		if ( ! (div>0 && div < ret.length()-1) ) {
			return 1f;
		}
		
		final String numer = ret.substring(0, div);
		final String denom = ret.substring(div+1);
		
		try {
			float numer_float = Float.parseFloat(numer);
			float denom_float = Float.parseFloat(denom);
			
			// A zero or negative denominator returns 1 instead of dividing.
			if ( denom_float > 0f ) {
				return numer_float/denom_float;
			}
		} catch ( NumberFormatException e ) {
			App.log(TAG, "get_dynamic_size_perc NumberFormatException "+ret);
		}
		
		return 1f;
	}

	public Layer copy() {
		LayerText t = null;
		try {
			// clone() copies fields shallowly. Every copy gets its own Image and countdown_cal, so
			// an image or date picked for one leaves the other alone; only image layers reload.
			t = (LayerText)this.clone();
			t.countdown_cal = (Calendar) countdown_cal.clone();
			t.image = image.copy();
			
			if ( t.content == 4 ) {
				t.image.init_after_load();
			}
		} catch (CloneNotSupportedException e) {
			App.exception(TAG, e);
		}
		return t;
	}
	
	/**
	 * Booleans add 1231 or 1237, as Boolean.hashCode does. dynamic_format, dynamic_size_format,
	 * dynamic_content, countdown_time, the analogue widths and the plugin and tasker fields are
	 * left out, so changing only those keeps the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + align;
		result = prime * result + align_image;
		result = prime * result + animate;
		result = prime * result + animate_duration_ms;
		result = prime * result + (autohide ? 1231 : 1237);
		result = prime * result + content;
		result = prime * result + ((countdown_format == null) ? 0 : countdown_format.hashCode());
		result = prime * result + countdown_mode;
		result = prime * result + (dyn_left ? 1231 : 1237);
		result = prime * result + (dyn_right ? 1231 : 1237);
		result = prime * result + (dyn_top ? 1231 : 1237);
		result = prime * result + (dyn_bottom ? 1231 : 1237);
		result = prime * result + (inverter ? 1231 : 1237);
		result = prime * result + font;
		result = prime * result + ((image == null) ? 0 : image.mode);
		result = prime * result + ((image == null) ? 0 : image.comp_mode);
		result = prime * result + layer_type;
		result = prime * result + ((static_text == null) ? 0 : static_text.hashCode());
		result = prime * result + text_colour;
		result = prime * result + ((time_format == null) ? 0 : time_format.hashCode());
		result = prime * result + time_zone_offset_mins;
		result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
		result = prime * result + vibrate;
		result = prime * result + ((vibrate_pat != null) ? vibrate_pat.hashCode() : 0);
		result = prime * result + wrap;
		return result;
	}

}
