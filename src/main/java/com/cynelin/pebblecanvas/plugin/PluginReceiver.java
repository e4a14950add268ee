/*
 * Receives broadcasts from plugins and from the system and routes each by action. DEFINITION
 * replies build a PluginText or PluginImage from the extras and register it with PluginManager.
 * NOTIFY_UPDATE makes the manager request fresh data for the active screen, and UPDATE stores the
 * text values or image a plugin sends, then calls Communicate.send_message_vals_only. SHOW_SCREEN
 * publishes the named screen, and a package install starts a new discovery scan. A missing
 * required extra ends handling with a log line.
 */
package com.cynelin.pebblecanvas.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.service.Communicate;

import java.util.ArrayList;

public class PluginReceiver extends BroadcastReceiver 
{
   private static final String tag = PluginReceiver.class.getSimpleName();

   @Override
   public void onReceive(Context context, Intent intent) 
   {	   
	   if (intent.getAction().equals("com.cynelin.pebblecanvas.plugin.NOTIFY_UPDATE")) {
		   // plugin has changed data and asks for an update request
		   
		   if (! App.is_data_inited) {
				App.log(tag, "data not inited");
				return;
		   }

		   String pkg = intent.getStringExtra("PACKAGE");	  
		   if (pkg == null) {
				App.log(tag, "pkg null");
				return;		   
		   }
				 
		   // -999 marks an absent ID extra, as it does for the other integer extras read here.
		   int def_id = intent.getIntExtra("ID", -999);
		   if (def_id == -999) {
				App.log(tag, "no def id");
				return;		   
		   }
		   
		   String unique_id = Plugin.get_unique_id(pkg, def_id);
		   App.log(tag, "updates available for " + unique_id);

	       Plugin plug = PluginManager.get_plugin(unique_id);
	       // An unknown id is only logged: with a null plugin the manager refreshes every plugin
	       // used on the active screen instead of one.
	       if (plug == null) {
				App.log(tag, "plugin not found with id '" + unique_id + "'");
	       }

	       PluginManager.update_plugin_if_required(plug, Data.get_active_screen());
		   
	   } else if (intent.getAction().equals("com.cynelin.pebblecanvas.plugin.DEFINITION")) {
		   // plugin has replied with data it wishes to make available for layer content
		   
		   int type = intent.getIntExtra("TYPE", -999);
		   if (type == -999) {
				App.log(tag, "no type");
				return;
		   }	   
			   
		   Plugin plug;

		   // Type 1 builds a text plugin, whose definition must carry mask and description lists;
		   // type 2 builds an image plugin with no extra fields.
		   if (type == 1) {
			   PluginText ptext = new PluginText();
			   plug = ptext;

			   ArrayList<String> masks = intent.getStringArrayListExtra("FORMAT_MASKS");
			   if (masks == null) {
					App.log(tag, "masks null");
					return;
			   }
			   
			   ArrayList<String> mask_descs = intent.getStringArrayListExtra("FORMAT_DESCS");
			   if (mask_descs == null) {
					App.log(tag, "mask_descs null");
					return;		   
			   }

			   ArrayList<String> mask_examples = intent.getStringArrayListExtra("FORMAT_EXAMPLES");
			   if (mask_examples == null) {
					// Examples are optional; without them pop_format_masks seeds no values into
					// mask_values.
					App.log(tag, "mask_examples null (allowed)");
			   }

			   ptext.pop_format_masks(masks, mask_descs, mask_examples);
			   
			   ptext.default_format_string = intent.getStringExtra("FORMAT_DEFAULT");
			   App.log(tag, "ptext.default_format_string: " + ptext.default_format_string);
			   // An absent default becomes an empty string, so getDefaultFormatString returns
			   // empty rather than null.
			   if (ptext.default_format_string == null) {
				   ptext.default_format_string = "";
			   }
		   } else if (type == 2) {
			   PluginImage pimg = new PluginImage();
			   plug = pimg;
		   } else {
				App.log(tag, "unknown type: " + type);
				return;
		   }
		   
		   plug.plugin_version = intent.getStringExtra("PLUGIN_VERSION");			   
		   plug.params_desc = intent.getStringExtra("PARAMS_DESC");

		   // A missing interface version reads as -1.
		   plug.interface_version = intent.getIntExtra("INTERFACE_VERSION", PluginManager.UID_NONE);
		
		   plug.pkg = intent.getStringExtra("PACKAGE");	  
		   if (plug.pkg == null) {
				App.log(tag, "pkg null");
				return;		   
		   }
	
		   plug.id_in_pkg = intent.getIntExtra("ID", -999);
		   
		   if (plug.id_in_pkg == -999) {
				App.log(tag, "no def id");
				return;		   
		   }
		   
		   plug.name = intent.getStringExtra("NAME");
		   if (plug.name == null) {
			   App.log(tag, "name null");
			   return;
		   }

		   // Registration is dropped there unless discovery recorded this package first.
		   PluginManager.add_plugin_def(plug);
		   		   
	   } else if (intent.getAction().equals("com.cynelin.pebblecanvas.plugin.UPDATE")) {
		   // plugin has provided update with one or more masks and associated data for required layers
		   
		   if (! App.is_data_inited) {
				App.log(tag, "data not inited");
				return;
		   }

		   String pkg = intent.getStringExtra("PACKAGE");	  
		   if (pkg == null) {
				App.log(tag, "pkg null");
				return;		   
		   }
				 
		   int def_id = intent.getIntExtra("ID", -999);
		   if (def_id == -999) {
				App.log(tag, "no def id");
				return;		   
		   }
		   
		   String unique_id = Plugin.get_unique_id(pkg, def_id);
		   
	       Plugin plug = PluginManager.get_plugin(unique_id);
	       if (plug == null) {
				App.log(tag, "plugin not found with id '" + unique_id + "'");
				// Unlike NOTIFY_UPDATE, an update from an unregistered plugin is discarded
				// entirely.
				return;
	       }
	       
	       App.log(tag, "update for plugin " + plug.get_unique_id() + " (" + plug.name + ")");
	       
	       if (plug instanceof PluginText) {		   
			   PluginText ptext = (PluginText) plug;
			   
			   ArrayList<String> masks = intent.getStringArrayListExtra("FORMAT_MASK");
			   if (masks == null) {
					App.log(tag, "masks null");
					return;
			   }
	
			   ArrayList<String> mask_values = intent.getStringArrayListExtra("MASK_VALUES");
			   if (mask_values == null) {
					App.log(tag, "mask_values null");
					return;		   
			   }
			   
			   // Values pair with masks by index: masks ['%A','%B'] with values ['1'] store
			   // '%A'→'1' and log a missing value for '%B'; extra values are ignored, and a null
			   // value leaves the old one in place.
			   for (int i=0; i<masks.size(); i++) {
				   String mask = masks.get(i);
				   try {
					   String val = mask_values.get(i);
					   if (val != null) {
					   		App.log(tag, "storing mask '" + mask + "' value '" + val + "'");
					   		ptext.mask_values.put(mask, val);
					   }
				   } catch (IndexOutOfBoundsException e) {
					   App.log(tag, "no value supplied for mask '" + mask + "'");
				   }
			   }

	       } else if (plug instanceof PluginImage) {
	    	   PluginImage pimg = (PluginImage) plug;
	    	   String img = intent.getStringExtra("IMAGE");
	    	   pimg.set_bitmap(img);
	       } 
		   
		   // Runs for both plugin types, after the new values or image are stored.
		   Communicate.send_message_vals_only();
		   
	   } else if (intent.getAction().equals("com.cynelin.pebblecanvas.plugin.SHOW_SCREEN")) {
		   // plugin requests a change of the active screen
		   
		   String screen_name = intent.getStringExtra("SCREEN_NAME");	  
		   if (screen_name == null) { 
				App.log(tag, "pkg null");
				return;
		   }
		   
		   // '<NONE>' and an empty name both mean no screen change.
		   if (screen_name.equals("<NONE>")) {
			   return;
		   }
		   
		   if (screen_name.length() == 0) {
			   return;
		   }
			   
		   // The name checks come first, so a request that is ignored returns without needing data
		   // loaded.
		   if (! App.is_data_inited) {
				App.log(tag, "CANVAS_ACTION_SHOW_SCREEN: data not inited");
				return;
		   }
		   
		   // find screen with specified name
		   
		   for (Screen s : Data.screens) {
			   if (s.getName().equals(screen_name)) {
					App.log(tag, "plugin/intent: setting active screen: '" + s.getName() + "'");		   
					Communicate.publish_screen(s);
					return;
			   }
		   }

	   } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
		   App.log(tag, "Intent.ACTION_PACKAGE_ADDED");

		   int uid = intent.getIntExtra(Intent.EXTRA_UID, PluginManager.UID_NONE);
		   // Re-queries the newly added package while leaving other known plugins alone.
		   PluginManager.load_packages_with_intent_filter(uid);

	   } 
   }
}
