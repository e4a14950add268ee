package com.cynelin.pebblecanvas.dynamic;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.plugin.Plugin;
import com.cynelin.pebblecanvas.plugin.PluginManager;
import com.cynelin.pebblecanvas.plugin.PluginText;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;

/**
 * PluginDummy stands in for a text plugin. When the plugin is not installed it displays
 * a 'plugin not installed' message; otherwise it passes through to the installed plugin.
 */
public class PluginDummy extends Dynamic
{
	/**
	 * Loaded on first use and shared by all instances.
	 */
	private static String plugin_ni;
	
	/**
	 * Get a standard message saying that the plugin isn't installed, or the value from the
	 * plugin if it is an installed text plugin.
	 */
	public String getValueString(LayerText layer_text, String override_mask)
	{
		Plugin plug = PluginManager.get_plugin(layer_text.plugin_uid);
		String s;
		
		// No plugin is installed with this uid, so the 'not installed' text is shown.
		if (plug == null)
		{
			if (plugin_ni == null)
				plugin_ni = App.appContext.getString(R.string.plugin_ni);
			
			s = plugin_ni;
		}
		else if (plug instanceof PluginText)
		{
			PluginText pt = (PluginText) plug;
			s = pt.getValueString(layer_text, override_mask);
		
		}
		else
		{
			// The plugin is installed but is not a text plugin, so it has nothing to show.
			s = "";
		}
		
		return s;
	}
	
	@Override
	/**
	 * Return format masks as provided by the plugin, or null if it is not an installed text plugin.
	 */
	public ArrayList<FormatMask> getFormatMasks(LayerText layer_text)
	{
		// Stays null unless an installed text plugin supplies masks, so callers must handle null.
		ArrayList<FormatMask> list = null;
		
		Plugin plug = PluginManager.get_plugin(layer_text.plugin_uid);
		
		if (plug != null)
		{
			if (plug instanceof PluginText)
			{
				PluginText pt = (PluginText) plug;
				list = pt.getFormatMasks(layer_text);
			}
		}
		
		return list;
	}

	/**
	 * Obtain the default format string from the plugin, or an empty string if it is not an installed text plugin.
	 */
	@Override
	public String getDefaultFormatString(LayerText layer_text)
	{
		Plugin plug = PluginManager.get_plugin(layer_text.plugin_uid);
		String s;
		
		if (plug == null)
		{
			s = "";
		}
		else if (plug instanceof PluginText)
		{
			PluginText pt = (PluginText) plug;
			s = pt.getDefaultFormatString(layer_text);
		
		}
		else
		{
			s = "";
		}
		
		return s;
	}
}
