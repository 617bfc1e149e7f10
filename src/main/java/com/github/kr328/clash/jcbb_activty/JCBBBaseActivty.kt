/*
 * Base screen for the app's activities: subclasses supply a layout id and may supply a status-bar
 * color resource, and onCreate applies both. onCreate also registers the activity with the default
 * EventBus until onDestroy. The class holds the update-check state: checkUpdate sends the version
 * request, and CheckUpdateCallback later fills builder and baseDialog. A press outside a focused
 * EditText hides the soft keyboard, and the action-bar home button acts as back.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.view.inputmethod.InputMethodManager
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.github.kr328.clash.VERSIONURL
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.github.kr328.clash.util.jcbb_util.BaseDialog
import com.github.kr328.clash.util.jcbb_util.BaseView
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.belvetec.jcbb.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class JCBBBaseActivty : BaseView(){
    /**
     * Assigned only by CheckUpdateCallback when a newer version is found; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var builder: DownloadBuilder
    /**
     * Set to the update dialog when the version-check library asks for its custom dialog, and null
     * until then.
     */
    var baseDialog: BaseDialog? = null
    /**
     * Each showLoadingDialog call creates a new dialog and replaces this reference, so
     * closeLoadingDialog dismisses only the latest one and throws if none has been shown.
     */
    lateinit var loadingDialog: LoadingDialog
    abstract fun getLayoutId():Int
    /**
     * Returns a color resource id, not a color value; onCreate resolves it and applies it only on
     * API 23 and above.
     */
    open fun getStatusBarColor(): Int{
        return R.color.colorWhite
    }

   fun showLoadingDialog(){
       loadingDialog = LoadingDialog(this)
       loadingDialog.show()
   }
    fun closeLoadingDialog(){
        loadingDialog.dismiss()
    }

    fun checkUpdate() {
        // If RequestHelper.instance() returns null, no request is sent; otherwise the response
        // goes to a new CheckUpdateCallback bound to this activity.
        RequestHelper.instance()?.get(VERSIONURL, CheckUpdateCallback(this))
    }


    /**
     * On a press, the focused EditText's window position gives its bounds, and a touch strictly
     * outside them hides the keyboard. For an EditText at left 40, top 200, 300 wide and 50 high,
     * a press at (100, 400) lies below the bottom edge at 250 and closes the keyboard, while (100,
     * 220) keeps it open. In both cases the event is still dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view: View? = currentFocus //先取得当前输入事件开始执行的View
            if (view != null && view is EditText) { //判断view是否为EditText
                //获取输入框左上角在窗口中的XY坐标
                val location = intArrayOf(0, 0)
                view.getLocationInWindow(location)

                val left = location[0] //获取输入框当前的location位置
                val top = location[1]
                val bottom = top + view.height
                val right = left + view.width

                if (!(ev.x > left && ev.x < right && ev.y > top && ev.y < bottom)) {
                    val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                    return super.dispatchTouchEvent(ev)
                }
            }
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else onTouchEvent(ev)
    }


    private val myNetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            val wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            if (mobileNetworkInfo != null && wifiNetworkInfo != null) {
                if (mobileNetworkInfo.isConnected || wifiNetworkInfo.isConnected) {
                    // 如果网络可用 
                    Log.e("dddd","网络可以用")
                    setContentView(null)
                } else {
                    // 如果网络不可用 
                    Log.e("dddd","网络不可以用")
                    setContentView(null)
                    findViewById<LinearLayout>(R.id.netlayout).setOnClickListener {

                    }
                }
            }
        }
    }

    /**
     * The layout-id check runs after the status bar is colored, so a zero id throws before any
     * content view is set and before EventBus registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color: Int = getStatusBarColor()
            val window = window
            // statusBarColor takes effect only when the translucent-status flag is cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(color)
        }
        if(getLayoutId() == 0){
            throw IllegalArgumentException("you must return a right resource id");
        }else{
            setContentView(getLayoutId())
            // EventBus accepts the registration because onMessageEvent is a @Subscribe method.
            // onDestroy unregisters, and the two calls must stay paired, or the bus keeps a
            // reference to the finished activity.
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    /**
     * Called on the main thread for each MessageEvent posted to the default bus while the activity
     * is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
       when(event.type){
           MessageType.EVENTBUS_UPDATEVIEWSEND -> {

               if(event.string == "UPDATEUSERRINFO")
               {

               }
               if(event.string == "AUTOLOGIN") {

               }

               if(event.string == "ERRORNETWORK")
               {

               }

               if(event.string == "NODATA")
               {

               }
           }
           else -> {

           }
       }
    }

    /**
     * The action-bar up arrow behaves like the back key, and other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
           android.R.id.home -> {
               this.onBackPressed()
               return true
           }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
