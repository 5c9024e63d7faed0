/*
 * Tests InAppPurchases against the billing stub. Each test takes the singleton, points the stub at
 * a temporary catalog of two inapp and two subs products, and records Unity callbacks as text. The
 * stub answers only when idle() drains the main looper, so checks made before idle() see only what
 * was reported synchronously. After destroy(), getInstance() returns a new object.
 */
package com.zalvaza.inapppurchases.google

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.boombit.MainActivity
import com.zalvaza.proxyListener
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppPurchasesTest {
    private val calls = mutableListOf<String>()
    private val catalog = File.createTempFile("catalog", ".properties").apply {
        deleteOnExit()
        // Lines take the form productId=type, and products missing from this file, such as
        // unknown, get no details from the stub.
        writeText("coins_100=inapp\nremove_ads=inapp\nvip_monthly=subs\nvip_yearly=subs\n")
    }
    private lateinit var inAppPurchases: InAppPurchases

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // This must be set before setup runs, because the stub reads the catalog when its setup
        // task executes.
        System.setProperty(BillingClient.CATALOG_PROPERTY, catalog.path)
        inAppPurchases = InAppPurchases.getInstance()
        inAppPurchases.setUnityProxyListener(proxyListener(UnityProxyListener::class.java) { calls += it })
    }

    @After
    fun destroy() = inAppPurchases.destroy()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts setup and the inventory query without waiting in between; idle() then runs both,
     * filling the inventory that purchases need.
     */
    private fun connect() {
        inAppPurchases.initialize()
        inAppPurchases.queryInventory(arrayOf("coins_100", "remove_ads"), arrayOf("vip_monthly", "vip_yearly"))
        idle()
    }

    /** Buys through a flow that this test makes pay, and returns the new purchase's token. */
    private fun buy(productId: String, oldProductId: String? = null, oldPurchaseToken: String? = null): String {
        val tokens = inAppPurchases.purchases.map { it.purchaseToken }
        BillingClient.payNextFlow()
        inAppPurchases.purchase(productId, oldProductId, oldPurchaseToken)
        idle()
        // The stub makes tokens random, so the new token is the only one not present before the
        // flow; single fails the test if there is none or more than one.
        return inAppPurchases.purchases.map { it.purchaseToken }.single { it !in tokens }
    }

    @Test
    fun initializeFailsWithoutACatalogNamingTheCodeAndSucceedsWithOne() {
        System.setProperty(BillingClient.CATALOG_PROPERTY, catalog.path + ".missing")
        inAppPurchases.initialize()
        idle()
        // Without a catalog file the stub answers setup with code 3, which is reported by name.
        assertEquals(listOf("InitializeFailed(BILLING_UNAVAILABLE)"), calls)
        assertEquals("UNKNOWN(42)", InAppPurchases.getBillingResponse(42))

        System.setProperty(BillingClient.CATALOG_PROPERTY, catalog.path)
        inAppPurchases.initialize()
        idle()
        assertEquals("InitializeSucceeded()", calls.last())
    }

    @Test
    fun aRequestMadeDuringSetupRunsOnceConnectedAndFillsTheInventory() {
        inAppPurchases.initialize()
        inAppPurchases.queryInventory(arrayOf("coins_100", "unknown"), arrayOf("vip_monthly"))
        // Nothing is reported before the looper runs, not even setup, because the stub posts it.
        assertEquals(emptyList<String>(), calls)

        idle()
        // Setup reports before the inventory, so the query made during setup ran only after it.
        // unknown is missing because the catalog lacks it.
        assertEquals(listOf("InitializeSucceeded()", "QueryInventorySucceeded()"), calls)
        assertEquals(setOf("coins_100", "vip_monthly"), inAppPurchases.inventory.map { it.productId }.toSet())
    }

    @Test
    fun unknownAndUnpaidPurchasesReportTheirCodes() {
        connect()
        inAppPurchases.purchase("unknown")
        // An id that is not in the inventory fails at once, before any idle(), and starts no
        // operation.
        assertTrue(calls.last(), calls.last().startsWith("PurchaseUpdated(Purchase(unknown, null, ITEM_UNAVAILABLE, "))
        assertFalse(inAppPurchases.isOperationInProgress)

        inAppPurchases.purchase("coins_100")
        assertTrue(inAppPurchases.isOperationInProgress)
        assertEquals("coins_100", inAppPurchases.currentlyProcessedProduct)
        idle()
        assertFalse(inAppPurchases.isOperationInProgress)
        // Without payNextFlow the stub cancels the flow, and the report shows a null token and an
        // empty debug message.
        assertEquals("PurchaseUpdated(Purchase(coins_100, null, USER_CANCELED, ))", calls.last())
    }

    @Test
    fun paidPurchasesAndSubscriptionUpdatesAreStoredAndListedByAFreshInstance() {
        connect()
        val monthly = buy("vip_monthly")
        assertEquals("PurchaseUpdated(Purchase(vip_monthly, $monthly, OK, ))", calls.last())
        // Replaces the monthly subscription, and the stub removes the old token from what the
        // account owns.
        val yearly = buy("vip_yearly", "vip_monthly", monthly)

        inAppPurchases.destroy()
        assertNotSame(inAppPurchases, InAppPurchases.getInstance())
        // The stub keeps owned purchases in a static map, so the new instance and listener can
        // still see the yearly purchase.
        start()
        inAppPurchases.initialize()
        inAppPurchases.queryPurchases()
        idle()
        // QueryPurchasesStarted is reported at once, while the query's result follows
        // InitializeSucceeded.
        assertEquals(listOf("QueryPurchasesStarted()", "InitializeSucceeded()", "QueryPurchasesSucceeded()"), calls.takeLast(3))
        // Only the yearly token remains among the vip purchases, because the upgrade removed the
        // monthly one.
        assertEquals(listOf(yearly), inAppPurchases.purchases.filter { it.productId.startsWith("vip") }.map { it.purchaseToken })
    }

    @Test
    fun acknowledgeNeedsAnOwnedToken() {
        connect()
        inAppPurchases.acknowledge("coins_100", "")
        // This failure arrives before any idle(), so no billing answer could have produced it.
        assertEquals("AcknowledgeFailed(coins_100, Token is empty)", calls.last())
        inAppPurchases.acknowledge("coins_100", "not-owned")
        idle()
        // The stub answers ITEM_NOT_OWNED for any token it does not hold.
        assertEquals("AcknowledgeFailed(coins_100, ITEM_NOT_OWNED)", calls.last())

        inAppPurchases.acknowledge("coins_100", buy("coins_100"))
        idle()
        assertEquals("AcknowledgeSucceeded(coins_100)", calls.last())
    }

    @Test
    fun consumeWithATokenOrTheOneInTheHistory() {
        connect()
        val token = buy("coins_100")
        inAppPurchases.consume("coins_100", token)
        idle()
        assertEquals("ConsumeSucceeded(coins_100)", calls.last())
        inAppPurchases.consume("coins_100", token)
        idle()
        // The first consume removed the token from the stub's owned purchases, so a second consume
        // with it is not owned.
        assertEquals("ConsumeFailed(coins_100, ITEM_NOT_OWNED)", calls.last())

        buy("remove_ads")
        // The "No purchase token found" message later on shows that a missing token sends consume
        // through the history lookup. Here the lookup finds remove_ads and consumes it, which is
        // why the next lookup finds nothing.
        inAppPurchases.consume("remove_ads", null)
        idle()
        assertEquals("ConsumeSucceeded(remove_ads)", calls.last())
        inAppPurchases.consume("remove_ads", "")
        idle()
        assertEquals("ConsumeFailed(remove_ads, No purchase token found for productId remove_ads)", calls.last())
    }
}
