/*
 * Base dialog with no title and a transparent window background, so subclasses draw their own
 * surface, while the screen behind is dimmed lightly.
 */
package com.github.kr328.clash.util.jcbbdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context, 0);
        // The title feature must be requested before content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(gradientDrawable);
        getWindow().getAttributes().dimAmount = 0.2f;
    }
}
