package com.cynelin.pebblecanvas.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dynamic values from environment sensors. Readings are one-shot: gather_data() registers a
 * listener per sensor, and onSensorChanged() removes it after the first value.
 */
public class Sensors extends Dynamic implements SensorEventListener
{
	private static final String LOG_TAG = Sensors.class.getSimpleName();
	/**
	 * Marks sensors the device lacks. A real reading of exactly -100 would also be shown as NA.
	 */
	private static final float NOT_AVAILABLE = -100;
	
	@SuppressLint("InlinedApi")
	private static final int[] SENSORS = new int[] {
		Sensor.TYPE_PRESSURE,
		Sensor.TYPE_RELATIVE_HUMIDITY,
		Sensor.TYPE_AMBIENT_TEMPERATURE,
		Sensor.TYPE_LIGHT};
	
	/**
	 * The first four entries pair by index with SENSORS. The whole list pairs by index with
	 * R.array.sensor_format_string_descs, so these orders must change together.
	 */
	private static final String[] FORMAT_MASKS = new String[] {
		"%P", // Pressure
		"%H", // Humidity
		"%T", // Ambient Temperature
		"%L", // Light
		"%F",
		"%c",
		"%f",
		"%A",
		"%a"
	};
	
	private static final double CELSIUS_TO_FARENHEIT_X = 1.8d;
	private static final double CELSIUS_TO_FARENHEIT_PLUS = 32d;
	
	private static final float METRES_TO_F = 3.2808f;
	
	private static final String MASK_TEMP_F= "%F";
	private static final String MASK_TEMP_C_INTEGER= "%c";
	private static final String MASK_TEMP_F_INTEGER= "%f";
	private static final String MASK_ALTITUDE_M = "%A";
	private static final String MASK_ALTITUDE_F = "%a";
	private String na;
	
	/**
	 * current_value is indexed by sensor type constant, so this must be the largest type in
	 * SENSORS. TYPE_AMBIENT_TEMPERATURE is the largest of the four.
	 */
	@SuppressLint("InlinedApi")
    private static final int MAX_SENSOR_INDEX = Sensor.TYPE_AMBIENT_TEMPERATURE;
	
	private SensorManager sensorManager;
	private double[] current_value = new double[MAX_SENSOR_INDEX + 1];
	private double temp_farenh;
	
	public Sensors()
	{
		// On HTC devices with SDK 18 or later no sensor is touched, and sensorManager and na stay
		// null.
		if (isHTC4_3())
		{
			App.log(LOG_TAG, "HTC4.3. return");
		}
		else
		{
			sensorManager = (SensorManager) App.appContext.getSystemService(Context.SENSOR_SERVICE);
			na = App.appContext.getString(R.string.NA);
			gather_data();
		}
	}
	
    private boolean isHTC4_3() {

        String manufacturer = android.os.Build.MANUFACTURER;
        if (!manufacturer.toLowerCase(Locale.ENGLISH).contains("htc") || Build.VERSION.SDK_INT < 18) {
            return false;
        }
        return true;
    }
	
	@Override
	public String getDefaultFormatString(LayerText layer_text)
	{
		return "%T\u00b0";
	}
	
	/**
	 * Gather the sensor data by registering a listener.
	 * Do this only when screen is calculated and screen uses sensors.
	 */
	public void gather_data()
	{
		if (isHTC4_3())
		{
			App.log(LOG_TAG, "HTC4.3. return");
		}
		else
		{
            App.log(LOG_TAG, "gather_data");
			
			// Removes any listeners still waiting from an earlier call, so registrations do not
			// pile up.
			sensorManager.unregisterListener(this);
			
			for (int si:SENSORS)
			{
				Sensor s = sensorManager.getDefaultSensor(si);
				
				if (s == null)
				{
					App.log(LOG_TAG, "no sensor type "+si+" available");
					// Marks a missing sensor so getValueString() shows NA for its mask.
					current_value[si] = NOT_AVAILABLE;
				}
				else
				{
					sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
				}
			}
		}
	}
	
	/**
	 * Return whether a screen uses any Sensor dynamic value
	 * @param s The screen to check
	 * @return True if the active Screen accesses any Sensor values
	 */
	public static boolean screen_uses_sensors(Screen s)
	{
		// Returns true only if a text layer has content 3 and dynamic_content 1. A null screen
		// gives false; otherwise the layers of Data.get_active_screen() are scanned, not those of
		// s.
		boolean result = true;
		
		if (s != null)
		{
			boolean sensors = false;
			for (Layer l: Data.get_active_screen().defs)
			{
				if (l instanceof LayerText)
				{
					LayerText lt = (LayerText) l;
					
					if (lt.content == 3)
					{
						if (lt.dynamic_content == 1)
							sensors = true;
					}
				}
			}
			
			if (sensors)
				return result;
		}
		
		result = false;
		return result;
	}
	
	public boolean gather_data_if_required()
	{
		boolean result;
		
		if (Data.get_active_screen()!= null
		&&  Sensors.screen_uses_sensors(Data.get_active_screen()))
		{
			gather_data();
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Get the format masks for Sensors
	 */
	public ArrayList<FormatMask> getFormatMasks(LayerText layer_text)
	{
		ArrayList<FormatMask> ret = new ArrayList<FormatMask>();
		String[] descs = App.appContext.getResources().getStringArray(R.array.sensor_format_string_descs);
		
		for (int i=0; i<FORMAT_MASKS.length; i++)
		{
			FormatMask fm = new FormatMask();
			fm.mask = FORMAT_MASKS[i];
			fm.desc = descs[i];
			ret.add(fm);
		}
		
		return ret;
	}


	@SuppressLint("InlinedApi")
	@Override
	/**
	 * Replace all the masks we recognise in the mask supplied
	 */
	public String getValueString(LayerText layer_text, String override_mask)
	{
		String mask = override_mask;
		
		if (mask == null)
			mask = layer_text.dynamic_format;
		
		// Replace all SENSOR masks with the relevant value.
		int i=0;
		// i walks FORMAT_MASKS in step with SENSORS.
		for (int si:SENSORS)
		{
			if (mask.contains(FORMAT_MASKS[i]))
			{
				if (current_value[si] == NOT_AVAILABLE)
				{
					mask = mask.replace(FORMAT_MASKS[i], na);
				}
				else
				{
					mask = mask.replace(FORMAT_MASKS[i], round(current_value[si], 1));
				}
			}
			
			i++;
		}

		// Without a temperature sensor the derived temperatures are not available either.
		if (current_value[Sensor.TYPE_AMBIENT_TEMPERATURE] == NOT_AVAILABLE)
			mask = mask.replace(MASK_TEMP_F, na).replace(MASK_TEMP_C_INTEGER, na).replace(MASK_TEMP_F_INTEGER, na);

		if (mask.contains(MASK_TEMP_F))
			mask = mask.replace(MASK_TEMP_F, round(temp_farenh, 1));

		if (mask.contains(MASK_TEMP_C_INTEGER))
			mask = mask.replace(MASK_TEMP_C_INTEGER, round(current_value[Sensor.TYPE_AMBIENT_TEMPERATURE], 0));
		
		if (mask.contains(MASK_TEMP_F_INTEGER))
			mask = mask.replace(MASK_TEMP_F_INTEGER, round(temp_farenh, 0));


		// With no pressure sensor, or no reading yet, there is no altitude.
		if (current_value[Sensor.TYPE_PRESSURE] <= 0)
			mask = mask.replace(MASK_ALTITUDE_M, na).replace(MASK_ALTITUDE_F, na);

		// The altitude is truncated to an int before rounding; for example, 123.9 m shows as 123.
		if (mask.contains(MASK_ALTITUDE_M))
			mask = mask.replace(MASK_ALTITUDE_M, round((int) SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, (float) current_value[Sensor.TYPE_PRESSURE]), 0));
		
		if (mask.contains(MASK_ALTITUDE_F))
		{
			float altitude_m = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, (float) current_value[Sensor.TYPE_PRESSURE]);
			// For example, 100 m gives 328.08 ft, shown as 328.
			float altitude_f = altitude_m * METRES_TO_F;
			mask = mask.replace(MASK_ALTITUDE_F, round((int) altitude_f, 0));
		}
			
		return mask;
	}
	
	/**
	 * Round the given double to the indicated decimal places and return the result as a string
	 */
	public static String round(double value, int decimal_places)
	{
		String s;
		double m;
		int i;
		
		if (decimal_places == 0)
		{
			i = (int) Math.round(value);
			s = String.valueOf(i);
		}
		else
		{
			// For one decimal place m is 10: 21.46 becomes 214.6, rounds to 215, and gives 21.5.
			m = Math.pow(10, decimal_places);
			value = Math.round(value*m)/m;
			
			// Whole numbers are shown without a decimal part
			if (value == (int) value)
			{
				i = (int) value;
				s = String.valueOf(i);
			}
			else
			{
				s = String.valueOf(value);
			}
		}
		
		return s;
	}

	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Accuracy changes are ignored.
	}
	
	private static double c_to_f(float c)
	{
		// For example, 20 °C gives 20 × 1.8 + 32 = 68 °F.
		return (c * CELSIUS_TO_FARENHEIT_X) + CELSIUS_TO_FARENHEIT_PLUS;
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event)
	{		
		// Each sensor used here reports its reading in the first value.
		current_value[event.sensor.getType()] = event.values[0];
		
		// Only the first reading per gather is kept; later changes need another gather_data().
		sensorManager.unregisterListener(this, event.sensor);
		
		// temp_farenh is set only from a temperature reading. If no such reading arrives from a
		// sensor the device has, %F and %f keep the last value, which starts at 0.
		if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
			temp_farenh = c_to_f(event.values[0]);
	}
}
