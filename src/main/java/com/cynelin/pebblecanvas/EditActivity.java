/*
 * Lets the user edit a name, a value and a target screen for a plugin action, and returns them to
 * the calling host app inside a result bundle. onCreate builds the screen list for the spinner and
 * pre-fills the fields from any bundle the host passed in. onClick only decides whether to save,
 * then calls finish. The overridden finish builds the result only when saving with a non-empty
 * name, and it also stores the item through Tasker.insert_update when app data is loaded.
 */
package com.cynelin.pebblecanvas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Tasker;

import java.util.ArrayList;

public class EditActivity extends Activity implements View.OnClickListener {

    /**
     * Tag passed to App.log for messages from this screen.
     */
    private static final String editActivityLogTag = EditActivity.class.getSimpleName();

    private EditText name;
    private EditText value;
    private Spinner screen;
    /**
     * Set only by the OK button, before finish is called; every other exit leaves it false, so
     * finish returns no result and the caller sees the default canceled result.
     */
    private boolean save = false;
    /**
     * Backs the spinner adapter index for index, so a spinner position is also a list index;
     * screen i of Data.screens sits at position i + 1.
     */
    private ArrayList<String> screens_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasker_edit);

        this.name = (EditText) findViewById(R.id.name);
        this.value = (EditText) findViewById(R.id.value);
        this.screen = (Spinner) findViewById(R.id.screen);

        final Button ok = (Button) findViewById(R.id.ok);
        final Button cancel = (Button) findViewById(R.id.cancel);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // build list of screens :
        screens_list = new ArrayList<String>();
        // The placeholder always takes index 0, so the list is never empty; when data is not
        // loaded it is the only entry.
        screens_list.add("<NONE>");
        if (!App.is_data_inited) {
            App.log(editActivityLogTag, "tasker edit screen: data not inited");
        } else {
            for (Screen s : Data.screens) {
                screens_list.add(s.getName());
            }
        }


        // fill spinner with screens :
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, screens_list);
        this.screen.setAdapter(adapter);


        final Intent intent = getIntent();
        final Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Pre-fills only on a fresh launch, so a recreated activity does not overwrite its
        // restored state with the original bundle.
        if (null == savedInstanceState && null != localeBundle) {

            String str_name = localeBundle.getString("com.cynelin.pebblecanvas.extra.STRING_NAME");
            this.name.setText(str_name);
            String str_value = localeBundle.getString("com.cynelin.pebblecanvas.extra.STRING_VALUE");
            this.value.setText(str_value);
            String str_screen = localeBundle.getString("com.cynelin.pebblecanvas.extra.STRING_SCREEN");
            // A saved screen name is matched by exact text; if no entry matches, the spinner stays
            // on its default position 0, which is "<NONE>".
            if (str_screen != null) {
                for (int i = 0; i < screens_list.size(); i++) {
                    if (screens_list.get(i).equals(str_screen)) {
                        this.screen.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every way out of the screen goes through finish, so the result is built here rather than in
     * the OK handler.
     */
    @Override
    public void finish() {
        if (this.save) {
            String str_name = this.name.getText().toString();
            String str_value = this.value.getText().toString();
            // The spinner position indexes screens_list directly because the adapter was built
            // from that same list.
            String str_screen = screens_list.get(this.screen.getSelectedItemPosition());
            // Apostrophes are removed from the name, so "it's" becomes "its"; a name made only of
            // apostrophes ends up empty and no result is set.
            str_name = str_name.replace("'", "");
            if (str_name.length() > 0) {
                final Intent resultIntent = new Intent();
                final Bundle result = new Bundle();
                result.putString("com.cynelin.pebblecanvas.extra.STRING_NAME", str_name);
                result.putString("com.cynelin.pebblecanvas.extra.STRING_VALUE", str_value);
                result.putString("com.cynelin.pebblecanvas.extra.STRING_SCREEN", str_screen);
                // Puts the value extra's key under the host's variable-replace key.
                result.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", "com.cynelin.pebblecanvas.extra.STRING_VALUE");
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", result);

                Tasker.TaskerItem ti = new Tasker.TaskerItem();
                ti.name = str_name;
                ti.value = str_value;
                // When data is not loaded the item is not stored locally, but the result is still
                // returned to the host.
                if (App.is_data_inited) {
                    Tasker t = (Tasker) Data.dynamic_types.get(6);
                    t.insert_update(ti);
                }

                final String blurb = App.appContext.getString(R.string.app_name) +
                        ": Tasker item '" + ti.name + "'";
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

                // setResult has to run before super.finish for the result to reach the caller.
                setResult(RESULT_OK, resultIntent);
            }
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            this.save = true;
            finish();
        } else if (v.getId() == R.id.cancel) {
            finish();
        }
    }
}
