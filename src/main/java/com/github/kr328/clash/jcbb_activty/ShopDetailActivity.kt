/*
 * Shows one shop plan and takes the user from choosing a billing cycle to paying for an order.
 * onCreate wires the buttons and starts two requests: getShopDetailData fills payMethodList from
 * the plan's prices and picks orderItem, and getPaymethodRequest stores a payment channel in
 * payItem. The adapter reads the same payMethodList, coupon checks rewrite the prices on its
 * entries, and updateOrderPrice shows the prices of whichever option is current. Buying posts the
 * order with orderItem's cycle and plan id, fetches the order's details for a pay dialog, and then
 * opens either the payment web page or the order list.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.github.kr328.clash.util.jcbb_entity.OrderDetailEntity
import com.github.kr328.clash.util.jcbb_entity.OrderTradeNoEntity
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.github.kr328.clash.util.jcbbdialog.BaseDialog
import com.google.gson.Gson
import com.lormetix.lutils.ktx.common.foregroundColorIntSpan
import com.lormetix.lutils.ktx.common.isNotNullOrEmpty
import com.lormetix.lutils.ktx.common.sizeSpan
import com.lormetix.lutils.ktx.common.typeSpan
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.CouponsData
import com.belvetec.jcbb.service.Entity.PayItem
import com.belvetec.jcbb.service.Entity.PayMethodEntity
import com.belvetec.jcbb.service.Entity.ShopdetailEntity
import com.belvetec.jcbb.viewmodel.UserVModel

import java.text.DecimalFormat

import com.github.kr328.clash.BASEURL

import okhttp3.FormBody

import org.greenrobot.eventbus.EventBus

import unnamed.ShopDetailPayAdpter
import unnamed.showPayDialog

class ShopDetailActivity : JCBBBaseActivty() {
    /**
     * Read once, on first use, from the "goodsID" extra; a missing extra becomes the empty string,
     * which is then sent as the plan id.
     */
    private val goodsIdLazy = lazy { intent.getStringExtra("goodsID") ?: "" }
    /**
     * Shared with the adapter, which holds this same list, so it is cleared and refilled in place
     * rather than replaced.
     */
    var payMethodList: MutableList<PayMethodEntity> = ArrayList()
    /**
     * Lazy because the adapter also takes the activity; it is created when onCreate attaches it to
     * the RecyclerView.
     */
    private val adapterLazy = lazy {
        ShopDetailPayAdpter(payMethodList, this)
    }
    /**
     * The option currently shown and ordered; getShopDetailData replaces this placeholder with the
     * first real option and sets its plan_id.
     */
    var orderItem = PayMethodEntity()
    /**
     * Set to the last item from getPaymethodRequest; it becomes null if that request returns no
     * list, and gets the order's trade_no once an order is saved.
     */
    var payItem: PayItem? = PayItem()


    /**
     * Does nothing when the coupon field is empty; otherwise it asks the server about the code for
     * this plan and rewrites the prices of every option.
     */
    fun checkCouponIsVaild() {
        if (findViewById<EditText>(R.id.couponsNmae_editText).text.isNotNullOrEmpty()) {
            showLoadingDialog()
            var couponCode = findViewById<EditText>(R.id.couponsNmae_editText).text.toString()
            var goodsId = getGoodsID()
            // On success the coupon is applied to every option, not only the selected one, so
            // switching cycles later keeps the discount; on failure the server's message is shown.
            var callBack = { couponsData: CouponsData?, errorInfo: String? ->
                closeLoadingDialog()
                if (couponsData != null) {
                    //更新订单价格
                    for (item in payMethodList) {
                        // Only types 1 and 2 change prices; any other type leaves the options
                        // unchanged, although the total is still redrawn.
                        when (couponsData.type) {
                            // Fixed amount off: with price 1500 and value 300, combinedPrice
                            // becomes 1200 and discountPrice 300, shown as ¥12.00 and ¥3.00.
                            1 -> {
                                // 优惠券抵用
                                item.combinedPrice = item.price - couponsData.value
                                item.discountPrice = couponsData.value
                            }
                            // Percentage off: with price 1500 and value 20, combinedPrice is 1500
                            // * 80 / 100 = 1200 and discountPrice is 1500 * 20 / 100 = 300.
                            2 -> {
                                // 优惠百分比券
                                item.combinedPrice = item.price * (100 - couponsData.value) / 100
                                item.discountPrice = item.price * couponsData.value / 100
                            }
                        }
                    }
                    // Redraws from orderItem, which is one of the list entries just changed, so
                    // the discount and the combined total appear at once.
                    updateOrderPrice(orderItem)
                } else {
                    closeLoadingDialog()
                    Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show()
                }
            }
            // The plan id comes from the intent extra rather than from orderItem.plan_id, so a
            // coupon can be checked before the plan details have loaded.
            val body = FormBody.Builder()
                .add("code", couponCode)
                .add("plan_id", goodsId)
                .build()
            UserVModel().cheakCouponsISVaild(body, callBack)
        }
    }

    fun getGoodsID(): String = goodsIdLazy.value
    /**
     * Independent of the plan request; its result only matters later, when the pay dialog passes
     * payItem to checkOrderForPayIsValid.
     */
    fun getPaymethodRequest() {
        var callBack = { data: MutableList<PayItem>?, errMsg: String? ->
            if (errMsg.isNotNullOrEmpty()) {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
            } else {
                // Takes the last channel from the list and ignores the others.
                payItem = data?.last()
            }
        }
        UserVModel().getPaymentMethod(callBack)

    }

    /**
     * Loads the plan, builds one option per positive price, and either shows the plan and its
     * price bar or shows the error panel with a retry button.
     */
    fun getShopDetailData() {
        this.showLoadingDialog()
        // The price bar stays hidden until a response arrives, so totals for the placeholder
        // orderItem are never shown.
        findViewById<LinearLayout>(R.id.priceBottomView).visibility = View.GONE
        RequestHelper.instance()?.get(BASEURL + "user/plan/fetch?id=${getGoodsID()}", object : RequestCallBack() {
            override fun onFailed(code: Int, msg: String) {
                this@ShopDetailActivity.closeLoadingDialog()
            }

            // The body is parsed before the status code is checked, so a non-200 reply must still
            // be JSON that Gson can read.
            override fun onSuccess(code: Int, data: String) {
                findViewById<LinearLayout>(R.id.priceBottomView).visibility = View.VISIBLE
                this@ShopDetailActivity.closeLoadingDialog()
                val gson = Gson()
                val shopDetailData = gson.fromJson(data, ShopdetailEntity::class.java)
                if (code == 200) {
                    payMethodList.clear()
                    // Options are added in this fixed order: one-time, month, quarter, half year,
                    // year, two years, three years and reset. A zero or negative price drops that
                    // cycle.
                    if (shopDetailData.data.onetime_price > 0) {
                        // cycle and period get the same key string, and both are sent unchanged
                        // when the order is saved.
                        payMethodList.add(
                            PayMethodEntity("永久流量包", isSelect = true, price = shopDetailData.data.onetime_price, cycle = "onetime_price", period = "onetime_price")
                        )
                    }
                    if (shopDetailData.data.month_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("月付", isSelect = true, price = shopDetailData.data.month_price, cycle = "month_price", period = "month_price")
                        )
                    }
                    if (shopDetailData.data.quarter_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("季付", isSelect = true, price = shopDetailData.data.quarter_price, cycle = "quarter_price", period = "quarter_price")
                        )
                    }
                    if (shopDetailData.data.half_year_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("半年付", isSelect = true, price = shopDetailData.data.half_year_price, cycle = "half_year_price", period = "half_year_price")
                        )
                    }
                    if (shopDetailData.data.year_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("年付", isSelect = true, price = shopDetailData.data.year_price, cycle = "year_price", period = "year_price")
                        )
                    }
                    if (shopDetailData.data.two_year_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("两年付", isSelect = true, price = shopDetailData.data.two_year_price, cycle = "two_year_price", period = "two_year_price")
                        )
                    }
                    if (shopDetailData.data.three_year_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("三年付", isSelect = true, price = shopDetailData.data.three_year_price, cycle = "three_year_price", period = "three_year_price")
                        )
                    }
                    if (shopDetailData.data.reset_price > 0) {
                        payMethodList.add(
                            PayMethodEntity("流量包", isSelect = true, price = shopDetailData.data.reset_price, cycle = "reset_price", period = "reset_price")
                        )
                    }
                    findViewById<TextView>(R.id.shopNmae).text = shopDetailData.data.name
                    // The plan description is HTML and is rendered through Html.fromHtml.
                    findViewById<TextView>(R.id.shopRemark).text = Html.fromHtml(shopDetailData.data.content)

                    findViewById<TextView>(R.id.payMethodTitle).text = "付款周期"
                    // The first option in the order above becomes the default, so a plan with a
                    // month price and a year price starts on month. At least one price must be
                    // positive, because first() throws on an empty list.
                    orderItem = payMethodList.first()
                    // Only this option gets the plan id. An option chosen later through
                    // updateOrderPrice carries whatever plan_id it already had.
                    orderItem.plan_id = shopDetailData.data.id.toString()
                    updateOrderPrice(orderItem)
                    runOnUiThread {
                        adapterLazy.value.notifyDataSetChanged()
                    }
                    findViewById<LinearLayout>(R.id.preferentialContenView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.GONE
                } else {
                    // 请求失败
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.VISIBLE
                    // Retry repeats both startup requests, the plan details and the payment
                    // channel.
                    findViewById<LinearLayout>(R.id.errorContenView).findViewById<TextView>(R.id.retry_button).setOnClickListener {
                        getShopDetailData()
                        getPaymethodRequest()
                    }
                }


            }

        })


    }

    /**
     * The layout is set before any findViewById call, and both requests start only after every
     * listener is in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_apps_shop_detail)
        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.menu_item_shop_detail)
        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            finish()
        }
        // Kept so the anonymous RequestCallBack objects below can reach the activity, since this
        // inside them means the callback.
        val mActivity = this
        findViewById<RecyclerView>(R.id.payMethod_recycle).run {
            adapter = adapterLazy.value
        }
        findViewById<Button>(R.id.check_couponsBtn).setOnClickListener {
            //运行检验优惠券是否有效
            checkCouponIsVaild()
        }


        // Creates an order for orderItem. The coupon code goes with it only if the field holds
        // text that is not blank.
        findViewById<Button>(R.id.goBuyBtn).setOnClickListener {
            var couponCode = findViewById<EditText>(R.id.couponsNmae_editText).text
            var body = if (couponCode == null || couponCode.isBlank()) {
                FormBody.Builder()
                    .add("cycle", orderItem.cycle)
                    .add("period", orderItem.period)
                    .add("plan_id", orderItem.plan_id)
                    .build()
            } else {
                FormBody.Builder()
                    .add("cycle", orderItem.cycle)
                    .add("period", orderItem.period)
                    .add("plan_id", orderItem.plan_id)
                    .add("coupon_code", couponCode.toString())
                    .build()
            }
            mActivity.showLoadingDialog()
            // The save request moves on to the order-details request only when it succeeds with
            // code 200; any other code does nothing.
            RequestHelper.instance()?.post(BASEURL + "user/order/save", body, object : RequestCallBack() {
                override fun onFailed(code: Int, msg: String) {
                    mActivity.closeLoadingDialog()
                    // An existing unpaid or pending order is matched by the exact server message
                    // text. Only that message gets the dialog that leads to the order list; any
                    // other error is shown as a toast.
                    if (msg.contains("您有未付款或开通中的订单，请稍后再试或将其取消")) {
                        var alert_dialog = BaseDialog(mActivity)
                        var inflate =
                            LayoutInflater.from(mActivity).inflate(R.layout.dialog_center, null)
                        inflate.findViewById<TextView>(R.id.dialog_alert_title).text = "您有未付款或开通中的订单，请去订单列表完成支付"
                        // The cancel button is hidden, so the dialog can be closed only by tapping
                        // outside it or by confirming.
                        inflate.findViewById<TextView>(R.id.dialog_alert_cancel).visibility = View.GONE
                        inflate.findViewById<TextView>(R.id.dialog_alert_confirm).text = "去支付"
                        alert_dialog.window!!.setContentView(inflate)
                        alert_dialog.setCanceledOnTouchOutside(true)
                        alert_dialog.show()
                        var d_confirmBtn = inflate.findViewById<TextView>(R.id.dialog_alert_confirm)
                        d_confirmBtn.setOnClickListener {
                            alert_dialog.dismiss()
                            mActivity.finish()
                            // EVENTBUS_UPDATEVIEWSEND with "USERSUBSCRIBEKEY" is posted before the order
                            // list opens. This is the same sequence used below for the non-pay
                            // choice and for type -1.
                            var messageEvent = MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND)
                            messageEvent.bundle.putString("key_string", "USERSUBSCRIBEKEY")
                            EventBus.getDefault().post(messageEvent)
                            mActivity.startActivity(Intent(mActivity, OrderListActivity::class.java))
                        }

                    } else {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }

                // The loading dialog is closed here and reopened for the details request, so it
                // stays up across both calls.
                override fun onSuccess(code: Int, data: String) {
                    mActivity.closeLoadingDialog()
                    val gson = Gson()
                    // The data field of this response is the new order's trade number, which the
                    // details request below uses.
                    val orderTrade_no = gson.fromJson(data, OrderTradeNoEntity::class.java)
                    if (code == 200) {
                        mActivity.showLoadingDialog()
                        // 获取订单详情后弹出支付选择
                        RequestHelper.instance()?.get(
                            BASEURL + "user/order/details?trade_no=" + orderTrade_no.data,
                            object : RequestCallBack() {
                                override fun onFailed(code: Int, msg: String) {
                                    mActivity.closeLoadingDialog()
                                }

                                override fun onSuccess(code: Int, data: String) {
                                    mActivity.closeLoadingDialog()
                                    if (code == 200) {
                                        val orderDetail = Gson().fromJson(data, OrderDetailEntity::class.java)
                                        // showPayDialog receives the order details, and its
                                        // callback gets the dialog and the user's choice as type.
                                        showPayDialog(
                                            mActivity,
                                            orderDetail.data
                                        ) { dialog, type ->
                                            //1: 校验订单后打开支付页面, 其它: 跳转到订单列表
                                            if (type == 1) {
                                                // Checks the order against payItem, whose trade_no
                                                // is set below to this order's number.
                                                UserVModel().checkOrderForPayIsValid(
                                                    payItem
                                                ) { data, errorInfo ->
                                                    when {
                                                        // Any error message shows a fixed maintenance notice
                                                        // instead of the server's text. Because outside taps
                                                        // are disabled, only the two dialog buttons close
                                                        // it.
                                                        errorInfo.isNotNullOrEmpty() -> {
                                                            // 显示alert
                                                            var alert_dialog = BaseDialog(mActivity)
                                                            var inflate =
                                                                LayoutInflater.from(mActivity).inflate(R.layout.dialog_center, null)
                                                            inflate.findViewById<TextView>(R.id.dialog_alert_title).text =
                                                                "APP支付通道目前在维护,请在手机浏览器访问官网 shop.example 在'我的订单'->'继续付款'完成支付!"
                                                            alert_dialog.window!!.setContentView(inflate)
                                                            alert_dialog.setCanceledOnTouchOutside(false)
                                                            alert_dialog.show()
                                                            inflate.findViewById<TextView>(R.id.dialog_alert_confirm).setOnClickListener {
                                                                alert_dialog.dismiss()
                                                            }
                                                            inflate.findViewById<TextView>(R.id.dialog_alert_cancel).setOnClickListener {
                                                                alert_dialog.dismiss()
                                                            }
                                                        }
                                                        else -> {
                                                            // A result of type -1 sends the user to the order
                                                            // list. Any other result is taken as a payment page
                                                            // address.
                                                            if (data?.type == -1) {
                                                                //跳转到订单列表
                                                                mActivity.finish()
                                                                var messageEvent =
                                                                    MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND)
                                                                messageEvent.bundle.putString(
                                                                    "key_string",
                                                                    "USERSUBSCRIBEKEY"
                                                                )
                                                                EventBus.getDefault().post(messageEvent)
                                                                mActivity.startActivity(
                                                                    Intent(
                                                                        mActivity,
                                                                        OrderListActivity::class.java
                                                                    )
                                                                )
                                                            } else {
                                                                // The activity finishes before the next screen
                                                                // starts, so going back from the payment page skips
                                                                // this screen.
                                                                mActivity.finish()
                                                                // 打开支付页面
                                                                AlipayDetailActivity.WEB_URL = data?.data.toString()
                                                                mActivity.startActivity(
                                                                    Intent(
                                                                        mActivity,
                                                                        AlipayDetailActivity::class.java
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                mActivity.finish()
                                                var messageEvent = MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND)
                                                messageEvent.bundle.putString("key_string", "USERSUBSCRIBEKEY")
                                                EventBus.getDefault().post(messageEvent)
                                                mActivity.startActivity(Intent(mActivity, OrderListActivity::class.java))
                                            }
                                        }
                                    }
                                }
                            })
                        // Runs right after the details request is issued. payItem is read only
                        // later, from the pay dialog's callback, so it carries this order's trade
                        // number there.
                        payItem?.trade_no = orderTrade_no.data
                    }
                }

            })

        }
        // Both requests start together, and neither waits for the other.
        getShopDetailData()
        getPaymethodRequest()

    }

    /**
     * Returns the same layout that onCreate already sets.
     */
    override fun getLayoutId() = R.layout.layout_apps_shop_detail
    override fun getStatusBarColor() = R.color.colorWhite
    /**
     * Makes payMethod the current option and draws up to three lines from its prices. Prices are
     * in hundredths: 1500 is shown as 总价金额: ¥15.00.
     */
    fun updateOrderPrice(payMethod: PayMethodEntity) {
        orderItem = payMethod
        // The total line always shows the list price. The coupon result appears only on the
        // combined line below.
        val orderPrice = payMethod.price.toDouble() / 100
        val totalPriceText = "总价金额: ¥${DecimalFormat("#0.00").format(orderPrice)}"
        findViewById<TextView>(R.id.totalpriceText).run {
            // In "总价金额: ¥" the yen sign is at index 6 and the digits start at 7. So the red color
            // covers the sign and the amount, while bold and the larger size cover only the
            // digits.
            typeSpan(totalPriceText, range = 7..totalPriceText.length, typefaceStyle = Typeface.BOLD)
            foregroundColorIntSpan(range = 6..totalPriceText.length, foregroundColorInt = getColor(R.color.colorPrimary_red_clean))
            sizeSpan(range = 7..totalPriceText.length, sizes = 16f)
        }

        // A discount of zero hides the discount line, so it appears only after a coupon has set
        // discountPrice.
        if (payMethod.discountPrice == 0) {
            findViewById<TextView>(R.id.preferentialPriceText).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.preferentialPriceText).visibility = View.VISIBLE
            val preferentialPrice = payMethod.discountPrice.toDouble() / 100
            val preferentialPriceText = "优惠金额: ¥${DecimalFormat("#0.00").format(preferentialPrice)}"
            findViewById<TextView>(R.id.preferentialPriceText).run {
                // These labels have the same four-character prefix as the total, so the same 6 and
                // 7 offsets hold here.
                typeSpan(preferentialPriceText, range = 7..preferentialPriceText.length, typefaceStyle = Typeface.BOLD)
                foregroundColorIntSpan(
                    range = 6..preferentialPriceText.length,
                    foregroundColorInt = getColor(R.color.colorPrimary_red_clean)
                )
                sizeSpan(range = 7..preferentialPriceText.length, sizes = 16f)
            }

        }

        // A combined price of zero hides the line, so a coupon that brings the price to exactly
        // zero shows no combined line. A type 1 coupon worth more than the price leaves a negative
        // value, which is still shown.
        if (payMethod.combinedPrice == 0) {
            findViewById<TextView>(R.id.combinedPriceText).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.combinedPriceText).visibility = View.VISIBLE
            val combinedPrice = payMethod.combinedPrice.toDouble() / 100
            val combinedPriceText = "合计金额: ¥${DecimalFormat("#0.00").format(combinedPrice)}"
            findViewById<TextView>(R.id.combinedPriceText)
                .run {
                    // The same offsets as the total line: red from the yen sign, bold and larger
                    // digits from index 7.
                    typeSpan(combinedPriceText, range = 7..combinedPriceText.length, typefaceStyle = Typeface.BOLD)
                    foregroundColorIntSpan(
                        range = 6..combinedPriceText.length,
                        foregroundColorInt = getColor(R.color.colorPrimary_red_clean)
                    )
                    sizeSpan(range = 7..combinedPriceText.length, sizes = 16f)
                }


        }
    }


}
