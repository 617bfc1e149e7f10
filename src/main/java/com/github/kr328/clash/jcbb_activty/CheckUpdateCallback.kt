/*
 * Handles the version-check response: Gson parses the JSON body, a non-empty baseUrl rewrites the
 * global API and web base URLs and saves them to shared preferences, and a server versionCode
 * above the installed one opens an update dialog. The dialog is built through the version-check
 * library's DownloadBuilder, which is stored on the activity as builder, and the custom dialog it
 * shows is stored there as baseDialog. forcedFlag sets how strict the update is: 1 registers a
 * force-update listener that finishes the activity, and 3 makes the dialog non-cancelable.
 */
package com.github.kr328.clash.jcbb_activty

import android.app.Dialog
import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.allenliu.versionchecklib.callback.OnCancelListener
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_entity.VersionJcbbEntity
import com.github.kr328.clash.util.jcbb_entity.VersionsInfo
import com.github.kr328.clash.util.jcbb_util.BaseDialog
import com.google.gson.Gson
import com.lormetix.lutils.ktx.common.isNotNullOrEmpty
import com.belvetec.jcbb.R
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL

/**
 * Created per check by checkUpdate; it keeps the activity so that the builder and the dialog it
 * creates can be stored on it and shown from it.
 */
class CheckUpdateCallback(private val activty: JCBBBaseActivty) : RequestCallBack() {

    /**
     * A failed request is only printed, so no dialog appears and the stored base URLs stay
     * unchanged.
     */
    override fun onFailed(serviceCode: Int, message: String?) {
        println(message)
    }

    override fun onSuccess(serviceCode: Int, response: String?) {
        // Gson returns null for a null or empty body, and the null check below then makes the call
        // do nothing.
        var updateVersion: VersionJcbbEntity? = Gson().fromJson(response, VersionJcbbEntity::class.java)
        if (updateVersion != null) {
            val data: VersionsInfo? = updateVersion.data
            if (data != null) {
                if(data.baseUrl.isNotNullOrEmpty())
                {
                    // For a baseUrl of X the API base becomes X/api/v1/ and the web base becomes
                    // X/#/; both are saved so they can be read back from the same preference file
                    // under these keys.
                    BASEURL = "${data.baseUrl}/api/v1/"
                    BASEWebURL = "${data.baseUrl}/#/"
                    MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                        ?.edit()?.putString("BASEURLKET", BASEURL)?.apply()
                    MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                        ?.edit()?.putString("BASEWEBURLKET", BASEWebURL)?.apply()
                }
                // versionCode is asserted non-null, so a response without it throws here. The
                // dialog appears only when the server value is strictly greater, e.g. 12 against
                // an installed 11; equal or lower values do nothing.
                if (data.versionCode!! > activty.packageManager.getPackageInfo(activty.packageName, 0).versionCode) {
                    val uiData = UIData()
                    uiData.versionBundle.putString("title", "")
                    uiData.versionBundle.putString("download_url", data.updateAddress)
                    // The text may contain literal backslash-n pairs, which become real line
                    // breaks; the dialog's own text view repeats this conversion.
                    uiData.versionBundle.putString("content", data.versionIntroduction?.replace("\\n", "\n"))
                    activty.builder  = DownloadBuilder(uiData)
                    if (data.forcedFlag != null && data.forcedFlag == 1) {
                        activty.builder.setForceUpdateListener { activty.finish() }
                    }
                    activty.builder.setCustomVersionDialogListener(
                        object : CustomVersionDialogListener {
                            override fun getCustomVersionDialog(context: Context, versionBundle: UIData): Dialog? {
                                // The three init hooks are left empty, and the layout given to
                                // BaseDialog supplies the views looked up below.
                                var dialog =  object : BaseDialog(context, R.style.BaseDialog, R.layout.dialog_version_update_layout) {
                                    override fun initLayout() {

                                    }

                                    override fun initView() {

                                    }

                                    override fun initListener() {
                                    }
                                }
                                activty.baseDialog = dialog
                                val tv_version_content =  dialog.findViewById<TextView>(R.id.tv_version_content)
                                tv_version_content?.movementMethod = ScrollingMovementMethod.getInstance()
                                tv_version_content?.text = data.versionIntroduction?.replace("\\n", "\n")
                                // The lookup goes through activty.baseDialog, which was just set
                                // to this same dialog.
                                val cancelButton =  activty.baseDialog?.findViewById<ImageView>(R.id.versionchecklib_version_dialog_cancel)
                                // Flag 3 blocks dismissal by back press or by a touch outside the
                                // dialog, and it hides the cancel button.
                                if (data.forcedFlag == 3) {
                                    activty.baseDialog?.setCancelable(false)
                                    activty.baseDialog?.setCanceledOnTouchOutside(false)
                                    cancelButton?.visibility = View.GONE
                                }
                                return activty.baseDialog
                            }
                        })
                    activty.builder.setOnCancelListener(object :OnCancelListener{
                        override fun onCancel() {
                        }
                    })
                    // The library's download notification is turned off, and executeMission starts
                    // the flow that asks the listener above for its dialog and shows it in this
                    // activity.
                    activty.builder.setShowNotification( false).executeMission(activty);
                }
            }
        }
    }
}
