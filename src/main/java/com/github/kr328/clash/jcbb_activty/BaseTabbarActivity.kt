/*
 * Plain AppCompat activity that shows the tab bar layout and sets the home tab icon to its
 * selector drawable; onClick has no branches, so taps routed to it do nothing.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.belvetec.jcbb.R

class BaseTabbarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_apps_tabbar_activity)
        findViewById<ImageView>(R.id.main_iv).setImageResource(R.drawable.tabbar_home_selector)

    }

    fun onClick(view: View) {
        when (view.id) {
        }
    }
}
