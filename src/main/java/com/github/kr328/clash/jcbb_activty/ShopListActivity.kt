/*
 * Shows the list of plans on a screen whose layout and status-bar colour are supplied through
 * overrides of JCBBBaseActivty. onCreate calls checkUpdate and then getShopListData. That method
 * shows a loading dialog, fetches the plan list, and on a 200 response refills shopList and
 * toggles the empty view. On a non-200 code or a failed request it shows an error view whose retry
 * button runs the same fetch again.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.google.gson.Gson
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.ShopClass
import com.belvetec.jcbb.service.Entity.ShopListEntity
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.util.jcbb_request.RequestCallBack

class ShopListActivity : JCBBBaseActivty() {
    override fun getLayoutId(): Int {
        return R.layout.layout_apps_shop;
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorWhite;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(false);

        checkUpdate();
        //加载套餐列表数据
        getShopListData();
    }

    private val emptyContenView by lazy { findViewById<LinearLayout>(R.id.emptyContenView) }
    private val errorContenView by lazy { findViewById<LinearLayout>(R.id.errorContenView) }
    /**
     * This list is cleared before each refill, so repeated retries do not pile up duplicate plans.
     */
    var shopList: MutableList<ShopClass> = ArrayList();
    //获取套餐列表
    fun getShopListData(){
        //加载中显示等待动画
        showLoadingDialog();
        RequestHelper.instance()?.get( BASEURL + "user/plan/fetch", object : RequestCallBack(){
            override fun onSuccess(code: Int, body: String) {
                //加载成功隐藏等待动画
                closeLoadingDialog();
                // The body is parsed before the status check, so parsing also happens on non-200
                // responses.
                val shopListEntity =
                    Gson().fromJson(body, ShopListEntity::class.java) ;
                if(code == 200){
                    shopList.clear();
                    shopList.addAll(shopListEntity.data);
                    // Both views are hidden first, so an error view left by an earlier failed
                    // attempt disappears after a successful retry. The empty view then appears
                    // only when the returned list has zero plans.
                    emptyContenView.visibility = View.GONE;
                    errorContenView.visibility = View.GONE;
                    if(shopList.size == 0) {
                        emptyContenView.visibility = View.VISIBLE;
                    }
                }else{
                    errorContenView.visibility = View.VISIBLE;
                    // setOnClickListener replaces any earlier listener, so repeated failures still
                    // leave one retry action per tap.
                    errorContenView.findViewById<TextView>(R.id.retry_button).setOnClickListener {
                        getShopListData();
                    }
                }

            }
            override fun onFailed(code: Int, message: String) {
                //加载失败隐藏等待动画
                closeLoadingDialog();
                errorContenView.visibility = View.VISIBLE;
                errorContenView.findViewById<TextView>(R.id.retry_button).setOnClickListener {
                    getShopListData();
                }
            }
        } );
    }

    private val adapter by lazy {


    }

}
