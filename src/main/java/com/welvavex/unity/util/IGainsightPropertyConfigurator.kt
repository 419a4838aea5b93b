package com.welvavex.unity.util

/** This abstraction provide a way to set custom properties to gainsight event*/
interface IGainsightPropertyConfigurator {

    /**
     * To set the custom screen name.
     *
     * @return Screen Name for the GainSight dashboard.
     */
    val gainsightScreenName: String
}
