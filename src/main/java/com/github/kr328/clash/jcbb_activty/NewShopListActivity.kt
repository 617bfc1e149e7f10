/*
 * Loads the plan catalogue from "user/plan/fetch" and shows it as one swipeable page per price
 * group, with a tab above each page. onCreate sets the content view and starts the request. The
 * success callback sorts the plans into groups, appends each non-empty group to shopList and its
 * title to tabTitleList in the same order, and builds one ShopPackageFragment per group for the
 * ViewPager. The TabLayout is linked to the pager and then given those titles by index. Error and
 * empty panels cover the failure and no-plan cases, and the error panel's retry button reruns the
 * request.
 */
package com.github.kr328.clash.jcbb_activty

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.belvetec.jcbb.R
import com.belvetec.jcbb.service.Entity.ShopClass
import com.belvetec.jcbb.service.Entity.ShopListEntity

import com.github.kr328.clash.BASEURL

class NewShopListActivity : JCBBBaseActivty(), TabLayout.OnTabSelectedListener {
    /**
     * Holds one List<ShopClass> per non-empty group, in tab order, so index i here matches page i
     * and tabTitleList[i].
     */
    var shopList: MutableList<Any> = mutableListOf()

    /**
     * Tab titles, appended in step with shopList so the two stay index-aligned.
     */
    var tabTitleList: MutableList<String> = mutableListOf()

    override fun getLayoutId(): Int {
        return R.layout.layout_apps_new_shop
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorbgWhite
    }

    fun getShopListData() {
        showLoadingDialog()

        // The request goes to BASEURL plus the relative path, and its outcome arrives in one of
        // the two callbacks below.
        RequestHelper.instance()?.get(BASEURL + "user/plan/fetch", object : RequestCallBack() {
            override fun onFailed(code: Int, body: String?) {
                // The error panel and retry button are set up only when the code is not 200. A
                // failure reported with code 200 only leaves the loading dialog open.
                if (code != 200) {
                    closeLoadingDialog()
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.errorContenView).findViewById<TextView>(
                        R.id.retry_button
                    )
                        .setOnClickListener {
                            // Retry reruns the whole request, including the loading dialog.
                            getShopListData()
                        }
                }
            }

            override fun onSuccess(code: Int, body: String?) {
                closeLoadingDialog()

                if (code == 200) {
                    val shopListEntity = Gson().fromJson(body, ShopListEntity::class.java)
                    // Cleared before regrouping so a repeated successful load does not stack old
                    // groups ahead of new ones.
                    shopList.clear()

                    /**
                     * 流量套餐
                     */
                    val onetimeList = mutableListOf<ShopClass>()

                    /**
                     * 月付套餐，仅月付价格 > 700
                     */
                    val monthlyList = mutableListOf<ShopClass>()

                    /**
                     * 季付套餐
                     */
                    val quarterlyList = mutableListOf<ShopClass>()

                    /**
                     * 年付套餐，其余套餐
                     */
                    val yearlyList = mutableListOf<ShopClass>()

                    /**
                     * 限时套餐，当前不会被填充
                     */
                    val limitedList = mutableListOf<ShopClass>()



                    // Each plan goes into the first group it matches. A plan with onetime_price 0
                    // and month_price 800 goes to monthlyList. With month_price 500 it goes to no
                    // group at all. With month_price 0 and quarter_price 300 it goes to
                    // quarterlyList. With every price 0 it goes to yearlyList.
                    for (plan in shopListEntity.data) {
                        if (plan.onetime_price > 0) {
                            onetimeList.add(plan)
                            continue
                        }

                        if (plan.month_price > 0) {
                            if (plan.month_price > 700) {
                                monthlyList.add(plan)
                            }
                            continue
                        }

                        if (plan.quarter_price > 0) {
                            quarterlyList.add(plan)
                            continue
                        }

                        yearlyList.add(plan)
                    }

                    // Groups are added in a fixed order: onetime, monthly, quarterly, yearly,
                    // limited. Empty groups are skipped, so tabs exist only for groups with plans.
                    // For example, if only monthly and yearly have plans, there are two tabs and
                    // page 1 is yearly.
                    if (onetimeList.size > 0) {
                        shopList.add(onetimeList)
                        tabTitleList.add("流量套餐")
                    }

                    if (monthlyList.size > 0) {
                        shopList.add(monthlyList)
                        tabTitleList.add("月付套餐")
                    }

                    if (quarterlyList.size > 0) {
                        shopList.add(quarterlyList)
                        tabTitleList.add("季付套餐")
                    }

                    if (yearlyList.size > 0) {
                        shopList.add(yearlyList)
                        tabTitleList.add("年付套餐")
                    }

                    if (limitedList.size > 0) {
                        shopList.add(limitedList)
                        tabTitleList.add("限时套餐")
                    }

                    var fragments: MutableList<Fragment> = mutableListOf()

                    for (item in shopList) {
                        // The cast holds because only List<ShopClass> values are added to shopList
                        // above.
                        fragments.add((ShopPackageFragment(item as List<ShopClass>)))
                    }


                    // A new adapter replaces any earlier one, so the pages always reflect the
                    // latest grouping.
                    findViewById<ViewPager>(R.id.vp_content).adapter = ShopTitleFragmentPagesAdapter(
                        fragments, supportFragmentManager
                    )

                    // setupWithViewPager rebuilds the tabs from the adapter, so titles must be
                    // assigned after this call or they would be overwritten.
                    findViewById<TabLayout>(R.id.tl_table).setupWithViewPager(
                        findViewById<ViewPager>(
                            R.id.vp_content
                        )
                    )

                    for (index in 0 until tabTitleList.size) {
                        findViewById<TabLayout>(R.id.tl_table).getTabAt(index)?.text =
                            tabTitleList[index]
                    }

                    // Both panels are hidden first so a successful reload clears an earlier error.
                    // The empty panel is shown again only when no group had plans.
                    findViewById<LinearLayout>(R.id.emptyContenView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.GONE

                    if (shopList.size == 0) {
                        findViewById<LinearLayout>(R.id.emptyContenView).visibility =
                            View.VISIBLE
                    }


                } else {
                    // A non-200 success response is handled like a failure and shows the same
                    // retry path.
                    findViewById<LinearLayout>(R.id.errorContenView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.errorContenView).findViewById<TextView>(
                        R.id.retry_button
                    )
                        .setOnClickListener { getShopListData() }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        // Must run before any findViewById here or in getShopListData, since those look up views
        // in this layout.
        setContentView(R.layout.layout_apps_new_shop)

        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.menu_item_shop_config)

        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener { finish() }

        // Started after the layout is set so the callbacks can find the pager, tabs and panels.
        getShopListData()

        val tabLayout = findViewById<TabLayout>(R.id.tl_table)

        // Keeps the selected tab in step when the user swipes between pages.
        findViewById<ViewPager>(R.id.vp_content).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(tabLayout)
        )
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * Moves the pager to the page at the tapped tab's index, which matches shopList order.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        findViewById<ViewPager>(R.id.vp_content).currentItem = tab.position
    }
}
