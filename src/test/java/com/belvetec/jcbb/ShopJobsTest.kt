/*
 * Tests the plan shop, plan detail, pay sheet, pay page and order list under Robolectric against a
 * local panel server. Accounts are signed in through UserVModel rather than the login screen, and
 * orders are made or cancelled with raw panel calls. When a test needs other plans, serve restarts
 * the server with a custom plans array. Each screen is built from the intent the previous screen
 * queued, found through next, and every controller is kept so tearDown can destroy it.
 */
package com.belvetec.jcbb

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.PanelServer
import com.belvetec.jcbb.viewmodel.UserVModel
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.VERSIONURL
import com.github.kr328.clash.jcbb_activty.AlipayDetailActivity
import com.github.kr328.clash.jcbb_activty.NewShopListActivity
import com.github.kr328.clash.jcbb_activty.OrderListActivity
import com.github.kr328.clash.jcbb_activty.ShopDetailActivity
import com.github.kr328.clash.jcbb_activty.ShopListActivity
import com.github.kr328.clash.jcbb_activty.ShopPackageFragment
import com.github.kr328.clash.jcbb_activty.ShopTitleFragmentPagesAdapter
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbbdialog.BaseDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    /**
     * Replaced by serve, so tearDown stops the latest server.
     */
    private lateinit var server: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)

    @Before fun setUp() { server = Host.startServer(); Host.startProvider() }
    /** Destroys the screens, so that no listener of the core or of EventBus outlives its test. */
    @After fun tearDown() { try { screens.forEach { it.destroy() } } finally { server.stop() } }

    /**
     * Filled by start. A test that destroys a screen itself removes it from the list first, so it
     * is not destroyed twice.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** Creates the account on the backend and signs it in through the app's UserVModel, as LoginActivity does. */
    private fun signIn(email: String = "shop@example.com") {
        // No authorization key is stored yet, so this register call goes out without one.
        call("passport/auth/register", "email=$email&password=password123")
        UserVModel().loginRequest(email, "password123")
        // The subscription fetch needs the stored key, so it starts only once sign-in has saved
        // that key.
        Host.waitFor("sign-in") { !prefs.getString("authorization_key", "").isNullOrEmpty() }
        UserVModel().getSubsceibInfo { }
        Host.waitFor("subscription") { prefs.contains("USERINFO") }
    }

    /** Posts a form to the panel as the signed-in user (test setup, outside the app); gives data. */
    private fun call(path: String, form: String): String {
        val c = URL(BASEURL + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        // The header comes from the app's stored key, so these calls act as the user the app
        // signed in.
        prefs.getString("authorization_key", null)?.let { c.setRequestProperty("authorization", it) }
        c.outputStream.use { it.write(form.toByteArray()) }
        // Checking the status first turns a refused call into a plain assertion failure.
        assertEquals(200, c.responseCode)
        // Returns data as JSON text with the surrounding quotes trimmed: a string such as a trade
        // number comes back bare, and an object comes back as its JSON.
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.get("data").toString().trim('"')
    }

    /** Restarts the backend with these plans (JSON array) in place of the data file's. */
    private fun serve(plans: String) {
        server.stop()
        // The data file is read fresh each time, so earlier serve calls do not carry over. add
        // replaces the existing plans member.
        val seed = JsonParser.parseString(File("stubs/backend/panel-data.json").readText()).asJsonObject
        seed.add("plans", JsonParser.parseString(plans))
        val f = File.createTempFile("panel", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        // Port 0 lets the server pick a free port. The three globals are repointed so the app and
        // call() both use it.
        server = PanelServer(0, f.path).apply { start() }
        VERSIONURL = server.baseUrl() + "/app/version.json"
        BASEURL = server.baseUrl() + "/api/v1/"
        BASEWebURL = server.baseUrl() + "/#/"
    }

    /**
     * prices is pasted after transfer_enable, so it must be empty or start with a comma. Prices
     * are in cents, so 12000 is shown as ¥120.00.
     */
    private fun plan(id: Int, name: String, prices: String) =
        """{"id":$id,"name":"$name","content":"c$id","show":1,"sort":$id,"transfer_enable":10$prices}"""

    /**
     * Adds the controller before setup, so tearDown also destroys a screen whose setup throws.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    /** The first intent [from] started for [cls] (others, such as the core's screens, are passed over). */
    private fun next(from: Activity, cls: Class<*>): Intent {
        // Consumes queue entries until one names cls. Entries passed over are lost, and an empty
        // queue fails the test.
        while (true) {
            val next = shadowOf(from).nextStartedActivity ?: error("${cls.simpleName} was not started")
            if (next.component?.className == cls.name) return next
        }
    }

    /** The screens started since the last look (Robolectric keeps one queue for the app). */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T = start(cls, next(from, cls))

    private fun main(): MainActivity {
        // Written before the screen is created, so after serve the stored addresses match the
        // restarted server.
        prefs.edit().putString("BASEURLKET", BASEURL).putString("BASEWEBURLKET", BASEWebURL).apply()
        val main = start(MainActivity::class.java)
        Host.waitFor("main design") { main.design != null }
        return main
    }

    private fun drawer(main: MainActivity, id: Int) {
        val b = main.design!!.binding
        // Opened without animation. The item's screen is then taken from the queue by follow
        // instead of being waited for.
        b.drawerLayout.openDrawer(GravityCompat.START, false)
        b.navView.menu.performIdentifierAction(id, 0)
    }

    private fun rows(rv: RecyclerView): List<View> {
        // Measuring and laying out at a fixed 1080 × 4000 makes the RecyclerView bind its rows.
        // Only rows that fit in that height are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun rows(a: Activity, id: Int) = rows(a.findViewById<RecyclerView>(id))

    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun tabs(shop: NewShopListActivity): List<String> {
        val tl = shop.findViewById<TabLayout>(R.id.tl_table)
        return (0 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() }
    }

    /** The rows of page [page] of the plan pager. */
    private fun page(shop: NewShopListActivity, page: Int): List<View> {
        val vp = shop.findViewById<ViewPager>(R.id.vp_content)
        // Selecting the page and idling lets the pager create the fragment's view before its list
        // is read.
        vp.currentItem = page
        Host.idle()
        val f = (vp.adapter as ShopTitleFragmentPagesAdapter).getItem(page) as ShopPackageFragment
        return rows(f.recyclerView!!)
    }

    private fun shop(): NewShopListActivity = start(NewShopListActivity::class.java).also { shop ->
        Host.waitFor("plan tabs") { tabs(shop).isNotEmpty() }
    }

    /** Waits until the plan and the payment methods are in. */
    private fun loaded(d: ShopDetailActivity) = d.also {
        // Both the price bar and the payment method from the data must be in place before any
        // price is checked.
        Host.waitFor("plan detail") { shown(d, R.id.priceBottomView) && d.payItem?.name == "加密货币" }
    }

    /**
     * The plan id travels as the goodsID string extra.
     */
    private fun detail(goodsId: String) =
        loaded(start(ShopDetailActivity::class.java, Intent(app, ShopDetailActivity::class.java).putExtra("goodsID", goodsId)))

    private fun coupon(d: ShopDetailActivity, code: String) {
        d.findViewById<EditText>(R.id.couponsNmae_editText).setText(code)
        d.findViewById<View>(R.id.check_couponsBtn).performClick()
    }

    /** Waits for a shown dialog of type T other than [before]. */
    private inline fun <reified T : Dialog> dialog(before: Dialog? = ShadowDialog.getLatestDialog(), click: () -> Unit): T {
        click()
        Host.waitFor(T::class.java.simpleName) { ShadowDialog.getLatestDialog().let { it is T && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog() as T
    }

    private fun buy(d: ShopDetailActivity) = dialog<BottomSheetDialog> { d.findViewById<View>(R.id.goBuyBtn).performClick() }

    /**
     * In order: name with cycle, price, coupon discount, balance deduction and total.
     */
    private fun sheet(s: Dialog) = listOf(R.id.packageNameTextview, R.id.packagePriceTextview, R.id.preferentialPriceTextview,
        R.id.balanceValueTextview, R.id.totalValueTextView).map { s.findViewById<TextView>(it).text.toString() }

    private fun orders(list: OrderListActivity, n: Int): List<View> {
        // Waits for the count and for the loading dialog to close, so the rows read are those of
        // the finished load.
        Host.waitFor("$n orders") { list.orderlist.size == n && !list.loadingDialog.isShowing }
        return rows(list, R.id.order_recycler_view)
    }

    /**
     * Records the string of every MessageEvent on the bus while registered; the test must
     * unregister it.
     */
    class Events {
        val keys = mutableListOf<String?>()
        @Subscribe fun on(e: MessageEvent) { keys += e.string }
    }

    @Test fun drawerShopItemOpensPlanTabsWithRows() {
        signIn()
        val main = main()
        drawer(main, R.id.shop_config)
        val shop = follow(main, NewShopListActivity::class.java)
        assertEquals(app.getString(R.string.menu_item_shop_config), text(shop, R.id.navationBar_title))
        Host.waitFor("plan tabs") { tabs(shop).isNotEmpty() }
        assertEquals(listOf("流量套餐", "月付套餐", "季付套餐", "年付套餐"), tabs(shop))
        // Page 1 holds only the monthly plan.
        val row = page(shop, 1).single()
        assertEquals(listOf("标准月付", "每月100GB流量，全部节点"), listOf(text(row, R.id.shopNmae), text(row, R.id.shopRemark)))
        val price = row.findViewById<TextView>(R.id.shopPrice).text as Spanned
        assertEquals("低至:¥15.00起", price.toString())
        // In the 10-character price text, both spans run from index 3 to the end minus one and
        // cover exactly the ¥15.00 amount. The 3-character prefix and the final character stay
        // unstyled.
        for (span in listOf(ForegroundColorSpan::class.java, AbsoluteSizeSpan::class.java)) {
            val it = price.getSpans(0, price.length, span).single()
            assertEquals(listOf(3, price.length - 1), listOf(price.getSpanStart(it), price.getSpanEnd(it)))
        }
        assertEquals(listOf("流量包50GB"), page(shop, 0).map { text(it, R.id.shopNmae) })
        assertTrue(!shown(shop, R.id.emptyContenView) && !shown(shop, R.id.errorContenView))
        // recreated (a rotation), the pages come back with their plans
        val again = screens.last().recreate().get() as NewShopListActivity
        // screens.last() is the shop controller, added by follow after the main screen, so again
        // is the recreated shop.
        Host.waitFor("plan tabs again") { tabs(again).isNotEmpty() }
        assertEquals(listOf(listOf("流量包50GB"), listOf("标准月付")), again.supportFragmentManager.fragments
            .filterIsInstance<ShopPackageFragment>().map { f -> rows(f.recyclerView!!).map { text(it, R.id.shopNmae) } })
    }

    @Test fun rowButtonOpensDetailWhoseCycleChoiceSetsThePrice() {
        signIn()
        val shop = shop()
        page(shop, 1).single().findViewById<View>(R.id.shopDetailBtn).performClick()
        val d = loaded(follow(shop, ShopDetailActivity::class.java))
        assertEquals("1", d.getGoodsID())
        assertEquals(listOf("标准月付", "每月100GB流量，全部节点"), listOf(text(d, R.id.shopNmae), text(d, R.id.shopRemark)))
        assertEquals(listOf("月付", "季付", "年付", "流量包"), rows(d, R.id.payMethod_recycle).map { (it as TextView).text.toString() })
        // The monthly cycle is the starting choice, so the total starts at the monthly price.
        assertEquals("总价金额: ¥15.00", text(d, R.id.totalpriceText))
        // Choosing the second row, the quarter, updates the total, the selection and the period
        // the order will use.
        rows(d, R.id.payMethod_recycle)[1].performClick()
        assertEquals("总价金额: ¥40.00", text(d, R.id.totalpriceText))
        assertEquals(listOf(false, true, false, false), rows(d, R.id.payMethod_recycle).map { it.isSelected })
        assertEquals("quarter_price", d.orderItem.period)
    }

    @Test fun buyShowsThePaySheetAndPayOpensThePayPageThatLeadsToTheOrderList() {
        signIn()
        // Plan 2 has only a quarterly price of ¥30.00, so the sheet shows it with no discount or
        // balance.
        val d = detail("2")
        val sheet = buy(d)
        assertEquals(listOf("季度套餐 * 季付", "¥30.00", "", "-¥0.00", "¥30.00"), sheet(sheet))
        sheet.findViewById<View>(R.id.payBtn)!!.performClick()
        // Paying creates the order and closes the detail screen before the pay page opens.
        Host.waitFor("checkout") { d.isFinishing }
        val pay = follow(d, AlipayDetailActivity::class.java)
        val web = pay.findViewById<WebView>(R.id.payWebView)
        // The pay page loads the server's pay route for the new order's trade number.
        assertEquals(server.baseUrl() + "/pay/" + d.payItem!!.trade_no, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.mixedContentMode == WebSettings.MIXED_CONTENT_NEVER_ALLOW && !web.settings.allowFileAccess)
        // Going to the order route ends the pay page and opens the order list.
        pay.webClient.shouldOverrideUrlLoading(web, server.baseUrl() + "/#/order")
        assertTrue(pay.isFinishing)
        val list = follow(pay, OrderListActivity::class.java)
        // Removed from screens before being destroyed, so tearDown does not destroy it again.
        // Destroying the page also destroys its WebView.
        screens.first { it.get() === pay }.also { screens -= it }.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        val row = orders(list, 1).single()
        assertEquals(listOf(d.payItem!!.trade_no, "季度套餐 * 季付", "¥30.00", "待支付"),
            listOf(R.id.orderCodeValueTextView, R.id.ordernameValueTextView, R.id.orderPriceValueTextView, R.id.orderStateTextView).map { text(row, it) })
    }

    @Test fun drawerAndRenewalOpenOrderListWhoseRowsCancelAndPayByTheChosenType() {
        signIn()
        // Three orders are made outside the app: one cancelled, one paid and one left pending. The
        // list shows them newest first.
        val cancelled = call("user/order/save", "plan_id=1&period=month_price")
        call("user/order/cancel", "trade_no=$cancelled")
        val paid = call("user/order/save", "plan_id=2&period=quarter_price")
        server.markPaid(paid)
        val pending = call("user/order/save", "plan_id=3&period=year_price")
        // the rows' zone puts the orders at 15 o'clock, which a 12-hour clock shows as 03
        val zone = ZoneOffset.ofHours(((15 - LocalTime.now(ZoneOffset.UTC).hour + 24) % 24).let { if (it > 14) it - 24 else it })
        // For a UTC hour of 20, the offset is (15 − 20 + 24) % 24 = 19, which is above 14, so −5
        // hours, and 20 − 5 = 15. Offsets stay within −9 to +14.
        val appZone = android.icu.util.TimeZone.getDefault()
        // The ICU default zone is switched only while the row's time is read, and it is restored
        // right after.
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(java.util.TimeZone.getTimeZone(zone).id))
        val main = main()
        drawer(main, R.id.sub_setting)
        val list = follow(main, OrderListActivity::class.java)
        var rows = orders(list, 3)
        assertEquals(listOf(pending, paid, cancelled), rows.map { text(it, R.id.orderCodeValueTextView) })
        assertEquals(listOf("年度套餐 * 年付", "¥120.00", "待支付"), listOf(R.id.ordernameValueTextView, R.id.orderPriceValueTextView, R.id.orderStateTextView).map { text(rows[0], it) })
        assertEquals(listOf("待支付", "已完成", "已取消"), rows.map { text(it, R.id.orderStateTextView) })
        assertEquals(listOf(true, false, false), rows.map { it.findViewById<View>(R.id.orderPayBtn).visibility == View.VISIBLE })
        val shownTime = text(rows[0], R.id.payTimeValueTextView)
        android.icu.util.TimeZone.setDefault(appZone)
        // The expected text formats the order's updated_at at the same offset with a 24-hour
        // pattern.
        assertEquals(Instant.ofEpochSecond(list.orderlist[0].updated_at).atOffset(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), shownTime)
        // the sheet's other choice on the first row reloads the list; pay (1) checks out with the last method
        var sheet = dialog<BottomSheetDialog> { rows[0].findViewById<View>(R.id.orderPayBtn).performClick() }
        sheet.findViewById<View>(R.id.payCompelBtn)!!.performClick()
        // payCompelBtn closes the sheet without starting a pay page or finishing the list.
        assertTrue(!sheet.isShowing && !list.isFinishing && started().none { it == AlipayDetailActivity::class.java.name })
        rows = orders(list, 3)
        sheet = dialog<BottomSheetDialog> { rows[0].findViewById<View>(R.id.orderPayBtn).performClick() }
        sheet.findViewById<View>(R.id.payBtn)!!.performClick()
        Host.waitFor("checkout") { list.isFinishing }
        next(list, AlipayDetailActivity::class.java)
        // The pay page's static WEB_URL must name the pending order's trade number.
        assertEquals(server.baseUrl() + "/pay/" + pending, AlipayDetailActivity.WEB_URL)
        // the renewal button opens the list too; cancel asks, cancels and reloads
        main.design!!.binding.renewalBtn.performClick()
        // The main screen from before is still alive, so its renewal button can be used.
        val again = follow(main, OrderListActivity::class.java)
        val ask = dialog<BaseDialog> { orders(again, 3)[0].findViewById<View>(R.id.orderCancelBtn).performClick() }
        assertEquals("是否取消支付?", text(ask.window!!.decorView, R.id.dialog_alert_title))
        ask.findViewById<View>(R.id.dialog_alert_confirm).performClick()
        // A cancelled order carries status 2, and the loading dialog has closed once the list has
        // reloaded.
        Host.waitFor("cancelled") { again.orderlist[0].status == 2 && !again.loadingDialog.isShowing }
        assertEquals("已取消", text(orders(again, 3)[0], R.id.orderStateTextView))
        assertTrue(!ask.isShowing)
    }

    @Test fun longerCyclesAreOfferedOnceAndOrderedAsTheirOwnPeriod() {
        // A plan with only year, two-year and three-year prices, in cents.
        serve("[" + plan(1, "长期", ""","year_price":12000,"two_year_price":20000,"three_year_price":27000""") + "]")
        signIn()
        val d = detail("1")
        assertEquals(listOf("年付", "两年付", "三年付"), rows(d, R.id.payMethod_recycle).map { (it as TextView).text.toString() })
        rows(d, R.id.payMethod_recycle)[1].performClick()
        // The two-year row gives 20000 cents, or ¥200.00, as the sheet's total.
        assertEquals("¥200.00", sheet(buy(d))[4])
    }

    @Test fun groupingRuleSplitsPlansIntoTabs() {
        // Six plans with different price sets, which decide the tab each plan lands in.
        serve("[" + listOf(plan(1, "流量月", ""","onetime_price":1000,"month_price":800"""), plan(2, "月800", ""","month_price":800"""),
            plan(3, "月500", ""","month_price":500,"quarter_price":3000"""), plan(4, "季", ""","quarter_price":3000"""),
            plan(5, "年", ""","year_price":12000"""), plan(6, "无价", "")).joinToString(",") + "]")
        signIn()
        val shop = shop()
        assertEquals(listOf("流量套餐", "月付套餐", "季付套餐", "年付套餐"), tabs(shop))
        assertEquals(listOf(listOf("流量月"), listOf("月800"), listOf("季"), listOf("年", "无价")),
            (0..3).map { p -> page(shop, p).map { text(it, R.id.shopNmae) } })
        // The year page shows ¥120.00 from 12000 cents, and the priceless plan shows an empty
        // price.
        assertEquals(listOf("低至:¥120.00起", ""), page(shop, 3).map { text(it, R.id.shopPrice) })
        // The traffic plan shows its lowest price: 800 cents beats 1000, giving ¥8.00.
        assertEquals("低至:¥8.00起", text(page(shop, 0)[0], R.id.shopPrice))
        // ShopListActivity keeps every plan, ungrouped
        val list = start(ShopListActivity::class.java)
        Host.waitFor("plan list") { list.shopList.size == 6 }
    }

    @Test fun couponTypesSetDiscountAndCombinedPricesARefusalShowsTheMessageAndAnEmptyFieldDoesNothing() {
        signIn()
        val d = detail("1")
        // Kept so the test can show that an empty code starts no request: the same loading dialog
        // remains.
        val loading = d.loadingDialog
        coupon(d, "")
        Host.idle()
        assertSame(loading, d.loadingDialog)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(!shown(d, R.id.preferentialPriceText) && !shown(d, R.id.combinedPriceText))
        // On the monthly ¥15.00, this code takes off a fixed ¥5.00, leaving ¥10.00.
        coupon(d, "MINUS500")
        Host.waitFor("type 1") { shown(d, R.id.combinedPriceText) }
        assertEquals(listOf("优惠金额: ¥5.00", "合计金额: ¥10.00"), listOf(text(d, R.id.preferentialPriceText), text(d, R.id.combinedPriceText)))
        // This code takes off 20 percent: ¥3.00 off ¥15.00 leaves ¥12.00.
        coupon(d, "OFF20")
        Host.waitFor("type 2") { text(d, R.id.combinedPriceText) == "合计金额: ¥12.00" }
        assertEquals("优惠金额: ¥3.00", text(d, R.id.preferentialPriceText))
        // On the quarter, 20 percent of ¥40.00 is ¥8.00, leaving ¥32.00.
        rows(d, R.id.payMethod_recycle)[1].performClick()
        // the quarter's own price is discounted, before the check answers too
        assertEquals("合计金额: ¥32.00", text(d, R.id.combinedPriceText))
        Host.waitFor("type 2 on the quarter") { !d.loadingDialog.isShowing && text(d, R.id.combinedPriceText) == "合计金额: ¥32.00" }
        assertEquals(listOf("总价金额: ¥40.00", "优惠金额: ¥8.00"), listOf(text(d, R.id.totalpriceText), text(d, R.id.preferentialPriceText)))
        // The server's refusal message is shown as a toast.
        coupon(d, "EXPIRED")
        Host.waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("优惠券已过期", ShadowToast.getTextOfLatestToast())
        // the order goes out with the coupon in the field: the sheet shows the discount
        coupon(d, "OFF20")
        // The coupon is checked again, so the sheet below is built from an accepted code.
        Host.waitFor("type 2 again") { !d.loadingDialog.isShowing }
        assertEquals(listOf("标准月付 * 季付", "¥40.00", "-¥8.00", "-¥0.00", "¥32.00"), sheet(buy(d)))
    }

    @Test fun nothingToPayOtherChoiceAndPendingOrderAllLeadToTheOrderList() {
        signIn()
        // Registered on the default bus to see which keys the purchase flow posts.
        val events = Events().also { EventBus.getDefault().register(it) }
        try {
            var d = detail("2")
            // On plan 2's ¥30.00, this code discounts the whole price, so the total is ¥0.00.
            coupon(d, "FREE")
            Host.waitFor("free") { shown(d, R.id.preferentialPriceText) }
            val sheet = buy(d)
            assertEquals(listOf("-¥30.00", "¥0.00"), sheet(sheet).let { listOf(it[2], it[4]) })
            // With nothing to pay, the order is already complete when the detail screen moves on
            // to the order list.
            sheet.findViewById<View>(R.id.payBtn)!!.performClick()
            Host.waitFor("checkout") { d.isFinishing }
            assertEquals("已完成", text(orders(follow(d, OrderListActivity::class.java), 1)[0], R.id.orderStateTextView))
            assertTrue("USERSUBSCRIBEKEY" in events.keys)
            events.keys.clear()
            d = detail("1")
            // payCompelBtn leaves the plan 1 order pending and also posts the subscription key.
            buy(d).findViewById<View>(R.id.payCompelBtn)!!.performClick()
            assertTrue(d.isFinishing && "USERSUBSCRIBEKEY" in events.keys)
            assertEquals("待支付", text(orders(follow(d, OrderListActivity::class.java), 2)[0], R.id.orderStateTextView))
            d = detail("3")
            // A pending order already exists, so buying plan 3 is refused with a dialog and no new
            // order is made: the list still holds two orders.
            val refusal = dialog<BaseDialog> { d.findViewById<View>(R.id.goBuyBtn).performClick() }
            assertEquals("您有未付款或开通中的订单，请去订单列表完成支付", text(refusal.window!!.decorView, R.id.dialog_alert_title))
            refusal.findViewById<View>(R.id.dialog_alert_confirm).performClick()
            assertTrue(d.isFinishing)
            orders(follow(d, OrderListActivity::class.java), 2)
        } finally {
            // Unregistered in finally, so the collector never stays on the shared default bus.
            EventBus.getDefault().unregister(events)
        }
    }

    @Test fun failedFetchShowsErrorViewsWhoseRetryFetchesAgainAndNoPlansShowsEmptyViews() {
        serve("[]")
        // Both screens start before any sign-in, while the plan fetch fails, so each shows its
        // error view.
        val shop = start(NewShopListActivity::class.java)
        val list = start(ShopListActivity::class.java)
        Host.waitFor("refusals") { shown(shop, R.id.errorContenView) && shown(list, R.id.errorContenView) }
        signIn()
        // After sign-in, retry fetches again. With no plans, both screens show the empty view and
        // no tabs.
        for (a in listOf(shop, list)) a.findViewById<View>(R.id.retry_button).performClick()
        Host.waitFor("empty") { shown(shop, R.id.emptyContenView) && shown(list, R.id.emptyContenView) }
        assertTrue(!shown(shop, R.id.errorContenView) && !shown(list, R.id.errorContenView) && tabs(shop).isEmpty())
    }
}
