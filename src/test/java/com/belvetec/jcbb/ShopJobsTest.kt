package com.belvetec.jcbb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.PanelServer
import com.belvetec.jcbb.viewmodel.UserVModel
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.jcbb_activty.NewShopListActivity
import com.github.kr328.clash.jcbb_activty.ShopPackageFragment
import com.github.kr328.clash.jcbb_activty.ShopTitleFragmentPagesAdapter
import com.google.android.material.tabs.TabLayout
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    private lateinit var server: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)

    @Before fun setUp() { server = Host.startServer(); Host.startProvider() }
    @After fun tearDown() = server.stop()

    /** Creates the account on the backend and signs it in through the app's UserVModel. */
    private fun signIn(email: String = "shop@example.com") {
        val c = URL(server.baseUrl() + "/api/v1/passport/auth/register").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("email=$email&password=password123".toByteArray()) }
        assertEquals(200, c.responseCode)
        UserVModel().loginRequest(email, "password123")
        Host.waitFor("sign-in") { !prefs.getString("authorization_key", "").isNullOrEmpty() }
        UserVModel().getSubsceibInfo { }
        Host.waitFor("subscription") { prefs.contains("USERINFO") }
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the screen of the first intent [from] started for [cls] (others are passed over). */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        while (true) {
            val next = shadowOf(from).nextStartedActivity ?: error("${cls.simpleName} was not started")
            if (next.component?.className == cls.name) return start(cls, next)
        }
    }

    private fun main(): MainActivity {
        prefs.edit().putString("BASEURLKET", BASEURL).putString("BASEWEBURLKET", BASEWebURL).apply()
        val main = start(MainActivity::class.java)
        Host.waitFor("main design") { main.design != null }
        return main
    }

    private fun drawer(main: MainActivity, id: Int) {
        val b = main.design!!.binding
        b.drawerLayout.openDrawer(GravityCompat.START, false)
        b.navView.menu.performIdentifierAction(id, 0)
    }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun tabs(shop: NewShopListActivity): List<String> {
        val tl = shop.findViewById<TabLayout>(R.id.tl_table)
        return (0 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() }
    }

    /** The rows of page [page] of the plan pager. */
    private fun page(shop: NewShopListActivity, page: Int): List<View> {
        val vp = shop.findViewById<ViewPager>(R.id.vp_content)
        vp.currentItem = page
        Host.idle()
        val f = (vp.adapter as ShopTitleFragmentPagesAdapter).getItem(page) as ShopPackageFragment
        return rows(f.recyclerView!!)
    }

    @Test fun drawerShopItemOpensPlanTabsWithRows() {
        signIn()
        val main = main()
        drawer(main, R.id.shop_config)
        val shop = follow(main, NewShopListActivity::class.java)
        assertEquals(app.getString(R.string.menu_item_shop_config), text(shop.window.decorView, R.id.navationBar_title))
        Host.waitFor("plan tabs") { shop.findViewById<TabLayout>(R.id.tl_table).tabCount > 0 }
        assertEquals(listOf("流量套餐", "月付套餐", "季付套餐", "年付套餐"), tabs(shop))
        val row = page(shop, 1).single()
        assertEquals("标准月付", text(row, R.id.shopNmae))
        assertEquals("每月100GB流量，全部节点", text(row, R.id.shopRemark))
        val price = row.findViewById<TextView>(R.id.shopPrice).text as Spanned
        assertEquals("低至:¥15.00起", price.toString())
        val color = price.getSpans(0, price.length, ForegroundColorSpan::class.java).single()
        val size = price.getSpans(0, price.length, AbsoluteSizeSpan::class.java).single()
        assertEquals(listOf(3, price.length - 1), listOf(price.getSpanStart(color), price.getSpanEnd(color)))
        assertEquals(listOf(3, price.length - 1), listOf(price.getSpanStart(size), price.getSpanEnd(size)))
        assertEquals(1, price.getSpans(0, price.length, StyleSpan::class.java).size)
        assertEquals(listOf("流量包50GB"), page(shop, 0).map { text(it, R.id.shopNmae) })
        assertEquals(View.GONE, shop.findViewById<View>(R.id.emptyContenView).visibility)
        assertEquals(View.GONE, shop.findViewById<View>(R.id.errorContenView).visibility)
    }
}
