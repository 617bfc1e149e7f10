/*
 * Binds a list of OrderDetailItem records into order rows for OrderListActivity and handles cancel
 * and pay taps on each row. onCreateViewHolder inflates a row, and OrderListViewHolder looks up
 * its views once; onBindViewHolder fills them from the item and wires both buttons. Cancel asks
 * for confirmation and, once cancelOrder answers, reloads the list through the activity. Pay opens
 * a payment chooser, checks the order, then shows a notice, refreshes and posts an event, or hands
 * a URL to AlipayDetailActivity.
 */
package unnamed

import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.jcbb_activty.AlipayDetailActivity
import com.github.kr328.clash.jcbb_activty.OrderListActivity
import com.github.kr328.clash.util.jcbb_entity.OrderDetailItem
import com.github.kr328.clash.util.jcbb_entity.getOrderName
import com.github.kr328.clash.util.jcbb_entity.getOrderPrice
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.github.kr328.clash.util.jcbbdialog.BaseDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lormetix.lutils.ktx.common.foregroundColorIntSpan
import com.lormetix.lutils.ktx.common.isNotNullOrEmpty
import com.lormetix.lutils.ktx.common.sizeSpan
import com.lormetix.lutils.ktx.common.typeSpan
import com.lormetix.lutils.res.getColor
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.PayItem
import com.belvetec.jcbb.viewmodel.UserVModel
import java.util.Date
import org.greenrobot.eventbus.EventBus

/**
 * resourceData is read by position on every bind, so replacing it needs a matching notify call for
 * the RecyclerView to redraw.
 */
class OrderlistAdapter(var resourceData: List<OrderDetailItem>, var orderActivity: OrderListActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return resourceData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder only returns OrderListViewHolder.
        holder as OrderListViewHolder
        val item = resourceData.get(i)
        holder.orderCodeValueTextView.text = item.trade_no
        holder.ordernameValueTextView.text = getOrderName(item)
        val orderPrice = getOrderPrice(item)
        // style the price text with spans
        holder.orderPriceValueTextView.typeSpan(orderPrice, 0..orderPrice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.orderPriceValueTextView.foregroundColorIntSpan(0..orderPrice.length, getColor(R.color.colorPrimary_red))
        // The size span is given index 1 to length minus 2, leaving the first character and the
        // tail outside it; a 6-character price passes 1..4.
        holder.orderPriceValueTextView.sizeSpan(1..orderPrice.length - 2, 15f)
        // updated_at is treated as seconds and scaled to milliseconds for Date, so 90 becomes
        // 90000.
        holder.payTimeValueTextView.text =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(item.updated_at * 1000));
        // Status 0 is unpaid and is the only state that shows the cancel and pay buttons; 2 is
        // cancelled; every other value falls through to completed. Visibility is set in every
        // branch because rows are recycled.
        if (item.status == 0){
            holder.orderStateTextView.text = "待支付"
            holder.orderCancelBtn.visibility = View.VISIBLE
            holder.orderPayBtn.visibility = View.VISIBLE
            holder.orderStateTextView.setTextColor(getColor(R.color.colorPrimary_red))
        } else if(item.status == 2) {
            holder.orderStateTextView.text = "已取消"
            holder.orderCancelBtn.visibility = View.GONE
            holder.orderPayBtn.visibility = View.GONE
        }else {
            holder.orderStateTextView.text = "已完成"
            holder.orderCancelBtn.visibility = View.GONE
            holder.orderPayBtn.visibility = View.GONE
        }

        holder.orderCancelBtn.setOnClickListener {
            val dialog = BaseDialog(orderActivity)
            val dialogContentView =
                 LayoutInflater.from(orderActivity)
                    .inflate(R.layout.dialog_center, null)
            dialogContentView.findViewById<TextView>(R.id.dialog_alert_title)
                .text = "是否取消支付?"
            dialog.window!!.setContentView(dialogContentView)
            // Tapping outside closes this confirm dialog, unlike the payment notice further down.
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            dialogContentView.findViewById<TextView>(R.id.dialog_alert_confirm)
                .setOnClickListener {
                    // The list is reloaded and the dialog closed whatever success and des say.
                    //调用取消支付
                    UserVModel().cancelOrder(item.trade_no) { success: Boolean, des: String? ->
                        orderActivity.getOrderListData()
                        dialog.dismiss()
                    }
                }
            // With classId 0 this listener only dismisses the dialog.
            dialogContentView.findViewById<TextView>(R.id.dialog_alert_cancel)
                .setOnClickListener(DismissOrLoginClickListener(dialog, 0))


        }
        holder.orderPayBtn.setOnClickListener {
            showPayDialog(orderActivity, item) { dialog: BottomSheetDialog, type: Int ->
                if (type == 1) {
                    var payItem = PayItem()
                    payItem.trade_no = item.trade_no ?: ""
                    // The id comes from the activity's payItem when one is set; otherwise
                    // PayItem's default id is kept.
                    payItem.id = orderActivity.payItem?.id ?: payItem.id
                    var userVModel = UserVModel()
                    userVModel.checkOrderForPayIsValid(payItem, { entity, message ->
                        if (message.isNotNullOrEmpty()) {
                            // This dialog shadows the bottom sheet parameter of the same name, so
                            // inside this branch dialog refers to the BaseDialog.
                            val dialog = BaseDialog(orderActivity)
                            val dialogContentView =
                                 LayoutInflater.from(orderActivity)
                                    .inflate(R.layout.dialog_center, null)
                            dialogContentView.findViewById<TextView>(R.id.dialog_alert_title)
                                .text = "APP支付通道目前在维护,请在手机浏览器访问官网 shop.example 在'我的订单'->'继续付款'完成支付!"
                            dialog.window!!.setContentView(dialogContentView)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.show()
                            dialogContentView.findViewById<TextView>(R.id.dialog_alert_confirm)
                                .setOnClickListener(DismissOrCrispClickListener(dialog, 0))
                            dialogContentView.findViewById<TextView>(R.id.dialog_alert_cancel)
                                .setOnClickListener(DismissOrFinishClickListener(dialog, 0))
                        } else {
                            // A type of -1 reloads the list and posts an EVENTBUS_UPDATEVIEWSEND message
                            // with the key string instead of opening a payment page.
                            if (entity != null && entity.type == -1) {
                                orderActivity.getOrderListData()
                                EventBus.getDefault().post(MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND).apply {
                                    bundle.putString("key_string", "USERSUBSCRIBEKEY")
                                })
                            } else {
                                // The list activity is finished and the static WEB_URL is set
                                // before AlipayDetailActivity starts, so the URL is in place when
                                // that activity launches.
                                orderActivity.finish()
                                AlipayDetailActivity.WEB_URL = entity?.data.toString()    //url连接
                                orderActivity.startActivity(Intent(orderActivity, AlipayDetailActivity::class.java))
                            }
                        }
                    })

                } else {

                    orderActivity.getOrderListData()

                }
                // Closes the bottom sheet on every path; for type 1 this runs once the check has
                // been requested, not necessarily after its callback.
                dialog.dismiss()
            }

        }

    }

    override fun onCreateViewHolder( group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // The row is inflated with attachToRoot false, so RecyclerView attaches the row itself
        // while the layout params still come from the parent.
        val view = LayoutInflater.from(group.context).inflate(R.layout.item_recycler_order_list, group, false)
        return OrderListViewHolder(view)
    }




    /**
     * Holds the row's views so findViewById runs once per created view rather than on each bind;
     * all seven are TextViews, including the two buttons.
     */
    class OrderListViewHolder(view : View) : RecyclerView.ViewHolder(view){
        val orderCodeValueTextView = view.findViewById<TextView>(R.id.orderCodeValueTextView)
        val ordernameValueTextView = view.findViewById<TextView>(R.id.ordernameValueTextView)
        val orderPriceValueTextView = view.findViewById<TextView>(R.id.orderPriceValueTextView)
        val payTimeValueTextView = view.findViewById<TextView>(R.id.payTimeValueTextView)
        val orderStateTextView = view.findViewById<TextView>(R.id.orderStateTextView)
        val orderCancelBtn = view.findViewById<TextView>(R.id.orderCancelBtn)
        val orderPayBtn = view.findViewById<TextView>(R.id.orderPayBtn)
    }

}
