package com.zalvetec.sgonline;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/** Swaps one of the system's default typefaces for a font from the app's assets. */
public final class TypefaceUtil {

    private TypefaceUtil() {}

    /**
     * Replaces the static {@link Typeface} field named {@code defaultFontName} (e.g. "SERIF") with the
     * font at {@code assetPath}, so every view that asks for that family gets the app font. A missing
     * asset or a field the runtime will not let us set leaves the system font in place.
     */
    public static void overrideFont(Context context, String defaultFontName, String assetPath) {
        if (context == null) return;
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(defaultFontName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            Log.w("TypefaceUtil", "font " + assetPath + " not applied", e);
        }
    }
}
