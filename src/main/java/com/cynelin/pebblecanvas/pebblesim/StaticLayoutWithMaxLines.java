package com.cynelin.pebblecanvas.pebblesim;

import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils.TruncateAt;

/**
 * A StaticLayout cut to at most maxLines lines, the last one ellipsised.
 */
public class StaticLayoutWithMaxLines {

	public static StaticLayout create(CharSequence source, int bufstart, int bufend, TextPaint paint,
			int outerwidth, Alignment align, float spacingmult, float spacingadd, boolean includepad,
			TruncateAt ellipsize, int ellipsizedWidth, int maxLines) {
		return StaticLayout.Builder.obtain(source, bufstart, bufend, paint, outerwidth)
				.setAlignment(align)
				.setLineSpacing(spacingadd, spacingmult)
				.setIncludePad(includepad)
				.setEllipsize(ellipsize)
				.setEllipsizedWidth(ellipsizedWidth)
				.setMaxLines(maxLines)
				.build();
	}
}
