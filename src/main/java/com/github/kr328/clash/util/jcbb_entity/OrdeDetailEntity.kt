/*
 * Turns an OrderDetailItem into display text: a name built from the plan name and a label picked
 * by matching period against PayCycleType, and a price formatted to two decimals.
 */
package com.github.kr328.clash.util.jcbb_entity

import java.text.DecimalFormat

fun getOrderName(item: OrderDetailItem): String {
    var orderName = ""
    val period = item.period

    if (period == PayCycleType.MONTH.period()){
        orderName = "${item.plan?.name} * 月付"
    }
    if (period == PayCycleType.QUARTER.period()){
        orderName = "${item.plan?.name} * 季付"
    }
    if (period == PayCycleType.YEAR.period()){
        orderName = "${item.plan?.name} * 年付"
    }
    // A period matching none of the three cycles returns an empty name.
    return orderName
}


fun getOrderPrice(item: OrderDetailItem): String {
    var orderTotalAmount = 0.0
    val period = item.period
    if (period == PayCycleType.MONTH.period()){
        orderTotalAmount = item.total_amount.toDouble() / 100
    }
    if (period == PayCycleType.QUARTER.period()){
        orderTotalAmount = item.total_amount.toDouble() / 100
    }
    if (period == PayCycleType.YEAR.period()){
        orderTotalAmount = item.total_amount.toDouble() / 100
    }
    // An unmatched period leaves 0.0, giving "¥0.00"; a total_amount of 1990 gives 1990 / 100 =
    // 19.9, shown as "¥19.90".
    return  "¥" + DecimalFormat("#0.00").format(orderTotalAmount)
}
