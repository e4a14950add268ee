/*
 * Shows the stored screens as a scrolling list, one row per screen with a preview, its name, an
 * active marker, a "use" checkbox and edit, share and publish buttons. onCreateViewSub builds a
 * fresh ListView, and onResume or the refresh and plugin events call load, which copies
 * Data.screens into defs_local and binds or notifies the adapter. Row views share one ItemHolder
 * through their tags, so onClick can read the row position and act on Data.screens at that index.
 * The edit and share buttons first store their holder in context_menu_ref_holder, and
 * onItemSelected later reads the position from it. Adding or copying a screen sets
 * new_screen_show, which the next highlighting load scrolls into view.
 */
package com.cynelin.pebblecanvas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.events.EventPluginAdded;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.ui.DialogConfirmDelete;
import com.cynelin.pebblecanvas.ui.DialogStackmobUser;
import com.cynelin.pebblecanvas.ui.HintedImageButton;
import com.cynelin.pebblecanvas.ui.PebbleFragment;
import com.cynelin.pebblecanvas.ui.PebbleSimBridge;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;
import com.selraro.android.lib.newpopupmenu.MenuItem;
import com.selraro.android.lib.newpopupmenu.PopupMenu;

import java.util.ArrayList;

public class ScreensFrag extends PebbleFragment implements
		View.OnClickListener,
        PopupMenu.OnItemSelectedListener {

	private static final String SCREENS_LOG_TAG = ScreensFrag.class.getSimpleName();
	/**
	 * Stays false until an adapter has been built for the current ListView, so load knows whether
	 * to create the adapter or just notify it.
	 */
	private boolean initialised = false;

	/**
	 * Popup item ids: 1 and 2 go in each row's edit menu, 3 to 5 in its share menu, and
	 * onItemSelected dispatches on them.
	 */
	private static final int POPUP_ID_COPY     = 1;
    private static final int POPUP_ID_DELETE   = 2;
    private static final int POPUP_ID_SCREEN_STORE = 3;
    private static final int POPUP_ID_SHARE    = 4;
    private static final int POPUP_ID_FROM_SCREEN_STORE    = 5;
	/**
	 * Sentinel for "no row found" while load searches for the index to scroll to.
	 */
	private static final int NONE = -1;
    private ListView list;
    private ScreenAdapter adapter;
    /**
     * The adapter is bound to this one list instance, and load refills it in place, so
     * notifyDataSetChanged sees the new contents.
     */
    private ArrayList<Screen> defs_local = new ArrayList<Screen>();
    
    /**
     * Set by onClick just before a row's popup is shown, so that onItemSelected knows which row's
     * menu was used.
     */
    private ItemHolder context_menu_ref_holder;
    
    /**
     * Screen to scroll to on the next highlighting load; it is cleared once it is found in the
     * list.
     */
    private Screen new_screen_show = null;

    public ScreensFrag() {
    	App.log(SCREENS_LOG_TAG, "ScreensFrag()");
    	setHasOptionsMenu(false);
    	setRetainInstance(false);
    }
	
    /**
     * Establish the UI.
     */
	@Override
	public final View onCreateViewSub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A new ListView is made each time the view is created, so initialised is reset and the
    	// next load builds an adapter for it.
    	list = new ListView(getActivity());
		initialised = false;
		getActivity().setProgressBarIndeterminateVisibility(true);
		// Makes the following onResume run a load for the new list.
		refresh_required = true;
		return list;
	}
	
	/**
	 * Handle refresh screens notifications.
	 */
	@Override
	protected void refresh_screens(EventRefreshScreens event) {
		App.log(SCREENS_LOG_TAG, "refresh_screens " + event);
		refresh_if_resumed();
	}

	private boolean refresh_required = true;
	/**
	 * Loads at once only while resumed, since load works on the activity and the list; otherwise
	 * the refresh is deferred to onResume through refresh_required.
	 */
	private void refresh_if_resumed() {
		if (isResumed()) {
    		App.log(SCREENS_LOG_TAG, "data_loaded_callback(): isResumed");
    		load(true);	
    		refresh_required = false;
    	} else {
    		App.log(SCREENS_LOG_TAG, "data_loaded_callback(): not isResumed, setting refresh_required");
    		refresh_required = true;
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		App.log(SCREENS_LOG_TAG, "refresh_required=" + refresh_required);
		// Consumes a refresh that was requested while the fragment was paused, or the initial one
		// set when the view was created.
		if (refresh_required) {
			load(true);
			refresh_required = false;
		}
	}
	
    
	/**
	 * Load the screens into the view and refresh it.
	 * @param _highlight When true then ensure the new or active screen is visible in the list.
	 */
	private void load(boolean _highlight) {
		App.log(SCREENS_LOG_TAG, "load: highlight = " + _highlight);
		// The activity's spinner stays on while the list is refilled and is switched off at the
		// end.
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		if (!App.is_data_inited) {
			App.log(SCREENS_LOG_TAG, "data not inited; return");
			return;
		}
	
	    // Takes a snapshot of Data.screens; the row positions used by the click and menu handlers
	    // are indexes into it.
	    defs_local.clear();
	    defs_local.addAll(Data.screens);
        if (!initialised) {
        	App.log(SCREENS_LOG_TAG, "load full init");
        	// With no list yet, initialised stays false, so a later load tries to build the
        	// adapter again.
        	if (list!=null) {
	        	adapter = new ScreenAdapter(getActivity(), defs_local);
	    	    list.setAdapter(adapter);
	    	    initialised = true;
        	} else {
				App.log(SCREENS_LOG_TAG, "list not inited; skipping load init");
        	}
        } else {
	    	adapter.notifyDataSetChanged();
        }
        
        if (_highlight) {

        	// Ensure the new screen, or else the active screen, is made visible in the list.
        	int index_show = NONE;
        	int i=0;
        	// Matches by identity rather than equals, so only the exact instance that was added is
        	// found.
        	if (new_screen_show != null) {
        		for(Screen s : defs_local) {
        			if (s == new_screen_show) {
        				index_show = i;
        				new_screen_show = null;
        			}
        			i++;
        		}
        	}
        	// Falls back to the active screen. For example, with 10 screens, the active one at
        	// index 7 and rows 0 to 5 visible, index_show becomes 7 and the list jumps to it.
        	if (index_show == NONE) {
        		i = 0;
        		for(Screen s : defs_local) {
        			if (s == Data.get_active_screen()) {
        				index_show = i;
        			}
        			i++;
        		}
        	}
    	    if (index_show != NONE) {
    	    	// Only scroll if necessary
    	    	if (index_show<list.getFirstVisiblePosition() ||
    	    			index_show>list.getLastVisiblePosition()) {
    	    		list.setSelection(index_show);
    	    	}
    	    }
        }
	    getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Custom list adapter for the screen items.
     *
     */
    private class ScreenAdapter extends ArrayAdapter<Screen> {

        private ArrayList<Screen> data;

        /**
         * Construct.
         */
        public ScreenAdapter(Context _context, ArrayList<Screen> _data) {
            // Passes 0 as the resource because getView inflates its own row layout.
            super(_context, 0, _data);
            data = _data;
        }

        /**
         * Get the view for an index into the list.
         */
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) {
          View row = convertView;
          ItemHolder holder = null; 
          // Only a newly inflated row gets its holder, listeners and popups; a recycled row reuses
          // the holder stored in its tag.
          if(row == null) { 
            LayoutInflater inflater = getActivity().getLayoutInflater();
            holder = new ItemHolder(); 
            row = inflater.inflate(R.layout.frag_home_screen_item, parent, false);

            holder.name = (TextView)row.findViewById(R.id.name); 
            PebbleSim sim = (PebbleSim)row.findViewById(R.id.sim);
            holder.sim_bridge = new PebbleSimBridge();
            holder.sim_bridge.set_sim_callbacks(null, sim);
            
            holder.edit   = (HintedImageButton)row.findViewById(R.id.edit);
            holder.share  = (HintedImageButton)row.findViewById(R.id.share);
            holder.publish= (HintedImageButton)row.findViewById(R.id.publish);
            holder.active = (TextView)row.findViewById(R.id.active);
            holder.use    = (CheckBox)row.findViewById(R.id.use);
            
            // Every clickable view reports to the fragment, and onClick tells them apart by view
            // id.
            row.setOnClickListener(ScreensFrag.this);
            holder.edit.setOnClickListener(ScreensFrag.this);
            holder.share.setOnClickListener(ScreensFrag.this);
            holder.publish.setOnClickListener(ScreensFrag.this);
            holder.use.setOnClickListener(ScreensFrag.this);

            // The row and each button carry the same holder, so whichever view is clicked leads
            // back to the row's current position.
            row.setTag(holder);
            holder.edit.setTag(holder);
            holder.share.setTag(holder);
            holder.publish.setTag(holder);
            holder.use.setTag(holder);

            // The edit menu's entries do not depend on the screen, so it is built once per row.
            holder.popup_menu_edit = new PopupMenu(getActivity());
	        holder.popup_menu_edit.add(POPUP_ID_COPY,R.string.copy_screen)
	        .setIcon(getResources().getDrawable(R.drawable.ic_menu_copy));
	        holder.popup_menu_edit.add(POPUP_ID_DELETE,R.string.delete_screen)
		        .setIcon(getResources().getDrawable(R.drawable.ic_menu_delete));
            holder.popup_menu_edit.setOnItemSelectedListener(ScreensFrag.this);
            holder.popup_menu_edit.setWidth(350);

            // Created empty here; its entries are filled on every bind below.
            holder.popup_menu_share = new PopupMenu(getActivity());

            holder.popup_menu_share.setOnItemSelectedListener(ScreensFrag.this);
            holder.popup_menu_share.setWidth(350);
            
          } else { 
            holder = (ItemHolder)row.getTag(); 
          } 
 
          Screen s = data.get(position);
      	  // Refreshed on every bind, because a recycled row can show a different screen each time.
      	  holder.position = position;
          
      	  // Identity comparison: the marker shows only on the row holding the very instance
      	  // returned as the active screen.
      	  if (Data.get_active_screen()!=null && Data.get_active_screen() == s) {
      		holder.active.setVisibility(View.VISIBLE);
      	  } else {
      		holder.active.setVisibility(View.INVISIBLE);
      	  }
          
      	  // The share menu is rebuilt on each bind because its third entry depends on this
      	  // screen's parse_id.
      	  holder.popup_menu_share.clear();
      	  holder.popup_menu_share.add(POPUP_ID_SCREEN_STORE,R.string.upload_to_screen_store)
          .setIcon(getResources().getDrawable(R.drawable.ic_menu_mapmode));
      	  holder.popup_menu_share.add(POPUP_ID_SHARE,R.string.share_with_friends)
          .setIcon(getResources().getDrawable(R.drawable.ic_menu_share_holo_light));
          if (s.parse_id != null) {
          	holder.popup_menu_share.add(POPUP_ID_FROM_SCREEN_STORE,R.string.view_share_original_screen_store_entry)
              .setIcon(getResources().getDrawable(R.drawable.ic_menu_view));
          }

          // Points the row's preview at this screen.
          holder.sim_bridge.set_screen(s);
          holder.name.setText(s.getName());
          // Mirrors the stored flag; toggling it is handled in onClick.
          holder.use.setChecked(s.use);
          return row; 
        } 
    }
    
    /**
     * Holder for the list view item objects.
     *
     */
    private class ItemHolder {
        TextView name;
        PebbleSimBridge sim_bridge;
        HintedImageButton edit;
        HintedImageButton share;
        HintedImageButton publish;
        TextView active;
        CheckBox use;
        /**
         * Index of the screen the row currently shows, as set by the latest getView call.
         */
        int position;
        PopupMenu popup_menu_edit;
        PopupMenu popup_menu_share;
    }

	/**
	 * Callback for when the plugins are added.
	 */
	@Override
	public void plugin_added_callback(EventPluginAdded e) {
		App.log(SCREENS_LOG_TAG, "plugin_added_callback " + e);
    	refresh_if_resumed();
	}

	@Override
	public void onItemSelected(MenuItem item) {
        // Indexes Data.screens directly with the row position stored by onClick for the edit or
        // share button.
        Screen s = Data.screens.get(context_menu_ref_holder.position);
		switch (item.getItemId()) {
	        case POPUP_ID_COPY: {
	        	Screen copy = s.deep_copy();
            	Analytics.event("home", "copy_screen", null, null);
	        	// The copy's id is set to -1L before it is added, so it does not keep the id of
	        	// the screen it was copied from.
	        	copy.id = -1L;
	        	// Ensure the new copy is shown
	        	new_screen_show = copy;
	        	Data.add_screen(copy);
	        	break;
	    	}
	        case POPUP_ID_DELETE:
	    		// The dialog receives the row position rather than the screen itself.
	    		DialogConfirmDelete confirm = 
	    			DialogConfirmDelete.newInstance(context_menu_ref_holder.position);

            	Analytics.event("home", "delete_screen", null, null);
	            confirm.show(getFragmentManager(), "tag");
	    	break;
	        case POPUP_ID_SCREEN_STORE: {
					DialogStackmobUser smd = new DialogStackmobUser();
					// The upload dialog is handed the screen through its field before it is shown.
					smd.screen = s;
					smd.show(getFragmentManager(), "tag");

	        	break;
	    	}
	        case POPUP_ID_SHARE:
        		Background.share_screen(s, getActivity());
        	break;
	        case POPUP_ID_FROM_SCREEN_STORE: {
	        	// Go to the screen store
	        	if (s.parse_id != null) {
		        	Home home =(Home)getActivity();
		        	if (home!=null) {
					home.load_screen_store_id(s.parse_id);
		        	}
	        	}
        		break;
	    	}
		}
	}
	
	/**
	 * A click handler for any clicks on the list items.
	 */
	@Override
	public void onClick(View v) {
		App.log(SCREENS_LOG_TAG, "onClick");
		
		// All the views wired in getView carry the row's ItemHolder as their tag.
		ItemHolder holder = (ItemHolder)v.getTag();
	    switch (v.getId()) {
	        case R.id.screen_item:
	        case R.id.sim:
	        {
		    	// A click on the row or the preview opens the editor for that row's position.
		    	EditFrag edit_frag = EditFrag.newInstance(holder.position);
	    	 	Home act = ((Home)getActivity());
	    	 	act.show_fragment(edit_frag);
	        	break;
	        }
	        case R.id.edit:
            	// Must be stored before the popup opens, because onItemSelected reads the position
            	// from it.
            	context_menu_ref_holder = holder;
	        	holder.popup_menu_edit.show(v);
	        	break;
	        case R.id.share:
            	context_menu_ref_holder = holder;
	        	holder.popup_menu_share.show(v);
	        	break;
	        case R.id.publish:
	        	Communicate.publish_screen(Data.screens.get(holder.position));
	        	break;
	        case R.id.use:
	        	// The checkbox has already toggled its own state on the click; here the screen's
	        	// flag is flipped to match and the setting is saved.
	        	Screen s = Data.screens.get(holder.position);
	        	s.use = !s.use;
	        	Settings.save_setting_screens_excl();
	        	break;
	    	}
	}
	
	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		App.log(SCREENS_LOG_TAG, "ScreensFrag onOptionsItemSelected");
		// When this fragment is not visible, the item is passed to the superclass instead of being
		// handled here.
		if (!isVisible()) {
			App.log(SCREENS_LOG_TAG, "!isVisible()");
			return super.onOptionsItemSelected(item);
		}
    	switch (item.getItemId()) {
        	case R.id.add: {
            	// When Data.new_screen returns null, nothing is added and no status message is
            	// posted.
            	Screen s = Data.new_screen();
            	Analytics.event("home", "add_screen", null, null);
            	if (s!=null) {
                	// Ensure the new screen is shown
            		new_screen_show = s;
        			Status.update_status(R.string.new_screen_added);            		
            		Data.add_screen(s);
            	}
            	break;
        	}
        	case R.id.backup: {
            	Background.backup_all_screens(getActivity());
            	break;
        	}
    
	        // Returning false for other items leaves them for other handlers.
	        default:
    			App.log(SCREENS_LOG_TAG, ".. not actioned onOptionsItemSelected");
    			return false;
    	}
		return true;
	}
	
	/**
	 * Hide some of the icons.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		android.view.MenuItem m;
		// Hides the publish and flip_colours items while this list is shown; the menu must contain
		// both ids, since findItem's result is used without a check.
		m = menu.findItem(R.id.publish);
		m.setEnabled(false);
		m.setVisible(false);
		
		m = menu.findItem(R.id.flip_colours);
		m.setEnabled(false);
		m.setVisible(false);
	}  
}
