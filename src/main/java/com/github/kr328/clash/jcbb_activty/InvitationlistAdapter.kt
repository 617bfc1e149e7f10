/*
 * Shows each invitation detail item as a RecyclerView row with an amount and a formatted time. It
 * keeps the list it was given by reference, so changes the activity makes to that list appear
 * after a notify call.
 */
package com.github.kr328.clash.jcbb_activty

import android.icu.text.SimpleDateFormat
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.util.jcbb_entity.InvitaItem
import com.belvetec.jcbb.R
import java.text.DecimalFormat
import java.util.Date

public class InvitationlistAdapter(
    private var resourceData: List<InvitaItem>,
    activty: InvitationActivty,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class InvitationlistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val invitaSettlementTextView: TextView =
            view.findViewById(R.id.invitaSettlementTextView)
        val invitaPriceTextView: TextView =
            view.findViewById(R.id.invitaPriceTextView)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationlistViewHolder {
        return InvitationlistViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.item_recycler_invitation,
                    parent,
                    false
                )
        )
    }

    /**
     * Requires API 24 because android.icu SimpleDateFormat is used; it formats in the device's
     * default time zone.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates InvitationlistViewHolder
        // instances.
        holder as InvitationlistViewHolder
        var data = resourceData[position]
        // get_amount is divided by 100 and shown with two decimals, so 500 shows as 5.00.
        var commis: Double = data.get_amount.toDouble() / 100
        holder.invitaPriceTextView.text = DecimalFormat("#0.00").format(commis)
        // Date takes milliseconds, so created_at is multiplied by 1000, treating it as seconds.
        var date =  Date(data.created_at*1000)
        holder.invitaSettlementTextView.text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
    }

    /**
     * Reads the size of the shared list each time, so the count follows the activity's in-place
     * updates.
     */
    override fun getItemCount(): Int {
        return resourceData.size;
    }
}
