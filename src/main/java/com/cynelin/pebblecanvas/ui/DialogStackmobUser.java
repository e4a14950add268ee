/*
 * Shows a form for uploading a screen: a spinner of the device's Google accounts that have mail,
 * an author name, a description and a preview of the screen in a PebbleSim view. The account list
 * arrives asynchronously through run, which rebuilds the list and calls populate to preselect the
 * saved email and fill the fields. The upload button saves the chosen account and name in
 * Settings, stores a changed description, uploads the screen through Backend and dismisses. The
 * caller must set screen before showing; onDismiss clears it.
 */
package com.cynelin.pebblecanvas.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.parse.Backend;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.IOException;
import java.util.ArrayList;

public class DialogStackmobUser extends PebbleDialogFragment implements AccountManagerCallback<Account[]>, View.OnClickListener
{
	private static final String LOG_TAG = DialogStackmobUser.class.getSimpleName();

	/**
	 * Account type and feature filter passed to AccountManager, limiting the list to Google
	 * accounts with mail.
	 */
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	private static final String[] FEATURES_MAIL = { "service_mail" };
	
	public Screen screen;
	
	private EditText display_name, description;
	private Spinner account;
	private Button upload;
	private ArrayAdapter<GoogleAccount> account_adapter;
	
	/**
	 * Filled only by callback; save_settings indexes it by the spinner position, so each caller of
	 * save_settings first checks that it is not empty.
	 */
	private ArrayList<GoogleAccount> accounts = new ArrayList<GoogleAccount>();
	
	private PebbleSimBridge sim_bridge;
	private PebbleSim sim;
	
	private class GoogleAccount
	{
		String name;
		
		@Override
		public String toString()
		{
			return name;
		}
	}
	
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
		View v = inflater.inflate(R.layout.dialog_stackmob_user, container, false);

		App.log(LOG_TAG, "load accounts");
		
		try
		{
			// The request returns at once and the result is delivered to run later; with a null
			// handler it arrives on the main thread.
			AccountManager.get(App.appContext).getAccountsByTypeAndFeatures(ACCOUNT_TYPE_GOOGLE, FEATURES_MAIL, this, null);
		} catch (Exception e)
		{
			App.log(LOG_TAG, "failure to get accounts");
			App.exception(LOG_TAG, e);
		}
				
		// Without a screen there is nothing to show or upload, so the dialog is closed.
		if (screen == null)
		{
			App.log(LOG_TAG, "null screen loading dialogue");
			dismiss();
		} else if (getDialog() == null)
			dismiss();
		else
		{
			getDialog().setTitle(R.string.screen_store_profile);
			
			account = (Spinner) v.findViewById(R.id.account);
			display_name = (EditText) v.findViewById(R.id.display_name);
			description = (EditText) v.findViewById(R.id.description);
			sim = (PebbleSim) v.findViewById(R.id.sim);

			upload = (Button) v.findViewById(R.id.upload);
			upload.setOnClickListener(this);
		}
		return v;
	}

	private void callback(Account[] account_load)
	{
		// Rebuilt from scratch on each result so accounts are not listed twice.
		accounts.clear();
		
		for (Account gaccount : account_load)
		{
			GoogleAccount ac = new GoogleAccount();
			accounts.add(ac);
			ac.name = gaccount.name;
		}
		
		populate();

		App.log(LOG_TAG, "done loading accounts/labels");
	}
	
	private void populate()
	{
		App.log(LOG_TAG, "populate");
		
		// Finds the saved email in the list, falling back to the first account: with accounts a
		// and b, a saved b gives index 1, while an email not in the list, or a null one, runs the
		// index to 2, which is reset to 0.
		int account_index = 0;
		
		for (GoogleAccount ac : accounts)
		{
			if (ac.name.equals(Settings.stackmob_email))
				break;
			
			account_index++;
		}
		
		if (account_index >= accounts.size())
			account_index = 0;
		
		account_adapter = new ArrayAdapter<GoogleAccount>(getActivity(), android.R.layout.simple_spinner_dropdown_item, accounts);
		account.setAdapter(account_adapter);
		account.setSelection(account_index);
		
		if (Settings.stackmob_author_name != null)
			display_name.setText(Settings.stackmob_author_name);
		
		// The bridge is created once; later calls only hand it the current screen.
		if (sim_bridge == null)
		{
			sim_bridge = new PebbleSimBridge();
			sim_bridge.set_sim_callbacks(null, sim);
		}
				
		sim_bridge.set_screen(screen);
		
		if (screen.description != null)
			description.setText(screen.description);
	}
	
	@Override
	public void run(AccountManagerFuture<Account[]> future)
	{
		// A result that comes after the dialog was dismissed has nothing left to fill.
		if (screen == null)
			return;
		// Any failure to read the accounts closes the dialog, since upload needs an account.
		try
		{
			callback(future.getResult());

		} catch (OperationCanceledException e)
		{
			App.log(LOG_TAG, "AccountManagerFuture OperationCanceledException");
			dismiss();
		} catch (IOException e)
		{
			App.log(LOG_TAG, "AccountManagerFuture IOException");
			dismiss();
		} catch (AuthenticatorException e)
		{
			App.log(LOG_TAG, "AccountManagerFuture AuthenticatorException");
			dismiss();
		}
	}
	
	private void save_settings()
	{
		// Stores the account chosen in the spinner and the author name so populate can preselect
		// them next time.
		Settings.stackmob_email = accounts.get(account.getSelectedItemPosition()).name;
		Settings.stackmob_author_name = display_name.getText().toString();
		Settings.save_settings();
	}
	
	@Override
	public void onClick(View v)
	{
		// Without any account there is nothing to save, so the tap is ignored.
		if (accounts.size() == 0)
			return;
		
		save_settings();
		
		String new_desc = description.getText().toString();
		
		// The screen is written to the database only when the description text actually differs.
		if (!new_desc.equals(screen.description))
		{
			screen.description = new_desc;
			Background.save_screen_to_db(screen, false);
		}
		
		try
		{
			Backend.upload_screen(screen);
		} catch (IOException e)
		{
			// A failed upload is logged and reported through the status line; the dialog is
			// dismissed either way.
			App.exception(LOG_TAG, e);
			Status.update_status(R.string.error_uploading_screen);
		}
		
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Dismissing also keeps the chosen account and name, even without an upload.
		if (accounts.size() > 0)
			save_settings();
		
		super.onDismiss(dialog);
		// Cleared last, after settings are saved, since onClick and populate both rely on screen
		// being set.
		screen = null;
	}
}
