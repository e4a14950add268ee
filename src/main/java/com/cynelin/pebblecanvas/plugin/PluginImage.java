/*
 * Holds the bitmap an image plugin last supplied and pushes it into every layer bound to this
 * plugin. set_bitmap decodes a file path, shrinks it through Image.scale_down_master, stores it in
 * source_image and hands it to matching layers on all stored screens and on the screen being
 * edited. request_update_sub asks the plugin's receiver by broadcast for a fresh image. The
 * text-mask methods return empty values, since an image plugin supplies no text.
 */
package com.cynelin.pebblecanvas.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.EditFrag;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Image;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;

public class PluginImage extends Plugin {
	private static final String tag = PluginImage.class.getSimpleName();

	/**
	 * Most recent decoded image, passed as-is to each matching layer's load_plugin_bitmap; it
	 * stays null until a decode succeeds.
	 */
	public Bitmap source_image;
	
	public void set_bitmap(String img_uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves memory
			// and drops alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap b = BitmapFactory.decodeFile(img_uri, opt);
			Image.dump_bitmap_info(tag, "b1", b);
		
			if (b == null) {
				App.log(tag, "bmp null");
				return;
			}
			
	        // The arguments go height first, then width; when d.scaled is false the decoded bitmap
	        // is kept at full size.
	        Image.Dimens d = Image.scale_down_master(b.getHeight(), b.getWidth());
	    	if (d.scaled) {
		        b = Bitmap.createScaledBitmap(b, (int)d.width, (int)d.height, true); 
	    	}
	        
			if (source_image == null && b == null) {
				App.log(tag, "img same (null)");
			} else if (source_image != null && b != null && 
				source_image.equals(b)) {
				App.log(tag, "img same");
			} else {
				if (! App.is_data_inited) {
					App.log(tag, "data not inited");
				}
				source_image = b; 
	
				Image.dump_bitmap_info(tag, "b2", b);
	
				for (Screen s : Data.screens) {
					process_screen_for_update(s);					
				}
			
				// The screen under edit in EditFrag is refreshed too when present, so it also
				// shows the new image.
				if (EditFrag.screen_working != null) {
					process_screen_for_update(EditFrag.screen_working);
				}				
			}
		}
		catch (OutOfMemoryError e) {
			// An image too large to decode or scale ends here, so source_image and the layers keep
			// their previous image and only a status message is shown.
			Status.update_status(R.string.out_of_memory_loading_image);
		}
	}

	private void process_screen_for_update(Screen s) {
		for (Layer l : s.defs) {
			if (l instanceof LayerText) {
				LayerText lt = (LayerText) l;
				// Only layers with content 4, image mode 3 and this plugin's unique id receive the
				// image; PluginManager's image pass selects layers with the same test.
				if (lt.content == 4) {
					if (lt.image.mode == 3) {
						if (lt.plugin_uid != null) {
							if (lt.plugin_uid.equals(get_unique_id())) {
								lt.image.load_plugin_bitmap(source_image);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public String getValueString(LayerText layer, String override_mask) {
		return "";
	}
	
	@Override
	public ArrayList<FormatMask> getFormatMasks(LayerText layer) {
		return null;
	}
	
	@Override
	public String getDefaultFormatString(LayerText layer) {
		return "";
	}

	@Override
	public void request_update_sub(ArrayList<LayerText> layers_process) {
		App.log(tag, "request_update image: " + get_unique_id() + " (" + name + ")");
		
		Intent intent = new Intent("com.cynelin.pebblecanvas.plugin.REQUEST_UPDATE");
		intent.putExtra("PACKAGE", pkg);
		intent.putExtra("ID", id_in_pkg);
		if (layers_process != null) {
			if (layers_process.size() > 0) {
				// Only the first layer's plugin_params are sent, so every layer using this plugin
				// gets an image requested with that one set of params.
				intent.putExtra("IMAGE_PARAMS",
					layers_process.get(0).plugin_params);
			}
		}

		intent.setClassName(pkg, receiver);
		App.appContext.sendBroadcast(intent);
	}
}
