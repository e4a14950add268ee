/*
 * Holds a text plugin's format masks and the latest value for each, and expands a layer's format
 * string with them. Masks come from the definition through pop_format_masks. mask_values is seeded
 * with example values at definition time and refilled by PluginReceiver on each update.
 * request_update_sub asks the plugin only for masks that appear in the given layers' formats,
 * keyed with each layer's params.
 */
package com.cynelin.pebblecanvas.plugin;

import android.content.Intent;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PluginText extends Plugin {
	private static final String tag = PluginText.class.getSimpleName();
	
	private ArrayList<FormatMask> format_masks = new ArrayList<FormatMask>();
	
	/**
	 * Keys are either a bare mask or a mask with params added by add_param_to_mask; getValueString
	 * tries the params form first.
	 */
	public HashMap<String, String> mask_values = new HashMap<String, String>();
	
	public String default_format_string;
	
	public void pop_format_masks(ArrayList<String> masks, ArrayList<String> mask_descs, 
		ArrayList<String> mask_examples) {
		// Old masks are dropped on redefinition, but mask_values keeps any earlier entries.
		format_masks.clear();
		
		for (int i=0; i<masks.size(); i++) {
			FormatMask fm = new FormatMask();
			fm.mask = masks.get(i);		
			// A missing description becomes empty rather than failing.
			fm.desc = i < mask_descs.size() ? mask_descs.get(i) : "";
			
			if (mask_examples != null) {
				try {
					mask_values.put(fm.mask, mask_examples.get(i));
				} catch(IndexOutOfBoundsException e) {
					App.log(tag, "ioob mask_values");
				}
			}
			
			format_masks.add(fm);
		}
	}
	
	@Override
	public String getValueString(LayerText layer, String override_mask) {	
		String mask = override_mask;
		if (mask == null) {
			mask = layer.dynamic_format;
		}

		for (FormatMask cur : format_masks) {
			// Example: format 'Temp %T', params 'c' and mask_values {'%T#c#':'21'} give 'Temp 21';
			// without the '%T#c#' entry the bare '%T' value is used, and with neither the mask is
			// removed.
			if (mask.contains(cur.mask)) {
				String this_mask = cur.mask;
				if (layer.plugin_params != null) {	
					this_mask = add_param_to_mask(this_mask, layer.plugin_params);
				}

				String val = mask_values.get(this_mask);
				
				if (val != null) {
					mask = mask.replace(cur.mask, val);
				} else { 
					if (layer.plugin_params != null) {
						val = mask_values.get(cur.mask);
					
						if (val != null) {
							mask = mask.replace(cur.mask, val);
						} else {
							mask = mask.replace(cur.mask, "");
						}
					} else {
						mask = mask.replace(cur.mask, "");
					}			
				}
			}
		}
		
		return mask;
	}
	
	@Override
	public ArrayList<FormatMask> getFormatMasks(LayerText layer) {
		return format_masks;
	}
	
	@Override
	public String getDefaultFormatString(LayerText layer) {
		return default_format_string;
	}
	
	public static String add_param_to_mask(String mask, String param) {
		// Example: mask '%T' with param 'c' gives '%T#c#', the same key sent to the plugin and
		// used for lookup.
		return mask + "#" + param + "#";
	}
		
	@Override
	public void request_update_sub(ArrayList<LayerText> layers_process) {
		App.log(tag, "request_update text: " + get_unique_id() + " (" + name + ")" + 
			" layers: '" + layers_process.size() + "'");
		
		Intent intent = new Intent("com.cynelin.pebblecanvas.plugin.REQUEST_UPDATE");
		intent.putExtra("PACKAGE", pkg);
		intent.putExtra("ID", id_in_pkg);
		
		HashSet<String> masks_used = new HashSet<String>();
		
		for (FormatMask cur : format_masks) {
			for (LayerText lt : layers_process) {
				if (lt.dynamic_format.contains(cur.mask)) {
					if (lt.plugin_params != null) {	
						masks_used.add(add_param_to_mask(cur.mask, lt.plugin_params));
					} else {
						masks_used.add(cur.mask);
					}
				}
			}
		}

		// No broadcast is sent when none of the layers uses any of this plugin's masks.
		if (masks_used.size() == 0) {
			App.log(tag, "masks_used.size() == 0");
			return;
		}
		
		ArrayList<String> masks_used_array = new ArrayList<String>();
		masks_used_array.addAll(masks_used);

		intent.putStringArrayListExtra("FORMAT_MASK", masks_used_array);

		intent.setClassName(pkg, receiver);
		App.appContext.sendBroadcast(intent);
	}

}
