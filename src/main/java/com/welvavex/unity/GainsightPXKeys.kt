/*
 * Groups the string constants used as Gainsight PX attribute keys, screen names and event names
 * into three nested objects.
 */
package com.welvavex.unity

// Class for holding Gainsight PX tracking Attributes
object GainsightPXKeys{

    // Attributes to track
    object Attributes {
        // User Attributes
        const val USER_NAME = "userName"
        const val USER_DISPLAY_NAME = "userDisplayName"

        /**
         * This key has a space and no platform prefix, unlike the per-platform keys below.
         */
        const val APP_VERSION = "Application Version"

        // Android attributes
        const val ANDROID_APP_VERSION = "UnityAndroidVersion"
        /**
         * The Android keys share the "UnityAndroid" prefix, and the iOS and Windows keys follow
         * the same pattern with their own prefixes.
         */
        const val ANDROID_LAST_SEEN = "UnityAndroidLastSeen"
        const val ANDROID_DEVICE_OS_VERSION ="UnityAndroidDeviceOSVersion"

        // iOS attributes
        const val IOS_APP_VERSION = "UnityIOSVersion"
        const val IOS_LAST_SEEN = "UnityIOSLastSeen"
        const val IOS_DEVICE_OS_VERSION ="UnityIOSDeviceOSVersion"

        // Windows attributes
        const val WINDOWS_APP_VERSION = "UnityWindowsVersion"
        /**
         * The Windows group has no device OS version key.
         */
        const val WINDOWS_LAST_SEEN = "UnityWindowsLastSeen"
    }

    // Screen names
    object Screens {

        const val DOMAIN_ITEM_LIST_SCREEN = "DomainItemListScreen"
        const val MAP_SCREEN = "MapScreen"
        const val TELOG_MEASUREMENT_GRAPH_SCREEN = "TelogMeasurementGraphScreen"
        const val LOGIN_SCREEN = "LoginScreen"
        const val APP_CHOOSER_SCREEN = "AppChooserScreen"
        const val MAP_SEARCH_RESULTS_SCREEN = "MapSearchResultsScreen"

        // Device tab
        const val GNSS_RECEIVER_SETTINGS_SCREEN = "GNSSReceiverSettingsScreen"

        // GPS status info
        const val GPS_STATUS_INFO_SCREEN = "GPSStatusInfoScreen"
    }


    // gainsight Event names
    object Events {
        /**
         * Event names are readable phrases with spaces, unlike the camel-case screen names.
         */
        const val CREATE_WORKORDER = "Create Workorder"
        const val VIEW_MOBILE_MEASUREMENTS = "View Mobile Measurements"
    }
}
