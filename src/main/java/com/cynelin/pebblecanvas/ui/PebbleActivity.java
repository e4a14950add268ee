/*
 * A base activity that logs lifecycle steps, enables the action bar's home button and handles the
 * shared options menu. The menu, pause and destroy methods are final, so every subclass gets the
 * same menu handling: the install, home, plugins and about items are acted on here, and any other
 * item is passed to the framework.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.Home;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;

public abstract class PebbleActivity extends FragmentActivity {
    private final String activityLogTag = this.getClass().getSimpleName();
    protected ActionBar actionBar;
    
    // ___________________________________________________________________________________
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and any subclass layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  

        super.onCreate(savedInstanceState);
        App.log(activityLogTag, "onCreate");
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        actionBar = getActionBar();
        // With the home button enabled, taps on the app icon arrive as android.R.id.home in
        // onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }
    
    // ___________________________________________________________________________________
    @Override
    final protected void onPause() {
        // Final, so subclasses cannot hook pause or destroy; onResume stays overridable.
        App.log(activityLogTag, "onPause");
        
        super.onPause();
    }
    
    // ___________________________________________________________________________________
    @Override
    final protected void onDestroy() {
        App.log(activityLogTag, "onDestroy");
        
        super.onDestroy();
    }
    
    // ___________________________________________________________________________________
    @Override
    protected void onResume() {
        App.log(activityLogTag, "onResume");
        
        super.onResume();
    }
    
    // ===================================================================================
    // action bar ...
    
    // ___________________________________________________________________________________
    @Override
    final public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    // ___________________________________________________________________________________
    @Override
    final public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean result = true;
        App.log(activityLogTag, "PebbleActivity onOptionsItemSelected");
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        switch(id) {
            case R.id.install_watchface:
                // The install dialog is shown only once app data is initialised; before that the
                // item does nothing but is still reported as handled.
                if(App.is_data_inited) {
                    Data.watchapp.show_install_dialog(getSupportFragmentManager());
                }
                break;
            
            case android.R.id.home:
                // Because of this cast, the home item only works in an activity that is a Home.
                Home home = (Home)this;
                home.go_home();
                break;
                
            case R.id.plugins:
                // Each tap creates a new dialog instance and shows it under the tag "tag".
                DialogPlugins plugins = new DialogPlugins();
                
                FragmentManager fm = getSupportFragmentManager();
                plugins.show(fm, "tag");
                break;
                
            case R.id.about:
                DialogAbout about = new DialogAbout();
                
                FragmentManager fm1 = getSupportFragmentManager();
                about.show(fm1, "tag");
                break;
                
            default:
                App.log(activityLogTag, ".. not actioned onOptionsItemSelected");
                // Unhandled items return the framework's result instead of true.
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
}
