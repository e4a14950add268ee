package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;

/**
 * Edits one format string of a text layer. The masks of the layer's source are listed with what
 * each gives now; tapping one inserts it at the cursor. The preview shows the whole format as the
 * layer would. mask, value, layer and dynamic_size_mask must be set before showing.
 */
public class DialogFormatMask extends PebbleDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	private static final String LOG_TAG = DialogFormatMask.class.getSimpleName();

	public static FormatMask.Interface mask;
	public static String value;
	public static LayerText layer;
	/**
	 * true edits layer.dynamic_size_format, false the format of the layer's content type.
	 */
	public static boolean dynamic_size_mask;

	private EditText edit;
	private TextView preview;
	private ArrayList<FormatMask> masks = new ArrayList<FormatMask>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Null root, because the AlertDialog supplies the container via setView().
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_format_mask, null);

		edit = (EditText) view.findViewById(R.id.edit);
		preview = (TextView) view.findViewById(R.id.preview);
		ListView list = (ListView) view.findViewById(R.id.list);

		// A static-text layer has no source of masks. EditFrag leaves mask as it was for it, so it
		// may be null or belong to another layer.
		if (mask != null && layer.content != 1) {
			ArrayList<FormatMask> source_masks = mask.getFormatMasks(layer);
			// A plugin source gives null when its plugin is not installed.
			if (source_masks != null) {
				masks.addAll(source_masks);
			}
		}
		App.log(LOG_TAG, "masks: " + masks.size() + " dynamic_size_mask: " + dynamic_size_mask);

		list.setAdapter(new MaskAdapter(getActivity(), masks));
		list.setOnItemClickListener(this);

		edit.setText(value);
		edit.setSelection(edit.length());
		edit.addTextChangedListener(this);

		refresh_preview();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_format);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, this);
		builder.setNegativeButton(R.string.cancel, this);
		builder.setView(view);

		return builder.create();
	}

	/**
	 * Shows what the whole format gives now, processed as the layer's content type does.
	 */
	private void refresh_preview() {
		preview.setText(Data.content_types.get(layer.content).getContentString(layer, edit.getText().toString()));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK writes. Cancel, back or an outside touch leave the layer as it was.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String result = edit.getText().toString();

			if (dynamic_size_mask) {
				layer.dynamic_size_format = result;
			} else if (layer.content == 0) {
				layer.time_format = result;
			} else if (layer.content == 2) {
				layer.countdown_format = result;
			} else if (layer.content == 3) {
				layer.dynamic_format = result;
			}

			// Ask for re-draw etc
			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);
		}
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Replaces the selected text, or inserts at the cursor; the cursor then follows the mask.
		FormatMask fm = masks.get(position);
		int start = Math.max(Math.min(edit.getSelectionStart(), edit.getSelectionEnd()), 0);
		int end = Math.max(Math.max(edit.getSelectionStart(), edit.getSelectionEnd()), 0);
		edit.getText().replace(start, end, fm.mask);
		edit.setSelection(start + fm.mask.length());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		refresh_preview();
	}

	private class ItemHolder {
		TextView listmask;
		TextView listdesc;
		TextView listpreview;
	}

	private class MaskAdapter extends ArrayAdapter<FormatMask> {

		public MaskAdapter(Context _context, ArrayList<FormatMask> _data) {
			super(_context, 0, _data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ItemHolder holder;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.dialog_format_mask_item,
						parent, false);

				holder = new ItemHolder();
				holder.listmask = (TextView) row.findViewById(R.id.listmask);
				holder.listdesc = (TextView) row.findViewById(R.id.listdesc);
				holder.listpreview = (TextView) row.findViewById(R.id.listpreview);

				row.setTag(holder);
			} else {
				holder = (ItemHolder) row.getTag();
			}

			FormatMask fm = masks.get(position);
			holder.listmask.setText(fm.mask);
			holder.listdesc.setText(fm.desc);
			// What this mask alone gives now for the layer.
			holder.listpreview.setText(mask.getValueString(layer, fm.mask));

			return row;
		}
	}
}
