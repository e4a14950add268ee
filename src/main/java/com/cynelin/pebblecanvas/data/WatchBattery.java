/*
 * Stores the watch's battery state, parsed from a message of three comma-separated integers.
 */
package com.cynelin.pebblecanvas.data;

import com.cynelin.pebblecanvas.App;

public class WatchBattery
{
    private static final String WATCH_BATTERY_LOG_TAG = WatchBattery.class.getSimpleName();
	public int charge_perc;
	public int is_charging;
	public int is_plugged;
	
	public WatchBattery()
	{
	}

    /**
     * Expects charge, charging and plugged in that order; "85,0,1" sets charge_perc 85,
     * is_charging 0, is_plugged 1. Fields are set one by one, so on a short or non-numeric message
     * those before the failure take new values, the rest keep old ones, and the error is only
     * logged.
     */
    public void parse_string_from_watch(String in)
    {
		String[] elements = in.split(",");
		
		try
		{
            charge_perc = Integer.parseInt(elements[0]);
            is_charging = Integer.parseInt(elements[1]);
            is_plugged = Integer.parseInt(elements[2]);

            App.log(WATCH_BATTERY_LOG_TAG, "charge_perc: " + charge_perc + " is_charging: " + is_charging + " is_plugged: " + is_plugged);
		}
        catch (IndexOutOfBoundsException e)
        {
            // order 0, 1, 2: charge_perc, is_charging, is_plugged
            App.exception(WATCH_BATTERY_LOG_TAG, e);
        }
        catch (NumberFormatException e)
        {
            // something not an integer
            App.exception(WATCH_BATTERY_LOG_TAG, e);
        }
    }
}
