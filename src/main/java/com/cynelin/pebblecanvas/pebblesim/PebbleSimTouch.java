/*
 * Turns touches on the simulated screen into selecting, moving and resizing layers. On a down
 * touch, when drag-resize is allowed, it first tests the selected layer's resize handles and
 * otherwise picks a visible layer under the finger. It records the start point, the live layer and
 * a copy of it. Each move then works out the new position or size from that copy plus the finger's
 * offset, clamps it to the screen plus border, and notifies callbacks and redraws only on a real
 * change. Up or cancel ends the drag.
 */
package com.cynelin.pebblecanvas.pebblesim;

import android.view.MotionEvent;

public class PebbleSimTouch {
	/**
	 * Static, so every instance shares it; update_touch_info clears all three flags before setting
	 * at most one.
	 */
	private static TouchInfo touch_info = new TouchInfo();

	private static class TouchInfo {
		boolean resize_w, resize_h, resize_both;
	}

	private static final int DRAG_NONE = 0;
	private static final int DRAG_MOVE = 1;
	private static final int DRAG_RESIZE_H = 2;
	private static final int DRAG_RESIZE_W = 3;
	private static final int DRAG_RESIZE_BOTH = 4;
	/**
	 * Set on a down touch, read by every move, and reset to DRAG_NONE on up or cancel.
	 */
	private int drag_mode = DRAG_NONE;
	private int down_x_px;
	private int down_y_px;
	/**
	 * down_layer is edited in place during a drag, so down_layer_original keeps the start values
	 * that each move's offset is applied to, rather than offsets piling up.
	 */
	private PebbleSim.PebbleSimLayer down_layer, down_layer_original;

	/** Whether the specified point is inside the specified area.
	 */
	private static boolean inside(float x, float y, float l, float t, float r, float b) {
		// Edges count as inside.
		if (x < l) return false;
		if (x > r) return false;
		if (y < t) return false;
		if (y > b) return false;
		return true;
	}
	/** Whether the specified point is inside a square area centred on (s_x, s_y).
	 */
	private static boolean inside(float x, float y, float s_x, float s_y, float radius) {
		// For example, centre (100, 50) with radius 5 tests the box 95..105 by 45..55.
		return inside(x, y, s_x - radius, s_y - radius, s_x + radius, s_y + radius);
	}

	/** Works out which resize handle or layer the given touch coords hit.
	 */
	private void update_touch_info(int x_px, int y_px, PebbleSim sim) {
		touch_info.resize_both = false;
		touch_info.resize_h = false;
		touch_info.resize_w = false;

		if (sim.selected_layer != -1) {
			// Half the handle size, so the hit box is one handle size across.
			final float handle_touch_area_around_centre_px = sim.handle_size_px / 2.0f;

			PebbleSim.PebbleSimLayer layer = sim.screen.layers.get(sim.selected_layer);
			// The handles are tested in order bottom centre, right centre, bottom right, and the
			// first hit returns; on a tiny layer where boxes overlap, the earlier handle wins.
			float h_cent_x_px = layer.defined_layer_translated_x_px + (layer.defined_layer_translated_w_px / 2.0f);
			float w_cent_y_px = layer.defined_layer_translated_y_px + (layer.defined_layer_translated_h_px / 2.0f);

			// Bottom centre
			if (inside(x_px, y_px, h_cent_x_px, layer.defined_layer_translated_b_px, handle_touch_area_around_centre_px)) {
				touch_info.resize_h = true;
				return;
			}

			// Right centre
			if (inside(x_px, y_px, layer.defined_layer_translated_r_px, w_cent_y_px, handle_touch_area_around_centre_px)) {
				touch_info.resize_w = true;
				return;
			}

			// Bottom right
			if (inside(x_px, y_px, layer.defined_layer_translated_r_px, layer.defined_layer_translated_b_px, handle_touch_area_around_centre_px)) {
				touch_info.resize_both = true;
				return;
			}
		}

		/*
		 * No handle hit, so search for a layer.
		 */

		int new_selection = -1;
		PebbleSim.PebbleSimLayer lay;
		// Scans from the last index down, so where visible layers overlap the highest index is
		// picked.
		for (int i = sim.screen.layers.size() - 1; i >= 0; i--) {
			lay = sim.screen.layers.get(i);
			if (lay.visible) {
				if (inside(x_px, y_px, lay.defined_layer_translated_x_px, lay.defined_layer_translated_y_px, lay.defined_layer_translated_r_px, lay.defined_layer_translated_b_px)) {
					new_selection = i;
					break;
				}
			}
		}
		// A touch on empty space gives -1 and so clears the selection; callbacks and redraw happen
		// only when the selection really changes.
		if (new_selection != sim.selected_layer) {
			sim.selected_layer = new_selection;
			if (sim.callbacks != null) sim.callbacks.layer_selected_callback(sim.selected_layer);
			sim.invalidate();
		}
	}

	boolean onTouchEvent(MotionEvent event, PebbleSim sim) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// A further down touch during a drag is consumed and ignored.
			if (drag_mode != DRAG_NONE) {
				sim.log("onTouch drag_mode != DRAG_NONE return");
				return true;
			}
			down_x_px = (int) event.getX();
			down_y_px = (int) event.getY();
			if (sim.allow_drag_resize) {
				update_touch_info(down_x_px, down_y_px, sim);

				// Nothing selected leaves drag_mode at DRAG_NONE, so later moves change nothing.
				if (sim.selected_layer == -1) return true;

				if (touch_info.resize_both)
					drag_mode = DRAG_RESIZE_BOTH;
				else if (touch_info.resize_h)
					drag_mode = DRAG_RESIZE_H;
				else if (touch_info.resize_w)
					drag_mode = DRAG_RESIZE_W;
				else if (sim.selected_layer != -1) drag_mode = DRAG_MOVE;
				down_layer = sim.screen.layers.get(sim.selected_layer);
				down_layer_original = sim.screen.layers.get(sim.selected_layer).copy();
			}
			break;


		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Ends any drag, as does a gesture the system cancels; later moves do nothing until
			// the next down.
			drag_mode = DRAG_NONE;
			down_layer = null;
			down_layer_original = null;
			break;


		case MotionEvent.ACTION_MOVE:
			int x_px = (int) event.getX();
			try {
				int y_px = (int) event.getY();
				final int diffx_px = x_px - down_x_px;
				final int diffy_px = y_px - down_y_px;
				if (drag_mode == DRAG_MOVE) {
					int absdiffx_px = Math.abs(diffx_px);
					int absdiffy_px = Math.abs(diffy_px);

					// While the finger stays within drag_thresh_px on both axes the layer does not
					// move; past it, the full offset from the down point is used.
					if (absdiffx_px > PebbleSim.drag_thresh_px || absdiffy_px > PebbleSim.drag_thresh_px) {
						// The offset is added in screen pixels to the start position, then
						// rev_translate maps it back into layer coordinates.
						int translated_x = (int) sim.rev_translate_x(down_layer_original.defined_layer_translated_x_px + diffx_px);
						int translated_y = (int) sim.rev_translate_y(down_layer_original.defined_layer_translated_y_px + diffy_px);
						int r = (int) (translated_x + down_layer_original.defined_width);
						int b = (int) (translated_y + down_layer_original.defined_height);

						// Keep the layer within the screen plus border
						if (translated_x < 0 - sim.border_pixels) translated_x = (int) (0 - sim.border_pixels);
						if (translated_y < 0 - sim.border_pixels) translated_y = (int) (0 - sim.border_pixels);
						// The right and bottom checks run after the left and top ones, so a layer
						// too big for the area ends up aligned to the right or bottom limit.
						if (r > PebbleSim.PEBBLE_WIDTH + sim.border_pixels) translated_x = (int) (PebbleSim.PEBBLE_WIDTH + sim.border_pixels - down_layer_original.defined_width);
						if (b > PebbleSim.PEBBLE_HEIGHT + sim.border_pixels) translated_y = (int) (PebbleSim.PEBBLE_HEIGHT + sim.border_pixels - down_layer_original.defined_height);

						// Only a real position change fires the callback and redraw, so small
						// moves that round to the same spot cost nothing.
						if (down_layer.pos_x != translated_x || down_layer.pos_y != translated_y) {
							down_layer.defined_pos_x = translated_x;
							down_layer.defined_pos_y = translated_y;
							down_layer.pos_x = translated_x;
							down_layer.pos_y = translated_y;
							if (sim.callbacks != null) sim.callbacks.layer_changed_callback(sim.selected_layer);
							sim.invalidate();
						}
					}
				} else {
					boolean changed_size = false;
					if (drag_mode == DRAG_RESIZE_H || drag_mode == DRAG_RESIZE_BOTH) {

						int translated_y = (int) sim.rev_translate_y(y_px);
						// Height is the finger's y in layer coordinates minus the original top:
						// top 20 and finger at 70 gives 50.
						int newheight = (int) (translated_y - down_layer_original.defined_pos_y);
						if (translated_y > PebbleSim.PEBBLE_HEIGHT + sim.border_pixels) newheight = (int) (PebbleSim.PEBBLE_HEIGHT + sim.border_pixels - down_layer_original.defined_pos_y);
						// A finger above the top edge would give zero or less, so the height never
						// drops below 1.
						if (newheight < 1) newheight = 1;

						if (down_layer.defined_height != newheight) {
							down_layer.defined_height = newheight;
							down_layer.height = newheight;
							changed_size = true;
						}

					}
					if (drag_mode == DRAG_RESIZE_W || drag_mode == DRAG_RESIZE_BOTH) {

						int translated_x = (int) sim.rev_translate_x(x_px);
						// Width works the same way from the original left edge, and is capped at
						// the right limit and floored at 1.
						int newwidth = (int) (translated_x - down_layer_original.defined_pos_x);
						if (translated_x > PebbleSim.PEBBLE_WIDTH + sim.border_pixels) newwidth = (int) (PebbleSim.PEBBLE_WIDTH + sim.border_pixels - down_layer_original.defined_pos_x);
						if (newwidth < 1) newwidth = 1;

						if (down_layer.defined_width != newwidth) {
							down_layer.defined_width = newwidth;
							down_layer.width = newwidth;
							changed_size = true;
						}
					}

					if (changed_size) {
						if (sim.callbacks != null) sim.callbacks.layer_changed_callback(sim.selected_layer);
						sim.invalidate();
					}
				}
			} catch (java.lang.IndexOutOfBoundsException e) {
				return true;
			}

			break;


		default:
			// Other actions are not consumed, so the view can pass them on.
			return false;
		}
		return true;
	}
}
