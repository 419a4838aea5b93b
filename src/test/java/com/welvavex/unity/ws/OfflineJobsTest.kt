/*
 * Checks jobs that run while signed in: clearing backup and map files from the login settings, the
 * auto-sync timer, location reporting, and how sync removes a work order the server lacks and
 * rejects a push that clashes with a change made elsewhere. Each test first calls SyncTest.signIn,
 * which signs alice in only when nobody is, and uses SyncTest.server to change data as another
 * client and SyncTest.syncNow to run a sync to completion. Dialog answers are simulated by posting
 * DialogConfirmEvent on the default EventBus with the dialog's tag, in place of a user pressing
 * OK.
 */
package com.welvavex.unity.ws

import android.os.Bundle
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.common.Platform
import com.welvavex.unity.location.BaseGlobalLocationListener
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.json.work.WorkOrderJson
import com.welvavex.util.android.JsonUtils
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.DomainItem
import java.util.Date
import com.welvavex.unity.location.BaseLocationTrackingService
import com.welvavex.common.location.PositionMetaDataFactory
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.login.FxLoginManagerHelper
import com.welvavex.unity.ui.settings.SettingsScreen
import org.greenrobot.eventbus.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class OfflineJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /**
     * The post runs inside TestApp.onFx so the event is delivered from the FX thread; input, null
     * by default, goes under DIALOG_TAG_TEXT_INPUT for dialogs that read typed text, such as the
     * download interval.
     */
    private fun confirm(tag: String, input: String? = null) = TestApp.onFx {
        EventBus.getDefault().post(DialogConfirmEvent<Any>(tag, Bundle().apply { putString(BaseUiUtils.DIALOG_TAG_TEXT_INPUT, input) }))
    }

    /** Alice's account as the data server holds it. */
    private fun me(): String {
        // Uses the program's current bearer token and returns the raw body, so callers can search
        // it for substrings.
        val c = URL("${TestApp.baseUrl}/data/useraccounts/@me").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + TokenManager.getInstance().token)
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun clearBackupsAndNetworkMapsFromTheLoginSettings() {
        SyncTest.signIn()
        // One file is planted in each folder so the test can see that both clear actions remove
        // something.
        val backups = File(Platform.getInstance().internalDocumentRoot, "backups").apply { mkdirs() }
        File(backups, "bak-old.zip").writeText("x")
        val geodb = File(State.getInstance().offlineGeodatabasePath).apply { mkdirs() }
        File(geodb, "old.geodatabase").writeText("x")
        TestApp.onFx { FxLoginManagerHelper.pushLoginSettingsScreen() }
        TestApp.waitFor { Navigator.visibleScreen() is SettingsScreen }
        // Both confirmations are posted back to back; the wait accepts listFiles returning null as
        // well as empty, which covers the folder itself being removed.
        confirm(SettingsUtils.DIALOG_TAG_CLEAR_BACKUP_FILES)
        confirm(SettingsUtils.DIALOG_TAG_CLEAR_NETWORK_MAPS)
        TestApp.waitFor { backups.listFiles().isNullOrEmpty() && !File(geodb, "old.geodatabase").exists() }
        TestApp.onFx { Navigator.pop() }
    }

    @Test
    fun autoSyncRunsOnTheSettingsTimerOnlyOnTheChooserOrAppScreen() {
        SyncTest.signIn()
        val bus = EventBus.getDefault()
        // The finally block puts this and the interval back to null and restarts the timer, so
        // later tests run with the usual settings.
        PrefUtils.getInstance().setStringPref("AUTO_SYNC_DELAY_SECONDS", "1")
        try {
            TestApp.onFx { Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings())) }
            TestApp.waitFor { Navigator.visibleScreen() is SettingsScreen }
            // The sticky event is cleared before the interval is set to 60, so any event found
            // later must come from a sync during this test.
            bus.removeStickyEvent(SyncCompleteEvent::class.java)
            confirm(SettingsUtils.DIALOG_TAG_DOWNLOAD_INTERVAL, "60")
            assertEquals("60", PrefUtils.getInstance().getStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.name, null))
            SyncManager.getInstance().startAutoSync()
            // 65 s is past one full 60 s interval; no sync may have completed while a settings
            // screen is on top.
            Thread.sleep(65_000)
            assertNull(bus.getStickyEvent(SyncCompleteEvent::class.java))
            TestApp.onFx { Navigator.pop() }
            TestApp.waitFor { Navigator.visibleScreen().let { it is AppScreen || it is AppChooserScreen } }
            // Once back on the app or chooser screen, a sync must complete within 30.
            TestApp.waitFor(30) { bus.getStickyEvent(SyncCompleteEvent::class.java) != null }
        } finally {
            PrefUtils.getInstance().setStringPref("AUTO_SYNC_DELAY_SECONDS", null)
            PrefUtils.getInstance().setStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.name, null)
            SyncManager.getInstance().startAutoSync()
        }
    }

    @Test
    fun locationReportingSendsTheLatestPositionToTheServer() {
        val userId = SyncTest.signIn()
        // The fixed longitude and latitude become the strings searched for in the account reply.
        val position = PositionMetaDataFactory.getInstance().createPositionMetaData()
            .init(MapGeometry.create(Point(-0.11, 51.52), SpatialReference.create(4326)))
        val listener = BaseGlobalLocationListener.getInstance(true)
        // updatePosition is not public, so reflection feeds the listener the position as a fix
        // would.
        BaseGlobalLocationListener::class.java.getDeclaredMethod("updatePosition", BasePositionMetaData::class.java)
            .apply { isAccessible = true }.invoke(listener, position)
        // Cancelling first means triggerService starts a fresh report that carries this position.
        BaseLocationTrackingService.cancel()
        BaseLocationTrackingService.triggerService(userId)
        // Polls until the latitude appears, then checks the longitude too.
        TestApp.waitFor(30) { me().contains("51.52") }
        assertTrue(me().contains("-0.11"))
    }

    /** A work order for alice added from another device; returns its server id once the device holds it. */
    private fun pulledWorkOrder(notes: String): Long {
        // Negative ids mark new records for the server to number; the first "id" match in the
        // reply is read as the work order's server id.
        val pushed = SyncTest.server("PUT", "workorders?patch&audits=true&platform=5",
            """{"workOrders":[{"id":-91,"geometry":"4326;POINT (-0.1 51.5)","workOrderType":202,"workOrderStatus":1,"workOrderPriority":1,"assignedTo":1001,"notes":"$notes","address":{"id":-92,"address1":"2 Test Street"},"forms":[]}]}""")
        val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(pushed)!!.groupValues[1].toLong()
        // The sync must bring the order onto this device with its notes.
        assertTrue(!SyncTest.syncNow().syncResult.isError)
        assertEquals(notes, DomainItem.findByServerId(id)!!.notes)
        return id
    }

    @Test
    fun pullDeletesAWorkOrderTheServerNoLongerHas() {
        val userId = SyncTest.signIn()
        val id = pulledWorkOrder("Deleted on the server")
        val c = URL("${TestApp.baseUrl}/data/workorders/$id").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + TokenManager.getInstance().token)
        val gone = JsonUtils.getSharedObjectMapper().readValue(c.inputStream, WorkOrderJson::class.java)
        // A server id the server does not hold, e.g. id 1234 gives 990000 + 234 = 990234; inserted
        // locally, the next pull finds it missing on the server.
        gone.id = 990_000 + id % 1000
        gone.externalId = "WO-GONE"
        assertTrue(WorkData.insertWorkOrderTree(gone, userId))
        assertTrue(DomainItem.findByServerId(gone.id) != null)
        assertTrue(!SyncTest.syncNow().syncResult.isError)
        // The sync must remove only the copy, leaving the original order.
        assertNull(DomainItem.findByServerId(gone.id))
        assertTrue(DomainItem.findByServerId(id) != null)
    }

    @Test
    fun pushOfAWorkOrderChangedElsewhereIsAConflict() {
        val userId = SyncTest.signIn()
        val id = pulledWorkOrder("Edited on two devices")
        // The server's notes change first and the local status after, so both sides have changed
        // the order since the last pull.
        SyncTest.server("PUT", "workorders?patch&audits=true&platform=5", """{"workOrders":[{"id":$id,"notes":"Edited elsewhere","forms":[]}]}""")
        val local = DomainItem.findByServerId(id)!!
        assertTrue(WorkData.updateWorkOrderStatus(local.id, 2, Date(), userId))
        // Registers the order as modified so the sync pushes it.
        State.getInstance().addModifiedWorkOrderId(local.id)
        val result = SyncTest.syncNow().syncResult
        // The sync must fail with the push-failure title and a message naming the server id and
        // "changed on the server"; the message doubles as the assertion's failure text.
        assertTrue(result.isError)
        assertEquals(Platform.getInstance().getString(R.string.er_sync_push_fail_title), result.title)
        assertTrue(result.message.contains(id.toString()) && result.message.contains("changed on the server"), result.message)
    }
}
