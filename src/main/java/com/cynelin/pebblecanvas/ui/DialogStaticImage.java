/*
 * Shows a dialog that lists the entries of C.STATIC_SVG_IMAGES as rendered SVG previews and
 * applies the tapped one to a text layer. The caller must set the static layer field before
 * showing the dialog, because onItemClick writes the chosen index into layer.image. onCreateView
 * reads the preview height from resources. The adapter's getView scales each SVG to that height
 * and keeps its aspect ratio. After the image is set, an EventEditMade is posted on PebbleBus and
 * the dialog closes.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.caverock.androidsvg.SVGParseException;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Image;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;

import java.util.ArrayList;

public class DialogStaticImage extends PebbleDialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = DialogStaticImage.class.getSimpleName();
    /**
     * Static, so the caller sets it before showing and every instance shares it; onItemClick reads
     * it directly.
     */
    public static LayerText layer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    private ListView list;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView built in code is the whole dialog content; no layout is inflated.
        list = new ListView(getActivity());
        
        // The int array is boxed into a list because ArrayAdapter needs objects; list positions
        // stay equal to array indices, which both getView and onItemClick rely on.
        ArrayList<Integer> imgs = new ArrayList<>();
        for(int i : C.STATIC_SVG_IMAGES) {
            imgs.add(i);
        }
        ImageAdapter adapter = new ImageAdapter(getActivity(), imgs);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Assigned before the view is returned, so it is in place when the list first lays out its
        // rows and getView reads it.
        preview_h = (int) getResources().getDimension(R.dimen.static_image_preview_height);

        getDialog().setTitle(R.string.select_image);
        
        return list;
    }
    
    private int preview_h;
    
    private class ImageAdapter extends ArrayAdapter<Integer> {

        public ImageAdapter(Context context, ArrayList<Integer> data) {
            // The resource id is unused because getView builds each row itself instead of
            // inflating one.
            super(context, 0 /*Not used*/, data);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Recycled rows are ImageViews made below, so the cast holds; only new rows need the
            // scale type set.
            ImageView img = (ImageView) convertView;
            if(img == null) {
                img = new ImageView(getActivity());
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // A zero entry has no SVG, so the row is cleared rather than left showing a recycled
            // row's bitmap.
            if (C.STATIC_SVG_IMAGES[position] != 0) {
                try {
                    Picture pic = Image.get_svg(C.STATIC_SVG_IMAGES[position]);
                    float w = pic.getWidth();
                    float h = pic.getHeight();
                    // Width follows the SVG aspect ratio at the fixed preview height: a 200 by 100
                    // picture with preview_h 50 gives preview_w 100.
                    float preview_w = w / h * preview_h;
                    Bitmap bmp = Image.get_svg_bitmap_scaled(pic, preview_w, preview_h);
                    img.setImageBitmap(bmp);
                } catch (SVGParseException e) {
                    App.exception(TAG, e);
                    // A parse failure is logged and the row is cleared so a recycled view does not
                    // keep a stale image.
                    img.setImageResource(0);
                }
            } else
                img.setImageResource(0);
            
            return img;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        App.log(TAG, "onItemClick: " + position);
        // The list position is passed as the index; it is the same index used to draw the preview.
        layer.image.set_static_image(position, true, true);
        EventEditMade event = new EventEditMade();
        PebbleBus.post(event);
        dismiss();
    }
}
