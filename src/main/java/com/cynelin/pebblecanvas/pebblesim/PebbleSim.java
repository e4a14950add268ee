package com.cynelin.pebblecanvas.pebblesim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cynelin.pebblecanvas.R;

import java.util.ArrayList;

/**
 * PebbleSim is the simulation of a Pebble watch layout
 * The coordinates given by the public methods are relative to the size of the watch, rather than
 *   the size of this view
 * A translate_ function must be called when drawing within this view
 * Drag-resize allowed for layers needs access to the rev_translate_ functions to use relative
 *   coordinates
 *
 */
public class PebbleSim extends View {

    public static final int IMAGE_COMP_MODE_GCompOpAssign = 0;
    public static final int IMAGE_COMP_MODE_GCompOpAssignInverted = 1;
    public static final int IMAGE_COMP_MODE_GCompOpOr = 2;
    public static final int IMAGE_COMP_MODE_GCompOpAnd = 3;
    public static final int IMAGE_COMP_MODE_GCompOpClear = 4;
    public static final int IMAGE_COMP_MODE_GCompOpSet = 5;

    /**
     * Width over height of the watch, 144/168 ≈ 0.857, kept by onMeasure.
     */
    private static final float RATIO = 144f/168f;
    public static final float PEBBLE_WIDTH = 144;
    public static final float PEBBLE_HEIGHT = 168;
	public static final int GColorClear = 0;

	public static final int GAlignCenter = 0;
	public static final int GAlignTopLeft = 1;
	public static final int GAlignTopRight = 2;
	public static final int GAlignTop = 3;
	public static final int GAlignLeft = 4;
	public static final int GAlignBottom = 5;
	public static final int GAlignRight = 6;
	public static final int GAlignBottomRight = 7;
	public static final int GAlignBottomLeft = 8;
	public static final int GTextAlignmentLeft = 0;
	public static final int GTextAlignmentCenter = 1;
	public static final int GTextAlignmentRight = 2;
	public static final int GTextOverflowModeTrailingEllipsis = 1;
	public static final int GTextOverflowModeWordWrap = 0;
    public static final int NONE = -1;
    /**
     * Same value as NONE; set_selected_layer accepts it as the one index below zero.
     */
    public static final int LAYER_BACKGROUND = -1;

    /* layer change and selection callbacks */
    public interface PebbleSimCallbacks {

        void layer_changed_callback(int layer_idx);

        void layer_selected_callback(int layer_idx);
    }


    /* Slides a layer from an offset back to its defined position, one frame per run */
    private static class Anim implements Runnable {

        /**
         * Half the duration passed to animate, e.g. 1000 ms gives 500.
         */
        private long durationMillis;
        private long startTimeMillis;
        PebbleSim sim;
        PebbleSimLayer layer;

        // 1: layer starts offset to the right and moves left
        // 2: layer starts offset to the left and moves right
        // 3: layer starts offset below and moves up
        // 4: layer starts offset above and moves down
        int direction;

        void start(){

            startTimeMillis = System.currentTimeMillis();
            animHandler.post(this);
        }

        void cancel(){
            sim.invalidate();
        }

        void resetPos() {
            layer.pos_x = layer.defined_pos_x;
            layer.pos_y = layer.defined_pos_y;
        }

        @Override
        public void run() {
            // Example: durationMillis 500, elapsed 250 gives 0.5, so direction 1 places the layer
            // 0.5 × 144 = 72 units right of defined_pos_x.
            float elapsed = System.currentTimeMillis() - startTimeMillis;
            float interpolatedTime = elapsed / durationMillis;

            log("applyTransformation layer = " + layer.layer_index);

            if (direction == 1) {
                layer.pos_x = (int)(layer.defined_pos_x + ((1-interpolatedTime) * PEBBLE_WIDTH));
            } else if (direction == 2) {
                layer.pos_x = (int)(layer.defined_pos_x - ((1-interpolatedTime) * PEBBLE_WIDTH));
            } else if (direction == 3) {
                layer.pos_y = (int)(layer.defined_pos_y + ((1-interpolatedTime) * PEBBLE_HEIGHT));
            } else if (direction == 4) {
                layer.pos_y = (int)(layer.defined_pos_y - ((1-interpolatedTime) * PEBBLE_HEIGHT));
            }

            // The last frame may overshoot past 1; resetPos then snaps the layer exactly onto its
            // defined position.
            if(elapsed < durationMillis) {
                animHandler.postDelayed(this, ANIM_POST_MILLIS);
            } else {
                // finished
                log("anim finished layer = " + layer.layer_index);
                resetPos();
            }
            sim.invalidate();
        }
    }


    /**
     * Shared by all instances: the dimensions and handle bitmap are read once per process from the
     * first view's resources.
     */
    private static boolean done_init = false;
    static Bitmap handle_bitmap;
    static float handle_size_px;
    static float drag_thresh_px;
    /**
     * Delay between animation frames.
     */
    private static final long ANIM_POST_MILLIS = 7;
    public static final int FORCE_ANIMATE_FORCE_NO_ANIMATION = -2;

    PebbleSimCallbacks callbacks;
    PebbleSimScreen screen;

    private PebbleSimDraw pebblesim_draw = new PebbleSimDraw();
    private PebbleSimTouch pebblesim_touch = new PebbleSimTouch();

    float border_pixels = 0;
    boolean show_selected_layer_border = false;
    boolean allow_drag_resize = false;
    int selected_layer = 0;
    /**
     * Offset in view pixels added by translate_x/y and subtracted by rev_translate_x/y.
     */
    public float border_pixels_translated;

    private static Handler animHandler = new Handler();

    public PebbleSim(Context context) {
        super(context);
        init(context);
    }

    public PebbleSim(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        if (!done_init) {
            Resources r = context.getResources();
            drag_thresh_px = r.getDimension(R.dimen.drag_thresh);
            handle_size_px = r.getDimension(R.dimen.sim_handle_size);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            handle_bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.btn_radio_on_holo_dark, opts);
            // Scaled to a square handle_size_px on each side.
            handle_bitmap = Bitmap.createScaledBitmap(handle_bitmap, (int)handle_size_px,
                    (int)handle_size_px, false);
            done_init = true;
        }
    }

    /**
     * Each layer's layer_index becomes its position in screen.layers; it runs before every draw so
     * reordering takes effect.
     */
    private void init_indexes() {
        if (screen == null){
            return;
        }
        int index = 0;
        for (PebbleSimLayer layer : screen.layers) {
            layer.layer_index = index;
            index++;
        }
    }

    static void log(String msg) {
    }

    public static class PebbleSimInvalidArgumentException
        extends
            Exception {

        private static final long serialVersionUID = 1L;

        public PebbleSimInvalidArgumentException(String msg) {
            super(msg);
        }
    }
    public static class PebbleSimInvalidScreenException
        extends
            Exception {

        private static final long serialVersionUID = 1L;

        public PebbleSimInvalidScreenException(String msg) {
            super(msg);
        }
    }

	public static abstract class PebbleSimLayer implements Cloneable {
		// All layers:
		public boolean visible;
		public float pos_x;
		public float pos_y;
		public int background_colour;
        public float width;
        public float height;
        int layer_index;
        Anim anim;

        /* defined_pos_x,y is set when the layer data is set up, or the position is defined
            by the code */
        public float defined_pos_x;
        public float defined_pos_y;
        public float defined_width;
        public float defined_height;
        public boolean use_defined_positions;

        /* The below are used in drawing, so when calculations are needed, they go in here */
        public float layer_translated_x_px;
        public float layer_translated_y_px;
        public float layer_translated_w_px;
        public float layer_translated_h_px;
        public float layer_translated_b_px;
        public float layer_translated_r_px;

        float defined_layer_translated_x_px;
        float defined_layer_translated_y_px;
        float defined_layer_translated_w_px;
        float defined_layer_translated_h_px;
        float defined_layer_translated_b_px;
        float defined_layer_translated_r_px;

        /**
         * Object.clone is shallow, so the copy shares anim, bitmaps and typeface with the
         * original. Returns null only if clone throws.
         */
        public PebbleSimLayer copy() {

            PebbleSimLayer out = null;
            try {
                out = (PebbleSimLayer)this.clone();
            } catch (CloneNotSupportedException e) {
                log("clone() error: " + e);
            }
            return out;
        }

        /**
         *
         * @param direction 1: layer starts offset to the right and moves left
         *                  2: layer starts offset to the left and moves right
         *                  3: layer starts offset below and moves up
         *                  4: layer starts offset above and moves down
         * @param duration_ms animation duration in milliseconds (the animation runs for half of it)
         * @param sim the simulation view to invalidate while animating
         */
        public void animate(int direction, float duration_ms, PebbleSim sim){

            log("animate layer = " + layer_index);

            // Each layer reuses a single Anim, so only one animation state exists per layer.
            if (anim != null) {
                anim.cancel();
            } else {
                anim = new Anim();
            }

            anim.direction = direction;
            anim.sim = sim;
            anim.layer = this;
            // The slide runs for half of duration_ms. Directions outside 1-4 move nothing, but
            // frames still post until the time runs out.
            anim.durationMillis = (long)(duration_ms / 2f);
            anim.start();
        }
	}

	public static class PebbleSimTextLayer extends PebbleSimLayer{

		// Text layer:
		public Typeface typeface;
		public int text_colour;
		public int align;
		public float text_size;
		public String text;
        public boolean fakebold;
        public float text_line_spacing;
        public float text_font_top_margin;
        public int wrap;
        public float text_scale_x;
	}

	public static class PebbleSimBitmapLayer extends PebbleSimLayer {

		public float image_height;
		public float image_width;
		public int comp_mode;
		public int galign;

		// Bitmap image:
		Bitmap bitmap;      // android bitmap image
        /**
         * Holds derived drawing output for the current bitmap and must be dropped when the bitmap
         * changes.
         */
        Bitmap cached_bitmap;   // cleared whenever the bitmap changes

		public void set_bitmap(Bitmap _bitmap) {

			// A reference comparison: setting the same Bitmap object again keeps the cache.
			if(bitmap != _bitmap){
				bitmap = _bitmap;
				cached_bitmap = null;
            }
		}
	}

    public static class PebbleSimAnalogueLayer extends PebbleSimLayer {

		public int foreground_colour;
        public int analogue_sec_width;
        public int analogue_min_width;
        public int analogue_hour_width;
    }

    public static class PebbleSimInverterLayer extends PebbleSimLayer{

		// Inverter layer, no properties beyond those of PebbleSimLayer
    }

	public static class PebbleSimScreen {
		public int background_colour;
		public ArrayList<PebbleSimLayer> layers = new ArrayList<PebbleSim.PebbleSimLayer>();
	}

	/**
	 * Sets the screen to display and resets the selected layer
	 * @param _screen the screen to display; must not be null, must have layers and a
	 *   background other than GColorClear
	 */
	public void set_screen(PebbleSimScreen _screen) throws PebbleSimInvalidScreenException {

        // An empty layer list is accepted; only a null one is rejected.
        if (_screen == null) {
            throw new PebbleSimInvalidScreenException("screen null");
        } else if (_screen.background_colour == PebbleSim.GColorClear) {
            throw new PebbleSimInvalidScreenException("GColorClear not valid for screen background");
        }
        if (_screen.layers == null) {
            throw new PebbleSimInvalidScreenException("layers null");
        }

        screen = _screen;
        // Reset to 0 even when the new screen has no layers.
        selected_layer = 0;

        invalidate();
	}

    public void set_callbacks(PebbleSimCallbacks _callbacks) {
        callbacks = _callbacks;
    }

    public void set_allow_drag_resize(boolean _allow) {
        allow_drag_resize = _allow;

        invalidate();
    }

    public void set_selected_layer(int _layer) throws PebbleSimInvalidArgumentException {
        // Valid range is -1 to layers.size()-1, and a screen must already be set.
        if (_layer < -1 || screen == null || _layer >= screen.layers.size()){
            throw new PebbleSimInvalidArgumentException("invalid layer index");
        } else {
            selected_layer = _layer;
            invalidate();
        }
    }

    public void set_show_selected_layer_border(boolean _show) {
        show_selected_layer_border = _show;
        invalidate();
    }

    public void set_border_pixels(int _pixels) throws PebbleSimInvalidArgumentException {
        if (_pixels < 0 ) {
            throw new PebbleSimInvalidArgumentException("invalid border pixels");
        } else {
            border_pixels = _pixels;
            invalidate();
        }
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        log("onMeasure in " + width + "/" + height);
        // width/height = RATIO
        int max_w = (int)(height * RATIO);
        int max_h = (int)(width / RATIO);
        if (max_h > height) {
            width = max_w;
        } else {
            height = max_h;
        }

        log("onMeasure out " + width + "/" + height);
        setMeasuredDimension((int)width, (int)height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        log("onDraw()");
        long start = System.currentTimeMillis();   // for performance testing

        if (screen == null) {
            return;
        }

        // Indexes must be current before drawing, since draw and touch code address layers by
        // layer_index.
        init_indexes();
        pebblesim_draw.draw_screen(canvas, this);

        long end = System.currentTimeMillis();
        long elapsed = end - start;
        log("::onDraw " + elapsed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With drag-resize off the event is not consumed, so touches pass on to other views.
        return allow_drag_resize && pebblesim_touch.onTouchEvent(motionEvent, this);
    }


    /**
     * @param font_size the font size, in points, e.g. 18
     * @return scaled size in raw pixels
     */
    float get_font_size(float font_size) {
        // Fonts scale with the vertical ratio only, e.g. 18 on a 336-pixel-high view with no
        // border gives 36.
        return resize_y(font_size);
    }

    public float translate_x(float x){

        return resize_x(x) +
                border_pixels_translated;
    }

    public float translate_y(float y){

        return resize_y(y) +
                border_pixels_translated;
    }

    public float resize_y(float y){

        // The watch plus a border on both sides maps onto the whole view; with border 0 and height
        // 336, y = 84 becomes 168.
        return (y / peb_h()) * h();
    }

    public float resize_x(float x){

        return (x / peb_w()) * w();
    }

    float rev_translate_y(float y){

        // Inverse of translate_y: removes the border offset, then scales back to watch units.
        return ((y-border_pixels_translated) / h()) * peb_h();
    }

    float rev_translate_x(float x){

        return ((x-border_pixels_translated) / w()) * peb_w();
    }

    private float peb_w() {
        // The border counts on both sides, so border 2 makes the logical width 148.
        return PEBBLE_WIDTH + border_pixels*2f;
    }

    private float peb_h() {
        return PEBBLE_HEIGHT + border_pixels*2f;
    }

    private float w() {
        return getWidth();
    }

    private float h() {
        return getHeight();
    }

}
