/*
 * Single shared instance of InternalSubTenantSyncTaskCheck, adding no behaviour.
 */
package com.welvavex.unity.ws

object SubTenantSyncTaskCheck : InternalSubTenantSyncTaskCheck()
