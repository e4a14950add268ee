/*
 * A base dialog fragment that logs onCreate under the simple name of the runtime subclass, because
 * getClass() is evaluated per instance.
 */
package com.cynelin.pebblecanvas.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cynelin.pebblecanvas.App;

public abstract class PebbleDialogFragment extends DialogFragment {
    private final String dialogLogTag = getClass().getSimpleName();
    
    // ===================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.log(dialogLogTag, "onCreate (dialog)");
    }
}
