/*
 * Shows a list of ShopClass entries as rows, each holding a name, an HTML-rendered remark, a
 * lowest-price label and a button that opens ShopDetailActivity through the owning fragment.
 * onCreateViewHolder inflates item_recycler_shoplist into a ShopListViewHolder, which looks up its
 * four TextViews once, and onBindViewHolder fills them for the row's position.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.Intent
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lormetix.lutils.ktx.common.foregroundColorIntSpan
import com.lormetix.lutils.ktx.common.sizeSpan
import com.lormetix.lutils.ktx.common.typeSpan
import androidx.recyclerview.widget.RecyclerView

import com.lormetix.lutils.res.getColor
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.ShopClass

import java.text.DecimalFormat

class ShopListAdpter(var resourceData: List<ShopClass>, var fragment: ShopPackageFragment?): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun getItemCount(): Int {
        return resourceData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns a ShopListViewHolder for every view
        // type.
        holder as ShopListViewHolder
        val shopdata = resourceData.get(position)
        holder.shopName.text = shopdata?.name
        // The first positive price is used, in the order month, quarter, year, one-time, and is
        // divided by 100 for display. For example, month_price 0 and quarter_price 2500 give
        // "低至:¥25.00起". If no price is positive, the label is empty.
        val price_long = if(shopdata.month_price>0){
            "低至:¥"+ DecimalFormat("#0.00").format(shopdata.month_price/100.0)+"起"
        }else if(shopdata.quarter_price>0){
            "低至:¥"+ DecimalFormat("#0.00").format(shopdata.quarter_price/100.0)+"起"
        }else if (shopdata.year_price>0){
            "低至:¥"+ DecimalFormat("#0.00").format(shopdata.year_price/100.0)+"起"
        }else if(shopdata.onetime_price>0){
            "低至:¥"+ DecimalFormat("#0.00").format(shopdata.onetime_price/100.0)+"起"
        }else {
            ""
        }
        holder.shopPrice.typeSpan(price_long, IntRange(0, price_long.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The range starts at index 3, so the three-character prefix "低至:" keeps its default color
        // and size, while the amount and the trailing text are recolored and resized.
        holder.shopPrice.foregroundColorIntSpan(3..price_long.lastIndex,getColor(R.color.colorPrimary_red_clean))
        holder.shopPrice.sizeSpan(3..price_long.lastIndex,12f)
        holder.shopRemark.text =Html.fromHtml(shopdata?.content)
        holder.shopDetailBtn.setOnClickListener {
            if(fragment!=null){
                // The id goes into the "goodsID" extra as a string, so the receiving screen has to
                // read a String extra. When fragment is null, a click does nothing.
                fragment?.startActivity(Intent(fragment?.activity,ShopDetailActivity::class.java).putExtra("goodsID",shopdata.id.toString()))
            }
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShopListViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_recycler_shoplist,
                parent,
                false
            )
        )
    }

    class ShopListViewHolder(item: View) : RecyclerView.ViewHolder(item){
        val shopName = item.findViewById<TextView>(R.id.shopNmae)
        val shopRemark = item.findViewById<TextView>(R.id.shopRemark)
        val shopPrice = item.findViewById<TextView>(R.id.shopPrice)
        val shopDetailBtn = item.findViewById<TextView>(R.id.shopDetailBtn)
    }
}
