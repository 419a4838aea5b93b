/*
 * Groups the error code strings: UNKNOWN is the fallback that BaseResult stores for blank codes,
 * and the nested group holds mobile-manager registration, websocket port and installation
 * failures.
 */
package com.welvavex.tmmv2

class ErrorCodes {
    class WelvavexMobileManager {
        companion object {
            /**
             * Every nested code starts with ROOT, so NOT_INSTALLED becomes
             * "WELVAVEX_MOBILE_MANAGER_NOT_INSTALLED" and cannot equal UNKNOWN.
             */
            private const val ROOT = "WELVAVEX_MOBILE_MANAGER"
            /**
             * Each code is built at compile time from ROOT, so changing ROOT changes every stored
             * code string.
             */
            const val FAILED_TO_REGISTER_NO_NETWORK = "${ROOT}_FAILED_TO_REGISTER_NO_NETWORK"
            const val FAILED_TO_REGISTER_UNAUTHORIZED = "${ROOT}_FAILED_TO_REGISTER_UNAUTHORIZED"
            const val FAILED_TO_REGISTER_UNKNOWN = "${ROOT}_FAILED_TO_REGISTER_UNKNOWN"
            const val FAILED_TO_GET_WEBSOCKET_PORT = "${ROOT}_FAILED_TO_GET_WEBSOCKET_PORT"
            const val NOT_INSTALLED = "${ROOT}_NOT_INSTALLED"
        }
    }

    companion object {
        const val UNKNOWN = "UNKNOWN"
    }
}
