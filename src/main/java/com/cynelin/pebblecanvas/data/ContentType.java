/*
 * Builds a text layer's content string according to this type's key: 0 gives time and date, 1
 * static text, 2 a countdown, 3 dynamic data, and any other key an empty string.
 */
package com.cynelin.pebblecanvas.data;

@SuppressWarnings("UnusedDeclaration")
public class ContentType {
    public int key;
    public String desc;

    @Override
    public String toString() {
        return desc;
    }
    

    public String getContentString(LayerText tl) {
        return getContentString(tl, null);
    }
        
    /**
     * A non-null override_format replaces the layer's own format or static text. Time and
     * countdown formats are cleaned to 25 characters and every result is limited to 40.
     */
    public String getContentString(LayerText tl, String override_format) {
        String retd;
        switch (key) {
            case 0: // time and date
                String rett = Data.timedate.getValueString(tl, LayerText.clean_string(override_format == null ? tl.time_format : override_format, 25));
                rett = LayerText.limit_string_length(rett, 40);
                retd = rett;
                break;
            case 1: // static text
                retd = LayerText.clean_string((override_format == null ? tl.static_text : override_format), 40);
                break;
            case 2: // countdown
                String retc = Data.countdown.getValueString(tl, LayerText.clean_string(override_format == null ? tl.countdown_format : override_format, 25));
                retc = LayerText.limit_string_length(retc, 40);
                retd = retc;
                break;
            case 3: // dynamic content
                // A dynamic_content index at or past the end of Data.dynamic_types gives an empty
                // string instead of a failed get.
                if (tl.dynamic_content>=Data.dynamic_types.size()) {
                    retd="";
                } else {
                    retd = Data.dynamic_types.get(tl.dynamic_content).getValueString(tl, (override_format == null ? tl.dynamic_format : override_format));
                    // Conditionals are resolved first, then maths, then the text is cleaned and
                    // cut to 40 characters; the dynamic format itself is passed through uncleaned.
                    retd = LayerText.clean_string(LayerText.process_maths(LayerText.process_conditionals(retd)), 40);
                }
                break;
            default:
                retd="";
                break;
        }
        return retd;
    }

}
