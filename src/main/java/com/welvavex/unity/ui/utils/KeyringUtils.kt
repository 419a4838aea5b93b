package com.welvavex.unity.ui.utils

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.UnityApplication
import java.io.File
import java.io.IOException
import net.east301.keyring.BackendNotSupportedException
import net.east301.keyring.Keyring
import net.east301.keyring.PasswordRetrievalException
import net.east301.keyring.PasswordSaveException
import net.east301.keyring.util.LockException

/**
 * Helper class to securely store passwords in OS keyring.
 */
class KeyringUtils {

    companion object {

        /**
         * Used both as the keyring service and as the keystore file name. Changing it points
         * lookups at different entries.
         */
        private const val SERVICE_NAME = "WelvavexUnity"

        /**
         * Initialize Keyring, must be called before using the other functions.
         */
        fun initKeyring() {
            val keyring: Keyring
            try {
                // On an unsupported backend this returns before `UnityApplication.keyring` is
                // assigned.
                keyring = Keyring.create()
            } catch (ex: BackendNotSupportedException) {
                LogUtils.e("Failed to initialize Keyring!", ex)
                return
            }
            UnityApplication.keyring = keyring

            // If creating the file fails, `setKeyStorePath` is never reached, because the
            // IOException jumps past it.
            if (UnityApplication.keyring.isKeyStorePathRequired) {
                try {
                    val keyStoreFile = File(Platform.getInstance().internalDocumentRoot, "$SERVICE_NAME.keystore")
                    if (!keyStoreFile.exists()) {
                        // create Unity keystore file if it doesn't exist
                        keyStoreFile.createNewFile()
                    }
                    UnityApplication.keyring.setKeyStorePath(keyStoreFile.getPath())
                } catch (ex: IOException) {
                    LogUtils.e("Failed to create Unity keystore!", ex)
                }
            }
        }

        /**
         * Store password in the Keyring.
         * @param account - name of the account
         * @param password - password itself
         */
        fun storePassword(account: String, password: String) {
            try {
                // Every entry shares one service name and is distinguished only by `account`.
                UnityApplication.keyring.setPassword(SERVICE_NAME, account, password)
            } catch (ex: LockException) {
                LogUtils.e("Failed to store password: Keyring is locked!", ex)
            } catch (ex: PasswordSaveException) {
                LogUtils.e("Failed to store password in the Keyring!", ex)
            }
        }

        /**
         * Retrieve password from the Keyring.
         * @param account - name of the account
         * @return retrieved password or empty string on failure
         */
        fun retrievePassword(account: String): String {
            try {
                return UnityApplication.keyring.getPassword(SERVICE_NAME, account)
            } catch (ex: LockException) {
                LogUtils.e("Failed to retrieve password: Keyring is locked!", ex)
            } catch (ex: PasswordRetrievalException) {
                LogUtils.e("Failed to retrieve password in the Keyring!", ex)
            }
            // Locked keyrings and retrieval failures both yield an empty string. Callers cannot
            // distinguish this from a stored empty password.
            return ""
        }

    }
}
