/*
 * Turns a Screen definition into the simulator's PebbleSimScreen and carries layer selection and
 * edits back from the simulator. process_screen walks def_screen.defs: the first entry supplies
 * only the background colour, and each later entry fills the sim layer one index lower, reusing
 * the previous pass's layer object when its class still fits and trimming any surplus.
 * set_sim_callbacks has to run before set_screen or set_selected_layer, which call into sim. Sim
 * events pass through this bridge, which adds one to each index before handing it upstream, and a
 * layer change also writes the sim's defined geometry back into the LayerText.
 */
package com.cynelin.pebblecanvas.ui;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Font;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.service.Communicate;

/*
* A class which bridges the gap between a Screen object and a PebbleSim. It manages the creation of the PebbleSimScreen.
* */

public class PebbleSimBridge implements PebbleSim.PebbleSimCallbacks
{
    private static final String logTag = PebbleSimBridge.class.getSimpleName();
    private PebbleSim sim;
    /**
     * Upstream listener that receives layer indices in defs numbering, which is the sim numbering
     * plus one.
     */
    private PebbleSim.PebbleSimCallbacks callbacks;
    /**
     * Kept across passes so layer objects of a matching class are mutated in place rather than
     * rebuilt; created on the first pass that has a definition.
     */
    private PebbleSim.PebbleSimScreen sim_screen;
    /**
     * Definition list whose index 0 is the background entry, so sim layer i corresponds to defs[i
     * + 1].
     */
    private Screen def_screen;

    /**
     * Registers this bridge, not _callbacks, as the sim's listener so every sim event gets the
     * index shift below before going upstream, then requests a redraw.
     */
    public void set_sim_callbacks(PebbleSim.PebbleSimCallbacks _callbacks, PebbleSim _sim)
    {
        sim = _sim;
        callbacks = _callbacks;
        sim.set_callbacks(this);
        sim.invalidate();
    }

    /**
     * Rebuilds sim_screen from the new definition with no forced animation mode (-1) and hands it
     * to the sim; a rejected screen is logged through App.exception and not rethrown.
     */
    public void set_screen(Screen s)
    {
        def_screen = s;
        process_screen( -1);
        try
        {
            sim.set_screen(sim_screen);
        } catch (PebbleSim.PebbleSimInvalidScreenException e)
        {
            App.exception(logTag, e);
        }
    }

    public void set_selected_layer(int layer)
    {
        // Converts defs numbering to sim numbering: defs layer 3 becomes sim layer 2, and 0, the
        // background entry, becomes PebbleSim.LAYER_BACKGROUND instead of -1.
        int layer_to_set = layer - 1;
        if(layer == 0)
        {
            layer_to_set = PebbleSim.LAYER_BACKGROUND;
        }
        try
        {
            sim.set_selected_layer(layer_to_set);
        } catch (PebbleSim.PebbleSimInvalidArgumentException e)
        {
            App.exception(logTag, e);
        }
    }

    /**
     * Does nothing while no definition is set. force_animate is only compared with
     * FORCE_ANIMATE_FORCE_NO_ANIMATION, which stops layers from starting animations; any other
     * value lets a layer with a nonzero animate setting animate. Every entry after the first must
     * be a LayerText, since it is cast without a check.
     */
    private void process_screen(int force_animate)
    {
        long start = System.currentTimeMillis();
        boolean bg = true;
        if (def_screen != null)
        {
            if (sim_screen == null)
            {
                sim_screen = new PebbleSim.PebbleSimScreen();
            }
            int layer_index = 0;
            // Captured before the loop, so only slots that existed on entry are candidates for
            // reuse; layers appended during this pass lie past this count.
            int sim_layers_size = sim_screen.layers.size();

            for (Layer l : def_screen.defs)
            {
                if(bg)
                {
                    //background
                    sim_screen.background_colour = l.background_colour;
                    bg = false;
                }
                else
                {
                    //true layer
                    LayerText lt = (LayerText) l;

                    // The object left in this slot by the previous pass; it is reused only if its
                    // class matches the new kind, so a text layer whose content changes to 4 gets
                    // a fresh bitmap layer.
                    PebbleSim.PebbleSimLayer layer_existing = null;
                    if (layer_index < sim_layers_size)
                    {
                        layer_existing = sim_screen.layers.get(layer_index);
                    }

                    PebbleSim.PebbleSimLayer layer_new = null;

                    // The inverter flag wins over content. Content up to 3 becomes a text layer, 4
                    // a bitmap layer and 5 an analogue layer. Any other value produces a hidden
                    // sim layer.
                    if (lt.inverter)
                    {
                        PebbleSim.PebbleSimInverterLayer inverterlayer;
                        if (layer_existing instanceof PebbleSim.PebbleSimInverterLayer)
                        {
                            inverterlayer = (PebbleSim.PebbleSimInverterLayer) layer_existing;
                        } else
                        {
                            inverterlayer = new PebbleSim.PebbleSimInverterLayer();
                        }
                        layer_new = inverterlayer;
                    } else if (lt.content <= 3)
                    {
                        PebbleSim.PebbleSimTextLayer textlayer;
                        if (layer_existing instanceof PebbleSim.PebbleSimTextLayer)
                        {
                            textlayer = (PebbleSim.PebbleSimTextLayer) layer_existing;
                        } else
                        {
                            textlayer = new PebbleSim.PebbleSimTextLayer();
                        }
                        textlayer.align = lt.align;
                        // The font comes from Data.fonts at the layer's font index; text size is
                        // the font's base size times size_factor, e.g. size 20 with factor 1.5
                        // gives 30.
                        Font f = Data.fonts.get(lt.font);
                        textlayer.typeface = f.getTypeFace();
                        textlayer.text_colour = lt.text_colour;
                        textlayer.text_size = f.size;
                        textlayer.text_size *= f.size_factor;
                        textlayer.text_font_top_margin = f.top_margin;
                        textlayer.text_line_spacing = f.line_gap;
                        textlayer.text_scale_x = f.scale_x_factor;
                        textlayer.fakebold = f.fakeBold;
                        textlayer.wrap = lt.wrap;
                        // The text is produced by the content type at index lt.content of
                        // Data.content_types, given the whole layer definition.
                        textlayer.text = Data.content_types.get(lt.content).getContentString(lt);
                        textlayer.text = textlayer.text.replace('`', ',');   //replace non-standard comma
                        // subset is used as a regular expression, and every match is stripped from
                        // the text before drawing.
                        if (f.subset != null)
                        {
                            textlayer.text = textlayer.text.replaceAll(f.subset,"");
                        }
                        layer_new = textlayer;

                    } else if (lt.content == 4)
                    {
                        PebbleSim.PebbleSimBitmapLayer imagelayer;
                        if (layer_existing instanceof PebbleSim.PebbleSimBitmapLayer)
                        {
                            imagelayer = (PebbleSim.PebbleSimBitmapLayer) layer_existing;
                        } else
                        {
                            imagelayer = new PebbleSim.PebbleSimBitmapLayer();
                        }
                        imagelayer.galign = lt.align_image;
                        imagelayer.image_height = lt.image.h;
                        imagelayer.image_width = lt.image.w;
                        imagelayer.comp_mode = lt.image.comp_mode;
                        imagelayer.set_bitmap(lt.image.get_bitmap());
                        layer_new = imagelayer;
                    } else if (lt.content == 5)
                    {
                        PebbleSim.PebbleSimAnalogueLayer analoguelayer;
                        if (layer_existing instanceof PebbleSim.PebbleSimAnalogueLayer)
                        {
                            analoguelayer = (PebbleSim.PebbleSimAnalogueLayer) layer_existing;
                        } else
                        {
                            analoguelayer = new PebbleSim.PebbleSimAnalogueLayer();
                        }
                        analoguelayer.analogue_hour_width = lt.analogue_hour_width;
                        analoguelayer.analogue_min_width = lt.analogue_min_width;
                        analoguelayer.analogue_sec_width = lt.analogue_sec_width;
                        analoguelayer.foreground_colour = lt.text_colour; //set analogue foreground as text colour
                        layer_new = analoguelayer;
                    }

                    if (layer_new != null)   //it's possible the defined layer will not be a recognised type
                    {
                        if (lt.inverter)
                        {
                            //if the layer is an inverter layer, make sure the background doesn't mask the target
                            layer_new.background_colour = 0;
                        } else
                        {
                            layer_new.background_colour = lt.background_colour;
                        }
                        // Geometry is written twice: the plain fields may later be reshaped by
                        // process_dynamic_size or animation, while the defined_ copies keep the
                        // definition's rectangle, which layer_changed_callback copies back.
                        layer_new.height = lt.height;
                        layer_new.defined_height = lt.height;
                        layer_new.pos_x = lt.pos_x;
                        layer_new.defined_pos_x = lt.pos_x;
                        layer_new.pos_y = lt.pos_y;
                        layer_new.defined_pos_y = lt.pos_y;
                        boolean connection_hide = false;
                        // layer_type 3 shows only while a Pebble is connected and 4 only while
                        // none is; other types ignore connection state.
                        if(lt.layer_type == 3 && !Communicate.is_pebble_connected)
                        {
                            connection_hide = true;
                        }
                        else if(lt.layer_type == 4 && Communicate.is_pebble_connected)
                        {
                            connection_hide = true;
                        }
                        layer_new.visible = lt.active && !connection_hide;
                        layer_new.width = lt.width;
                        layer_new.defined_width = lt.width;
                        layer_new.use_defined_positions = true;     //use getDefinedPos variants
                        // Runs after the plain fields are set and overwrites them again from lt,
                        // leaving the defined_ values as the untouched rectangle.
                        if (lt.dyn_bottom || lt.dyn_top || lt.dyn_left || lt.dyn_right)
                        {
                            process_dynamic_size(lt, layer_new);
                        }
                        if (lt.animate != 0 && force_animate != PebbleSim.FORCE_ANIMATE_FORCE_NO_ANIMATION)     //don't animate if we're going to display content_only
                        {
                            layer_new.animate(lt.animate, lt.animate_duration_ms, sim);
                        }

                        // An existing slot is overwritten only when the object changed, because a
                        // reused object was already updated in place; slots beyond the old size
                        // are appended in order.
                        if (layer_index < sim_layers_size)
                        {
                            if (layer_existing != layer_new)   //replace the layer if necessary
                            {
                                sim_screen.layers.set(layer_index, layer_new);
                            }
                        } else
                        {
                            sim_screen.layers.add(layer_new);   //add a new layer
                        }
                    } else
                    {
                        // A hidden layer holds the slot, so sim layer n-1 stays defs[n].
                        PebbleSim.PebbleSimLayer hidden = new PebbleSim.PebbleSimInverterLayer();
                        if (layer_index < sim_layers_size) sim_screen.layers.set(layer_index, hidden);
                        else sim_screen.layers.add(hidden);
                    }
                    layer_index++;
                }
            }
            // Drops layers left from a longer earlier pass, e.g. 5 old sim layers and 3 defs after
            // the background leave indices 3 and 4 to remove.
            while (layer_index < sim_screen.layers.size())
            {
                sim_screen.layers.remove(layer_index);      //remove unwanted layers
            }
            long end = System.currentTimeMillis();
            long elapsed = end - start;
            App.log(logTag, "::process_screen " + elapsed);
        }
    }

    /**
     * Inverse of the shift in set_selected_layer for ordinary layers: sim layer 2 is reported
     * upstream as defs layer 3.
     */
    @Override
    public void layer_selected_callback(int layer)
    {
        if(callbacks != null)
        {
            //the source has referenced index 0 as the background, the dest (sim) does not (does not have this in its array).
            callbacks.layer_selected_callback(layer + 1);
        }
    }

    /**
     * Copies the sim's defined_ rectangle back into the matching LayerText, casting each value to
     * int, then forwards the shifted index. An index past either list throws
     * IndexOutOfBoundsException, which is caught so the upstream listener is still notified.
     */
    @Override
    public void layer_changed_callback(int layer)
    {
        if(callbacks != null)
        {
            try
            {
                //update the defs layer with the new values
                Layer l = def_screen.defs.get(layer + 1);  //remember sim[0] corresponds to defs[1]
                PebbleSim.PebbleSimLayer sim_l = sim_screen.layers.get(layer);
                if(l instanceof LayerText)
                {
                    LayerText lt = (LayerText) l;
                    lt.pos_x = (int)sim_l.defined_pos_x;
                    lt.pos_y = (int)sim_l.defined_pos_y;
                    lt.height = (int)sim_l.defined_height;
                    lt.width = (int)sim_l.defined_width;
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                //possibly a background selected
            }
            //call up the chain
            callbacks.layer_changed_callback(layer + 1);
        }
    }


    /**
     * Because the object handed to the sim in set_screen is mutated in place, rebuilding and
     * invalidating is enough to show the current definition.
     */
    public void draw_screen()
    {
        process_screen(-1); //-1 = no force
        if(sim != null)
        {
            sim.invalidate();    //redraw
        }

    }

    /**
     * Always passes FORCE_ANIMATE_FORCE_NO_ANIMATION, so layers are refreshed without starting
     * their animations, whatever the argument.
     */
    public void draw_screen(boolean content_only)
    {
        process_screen(PebbleSim.FORCE_ANIMATE_FORCE_NO_ANIMATION); //-2 = disable animation
        if(sim != null)
        {
            sim.invalidate();    //redraw
        }

    }

    /**
     * Passes force_animate straight through; in process_screen only
     * FORCE_ANIMATE_FORCE_NO_ANIMATION changes behaviour.
     */
    public void draw_screen(int force_animate, boolean _content_only)
    {
        process_screen(force_animate);
        if(sim != null)
        {
            sim.invalidate();    //redraw
        }

    }

    /**
     * Moves the flagged edges toward a pivot by the factor from get_dynamic_size_perc. With one
     * flagged edge on an axis the pivot is the opposite edge; with both it is the centre. E.g.
     * pos_y 10, height 40, only dyn_top, factor 0.5: pivot 50, diff 40, top becomes 30 and height
     * 20.
     */
    static private void process_dynamic_size(LayerText tf, PebbleSim.PebbleSimLayer sim_layer)
    {
        //load the sim_layer with the layer co-ordinates and we will adjust the rect as necessary
        sim_layer.pos_x = tf.pos_x;
        sim_layer.pos_y = tf.pos_y;
        sim_layer.height = tf.height;
        sim_layer.width = tf.width;

        // The far edges are captured before any adjustment so that moving the top or left does not
        // shift them.
        int bot = (int)(sim_layer.pos_y + sim_layer.height);
        int right = (int)(sim_layer.pos_x + sim_layer.width);
        float perc = tf.get_dynamic_size_perc();

        if(tf.dyn_top || tf.dyn_bottom)
        {
            float pivot_y = 0f;
            if(tf.dyn_top && tf.dyn_bottom)
            {
                // Both edges move evenly about the centre: top 10, height 40, factor 0.5 give
                // pivot 30, top 20, bottom 40 and height 20.
                pivot_y = (sim_layer.pos_y + (sim_layer.height / 2.0f));
            }
            else
            {
                if(tf.dyn_top)
                {
                    pivot_y = (sim_layer.pos_y + sim_layer.height);
                }
                else
                {
                    if (tf.dyn_bottom)
                    {
                        pivot_y = sim_layer.pos_y;
                    }
                }
            }
            if(tf.dyn_top)
            {
                float diff = (pivot_y - sim_layer.pos_y);
                //this adjusts the top by a percentage of the distance to the pivot_y.
                sim_layer.pos_y = (int)(pivot_y - (diff * perc));
                App.log(logTag, "dyn_top diff = " + diff + " ret.y = " + sim_layer.pos_y);
            }
            if(tf.dyn_bottom)
            {
                float diff = (bot - pivot_y);
                //this adjusts the bottom by a percentage of the distance to the pivot_y.
                bot = (int)((diff * perc) + pivot_y);
                App.log(logTag, "dyn_bottom diff = " + diff + " bot = " + bot);
            }
            // Height is rebuilt from the possibly moved top and bottom; the int casts above drop
            // any fraction.
            sim_layer.height = bot - sim_layer.pos_y;
        }
        // Same scheme on the horizontal axis, with left and right in place of top and bottom.
        if(tf.dyn_left || tf.dyn_right)
        {
            float pivot_x = 0f;
            if(tf.dyn_left && tf.dyn_right)
            {
                pivot_x = (sim_layer.pos_x + (sim_layer.width / 2.0f));
            }
            else
            {
                if(tf.dyn_left)
                {
                    pivot_x = (sim_layer.pos_x + sim_layer.width);
                }
                else
                {
                    if(tf.dyn_right)
                    {
                        pivot_x = sim_layer.pos_x;
                    }
                }
            }
            if(tf.dyn_left)
            {
                float diff = (pivot_x - sim_layer.pos_x);
                //this adjusts the left by a percentage of the distance to the pivot_x.
                sim_layer.pos_x = (int)(pivot_x - (diff * perc));
                App.log(logTag, "dyn_left diff = " + diff + " ret.x = " + sim_layer.pos_x);
            }
            if(tf.dyn_right)
            {
                float diff = (right - pivot_x);
                //this adjusts the right by a percentage of the distance to the pivot_x.
                right = (int)((diff * perc) + pivot_x);
                App.log(logTag, "dyn_right diff = " + diff + " right = " + right);
            }
            sim_layer.width = right - sim_layer.pos_x;
        }
    }

}
