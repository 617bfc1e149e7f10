/*
 * Shows payment methods as selectable text rows and keeps exactly one selected. A tap clears every
 * item's isSelect, marks the tapped one, makes the activity's matching payMethodList entry its
 * order item, stamps it with the goods ID, then asks the activity to refresh price and coupon
 * check before redrawing.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.kr328.clash.jcbb_activty.ShopDetailActivity
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.PayMethodEntity

class ShopDetailPayAdpter(
    var resourceData: List<PayMethodEntity>,
    var myActivity: ShopDetailActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShopdetalPayMethodViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_shop_paymethod, parent, false))
    }

    class  ShopdetalPayMethodViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: TextView = view.findViewById(R.id.select_paythod_box)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ShopdetalPayMethodViewHolder
        val payitem = resourceData[position]
        holder.checkBox.isSelected = payitem.isSelect
        holder.checkBox.text = payitem.title
        holder.checkBox.setOnClickListener { view ->

            for (data in resourceData) {
                data.isSelect = false
            }
            payitem.isSelect = true
            view.findViewById<TextView>(R.id.select_paythod_box).isSelected = true
            // payMethodList is indexed by adapter position, so it must match resourceData in order
            // and length. For example, tapping row 2 picks payMethodList[2].
            val payMethod = myActivity.payMethodList[position]
            myActivity.orderItem = payMethod
            payMethod.plan_id = myActivity.getGoodsID()
            myActivity.updateOrderPrice(payMethod)
            myActivity.checkCouponIsVaild()
            // Redrawing every row is what turns off the previously selected row, since only the
            // tapped view was updated directly.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return resourceData.size
    }
}
