/*
 * Lists plugin packages in a dialog: those installed, from PluginManager, and those referenced by
 * text layers of the saved screens. Both sources are merged into a map keyed by package name so
 * each package appears once, then copied into pkgs_list, which backs PluginAdapter. Tapping a row
 * opens the store page for that package through a market details URI.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.plugin.Plugin;
import com.cynelin.pebblecanvas.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/*
 * pops up a dialog to show user the installed plugins and those used in the screens, and whether they are installed
 */
public class DialogPlugins extends PebbleDialogFragment implements AdapterView.OnItemClickListener
{
	private final static String LOG_TAG = DialogPlugins.class.getSimpleName();
	private final static String MARKET_PREFIX = "market://details?id=";

	/**
	 * One row of the list; desc joins the names of the installed plugins in the package and stays
	 * empty for a package only known from a screen.
	 */
	private static class PluginPkg
	{
		String pkg;
		String desc;
		boolean installed;
	}
	
	/**
	 * Keyed by package name so repeated packages collapse into one row; pkgs_list holds the same
	 * rows in the order the adapter shows them.
	 */
	private HashMap<String, PluginPkg> pkgs = new HashMap<String, PluginPkg>();
	private ArrayList<PluginPkg> pkgs_list = new ArrayList<PluginPkg>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT <= 10)
		{
			setStyle(STYLE_NORMAL, R.style.Theme_PebbleCanvas_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Collection<Plugin> plugins_installed = PluginManager.get_plugins();
		
		if (plugins_installed != null)
		{
			for (Plugin plug : plugins_installed)
			{
				PluginPkg pkg = pkgs.get(plug.pkg);
				
				if (pkg == null)
				{
					pkg = new PluginPkg();
					pkg.pkg = plug.pkg;
					pkg.desc = plug.name;
					pkg.installed = true;
					pkgs.put(pkg.pkg, pkg);
				} else pkg.desc += ", " + plug.name;
			}
		}
		
		if (Data.screens != null)
		{
			for (Screen s : Data.screens)
			{
				for (Layer l : s.defs)
				{
					if (l instanceof LayerText)
					{
						LayerText lt = (LayerText) l;
						
						if (lt.plugin_uid == null)
							continue;
						
						// The package is derived from the layer's plugin_uid; a uid that yields no
						// package name is left out of the list.
						String pkg_name = Plugin.get_pkg(lt.plugin_uid);
						
						if (pkg_name != null)
						{
							PluginPkg pkg = pkgs.get(pkg_name);
							
							// A package already present, installed or not, is left as it is, so an
							// installed entry keeps its flag and names.
							if (pkg == null)
							{
								pkg = new PluginPkg();
								pkg.pkg = pkg_name;
								pkg.desc = "";
								pkg.installed = false;
								pkgs.put(pkg.pkg, pkg);
							}
						}
					}
				}
			}
		}
		
		ListView list = new ListView(getActivity());
		// Rows follow the HashMap's iteration order, which is not sorted.
		pkgs_list.addAll(pkgs.values());
		PluginAdapter adapter = new PluginAdapter(getActivity(), pkgs_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		getDialog().setTitle(R.string.plugins);
		
		return list;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes pkgs_list, the same list the adapter displays.
		PluginPkg pkg = pkgs_list.get (position);
		
		view_plugin(pkg.pkg);
	}

	/**
	 * intent to open market on the given package (pkg)
	 * 
	 * @param pkg
	 */
	private void view_plugin(String pkg)
	{
		Uri uri = Uri.parse(MARKET_PREFIX + pkg);
		App.log(LOG_TAG, "opening market for: '" + uri + "'");

		Activity act = getActivity();
		// getActivity returns null once the fragment is detached, in which case the tap does
		// nothing.
		if (null != act) {
			act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private class PluginAdapter extends ArrayAdapter<PluginPkg>
	{
		public PluginAdapter(Context _context, ArrayList<PluginPkg> _data)
		{
			// Resource id 0 is passed because getView inflates dialog_plugin_item itself.
			super(_context, 0, _data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			ItemHolder holder;

			// A recycled row reuses the view lookups cached in its tag; a new row inflates the
			// layout and stores them there.
			if (row == null)
			{
				LayoutInflater inflater = getActivity().getLayoutInflater();

				holder = new ItemHolder();

				row = inflater.inflate(R.layout.dialog_plugin_item, parent, false);
				holder.pkg = (TextView) row.findViewById(R.id.pkg);
				holder.desc = (TextView) row.findViewById(R.id.desc);
				holder.installed = (TextView) row.findViewById(R.id.installed);

				row.setTag(holder);
			} else holder = (ItemHolder) row.getTag();

			PluginPkg pkg = pkgs_list.get (position);
			
			holder.pkg.setText(pkg.pkg);
			holder.desc.setText(pkg.desc);
			
			if (pkg.installed)
				holder.installed.setText(R.string.installed);
			else holder.installed.setText(R.string.not_installed);
			
			return row;
		}

		private class ItemHolder
		{
			TextView pkg;
			TextView desc;
			TextView installed;
		}
	}
}
