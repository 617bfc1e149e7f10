/*
 * Shows the user's orders from "user/order/fetch" in a vertical RecyclerView and separately loads
 * the available payment methods. The list and the adapter share the same orderlist instance. The
 * fetch callback replaces its contents in place and then notifies the adapter, so the adapter must
 * be attached in onCreate before data arrives. Error and empty panels mirror the load result, and
 * the retry button reruns the fetch.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_entity.OrderDetailItem
import com.github.kr328.clash.util.jcbb_entity.OrderListEntity
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.google.gson.Gson
import com.lormetix.lutils.ktx.common.isNotNullOrEmpty
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.PayItem
import com.belvetec.jcbb.viewmodel.UserVModel

import com.github.kr328.clash.BASEURL

import unnamed.OrderlistAdapter

class OrderListActivity : JCBBBaseActivty() {

    /**
     * Starts as a default PayItem and is replaced when the payment-method callback returns without
     * an error.
     */
    var payItem: PayItem? = PayItem()

    /**
     * Owned by this activity and shared by reference with the adapter. It is only mutated in
     * place, never reassigned, so the adapter keeps seeing the current data.
     */
    var orderlist: MutableList<OrderDetailItem> = mutableListOf()


    /**
     * Created on first access, which happens when onCreate assigns it to the RecyclerView.
     */
    private val adapter by lazy {
        OrderlistAdapter(resourceData = orderlist, this)
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_apps_order_list
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorbgWhite
    }

    fun getOrderListData() {
        showLoadingDialog()

        RequestHelper.instance()?.get(BASEURL + "user/order/fetch", object : RequestCallBack() {
            // Unlike the success path, any failure code shows the error panel with a retry.
            override fun onFailed(code: Int, body: String?) {
                closeLoadingDialog()
                findViewById<LinearLayout>(R.id.errorContenView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.errorContenView).findViewById<TextView>(
                    R.id.retry_button
                )
                    .setOnClickListener {
                        getOrderListData()
                    }
            }

            override fun onSuccess(code: Int, body: String?) {
                closeLoadingDialog()
                // The body is parsed before the status code is checked.
                val orderListEntity = Gson().fromJson(body, OrderListEntity::class.java)
                if (code == 200) {
                    // Clear then addAll replaces the contents in place, keeping the adapter's
                    // reference valid.
                    orderlist.clear()
                    orderlist.addAll(orderListEntity.data)
                    // The notify call is posted to the UI thread so the RecyclerView redraws from
                    // there.
                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                    }

                    // Both panels are reset first so a successful retry hides a previous error.
                    // The empty panel is shown only for zero orders.
                    findViewById<LinearLayout>(R.id.emptyContenView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.GONE

                    if (orderlist.size == 0) {
                        findViewById<LinearLayout>(R.id.emptyContenView).visibility =
                            View.VISIBLE
                    }
                } else {
                    // Non-200 responses reuse the failure handling: they show the error panel and
                    // wire retry.
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.errorContenView).findViewById<TextView>(
                        R.id.retry_button
                    )
                        .setOnClickListener { getOrderListData() }
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        setContentView(R.layout.layout_apps_order_list)

        // Lets the RecyclerView skip relayout of its own size when the adapter contents change.
        findViewById<RecyclerView>(R.id.order_recycler_view).setHasFixedSize(true)

        findViewById<RecyclerView>(R.id.order_recycler_view).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Attached before the fetch starts so the later notifyDataSetChanged reaches a bound
        // adapter.
        findViewById<RecyclerView>(R.id.order_recycler_view).adapter = adapter

        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.order_list_title)

        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            finish()
        }

        // The order fetch and the payment-method request below run independently, and neither
        // waits for the other.
        getOrderListData()

        // Requests "user/order/getPaymentMethod". A null or empty error keeps the last payment
        // method from the list. payItem becomes null if the list is null or empty. Any other error
        // is shown as a short toast.
        UserVModel().getPaymentMethod { list, error ->
            if (!error.isNotNullOrEmpty()) {
                payItem = list?.lastOrNull()
            } else {
                Toast.makeText(this@OrderListActivity, error, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
