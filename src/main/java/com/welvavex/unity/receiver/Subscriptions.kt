/*
 * Collects the subscriptions a sensor currently holds by checking each supported subscription type
 * on its subscription interface.
 */
package com.welvavex.unity.receiver

import welvavex.jssi.interfaces.ISensor
import welvavex.jssi.interfaces.subscriptions.ISubscription

fun ISensor.getSubscriptions(): List<ISubscription?> {
    val subscriptions = mutableListOf<ISubscription?>()
    val subscriptionInterface = withSubscriptionInterface()
    // If the supported-types list is null, the result is empty. Null entries inside the list are
    // dropped by filterNotNull.
    val supportedSubscriptionTypes = subscriptionInterface.listSupportedSubscriptionTypes()
    if (supportedSubscriptionTypes != null) {
        for (supportedSubscriptionType in supportedSubscriptionTypes.filterNotNull()) {
            // The hasSubscription check comes first, and a null from getSubscription is still
            // skipped, so the list holds no nulls despite its nullable element type.
            if (subscriptionInterface.hasSubscription(supportedSubscriptionType)) {
                val subscription = subscriptionInterface.getSubscription(supportedSubscriptionType)
                if (subscription != null) {
                    subscriptions.add(subscription)
                }
            }
        }
    }
    return subscriptions
}
