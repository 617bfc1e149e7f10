/*
 * Join screen with the layout_apps_join layout and the color_invita status bar; it hides the
 * action-bar up arrow and closes from its own back button.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.widget.ImageButton
import com.belvetec.jcbb.R

class JoinActivty:JCBBBaseActivty() {
    override fun getLayoutId(): Int {
       return  R.layout.layout_apps_join
    }

    override fun getStatusBarColor(): Int {
        return R.color.color_invita
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // The base onCreate already set this layout, so this call inflates it again before the
        // back button is looked up.
        setContentView(R.layout.layout_apps_join)
       val backBtn =  findViewById<ImageButton>(R.id.backBtn)
        backBtn.setOnClickListener {
            finish()
        }
    }
}
