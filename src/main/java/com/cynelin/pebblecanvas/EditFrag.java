/*
 * Lets the user edit one saved screen's layers on a deep copy, show them in a list and a live
 * simulator, and write the copy back on save. newInstance stores the screen index and clears the
 * static working copy. onResume then calls load, which deep-copies Data.screens[screen_index],
 * wires every spinner adapter and selects a layer. After that, clicks, spinner selections, text
 * watchers, seek bars and simulator callbacks all edit current_layer in place, set the static
 * changed flag and redraw through sim_bridge. set_button_visibility rebuilds the edit panel from
 * the selected layer. save_screen copies the working copy back into Data.screens, and a Handler
 * redraws the simulator every second between onResume and onPause.
 */
package com.cynelin.pebblecanvas;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Colours;
import com.cynelin.pebblecanvas.data.ContentType;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Font;
import com.cynelin.pebblecanvas.data.GAlign;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerBackground;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.data.TextWrap;
import com.cynelin.pebblecanvas.data.Vibrate;
import com.cynelin.pebblecanvas.dynamic.Dynamic;
import com.cynelin.pebblecanvas.dynamic.Tasker;
import com.cynelin.pebblecanvas.dynamic.TimeZones;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.EventLoadExternalImage;
import com.cynelin.pebblecanvas.events.EventPluginAdded;
import com.cynelin.pebblecanvas.events.EventSetSavedScreenID;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.plugin.Plugin;
import com.cynelin.pebblecanvas.plugin.PluginImage;
import com.cynelin.pebblecanvas.plugin.PluginManager;
import com.cynelin.pebblecanvas.plugin.PluginText;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.ui.DialogCalendars;
import com.cynelin.pebblecanvas.ui.DialogConfirmSave;
import com.cynelin.pebblecanvas.ui.DialogFormatMask;
import com.cynelin.pebblecanvas.ui.DialogGmailLabels;
import com.cynelin.pebblecanvas.ui.DialogImageSettings;
import com.cynelin.pebblecanvas.ui.DialogPickDate;
import com.cynelin.pebblecanvas.ui.DialogPickTime;
import com.cynelin.pebblecanvas.ui.DialogStaticImage;
import com.cynelin.pebblecanvas.ui.DialogTimeZone;
import com.cynelin.pebblecanvas.ui.DialogWeather;
import com.cynelin.pebblecanvas.ui.PebbleFragment;
import com.cynelin.pebblecanvas.ui.PebbleSimBridge;
import com.cynelin.pebblecanvas.ui.ViewPagerAdapter;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.RepeatListener;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

// The "Editor" fragment.

public class EditFrag extends PebbleFragment implements
		PebbleSim.PebbleSimCallbacks,
		View.OnClickListener, 
		AdapterView.OnItemSelectedListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * setHasOptionsMenu(true) is what routes the action bar through onPrepareOptionsMenu and
	 * onOptionsItemSelected below. The fragment is not retained, so it is rebuilt on configuration
	 * change, while the static working copy, dirty flag and selection index outlive that rebuild.
	 */
	public EditFrag() {
		App.log(LOG_TAG, "EditFrag()");
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}

	/**
	 * Argument key written by newInstance and read back in load to find which entry of
	 * Data.screens to edit.
	 */
	private final static String ARG_SCREEN = "screen";
	/**
	 * Index into Data.screens of the screen being edited. load sets it from the arguments, and
	 * save_screen and set_saved_screen_id use it to write results back to the same slot.
	 */
	private static int screen_index = 0;
	/**
	 * The working deep copy that every edit goes to; Data.screens is untouched until save_screen.
	 * A null value tells load to take a fresh copy, and newInstance sets it to null for that
	 * reason.
	 */
	public static Screen screen_working = null;
	/**
	 * The eight move and resize buttons, kept together so set_button_visibility can enable each
	 * one from allow_move using its view id.
	 */
	private ArrayList<ImageButton> move_buttons = new ArrayList<ImageButton>();
	/**
	 * Dirty flag shared with all instances. Edits set it, while loading a fresh copy and
	 * save_screen clear it. onDestroy checks it to decide whether to offer the save dialog, and
	 * save_screen only writes to the database while it is true.
	 */
	private static boolean changed = false;
	private LayerAdapter adapter;
	private static LayerText sel_layer = null;	// shared with sub dialogs
	/**
	 * Index into screen_working.defs of the selected layer. It is static so that load can reselect
	 * the same layer when the working copy survived a rebuild. reorder never moves a layer into
	 * index 0.
	 */
	private static int current_layer_index = 0;
	private PebbleSim pebble_sim;
	private Spinner content_type;
	private Spinner font;
	private Spinner wrap;
	private Spinner image_type;
	private Spinner image_comp_mode;
	private Spinner galign;
	private Spinner bg_colour;
	private Spinner fg_colour;
	/**
	 * Colours from Colours.getInstance, filled when the view is created and shared by both colour
	 * spinners. A spinner position is an index into this list, and set_button_visibility searches
	 * it linearly to map a stored colour int back to a position.
	 */
	private List<Colours.Details> colours_list = new ArrayList<Colours.Details>();
	private Spinner content_dynamic;
	private EditText text;
	private EditText name;
	private EditText description;
	private CheckBox vibrate;
	private CheckBox autohide;
	private CheckBox inverter;
	private EditText vibrate_pattern;
	private ImageButton vibrate_test;
	private Spinner plugin_text;
	private EditText plugin_params;
	private Spinner plugin_image;
	private ImageButton up;
	private ImageButton down;
	private ImageButton left;
	private ImageButton right;
	private ImageButton heightup;
	private ImageButton heightdown;
	private ImageButton widthleft;
	private ImageButton widthright;
	private ListView list;
	/**
	 * The Layer object at current_layer_index in screen_working.defs. It is null until load or
	 * layer_selected sets it, and most handlers return early while it is null.
	 */
	private Layer current_layer;
	private ImageButton edit_format;
	private ImageButton edit_dyn_size_format;
	private ImageButton edit_timezone;
	private ImageButton edit_date;
	private ImageButton edit_time;
	private ImageButton animate_left;
	private ImageButton animate_none;
	private ImageButton animate_right;
	private ImageButton animate_up;
	private ImageButton animate_down;
	private ImageButton align_left;
	private ImageButton align_centre;
	private ImageButton align_right;
	private Spinner connection;
	private Spinner tasker;
	private Spinner calendar_event;
	private ImageButton edit_gmail;
	private ImageButton reorder_up;
	private ImageButton reorder_down;
	private ImageButton edit_image_settings;
	private ImageButton select_image;
	private ImageButton select_calendars;
	private ImageButton weather_settings;
	private ImageButton edit_delete;
	private ImageButton edit_copy;
	private TextView label_move;
	private TextView label_resize;
	private TextView weather_since_update;
	private ImageButton big_sim;
	private ImageButton dyn_size_left;
	private ImageButton dyn_size_right;
	private ImageButton dyn_size_top;
	private ImageButton dyn_size_bottom;
	private Spinner content_countdown;
	private SeekBar anim_duration;
	private SeekBar hour_hand_width;
	private SeekBar minute_hand_width;
	private SeekBar second_hand_width;
	private TextView anim_dur_display;
	private LinearLayout row_buttons_move;
	private LinearLayout row_buttons_resize;
	private LinearLayout row_bg_colour;
	private LinearLayout row_text_colour;
	private LinearLayout row_type;
	private LinearLayout row_dynamic;
	private LinearLayout row_font;
	private LinearLayout row_format;
	private LinearLayout dyn_size_format_layout;
	private LinearLayout row_text;
	private LinearLayout row_align;
	private LinearLayout row_wrap;
	private LinearLayout row_time_zone;
	private LinearLayout row_animate;
	private LinearLayout row_countdown_time;
	private LinearLayout row_countdown_type;
	private LinearLayout row_calendar_event;
	private LinearLayout row_gmail;
	private LinearLayout row_buttons_reorder;
	private LinearLayout row_image_type;
	private LinearLayout row_image_settings;
	private LinearLayout row_galign;
	private LinearLayout row_plugin_text;
	private LinearLayout row_plugin_image;
	private LinearLayout row_weather;
	private LinearLayout row_plugin_params;
	/**
	 * Text plugins from PluginManager, rebuilt by load_plugin_spinners. The plugin_text spinner's
	 * positions index this list, and set_button_visibility searches it by unique id.
	 */
	ArrayList<PluginText> plugins_text = new ArrayList<PluginText>();
	/**
	 * Image plugins from PluginManager, rebuilt by load_plugin_spinners; plugin_image spinner
	 * positions index this list in the same way.
	 */
	ArrayList<PluginImage> plugins_image = new ArrayList<PluginImage>();
	private LinearLayout row_tasker;
	private LinearLayout row_dynamic_size;
	private LinearLayout row_connection;
	private LinearLayout row_vibrate;
	private LinearLayout row_analogue;
	private LinearLayout row_image_comp_mode;
	private LinearLayout row_description;
	private TextView format;
	private TextView dyn_size_format;
	private TextView time_zone;
	private TextView countdown_date;
	private TextView countdown_time;
	private TextView plugin_params_lable;
	/**
	 * Copy of the Tasker items taken in load, so that a tasker spinner position maps directly to
	 * one TaskerItem in onItemSelected.
	 */
	ArrayList<Tasker.TaskerItem> tasker_items = new ArrayList<Tasker.TaskerItem>();
	/**
	 * Toggled by the big_sim button. The four sizes below are read from dimension resources in
	 * load and applied to the simulator's layout params.
	 */
	private boolean sim_is_big = false;
	private float sim_width;
	private float sim_height;
	private float sim_big_width;
	private float sim_big_height;
	/**
	 * Move and resize captions read once in load, then appended to the live coordinates in
	 * set_button_visibility.
	 */
	private String string_label_move;
	private String string_label_resize;
	private static final String LOG_TAG = EditFrag.class.getSimpleName();
	private ViewPager viewpager;
	private View tab_pos;
	private View tab_content;
	/**
	 * Every redraw and every selected-layer sync to the simulator goes through this bridge. It is
	 * created in onCreateViewSub but only given the simulator and screen in load.
	 */
	private PebbleSimBridge sim_bridge;
	private ColourAdapter bg_colour_adapter;
	private ColourAdapter fg_colour_adapter;

	/**
	 * Row cache for the layer list. position is rewritten on every bind, so the click handlers can
	 * read it from the view tag to learn which layer was tapped.
	 */
	private class ItemHolder {
		CheckBox active;
		View ll;
		TextView namet;
		int position;
		TextView type;
	}

	/**
	 * Clears the static working copy at once, before the fragment is shown, so its load takes a
	 * fresh deep copy of the requested screen instead of continuing an earlier edit.
	 */
	public static EditFrag newInstance(int _screen_index) {
		EditFrag f = new EditFrag();
		Bundle args = new Bundle();
		args.putInt(ARG_SCREEN, _screen_index);
		screen_working = null;
		f.setArguments(args);
		return f;
	}

	/**
	 * Wraps screen_working.defs itself rather than a copy, so any in-place change to the layers
	 * shows up after notifyDataSetChanged.
	 */
	private class LayerAdapter extends ArrayAdapter<Layer> {
		private ArrayList<Layer> data = null;

		public LayerAdapter(Context _context, ArrayList<Layer> _data) {
			super(_context, 0, _data);
			data = _data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemHolder holder = null;
			// Views are inflated and wired only when no recycled row is passed in. Both the row
			// and its checkbox send clicks to EditFrag.onClick, which tells them apart by view id
			// and reads the holder from the tag.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(
						R.layout.frag_edit_layer_item, parent, false);
				holder = new ItemHolder();
				holder.namet = (TextView) row.findViewById(R.id.name);
				holder.type = (TextView) row.findViewById(R.id.type);
				holder.ll = row;
				holder.active = (CheckBox)row.findViewById(R.id.active);
				holder.active.setOnClickListener(EditFrag.this);
				holder.active.setTag(holder);
				row.setTag(holder);
				row.setOnClickListener(EditFrag.this);
			} else {
				holder = (ItemHolder) row.getTag();
			}
			Layer l = data.get(position);
			// Recycled rows are bound to different positions over time, so the stored position has
			// to be refreshed on every call.
			holder.position = position;
			// The selected row gets a border. The explicit reset to no background is needed so a
			// recycled row does not keep the border of an earlier selection.
			if (position == current_layer_index)
				holder.ll.setBackgroundResource(R.drawable.border);
			else
				holder.ll.setBackgroundResource(0);

			holder.namet.setText(l.name);
			// Background layers get a blank type and an INVISIBLE checkbox, which keeps the row
			// layout aligned. Text layers show the description of Data.content_types at
			// lt.content; for example, content 3 shows Data.content_types.get(3).desc.
			if (l instanceof LayerBackground) {
				holder.type.setText("");
				holder.active.setVisibility(View.INVISIBLE);
			} else if (l instanceof LayerText) {
				LayerText lt = (LayerText) l;
				holder.type.setText(Data.content_types.get(lt.content).desc);
				holder.active.setVisibility(View.VISIBLE);
				holder.active.setChecked(lt.active);
			}
			return row;
		}
	}
	
	/**
	 * Shows each colour as a swatch painted with its int value, next to its identifier.
	 */
	private class ColourAdapter extends ArrayAdapter<Colours.Details> {
		private class Holder
		{
			private View colourBlob;
			private TextView colourText;
		}
		
		private List<Colours.Details> data;
		public ColourAdapter(Context _context, List<Colours.Details> _data) {
			super(_context, 0, _data);
			data = _data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout)convertView;
			EditFrag.ColourAdapter.Holder holder = null;
			
			if (row == null) {
				row = (LinearLayout)EditFrag.this.getActivity().getLayoutInflater().inflate(R.layout.colour_item, parent, false);
				
				holder = new Holder();
				holder.colourBlob = row.findViewById(R.id.colour_blob);
				holder.colourText = (TextView)row.findViewById(R.id.colour_text);
				
				row.setTag(holder);
			} else {
				holder = (EditFrag.ColourAdapter.Holder)row.getTag();
			}
			
			Colours.Details colour = data.get(position);
			
			holder.colourBlob.setBackgroundColor(colour.intValue);
			holder.colourText.setText(colour.identifier);
			
			return row;
		}
		
		/**
		 * Returning the normal view makes each dropdown entry look the same as the closed spinner.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Shows each font name in that font's own typeface. Only the dropdown entries are also sized
	 * to match the simulator.
	 */
	private class FontAdapter extends ArrayAdapter<Font> {
		public FontAdapter(Context _context, ArrayList<Font> _data) {
			super(_context, 0, _data);
		}

		/**
		 * size is true only for dropdown rows. Then the font's size is mapped through
		 * pebble_sim.translate_y and clamped, so each dropdown entry is roughly as large as the
		 * font looks in the simulator.
		 */
		private View get(int position, View convertView, ViewGroup parent, boolean size) {
			View row = convertView;
			ItemHolder holder = null;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(
						R.layout.font_item, parent, false);
				holder = new ItemHolder();
				holder.desc = (TextView) row.findViewById(R.id.desc);
				row.setTag(holder);
			} else {
				holder = (ItemHolder) row.getTag();
			}
			Font f = getItem(position);
			holder.desc.setText(f.desc);
			// Fonts flagged fakeBold are drawn with the BOLD style on their typeface; all others
			// use NORMAL.
			if (f.fakeBold)
				holder.desc.setTypeface(f.getTypeFace(), android.graphics.Typeface.BOLD);
			else
				holder.desc.setTypeface(f.getTypeFace(), android.graphics.Typeface.NORMAL);
			if (size)
			{
				float font_size = pebble_sim.translate_y(f.size);
				// The size is clamped to the dimension range: a translated size above
				// max_dropdown_font_size is cut down to that max, and one below the min is raised
				// to the min. setTextSize is only called when the result differs from the current
				// size.
				if (font_size > max_dropdown_font_size)
					font_size = max_dropdown_font_size;
				if (font_size < min_dropdown_font_size)
					font_size = min_dropdown_font_size;
				if (holder.desc.getTextSize() != font_size)
					holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
			}
			return row;
		}

		/**
		 * These initializers read App.appContext when the adapter is built, so the application
		 * context must already be set by then.
		 */
		private float min_dropdown_font_size = App.appContext.getResources().getDimension(R.dimen.min_dropdown_font_size);
		private float max_dropdown_font_size = App.appContext.getResources().getDimension(R.dimen.max_dropdown_font_size);
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return get(position, convertView, parent, false);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return get(position, convertView, parent, true);
		}

		/**
		 * Inside FontAdapter this ItemHolder hides EditFrag.ItemHolder, so the casts in get refer
		 * to this single-field class.
		 */
		private class ItemHolder {
			TextView desc;
		}
	}

	/**
	 * Builds the views, looks up every widget and registers most listeners. Adapters and layer
	 * data come later, in load, once the app data is known to be ready.
	 */
	@Override
	public final View onCreateViewSub(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		colours_list.addAll(Colours.getInstance().getColours());
		
		View baseView = inflater.inflate(R.layout.frag_edit, container, false);
		Analytics.screen_view("Edit Frag");

		// get layout
		tab_pos = inflater.inflate(R.layout.frag_edit_params_layer, container,false);
		tab_content = inflater.inflate(R.layout.frag_edit_params_content, container,false);

		// construct view pager
		viewpager = (ViewPager) baseView.findViewById(R.id.viewpager);
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<View> views = new ArrayList<View>();
		titles.add(getString(R.string.layer));
		views.add(tab_pos);
		titles.add(getString(R.string.content));
		views.add(tab_content);
		// With Debug.font_debug set, a third tab edits the shared Font entry in Data.fonts used by
		// the current text layer and redraws after each change. Parse errors, and the
		// ClassCastException thrown when the current layer is not a LayerText, are silently
		// ignored.
		if (Debug.font_debug) {
			View tab_font_debug = inflater.inflate(R.layout.frag_edit_params_font_debug, container, false);
			titles.add(getString(R.string.font_debug));
			views.add(tab_font_debug);
			final EditText size_factor = (EditText) tab_font_debug.findViewById(R.id.size_factor);
			final ImageButton size_factor_up = (ImageButton) tab_font_debug.findViewById(R.id.size_factor_up);
			final ImageButton size_factor_down = (ImageButton) tab_font_debug.findViewById(R.id.size_factor_down);
			size_factor.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				// For example, typing 1.05 sets the font's size_factor to 1.05 and redraws the
				// simulator at once.
				@Override public void afterTextChanged(Editable editable) {
					String newval = editable.toString();
					try {
						float val = Float.parseFloat(newval);
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						f.size_factor = val;
						App.log(LOG_TAG, "font debug f.size_factor = " + f.size_factor);
						sim_bridge.draw_screen();
					} catch (Exception e) {
					}
				}
			});
			// The step buttons only write the new value into the field; the watcher above then
			// applies it and redraws. For example, a size_factor of 1.00 becomes 0.99 on a down
			// press.
			size_factor_down.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						size_factor.setText(String.valueOf(f.size_factor - 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			size_factor_up.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						size_factor.setText(String.valueOf(f.size_factor + 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			// Same pattern for the font's top_margin: the field applies the value, and the buttons
			// step it by 0.01 through the field.
			final EditText top_margin = (EditText) tab_font_debug.findViewById(R.id.top_margin);
			final ImageButton top_margin_up = (ImageButton) tab_font_debug.findViewById(R.id.top_margin_up);
			final ImageButton top_margin_down = (ImageButton) tab_font_debug.findViewById(R.id.top_margin_down);
			top_margin.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void afterTextChanged(Editable editable) {
					String newval = editable.toString();
					try {
						float val = Float.parseFloat(newval);
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						f.top_margin = val;
						App.log(LOG_TAG, "font debug f.top_margin = " + f.top_margin);
						sim_bridge.draw_screen();
					} catch (Exception e) {
					}					
				}
			});
			top_margin_down.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						top_margin.setText(String.valueOf(f.top_margin - 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			top_margin_up.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						top_margin.setText(String.valueOf(f.top_margin + 0.01f));
					} catch (Exception e) {
					}					
				}
			});
			// Same pattern for the font's line_gap, changed in steps of 0.01 through the field.
			final EditText line_spacing = (EditText) tab_font_debug.findViewById(R.id.line_spacing);
			final ImageButton line_spacing_up = (ImageButton) tab_font_debug.findViewById(R.id.line_spacing_up);
			final ImageButton line_spacing_down = (ImageButton) tab_font_debug.findViewById(R.id.line_spacing_down);
			line_spacing.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void afterTextChanged(Editable editable) {
					String newval = editable.toString();
					try {
						float val = Float.parseFloat(newval);
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						f.line_gap = val;
						App.log(LOG_TAG, "font debug f.line_gap = " + f.line_gap);
						sim_bridge.draw_screen();
					} catch (Exception e) {
					}					
				}
			});
			line_spacing_down.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						line_spacing.setText(String.valueOf(f.line_gap - 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			line_spacing_up.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						line_spacing.setText(String.valueOf(f.line_gap + 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			// Same pattern for the font's scale_x_factor, changed in steps of 0.01 through the
			// field.
			final EditText scale_x = (EditText) tab_font_debug.findViewById(R.id.scale_x);
			final ImageButton scale_x_up = (ImageButton) tab_font_debug.findViewById(R.id.scale_x_up);
			final ImageButton scale_x_down = (ImageButton) tab_font_debug.findViewById(R.id.scale_x_down);
			scale_x.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override public void afterTextChanged(Editable editable) {
					String newval = editable.toString();
					try {
						float val = Float.parseFloat(newval);
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						f.scale_x_factor = val;
						App.log(LOG_TAG, "font debug f.scale_x_factor = " + f.scale_x_factor);
						sim_bridge.draw_screen();
					} catch (Exception e) {
					}					
				}
			});
			scale_x_down.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						scale_x.setText(String.valueOf(f.scale_x_factor - 0.01f));
					} catch (Exception e) {
					}				
				}
			});
			scale_x_up.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						LayerText lt = (LayerText)current_layer;
						Font f = Data.fonts.get(lt.font);
						scale_x.setText(String.valueOf(f.scale_x_factor + 0.01f));
					} catch (Exception e) {
					}				
				}
			});		
		}


		ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(titles, views);
		TitlePageIndicator indicator = (TitlePageIndicator) baseView.findViewById(R.id.titles);
		viewpager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewpager);
		// Titles were added with layer first and content second, so item 1 opens the editor on the
		// content tab.
		viewpager.setCurrentItem(1);

		// get sim and other layout
		list = (ListView) baseView.findViewById(R.id.list);
		pebble_sim = (PebbleSim) baseView.findViewById(R.id.sim);
		// The bridge exists from here on, but it has no screen or callbacks until load calls
		// set_sim_callbacks and set_screen.
		sim_bridge = new PebbleSimBridge();

		anim_duration = (SeekBar) tab_content.findViewById(R.id.anim_duration);
		hour_hand_width = (SeekBar) tab_content.findViewById(R.id.hour_hand_width);
		minute_hand_width = (SeekBar) tab_content.findViewById(R.id.minute_hand_width);
		second_hand_width = (SeekBar) tab_content.findViewById(R.id.second_hand_width);
		up = (ImageButton) tab_pos.findViewById(R.id.up);
		down = (ImageButton) tab_pos.findViewById(R.id.down);
		left = (ImageButton) tab_pos.findViewById(R.id.left);
		right = (ImageButton) tab_pos.findViewById(R.id.right);
		heightup = (ImageButton) tab_pos.findViewById(R.id.heightup);
		heightdown = (ImageButton) tab_pos.findViewById(R.id.heightdown);
		widthleft = (ImageButton) tab_pos.findViewById(R.id.widthleft);
		widthright = (ImageButton) tab_pos.findViewById(R.id.widthright);
		move_buttons.add(up);
		move_buttons.add(down);
		move_buttons.add(left);
		move_buttons.add(right);
		move_buttons.add(heightup);
		move_buttons.add(heightdown);
		move_buttons.add(widthleft);
		move_buttons.add(widthright);
		edit_format = (ImageButton) tab_content.findViewById(R.id.edit_format);
		edit_timezone = (ImageButton) tab_content.findViewById(R.id.edit_timezone);
		edit_date = (ImageButton) tab_content.findViewById(R.id.edit_date);
		edit_time = (ImageButton) tab_content.findViewById(R.id.edit_time);
		animate_left = (ImageButton) tab_content.findViewById(R.id.animate_left);
		animate_none = (ImageButton) tab_content.findViewById(R.id.animate_none);
		animate_right = (ImageButton) tab_content.findViewById(R.id.animate_right);
		animate_up = (ImageButton) tab_content.findViewById(R.id.animate_up);
		animate_down = (ImageButton) tab_content.findViewById(R.id.animate_down);
		align_left = (ImageButton) tab_pos.findViewById(R.id.align_left);
		align_centre = (ImageButton) tab_pos.findViewById(R.id.align_centre);
		align_right = (ImageButton) tab_pos.findViewById(R.id.align_right);
		bg_colour = (Spinner) tab_content.findViewById(R.id.bg_colour);
		fg_colour = (Spinner) tab_content.findViewById(R.id.fg_colour);
		
		edit_gmail = (ImageButton) tab_content.findViewById(R.id.edit_gmail);
		reorder_up = (ImageButton) tab_pos.findViewById(R.id.reorder_up);
		reorder_down = (ImageButton) tab_pos.findViewById(R.id.reorder_down);
		edit_image_settings = (ImageButton) tab_content.findViewById(R.id.edit_image_settings);
		select_image = (ImageButton) tab_content.findViewById(R.id.select_image);
		select_calendars = (ImageButton) tab_content.findViewById(R.id.select_calendars);
		weather_settings = (ImageButton) tab_content.findViewById(R.id.weather_settings);
		vibrate_test = (ImageButton) tab_content.findViewById(R.id.vibrate_test);
		big_sim = (ImageButton) tab_pos.findViewById(R.id.big_sim);
		dyn_size_left = (ImageButton) tab_pos.findViewById(R.id.dyn_size_left);
		dyn_size_right = (ImageButton) tab_pos.findViewById(R.id.dyn_size_right);
		dyn_size_top = (ImageButton) tab_pos.findViewById(R.id.dyn_size_top);
		dyn_size_bottom = (ImageButton) tab_pos.findViewById(R.id.dyn_size_bottom);
		edit_dyn_size_format = (ImageButton) tab_pos.findViewById(R.id.edit_dyn_size_format);
		edit_delete = (ImageButton) tab_pos.findViewById(R.id.edit_delete);
		edit_copy = (ImageButton) tab_pos.findViewById(R.id.edit_copy);
		content_type = (Spinner) tab_content.findViewById(R.id.content_type);
		content_dynamic = (Spinner) tab_content.findViewById(R.id.content_dynamic);
		font = (Spinner) tab_content.findViewById(R.id.font);
		wrap = (Spinner) tab_pos.findViewById(R.id.wrap);
		content_countdown = (Spinner) tab_content.findViewById(R.id.content_countdown);
		calendar_event = (Spinner) tab_content.findViewById(R.id.calendar_event);
		image_type = (Spinner) tab_content.findViewById(R.id.image_type);
		galign = (Spinner) tab_pos.findViewById(R.id.galign);
		plugin_text = (Spinner) tab_content.findViewById(R.id.plugin_text);
		plugin_image = (Spinner) tab_content.findViewById(R.id.plugin_image);
		tasker = (Spinner) tab_content.findViewById(R.id.tasker);
		connection = (Spinner) tab_content.findViewById(R.id.connection);
		image_comp_mode = (Spinner) tab_content.findViewById(R.id.image_comp_mode);
		row_buttons_move = (LinearLayout) tab_pos.findViewById(R.id.row_buttons_move);
		row_buttons_resize = (LinearLayout) tab_pos.findViewById(R.id.row_buttons_resize);
		row_bg_colour = (LinearLayout) tab_content.findViewById(R.id.row_bg_colour);
		row_text_colour = (LinearLayout) tab_content.findViewById(R.id.row_text_colour);
		row_type = (LinearLayout) tab_content.findViewById(R.id.row_type);
		row_dynamic = (LinearLayout) tab_content.findViewById(R.id.row_dynamic);
		row_font = (LinearLayout) tab_content.findViewById(R.id.row_font);
		row_format = (LinearLayout) tab_content.findViewById(R.id.row_format);
		row_text = (LinearLayout) tab_content.findViewById(R.id.row_text);
		row_align = (LinearLayout) tab_pos.findViewById(R.id.row_align);
		row_wrap = (LinearLayout) tab_pos.findViewById(R.id.row_wrap);
		row_time_zone = (LinearLayout) tab_content.findViewById(R.id.row_time_zone);
		row_animate = (LinearLayout) tab_content.findViewById(R.id.row_animate);
		row_countdown_time = (LinearLayout) tab_content.findViewById(R.id.row_countdown_time);
		row_countdown_type = (LinearLayout) tab_content.findViewById(R.id.row_countdown_type);
		row_calendar_event = (LinearLayout) tab_content.findViewById(R.id.row_calendar_event);
		row_gmail = (LinearLayout) tab_content.findViewById(R.id.row_gmail);
		row_buttons_reorder = (LinearLayout) tab_pos.findViewById(R.id.row_buttons_reorder);
		row_image_type = (LinearLayout) tab_content.findViewById(R.id.row_image_type);
		row_image_settings = (LinearLayout) tab_content.findViewById(R.id.row_image_settings);
		row_galign = (LinearLayout) tab_pos.findViewById(R.id.row_galign);
		row_plugin_text = (LinearLayout) tab_content.findViewById(R.id.row_plugin_text);
		row_plugin_image = (LinearLayout) tab_content.findViewById(R.id.row_plugin_image);
		row_weather = (LinearLayout) tab_content.findViewById(R.id.row_weather);
		row_tasker = (LinearLayout) tab_content.findViewById(R.id.row_tasker);
		row_connection = (LinearLayout) tab_content.findViewById(R.id.row_connection);
		row_vibrate = (LinearLayout) tab_content.findViewById(R.id.row_vibrate);
		row_plugin_params = (LinearLayout) tab_content.findViewById(R.id.row_plugin_params);
		row_dynamic_size = (LinearLayout) tab_pos.findViewById(R.id.row_dynamic_size);
		row_analogue = (LinearLayout) tab_content.findViewById(R.id.row_analogue);
		row_description = (LinearLayout) tab_pos.findViewById(R.id.row_description);
		row_image_comp_mode = (LinearLayout) tab_content.findViewById(R.id.row_image_comp_mode);
		dyn_size_format_layout = (LinearLayout) tab_pos.findViewById(R.id.dyn_size_format_layout);
		format = (TextView) tab_content.findViewById(R.id.format);
		time_zone = (TextView) tab_content.findViewById(R.id.time_zone);
		countdown_date = (TextView) tab_content.findViewById(R.id.countdown_date);
		countdown_time = (TextView) tab_content.findViewById(R.id.countdown_time);
		label_move = (TextView) tab_pos.findViewById(R.id.label_move);
		label_resize = (TextView) tab_pos.findViewById(R.id.label_resize);
		plugin_params_lable = (TextView) tab_content.findViewById(R.id.plugin_params_lable);
		weather_since_update = (TextView) tab_content.findViewById(R.id.weather_since_update);
		dyn_size_format = (TextView) tab_pos.findViewById(R.id.dyn_size_format);
		anim_dur_display = (TextView) tab_content.findViewById(R.id.anim_dur_display);
		text = (EditText) tab_content.findViewById(R.id.text);
		name = (EditText) tab_pos.findViewById(R.id.name);
		plugin_params = (EditText) tab_content.findViewById(R.id.plugin_params);
		vibrate_pattern = (EditText) tab_content.findViewById(R.id.vibrate_pattern);
		description = (EditText) tab_pos.findViewById(R.id.description);
		vibrate = (CheckBox) tab_content.findViewById(R.id.vibrate);
		autohide = (CheckBox) tab_content.findViewById(R.id.autohide);
		inverter = (CheckBox) tab_content.findViewById(R.id.inverter);

		// seekbar
		anim_duration.setMax(20);
		anim_duration.setOnSeekBarChangeListener(this);
		hour_hand_width.setMax(10);
		hour_hand_width.setOnSeekBarChangeListener(this);
		minute_hand_width.setMax(10);
		minute_hand_width.setOnSeekBarChangeListener(this);
		second_hand_width.setMax(10);
		second_hand_width.setOnSeekBarChangeListener(this);

		// listeners for buttons etc
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		heightup.setOnClickListener(this);
		heightdown.setOnClickListener(this);
		widthleft.setOnClickListener(this);
		widthright.setOnClickListener(this);
		edit_format.setOnClickListener(this);
		edit_timezone.setOnClickListener(this);
		edit_date.setOnClickListener(this);
		edit_time.setOnClickListener(this);
		reorder_up.setOnClickListener(this);
		reorder_down.setOnClickListener(this);
		edit_image_settings.setOnClickListener(this);
		weather_settings.setOnClickListener(this);
		vibrate.setOnClickListener(this);
		autohide.setOnClickListener(this);
		inverter.setOnClickListener(this);
		vibrate_test.setOnClickListener(this);
		edit_dyn_size_format.setOnClickListener(this);

		// listeners for text fields
		text.addTextChangedListener(new GenericTextWatcher(text));
		name.addTextChangedListener(new GenericTextWatcher(name));
		plugin_params.addTextChangedListener(new GenericTextWatcher(plugin_params));
		vibrate_pattern.addTextChangedListener(new GenericTextWatcher(vibrate_pattern));
		description.addTextChangedListener(new GenericTextWatcher(description));
		
		// listeners for imagebuttons
		animate_left.setOnClickListener(this);
		animate_none.setOnClickListener(this);
		animate_right.setOnClickListener(this);
		animate_up.setOnClickListener(this);
		animate_down.setOnClickListener(this);
		align_left.setOnClickListener(this);
		align_centre.setOnClickListener(this);
		align_right.setOnClickListener(this);
		// Only the colour spinners are registered here. The other spinners get their listener in
		// load, after their adapters are set.
		bg_colour.setOnItemSelectedListener(this);
		fg_colour.setOnItemSelectedListener(this);
		
		edit_gmail.setOnClickListener(this);
		select_image.setOnClickListener(this);
		select_calendars.setOnClickListener(this);
		big_sim.setOnClickListener(this);
		dyn_size_bottom.setOnClickListener(this);
		dyn_size_top.setOnClickListener(this);
		dyn_size_left.setOnClickListener(this);
		dyn_size_right.setOnClickListener(this);

		edit_delete.setOnClickListener(this);
		edit_copy.setOnClickListener(this);

		// add timed listener to buttons
		RepeatListener rl = new RepeatListener(400, 60, this);
		up.setOnTouchListener(rl);
		down.setOnTouchListener(rl);
		left.setOnTouchListener(rl);
		right.setOnTouchListener(rl);
		heightup.setOnTouchListener(rl);
		heightdown.setOnTouchListener(rl);
		widthleft.setOnTouchListener(rl);
		widthright.setOnTouchListener(rl);

		return baseView;
	}

	/**
	 * With unsaved edits, a DialogConfirmSave is shown, and its static edit_frag points back here
	 * so it can reach this fragment. If showing it throws IllegalStateException, the back
	 * reference is cleared and the edits are not offered for saving. screen_working and changed
	 * are static and stay after destroy.
	 */
	@Override
	public void onDestroy() {
		if (changed) {
			App.log(LOG_TAG, "changed..");
			DialogConfirmSave save_dialog;
			DialogConfirmSave.edit_frag = this;
			save_dialog = new DialogConfirmSave();
			try {
				save_dialog.show(getFragmentManager(), "tag");
			} catch (IllegalStateException e) {
				App.exception(LOG_TAG, e);
				DialogConfirmSave.edit_frag = null;
			}
		} else {
			App.log(LOG_TAG, "no changes");
		}
		super.onDestroy();
		sel_layer = null;
		current_layer = null;
	}

	@Override
	public void onPause() {
		// Stops the once-per-second redraw; onResume and load post it again.
		handler.removeCallbacks(run);
		super.onPause();
	}
	
	@Override
	protected void plugin_added_callback(EventPluginAdded event) {
		App.log(LOG_TAG, "plugin_added_callback " + event);
		load_plugin_spinners();
		set_button_visibility();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		handler.removeCallbacks(run);
		handler.postDelayed(run, 1000L);
		if (!loaded)
			load();
	}

	/**
	 * Needs App.is_data_inited. Without it, load returns before any adapter is attached, and the
	 * panel stays empty until load runs again.
	 */
	private void load() {
		App.log(LOG_TAG, "load");
		if (!App.is_data_inited) {
			App.log(LOG_TAG, "data not inited; abort load");
			return;
		}
		Bundle args = getArguments();
		screen_index = args.getInt(ARG_SCREEN, 0);
		// An index past the end of Data.screens, for example 5 when only 5 screens exist, shows a
		// status message and loads nothing.
		if (screen_index >= Data.screens.size()) {
			Status.update_status(R.string.unable_to_load_screen);
			return;
		}
		// With no working copy, the stored screen is deep-copied so edits don't touch Data.screens
		// until save. The dirty flag and selection are reset to layer 0. Otherwise the existing
		// copy is kept and the stored index is reselected, for example after the fragment was
		// rebuilt.
		if (screen_working == null) {
			App.log(LOG_TAG, "..loading screen");
			Screen screen_orig = Data.screens.get(screen_index);
			screen_working = screen_orig.deep_copy();
			changed = false;
			
			// take user back to beginning if new screen load
			current_layer_index = 0;
			current_layer = null;
		} else {
			App.log(LOG_TAG, "..existing loaded screen");
			current_layer = screen_working.defs.get(current_layer_index);
		}

		App.log(LOG_TAG, "calling getloc: editfrag");
		// Location, weather and plugin refreshes are requested for the working copy, so the layers
		// it uses have data to draw.
		Data.get_location.get_location_andor_weather_if_required(screen_working);
		PluginManager.update_plugin_if_required(null, screen_working);
		
		string_label_move = getResources().getString(R.string.move);
		string_label_resize = getResources().getString(R.string.resize);

		// The adapter wraps screen_working.defs directly, so changes made by reorder, add_layer
		// and delete show up after notifyDataSetChanged.
		adapter = new LayerAdapter(getActivity(), screen_working.defs);
		list.setAdapter(adapter);

		bg_colour_adapter = new ColourAdapter(getActivity(), colours_list);
		bg_colour.setAdapter(bg_colour_adapter);
		
		fg_colour_adapter = new ColourAdapter(getActivity(), colours_list);
		fg_colour.setAdapter(fg_colour_adapter);

		// In this and the following spinners the position is stored directly in a layer field. For
		// example, content_type position 3 becomes lt.content = 3, and set_button_visibility
		// selects the same position back from the field.
		ArrayAdapter<ContentType> content_adapter = new ArrayAdapter<ContentType>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				Data.content_types);
		content_type.setAdapter(content_adapter);
		content_type.setOnItemSelectedListener(this);

		ArrayAdapter<Dynamic> dynamic_adapter = new ArrayAdapter<Dynamic>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				Data.dynamic_types);
		content_dynamic.setAdapter(dynamic_adapter);
		content_dynamic.setOnItemSelectedListener(this);
		
		FontAdapter font_adapter = new FontAdapter(getActivity(), Data.fonts);
		font.setAdapter(font_adapter);
		font.setOnItemSelectedListener(this);

		ArrayAdapter<TextWrap> wrap_adapter = new ArrayAdapter<TextWrap>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.textwrap);
		wrap.setAdapter(wrap_adapter);
		wrap.setOnItemSelectedListener(this);

		ArrayAdapter<String> countdown_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.countdown_desc);
		content_countdown.setAdapter(countdown_adapter);
		content_countdown.setOnItemSelectedListener(this);

		ArrayAdapter<String> calendar_event_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.calendar_event_desc);
		calendar_event.setAdapter(calendar_event_adapter);
		calendar_event.setOnItemSelectedListener(this);

		ArrayAdapter<String> image_type_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.image_type_desc);
		image_type.setAdapter(image_type_adapter);
		image_type.setOnItemSelectedListener(this);

		ArrayAdapter<GAlign> galign_adapter = new ArrayAdapter<GAlign>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.galign);
		galign.setAdapter(galign_adapter);
		galign.setOnItemSelectedListener(this);

		ArrayAdapter<String> connection_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Data.connection_desc);
		connection.setAdapter(connection_adapter);
		connection.setOnItemSelectedListener(this);

		// Image compositing modes come from a string array resource; the chosen position is stored
		// as lt.image.comp_mode.
		String[] img_comp_modes_str_array = getResources().getStringArray(R.array.image_compositing_modes);
		ArrayAdapter<String> image_comp_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, img_comp_modes_str_array);
		image_comp_mode.setAdapter(image_comp_adapter);
		image_comp_mode.setOnItemSelectedListener(this);
		
		// tasker data is in dynamic 6 = tasker
		Tasker data_tasker = (Tasker)Data.dynamic_types.get(6);
		tasker_items.clear();
		// The items are copied into the field list, so tasker positions in onItemSelected index
		// the same items the adapter shows.
		for (Tasker.TaskerItem ti : data_tasker.get_tasker_items())
		{
			App.log(LOG_TAG, "...tasker item: '" + ti.name + "'");
			tasker_items.add(ti);
		}
		ArrayAdapter<Tasker.TaskerItem> tasker_adapter = new ArrayAdapter<Tasker.TaskerItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tasker_items);
		tasker.setAdapter(tasker_adapter);
		tasker.setOnItemSelectedListener(this);

		// Plugin spinners are built in their own method so plugin_added_callback can rebuild them
		// later without a full load.
		load_plugin_spinners();
		
		// sim
		sim_bridge.set_sim_callbacks(this, pebble_sim);
		sim_bridge.set_screen(screen_working);
		try {
			pebble_sim.set_border_pixels(10);
		} catch (PebbleSim.PebbleSimInvalidArgumentException e) {
			App.exception(LOG_TAG, e);
		}
		// The simulator outlines the selected layer and lets the user drag to resize. Its changes
		// come back through layer_selected_callback and layer_changed_callback.
		pebble_sim.set_show_selected_layer_border(true);
		pebble_sim.set_allow_drag_resize(true);
		// Normal and big simulator sizes are cached for the big_sim toggle in onClick.
		sim_width = getResources().getDimension(R.dimen.edit_screen_sim_width);
		sim_height = getResources().getDimension(R.dimen.edit_screen_sim_height);
		sim_big_width = getResources().getDimension(R.dimen.edit_screen_big_sim_width);
		sim_big_height = getResources().getDimension(R.dimen.edit_screen_big_sim_height);
		
		// Selects the stored layer without marking a change, and tells the simulator which layer
		// is selected.
		layer_selected(current_layer_index, false, true);

		// Restarts the refresh loop here too, because load can run after onResume has already
		// posted it.
		handler.removeCallbacks(run);
		handler.postDelayed(run, 1000L);

	}

	/**
	 * Rebuilds both plugin lists by filtering PluginManager.get_plugins by type, and sets fresh
	 * adapters. The order returned by get_plugins fixes the spinner positions, which is why
	 * selection is later restored by unique id rather than by a stored index.
	 */
	private void load_plugin_spinners() {
		App.log(LOG_TAG, "load_plugin_spinners");
		if (!App.is_data_inited) {
			App.log(LOG_TAG, "data not inited; abort load_plugin_spinners");
			return;
		}

		// plugins - populate text
		plugins_text.clear();
		for (Plugin plug : PluginManager.get_plugins())
			if (plug instanceof PluginText)
				plugins_text.add((PluginText)plug);
		ArrayAdapter<PluginText> plugin_text_adapter = new ArrayAdapter<PluginText>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				plugins_text);
		plugin_text.setAdapter(plugin_text_adapter);
		plugin_text.setOnItemSelectedListener(this);

		// plugins = images
		plugins_image.clear();
		for (Plugin plug : PluginManager.get_plugins())
			if (plug instanceof PluginImage)
				plugins_image.add((PluginImage)plug);
		ArrayAdapter<PluginImage> plugin_image_adapter = new ArrayAdapter<PluginImage>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				plugins_image);
		plugin_image.setAdapter(plugin_image_adapter);
		plugin_image.setOnItemSelectedListener(this);
	
	}

	/**
	 * Stores a second deep copy, so the stored screen and the working copy can be edited
	 * independently. List.set returns the replaced element; if that old object was the active
	 * screen, the active screen is switched to the new copy. The database write happens only when
	 * changed, but the flag is cleared either way. Returns null when nothing is loaded.
	 */
	public Screen save_screen() {
		Screen screen;
		if (screen_working != null) {
			App.log(LOG_TAG, "save_screen do");
			screen = screen_working.deep_copy();
			if (Data.screens.set(screen_index, screen) == Data.get_active_screen())
				Data.set_active_screen(screen);
			if (changed)
				Background.save_screen_to_db(screen, true);
			changed = false;
		} else {
			App.log(LOG_TAG, "save_screen null");
			screen = null;
		}
		return screen;
	}

	// utility function to add layer
	// if null create new; may clone
	private void add_layer(LayerText src) {
		// if too many layers, no add
		int layers = screen_working.defs.size() - 1;
		if (layers < 25) {
			screen_working.add_text_layer(src);
			changed = true;
			layer_selected(screen_working.defs.size() - 1, false, true);
			sim_bridge.draw_screen();
		} else {
			Status.update_status(R.string.no_more_layers_available);
		}
	}

	// Action Bar menu
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		App.log(LOG_TAG,"EditFrag onOptionsItemSelected");
		// A hidden fragment passes the item on to super instead of acting on a screen the user
		// cannot see.
		if (!this.isVisible()) {
			App.log(LOG_TAG,"!isVisible()");
			return super.onOptionsItemSelected(item);
		}

		int id = item.getItemId();
		boolean ret = true;
		switch (id) {
		case R.id.add:
			add_layer(null);
			break;
		case R.id.publish:
			// Saves first, so the published screen is the newly stored copy and not the working
			// copy still being edited. Nothing is published when no screen is loaded.
			Screen s = save_screen();
			if (s != null)
				Communicate.publish_screen(s);
			break;
		case R.id.flip_colours:
			// Swaps black and white in every layer's background, and in text colour for text
			// layers; any other colour is left alone. For example, a layer with a black background
			// and white text becomes white on black. Layers with content 4 toggle their image flip
			// and reload the image instead of changing text colour.
			for (Layer l : screen_working.defs) {
				if (l.background_colour == Colours.getInstance().getColour("Black").intValue)
					l.background_colour = Colours.getInstance().getColour("White").intValue;
				else if (l.background_colour == Colours.getInstance().getColour("White").intValue)
					l.background_colour = Colours.getInstance().getColour("Black").intValue;
				if (l instanceof LayerText) {
					LayerText lt = (LayerText)l;
					if (lt.content == 4)
					{
						lt.image.flip = !lt.image.flip;
						lt.image.init_after_load(); // re-read image flipped
					}
					else {
						if (lt.text_colour == Colours.getInstance().getColour("Black").intValue)
							lt.text_colour = Colours.getInstance().getColour("White").intValue;
						else if (lt.text_colour == Colours.getInstance().getColour("White").intValue)
							lt.text_colour = Colours.getInstance().getColour("Black").intValue;
					}
				}
				changed = true;
				sim_bridge.draw_screen();
				
			}
			break;
		default:
			App.log(LOG_TAG,".. not actioned onOptionsItemSelected");
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void dialog_callback(EventEditMade event) {
		// called via bus event sent by each of the dialogs
		App.log(LOG_TAG, "dialog_callback " + event);
		changed = true;
		set_button_visibility();
		sim_bridge.draw_screen();
	}

	// when external image loaded
	@Override
	protected void load_external_image(EventLoadExternalImage event) {
		// sel_layer is set only when the image chooser is launched from select_image. If it is
		// null, the picked file is ignored.
		if (sel_layer != null) {
			sel_layer.image.load_ext_bitmap_from_file(event.picturePath);
			dialog_callback(null);
		}
	}

	// when save causes cloned data to be stored in Data with new DB ID
	// can then be applied to Editfrag copy
	@Override
	protected void set_saved_screen_id(EventSetSavedScreenID event) {
		// Does nothing when the working copy already has the new id.
		if (screen_working != null && screen_working.id != event.new_id) {
			App.log(LOG_TAG,"write ID back to editfrag (was assigned during save)");
			screen_working.id = event.new_id;
			// A later copy saved before the ID came back is still queued, and takes it too.
			if (Data.screens.get(screen_index).id == Screen.NO_ID)
				Data.screens.get(screen_index).id = event.new_id;
		}
	}

	/**
	 * One watcher class serves five fields and picks its target by view id. Each case compares the
	 * text with the stored value first, so setText calls made by set_button_visibility do not mark
	 * an edit.
	 */
	private class GenericTextWatcher implements TextWatcher {
		private View view;

		private GenericTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			
		}

		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}

		public void afterTextChanged(Editable editable) {
			if (current_layer == null)
			{
				return;
			}
			
			String newval = editable.toString();
			
			int id = view.getId();
			// The name applies to any layer, background included. The list is refreshed because
			// each row shows the layer name.
			if (id == R.id.name) {
				if (current_layer.name.equals(newval))
					return;
				current_layer.name = newval;
				adapter.notifyDataSetChanged();
				changed = true;
				return;
			}

			// The text, plugin params and vibrate pattern fields apply only to text layers. The
			// description branch runs only when the current layer is not a LayerText, which is
			// when set_button_visibility shows the description row.
			if (current_layer instanceof LayerText)
			{
				LayerText lt = (LayerText) current_layer;
				switch (id) {
				case R.id.text:
					if (lt.static_text.equals(newval))
						return;
					lt.static_text = newval;
					sim_bridge.draw_screen();
					changed = true;
					return;
				case R.id.plugin_params:
					// lt.plugin_params may be null, so the equality check is guarded and any text
					// is stored in that case.
					if (lt.plugin_params != null
							&& lt.plugin_params.equals(newval))
						return;
					lt.plugin_params = newval;
					sim_bridge.draw_screen();
					changed = true;
					return;
				case R.id.vibrate_pattern:
					if (lt.vibrate_pat != null
							&& lt.vibrate_pat.equals(newval))
						return;
					// A pattern that fails Vibrate.validate_vib_pattern stays in the field but is
					// not stored, so the layer keeps its last valid pattern and the edit is not
					// marked.
					boolean ok = Vibrate.validate_vib_pattern(newval);
					if (ok) {
						lt.vibrate_pat = newval;
						changed = true;
					}
					return;
				}
			}
			else if (id == R.id.description) {
				if (screen_working != null) {
					if (screen_working.description.equals(newval))
						return;
					screen_working.description = newval;
					changed = true;
					return;
				} else {
					App.log(LOG_TAG, "afterTextChanged() screen_working = null");
					return;
				}
			}
		}
	}

	/**
	 * Swaps the current layer with its neighbour, with direction -1 for up and +1 for down, and
	 * then selects the new index with the change flag set. For example, moving index 3 up swaps
	 * entries 2 and 3 and selects 2. Target 0 is refused, so defs[0] never changes place.
	 */
	private void reorder(int direction) {
		int old_pos = current_layer_index;
		int new_pos = current_layer_index + direction;
		if (new_pos > screen_working.defs.size()) {
			App.log(LOG_TAG, "reorder: new > size");
			return;
		}
		if (new_pos == 0) {
			App.log(LOG_TAG, "reorder: new == 0");
			return;
		}
		Layer replaced = screen_working.defs.get(new_pos);
		screen_working.defs.set(new_pos, current_layer);
		screen_working.defs.set(old_pos, replaced);
		layer_selected(new_pos,true,true);
		sim_bridge.draw_screen();
	}

	/**
	 * Selects the layer at the given index, and marks a change only when _changed is true. The
	 * list is scrolled only when the row is off screen. notify_sim is false when the simulator
	 * itself chose the layer, so the selection is not echoed back. A bad index or unset views are
	 * caught and logged, and current_layer then stays as it was.
	 */
	private void layer_selected(int layer, boolean _changed,
			boolean notify_sim) {
		if (_changed)
			changed = true;
		try {
			current_layer = screen_working.defs.get(layer);
			current_layer_index = layer;
			adapter.notifyDataSetChanged();
			int last = list.getLastVisiblePosition();
			int first = list.getFirstVisiblePosition();
			if (current_layer_index < first || current_layer_index > last)
				list.setSelection(current_layer_index);

			set_button_visibility();
			if (notify_sim)
				sim_bridge.set_selected_layer(layer);
		} catch (IndexOutOfBoundsException e) {
			App.log(LOG_TAG, "layer_selected ioobe: " + layer + " (size = " + screen_working.defs.size() + ")");
		} catch (NullPointerException e) {
			App.log(LOG_TAG, "layer_selected npe: " + layer);
		}
	}

	/**
	 * Direction codes follow the buttons in onClick: 0 none, 1 left, 2 right, 3 up, 4 down.
	 * Choosing the code already set does nothing.
	 */
	private void click_animate(int direction) {
		if (!(current_layer instanceof LayerText))
			return;
		LayerText lt = (LayerText) current_layer;
		if (lt.animate == direction)
			return;
		lt.animate = direction;
		sim_bridge.draw_screen(current_layer_index, false);
		set_button_visibility();
		changed = true;
	}

	/**
	 * Every branch here depends on the null check, including the big_sim toggle, which does not
	 * use the layer.
	 */
	@Override
	public void onClick(View v) {
		if (current_layer == null) {
			App.log(LOG_TAG, "current_layer null");
			return;
		}

		int id = v.getId();
		// Toggles the layer of the row that was clicked, found through holder.position, which need
		// not be the selected layer. The checkbox is only visible on LayerText rows, which is what
		// the cast relies on.
		if (id == R.id.active) {
			ItemHolder holder = (ItemHolder)v.getTag();
			CheckBox check = (CheckBox)v;
			LayerText lt = (LayerText)screen_working.defs.get(holder.position);
			if (lt.active == check.isChecked())
				return;
			lt.active = check.isChecked();
			sim_bridge.draw_screen();
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.edit_gmail) {
			DialogGmailLabels gmail_dialog;
			gmail_dialog = new DialogGmailLabels();
			gmail_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.weather_settings) {
			DialogWeather dialog_weather;
			dialog_weather = new DialogWeather();
			dialog_weather.show(getFragmentManager(), "tag");
		} else if (id == R.id.reorder_up) {
			reorder(-1);
		} else if (id == R.id.reorder_down) {
			reorder(1);
		} else if (id == R.id.animate_left) {
			click_animate(1);
		} else if (id == R.id.animate_none) {
			click_animate(0);
		} else if (id == R.id.animate_right) {
			click_animate(2);
		} else if (id == R.id.animate_up) {
			click_animate(3);
		} else if (id == R.id.animate_down) {
			click_animate(4);
		} else if (id == R.id.align_left) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (lt.align == 0)
				return;
			lt.align = 0;
			sim_bridge.draw_screen();
			set_button_visibility();
			changed = true;
		} else if (id == R.id.align_centre) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (lt.align == 1)
				return;
			lt.align = 1;
			sim_bridge.draw_screen();
			set_button_visibility();
			changed = true;
		} else if (id == R.id.align_right) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (lt.align == 2)
				return;
			lt.align = 2;
			sim_bridge.draw_screen();
			set_button_visibility();
			changed = true;
		} else if (id == R.id.layer_item) {
			ItemHolder holder = (ItemHolder)v.getTag();
			layer_selected(holder.position, false, true);
			sim_bridge.draw_screen();
		} else if (id == R.id.edit_date) {
			// The date, time, time zone and image dialogs get their layer through a static field
			// set just before show.
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			DialogPickDate date_dialog;
			date_dialog = new DialogPickDate();
			DialogPickDate.layer = lt;
			date_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.edit_time) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			DialogPickTime time_dialog;
			time_dialog = new DialogPickTime();
			DialogPickTime.layer = lt;
			time_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.edit_format) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			DialogFormatMask format_mask_dialog;
			format_mask_dialog = new DialogFormatMask();
			DialogFormatMask.dynamic_size_mask = false;
			if (lt.content == 3) {
				if (lt.dynamic_content >= Data.dynamic_types.size())
					return;
				DialogFormatMask.mask = Data.dynamic_types.get(lt.dynamic_content);
				DialogFormatMask.value = lt.dynamic_format;
			} else if (lt.content == 0) {
				DialogFormatMask.mask = Data.timedate;
				DialogFormatMask.value = lt.time_format;
			} else if (lt.content == 2) {
				DialogFormatMask.mask = Data.countdown;
				DialogFormatMask.value = lt.countdown_format;
			}
			DialogFormatMask.layer = lt;
			format_mask_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.edit_dyn_size_format) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			DialogFormatMask format_mask_dialog;
			format_mask_dialog = new DialogFormatMask();
			DialogFormatMask.dynamic_size_mask = true;
			DialogFormatMask.value = lt.dynamic_size_format;
			if (lt.content == 3) {
				if (lt.dynamic_content >= Data.dynamic_types.size())
					return;
				DialogFormatMask.mask = Data.dynamic_types.get(lt.dynamic_content);
			} else if (lt.content == 0) {
				DialogFormatMask.mask = Data.timedate;
			} else if (lt.content == 2) {
				DialogFormatMask.mask = Data.countdown;
			}
			DialogFormatMask.layer = lt;
			format_mask_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.edit_timezone) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			DialogTimeZone time_zone_dialog;
			time_zone_dialog = new DialogTimeZone();
			DialogTimeZone.layer = lt;
			time_zone_dialog.show(getFragmentManager(), "tag");
		} else if (id == R.id.edit_image_settings) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			// The image settings dialog is only opened when the layer has an image object.
			if (lt.image == null)
				return;
			DialogImageSettings image_settings_dialog;
			image_settings_dialog = new DialogImageSettings();
			DialogImageSettings.layer = lt;
			image_settings_dialog.show(getFragmentManager(), "tag");			
		} else if (id == R.id.select_image) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			// Mode 0 opens the static image picker. Mode 2 remembers the layer in sel_layer and
			// asks the Home activity for its image chooser; the chosen file comes back later
			// through load_external_image. Other image modes do nothing here.
			if (lt.image.mode == 0) {
				DialogStaticImage select_static_image;
				select_static_image = new DialogStaticImage();
				DialogStaticImage.layer = lt;
				select_static_image.show(getFragmentManager(), "tag");
			} else if (lt.image.mode == 2) {
				Home home = (Home)getActivity();
				sel_layer = lt;
				home.show_image_chooser();
				
			}
		} else if (id == R.id.select_calendars) {
			DialogCalendars select_calendars_dialogue;
			select_calendars_dialogue = new DialogCalendars();
			select_calendars_dialogue.show(getFragmentManager(), "tag");		
		} else if (id == R.id.vibrate) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			// Vibration is stored as 1 or 0. Turning it on with no pattern gives the pattern "2",
			// so vibrate_test and the pattern field always have a value to work with.
			if (vibrate.isChecked()) {
				lt.vibrate = 1;
				if (lt.vibrate_pat == null)
					lt.vibrate_pat = "2";
			} else {
				lt.vibrate = 0;
			}
			changed = true;
			set_button_visibility();			
		} else if (id == R.id.vibrate_test) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			Vibrate.test_vibrate_pattern(lt.vibrate_pat);
		} else if (id == R.id.autohide) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (autohide.isChecked() == lt.autohide)
				return;
			lt.autohide = autohide.isChecked();
			changed = true;			
		} else if (id == R.id.inverter) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (inverter.isChecked() == lt.inverter)
				return;
			lt.inverter = inverter.isChecked();
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.dyn_size_top) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			lt.dyn_top = !lt.dyn_top;
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.dyn_size_bottom) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			lt.dyn_bottom = !lt.dyn_bottom;
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.dyn_size_left) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			lt.dyn_left = !lt.dyn_left;
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.dyn_size_right) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			lt.dyn_right = !lt.dyn_right;
			set_button_visibility();
			changed = true;			
		} else if (id == R.id.big_sim) {
			// Switches the simulator between the cached normal and big sizes. The cast assumes its
			// parent is a RelativeLayout.
			sim_is_big = !sim_is_big;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pebble_sim
					.getLayoutParams();
			if (sim_is_big) {
				lp.height = (int) sim_big_height;
				lp.width = (int) sim_big_width;
			} else {
				lp.height = (int) sim_height;
				lp.width = (int) sim_width;
			}
			pebble_sim.setLayoutParams(lp);
			sim_bridge.draw_screen();
		} else if (id == R.id.edit_delete) {
			// Only text layers can be deleted, so the background layer stays. The layer is removed
			// by object, and the selection returns to index 0.
			if (!(current_layer instanceof LayerText))
				return;
			screen_working.defs.remove(current_layer);
			changed = true;
			layer_selected(0, false, true);
			sim_bridge.draw_screen();
		} else if (id == R.id.edit_copy) {
			// Passes the current layer to add_layer as the source, so the copy follows the same
			// 25-layer limit and becomes the selected layer.
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			add_layer(lt);
		} else {
			// Each step moves or resizes by one pixel, and only if allow_move allows it; for
			// example, pos_x 0 becomes -1 on left. Nudges redraw with
			// FORCE_ANIMATE_FORCE_NO_ANIMATION, and the panel resync updates the coordinate labels
			// and which buttons stay enabled.
			if (allow_move(id)) {
				switch (id) {
					case R.id.left:
						current_layer.pos_x--;
						break;
					case R.id.right:
						current_layer.pos_x++;
						break;
					case R.id.up:
						current_layer.pos_y--;
						break;
					case R.id.down:
						current_layer.pos_y++;
						break;
					case R.id.widthleft:
						current_layer.width--;
						break;
					case R.id.widthright:
						current_layer.width++;
						break;
					case R.id.heightup:
						current_layer.height--;
						break;
					case R.id.heightdown:
						current_layer.height++;
						break;
				}
				sim_bridge.draw_screen(PebbleSim.FORCE_ANIMATE_FORCE_NO_ANIMATION, false);
				set_button_visibility();
				changed = true;
				return;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * setProgress calls from set_button_visibility also arrive here, so each branch compares with
	 * the stored value before marking an edit. On the animation bar, progress 7 gives 7 × 100 =
	 * 700 ms.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == anim_duration)
		{
			int anim_dur = progress * 100;
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (anim_dur == lt.animate_duration_ms)
			    return;
			App.log(LOG_TAG, "anim duration: " + progress + " = " + anim_dur);
			lt.animate_duration_ms = anim_dur;
			sim_bridge.draw_screen(current_layer_index, false);
			set_button_visibility();
			changed = true;
		}
		else if (seekBar == hour_hand_width) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (progress == lt.analogue_hour_width)
				return;
			lt.analogue_hour_width = progress;
			sim_bridge.draw_screen();
			changed = true;
		}
		else if (seekBar == second_hand_width) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (progress == lt.analogue_sec_width)
				return;
			lt.analogue_sec_width = progress;
			sim_bridge.draw_screen();
			changed = true;
		}
		else if (seekBar == minute_hand_width) {
			if (!(current_layer instanceof LayerText))
				return;
			LayerText lt = (LayerText) current_layer;
			if (progress == lt.analogue_min_width)
				return;
			lt.analogue_min_width = progress;
			sim_bridge.draw_screen();
			changed = true;
		}
	}

	// whether the current layer may still move or resize in the given direction
	private boolean allow_move(int id) {
		// Left and up stop once the position reaches -10. Right, down, widen and heighten are
		// allowed while the right edge (x + width) stays below 154 or the bottom (y + height)
		// below 178. Width and height never drop below 1. For example, x 140 with width 14 gives a
		// right edge of 154, so right and widthright are refused. Any other id returns false.
		int xright = current_layer.pos_x + current_layer.width;
		int ybottom = current_layer.pos_y + current_layer.height;
		switch (id) {
			case R.id.left:
				if (current_layer.pos_x <= -10)
					return false;
				return true;
			case R.id.right:
				if (xright < 154.0f)
					return true;
				return false;
			case R.id.up:
				if (current_layer.pos_y <= -10)
					return false;
				return true;
			case R.id.down:
				if (ybottom < 178.0f)
					return true;
				return false;
			case R.id.widthleft:
				if (current_layer.width <= 1)
					return false;
				return true;
			case R.id.widthright:
				if (xright < 154.0f)
					return true;
				return false;
			case R.id.heightup:
				if (current_layer.height <= 1)
					return false;
				return true;
			case R.id.heightdown:
				if (ybottom < 178.0f)
					return true;
				return false;
		}
		return false;
	}
	
	/**
	 * Skips buttons already in the wanted state. A disabled button is drawn with alpha 100 out of
	 * 255. API 16 and later use setImageAlpha; older versions fall back to the int setAlpha
	 * overload, which is why the NewApi lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	private void set_button_enabled_alpha(ImageButton button, boolean new_enabled)
	{
		boolean was_enabled = button.isEnabled();
		if (was_enabled == new_enabled)
			return;
		 
		button.setEnabled(new_enabled);
		int alpha;		
		if (new_enabled) 
			 alpha = 255;
		else 
			alpha = 100;
		if (Build.VERSION.SDK_INT >= 16)
			button.setImageAlpha(alpha);
		else
			button.setAlpha(alpha);
	}
	
	// set text only if changed
	public static boolean setText(TextView t, String text)
	{
		boolean ret = false;
		if (!t.getText().toString().equals(text))
		{
			t.setText(text);
			ret = true;
		}
		return ret;
	}

	// same as above, but for spinner
	private static void setSelection(Spinner s, int selection)
	{
		if (s.getSelectedItemPosition() != selection)
			s.setSelection(selection);
	}
	
	/**
	 * Returns whether the visibility actually changed.
	 */
	public static boolean setVisibility(View v, int visibility) {
		boolean ret = false;
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
			ret = true;
		}
		return ret;
		
	}

	/**
	 * Rebuilds the whole edit panel from the selected layer and is called after almost every edit.
	 * The background layer shows only background colour, name and screen description. Text layers
	 * show rows chosen by content, dynamic type, image mode and the inverter flag.
	 */
	private void set_button_visibility() {
		if (current_layer == null)
			return;

		// Selects the first colour whose int matches the layer background. If no colour matches,
		// the spinner keeps its previous selection.
		for (int i=0; i < colours_list.size(); ++i)
		{
			if (current_layer.background_colour != colours_list.get(i).intValue)
				continue;
			
			setSelection(bg_colour, i);
			
			break;
		}
		
		setText(name,current_layer.name);

		// disable edit copy/delete if background
		// empty layout if background
		if (!(current_layer instanceof LayerBackground)) {
			edit_copy.setEnabled(true);
			edit_delete.setEnabled(true);
			for (ImageButton but : move_buttons)
			{
				set_button_enabled_alpha(but, allow_move(but.getId()));
			}
			setVisibility(row_buttons_move, View.VISIBLE);
			setVisibility(row_buttons_resize, View.VISIBLE);
			setVisibility(row_buttons_reorder, View.VISIBLE);
			// Down is enabled below the last index and up only above index 1, so index 0 is never
			// swapped. For example, with 4 entries, index 1 has up disabled, and index 3 has down
			// disabled.
			if (current_layer_index < screen_working.defs.size() - 1) 
				set_button_enabled_alpha(reorder_down, true);
			else 
				set_button_enabled_alpha(reorder_down, false); 
			if (current_layer_index > 1)
				set_button_enabled_alpha(reorder_up, true);
			else 
				set_button_enabled_alpha(reorder_up, false); 
		} else {
			setVisibility(row_buttons_move, View.GONE);
			setVisibility(row_buttons_resize, View.GONE);
			setVisibility(row_buttons_reorder, View.GONE);
			edit_copy.setEnabled(false);
			edit_delete.setEnabled(false);
		}
		// The description field is set directly here. Its watcher still ignores text equal to the
		// stored description, so this does not mark a change.
		if (current_layer instanceof LayerBackground) {
			setVisibility(row_bg_colour, View.VISIBLE);
			setVisibility(row_text_colour, View.GONE);
			setVisibility(row_type, View.GONE);
			setVisibility(row_dynamic, View.GONE);
			setVisibility(row_font, View.GONE);
			setVisibility(row_format, View.GONE);
			setVisibility(row_text, View.GONE);
			setVisibility(row_align, View.GONE);
			setVisibility(row_wrap, View.GONE);
			setVisibility(row_time_zone, View.GONE);
			setVisibility(row_animate, View.GONE);
			setVisibility(row_countdown_time, View.GONE);
			setVisibility(row_countdown_type, View.GONE);
			setVisibility(row_calendar_event, View.GONE);
			setVisibility(row_gmail, View.GONE);
			setVisibility(row_image_type, View.GONE);
			setVisibility(row_image_settings, View.GONE);
			setVisibility(row_galign, View.GONE);
			setVisibility(row_plugin_text, View.GONE);
			setVisibility(row_plugin_image, View.GONE);
			setVisibility(row_weather, View.GONE);
			setVisibility(row_tasker, View.GONE);
			setVisibility(row_connection, View.GONE);
			setVisibility(row_vibrate, View.GONE);
			setVisibility(row_plugin_params, View.GONE);
			setVisibility(row_dynamic_size, View.GONE);
			setVisibility(row_analogue, View.GONE);
			setVisibility(row_image_comp_mode, View.GONE);
			setVisibility(row_description, View.VISIBLE);
			description.setText(screen_working.description);
			return;
		}
		

		if (current_layer instanceof LayerText) {
			setVisibility(row_description, View.GONE);
			LayerText lt = (LayerText) current_layer;
			// For example, a layer at 10,20 sized 50 by 30 shows "(10,20) " plus the move caption
			// and "(50,30) " plus the resize caption.
			String move_label = "(" + lt.pos_x + "," + lt.pos_y + ") " + 
				string_label_move;
			String resize_label = "(" + lt.width + "," + lt.height + ") " + 
				string_label_resize;
			setText(label_move, move_label);
			setText(label_resize, resize_label);
			if (lt.content == 0)
			{
				setVisibility(row_time_zone, View.VISIBLE);
				// time_zone_index indexes TimeZones.time_zones. It is looked up from lt.timezone
				// first: a new layer or one switched to time/date has never had it set.
				lt.set_time_zone_offsets();
				setText(time_zone, TimeZones.time_zones.get(lt.time_zone_index).toString());
			}
			else
			{
				setVisibility(row_time_zone, View.GONE);
			}
			// Content 3 shows the dynamic type spinner. Dynamic type 3 adds the Gmail row, 5 the
			// text plugin row, and 6 the Tasker row.
			if (lt.content == 3) {
				setVisibility(row_dynamic, View.VISIBLE);
				setSelection(content_dynamic, lt.dynamic_content);
				
				if (lt.dynamic_content == 3)
					setVisibility(row_gmail, View.VISIBLE);
				else
					setVisibility(row_gmail, View.GONE);
				if (lt.dynamic_content == 5)
				{
					setVisibility(row_plugin_text, View.VISIBLE);
					// The plugin is found by unique id, because spinner positions follow
					// PluginManager order. With no match the spinner keeps its current entry.
					if (lt.plugin_uid != null)
						for (int i = 0; i < plugins_text.size(); ++i) 
							if (plugins_text.get(i).get_unique_id()
									.equals(lt.plugin_uid)) {
								setSelection(plugin_text, i);
								break;
							}			
				}
				else
					setVisibility(row_plugin_text, View.GONE);
				if (lt.dynamic_content == 6)
				{
					setVisibility(row_tasker, View.VISIBLE);
					if (lt.tasker_name != null)
					{
						// The Tasker item is matched by name. If no item matches, for example
						// after a task is renamed, the spinner keeps its current entry.
						for (int i = 0; i < tasker_items.size(); ++i) 
						{
							String loop_task_name = tasker_items.get(i).name;
							if (loop_task_name.equals(lt.tasker_name)) 
							{
								setSelection(tasker, i);
								break;
							}
						}
					}
				}
				else
					setVisibility(row_tasker, View.GONE);
			} else {
				setVisibility(row_dynamic, View.GONE);
				setVisibility(row_gmail, View.GONE);
				setVisibility(row_plugin_text, View.GONE);
				setVisibility(row_tasker, View.GONE);
			}

			if (lt.content == 1) {
				setVisibility(row_text, View.VISIBLE);
				setText(text, lt.static_text);
			} else
				setVisibility(row_text, View.GONE);

			if (lt.content == 2) {
				setVisibility(row_countdown_type, View.VISIBLE);
				setSelection(content_countdown, lt.countdown_mode);
				// Countdown mode 0 shows the stored target time as date and time, both formatted
				// in UTC with the masks "%a %b %e" and "%R".
				if (lt.countdown_mode == 0) {
					setVisibility(row_countdown_time, View.VISIBLE);
					setText(countdown_date, Data.timedate.format_time_utc(lt.countdown_time, "%a %b %e"));
					setText(countdown_time, Data.timedate.format_time_utc(lt.countdown_time, "%R"));
				} else
					setVisibility(row_countdown_time, View.GONE);
			} else {
				setVisibility(row_countdown_type, View.GONE);
				setVisibility(row_countdown_time, View.GONE);
			}
			
			if (lt.content == 4) {
				setVisibility(row_image_type, View.VISIBLE);
				setSelection(image_type, lt.image.mode);
				setVisibility(row_image_settings, View.VISIBLE);
				
				// The select button is shown only for image modes 0 and 2, the two modes onClick
				// handles. Mode 3 also shows the image plugin spinner, matched by unique id. The
				// inverter checkbox is hidden for image layers.
				if (lt.image.mode == 0 || lt.image.mode == 2) {
					setVisibility(select_image, View.VISIBLE);
				} else {
					setVisibility(select_image, View.GONE);
				}
				setVisibility(row_galign, View.VISIBLE);
				setSelection(galign, lt.align_image);
				if (lt.image.mode == 3)
				{
					setVisibility(row_plugin_image, View.VISIBLE);
					if (lt.plugin_uid != null)
						for (int i = 0; i < plugins_image.size(); ++i) 
							if (plugins_image.get(i).get_unique_id()
									.equals(lt.plugin_uid)) {
								setSelection(plugin_image, i);
								break;
							}
				}
				else
					setVisibility(row_plugin_image, View.GONE);
				
				setVisibility(inverter, View.GONE);
				setVisibility(row_image_comp_mode, View.VISIBLE);

			} else {
				setVisibility(row_image_type, View.GONE);
				setVisibility(row_image_settings, View.GONE);
				setVisibility(row_galign, View.GONE);	
				setVisibility(row_plugin_image, View.GONE);
				setVisibility(inverter, View.VISIBLE);
				setVisibility(row_image_comp_mode, View.GONE);

				inverter.setChecked(lt.inverter);
			}
			if (lt.content == 5)
				setVisibility(inverter, View.GONE);
			
			// An inverter layer never shows the format row. Otherwise content 0, 3 and 2 show
			// their time, dynamic or countdown format string, and all other content values hide
			// the row.
			if (lt.inverter)
				setVisibility(row_format, View.GONE);
			else if (lt.content == 0) {
				setVisibility(row_format, View.VISIBLE);
				setText(format, lt.time_format);
			} else if (lt.content == 3) {
				setVisibility(row_format, View.VISIBLE);
				setText(format, lt.dynamic_format);
			} else if (lt.content == 2) {
				setVisibility(row_format, View.VISIBLE);
				setText(format, lt.countdown_format);
			} else if (lt.content == 1) {
				setVisibility(row_format, View.GONE);
			} else {
				setVisibility(row_format, View.GONE);
			}
			
			// && binds tighter than ||, so the calendar event row shows for dynamic type 2 under
			// content 3, or for countdown mode 1 under content 2.
			if ( lt.content == 3 &&
				 lt.dynamic_content == 2 ||
				 lt.content == 2 &&
				 lt.countdown_mode == 1) {
				setVisibility(row_calendar_event, View.VISIBLE);
				setSelection(calendar_event, lt.dynamic_value_index);
			} else {
				setVisibility(row_calendar_event, View.GONE);
			}
			
			// Image and inverter layers hide font, text colour, wrap and alignment. Content 5
			// keeps the text colour row but hides font, wrap and alignment, and every other
			// content shows all four.
			if (lt.content == 4 ||
				lt.inverter) {
				setVisibility(row_font, View.GONE);
				setVisibility(row_text_colour, View.GONE);
				setVisibility(row_wrap, View.GONE);
				setVisibility(row_align, View.GONE);
			} else {
				if (lt.content == 5) {
					setVisibility(row_font, View.GONE);
					setVisibility(row_wrap, View.GONE);
					setVisibility(row_align, View.GONE);
				} else {
					setVisibility(row_font, View.VISIBLE);
					setSelection(font, lt.font);
					
					setVisibility(row_wrap, View.VISIBLE);
					setSelection(wrap, lt.wrap);

					setVisibility(row_align, View.VISIBLE);
					align_left.setSelected(lt.align == 0);
					align_centre.setSelected(lt.align == 1);
					align_right.setSelected(lt.align == 2);
				}

				setVisibility(row_text_colour, View.VISIBLE);
				// The text colour is mapped back to a spinner position by int value, the same way
				// as the background colour above.
				for (int i=0; i < colours_list.size(); ++i)
				{
					if (lt.text_colour != colours_list.get(i).intValue)
						continue;
					
					setSelection(fg_colour, i);
					
					break;
				}
			}
			// Static text, inverter and content 5 layers have no animation row. Otherwise, for
			// example, a stored duration of 700 ms sets the bar to 7 and the label to "700ms".
			if (lt.content == 1 || 
				lt.inverter ||
				lt.content == 5)
				setVisibility(row_animate, View.GONE);
			else {
				setVisibility(row_animate, View.VISIBLE);
				animate_left.setSelected(lt.animate == 1);
				animate_none.setSelected(lt.animate == 0);
				animate_right.setSelected(lt.animate == 2);
				animate_up.setSelected(lt.animate == 3);
				animate_down.setSelected(lt.animate == 4);
				anim_duration.setProgress(lt.animate_duration_ms / 100);
				anim_dur_display.setText(lt.animate_duration_ms+"ms");
			}
			
			// Dynamic type 4 under content 3, or image mode 1 under content 4, shows the weather
			// row with DialogWeather's status text.
			if (lt.content == 3 && lt.dynamic_content == 4 ||
				lt.content == 4 && lt.image.mode == 1
			) {
				setVisibility(row_weather, View.VISIBLE);
				String txt = DialogWeather.get_weather_result_string();
				setText(weather_since_update, txt);
				
			} else {
				setVisibility(row_weather, View.GONE);
			}
			
			if (lt.content == 3 && lt.dynamic_content == 5 ||
			    lt.content == 4 && lt.image.mode == 3
			) {
				// The parameters row shows only when the layer's plugin is found and that plugin
				// has a params_desc; its description is then used as the field's label.
				boolean show_plugin_params = false;
				if (lt.plugin_uid != null) {
						for (Plugin plug : PluginManager.get_plugins())
							if (plug.get_unique_id().equals(lt.plugin_uid))
							{	
								if (plug.params_desc != null) {
									show_plugin_params = true;
									setText(plugin_params_lable, App.appContext.getString(R.string.plugin)
											+ ": " + plug.params_desc);
									setText(plugin_params, lt.plugin_params);
									
								}
								break;
							}
				}
				if (show_plugin_params)
					setVisibility(row_plugin_params, View.VISIBLE);
				else
					setVisibility(row_plugin_params, View.GONE);
			} else {
				setVisibility(row_plugin_params, View.GONE);
			}
			
			if (lt.inverter || lt.content == 5)
			{
				setVisibility(row_vibrate, View.GONE);
			}
			else
			{
				setVisibility(row_vibrate, View.VISIBLE);
				// The pattern text is written only while vibration is on. The field and test
				// button are enabled to match the checkbox.
				boolean is_checked = (lt.vibrate == 1);
				vibrate.setChecked(is_checked);
				if (is_checked)
				{
					setText(vibrate_pattern,lt.vibrate_pat);
				}
				vibrate_pattern.setEnabled(is_checked);
				vibrate_test.setEnabled(is_checked);
			}
			
			if (lt.inverter || lt.content == 5)
				setVisibility(row_bg_colour, View.GONE);
			else 
				setVisibility(row_bg_colour, View.VISIBLE);
			
			if (lt.content == 5)
			{
				setVisibility(row_analogue, View.VISIBLE);
				hour_hand_width.setProgress(lt.analogue_hour_width);
				minute_hand_width.setProgress(lt.analogue_min_width);
				second_hand_width.setProgress(lt.analogue_sec_width);
			}
			else
			{
				setVisibility(row_analogue, View.GONE);
			}
			
			// Content 4 and 5 have no dynamic sizing. For other content, the size format layout
			// shows only while at least one edge flag is set.
			if (lt.content == 5 || lt.content == 4)
			{
				setVisibility(row_dynamic_size, View.GONE);
			}
			else
			{
				setVisibility(row_dynamic_size, View.VISIBLE);
				dyn_size_top.setSelected(lt.dyn_top);
				dyn_size_bottom.setSelected(lt.dyn_bottom);
				dyn_size_left.setSelected(lt.dyn_left);
				dyn_size_right.setSelected(lt.dyn_right);
				if (!lt.dyn_top && !lt.dyn_bottom && !lt.dyn_left && !lt.dyn_right)
					setVisibility(dyn_size_format_layout, View.GONE);
				else {
					setVisibility(dyn_size_format_layout, View.VISIBLE);
					setText(dyn_size_format, lt.dynamic_size_format);
				}
			}

			setVisibility(row_type, View.VISIBLE);
			setSelection(content_type, lt.content);
			
			setVisibility(row_connection, View.VISIBLE);
			// The connection spinner is offset by 2 from layer_type; for example, layer_type 2
			// selects position 0. onItemSelected adds the 2 back.
			setSelection(connection, lt.layer_type - 2);
			
			// The autohide checkbox applies only to content 3.
			if (lt.content == 3) {
				setVisibility(autohide, View.VISIBLE);
				autohide.setChecked(lt.autohide);			
			} else
				setVisibility(autohide, View.GONE);
		}

	}

	/**
	 * onResume calls load only while this is false.
	 */
	private boolean loaded = false;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Spinners also fire this when an adapter is attached or setSelection runs, so every case
		// compares with the stored field first. Cases that set made_changes get a redraw, a panel
		// resync and the dirty flag at the end; the colour cases redraw and mark changed on their
		// own.
		if (current_layer == null)
		{
			return;
		}
		
		boolean made_changes = false;
		if (current_layer instanceof LayerText) {
			LayerText lt = (LayerText) current_layer;
			switch (parent.getId())
			{
			case R.id.content_type:
				// Switching to content 3 fills in the default format of the current dynamic type.
				// If that index is out of range the method returns before the refresh. Switching
				// to content 4 resets the image's default dither threshold and reloads the image.
				if (lt.content != position) {
					App.log(LOG_TAG, "ois: content");
					lt.content = position;
					if (lt.content == 3) {
						if (lt.dynamic_content >= Data.dynamic_types.size())
							return;
						lt.dynamic_format = Data.dynamic_types.get(lt.dynamic_content).getDefaultFormatString(lt);
					} else if (lt.content == 4)
					{
						lt.image.set_image_type_default_dither_thresh();
						lt.image.init_after_load();
					}
					made_changes = true;
				}
				break;
			case R.id.content_dynamic:
				// A new dynamic type gets its default format, and location and weather are
				// requested again. Choosing type 5 while the layer has no plugin, or an image
				// plugin, picks the first text plugin and its default format.
				if (lt.dynamic_content != position) {
					App.log(LOG_TAG, "ois: dynamic");
					lt.dynamic_content = position;
					if (lt.dynamic_content < Data.dynamic_types.size())
						lt.dynamic_format = Data.dynamic_types.get(
								lt.dynamic_content).getDefaultFormatString(lt);
					else
						return;
					App.log(LOG_TAG, "calling getloc: editfrag2");
					Data.get_location.get_location_andor_weather_if_required(screen_working);
					
					if (position == 5) {
						Plugin prv_plug = PluginManager.get_plugin(lt.plugin_uid);
						if (prv_plug == null || (prv_plug instanceof PluginImage))
						{
							if (plugins_text.size() > 0)
							{
								PluginText plug = plugins_text.get(0);
								App.log(LOG_TAG, "defaulting to plugin_text: " +
										plug.get_unique_id());
								lt.dynamic_format = plug.getDefaultFormatString(lt);
								lt.plugin_uid = plug.get_unique_id();
								PluginManager.update_plugin_if_required(plug, screen_working);
							}
						}
					}
					
					made_changes = true;
				}
				break;
			case R.id.plugin_text:
				{
					PluginText plug;
					// An empty text plugin list can still report position 0, so an out-of-range
					// position is caught and ignored.
					try {
						plug = plugins_text.get(position);
					} catch (IndexOutOfBoundsException e) {
						App.log(LOG_TAG, "ois: plugin_text: ioobe");
						break;						
					}
					if (lt.plugin_uid != null && lt.plugin_uid.equals(plug.get_unique_id()))
						break;
					App.log(LOG_TAG, "ois: plugin_text: " +
						plug.get_unique_id());
					lt.dynamic_format = plug.getDefaultFormatString(lt);
					lt.plugin_uid = plug.get_unique_id();
					PluginManager.update_plugin_if_required(plug, screen_working);
					made_changes = true;
				}
				
				break;
			case R.id.tasker:
				{
					Tasker.TaskerItem ti = tasker_items.get(position);
					if (lt.tasker_name != null && lt.tasker_name.equals(ti.name))
						break;
					App.log(LOG_TAG, "ois: tasker: '" +
							ti.name + "'");
					lt.tasker_name = ti.name;
					made_changes = true;
				}
				
				break;
			case R.id.image_type:
				// A new image mode resets the dither threshold and reloads the image. Mode 1
				// requests location and weather. Mode 3 falls back to the first image plugin when
				// the layer has none or a text plugin.
				if (lt.image.mode != position) {
					App.log(LOG_TAG, "ois: image type");
					lt.image.mode = position;
					lt.image.set_image_type_default_dither_thresh();
					lt.image.init_after_load();
					if (lt.image.mode == 1)
						Data.get_location.get_location_andor_weather_if_required(screen_working);
					else if (lt.image.mode == 3) {
						Plugin prv_plug = PluginManager.get_plugin(lt.plugin_uid);
						if (prv_plug == null || (prv_plug instanceof PluginText))
						{
							if (plugins_image.size() > 0)
							{
								PluginImage plug = plugins_image.get(0);
								App.log(LOG_TAG, "default plugin_image: " +
										plug.get_unique_id());
								lt.plugin_uid = plug.get_unique_id();
								PluginManager.update_plugin_if_required(plug, screen_working);
							}
						}
					}
					made_changes = true;
				}
				break;
			case R.id.image_comp_mode:
				if (lt.image.comp_mode != position) {
					App.log(LOG_TAG, "ois: image comp mode");
					lt.image.comp_mode = position;
					made_changes = true;
				}
				break;
			case R.id.plugin_image:
				{
					PluginImage plug;
					try {
						plug = plugins_image.get(position);
					} catch (IndexOutOfBoundsException e) {
						App.log(LOG_TAG, "ois: plugin_image: ioobe");
						break;						
					}
					
					if (lt.plugin_uid != null && lt.plugin_uid.equals(plug.get_unique_id()))
						break;
					App.log(LOG_TAG, "ois: plugin_image: " +
						plug.get_unique_id());
					lt.plugin_uid = plug.get_unique_id();
					PluginManager.update_plugin_if_required(plug, screen_working);
					made_changes = true;
				}
				
				break;	
			case R.id.content_countdown:
				if (lt.countdown_mode != position) {
					App.log(LOG_TAG, "ois: countdown mode");
					lt.countdown_mode = position;
					made_changes = true;
				}
				break;
			case R.id.calendar_event:
				if (lt.dynamic_value_index != position) {
					App.log(LOG_TAG, "ois: calendar_event");
					lt.dynamic_value_index = position;
					made_changes = true;
				}
				break;
			case R.id.connection:
				// Stores position + 2, the reverse of the offset used in set_button_visibility;
				// for example, position 1 gives layer_type 3.
				if ((lt.layer_type - 2) != position) {
					App.log(LOG_TAG, "ois: connection");
					lt.layer_type = position + 2;
					made_changes = true;
				}
				break;
			case R.id.font:
				if (lt.font != position) {
					App.log(LOG_TAG, "ois: font");
					lt.font = position;
					made_changes = true;
				}
				break;
			case R.id.fg_colour:
				// The colour int is looked up in colours_list at the chosen position.
				Colours.Details newColour = colours_list.get(position);
				if (lt.text_colour != newColour.intValue)
				{
					lt.text_colour = newColour.intValue;
					sim_bridge.draw_screen();
					changed = true;
				}
				break;
			case R.id.galign:
				if (lt.align_image != position) {
					App.log(LOG_TAG, "ois: galign");
					lt.align_image = position;
					made_changes = true;
				}
				break;
			case R.id.wrap:
				if (lt.wrap != position) {
					App.log(LOG_TAG, "ois: wrap");
					lt.wrap = position;
					made_changes = true;
				}
				break;
			default:
				break;
			}
		}
		// The background colour applies to every layer type, the background layer included, so it
		// is handled outside the LayerText block.
		if (parent.getId() == R.id.bg_colour)
		{
			Colours.Details newColour = colours_list.get(position);
			if (current_layer.background_colour != newColour.intValue)
			{
				current_layer.background_colour = newColour.intValue;
				sim_bridge.draw_screen();
				changed = true;
			}
		}
		
		if (made_changes) {
			sim_bridge.draw_screen();
			set_button_visibility();
			changed = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem m;
		m = menu.findItem(R.id.publish);
		m.setEnabled(true);
		m.setVisible(true);
		m = menu.findItem(R.id.flip_colours);
		m.setEnabled(true);
		m.setVisible(true);
		m = menu.findItem(R.id.backup);
		m.setEnabled(false);
		m.setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh task redraws the simulator with draw_screen(true) and posts itself again every
	 * 1000 ms. onResume and load start it, and onPause removes it.
	 */
	private Handler handler = new Handler();
	private Runnable run = new Runnable() {
		public void run() {
			sim_bridge.draw_screen(true);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void layer_selected_callback(int layer) {
		layer_selected(layer, false, false);
	}

	@Override
	public void layer_changed_callback(int layer) {
		changed = true;
	}

}
