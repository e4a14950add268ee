package com.cynelin.pebblecanvas.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.support.v4.util.LruCache;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.dynamic.Weather;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.plugin.Plugin;
import com.cynelin.pebblecanvas.plugin.PluginImage;
import com.cynelin.pebblecanvas.plugin.PluginManager;

import java.util.ArrayList;

public class Image implements Cloneable {
	// number of rendered SVG pictures kept in the cache
	private static final int SVG_CACHE_SIZE = 35;
	private static final String log_tag = Image.class.getSimpleName();

	private static LruCache<Integer, Picture> svg_cache = new LruCache<Integer, Picture>(SVG_CACHE_SIZE);

	public float h;
	public float w;
	public int static_image_id = 12; // index into C.STATIC_SVG_IMAGES
	public int mono_thresh = 150;
	public int dither_mode = 2; // dither mode (0 = none, 1 = Floyd-Steinberg, 2 = JJN)
	public int rotate = 0; // index into C.ROTATE_DEGREES
	public int mode; // 0 = SVG, 1 = Weather, 2 = External image, 3 = Plugin, 4 = Ringer, 5 = Wifi, 6 = Signal strength
	public float ratio; // to retain dimensions when adjusting h and w whilst keeping ratio
	public int comp_mode = 0; // compositing mode
	public boolean flip = false;
	public short[][] ext_image_master; // greyscale pixels of the external image, [row][column]
	public float ext_w;
	public float ext_h;
	private transient boolean image_needs_updating = false;
	private transient byte[] pebble_image_data; // for transmitting to Pebble - pixels packed into 1 bit
	private transient Bitmap bitmap_pebble;
	private transient int row_size_bytes;
	// last loaded plugin bitmap:
	private transient Bitmap current_plugin_bitmap = null;
	private transient Bitmap ext_image_master_bmp = null;

	public void load_ext_bitmap_from_file(String filename) {
		App.log(log_tag, "load_ext_bitmap_from_file: '" + filename + "'");
		try {
			Bitmap ext = BitmapFactory.decodeFile(filename);
			if (ext != null) {
				dump_bitmap_info(log_tag, "ext", ext);
				// convert to greyscale
				ext = convert_to_mono_rotate(ext, false);
				dump_bitmap_info(log_tag, "ext2", ext);

				Dimens d = scale_down_master(ext.getHeight(), ext.getWidth());
				// these values are then used for pebble image sizing
				ext_h = d.height;
				ext_w = d.width;
				if (d.scaled) {
					ext_image_master_bmp = Bitmap.createScaledBitmap(ext, (int) ext_w, (int) ext_h, true);
				} else {
					ext_image_master_bmp = ext;
				}
				dump_bitmap_info(log_tag, "ext_image_master_bmp", ext_image_master_bmp);

				// The master is kept as a plain [row][column] array of grey levels. The transient
				// bitmap is rebuilt from it by load_ext_bitmap_from_bytes.
				ext_image_master = new short[(int) ext_h][(int) ext_w];
				for (int row = 0; row < ext_h; row++) {

					StringBuilder sb = new StringBuilder();
					for (int x = 0; x < ext_w; x++) {

						int pixel = ext_image_master_bmp.getPixel(x, row);
						int p = pixel >> 16 & 0xff; // take red byte... should be same as others for greyscale

						ext_image_master[row][x] = (short) p;
						sb.append(ext_image_master[row][x] + ",");
					}

					App.log(log_tag, row + ": " + sb.toString());
				}

				// clear pebble bitmap before regenerating it:
				bitmap_pebble = null;
				set_ext_image(true);
			}
		} catch (OutOfMemoryError e) {
			Status.update_status(R.string.out_of_memory_loading_image);
		}
	}

	public static void dump_bitmap_info(String tag, String desc, Bitmap bmp) {
	}

	public void set_image_type_default_dither_thresh() {
		// set up defaults based on layer type:
		if (mode == 0 || mode == 1 || mode == 4 || mode == 5 || mode == 6) { // SVG / dynamic default
			mono_thresh = 150;
			dither_mode = 0;
		} else if (mode == 2 || mode == 3) { // Ext image default
			mono_thresh = 150;
			dither_mode = 2;
		}
	}

	public void load_plugin_bitmap(Bitmap b) {
		if (current_plugin_bitmap != null || b != null) {
			// A bitmap equal to the current one is skipped. A null bitmap blanks the packed
			// output.
			if (current_plugin_bitmap == null || b == null || !current_plugin_bitmap.equals(b)) {
				// update w/h etc and ext store...
				current_plugin_bitmap = b;
				if (b == null) {
					App.log(log_tag, "load_plugin_bitmap (null)");
					gen_blank_image();
					ext_image_master_bmp = null;
				} else {
					dump_bitmap_info(log_tag, "b", b);
					try {
						// convert to greyscale
						Bitmap plugbit = convert_to_mono_rotate(b, false);
						dump_bitmap_info(log_tag, "plugbit", plugbit);
						// no scale-down required for plugin
						ext_image_master_bmp = plugbit;
						ext_h = plugbit.getHeight();
						ext_w = plugbit.getWidth();
						dump_bitmap_info(log_tag, "ext_image_master_bmp", ext_image_master_bmp);

						// clear pebble bitmap before regenerating it:
						bitmap_pebble = null;
						// The layer's size is replaced by the plugin image's size, just set in
						// ext_h and ext_w, only when no size has been set yet.
						set_ext_image(h == 0 || w == 0);
					} catch (OutOfMemoryError e) {
						Status.update_status(R.string.out_of_memory_loading_image);
					}
				}
			}
		}
	}

	private void gen_blank_image() {
		// Zeroing the existing buffer keeps its size, so the blank image is sent at the last
		// packed dimensions.
		if (pebble_image_data != null) { // we must have initd
			App.log(log_tag, "gen_blank_image()");

			for (int i = 0; i < pebble_image_data.length; i++) {
				pebble_image_data[i] = 0;
			}
			bitmap_pebble = null;
			image_needs_updating = true;
		}
	}

	private void load_ext_bitmap_from_bytes() {
		if (ext_image_master == null) {
			App.log(log_tag, "bytes null!");
		} else if (ext_image_master.length > 0) {
			App.log(log_tag, "ext_w = " + ext_w + " ext_h = " + ext_h + " array h = " + ext_image_master.length + " array w = " + ext_image_master[0].length);
			// Rebuilt at ext_w by ext_h, which must match the array's dimensions. RGB_565 keeps
			// fewer grey levels than the stored values.
			ext_image_master_bmp = Bitmap.createBitmap((int) ext_w, (int) ext_h, Bitmap.Config.RGB_565);
			dump_bitmap_info(log_tag, "ext_image_master_bmp", ext_image_master_bmp);
			for (int y = 0; y < ext_h; y++) {
				for (int x = 0; x < ext_w; x++) {
					int grey = Color.rgb(ext_image_master[y][x], ext_image_master[y][x], ext_image_master[y][x]);
					ext_image_master_bmp.setPixel(x, y, grey);
				}
			}
			bitmap_pebble = null;
		}
	}

	public static class Dimens {
		public float height;
		public float width;
		public boolean scaled;
	}

	public static Dimens scale_down_master(float _h, float _w) {

		App.log(log_tag, "scale_down_master h = " + _h + " w = " + _w);

		// rescale image such that it is not larger than the Pebble screen (144 x 168)
		Dimens d = new Dimens();
		d.height = _h;
		d.width = _w;
		d.scaled = false;

		// Fits the image within 144x168 while keeping its aspect ratio. With h=336, w=288, both
		// overs are 2.0, so height wins: h=168, w=168/(336/288)=144. With h=200, w=400: w=144,
		// h=144*0.5=72. Scaled sizes are cut to whole pixels.
		if (_h > PebbleSim.PEBBLE_HEIGHT || _w > PebbleSim.PEBBLE_WIDTH) {
			// scale down uniformly so that the image fits on screen
			float h_over = _h / PebbleSim.PEBBLE_HEIGHT;
			float w_over = _w / PebbleSim.PEBBLE_WIDTH;
			float ratio = _h / _w;
			// scale down height
			if (h_over >= w_over) {
				d.height = PebbleSim.PEBBLE_HEIGHT;
				d.width = (int) (d.height / ratio);
				d.scaled = true;
				App.log(log_tag, "scale h to peb: h = " + d.height + " w = " + d.width);
			} else {
				d.width = PebbleSim.PEBBLE_WIDTH;
				d.height = (int) (d.width * ratio);
				d.scaled = true;
				App.log(log_tag, "scale w to peb: h = " + d.height + " w = " + d.width);
			}
		} else {
			App.log(log_tag, "no change");
		}

		return d;
	}

	public ArrayList<byte[]> get_message_chunks(int layer_index) {
		App.log(log_tag, "get_message_chunks");
		// Packed data is only rebuilt when it is null. After gen_blank_image it stays non-null and
		// zeroed, so a blank image is sent as is.
		if (pebble_image_data == null)
			generate_pebble_bitmap();
		// The flag is cleared even when there is no bitmap to pack, and null is returned in that
		// case.
		image_needs_updating = false;
		if (pebble_image_data != null)
			return generate_pebble_image_chunks(layer_index);
		else
			return null;
	}

	private ArrayList<byte[]> generate_pebble_image_chunks(int layer_index) {
		App.log(log_tag, "generate_pebble_image_chunks layer = " + layer_index);
		// Each chunk is at most 116 bytes: layer index, chunk index, then (first chunk only) width
		// and height, then packed pixels. For 144x168 the data is 20*168 = 3360 bytes; the first
		// chunk holds 112 of them and later chunks 114 each, giving 30 chunks.
		ArrayList<byte[]> message_chunks = new ArrayList<byte[]>();
		// messages are at most 116 bytes
		// each chunk is layer index, chunk index, (first chunk only: w, h), then content
		int offset = 0;
		int offset_data;
		int left = pebble_image_data.length;
		int required_size;
		int i;
		int index = 0;
		while (left > 0) {

			// calculate length of message
			offset_data = 2;
			if (offset == 0) {
				offset_data += 2;
				required_size = offset_data + left;
			} else {
				required_size = offset_data + left;
			}
			// clamp to max message length
			if (required_size > 116) {
				required_size = 116;
			}
			// alloc and populate new message
			byte[] msg = new byte[required_size];
			msg[0] = convert_to_byte((short) layer_index);
			// The chunk index is also cut to 8 bits, so it wraps after 256 chunks.
			msg[1] = convert_to_byte((short) index);
			if (offset == 0) {
				// Width and height travel as the low 8 bits only; scale_down_master keeps loaded
				// images at 144x168 or less, so these fit in one unsigned byte.
				msg[2] = convert_to_byte((short) (int) w);
				msg[3] = convert_to_byte((short) (int) h);
			}
			for (i = offset_data; i < required_size && left > 0; i++) {
				msg[i] = pebble_image_data[offset];
				left--;
				offset++;
			}
			message_chunks.add(msg);
			index++;
		}
		return message_chunks;
	}

	public boolean image_needs_updating() {
		// The global force flag makes every image report that it needs sending.
		return image_needs_updating || Data.force_update_all_dynamic;
	}

	/**
	 * Rebuilds transient bitmaps from saved fields. External and plugin images keep their saved h
	 * and w.
	 */
	public void init_after_load() {
		App.log(log_tag, "init_after_load");
		if (mode == 0)
			set_static_image(static_image_id, false, true);
		else if (mode == 1) {
			// this resets and recreates the image
			bitmap_pebble = null;
			process_weather();
		}
		else if (mode == 4) {
			bitmap_pebble = null;
			process_ringer();
		}
		else if (mode == 5) {
			bitmap_pebble = null;
			process_wifi();
		}
		else if (mode == 6) {
			bitmap_pebble = null;
			process_signal_strength();
		}
		// External image
		else if (mode == 2) {
			set_ext_image(false);
		}
		// Plugin-loaded image
		else if (mode == 3) {
			set_ext_image(false);
		}
	}

	private void set_ext_image(boolean rescale) {
		if (mode == 2 && ext_image_master != null && ext_image_master_bmp == null)
			load_ext_bitmap_from_bytes();
		// scale down image
		if (ext_image_master_bmp != null) {
			// A size the user has already set is kept unless a rescale is asked for. ratio is
			// recomputed only when the size is replaced.
			if (rescale || h == 0 || w == 0) {
				h = ext_h;
				w = ext_w;
				ratio = h / w;
			}
			bitmap_pebble = Bitmap.createScaledBitmap(ext_image_master_bmp, (int) w, (int) h, true);
			dump_bitmap_info(log_tag, "bitmap_pebble", bitmap_pebble);

			bitmap_pebble = convert_to_1_bit(bitmap_pebble, false);
			dump_bitmap_info(log_tag, "bitmap_pebble2", bitmap_pebble);

			// set these flags
			image_needs_updating = true;
			// Nulling the packed data forces get_message_chunks to repack from the new bitmap.
			pebble_image_data = null;
		}
	}

	public static Picture get_svg(int resource_id) throws SVGParseException {
		// Rendered pictures are cached by resource id, up to 35, and shared between all images
		// that use them.
		Picture p = svg_cache.get(resource_id);
		// look for the image in cache
		if (p == null) {
			// if not found, load from resources
			SVG svg;
			svg = SVG.getFromResource(App.appContext, resource_id);
			p = svg.renderToPicture();
			svg_cache.put(resource_id, p);
		}
		return p;
	}

	public void set_static_image(int i, boolean rescale, boolean flip_flip) {
		// With a zero id nothing is drawn, but the index is still recorded and any external master
		// is dropped.
		if (C.STATIC_SVG_IMAGES[i] != 0) { // zero ID means no image
			try {
				Picture p = get_svg(C.STATIC_SVG_IMAGES[i]);
				// retain height and width if already set
				Dimens d = scale_down_master(p.getHeight(), p.getWidth());
				if (h == 0 || w == 0 || rescale) {
					h = d.height;
					w = d.width;
				}
				// ratio always follows the SVG's natural proportions, even when the existing h and
				// w are kept.
				ratio = d.height / d.width;
				// set up actual bitmap
				load_image(p, flip_flip);
			} catch (SVGParseException e) {
				App.exception(log_tag, e);
				// On failure the previous static_image_id is left unchanged.
				return;
			} catch (OutOfMemoryError e) {
				Status.update_status(R.string.out_of_memory_loading_image);
				App.exception(log_tag, e);
				return;
			}
		}
		static_image_id = i;
		ext_image_master = null;
	}

	public static Bitmap get_svg_bitmap_scaled(Picture picture, float width, float height) {
		Bitmap bmp;
		bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		float xw = width / picture.getWidth();
		float xh = height / picture.getHeight();
		// The x and y scales are separate, so the picture stretches to any w and h without keeping
		// its ratio.
		canvas.scale(xw, xh);
		// The background is filled with white after scaling, so the whole bitmap is covered.
		canvas.drawRGB(255, 255, 255); // solid white background
		canvas.drawPicture(picture);
		return bmp;
	}

	private void load_image(Picture picture, boolean flip_flip) {
		App.log(log_tag, "load_image svg h = " + h + " w = " + w);
		this.bitmap_pebble = get_svg_bitmap_scaled(picture, this.w, this.h);
		load_image_post_proc(flip_flip);
	}

	public void load_image(Bitmap bitmap) {
		App.log(log_tag, "load_image bmp h = " + h + " w = " + w);
		bitmap_pebble = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
		load_image_post_proc(false);
	}

	private void load_image_post_proc(boolean flip_flip) {
		// greyscale and rotate, then convert to 1 bit
		this.bitmap_pebble = convert_to_mono_rotate(bitmap_pebble, true);
		this.bitmap_pebble = convert_to_1_bit(bitmap_pebble, flip_flip);

		dump_bitmap_info(log_tag, "bitmap_pebble3", bitmap_pebble);
		// set these flags
		this.image_needs_updating = true;
		pebble_image_data = null;
	}

	public void process_weather() {
		if (mode == 1) { // only do this if there is a weather image
			Weather weather = (Weather) Data.dynamic_types.get(4);
			if (weather.current.icon_id != this.static_image_id || this.bitmap_pebble == null) { // must also check if not created yet...
				int id = 0;
				// scan for correct image ID to set
				for (int i = 0; i < C.STATIC_SVG_IMAGES.length; i++) {
					if (C.STATIC_SVG_IMAGES[i] == weather.current.icon_id) {
						id = i;
						break;
					}
				}
				if (id != static_image_id || this.bitmap_pebble == null) { // skip if already showing this image
					set_static_image(id, false, false);
				}
			}
		}
	}

	public void process_ringer() {
		if (mode == 4) { // only do this if there is a ringer image
			PhoneState state = (PhoneState) Data.dynamic_types.get(0);
			int new_ringer_image_id = state.get_ringer_image();

			// If the image id is not listed, index 0 is used.
			int id = 0;
			// scan for correct image ID to set
			for (int i = 0; i < C.STATIC_SVG_IMAGES.length; i++) {
				if (C.STATIC_SVG_IMAGES[i] == new_ringer_image_id) {
					id = i;
					break;
				}
			}
			if (id != static_image_id || this.bitmap_pebble == null) { // skip if already showing this image
				set_static_image(id, false, true);
			}
		}
	}

	public void process_wifi() {		
		if (mode == 5) { // only do this if there is a wifi image
			PhoneState state = (PhoneState) Data.dynamic_types.get(0);
			int new_wifi_image_id = state.get_wifi_image();

			int id = 0;
			// scan for correct image ID to set
			for (int i = 0; i < C.STATIC_SVG_IMAGES.length; i++) {
				if (C.STATIC_SVG_IMAGES[i] == new_wifi_image_id) {
					id = i;
					break;
				}
			}
			if (id != static_image_id || this.bitmap_pebble == null) { // skip if already showing this image
				set_static_image(id, false, true);
			}
		}
	}

	public void process_signal_strength() {
		if (mode == 6) { // only do this if there is a signal strength image
			PhoneState state = (PhoneState) Data.dynamic_types.get(0);
			int new_signal_strength_id = state.get_signal_strength_image();

			int id = 0;
			// scan for correct image ID to set
			for (int i = 0; i < C.STATIC_SVG_IMAGES.length; i++) {
				if (C.STATIC_SVG_IMAGES[i] == new_signal_strength_id) {
					id = i;
					break;
				}
			}
			if (id != static_image_id || this.bitmap_pebble == null) { // skip if already showing this image
				set_static_image(id, false, true);
			}
		}

	}

	public void process_plugin(LayerText layer) {
		if (mode == 3) { // only do this if there is a plugin image
			// get hold of plugin object:
			Plugin plug = PluginManager.get_plugin(layer.plugin_uid);
			if (plug instanceof PluginImage) {
				PluginImage pimg = (PluginImage)plug;
				load_plugin_bitmap(pimg.source_image);
			}
		}

	}

	/**
	 * Brings dynamic images up to date before returning. Each process_ method returns at once
	 * unless mode matches.
	 */
	public Bitmap get_bitmap() {
		// check to see if we need to change or update image:
		process_weather();
		process_ringer();
		process_wifi();
		process_signal_strength();
		return bitmap_pebble;
	}

	private void generate_pebble_bitmap() {
		App.log(log_tag, "generate_pebble_bitmap");
		if (bitmap_pebble != null) {
			// Rows are padded to a multiple of 4 bytes. For example, w = 30 needs 4 bytes and
			// stays 4, while w = 33 needs 5 bytes and is padded to 8.
			int width_bytes = (int) (w / 8);
			if (w % 8 > 0)
				width_bytes++;
			App.log(log_tag, "width_bytes = " + width_bytes);
			this.row_size_bytes = width_bytes;
			// pad rows out to a multiple of 4 bytes
			while (row_size_bytes % 4 > 0)
				row_size_bytes++;
			App.log(log_tag, "row_size_bytes = " + this.row_size_bytes);
			int i = 0;
			int b;
			int total_bytes = (int) (row_size_bytes * h);
			App.log(log_tag, "total_bytes = " + total_bytes);
			pebble_image_data = new byte[total_bytes];
			for (int y = 0; y < h; y++) {
				int base_index = y * row_size_bytes;
				i = 0;
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < w; x++) {
					b = bitmap_pebble.getPixel(x, y);
					// convert_to_1_bit writes only pure black or pure white, so one bit of any
					// channel is enough; white gives 1.
					b = (b & 0x80) >> 7; // take bit 7 of the blue byte and move
											// to LSB position
					sb.append(b);
					if (b == 1) {
						int index_to_set = base_index + (i / 8);
						// Pixels are packed least significant bit first: pixel i of a row goes to
						// bit i % 8 of byte i / 8.
						pebble_image_data[index_to_set] |= 1 << (i % 8);
					}
					i++;
				}
				App.log(log_tag, y + ": " + sb.toString());
			}
		} else {
			App.log(log_tag, "bitmap_pebble null; aborting");
		}
	}

	public void dump_image_ascii() {
		App.log(log_tag, "dump_image_ascii (pebble 1-bit packed)");
		int i = 0, r = 0;

		StringBuilder sb = new StringBuilder();
		for (byte b : pebble_image_data) {
			if (i >= row_size_bytes) {
				i = 0;
				App.log(log_tag, r + ": " + sb.toString());
				sb = new StringBuilder();
				r++;
			}
			sb.append("" + b + ",");
			i++;
		}
	}

	private Bitmap convert_to_mono_rotate(Bitmap source, boolean do_rotate) {
		int bh = source.getHeight();
		int bw = source.getWidth();
		Bitmap bmpMonochrome;
		// bmpMonochrome will be drawn from source bitmap with a ColorMatrix
		// filter
		bmpMonochrome = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmpMonochrome);
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(ma));

		// Rotation is about the bitmap centre onto a canvas of the same size, so corners that go
		// past the edges are clipped.
		if (do_rotate && rotate > 0) {
			App.log(log_tag, "rotate " + rotate + " / " + C.ROTATE_DEGREES[rotate]);
			Matrix matrix = new Matrix();
			matrix.setRotate(C.ROTATE_DEGREES[rotate], bw / 2, bh / 2);
			canvas.drawBitmap(source, matrix, paint);
		} else {
			canvas.drawBitmap(source, 0, 0, paint);
		}
		dump_bitmap_info(log_tag, "bmpMonochrome", bmpMonochrome);
		return bmpMonochrome;
	}

	private Bitmap convert_to_1_bit(Bitmap bmpMonochrome, boolean flip_flip) {
		int bh = bmpMonochrome.getHeight();
		int bw = bmpMonochrome.getWidth();

		// conversion to 1-bit from RGB565
		// check against thresh to convert to black / white
		int[][] pixels = new int[bh][bw];
		// load in greyscale from RGB565
		for (int y = 0; y < bh; y++) {
			for (int x = 0; x < bw; x++) {
				int pixel = bmpMonochrome.getPixel(x, y);
				// The red channel stands for the grey level because the source is desaturated.
				int p = pixel >> 16 & 0xff; // take red byte... should be same as others for greyscale
				pixels[y][x] = p; 
			}
		}

		// do the actual dithering:
		for (int y = 0; y < bh; y++) {
			for (int x = 0; x < bw; x++) {
				int old_pixel = pixels[y][x];
				if (old_pixel >= mono_thresh)
					pixels[y][x] = 0xff;
				else
					pixels[y][x] = 0x0;

				if (dither_mode == 0) {
					// nothing to do - we have already set B/W
				} else if (dither_mode == 1) {
					// Floyd-Steinberg: distribute error accordingly:
					float quant_error = old_pixel - pixels[y][x];
					if (x < bw - 1)
						pixels[y][x + 1] += ((float) 7 / (float) 16) * quant_error;
					if (x > 0 && y < bh - 1)
						pixels[y + 1][x - 1] += ((float) 3 / (float) 16) * quant_error;
					if (y < bh - 1)
						pixels[y + 1][x] += ((float) 5 / (float) 16) * quant_error;
					if (x < bw - 1 && y < bh - 1)
						pixels[y + 1][x + 1] += ((float) 1 / (float) 16) * quant_error;
				} else if (dither_mode == 2) {
					// distribute error accordingly:
					float quant_error = (old_pixel - pixels[y][x]) / 8.0F;
					if (x < bw - 1)
						pixels[y][x + 1] += quant_error;
					if (x < bw - 2)
						pixels[y][x + 2] += quant_error;
					if (x > 0 && y < bh - 1)
						pixels[y + 1][x - 1] += quant_error;
					if (y < bh - 1)
						pixels[y + 1][x] += quant_error;
					if (x < bw - 1 && y < bh - 1)
						pixels[y + 1][x + 1] += quant_error;
					if (y < bh - 2)
						pixels[y + 2][x] += quant_error;
				}
			}
		}

		// now write to destination image
		boolean flip_use = flip; // flip_flip inverts the flip setting
		if (flip_flip)
			if (flip_use)
				flip_use = false;
			else
				flip_use = true;

		for (int y = 0; y < bh; y++) {
			for (int x = 0; x < bw; x++) {
				// Pixels here are already 0 or 255, so with a threshold from 1 to 255 this only
				// maps them to black and white.
				if (pixels[y][x] >= mono_thresh) {
					int val = 0xffffffff;
					if (flip_use)
						val = 0xff000000;
					bmpMonochrome.setPixel(x, y, val);
				} else {
					int val = 0xff000000;
					if (flip_use)
						val = 0xffffffff;
					bmpMonochrome.setPixel(x, y, val);
				}
			}
		}
		return bmpMonochrome;
	}

	// helper to convert values down to byte for Pebble
	private static byte convert_to_byte(short in) {
		return (byte) (in & 0xFF);
	}

	/**
	 * clone is shallow, so the copy shares pixel arrays and bitmaps with the original.
	 */
	public Image copy() {
		Image image = null;
		try {
			image = (Image) this.clone();
		} catch (CloneNotSupportedException e) {
			App.exception(log_tag, e);
		}
		return image;
	}

}
