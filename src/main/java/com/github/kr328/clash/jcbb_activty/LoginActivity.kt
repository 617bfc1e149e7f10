package com.github.kr328.clash.jcbb_activty

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.belvetec.jcbb.R
import com.belvetec.jcbb.viewmodel.UserVModel
import com.github.kr328.clash.MainActivity
import unnamed.DismissOrCrispClickListener
import unnamed.DismissOrLoginClickListener

/** Sign-in screen: email and password, the password's eye, the support chat and the way to register. */
class LoginActivity : JCBBBaseActivty() {
    override fun getLayoutId(): Int = R.layout.layout_apps_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // The version/config file gives the panel's address
        checkUpdate()
        findViewById<View>(R.id.show_pwd_btn).setOnClickListener(DismissOrLoginClickListener(this, 1))
        findViewById<View>(R.id.crisp_btn).setOnClickListener(DismissOrCrispClickListener(this, 1))
        findViewById<View>(R.id.registered_btn).setOnClickListener {
            startActivity(Intent(this, RegisteredActivity::class.java))
        }
        findViewById<View>(R.id.login_btn).setOnClickListener { login() }
    }

    private fun login() {
        val email = findViewById<EditText>(R.id.userName_editText)
        val password = findViewById<EditText>(R.id.password_editText)
        val blank = listOf(email, password).firstOrNull { it.text.isBlank() }
        if (blank != null) {
            Toast.makeText(this, blank.hint, Toast.LENGTH_SHORT).show()
            return
        }
        showLoadingDialog()
        val userVModel = UserVModel()
        userVModel.loginRequest(email.text.toString(), password.text.toString()) { login, error ->
            closeLoadingDialog()
            if (login == null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            } else {
                userVModel.getSubsceibInfo {
                    getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE).edit()
                        .putString("LOGINSUCCESSSTATE", "1").apply()
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
        }
    }
}
