package com.cynelin.pebblecanvas.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks the Gmail label of each of the five slots that the unread masks %G1 to %G5 count. A slot
 * row chooses one of the phone's Google accounts, then one of its labels from Gmail's labels
 * provider. Each choice is saved at once; an EventEditMade is posted on dismiss if anything
 * changed.
 */
public class DialogGmailLabels extends PebbleDialogFragment implements AdapterView.OnItemSelectedListener {

	private static final String LOG_TAG = DialogGmailLabels.class.getSimpleName();

	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	private static final String GMAIL_LABELS_URI = "content://com.google.android.gm/%s/labels";
	// Column names of Gmail's public labels contract.
	private static final String[] LABELS_PROJECTION = { "name", "numUnreadConversations", "labelUri" };
	private static final int SLOTS = 5;

	private ArrayList<String> accounts = new ArrayList<String>();
	/**
	 * Labels per account name, loaded once per dialog. Entry 0 of each list is the empty choice.
	 */
	private HashMap<String, ArrayList<GmailLabel>> labels = new HashMap<String, ArrayList<GmailLabel>>();

	private boolean changed = false;

	private static class GmailLabel {
		String name;
		int unread;
		Uri uri;

		@Override
		public String toString() {
			if (uri == null)
				return "";
			return name + " (" + unread + ")";
		}
	}

	/**
	 * One slot row. account_pos and label_pos hold the positions last set, so the spinners'
	 * own first selection callbacks change nothing.
	 */
	private class SlotHolder {
		int slot;
		String account;
		ArrayList<GmailLabel> labels;
		Spinner account_spinner;
		Spinner label_spinner;
		int account_pos;
		int label_pos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API level 10 and below the light theme is applied explicitly.
		if (Build.VERSION.SDK_INT <= 10) {
			this.setStyle(STYLE_NORMAL, R.style.Theme_PebbleCanvas_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		App.log(LOG_TAG, "onCreateView");

		for (Account account : AccountManager.get(App.appContext).getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
			accounts.add(account.name);
		}

		LinearLayout v = new LinearLayout(getActivity());
		v.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < SLOTS; i++) {
			View row = inflater.inflate(R.layout.dialog_gmail_labels_item, v, false);

			SlotHolder holder = new SlotHolder();
			holder.slot = i;
			holder.account_spinner = (Spinner) row.findViewById(R.id.account);
			holder.label_spinner = (Spinner) row.findViewById(R.id.label);

			// The slot is named by the mask that shows its count.
			TextView title = (TextView) row.findViewById(R.id.title);
			title.setText("%G" + (i + 1));

			ArrayAdapter<String> account_adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_dropdown_item, accounts);
			holder.account_spinner.setAdapter(account_adapter);

			// The saved account, or the first one.
			holder.account_pos = Math.max(accounts.indexOf(Settings.gmail_label_accounts[i]), 0);
			holder.account_spinner.setSelection(holder.account_pos);

			if (!accounts.isEmpty()) {
				show_labels(holder, accounts.get(holder.account_pos));
			}

			holder.account_spinner.setTag(holder);
			holder.label_spinner.setTag(holder);
			holder.account_spinner.setOnItemSelectedListener(this);
			holder.label_spinner.setOnItemSelectedListener(this);

			v.addView(row);
		}

		getDialog().setTitle(R.string.select_gmail_labels);

		return v;
	}

	/**
	 * Fills the slot's label spinner with the account's labels and selects the slot's saved label,
	 * or the empty choice when the slot holds no label of this account.
	 */
	private void show_labels(SlotHolder holder, String account) {
		holder.account = account;
		holder.labels = get_labels(account);

		holder.label_pos = 0;
		if (account.equals(Settings.gmail_label_accounts[holder.slot])) {
			for (int i = 1; i < holder.labels.size(); i++) {
				if (holder.labels.get(i).uri.equals(Settings.gmail_label_uris[holder.slot])) {
					holder.label_pos = i;
				}
			}
		}

		ArrayAdapter<GmailLabel> label_adapter = new ArrayAdapter<GmailLabel>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, holder.labels);
		holder.label_spinner.setAdapter(label_adapter);
		holder.label_spinner.setSelection(holder.label_pos);
	}

	/**
	 * Reads the account's labels from Gmail's labels provider. Without Gmail or its permission the
	 * list holds only the empty choice.
	 */
	private ArrayList<GmailLabel> get_labels(String account) {
		ArrayList<GmailLabel> ret = labels.get(account);
		if (ret != null)
			return ret;

		ret = new ArrayList<GmailLabel>();
		ret.add(new GmailLabel());
		labels.put(account, ret);

		Cursor cur = null;

		try {
			Uri uri = Uri.parse(String.format(GMAIL_LABELS_URI, account));
			cur = App.appContext.getContentResolver().query(uri, LABELS_PROJECTION, null, null, null);

			while (cur.moveToNext()) {
				GmailLabel gl = new GmailLabel();
				gl.name = cur.getString(0);
				gl.unread = cur.getInt(1);
				gl.uri = Uri.parse(cur.getString(2));
				ret.add(gl);
			}
		} catch (Exception e) {
			App.log(LOG_TAG, "exception getting labels of " + account);
			App.exception(LOG_TAG, e);
		}

		if (cur != null) {
			cur.close();
		}

		App.log(LOG_TAG, "labels of " + account + ": " + (ret.size() - 1));

		return ret;
	}

	/**
	 * Stores the slot's label (null for none) and saves the settings.
	 */
	private void set_slot(int slot, Uri uri, String account) {
		App.log(LOG_TAG, "slot " + slot + ": " + account + " " + uri);

		Settings.gmail_label_uris[slot] = uri;
		Settings.gmail_label_accounts[slot] = account;
		changed = true;
		Settings.save_settings();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		SlotHolder holder = (SlotHolder) parent.getTag();

		if (parent.getId() == R.id.account) {
			if (position == holder.account_pos)
				return;
			holder.account_pos = position;

			// The slot's label belonged to the previous account, so the slot is emptied until a
			// label of the new account is picked.
			set_slot(holder.slot, null, null);
			show_labels(holder, accounts.get(position));

		} else if (parent.getId() == R.id.label) {
			if (position == holder.label_pos)
				return;
			holder.label_pos = position;

			GmailLabel gl = holder.labels.get(position);
			set_slot(holder.slot, gl.uri, gl.uri == null ? null : holder.account);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (changed) {
			// something was changed, tell listeners to refresh
			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);
		}

		super.onDismiss(dialog);
	}
}
