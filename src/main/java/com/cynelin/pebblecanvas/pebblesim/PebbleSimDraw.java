/*
 * Renders a PebbleSim screen into an off-screen RGB_565 bitmap and then copies it onto the target
 * Canvas. draw_screen fills the background and converts each visible layer's position and size
 * into screen pixels, storing them on the layer. It then dispatches by layer type to a text,
 * bitmap, inverter or analogue routine, which reads those stored values. Bitmap and inverter
 * layers edit raw pixel arrays of the off-screen bitmap inside a rectangle clipped by boundedRect,
 * while text and analogue layers draw through its Canvas. The selection outline and resize handles
 * are drawn last, so they sit above every layer.
 */
package com.cynelin.pebblecanvas.pebblesim;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils.TruncateAt;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Colours;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim.PebbleSimAnalogueLayer;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim.PebbleSimBitmapLayer;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim.PebbleSimInverterLayer;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim.PebbleSimLayer;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim.PebbleSimTextLayer;
import com.cynelin.pebblecanvas.ui.AnalogueView;

// this class does the actual drawing for PebbleSim
public class PebbleSimDraw
{

	/**
	 * Off-screen buffer kept between calls and rebuilt only when the target canvas size changes;
	 * bmp_canvas always wraps the current bmp.
	 */
	private Bitmap bmp;
	private Canvas bmp_canvas;

	/**
	 * These Paint objects are static, so every instance shares them, and each routine sets colour,
	 * style and text settings again before using them.
	 */
	private static Paint background_paint = new Paint();
	/**
	 * Indexed by layer.wrap: index 0 selects plain word wrap and index 1 a single line ending in
	 * an ellipsis.
	 */
	private static final TruncateAt[] WRAP_MODES = { null, TruncateAt.END };
	/**
	 * Indexed by layer.align, so 0 is left, 1 is centre and 2 is right; any other value makes the
	 * lookup throw.
	 */
	private static final Align[] TALIGN = { Align.LEFT, Align.CENTER, Align.RIGHT };
	private static TextPaint text_paint = new TextPaint();
	private static Paint bitmap_paint = new Paint();
	private static Paint border_paint = new Paint();
	/**
	 * Created on the first analogue layer and then reused, re-initialised for each such layer.
	 */
	private AnalogueView analogueView;
	private static final int BORDER_COLOUR = 0xff0099cc; // sim border stroke
	
	/**
	 * Bitmap compositing treats only an exact match with WHITE as white; every other pixel value
	 * counts as black.
	 */
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	// draw the current screen
	void draw_screen(Canvas canvas, PebbleSim sim)
	{
		PebbleSim.log("draw_screen");
		
		if (bmp == null || bmp.getHeight() != canvas.getHeight() || bmp.getWidth() != canvas.getWidth())
		{
			// create a new canvas for drawing if there isn't one yet or screen size has changed (eg. window has been resized)
			PebbleSim.log("new bitmap");
			// NB must be a mutable bitmap !
			bmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Config.RGB_565); //RGB_565
			bmp_canvas = new Canvas(bmp);
		}

		if (sim.border_pixels > 0)
		{
			// draw a coloured background to fill the area outside the border ...
			bmp_canvas.drawColor(0xffa9e2f3); // background outside border
			// The border width is scaled with resize_x and used below as the inset on all four
			// sides of the screen background, so the top and bottom insets also use the horizontal
			// scale.
			sim.border_pixels_translated = sim.resize_x(sim.border_pixels);
		}

		// draw the background
		background_paint.setColor(sim.screen.background_colour);
		background_paint.setStyle(Paint.Style.FILL);

		bmp_canvas.drawRect(sim.border_pixels_translated, sim.border_pixels_translated, 
				canvas.getWidth() - sim.border_pixels_translated, canvas.getHeight() - sim.border_pixels_translated, 
				background_paint);

		// draw each layer
		for (PebbleSimLayer lay : sim.screen.layers)
		{
			// ignore hidden layers
			if (lay.visible == false)
			{
				continue;
			}
			
			// resize the layer's dimensions for the current screen size:
			lay.layer_translated_x_px = sim.translate_x(lay.pos_x);
			lay.layer_translated_y_px = sim.translate_y(lay.pos_y);
			lay.layer_translated_r_px = sim.translate_x(lay.pos_x + lay.width);
			lay.layer_translated_b_px = sim.translate_y(lay.pos_y + lay.height);
			lay.layer_translated_w_px = lay.layer_translated_r_px - lay.layer_translated_x_px;
			lay.layer_translated_h_px = lay.layer_translated_b_px - lay.layer_translated_y_px;

			// set defined coords (used for selection borders ...)
			if (lay.use_defined_positions)
			{
				lay.defined_layer_translated_x_px = sim.translate_x(lay.defined_pos_x);
				lay.defined_layer_translated_y_px = sim.translate_y(lay.defined_pos_y);
				lay.defined_layer_translated_r_px = sim.translate_x(lay.defined_pos_x + lay.defined_width);
				lay.defined_layer_translated_b_px = sim.translate_y(lay.defined_pos_y + lay.defined_height);
				lay.defined_layer_translated_w_px = lay.defined_layer_translated_r_px - lay.defined_layer_translated_x_px;
				lay.defined_layer_translated_h_px = lay.defined_layer_translated_b_px - lay.defined_layer_translated_y_px;
			}
			else
			{
				// Without defined positions the selection outline falls back to the drawn bounds,
				// so draw_selected_layer_border can always read the defined_* fields.
				lay.defined_layer_translated_x_px = lay.layer_translated_x_px;
				lay.defined_layer_translated_y_px = lay.layer_translated_y_px; 
				lay.defined_layer_translated_r_px = lay.layer_translated_r_px;
				lay.defined_layer_translated_b_px = lay.layer_translated_b_px;
				lay.defined_layer_translated_w_px = lay.layer_translated_w_px;
				lay.defined_layer_translated_h_px = lay.layer_translated_h_px;
			}

			// if layer is opaque ...
			if (lay.background_colour != PebbleSim.GColorClear)
			{
				// draw the layer background
				background_paint.setColor(lay.background_colour);
				bmp_canvas.drawRect(lay.layer_translated_x_px, lay.layer_translated_y_px, lay.layer_translated_r_px, lay.layer_translated_b_px, background_paint);
			}

			// Layers are drawn in list order, so later layers paint over earlier ones, and an
			// inverter layer inverts whatever earlier layers left in its area.
			if (lay instanceof PebbleSimTextLayer)
			{
				draw_text_layer((PebbleSimTextLayer)lay, bmp_canvas, sim);
			}
			else if (lay instanceof PebbleSimBitmapLayer)
			{
				// Bitmap and inverter layers receive the Bitmap itself rather than the Canvas
				// because they rewrite pixel arrays directly.
				draw_bitmap_layer((PebbleSimBitmapLayer)lay, bmp, sim);
			}
			else if (lay instanceof PebbleSimInverterLayer)
			{
				PebbleSimInverterLayer invert = (PebbleSimInverterLayer)lay;
				// perform an invert layer operation on the screen bitmap
				draw_inverter_layer(invert, bmp);
			}
			else if (lay instanceof PebbleSimAnalogueLayer)
			{
				draw_analogue_layer((PebbleSimAnalogueLayer)lay, bmp_canvas, sim);
			}
		}

		if (sim.show_selected_layer_border)
		{
			draw_selected_layer_border(bmp_canvas, sim);
		}

		// draw the bitmap that layers have been drawing on to the target canvas
		canvas.drawBitmap(bmp, 0, 0, background_paint);
	}


	/**
	 * Lays out the layer's text with a StaticLayout at the layer's translated width. The text is
	 * shifted down by the scaled font top margin and clipped to the layer height less that margin.
	 */
	private void draw_text_layer(PebbleSimTextLayer layer, Canvas canvas, PebbleSim sim)
	{
		text_paint.setTypeface(layer.typeface);
		float font_size_px = sim.get_font_size(layer.text_size);
		text_paint.setTextSize(font_size_px);
		text_paint.setTextAlign(TALIGN[layer.align]);
		float x_px = layer.layer_translated_x_px;
		float clipX = 0;
		// The paint alignment makes the text draw around an anchor x, so the anchor moves to the
		// layer's centre or right edge, and clipX moves the clip's left edge back to the layer's
		// left edge. For example, a centred layer at x 10 with width 100 gives anchor 60 and clipX
		// -50.
		if (TALIGN[layer.align].equals(Align.CENTER))
		{
			x_px = layer.layer_translated_x_px + (layer.layer_translated_w_px / 2);
			clipX = -(layer.layer_translated_w_px / 2);
		}
		else if (TALIGN[layer.align].equals(Align.RIGHT))
		{
			x_px = layer.layer_translated_x_px + layer.layer_translated_w_px;
			clipX = -layer.layer_translated_w_px;
		}

		text_paint.setColor(layer.text_colour);
		text_paint.setFakeBoldText(layer.fakebold);
		text_paint.setTextScaleX(layer.text_scale_x);

		StaticLayout text_layout;
		
		Alignment alignment = Alignment.ALIGN_NORMAL;
		int width_px = (int)layer.layer_translated_w_px;
		float mSpacingMult = 1.0f;
		// Extra line spacing is scaled vertically like the rest of the layer.
		float mSpacingAdd = sim.resize_y(layer.text_line_spacing);
		boolean mIncludePad = true;
		
		if (WRAP_MODES[layer.wrap] != null)
		{
			PebbleSim.log("trailing ellipsis");
			
			// This layout is limited to one line, with the ellipsis width equal to the layer
			// width, so text that would wrap is cut off with a trailing ellipsis.
			text_layout = StaticLayoutWithMaxLines.create(
					layer.text, 0,
					layer.text.length(), text_paint, width_px, alignment, mSpacingMult, mSpacingAdd, mIncludePad,
					WRAP_MODES[layer.wrap], width_px, 1);
		}
		else
		{
			PebbleSim.log("word wrap");
			
			text_layout = new StaticLayout(layer.text, text_paint, 
					width_px, alignment, mSpacingMult, mSpacingAdd, mIncludePad);
		}

		// save and restore bracket the translate and clip so that they do not affect later layers
		// drawn on the same canvas.
		canvas.save();
		canvas.translate(x_px, layer.layer_translated_y_px + sim.resize_y(layer.text_font_top_margin));
		canvas.clipRect(clipX, 0, layer.layer_translated_w_px, layer.layer_translated_h_px - sim.resize_y(layer.text_font_top_margin));
		text_layout.draw(canvas);
		canvas.restore();
	}


	/**
	 * Scales the layer's image to its translated size, places it inside the layer according to
	 * galign, then combines it pixel by pixel with the screen bitmap using comp_mode.
	 */
	private void draw_bitmap_layer(PebbleSimBitmapLayer layer, Bitmap bitmap_to_draw_on, PebbleSim sim)
	{
		PebbleSim.log("draw_bitmap_layer()");
		float x = 0, y = 0;

		int height_px = (int)sim.resize_y(layer.image_height);
		int width_px = (int)sim.resize_x(layer.image_width);
		PebbleSim.log("bmp width = " + width_px + " height = " + height_px);
		// if the cached bitmap was never created, or if it's size doesn't match the required size ...
		boolean refresh_bitmap = false;

		// The scaled copy is rebuilt only when it is absent or its size differs from the current
		// scaled size. A screen resize therefore triggers a new createScaledBitmap, while repeated
		// redraws at the same size reuse the cache.
		if (layer.cached_bitmap == null)
		{
			refresh_bitmap = true; // bitmap needs to be created / refreshed
			PebbleSim.log("bmp null");
		}
		else if (layer.cached_bitmap.getHeight() != height_px)
		{
			refresh_bitmap = true; // bitmap needs to be created / refreshed
			PebbleSim.log("bmp h cached=" + layer.cached_bitmap.getHeight() + " new=" + height_px);
		}
		else if (layer.cached_bitmap.getWidth() != width_px)
		{
			refresh_bitmap = true; // bitmap needs to be created / refreshed
			PebbleSim.log("bmp w cached=" + layer.cached_bitmap.getWidth() + " new=" + width_px);
		}

		// if necessary, scale the layer's bitmap to fit the screen dimensions in preparation for drawing ...
		if (refresh_bitmap)
		{
			PebbleSim.log("bmp refresh_bitmap");
			if (layer.bitmap == null)
			{
				PebbleSim.log("input bitmap null");
				// With no source image and no usable cache nothing is drawn; a cache that already
				// matches the size is still drawn even if layer.bitmap is null.
				return;
			}

			// we shouldn't be asking for bitmap's smaller than or equal to 0
			if (width_px > 0 && height_px > 0)
				layer.cached_bitmap = Bitmap.createScaledBitmap(layer.bitmap, width_px, height_px, true);
			else
				return;
		}

		// Spare width is negative when the image is wider than the layer, which pushes centred and
		// right-aligned images left of the layer edge. For example, layer x 10, width 100 and
		// image width 60 give extra 40, so centre x is 30 and right x is 50.
		float extra_w_px = layer.layer_translated_w_px - width_px;

		// calculate x pos according to galign
		switch (layer.galign)
		{
		case PebbleSim.GAlignCenter:
		case PebbleSim.GAlignTop:
		case PebbleSim.GAlignBottom:
			x = layer.layer_translated_x_px + (extra_w_px / 2);
			break;
		case PebbleSim.GAlignTopLeft:
		case PebbleSim.GAlignLeft:
		case PebbleSim.GAlignBottomLeft:
			x = layer.layer_translated_x_px;
			break;
		case PebbleSim.GAlignTopRight:
		case PebbleSim.GAlignRight:
		case PebbleSim.GAlignBottomRight:
			x = layer.layer_translated_x_px + extra_w_px;
			break;
		}

		// calculate y pos according to galign
		float extra_h_px = layer.layer_translated_h_px - height_px;

		// Vertical placement mirrors the horizontal: centre, left and right variants centre
		// vertically, top variants align to the top edge and bottom variants to the bottom edge. A
		// galign matching no case leaves x or y at 0.
		switch (layer.galign)
		{
		case PebbleSim.GAlignCenter:
		case PebbleSim.GAlignLeft:
		case PebbleSim.GAlignRight:
			y = layer.layer_translated_y_px + (extra_h_px / 2);
			break;
		case PebbleSim.GAlignTopLeft:
		case PebbleSim.GAlignTopRight:
		case PebbleSim.GAlignTop:
			y = layer.layer_translated_y_px;
			break;
		case PebbleSim.GAlignBottom:
		case PebbleSim.GAlignBottomRight:
		case PebbleSim.GAlignBottomLeft:
			y = layer.layer_translated_y_px + extra_h_px;
			break;
		}

		// The image rectangle is clipped to the screen bitmap, and a null result means no part of
		// the image is visible.
		PSRect rectCanvas = boundedRect((int)x, (int)y, width_px, height_px, bitmap_to_draw_on.getWidth(), bitmap_to_draw_on.getHeight());
		if (rectCanvas != null)
		{
			PebbleSim.log("rectCanvas x = " + rectCanvas.x + " y = " + rectCanvas.y + " w = " + rectCanvas.w + " h = " + rectCanvas.h);
			int[] pixelsCanvas = new int[rectCanvas.h * rectCanvas.w];
			bitmap_to_draw_on.getPixels(pixelsCanvas, 0, rectCanvas.w, rectCanvas.x, rectCanvas.y, rectCanvas.w, rectCanvas.h);
			// Both arrays use stride rectCanvas.w, so index i refers to the same screen pixel in
			// each. For example, image x -10 gives rectCanvas.x 0, and the image is read from its
			// column 10.
			int[] pixelsBmp = new int[rectCanvas.h * rectCanvas.w];
			// A part clipped off the left or top is skipped in the image as well.
			layer.cached_bitmap.getPixels(pixelsBmp, 0, rectCanvas.w, rectCanvas.x - (int) x, rectCanvas.y - (int) y, rectCanvas.w, rectCanvas.h);
			// modify the pixels based on the comp mode
			for (int index = 0; index < pixelsCanvas.length; index++)
			{
				boolean canvasWhite = pixelsCanvas[index]==WHITE;
				boolean bmpWhite = pixelsBmp[index]==WHITE;
				
				// A comp_mode value matching no case leaves the screen pixel unchanged.
				switch (layer.comp_mode)
				{
				case PebbleSim.IMAGE_COMP_MODE_GCompOpAssign:
					pixelsCanvas[index] = pixelsBmp[index];
					break;
				case PebbleSim.IMAGE_COMP_MODE_GCompOpAssignInverted:
					pixelsCanvas[index] = bmpWhite ? BLACK : WHITE; 
					break;
				case PebbleSim.IMAGE_COMP_MODE_GCompOpOr:
					pixelsCanvas[index] = (!canvasWhite && !bmpWhite) ? BLACK : WHITE;
					break;
				case PebbleSim.IMAGE_COMP_MODE_GCompOpAnd:
					pixelsCanvas[index] = canvasWhite && bmpWhite ? WHITE : BLACK;
					break;
				case PebbleSim.IMAGE_COMP_MODE_GCompOpClear:
					pixelsCanvas[index] = canvasWhite && !bmpWhite ? WHITE : BLACK;
					break;
				case PebbleSim.IMAGE_COMP_MODE_GCompOpSet:
					if (!bmpWhite && !canvasWhite)
						pixelsCanvas[index] = WHITE;  
					break;
				}
				// else draw pixel as before
			}
			// Only the rectCanvas region is written back, so pixels outside the clipped image area
			// are untouched.
			bitmap_to_draw_on.setPixels(pixelsCanvas, 0, rectCanvas.w, rectCanvas.x, rectCanvas.y, rectCanvas.w, rectCanvas.h);
		}
	}

	
	private void draw_analogue_layer(PebbleSimAnalogueLayer layer, Canvas canvas, PebbleSim sim)
	{
		PebbleSim.log("draw_analogue_layer()");		
		if(analogueView == null)
		{
			analogueView = new AnalogueView();
		}
		// init must come before draw because the single shared view holds the settings of
		// whichever layer was last initialised.
		analogueView.init(layer, sim);
		analogueView.draw(canvas);
	}	

	
	/**
	 * Integer rectangle in bitmap pixel coordinates, used to bound getPixels and setPixels calls.
	 */
	private static class PSRect
	{
		int x;
		int y;
		int w;
		int h;
	}

	
	/**
	 * Clips a rectangle to 0..parentW by 0..parentH. It returns null when the rectangle has no
	 * positive size before or after clipping, so callers never pass an empty or out-of-range
	 * region to getPixels or setPixels. A left overhang shrinks the width: x -20 with w 50 becomes
	 * x 0 with w 30.
	 */
	private static PSRect boundedRect(int x, int y, int w, int h, int parentW, int parentH)
	{
		PSRect rect = new PSRect();
		rect.x = x;
		rect.y = y;
		rect.h = h;
		rect.w = w;
		if (rect.h <= 0 || rect.w <= 0)
			return null;

		if (rect.x < 0)
		{
			int diff = -rect.x;
			rect.x = 0;
			rect.w -= diff;
		}
		if (rect.y < 0)
		{
			int diff = -rect.y;
			rect.y = 0;
			rect.h -= diff;
		}
		int r = (rect.x + rect.w);
		if (r > parentW)
		{
			// Only the overhang is trimmed. For example, parentW 144, x 100, w 50 gives r 150
			// and diff 6, leaving w 44 and covering columns 100..143.
			int diff = r - parentW;
			rect.w -= diff;
		}
		int b = (rect.y + rect.h);
		if (b > parentH)
		{
			int diff = b - parentH;
			rect.h -= diff;
		}

		if (rect.h <= 0 || rect.w <= 0)
			return null;

		return rect;
	}

	
	/**
	 * Replaces each pixel inside the layer's clipped bounds with the colour Colours.invert returns
	 * for it, so it acts on whatever the layers below already drew.
	 */
	private void draw_inverter_layer(PebbleSimInverterLayer layer, Bitmap bitmap_to_draw)
	{
		// figure out the layer bounds already translated to x/y pixels
		PSRect rect = boundedRect((int)layer.layer_translated_x_px, (int)layer.layer_translated_y_px, (int)layer.layer_translated_w_px, (int)layer.layer_translated_h_px,
				bitmap_to_draw.getWidth(), bitmap_to_draw.getHeight());
		if (rect != null)
		{
			int[] pixels = new int[rect.h * rect.w];
			bitmap_to_draw.getPixels(pixels, 0, rect.w, rect.x, rect.y, rect.w, rect.h);
			Colours colours = Colours.getInstance();
			for (int index = 0; index < pixels.length; index++)
			{
				Colours.Details inverted = colours.invert(pixels[index]);
				pixels[index] = inverted.intValue;
			}
			bitmap_to_draw.setPixels(pixels, 0, rect.w, rect.x, rect.y, rect.w, rect.h);
		}
	}

	
	/**
	 * Outlines the selected layer using the defined_* bounds set during the layer pass, so it must
	 * run after that pass. A value of -1 means no selection, and an index past the end of the
	 * layer list is caught and draws nothing. The outline is drawn even for a hidden layer, but
	 * handles appear only when dragging is allowed and the layer is visible.
	 */
	private void draw_selected_layer_border(Canvas canvas, PebbleSim sim)
	{
		if (sim.selected_layer != -1)
		{
			try
			{
				PebbleSimLayer sel_layer = sim.screen.layers.get(sim.selected_layer); // can throw IndexOutOfBoundsException
				border_paint.setStyle(Paint.Style.STROKE);
				// The stroke width comes from a dimension resource, so it is not scaled with the
				// simulated screen.
				border_paint.setStrokeWidth(App.appContext.getResources().getDimension(R.dimen.sim_border_width));
				border_paint.setColor(BORDER_COLOUR);
				PebbleSim.log("draw_selected_layer_border " + sel_layer.layer_index);
				canvas.drawRect(sel_layer.defined_layer_translated_x_px, sel_layer.defined_layer_translated_y_px,
						sel_layer.defined_layer_translated_r_px, sel_layer.defined_layer_translated_b_px, border_paint);
				if (sim.allow_drag_resize && sel_layer.visible)
				{
					draw_handles(sel_layer, canvas);
				}
			}
			catch (IndexOutOfBoundsException ioobe)
			{
			}
		}
	}

	
	// draw the handles for affecting re-sizing of the selected layer
	private void draw_handles(PebbleSimLayer layer, Canvas canvas)
	{
		// centre points of the layer's edges
		float h_cent_x_px = layer.defined_layer_translated_x_px + (layer.defined_layer_translated_w_px / 2);
		// Each handle position is offset by half of handle_size_px, so a handle bitmap of that
		// size is centred on its edge point; a size of 20, for example, shifts each handle by 10.
		float w_cent_y_px = layer.defined_layer_translated_y_px + (layer.defined_layer_translated_h_px / 2);
		float handle_size_02_px = PebbleSim.handle_size_px / 2.0f;

		// draw bottom handle
		float h_x_px = h_cent_x_px - handle_size_02_px;
		float h_y_px = layer.defined_layer_translated_b_px - handle_size_02_px;
		canvas.drawBitmap(PebbleSim.handle_bitmap, h_x_px, h_y_px, border_paint);

		// draw right handle
		float w_x_px = layer.defined_layer_translated_r_px - handle_size_02_px;
		float w_y_px = w_cent_y_px - handle_size_02_px;
		canvas.drawBitmap(PebbleSim.handle_bitmap, w_x_px, w_y_px, border_paint);

		// draw bottom right (resize) handle
		canvas.drawBitmap(PebbleSim.handle_bitmap, w_x_px, h_y_px, border_paint);
	}
	
	
} // PebbleSimDraw class
