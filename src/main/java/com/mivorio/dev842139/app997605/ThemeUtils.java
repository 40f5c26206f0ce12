package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the colours of the audio screens' player controls. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource (e.g. a theme) that the theme attribute points at, or 0 when it is not set. */
	static int getThemeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the theme laid over its own. */
	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, in which the controls are drawn. */
	static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed to the theme's disabled alpha: the look of a control that is off. */
	static int getSecondaryColor(Context context, int color) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// 0.5 when the theme has no disabledAlpha, e.g. alpha 255 becomes round(127.5) = 128.
		final float alpha = a.getFloat(0, 0.5f);
		// The array must not be used after recycle.
		a.recycle();
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	/** The colour the theme attribute holds (the default colour of a colour list). */
	static int getAttrColor(Context context, int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Black when the attribute is unset. For a colour list, its default colour is used.
		final int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}
}
