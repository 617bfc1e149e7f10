package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.ShopClass

class ShopPackageFragment(var shopList:List<ShopClass> = listOf()): Fragment() {

    var contentView: View? = null
    var recyclerView: RecyclerView? = null
    /**
     * The adapter is built once per fragment and reused when the view is recreated, so it keeps
     * the list given at construction or restored in onCreate.
     */
    private val shopListAdapter:ShopListAdpter by lazy { ShopListAdpter(shopList,this) }

    /**
     * The framework recreates this fragment with no arguments (rotation, process restore), so the
     * list comes back from the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString("shopList")?.let { shopList = Gson().fromJson(it, Array<ShopClass>::class.java).toList() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("shopList", Gson().toJson(shopList))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_shop_package, container,false)
        recyclerView = contentView?.findViewById<RecyclerView>(R.id.new_recycler_view)
        // Item changes must not alter the RecyclerView's own size, as fixed size is declared here.
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = shopListAdapter
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
