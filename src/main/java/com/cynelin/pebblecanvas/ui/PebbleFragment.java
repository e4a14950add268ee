/*
 * A base fragment that listens on the event bus through an inner listener object and hands events
 * to protected hooks, which subclasses override as needed; the hooks do nothing by default.
 * Registration starts in onCreate and ends in onDestroy, so events can arrive while the fragment
 * is paused. Dialogue, store and toast events are acted on only while the fragment is resumed, and
 * dialogue requests are queued and replayed on resume. Each event carries a consumed flag that the
 * fragment handling it sets, so one event opens at most one dialog or toast across fragments.
 */
package com.cynelin.pebblecanvas.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.EventLoadExternalImage;
import com.cynelin.pebblecanvas.events.EventPluginAdded;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.EventRefreshStore;
import com.cynelin.pebblecanvas.events.EventSetSavedScreenID;
import com.cynelin.pebblecanvas.events.EventShowDialogue;
import com.cynelin.pebblecanvas.events.EventShowStoreScreen;
import com.cynelin.pebblecanvas.events.EventToast;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public abstract class PebbleFragment extends Fragment {
    private final String fragmentLogTag = this.getClass().getSimpleName();
    /**
     * True from onSaveInstanceState until the next onCreate, onCreateView, onActivityCreated or
     * onResume resets it; subclasses can read it.
     */
    protected boolean config_changing = false;
    /**
     * Holds dialogue events that arrived while the fragment was not resumed. Entries are never
     * removed, and onResume skips those already consumed.
     */
    private ArrayList<EventShowDialogue> dialogues_to_show_on_resume = new ArrayList<EventShowDialogue>();
    
    //  :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // 
    //  bus listener that forwards events to the overridable callbacks below
    // 
    protected Object ottoListener = new Object() {
        
        // ___________________________________________________________________________________
        @Subscribe
        public void plugin_added_callback_super(EventPluginAdded event) {
            plugin_added_callback(event);
        }
                
        // ___________________________________________________________________________________
        @Subscribe
        public void refresh_screens_super(EventRefreshScreens event) {
            refresh_screens(event);
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public void refresh_store_callback_super(EventRefreshStore event) {
            refresh_store_callback(event);
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public void dialog_callback_super(EventEditMade event) {
            dialog_callback(event);
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public void load_external_image_super(EventLoadExternalImage event) {
            load_external_image(event);
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public void set_saved_screen_id_super(EventSetSavedScreenID event) {
            set_saved_screen_id(event);
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public final void show_dialogue_callback(EventShowDialogue event) {
            App.log(fragmentLogTag, "show_dialogue_callback " + event);
            
            // A consumed event was already shown by another fragment and is ignored. Otherwise it
            // is shown now if the fragment is resumed, or queued for onResume.
            if(!event.consumed) {
                if(isResumed()) {
                    App.log(fragmentLogTag, "show_publish_dialog_callback(): isResumed type = " + event.dialogue_type);
                    
                    show_dialogue(event);
                }
                else {
                    App.log(fragmentLogTag, "show_publish_dialog_callback():  not isResumed");
                    
                    dialogues_to_show_on_resume.add(event);
                }
            }
        }
        
        // ___________________________________________________________________________________
        // fragment only acts on events posted to it if it isResumed()
        @Subscribe
        public final void show_store_screen_callback(EventShowStoreScreen event) {
            App.assert_thread(fragmentLogTag, false, "show_store_screen_callback " + event);
            
            if(isResumed()) {
                if(!event.consumed) {
                    if(event.screen_to_show!=null) {
                        // Marked consumed before showing, so other resumed fragments that receive
                        // the same event skip it.
                        event.consumed = true;
                        
                        DialogStoreDetails sdd = new DialogStoreDetails();
                        // The screen reaches the dialog through a static field, which must be set
                        // before show, because the new dialog instance carries no arguments.
                        DialogStoreDetails.screen = event.screen_to_show;
                        App.log(fragmentLogTag, "DialogStoreDetails.screen = " + DialogStoreDetails.screen);
                        
                        sdd.show(getFragmentManager(), "tag");
                    }
                }
            }
        }
        
        // ___________________________________________________________________________________
        @Subscribe
        public final void toast(EventToast event) {
            App.log(fragmentLogTag, "toast " + event);
            
            if(isResumed()) {
                if(!event.consumed) {
                    if(event.text!=null) {
                        // Uses the application context; the flag set after showing stops other
                        // fragments from repeating the toast.
                        Toast.makeText(App.appContext, event.text, Toast.LENGTH_LONG).show();
                        
                        event.consumed = true;
                    }
                }
            }
        }
    };
    
    //  :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // lifecycle
    
    // ___________________________________________________________________________________
    @Override
    final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.log(fragmentLogTag, "onCreate");
        
        // Pairs with the unregister call in onDestroy, so registration covers the whole time the
        // fragment exists, not just while it is visible.
        PebbleBus.register(ottoListener);
        
        config_changing = false;
    }
    
    // ___________________________________________________________________________________
    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.log(fragmentLogTag, "onCreateView");
        
        // The final onCreateView always delegates to the subclass and then clears config_changing.
        View v = onCreateViewSub(inflater, container, savedInstanceState);
        config_changing = false;
        return v;
    }
    
    // ___________________________________________________________________________________
    protected void plugin_added_callback(EventPluginAdded event) {} // empty default implementation
    
    // ___________________________________________________________________________________
    protected void refresh_screens(EventRefreshScreens event) {} // empty default implementation
    
    //  ___________________________________________________________________________________
    protected void refresh_store_callback(EventRefreshStore event) {} // empty default implementation
    
    // ___________________________________________________________________________________
    protected void dialog_callback(EventEditMade event) {} // empty default implementation
    
    // ___________________________________________________________________________________
    protected void load_external_image(EventLoadExternalImage event) {} // empty default implementation
    
    // ___________________________________________________________________________________
    protected void set_saved_screen_id(EventSetSavedScreenID event) {} // empty default implementation
    
    // ___________________________________________________________________________________
    @Override
    final public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App.log(fragmentLogTag, "onActivityCreated");
        
        config_changing = false;
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onResume() {
        super.onResume();
        App.log(fragmentLogTag, "onResume App.is_data_inited=" + App.is_data_inited + " dialogues_to_show_on_resume.size()=" + dialogues_to_show_on_resume.size());
        
        // Only the first unconsumed queued dialogue is shown, and only if the fragment is visible.
        // show_dialogue marks it consumed, so the next resume moves on to the following entry.
        if (dialogues_to_show_on_resume.size() > 0) {
            if(isVisible()) {
                // show the first queued dialogue that has not been consumed yet
                for(EventShowDialogue edd : dialogues_to_show_on_resume) {
                    if(!edd.consumed) {
                        show_dialogue(edd);
                        
                        break;
                    }
                }
            }
        }
        
        config_changing = false;
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onPause() {
        App.log(fragmentLogTag, "onPause");
        super.onPause();
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is being saved, e.g. on a configuration change
        config_changing = true;
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onDestroy() {
        PebbleBus.unregister(ottoListener);
        
        App.log(fragmentLogTag, "onDestroy");
        
        super.onDestroy();
    }
    
    //  :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // other
    
    // ___________________________________________________________________________________
    public abstract View onCreateViewSub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    
    private void show_dialogue(EventShowDialogue event) {
        // The event is marked consumed before the switch, so an event of an unhandled type is also
        // marked and will not be shown later.
        event.consumed = true;
        
        switch(event.dialogue_type) {
            case EventShowDialogue.DIALOGUE_INSTALL:
                // Install is the only type handled; it opens the watch app's install dialog with
                // this fragment's manager.
                Data.watchapp.show_install_dialog(getFragmentManager());
                break;
        }
    }
}
