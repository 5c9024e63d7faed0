/*
 * Calls the bridges in the order Unity would and prints the results instead of asserting them:
 * UnityApi first, then the advertising id, remote config and billing. Most remote config and
 * billing answers are posted to the main looper, so they show up only at each idle(). Values such
 * as the inventory or the purchases are printed after a drain for that reason.
 */
package com.zalvaza

import android.os.Looper
import com.boombit.MainActivity
import com.zalvaza.advertisements.NativeAdvertisements
import com.zalvaza.firebase.remoteconfig.FirebaseRemoteConfigWrapper
import com.zalvaza.inapppurchases.google.InAppPurchases
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import com.zalvaza.advertisements.unityproxy.UnityProxyListener as AdvertisementsListener
import com.zalvaza.firebase.remoteconfig.unityproxy.UnityProxyListener as RemoteConfigListener
import com.zalvaza.inapppurchases.google.UnityProxyListener as InAppPurchasesListener

/**
 * Does Unity's part, once: starts the game's MainActivity, hands each entry point a listener that
 * prints every callback, calls every entry point and prints what comes back (the log included). The
 * stand-ins read stubs/billing-catalog.properties and stubs/remote-config-template.properties.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    /**
     * Runs the tasks posted to the main looper, which is where the billing stub and remote config
     * fetch deliver their answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // Sends Android log lines to standard output so they print among the callbacks.
        ShadowLog.stream = System.out
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("getCurrentActivity: ${UnityApi.getCurrentActivity()}")
        UnityApi.pause(true)
        UnityApi.pause(false)
        UnityApi.sendMessage("GameManager", "OnNativeReady", "hello")

        NativeAdvertisements.instance.unityProxyListener = proxyListener(AdvertisementsListener::class.java, ::println)
        NativeAdvertisements.instance.determineAdvertisingInfo()

        val remoteConfig = FirebaseRemoteConfigWrapper.instance
        remoteConfig.unityProxyListener = proxyListener(RemoteConfigListener::class.java, ::println)
        remoteConfig.initialize()
        remoteConfig.fetch()
        idle()
        remoteConfig.configEntries.forEach { println("configEntry: ${it.key}=${it.value}") }

        val inAppPurchases = InAppPurchases.getInstance()
        inAppPurchases.setUnityProxyListener(proxyListener(InAppPurchasesListener::class.java, ::println))
        inAppPurchases.initialize()
        inAppPurchases.queryInventory(arrayOf("coins_100", "remove_ads", "unknown_item"), arrayOf("vip_monthly", "vip_yearly"))
        idle()
        println("inventory: ${inAppPurchases.inventory.map { it.productId }}")
        // No payNextFlow was called here, so the stub cancels this flow at the next idle(). Until
        // then the product still shows as in progress.
        inAppPurchases.purchase("coins_100")
        println("isOperationInProgress: ${inAppPurchases.isOperationInProgress} (${inAppPurchases.currentlyProcessedProduct})")
        idle()
        inAppPurchases.purchase("unknown_item")
        // This subscription change uses a made-up old token, and since it is unpaid too, it also
        // ends as USER_CANCELED.
        inAppPurchases.purchase("vip_yearly", "vip_monthly", "token-of-vip_monthly")
        idle()
        inAppPurchases.queryPurchases()
        idle()
        println("purchases: ${inAppPurchases.purchases.map { it.productId + "/" + it.purchaseToken }}")
        // InAppPurchasesTest expects an empty token to fail acknowledge at once. A null token
        // makes consume search the purchase history, which is empty here because no flow was paid.
        inAppPurchases.acknowledge("coins_100", "")
        inAppPurchases.consume("coins_100", null)
        idle()
        println("isOperationInProgress: ${inAppPurchases.isOperationInProgress}")
        // In BillingResponseCode, 7 is ITEM_ALREADY_OWNED.
        println("getBillingResponse(7): ${InAppPurchases.getBillingResponse(7)}")
        inAppPurchases.destroy()
    }
}
