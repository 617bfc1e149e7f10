/*
 * Shows the invitation screen. onCreate inflates the layout, wires up the back button and the list
 * adapter, then starts two separate GET requests. The first fetches invite info and fills the
 * summary texts and the copy buttons. If the server returns an empty code list, it creates a code
 * first and then fetches again. The second fetches invite details, refills invitaList in place and
 * tells the adapter to redraw. The adapter holds this same list object, so the list must be
 * changed in place rather than reassigned.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.util.jcbb_entity.InviteDetailEntity
import com.github.kr328.clash.util.jcbb_entity.InviteInfoEntity
import com.github.kr328.clash.util.jcbb_entity.InvitaItem
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.google.gson.Gson
import com.belvetec.jcbb.R
import java.text.DecimalFormat

class InvitationActivty : JCBBBaseActivty() {

    /**
     * Holds an empty placeholder until a fetch returns a codes value that is not an empty list;
     * only then is it replaced.
     */
    private var inviteInfo: InviteInfoEntity = InviteInfoEntity(null)

    private var invitaList: MutableList<InvitaItem> = mutableListOf<InvitaItem>()

    /**
     * Built once, on first access in onCreate, around the same invitaList object, so later
     * in-place changes to that list are what the adapter displays.
     */
    private val adapter: InvitationlistAdapter by lazy {
        InvitationlistAdapter(invitaList, this@InvitationActivty)
    }

    /**
     * Shows the loading dialog and requests invite info. It may call itself again after a code is
     * created; onSuccess closes the dialog first, and the new call reopens it.
     */
    fun getMyinviteInfoData() {
        showLoadingDialog()
        RequestHelper.instance()?.get(BASEURL+"user/invite/fetch", object : RequestCallBack() {
            override fun onSuccess(statusCode: Int, responseString: String?) {
                closeLoadingDialog()
                val fetchedInfo =
                    Gson().fromJson(responseString, InviteInfoEntity::class.java)
                if (statusCode == 200) {
                    val inviteCodes = fetchedInfo.data?.codes
                    // Only a present but empty codes list triggers code creation; a null data or
                    // codes value falls through to the else branch and is displayed as it is.
                    if (inviteCodes?.isEmpty() == true) {
                        // No invite code yet: create one, then reload the info
                        RequestHelper.instance()?.get(
                            BASEURL+"user/invite/save",
                            object : RequestCallBack() {
                                override fun onSuccess(statusCode: Int, responseString: String?) {
                                    if (statusCode == 200) {
                                        // Fetches again so the newly saved code is shown; if
                                        // saving fails, only a toast appears and nothing is
                                        // retried.
                                        getMyinviteInfoData()
                                    }
                                }
                                override fun onFailed(statusCode: Int, error_msg: String?) {
                                    Toast.makeText(
                                        this@InvitationActivty,
                                        error_msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })

                    } else {
                        inviteInfo = fetchedInfo
                        // The stat list is read by position: index 0 fills the invited-user text
                        // and index 3 becomes a percentage, so stat [5, x, 1234, 20] shows "5" and
                        // "20%".
                        findViewById<TextView>(R.id.invitedUserTextView).text =
                            inviteInfo.data?.stat?.first().toString()
                        findViewById<TextView>(R.id.commissionTextView).text =
                            "${inviteInfo.data?.stat?.get(3)}%"

                        // Index 2 is divided by 100 and formatted with two decimals, so 1234
                        // becomes "¥12.34"; the !! requires stat to be non-null here.
                        val commis: Double =
                            inviteInfo.data?.stat?.get(2)?.toDouble()!! / 100
                        findViewById<TextView>(R.id.commissionPriceTextView).text =
                            "¥" + DecimalFormat("#0.00").format(commis)
                        findViewById<TextView>(R.id.myInvationTextView).text =
                            inviteInfo.data?.codes?.first()?.code.toString()

                        // Index 4 is optional: its text is set only when stat has more than four
                        // entries, otherwise the view keeps its layout text.
                        val dataSize: Int? = inviteInfo.data?.stat?.size
                        if (dataSize !=null && dataSize > 4) {
                            val earnings: Double? = inviteInfo.data?.stat?.get(4)?.toDouble()!! / 100
                            val earnTextView: TextView = findViewById<TextView>(R.id.earnPirceText)
                            earnTextView.text = "¥" + DecimalFormat("#0.00").format(earnings)
                        }

                        // Copies whatever the code view currently shows, which is the code set
                        // just above.
                        findViewById<Button>(R.id.myInvationCopyBtn).setOnClickListener {
                            val cm =
                                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            // 创建普通字符型ClipData
                            val mClipData = ClipData.newPlainText("", findViewById<TextView>(R.id.myInvationTextView).text)
                            // 将ClipData内容放到系统剪贴板里。
                            cm.setPrimaryClip(mClipData)
                        }

                        // Copies a registration link built as BASEWebURL, then "register?code=",
                        // then the shown code.
                        findViewById<Button>(R.id.myInvationURLCopyBtn).setOnClickListener {
                            val cm =
                                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            // 创建普通字符型ClipData
                            val mClipData = ClipData.newPlainText("", BASEWebURL +"register?code="+ findViewById<TextView>(R.id.myInvationTextView).text)
                            // 将ClipData内容放到系统剪贴板里。
                            cm.setPrimaryClip(mClipData)
                        }
                    }
                } else
                    Toast.makeText(
                        this@InvitationActivty,
                        "请求失败",
                        Toast.LENGTH_SHORT
                    ).show()

            }

            // Request failures close the dialog and show the returned error text, while a non-200
            // success shows a fixed message instead.
            override fun onFailed(statusCode: Int, error_msg: String?) {
                closeLoadingDialog()
                Toast.makeText(
                    this@InvitationActivty,
                    error_msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.layout_apps_invitation)

        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.invitation_title)
        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            this@InvitationActivty.finish()
        }
        findViewById<RecyclerView>(R.id.invitionRecyclerView).adapter = adapter
        // Invite info and invite details are requested one after the other without waiting, so
        // either response may arrive first.
        getMyinviteInfoData()
        RequestHelper.instance()?.get(BASEURL+"user/invite/details", object:
            RequestCallBack() {
            override fun onSuccess(statusCode: Int, responseString: String?) {
                if(statusCode == 200){
                    val inviteDetail = Gson().fromJson(responseString,
                        InviteDetailEntity::class.java)
                    // An empty details list leaves the current rows unchanged; otherwise the list
                    // is cleared and refilled in place, so the adapter sees the new items.
                    if (!inviteDetail.data.isEmpty()){
                        invitaList.clear()
                        invitaList.addAll(inviteDetail.data)
                        // The notify call is posted to the UI thread because RecyclerView views
                        // may only be changed from the main thread.
                        runOnUiThread{
                            run {
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
            // Failures of the details request are ignored, leaving the list as it was.
            override fun onFailed(statusCode: Int, error_msg: String?) {

            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_apps_invitation
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorbgWhite
    }


}
