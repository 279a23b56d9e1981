// Stand-in for SuperToasts 2.x's palette helper (not served here): a hex colour name to its colour.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {
    public static int getSolidColor(String color) {
        return Color.parseColor("#" + color);
    }
}
