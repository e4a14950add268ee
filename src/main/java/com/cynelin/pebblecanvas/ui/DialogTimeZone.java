/*
 * Lets the user pick a time zone for a text layer from a list that narrows as they type.
 * onCreateView sorts TimeZones.time_zones in place by id, ignoring case. It then builds
 * backing_data with Local first, recently used zones next and the rest after, each group in that
 * sorted order. filter copies the matching entries of backing_data into adapter_data, which the
 * ArrayAdapter displays, and it runs again after every text change. A tap changes the static
 * layer's time zone only when it differs, then posts an EventEditMade and closes the dialog.
 */
package com.cynelin.pebblecanvas.ui;

import android.annotation.SuppressLint;
import android.os.Build;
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

import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.dynamic.TimeZones;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DialogTimeZone extends PebbleDialogFragment implements TextWatcher, AdapterView.OnItemClickListener, Comparator<TimeZones> {

    /**
     * Must be set before the dialog is shown, since onItemClick reads and changes its timezone.
     */
    public static LayerText layer;

    private EditText filter;
    private ListView list;
    private ArrayList<TimeZones> backing_data;
    private ArrayList<TimeZones> adapter_data;
    private ArrayAdapter<TimeZones> adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT <= 10) {
            setStyle(STYLE_NO_TITLE, R.style.Theme_PebbleCanvas_Light);
        } else {
            setStyle(STYLE_NO_TITLE, 0);
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_time_zone, container, false);

        filter = (EditText) v.findViewById(R.id.filter);
        list = (ListView) v.findViewById(R.id.list);

        backing_data = new ArrayList<>();
        // Sorts the shared static list itself, so other code that reads it also sees the sorted
        // order.
        Collections.sort(TimeZones.time_zones, this);
        
        // Local at top
        for(TimeZones tz: TimeZones.time_zones) {
            // The id is matched exactly; the two later loops exclude the same id, so each entry
            // lands in exactly one group.
            if(tz.id.equals("Local")) {
                backing_data.add(tz);
            }
        }

        // Then recently used
        for(TimeZones tz: TimeZones.time_zones) {
            if(!tz.id.equals("Local") && tz.recently_used) {
                backing_data.add(tz);
            }
        }
        
        // Then rest
        for(TimeZones tz: TimeZones.time_zones) {
            if(!tz.id.equals("Local") && !tz.recently_used) {
                backing_data.add(tz);
            }
        }
        // Created before filter runs because filter clears and fills it; adapter is still null at
        // that point, so no notify happens.
        adapter_data = new ArrayList<>();
        
        filter(null);
        
        // The adapter shows each entry through toString and holds adapter_data itself, so filter's
        // in-place changes appear after notifyDataSetChanged.
        adapter = new ArrayAdapter<>(getActivity(),
                                        R.layout.dialog_time_zone_item,
                                        adapter_data);
        
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        filter.addTextChangedListener(this);
    
        getDialog().setTitle(R.string.select_time_zone);
        
        return v;
    }
    
    @SuppressLint("DefaultLocale")
    private void filter(String filter_text) {
        
        adapter_data.clear();
        
        if(filter_text == null) {
            filter_text = "";
        }
        // Both sides are upper-cased, so the match ignores case: typing lon matches an entry whose
        // text contains LON.
        filter_text = filter_text.toUpperCase();
        
        for(TimeZones tz: backing_data) {
            if(filter_text == "") {
                adapter_data.add(tz);
            } else {
                // Substring match on the displayed text; matches keep the order of backing_data.
                if(tz.toString().toUpperCase().contains(filter_text)) {
                    adapter_data.add(tz);
                }
            }
        }
        
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
    
    @Override
    public int compare(TimeZones tz1, TimeZones tz2) {
        // Ids that differ only in case compare equal, and Collections.sort is stable, so such ids
        // keep their earlier relative order.
        return tz1.id.compareToIgnoreCase(tz2.id);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void afterTextChanged(Editable editable) {
        filter(editable.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the filtered adapter_data, not backing_data.
        TimeZones tz = adapter_data.get(position);
        
        // Reselecting the current zone skips both the change and the event; the dialog still
        // closes.
        if(!layer.timezone.equals(tz.id)) {
            layer.set_time_zone(tz.id);
            
            // Ask for re-draw etc
            EventEditMade event = new EventEditMade();
            PebbleBus.post(event);
        }
        
        this.dismiss();
    }
}
