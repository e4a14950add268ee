/*
 * Draws an analogue watch face's hour, minute and second hands onto an Android Canvas for one
 * PebbleSim layer. init stores the layer and simulator and flags the hand paths for rebuilding.
 * The next draw builds each path once from the layer's widths and height, scaled through
 * sim.resize_x. Every draw call then reads the current time, moves the origin to the layer's
 * centre and rotates the canvas for each hand before filling its path. A hand whose width is zero
 * or less gets no path and is not drawn.
 */
package com.cynelin.pebblecanvas.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.format.Time;

import com.cynelin.pebblecanvas.pebblesim.PebbleSim;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AnalogueView {

	/**
	 * Starts true and is set again by init, so the paths are rebuilt from the new layer's sizes on
	 * the next draw rather than inside init.
	 */
	private boolean needs_init = true;
	private boolean visible = true;

	private PebbleSim.PebbleSimAnalogueLayer layer;
	private PebbleSim sim;

	private Paint paint;

	private Path p_hour;
	private Path p_min;
	private Path p_sec;

	/**
	 * Shared by all instances; draw overwrites both on every call, so they hold no state between
	 * frames.
	 */
	private static Time time = new Time();
	private static Calendar calendar = GregorianCalendar.getInstance();

	private static final int TRIG_MAX_ANGLE = 360;

	public AnalogueView() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		p_hour = new Path();
		p_hour.setFillType(Path.FillType.WINDING);

		p_min = new Path();
		p_min.setFillType(Path.FillType.EVEN_ODD);

		p_sec = new Path();
		p_sec.setFillType(Path.FillType.EVEN_ODD);
	}

	public void init(PebbleSim.PebbleSimAnalogueLayer newLayer, PebbleSim newSim) {
		layer = newLayer;
		sim = newSim;
		needs_init = true;
	}

	/**
	 * Builds a tapered hand pointing straight up from the pivot: a base 2*w wide along y = 0 and a
	 * tip at y = -h whose half-width is sim.resize_x(2). Canvas y grows downward, so with no
	 * rotation the hand points at twelve o'clock.
	 */
	private void init_path(Path path, int w, int h) {
		path.moveTo(-w, 0);
		path.lineTo(w, 0);
		path.lineTo((int) sim.resize_x(2), -h);
		path.lineTo((int) sim.resize_x(-2), -h);
		path.close();
	}

	public void draw(Canvas canvas) {

		if (layer != null && visible) {
			// Paths are sized lazily here, once init has supplied both layer and sim.
			if (needs_init) {
				paint.setColor(layer.foreground_colour);

				p_hour.reset();
				if (layer.analogue_hour_width > 0) {
					// Hand lengths are fractions of the layer height: for a height of 168 px the
					// hour, minute and second hands reach 52, 67 and 84 px.
					init_path(p_hour, (int) sim.resize_x(layer.analogue_hour_width),
							(int) (layer.layer_translated_h_px / 3.2f));
				}

				p_min.reset();
				if (layer.analogue_min_width > 0) {
					init_path(p_min, (int) sim.resize_x(layer.analogue_min_width),
							(int) (layer.layer_translated_h_px / 2.5f));
				}

				p_sec.reset();
				if (layer.analogue_sec_width > 0) {
					init_path(p_sec, (int) sim.resize_x(layer.analogue_sec_width),
							(int) (layer.layer_translated_h_px / 2f));
				}

				needs_init = false;
			}

			time.setToNow();
			calendar.setTimeInMillis(time.toMillis(false));
			// Calendar.HOUR is the 12-hour field, running from 0 to 11.
			int hour = calendar.get(Calendar.HOUR);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);

			canvas.save();
			// Moves the origin to the layer's centre so each hand path, built around (0,0), pivots
			// there.
			canvas.translate(layer.layer_translated_x_px + (layer.layer_translated_w_px / 2f),
					layer.layer_translated_y_px + (layer.layer_translated_h_px / 2f));

			if (layer.analogue_hour_width > 0) {
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				// the hour hand turns in 72 steps: 6 per hour plus one for
				// every 10 minutes past the hour
				canvas.rotate(((hour % 12) * 6 + (min / 10)) * TRIG_MAX_ANGLE / (60 + (2 * 6)));
				canvas.drawPath(p_hour, paint);
				canvas.restore();
			}

			if (layer.analogue_min_width > 0) {
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				// Six degrees per minute, in whole degrees; 15 minutes gives 90.
				canvas.rotate(min * TRIG_MAX_ANGLE / 60);
				canvas.drawPath(p_min, paint);
				canvas.restore();
			}

			if (layer.analogue_sec_width > 0) {
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.rotate(sec * TRIG_MAX_ANGLE / 60);
				canvas.drawPath(p_sec, paint);
				canvas.restore();
			}

			// Undoes the centre translation made after the outer save.
			canvas.restore();
		}
	}
}
