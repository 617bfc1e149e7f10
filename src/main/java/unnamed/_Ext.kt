/*
 * Shows a bottom-sheet payment dialog for an order, fills its labels from the order's plan,
 * period, discount, balance and total, and passes the user's choice back through a callback.
 * Integer amounts are divided by 100 and formatted to two decimals. onPay gets the dialog and a
 * code, 1 for normal payment and 2 for forced charge, so the caller decides when to dismiss it.
 */
package unnamed

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.util.jcbb_entity.OrderDetailItem
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.belvetec.jcbb.R
import com.belvetec.jcbb.viewmodel.UserVModel
import java.text.DecimalFormat

fun showPayDialog(
    activity: AppCompatActivity,
    item: OrderDetailItem,
    onPay: (BottomSheetDialog, Int) -> Unit
) {
    // 构造商品下单弹窗
    val dialog = BottomSheetDialog(activity)
    val layoutInflater = LayoutInflater.from(activity)
    val contentView = layoutInflater.inflate(R.layout.layout_goods_orderprice, null)
    dialog.setContentView(contentView)
    dialog.show()

    // 商品名称
    val packageNameTextview = contentView.findViewById<TextView>(R.id.packageNameTextview)

    // 商品价格
    val packagePriceTextview = contentView.findViewById<TextView>(R.id.packagePriceTextview)

    // 余额
    val integralPriceTextview = contentView.findViewById<TextView>(R.id.balanceValueTextview)

    // 总价格
    val totalValueTextView = contentView.findViewById<TextView>(R.id.totalValueTextView)

    // 立即支付按钮
    val payBtn = contentView.findViewById<Button>(R.id.payBtn)

    // 取消按钮
    val dismissBtn = contentView.findViewById<ImageButton>(R.id.dismiss_Btn)

    // 强制扣费
    val payCompelBtn = contentView.findViewById<TextView>(R.id.payCompelBtn)

    dismissBtn.setOnClickListener {
        dialog.dismiss()
    }

    // The period string picks which plan price to show; e.g. "quarter_price" with quarter_price
    // 2999 gives 29.99. An unrecognised period gives 0.0 and leaves the name label unset. For the
    // three known periods, plan must be non-null or !! throws.
    val price = when (item.period) {
        "month_price" -> {
            packageNameTextview.text = item.plan?.name + " * 月付"
            item.plan!!.month_price.toDouble() / 100
        }

        "quarter_price" -> {
            packageNameTextview.text = item.plan?.name + " * 季付"
            item.plan!!.quarter_price.toDouble() / 100
        }

        "year_price" -> {
            packageNameTextview.text = item.plan?.name + " * 年付"
            item.plan!!.year_price.toDouble() / 100
        }

        else -> 0.0
    }

    // 保留两位小数
    packagePriceTextview.text = "¥" + DecimalFormat("#0.00").format(price)

    // The discount row is only filled when discount_amount is positive.
    if (item.discount_amount > 0) {
        val layout = contentView.findViewById<LinearLayout>(R.id.preferentialContenView)
        val preferentialNameTextview =
            contentView.findViewById<TextView>(R.id.preferentialNameTextview)
        val preferentialPriceTextview =
            contentView.findViewById<TextView>(R.id.preferentialPriceTextview)

        // The discount row takes the root view's visibility.
        layout.visibility = contentView.visibility
        preferentialNameTextview.text = "优惠金额"
        preferentialPriceTextview.text =
            "-¥" + DecimalFormat("#0.00").format(item.discount_amount.toDouble() / 100)
    }

    // Balance is shown as a deduction, e.g. 500 becomes -¥5.00.
    integralPriceTextview.text =
        "-¥" + DecimalFormat("#0.00").format(item.balance_amount.toDouble() / 100)

    // The total is shown as given, not recomputed from price, discount and balance.
    totalValueTextView.text =
        "¥" + DecimalFormat("#0.00").format(item.total_amount / 100.0)

    // Code 1 marks normal payment, and the dialog stays open until onPay closes it.
    payBtn.setOnClickListener {
        onPay(dialog, 1)
    }

    // Code 2 marks the forced charge. After onPay returns, a new UserVModel reloads user info with
    // an empty callback.
    payCompelBtn.setOnClickListener {
        onPay(dialog, 2)
        // 刷新用户信息
        UserVModel().getUserInfo { }
    }
}
