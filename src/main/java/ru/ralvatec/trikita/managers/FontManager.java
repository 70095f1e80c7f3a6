package ru.ralvatec.trikita.managers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from assets once. The Helvetica asset is a copy of Liberation Sans Regular,
 * which has the same metrics.
 */
public class FontManager {
    private static FontManager instance;

    private final Typeface helveticaFont;

    private FontManager(Context context) {
        helveticaFont = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.ttf");
    }

    public static synchronized FontManager instance(Context context) {
        if (instance == null)
            instance = new FontManager(context);
        return instance;
    }

    public Typeface getHelveticaFont() {
        return helveticaFont;
    }
}
