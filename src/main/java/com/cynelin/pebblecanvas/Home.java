/*
 * Hosts a single fragment container for the home screen and routes incoming intents into it. An
 * intent stored by onNewIntent is handled in onResume and then cleared, so each intent is acted on
 * once. A link with scheme "http" and host "canvasscreen" loads a screen from the store by id, and
 * any other intent carrying data is passed to the file loader. The activity also swaps fragments
 * onto a back stack and runs the gallery picker, posting the chosen image path on PebbleBus.
 */
package com.cynelin.pebblecanvas;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.cynelin.pebblecanvas.events.EventLoadExternalImage;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.parse.Backend;
import com.cynelin.pebblecanvas.ui.DialogStoreDisclaimer;
import com.cynelin.pebblecanvas.ui.PebbleActivity;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;

public class Home extends PebbleActivity {

    private static final String homeLogTag = Home.class.getSimpleName();
    /**
     * Request code used to recognise the gallery picker's reply in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 9999;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag);
        // HomeFrag is added only on first creation; on recreation the fragment manager restores
        // the fragments, and the intent is cleared so the launch intent is not processed a second
        // time.
        if (savedInstanceState == null) {
            HomeFrag frag = new HomeFrag();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.frag, frag);
            t.commit();
        } else {
            setIntent(null);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        App.log(homeLogTag, "onNewIntent");
        super.onNewIntent(intent);
        // Stored rather than handled here; onResume runs after onNewIntent and picks it up from
        // getIntent.
        setIntent(intent);
    }

    private void load_store_screen(Uri uri) {
        App.log(homeLogTag, "load_store_screen: " + uri);
        // The store id is the last path segment, so a path ending in /abc123 gives "abc123".
        String screen_id = uri.getLastPathSegment();
        load_screen_store_id(screen_id);
    }

    public void load_screen_store_id(String screen_id) {
        App.log(homeLogTag, "load_screen_store_id = '" + screen_id + "'");

        // A URI with no path gives a null id and nothing happens.
        if (screen_id != null) {
            // The first time, the id is handed to the disclaimer dialog through its static fields
            // and loading is left to that dialog; the callback is reset to null so an earlier
            // value is not reused.
            if (!Settings.shown_store_disclaimer) {
                final DialogStoreDisclaimer publish = new DialogStoreDisclaimer();
                DialogStoreDisclaimer.callback = null;
                DialogStoreDisclaimer.screen_id = screen_id;
                publish.show(getSupportFragmentManager(), "tag");
            } else {
                Backend.load_screen_from_id_and_display(screen_id);
            }
        }
    }

    private void process_intent(Intent intent) {
        if (intent != null) {
            // The scheme must be exactly "http"; any other intent with data, including other
            // schemes, goes to the file loader.
            if (intent.getScheme() != null && intent.getScheme().equals("http") &&
                    intent.getData() != null && intent.getData().getHost().equals("canvasscreen")) {
                load_store_screen(intent.getData());
            } else if (intent.getData() != null) {
                Background.load_screen_from_file(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        process_intent(getIntent());
        // Clearing it means a later resume, for example after the image picker returns, does not
        // load the same screen again.
        setIntent(null);
    }

    public void show_fragment(Fragment f) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        t.replace(R.id.frag, f);
        // Back-stack entry lets the Back key, or go_home, return to the previous fragment.
        t.addToBackStack(null);

        t.commit();
    }

    /**
     * Pops only one back-stack entry, and only when the container is not already showing HomeFrag.
     */
    public void go_home() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frag);
        if (!(f instanceof HomeFrag)) {
            App.log(homeLogTag, "popBackStack()");
            getSupportFragmentManager().popBackStack();
        }
    }

    public void show_image_chooser() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            App.log(homeLogTag, "onActivityResult RESULT_LOAD_IMAGE");
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                App.log(homeLogTag, "selectedImage null");
            } else {
                // The MediaStore DATA column holds the image's file path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    App.log(homeLogTag, "cursor null");
                } else {
                    // On an empty cursor moveToFirst leaves it after the last row, which the next
                    // check catches.
                    cursor.moveToFirst();
                    if (cursor.isAfterLast()) {
                        App.log(homeLogTag, "cursor isAfterLast");
                    } else {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);

                        EventLoadExternalImage event = new EventLoadExternalImage();
                        event.picturePath = picturePath;
                        PebbleBus.post(event);
                    }
                    // Closed on both the empty and the found path.
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.frag);
        }
        return super.onKeyDown(keyCode, event);
    }
}
