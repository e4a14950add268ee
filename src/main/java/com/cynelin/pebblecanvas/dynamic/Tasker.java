package com.cynelin.pebblecanvas.dynamic;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Database;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Dynamic values set by Tasker or Locale (TaskerReceiver, EditActivity): named string items. A
 * layer shows the item named by its tasker_name.
 */
public class Tasker extends Dynamic
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String MASK_VALUE = "%V";
   private static final String MASK_NAME = "%N";

   // items by name, in name order for the editor's list
   private TreeMap<String, TaskerItem> items;

   public static class TaskerItem
   {
      public String name;
      public String value;

      @Override
      public String toString()
      {
         return name;
      }
   }

   // - ctor ----------------------------------------------------------------------------------------------------------

   public Tasker()
   {
      items = new TreeMap<String, TaskerItem>(Database.loadTaskerItems());
   }

   // - items -----------------------------------------------------------------

   public Collection<TaskerItem> get_tasker_items()
   {
      return items.values();
   }

   /**
    * Replaces the item with the same name, or adds it, and saves it to the database.
    */
   public void insert_update(TaskerItem ti)
   {
      items.put(ti.name, ti);

      Background.save_tasker_item_to_db(ti);
   }

   // - get format descriptions/masks -----------------------------------------

   @Override
   public String getDefaultFormatString(LayerText layer)
   {
      return MASK_VALUE;
   }

   @Override
   public ArrayList<FormatMask> getFormatMasks(LayerText layer)
   {
      ArrayList<FormatMask> ret = new ArrayList<FormatMask>();

      FormatMask fm = new FormatMask();
      fm.mask = MASK_VALUE;
      fm.desc = App.appContext.getString(R.string.tasker_value);
      ret.add(fm);

      FormatMask fm1 = new FormatMask();
      fm1.mask = MASK_NAME;
      fm1.desc = App.appContext.getString(R.string.tasker_item);
      ret.add(fm1);

      return ret;
   }

   // - expand format string masks --------------------------------------------

   /**
    * An unknown item gives empty text. The value goes in last, so its text is not read as masks.
    */
   @Override
   public String getValueString(LayerText layer, String override_mask)
   {
      String mask = override_mask;

      if (mask == null)
      {
         mask = layer.dynamic_format;
      }

      TaskerItem ti = null;

      if (layer.tasker_name != null)
      {
         ti = items.get(layer.tasker_name);
      }

      String name = "";
      String value = "";

      if (ti != null)
      {
         name = ti.name;
         value = ti.value;
      }

      if (mask.contains(MASK_NAME))
      {
         mask = mask.replace(MASK_NAME, name);
      }

      if (mask.contains(MASK_VALUE))
      {
         mask = mask.replace(MASK_VALUE, value);
      }

      return mask;
   }
}
