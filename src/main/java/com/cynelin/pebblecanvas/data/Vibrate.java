/*
 * Checks a dash-separated vibration pattern and plays it on the device. Each digit becomes a
 * duration in 50 ms steps, and the durations go to the system Vibrator once as alternating pauses
 * and vibrations.
 */
package com.cynelin.pebblecanvas.data;

import android.content.Context;
import android.os.Vibrator;

import com.cynelin.pebblecanvas.App;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vibrate
{
    private static final String VIBRATE_LOG_TAG = Vibrate.class.getSimpleName();
	/**
	 * Accepts one to seven digits from 1 to 9 joined by single dashes; matches() requires the
	 * whole string, so "0", "12" or "1--2" fail.
	 */
	private static Pattern PAT_VIBRATE_VALID = Pattern.compile("[1-9](-[1-9]){0,6}"); // 1 to 7 digits separated by '-', e.g. '2-1-4'

	public static boolean validate_vib_pattern(String pattern)
	{ 
		boolean ok;

		if (pattern == null)
            ok = false;
		else
		{
			Matcher match = PAT_VIBRATE_VALID.matcher(pattern);
			ok = match.matches();
		}

        App.log(VIBRATE_LOG_TAG, "validate_vib_pattern: '" + pattern + "' - " + ok);

		return ok;
	}
	
	/**
	 * Does nothing for an invalid pattern, so only digits and dashes reach the loop below.
	 */
	public static void test_vibrate_pattern(String pattern)
	{
        boolean ok = validate_vib_pattern(pattern);
		
		if (ok)
		{
            ArrayList<Long> pat_al = new ArrayList<Long>();

            // 50ms per digit unit
            long val;
			for (int i = 0; i < pattern.length(); i++)
			{
				char c = pattern.charAt(i);
				if (Character.isDigit(c))
				{
					val = 50 * Character.getNumericValue(c);
					pat_al.add(val);
				}
			}
			
			// leading 0 delay before the first vibration
			long[] pat_arr = new long[pat_al.size() + 1]; 
			// Vibrator reads the array as alternating off and on durations starting with off, so
			// this 0 makes the first digit a vibration. Example: "2-1-4" gives {0, 100, 50, 200}:
			// buzz 100 ms, pause 50 ms, buzz 200 ms.
			pat_arr[0] = 0;
			int i = 1;
			for (long k : pat_al)
			{
				pat_arr[i++] = k;
			}
			
	        Vibrator v = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);

            App.log(VIBRATE_LOG_TAG, "triggering vibrate");
     		// A repeat index of -1 plays the pattern once.
     		v.vibrate(pat_arr, -1);
		}
	}
	
}
