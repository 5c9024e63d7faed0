package com.zalvaza

import com.zalvaza.inapppurchases.google.InAppPurchases
import com.zalvaza.inapppurchases.google.data.Purchase
import java.lang.reflect.Proxy

/**
 * Does Unity's part, as an AndroidJavaProxy does: implements a listener interface and hands each
 * callback, written out with its arguments, to onCallback.
 */
fun <T> proxyListener(type: Class<T>, onCallback: (String) -> Unit): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        onCallback(method.name + (args ?: emptyArray()).joinToString(", ", "(", ")", transform = ::describe))
        null
    })

private fun describe(argument: Any?) = when (argument) {
    is Purchase -> with(argument) {
        "Purchase($productId, $purchaseToken, ${InAppPurchases.getBillingResponse(responseCode)}, $debugMessage)"
    }
    else -> argument.toString()
}
