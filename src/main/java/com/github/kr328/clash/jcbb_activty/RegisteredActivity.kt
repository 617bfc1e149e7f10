/*
 * Registers a new account from an email and password form, then fetches the user's subscription
 * info and opens the main screen. A click on the register button checks a shared-preferences flag
 * that marks the device as already registered and checks that both fields are filled. It then
 * shows a LoadingDialog and posts a form to the register endpoint. On a 200 response it stores the
 * credentials and calls getSubscribeInfo, which stores the user info, sets the login and
 * registered flags and starts MainActivity. Every other outcome dismisses the dialog and shows a
 * toast.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.google.gson.Gson
import com.belvetec.jcbb.R
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import okhttp3.FormBody
import unnamed.UserInfoEntity

class RegisteredActivity : AppCompatActivity() {
    /**
     * Shared by both request callbacks; it is assigned a new dialog on each accepted register
     * click, before any request starts, so the callbacks never reach it uninitialised.
     */
    lateinit var loadingDialog : LoadingDialog;
    /**
     * These lazy lookups may only be touched after setContentView in onCreate, since they search
     * the inflated layout.
     */
    private val resgistred_backBtn by lazy { findViewById<View>(R.id.resgistred_backBtn) }
    private val zcshow_pwd_btn by lazy { findViewById<ImageView>(R.id.zcshow_pwd_btn) }
    private val zcpassword_editText by lazy { findViewById<EditText>(R.id.zcpassword_editText) }
    private val zcuserName_editText by lazy { findViewById<EditText>(R.id.zcuserName_editText) }
    private val invitation_editTtext by lazy { findViewById<EditText>(R.id.invitation_editTtext) }
    private val zcresgistred_btn by lazy { findViewById<View>(R.id.zcresgistred_btn) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps_registered);
        actionBar?.hide();

        resgistred_backBtn.setOnClickListener { finish() };
        zcshow_pwd_btn.setOnClickListener {
            // This compares against the shared singleton, so any other state, including the
            // layout's initial one, falls to the else branch and the first tap reveals the
            // password.
            if (zcpassword_editText.transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                //隐藏密码
                zcshow_pwd_btn.setImageResource(R.mipmap.ic_pwd_lookout);
                zcpassword_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                //显示密码
                zcshow_pwd_btn.setImageResource(R.mipmap.ic_pwd_lookup);
                zcpassword_editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            //光标移动到末尾
            val text: Editable? = zcpassword_editText.text
            if (text != null) {
                // Replacing the transformation method redraws the text; the selection is then
                // placed at text.length so further typing appends.
                Selection.setSelection(text, text.length)
            }
        }
        //注册事件
        zcresgistred_btn.setOnClickListener {
            val sp =
                MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
            // A missing key yields "", so only the exact value "1" blocks the form.
            // getSubscribeInfo writes that value only after the info fetch succeeds, so a
            // registration whose fetch fails can be retried.
            val stateStr = sp?.getString("DIDREGISTEREDkEY", "");
            //本设备已注册过则不允许重复注册
            if(stateStr == "1"){
                Toast.makeText(this, "一台设备只允许注册一个账号,请勿重复注册账号", Toast.LENGTH_SHORT).show();
            }else{
                // isBlank treats whitespace-only input as empty, and the field's hint text doubles
                // as the error message.
                if(zcuserName_editText.text == null || zcuserName_editText.text.isBlank()){
                    Toast.makeText(this, zcuserName_editText.hint.toString(), Toast.LENGTH_SHORT).show();
                }else if(zcpassword_editText.text == null || zcpassword_editText.text.isBlank()){
                    Toast.makeText(this, zcpassword_editText.hint.toString(), Toast.LENGTH_SHORT).show();
                }else{
                    loadingDialog = LoadingDialog(this@RegisteredActivity);
                    loadingDialog?.show();
                    // The default body carries a fixed invite_code value; it is replaced below
                    // only when the invitation field has non-blank text.
                    val builder = FormBody.Builder();
                    builder.add("email", zcuserName_editText.text.toString());
                    builder.add("password", zcpassword_editText.text.toString());
                    builder.add("invite_code", "YOUR_INVITE_CODE");
                    var body = builder.build();
                    if(invitation_editTtext.text == null || invitation_editTtext.text.isBlank()){

                    }else{
                        val builder = FormBody.Builder();
                        builder.add("email", zcuserName_editText.text.toString());
                        builder.add("password", zcpassword_editText.text.toString());
                        builder.add("invite_code", invitation_editTtext.text.toString());
                         body = builder.build();
                    }

                    // A callback to onSuccess with any code other than 200 is still treated as a
                    // failed registration.
                    RequestHelper.instance()?.post( BASEURL + "passport/auth/register?", body , object : RequestCallBack(){
                        override fun onSuccess(code: Int, body: String) {
                            if(code == 200){
                                // Username and password are read from the fields again when the
                                // response arrives, so edits made while the request ran are what
                                // get stored.
                                val useratStr = zcuserName_editText.text.toString();
                                val sp = MainApplication.application
                                    .getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE);
                                // The username and password are stored before the subscription fetch, so they
                                // stays saved even if that fetch fails.
                                sp?.edit()
                                    ?.putString("USETNAMN", useratStr)
                                    ?.putString("PASSWWORD", zcpassword_editText.text.toString())
                                    ?.apply()
                                //注册成功,去获取用户信息
                                getSubscribeInfo();
                            }else{
                                //注册失败
                                loadingDialog?.dismiss()
                                Toast.makeText(this@RegisteredActivity, "注册失败,请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                        override fun onFailed(code: Int, message: String) {
                            //注册失败
                            loadingDialog?.dismiss()
                            Toast.makeText(this@RegisteredActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }
    //获取用户信息
    private fun getSubscribeInfo(){
        RequestHelper.instance()?.get( BASEURL + "user/getSubscribe", object : RequestCallBack(){
            override fun onSuccess(code: Int, body: String) {
                loadingDialog?.dismiss()
                // The body is parsed before the code check so that the error branch can show
                // data.message. Re-serialising it with Gson keeps only the fields that
                // UserInfoEntity maps.
                val userEntity = Gson().fromJson(body, UserInfoEntity::class.java) ;
                if(code == 200){
                    //保存用户信息
                    val jsonStr = Gson().toJson(userEntity);
                    val sp = MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE);
                    sp?.edit()
                        ?.putString("USERINFO", jsonStr)
                        ?.apply()
                    // The three values are written by separate apply calls in this order: user
                    // info, login state, then the registered flag that the register click checks.
                    sp?.edit()
                        ?.putString("LOGINSUCCESSSTATE", "1")
                        ?.apply()

                    sp?.edit()
                        ?.putString("DIDREGISTEREDkEY", "1")
                        ?.apply()
                    // MainActivity is started with the string extra isLogin set to "1"; this
                    // activity is not finished and stays on the back stack.
                    startActivity(Intent(this@RegisteredActivity, MainActivity::class.java).putExtra("isLogin", "1"));
                }else{
                    //登录失败
                    Toast.makeText(this@RegisteredActivity, userEntity.data.message, Toast.LENGTH_SHORT).show();
                }

            }
            // Only the dialog and a toast are handled here; credentials saved after registration
            // stay stored and the registered flag stays unset.
            override fun onFailed(code: Int, message: String) {
                loadingDialog?.dismiss()
                Toast.makeText(this@RegisteredActivity, message, Toast.LENGTH_SHORT).show();
            }

        } );
    }
}
