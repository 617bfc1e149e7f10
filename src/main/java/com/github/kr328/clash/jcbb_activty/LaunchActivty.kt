/*
 * Splash screen that shows for two seconds, then opens MainActivity when the saved login state is
 * "1" and LoginActivity otherwise.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.MainApplication
import com.belvetec.jcbb.R

class LaunchActivty:AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this activity is not the root of its task, it closes at once and does not route
        // anywhere.
        if (!isTaskRoot) {
            finish()
            return
        }
        getActionBar()?.hide()
        setContentView(R.layout.layout_apps_launch)
        // After 2000 ms the splash finishes and the next screen starts. A missing
        // LOGINSUCCESSSTATE reads as the empty string, which sends the user to login.
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
            val preferences = MainApplication.application.getSharedPreferences("com.sharePreference.android", MODE_PRIVATE)
            val state = preferences?.getString("LOGINSUCCESSSTATE","")
             if (state == "1") {

                 Intent(this, MainActivity::class.java).apply {
                     startActivity(this)
                 }
             } else {
                 Intent(this, LoginActivity::class.java).apply {
                     startActivity(this)
                 }
             }
        },2000)
    }

    override fun onResume() {
        super.onResume()
    }
}
