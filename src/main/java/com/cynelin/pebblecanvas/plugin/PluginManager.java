/*
 * Keeps the registry of external plugins and decides when each must be asked for fresh data.
 * Discovery runs in two steps: load_packages_with_intent_filter finds packages whose receivers
 * answer the definitions action, broadcasts a request to each and records its receiver in
 * possible_plugins. The plugin's reply, parsed by PluginReceiver, comes back through
 * add_plugin_def, which registers the plugin under its unique id only if its package was recorded
 * first. update_plugin_if_required then scans screen layers and sends each referenced text or
 * image plugin the list of layers it feeds.
 */
package com.cynelin.pebblecanvas.plugin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.events.EventPluginAdded;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PluginManager {
	private static final String tag = PluginManager.class.getSimpleName();
	
	/**
	 * Used as the fallback when a package-added intent has no EXTRA_UID; -1 matches no installed
	 * app's uid, so such a call queries only packages not yet known.
	 */
	public static final int UID_NONE = -1;

	private static final String ANALYTICS_CAT = "plugin";
	
	/**
	 * Registered plugins keyed by Plugin.get_unique_id, built from package and id within the
	 * package; a repeated definition replaces the earlier entry.
	 */
	private static HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	/**
	 * Packages found by discovery, keyed by package name, holding the receiver class that later
	 * broadcasts are addressed to.
	 */
	private static HashMap<String, PossiblePlugin> possible_plugins = new HashMap<String, PossiblePlugin>();
	
	public static void add_plugin_def(Plugin plug) {
		App.log(tag, "add_plugin_def: " + plug.get_unique_id() + " / " + plug.name + 
			" interface v" + plug.interface_version + " plugin " + plug.plugin_version +
			" image = " + (plug instanceof PluginImage));

		PossiblePlugin pp = possible_plugins.get(plug.pkg);
		// A definition from a package that discovery never recorded is dropped, since there would
		// be no receiver name for update requests.
		if (pp == null) {
			App.log(tag, "pp null");
			return;
		}
		
		plug.receiver = pp.receiver;
		
		plugins.put(plug.get_unique_id(), plug);

		Analytics.event(ANALYTICS_CAT, "add_plugin", plug.get_unique_id(), null);
		
	    // Passing no screen makes the new plugin's layers on all screens get requested at once,
	    // provided data is already initialised.
	    PluginManager.update_plugin_if_required(plug, null);

		EventPluginAdded event = new EventPluginAdded();
		PebbleBus.post(event);
	}
	
	public static Plugin get_plugin(String unique_id) {
		return plugins.get(unique_id);
	}

	public static Collection<Plugin> get_plugins() {
		return plugins.values();
	}
	
	public static void load_packages_with_intent_filter(int changed_uid) {
		Intent intent = new Intent("com.cynelin.pebblecanvas.plugin.REQUEST_DEFINITIONS");
        
		List<ResolveInfo> packages = 
				App.appContext.getPackageManager().queryBroadcastReceivers(intent, 0);

    	if (packages == null) {
    		return;
    	}
    	
        for (ResolveInfo pkg : packages) { 
        	ActivityInfo ai = pkg.activityInfo;
        	
        	// known packages are only re-queried when they are the changed one
        	if (possible_plugins.containsKey(ai.packageName)) {
        		// A package-added broadcast therefore re-queries only the package with that uid,
        		// plus any package seen for the first time.
        		if (changed_uid != ai.applicationInfo.uid) {
        			continue;
        		}
        	}

        	PossiblePlugin pp = new PossiblePlugin();
        	pp.pkg = ai.packageName;
        	pp.receiver = ai.name;
        	
        	request_defs(pp);
    		possible_plugins.put(pp.pkg, pp);

			App.log(tag, "adding possible plugin pkg: " + pp.pkg + " / " + pp.receiver);
        }
	}		
	
	private static void request_defs(PossiblePlugin pp) {
		App.log(tag, "request_defs: " + pp.pkg + " / " + pp.receiver);
		
		Intent intent = new Intent("com.cynelin.pebblecanvas.plugin.REQUEST_DEFINITIONS");
		// Naming the receiver class sends the request to that one plugin instead of every receiver
		// matching the action.
		intent.setClassName(pp.pkg, pp.receiver);
		App.appContext.sendBroadcast(intent);
	}
	
	public static void update_all_plugins_if_required() {
		for (Plugin plugin : plugins.values()) {
			update_plugin_if_required(plugin, null);
		}
	}
	
	public static void update_plugin_if_required(Plugin single_plug, Screen _screen) {
		// Before data is loaded there are no layers to feed, so nothing is requested.
		if (! App.is_data_inited) {
			App.log(tag, "data not inited");
			return;
		}
		
		if (single_plug == null) {
			App.log(tag, "update_plugin_if_required() single_plug = null");
		} else {
			App.log(tag, "update_plugin_if_required() single_plug = " + 
					single_plug.get_unique_id() + " (" + single_plug.name + ")");			
		}

		ArrayList<Screen> screens = new ArrayList<Screen>();
		
		// A given screen narrows both passes to that screen's layers; otherwise every stored
		// screen is scanned.
		if (_screen != null) {
			screens.add(_screen);
		} else {
			if (Data.screens == null) {
				App.log(tag, "Data.screens null");
				return;
			}
			
			for (Screen s : Data.screens) {
				screens.add(s);
			}			
		}
		
		// text
		
		HashSet<String> plugs = new HashSet<String>();

		// With a plugin given, only it is considered and only in the pass for its type, so a
		// PluginImage leaves the text set empty; with none, every uid used by a text layer with
		// content 3 and dynamic content 5 is collected.
		if (single_plug != null) {
			if (single_plug instanceof PluginText) {
				plugs.add(single_plug.get_unique_id());
			}
		} else {
			for (Screen s : screens) {
				for (Layer l : s.defs) {
					if (l instanceof LayerText) {
						LayerText lt = (LayerText) l;
						if (lt.content == 3) {
							if (lt.dynamic_content == 5) {
								if (lt.plugin_uid != null) { 
									plugs.add(lt.plugin_uid);
								}
							}
						}
					}
				}
			}
		}
		
		for (String uid : plugs) {
			Plugin plug = get_plugin(uid);
			// A layer may name a plugin whose definition has not arrived yet; such ids are
			// skipped.
			if (plug == null) {
				continue;
			}
			if (! (plug instanceof PluginText)) {
				continue;
			}

			App.log(tag, "plugin text: " + uid + " (" + plug.name + ")");

			ArrayList<LayerText> layers_process = new ArrayList<LayerText>();

			for (Screen s : screens) {
				for (Layer l : s.defs) {
					if (l instanceof LayerText) {
						LayerText lt = (LayerText) l;

						if (lt.content == 3 &&
							lt.dynamic_content == 5 &&
							lt.plugin_uid != null) { 

							// Layers without a dynamic_format are left out, because PluginText
							// builds its request by searching that string for masks.
							if (lt.plugin_uid.equals(plug.get_unique_id()) &&
								lt.dynamic_format != null) {
								layers_process.add(lt);
							}
						}
					}
				}
			}
	
			// Each plugin gets one request carrying all its layers rather than one request per
			// layer.
			if (layers_process.size() > 0) {
				plug.request_update(layers_process);
			}
		}

		// image
		
		plugs.clear();
		
		if (single_plug != null) {
			if (single_plug instanceof PluginImage) {
				plugs.add(single_plug.get_unique_id());
			}
		} else {
			for (Screen s : screens) {
				for (Layer l : s.defs) {
					if (l instanceof LayerText) {
						LayerText lt = (LayerText) l;
						if (lt.content == 4) {
							if (lt.image.mode == 3) {
								if (lt.plugin_uid != null) {
									plugs.add(lt.plugin_uid);
								}
							}
						}
					}
				}
			}
		}
		
		for (String uid : plugs) {
			Plugin plug = get_plugin(uid);
			if (plug == null) {
				continue;
			}
			if (! (plug instanceof PluginImage)) {
				continue;
			}

			App.log(tag, "plugin image: " + uid + " (" + plug.name + ")");
	
			ArrayList<LayerText> layers_process = new ArrayList<LayerText>();
					
			for (Screen s : screens) {
				for (Layer l : s.defs) {
					if (l instanceof LayerText) {
						LayerText lt = (LayerText) l;

						if (lt.content == 4 &&
							lt.image.mode == 3 &&
							lt.plugin_uid != null) { 
	
							if (lt.plugin_uid.equals(plug.get_unique_id())) {
								layers_process.add(lt);
							}
						}
					}
				}
			}
			
			if (layers_process.size() > 0) {
				plug.request_update(layers_process);
			}
		}
	}
	
	private static class PossiblePlugin {
		public String pkg;
		public String receiver;
	}
}
