package com.garvinor.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/** Backgrounds for the player's buttons, drawn in code like every other view. */
final class ReferenceStyle {
    final Context context;

    ReferenceStyle(Context context) { this.context = context; }

    /** A white border shows a remote's focus. The first matching state wins, so the empty default stays last. */
    StateListDrawable states(int colour, boolean outline, int radiusDp) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, shape(colour, Color.WHITE, radiusDp));
        s.addState(new int[]{android.R.attr.state_pressed}, shape(dim(colour), Color.TRANSPARENT, radiusDp));
        s.addState(new int[]{}, shape(outline ? Color.TRANSPARENT : colour, outline ? colour : Color.TRANSPARENT, radiusDp));
        return s;
    }

    GradientDrawable shape(int fill, int stroke, int radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(radiusDp * density); g.setStroke(Math.round(2 * density), stroke); return g;
    }

    /** 70% of each channel, alpha kept: 0xFFD0073D gives 0xFF91042A. */
    static int dim(int colour) { return Color.argb(Color.alpha(colour), Color.red(colour) * 7 / 10, Color.green(colour) * 7 / 10, Color.blue(colour) * 7 / 10); }
}
