/*
 * Edits the image settings of the LayerText held in the static layer field, which callers set
 * before showing the dialog. onCreateView restores the threshold bar, flip toggle and the dither
 * and rotate spinners from layer.image, then wires them and the four size buttons to this
 * fragment. Each handler updates layer.image, calls init_after_load, and re-runs populate to
 * redraw the preview, rescale it and set the size buttons' enabled state, then sets changed. On
 * dismiss a single EventEditMade is posted if anything changed.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.util.RepeatListener;

/*
 * this is also used to adjust the dithered images' brightness levels etc
 */
public class DialogImageSettings extends PebbleDialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
	private static final String LOG_TAG = DialogImageSettings.class.getSimpleName();

	/**
	 * Static so the caller can hand over the layer before the fragment exists; the handlers read
	 * it without a null check, so only onCreateView guards against it being unset.
	 */
	public static LayerText layer;

	private ImageView image;
	private ImageButton up, down, left, right;
	private SeekBar threshold;
	private Spinner dither, rotate;
	private ToggleButton lock, flip_colours;

	/**
	 * Pixel size of the edit screen's simulated display, read once and shared by every instance;
	 * populate scales the preview against it.
	 */
	private static float h_edit, w_edit;

	private static boolean loaded_dimensions = false;

	private TextView size_label;
	private String size_label_base_text;
	
	/**
	 * Set by each handler that alters layer.image and read by onDismiss to decide whether to post
	 * an edit event.
	 */
	private boolean changed = false;
	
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
		View v = inflater.inflate(R.layout.dialog_image_settings, container, false);

		image = (ImageView) v.findViewById(R.id.image);

		threshold = (SeekBar) v.findViewById(R.id.threshold);

		up = (ImageButton) v.findViewById(R.id.up);
		down = (ImageButton) v.findViewById(R.id.down);
		left = (ImageButton) v.findViewById(R.id.left);
		right = (ImageButton) v.findViewById(R.id.right);
		
		dither = (Spinner) v.findViewById(R.id.dither);
		rotate = (Spinner) v.findViewById(R.id.rotate);
		
		lock = (ToggleButton) v.findViewById(R.id.lock);
		flip_colours = (ToggleButton) v.findViewById(R.id.flip_colours);
		
		size_label = (TextView) v.findViewById(R.id.size_label);

		// With no layer the views are returned unwired, so nothing in the dialog can be edited.
		if (layer != null)
		{
			int existing_thresh = layer.image.mono_thresh;

			App.log(LOG_TAG, "existing layer.image.mono_thresh: " + existing_thresh);
			
			// The bar moves over indices into C.IMAGE_MONO_THRESHOLDS rather than raw values, so
			// progress 0..length-1 always indexes the array; if the stored threshold is not in the
			// array the bar keeps its default progress.
			threshold.setMax(C.IMAGE_MONO_THRESHOLDS.length - 1);
			for (int i = 0; i < C.IMAGE_MONO_THRESHOLDS.length; i++)
			{
				if (C.IMAGE_MONO_THRESHOLDS[i] == existing_thresh)
				{
					App.log(LOG_TAG, "setting progress: " + i);
					threshold.setProgress(i);
					break;
				}
			}
			
			// The listener is attached only after setProgress, so restoring the saved threshold
			// does not itself count as an edit.
			threshold.setOnSeekBarChangeListener(this);
			
			flip_colours.setChecked(layer.image.flip);
			
			// One RepeatListener, built with this fragment, is shared by all four size buttons,
			// which also get this fragment as their click listener.
			RepeatListener rl = new RepeatListener(400, 60, this);
			
			up.setOnTouchListener(rl);
			down.setOnTouchListener(rl);
			left.setOnTouchListener(rl);
			right.setOnTouchListener(rl);
			
			up.setOnClickListener(this);
			down.setOnClickListener(this);
			left.setOnClickListener(this);
			right.setOnClickListener(this);
			
			flip_colours.setOnClickListener(this);
			
			String[] dithering_descs = App.appContext.getResources().getStringArray(R.array.dithering_type_desc);
			ArrayAdapter<String> dither_type_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dithering_descs);			
			dither.setAdapter(dither_type_adapter);
			// Setting the selection can report the current value back through onItemSelected; that
			// handler ignores a position equal to the stored one, so restoring it does not mark a
			// change.
			dither.setOnItemSelectedListener(this);
			dither.setSelection(layer.image.dither_mode);
			
			String[] rotate_descs = App.appContext.getResources().getStringArray(R.array.rotate_desc);
			ArrayAdapter<String> rotate_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, rotate_descs);
			rotate.setAdapter(rotate_adapter);
			rotate.setOnItemSelectedListener(this);
			rotate.setSelection(layer.image.rotate);
						
			size_label_base_text = App.appContext.getString(R.string.size);
			
			getDialog().setTitle(R.string.edit_image_settings);
			
			populate();
		} else App.log(LOG_TAG, "layer null");

		return v;
	}

	/**
	 * Caches the edit screen dimensions in the static fields; populate calls it lazily on first
	 * use.
	 */
	private static void load_dimensions()
	{
		h_edit = App.appContext.getResources().getDimension(R.dimen.edit_screen_sim_height);
		w_edit = App.appContext.getResources().getDimension(R.dimen.edit_screen_sim_width);
		
		loaded_dimensions = true;
	}

	private void populate()
	{
		if (!loaded_dimensions)
			load_dimensions();
		
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		
		// Scales the preview by the image's share of the watch screen: an image half as high as
		// PebbleSim.PEBBLE_HEIGHT gets half of edit_screen_sim_height.
		lp.height = (int) (layer.image.h / PebbleSim.PEBBLE_HEIGHT * h_edit);
		lp.width = (int) (layer.image.w / PebbleSim.PEBBLE_WIDTH * w_edit);
		
		image.setImageBitmap(layer.image.get_bitmap());
		
		// These buttons resize rather than move; disabling them at the limits keeps the height
		// within 1..PEBBLE_HEIGHT and the width within 1..PEBBLE_WIDTH.
		down.setEnabled(allow_move(R.id.down));
		up.setEnabled(allow_move(R.id.up));
		right.setEnabled(allow_move(R.id.right));
		left.setEnabled(allow_move(R.id.left));
		
		int h_int = (int) layer.image.h;
		int w_int = (int) layer.image.w;
		
		size_label.setText(size_label_base_text + " (w: " + w_int + " h: " + h_int + ")" );
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// One event is posted per dialog session, however many edits were made.
		if (changed)
		{
			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);			
		}
		
		super.onDismiss(dialog);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		App.log(LOG_TAG, "threshold: " + progress);
		
		// progress is always a valid index because the bar's max was set to the array length minus
		// one.
		layer.image.mono_thresh = C.IMAGE_MONO_THRESHOLDS[progress];
		layer.image.init_after_load();
		
		populate();
		
		changed = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		if (id == R.id.flip_colours)
		{
			App.log(LOG_TAG, "onClick flip_colours");
			
			layer.image.flip = flip_colours.isChecked();
			layer.image.init_after_load();
			
			populate();
			
			changed = true;
			
			return;
		}
				
		// The limit is checked here as well as through the disabled state, so a click that arrives
		// at a bound is dropped.
		if (!allow_move(id))
			return;
		
		// Left and right shrink and grow the width; up shrinks and down grows the height.
		switch (id)
		{
			case R.id.left:
				size_x(false);
				break;
			case R.id.right:
				size_x(true);
				break;
			case R.id.up:
				size_y(false);
				break;
			case R.id.down:
				size_y(true);
				break;
		}
	}
	
	/**
	 * Steps the width by one pixel; with the aspect lock on, the height follows from
	 * layer.image.ratio, used as height over width and truncated to a whole number. For example
	 * ratio 0.5 with width 100 stepping to 101 gives height (int) 50.5 = 50.
	 */
	private void size_x(boolean plus)
	{
		float new_w = layer.image.w;
		
		if (plus)
			new_w = new_w + 1;
		else new_w = new_w - 1;

		if (lock.isChecked())
		{
			float new_h = (int) (new_w * layer.image.ratio);

			// If the derived height would go past 168 or below 1, the whole step is dropped and
			// the width stays unchanged.
			if (new_h >= 1.0F && new_h <= PebbleSim.PEBBLE_HEIGHT)
			{
				layer.image.h = new_h;
				layer.image.w = new_w;
				
				layer.image.init_after_load();
				populate();
				
				changed = true;
			}
		} else {
			layer.image.w = new_w;			
			layer.image.init_after_load();
			populate();
			changed = true;
		}
	}
	
	/**
	 * Steps the height by one pixel; with the lock on, the width is the new height divided by
	 * ratio, truncated, and the step is dropped if that width leaves 1..PEBBLE_WIDTH. For example
	 * ratio 0.5 with height 50 stepping to 51 gives width 102.
	 */
	private void size_y(boolean plus)
	{
		float new_h = layer.image.h;
		
		if (plus)
			new_h = new_h + 1;
		else new_h = new_h - 1;
		
		if (lock.isChecked())
		{
			float new_w = (int) (new_h / layer.image.ratio);

			if (new_w >= 1.0F && new_w <= PebbleSim.PEBBLE_WIDTH)
			{
				layer.image.h = new_h;
				layer.image.w = new_w;				
				layer.image.init_after_load();
				populate();
				changed = true;
			}
		} else {
			layer.image.h = new_h;
			layer.image.init_after_load();
			populate();
			changed = true;			
		}
	}
	
	/**
	 * Tells whether the button with this id may take another step: growing needs room below the
	 * screen size, shrinking needs more than 1 pixel. Any other id is refused.
	 */
	private boolean allow_move(int id)
	{
		switch (id)
		{
			case R.id.down:
				return layer.image.h < PebbleSim.PEBBLE_HEIGHT ? true : false;
			case R.id.up:
				return layer.image.h > 1 ? true : false;				
			case R.id.left:
				return layer.image.w > 1 ? true : false;				
			case R.id.right:
				return layer.image.w < PebbleSim.PEBBLE_WIDTH ? true : false;				

		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		int view_id = parent.getId();
		
		// Both spinners share this handler and are told apart by view id; a position maps straight
		// onto dither_mode or rotate.
		if (view_id == R.id.dither)
		{
			if (layer.image.dither_mode != position)
			{
				App.log(LOG_TAG, "ois: dither: " + position);
				layer.image.dither_mode = position;			
				layer.image.init_after_load();
				populate();
				changed = true;				
			}
		} else if (view_id == R.id.rotate)
		{
			if (layer.image.rotate != position)
			{
				App.log(LOG_TAG, "ois: rotate: " + position);
				layer.image.rotate = position;			
				layer.image.init_after_load();			
				populate();			
				changed = true;
			}
		} 
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}
}
