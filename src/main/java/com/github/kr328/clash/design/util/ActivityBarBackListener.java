/*
 * Click listener that calls onBackPressed on the activity it holds; the stored context must be an
 * Activity, or the cast in onClick fails.
 */
package com.github.kr328.clash.design.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ActivityBarBackListener implements View.OnClickListener {
    public final Context context;

    public ActivityBarBackListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        ((Activity) this.context).onBackPressed();
    }
}
