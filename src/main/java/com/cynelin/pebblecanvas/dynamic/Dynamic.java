package com.cynelin.pebblecanvas.dynamic;

import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.util.FormatMask;

/**
 * Base class for the dynamic value types. toString returns desc, so the type shows by its
 * description.
 */
public abstract class Dynamic implements FormatMask.Interface
{
   public String desc;        // description of this dynamic value type

   public int key;            // ID of this dynamic type

   @Override
   public String toString()
   {
      return this.desc;
   }

   // - get default format string ---------------------------------------------

   public abstract String getDefaultFormatString(LayerText layer);
}
