/*
 * Replaces one of Typeface's static default fields through reflection with a font loaded from the
 * app's assets. Any failure, such as a missing asset or an unknown field name, is caught and only
 * logged.
 */
package com.zalronix.dots_driver.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    // Replaces one of Typeface's static default fields with a font loaded from assets
    public static void overrideFont(final Context context, final String staticTypefaceFieldName,
                                    final String fontAssetName) {
        try {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);

            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // The field is not public, so access must be opened first. The null target works
            // because the field is static.
            staticField.setAccessible(true);
            staticField.set(null, regular);

        } catch (Exception e) {
            Log.e("TypefaceUtil", "Cannot set custom font " + fontAssetName + " instead of " + staticTypefaceFieldName);
        }
    }
}
