/*
 * Shows the about screen with a custom navigation bar whose back icon closes the activity, and
 * fills a text view with the installed app's version name.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.belvetec.jcbb.R

class AboutMeActivity : JCBBBaseActivty() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = getString(R.string.about_me_title)
        setContentView(R.layout.activity_about_me)
        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.about_me_title)
        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            finish()
        }

        // Flags of 0 request only the basic package fields, which include versionName.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packageInfo.versionName
        findViewById<TextView>(R.id.versionText).text = "版本信息:" + version
    }
    override fun getStatusBarColor(): Int {
        return R.color.colorbgWhite
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_about_me;

    }
}
