/*
 * Shows an About dialog that lists string-array entries, each with an optional link beneath it,
 * and offers to send diagnostics. onCreateDialog loads the parallel about_items and about_urls
 * arrays and wires the list's item clicks to this fragment. Tapping an entry whose URL at the same
 * index is non-empty opens that URL with an ACTION_VIEW intent. The positive button opens
 * DialogDiagnostics and closes this dialog; the negative button only closes it.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class DialogAbout extends PebbleDialogFragment implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener {

	private String[] about_items;
	private String[] urls;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// Items and urls are matched by index; urls may be shorter, and an empty string marks an
		// entry with no link.
		about_items = App.appContext.getResources().getStringArray(R.array.about_items);
		urls = App.appContext.getResources().getStringArray(R.array.about_urls);

		AboutAdapter adapter = new AboutAdapter(getActivity(), about_items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.about);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.send_diagnostics, this);
		builder.setNegativeButton(R.string.ok, this);
		builder.setView(list);
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position past the end of urls, or one with an empty URL, does nothing.
		if (position < urls.length) {
			if (!urls[position].equals("")) {
				view_url(urls[position]);
			}
		}
	}

	private void view_url(String url) {
		Uri uri = Uri.parse(url);
		Activity activity = getActivity();
		// getActivity returns null once the fragment is detached, so the intent is skipped in that
		// case.
		if (activity != null)
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			DialogDiagnostics diags = new DialogDiagnostics();
			diags.show(getFragmentManager(), "tag");
			dismiss();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dismiss();
		}
	}

	private class AboutAdapter extends ArrayAdapter<String> {

		public AboutAdapter(Context _context, String[] _data) {
			// Resource id 0 is never used because getView inflates dialog_about_item itself.
			super(_context, 0, _data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled with an ItemHolder kept in the view tag, so the url text is set on
			// every path, even to empty; otherwise a recycled row would keep an earlier link.
			View row = convertView;
			ItemHolder holder;
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				holder = new ItemHolder();

				row = inflater.inflate(R.layout.dialog_about_item, parent, false);
				holder.main = (TextView) row.findViewById(R.id.main);
				holder.url = (TextView) row.findViewById(R.id.url);

				row.setTag(holder);
			} else {
				holder = (ItemHolder) row.getTag();
			}

			holder.main.setText(about_items[position]);
			if (position < urls.length) {
				if (!urls[position].equals("")) {
					holder.url.setText(urls[position]);
				} else {
					holder.url.setText("");
				}
			} else {
				holder.url.setText("");
			}

			return row;
		}

		private class ItemHolder {

			TextView main;
			TextView url;
		}
	}
}
