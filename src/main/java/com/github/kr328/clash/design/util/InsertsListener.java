/*
 * Turns the window's system-bar insets into a start, top, end and bottom design Insets value and
 * passes it to the callback each time insets reach the view. Left and right become start and end
 * according to the view's layout direction. With centerLandscape set, wide landscape screens get
 * extra start and end padding so the content sits centered. The incoming insets are returned
 * unconsumed, so child views still receive them.
 */
package com.github.kr328.clash.design.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belvetec.jcbb.R;

import kotlin.jvm.functions.Function1;

public final class InsertsListener implements View.OnApplyWindowInsetsListener {
    public final Function1 function;
    public final boolean centerLandscape;

    public InsertsListener(Function1 function, boolean centerLandscape) {
        this.function = function;
        this.centerLandscape = centerLandscape;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(insets, null);
        Insets systemInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars());

        com.github.kr328.clash.design.ui.Insets designInsets;
        // In right-to-left layouts left and right swap so start and end follow reading order.
        if (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_LTR) {
            designInsets = new com.github.kr328.clash.design.ui.Insets(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        } else {
            designInsets = new com.github.kr328.clash.design.ui.Insets(systemInsets.right, systemInsets.top, systemInsets.left, systemInsets.bottom);
        }

        if (centerLandscape) {
            Context context = view.getContext();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Centering applies only when the screen is wider than tall and also wider than this
            // dimension, converted to pixels.
            int minWidth = ContextKt.getPixels(context, R.dimen.surface_landscape_min_width);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;

            // In wide landscape, pad start and end so the content is centered
            if (widthPixels > heightPixels && widthPixels > minWidth) {

                // The target content width is the screen height, raised to the minimum width when
                // the height is smaller.
                int idealWidth = heightPixels < minWidth ? minWidth : heightPixels;
                // Example: width 2000, height 1000 and minimum 600 give idealWidth 1000 and extra
                // 1000; with start 0 and end 100 it stays 1000, halves to 500, and both sides
                // become 500.
                int extra = widthPixels - (widthPixels <= idealWidth ? widthPixels : idealWidth);

                int totalPadding = designInsets.start + designInsets.end;
                extra = extra < totalPadding ? totalPadding : extra;
                extra /= 2;

                // Each side keeps at least its own bar inset, so centering never puts content
                // under a system bar.
                int newStart = extra >= designInsets.start ? extra : designInsets.start;
                int newEnd = extra >= designInsets.end ? extra : designInsets.end;

                designInsets = new com.github.kr328.clash.design.ui.Insets(newStart, designInsets.top, newEnd, designInsets.bottom);
            }
        }
        function.invoke(designInsets);
        return compat.toWindowInsets();
    }
}
