/*
 * Parses the server's version JSON with Gson and, when the server's version code is higher than
 * the installed app's, opens an update dialog. It sets up a DownloadBuilder with the download
 * address and introduction text, stores it on the activity, adds listeners and starts it with
 * executeMission.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.util.jcbb_entity.VersionJcbbEntity
import com.google.gson.Gson
import com.belvetec.jcbb.R

// 相当于匿名内部类
class CheckUpdateCallback(private val activity: BaseActivity<Design<*>>) : RequestCallBack() {

    override fun onFailed(code: Int, message: String?) {
        println(message)
    }

    override fun onSuccess(code: Int, body: String?) {
        val gson = Gson()
        // A null body makes fromJson return null, so the let below skips the whole update flow.
        val versionJcbbEntity = gson.fromJson(body, VersionJcbbEntity::class.java)
        versionJcbbEntity?.let {
            val serverData = it.data
            serverData?.let {versionInfo->
                val serVersion: Int = versionInfo.versionCode!!
                val localVersion: Int = activity.packageManager.getPackageInfo(activity.packageName,0).versionCode
                // Only a strictly higher server code opens the dialog: server 12 against local 12
                // does nothing.
                if (serVersion>localVersion){
                    val uiData = UIData()
                    //升级标题
                    uiData.versionBundle.putString("title", "")
                    //下载地址
                    uiData.versionBundle.putString("download_url", versionInfo.updateAddress)
                    //更新文字内容
                    uiData.versionBundle.putString("content", versionInfo.versionIntroduction?.replace("\\n", "\n"))

                    activity.builder=DownloadBuilder(uiData)
                    // A forcedFlag of exactly 1 finishes the activity through the force-update
                    // listener; null or any other value leaves this listener unset.
                    if (null != versionInfo.forcedFlag && versionInfo.forcedFlag == 1) {
                        activity.builder.setForceUpdateListener {
                            activity.finish()
                        }
                    }
                    activity.builder.setCustomVersionDialogListener { context, versionBundle ->
                        val baseDialog = CustomVersionUpdateDialog(context)
                        val textView = baseDialog.findTview(R.id.content)
                        val bodyText = versionBundle.getString("content")?.split("\n")
                        // Adds the text line by line with a newline only between lines, so "a\nb"
                        // gives "a", "\n", "b" and no trailing break.
                        bodyText?.forEachIndexed { index, x ->
                            textView.append(x)
                            if (index < bodyText.size - 1){
                                textView.append("\n")
                            }
                        }
                        baseDialog
                    }
                    activity.builder.setOnCancelListener { }
                    activity.builder.isShowNotification=false
                    activity.builder.executeMission(activity)
                }
            }
        }
    }
}
