package com.welvavex.unity.receiver

import android.os.Bundle
import com.welvavex.common.Platform
import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.model.location.ConnectionType
import com.welvavex.common.model.location.CorrectionType
import com.welvavex.common.model.location.Device
import com.welvavex.common.model.location.NtripServer
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.model.location.PositioningConfigDevice
import com.welvavex.common.util.PrefUtils
import com.welvavex.tmmv2.MakeUnityPositionMetaData
import com.welvavex.tmmv2.TMMClient
import com.welvavex.tmmv2.TMMV2Position
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.ws.SyncTest.Companion.signIn
import com.welvavex.unity.location.BaseTPSDKManager
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.location.MOBILE_SCHEME
import com.welvavex.unity.location.tmmRegister
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import org.greenrobot.eventbus.EventBus
import com.welvavex.unity.ui.receiver.LocationStatusDialog
import com.welvavex.unity.ui.receiver.PositioningConfigPickerCell
import com.welvavex.unity.receiver.states.connection.Disconnected
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FormCellItem
import javafx.scene.control.ButtonBase
import javafx.scene.control.Cell
import javafx.scene.control.TextInputControl
import javafx.scene.control.Labeled
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import welvavex.mobilemanager.MobileManagerStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ReceiverJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /** An external-receiver configuration (id 900) in the signed-in user's database. */
    private fun receiverConfig(primary: String): PositioningConfig {
        signIn()
        val config = PositioningConfig().apply {
            id = 900L; description = "Receiver $primary"; isActive = true; antennaHeight = 2.0
            connectionType = ConnectionType().apply { id = 900L; type = "R2"; isActive = true }
            primaryType = CorrectionType().apply { id = 900L; correctionType = primary; isActive = true }
        }
        PositioningConfig.insertAll(false, listOf(config))
        return config
    }

    private fun choose(id: Long) {
        PrefUtils.getLocalInstance().setLongPref(State.UserSpecificPrefs.pk_positioning_configuration.name, id)
        PositioningConfigUtils.reset()
    }

    /** Settings → GPS → Position configuration, on the settings screen the program opens. */
    private fun positioningConfigurationItem(): SettingsSubItem {
        TestApp.onFx { Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings())) }
        TestApp.waitFor { Navigator.visibleScreen() is SettingsScreen }
        return TestApp.onFx { (Navigator.visibleScreen() as SettingsScreen).optionGroups }
            .flatMap { it.subItems }.first { it.key == State.UserSpecificPrefs.pk_positioning_configuration.name }
    }

    /** Picks the configuration in the item's picker, as the user clicks its row. */
    private fun pick(item: SettingsSubItem, id: Long) {
        TestApp.onFx { item.click() }
        fun cell() = Window.getWindows().mapNotNull { it.scene?.root }.flatMap { nodes(it).toList() }
            .filterIsInstance<PositioningConfigPickerCell>().firstOrNull { it.item?.id == id }
        TestApp.waitFor { cell() != null }
        // The choice may open a dialog that waits for an answer
        javafx.application.Platform.runLater { cell()!!.onAction() }
        TestApp.waitFor { PositioningConfigUtils.getInstance().positioningConfig?.id == id }
    }

    /** The stand-in receiver, paired with the configuration as a chosen device is, and a receiver manager to connect it. */
    private fun pairReceiver(configId: Long): FxTPSDKManager {
        Device("00:11:22:33:44:55", "Welvavex R2", Date()).save()
        PositioningConfigDevice("00:11:22:33:44:55", configId).save()
        return FxTPSDKManager()
    }

    private fun showing(text: String) = FormJobsTest.nodes().any { (it as? Labeled)?.text == text }

    /** Forgets the geoid grids on this device, so that a configuration that needs one asks for it again. */
    private fun removeGeoidGrids() {
        File(State.getInstance().offlineGeoidGridFilePath).listFiles()?.forEach { it.delete() }
    }

    @Test
    fun chooseAPositioningConfigurationInTheGpsSettings() {
        receiverConfig("SBAS")
        choose(-1)
        removeGeoidGrids()
        val item = positioningConfigurationItem()
        pick(item, 900)
        TestApp.onFx { item.refresh(); assertEquals("Receiver SBAS", item.summary) }
        // The seed's receiver configuration with a geoid grid that is not on this device: choosing it asks for the grid
        pick(item, 703)
        TestApp.waitFor { showing(Platform.getInstance().getString(R.string.tpsdk_geoid_grid_file_required_title)) }
        FormJobsTest.press(Platform.getInstance().getString(R.string.geoid_grid_file_required_do_it_later))
        // Pole height: the dialog's answer overrides the configuration's antenna height
        TestApp.onFx {
            EventBus.getDefault().post(DialogConfirmEvent<Any>(SettingsUtils.DIALOG_TAG_POLE_HEIGHT, Bundle().apply { putString(BaseUiUtils.DIALOG_TAG_TEXT_INPUT, "1.8") }))
        }
        assertEquals(1.8, PositioningConfigUtils.getInstance().positioningConfig!!.overriddenAntennaHeight!!, 1e-9)
        PrefUtils.getInstance().remove(State.Prefs.pk_pole_height.name)
        TestApp.onFx { Navigator.pop() }
    }

    @Test
    fun downloadTheOfferedGeoidGridAndReadHeightsAboveMeanSeaLevel() {
        signIn()
        choose(-1)
        removeGeoidGrids()
        val item = positioningConfigurationItem()
        // The seed's configuration with the geoid grid demo-geoid, which the artifact server offers
        pick(item, 703)
        TestApp.waitFor { showing(Platform.getInstance().getString(R.string.tpsdk_geoid_grid_file_required_title)) }
        FormJobsTest.press(Platform.getInstance().getString(R.string.geoid_grid_file_required_take_me_there))
        TestApp.waitFor { showing(Platform.getInstance().getString(R.string.artifact_download_finished_title)) }
        FormJobsTest.press(Platform.getInstance().getString(R.string.ok))
        // Back from the settings once the message has closed (while it shows, it holds the window)
        TestApp.waitFor { !showing(Platform.getInstance().getString(R.string.artifact_download_finished_title)) }
        TestApp.onFx { Navigator.pop() }
        // The stand-in receiver at hydrant H-0061 on Pall Mall, 63 m above the ellipsoid (61 m at the pole's foot)
        val place = mapOf("latitude" to "51.5083", "longitude" to "-0.1341", "height" to "63.0")
        place.forEach { (key, value) -> System.setProperty("welvavex.jssi.$key", value) }
        val manager = pairReceiver(703L)
        val positions = LinkedBlockingQueue<BasePositionMetaData>()
        manager.addPositionChangedListener { p: BasePositionMetaData -> positions.add(p) }
        manager.connectLastDevice()
        val p = positions.poll(30, TimeUnit.SECONDS)!!
        manager.beginDisconnect()
        place.keys.forEach { System.clearProperty("welvavex.jssi.$it") }
        // Bilinear between the grid's nodes around the point: 45.98 45.95 at 51.50, 46.05 46.03 at 51.55 (-0.15, -0.10)
        assertEquals("demo-geoid", p.geoidModel)
        assertEquals(45.9826, p.geoidHeight!!, 1e-3)
        assertEquals(61.0, p.hae!!, 1e-6)
        assertEquals(61.0 - 45.9826, p.hamsl!!, 1e-3)
        TestApp.waitFor { !manager.isConnected() }
        choose(-1)
        removeGeoidGrids()
    }

    @Test
    fun captureTheReceiversPositionIntoAFormAndShowItsDetails() {
        // The hydrant inspection form of WO-5004 on Pall Mall, opened by its workflow action
        val item = FormJobsTest.openItem(5004)
        FormJobsTest.press("Inspect hydrant")
        TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen).let { it != null && it !== item } }
        val form = FormJobsTest.detail()
        TestApp.onFx { form.formCellList.scrollTo(form.formCellList.items.indexOfFirst { it.columnName == "position" }) }
        fun inCell(text: String) = FormJobsTest.nodes().filterIsInstance<Cell<*>>().filter { (it.item as? FormCellItem)?.columnName == "position" }
            .flatMap { nodes(it).toList() }.filterIsInstance<ButtonBase>().firstOrNull { it.text.equals(text, true) }
        val capture = Platform.getInstance().getString(R.string.capture_gnss_position)
        TestApp.waitFor { inCell(capture) != null }
        // The seed's receiver configuration; the receiver manager hands its positions to the program's location
        // listener, as the listener asks it to on Windows (FxGlobalLocationListener.requestTpsdkUpdates)
        choose(702)
        val place = mapOf("latitude" to "51.5083", "longitude" to "-0.1341")
        place.forEach { (key, value) -> System.setProperty("welvavex.jssi.$key", value) }
        val listener = FxGlobalLocationListener.getInstance(true)
        val manager = pairReceiver(702L)
        manager.addPositionChangedListener(listener)
        manager.connectLastDevice()
        try {
            TestApp.waitFor(30) { listener.latestPositionMetaData != null }
            val field = FormJobsTest.field("position")
            TestApp.onFx { inCell(capture)!!.fire() }
            TestApp.waitFor { (field.value as? BasePositionMetaData)?.y == 51.5083 }
            TestApp.waitFor { FormJobsTest.nodes().any { (it as? TextInputControl)?.text == "-0.13410000" } }
            // Detail shows all the field's rows in the position dialog, with the pole height of the configuration
            TestApp.onFx { inCell(Platform.getInstance().getString(R.string.detail))!!.fire() }
            TestApp.waitFor { showing("Hydrant position") && showing("51.50830000") && showing("2.0 m") }
            FormJobsTest.press(Platform.getInstance().getString(R.string.dismiss))
            TestApp.waitFor { !showing("51.50830000") }
        } finally {
            manager.removePositionChangedListener(listener)
            manager.beginDisconnect()
            place.keys.forEach { System.clearProperty("welvavex.jssi.$it") }
            choose(-1)
            TestApp.onFx { Navigator.popTo(AppScreen::class.java) }
        }
    }

    @Test
    fun connectTheStandInReceiverInstallAnOptionCodeAndReadPositions() {
        // On this machine the program installs FxEmptyTPSDKManager; the receiver manager is driven here directly
        TestApp.start()
        assertTrue(Platform.isWindows() || BaseTPSDKManager.getInstance() is FxEmptyTPSDKManager)
        val config = receiverConfig("SBAS")
        choose(config.id)
        val manager = pairReceiver(config.id)
        val positions = LinkedBlockingQueue<BasePositionMetaData>()
        manager.addPositionChangedListener { p: BasePositionMetaData -> positions.add(p) }
        manager.connectLastDevice()
        val p = positions.poll(30, TimeUnit.SECONDS)!!
        assertTrue(manager.isConnected())
        assertEquals(7.4474, p.x, 1e-6)
        assertEquals(46.9480, p.y, 1e-6)
        assertEquals(588.0, p.hae!!, 1e-6)
        assertTrue(p.fixType == "SBAS" || p.fixType == "GPS", p.fixType)
        assertTrue(manager.getSubscriptions().isNotEmpty())
        val installed = LinkedBlockingQueue<String>()
        manager.installOptionCode("RTX-CODE", { installed.add("ok") }, { installed.add(it) })
        assertEquals("ok", installed.poll(10, TimeUnit.SECONDS))
        manager.beginDisconnect()
        TestApp.waitFor { !manager.isConnected() }
        choose(-1)
    }

    @Test
    fun receiverStatusKeepsTheDisconnectedMessage() {
        val config = receiverConfig("SBAS")
        choose(config.id)
        val manager = pairReceiver(config.id)
        // The status page follows the program's receiver manager, here the stand-in receiver's as on Windows
        val installed = BaseTPSDKManager.getInstance()
        BaseTPSDKManager.setInstance(manager)
        val dialog = TestApp.onFx { LocationStatusDialog().also { it.show() } }
        try {
            // The receiver manager reports the disconnected state (its own sends race, so it is sent here as it sends it)
            runBlocking { FxTPSDKManager.receiverConnectionChannel.send(Disconnected) }
            Thread.sleep(1000)
            assertTrue(TestApp.onFx { showing("Disconnected from Welvavex R2") })
        } finally {
            TestApp.onFx { dialog.close() }
            BaseTPSDKManager.setInstance(installed)
            choose(-1)
        }
    }

    @Test
    fun registerWithTheMobileManagerThroughItsCallbackAndReceivePositions() {
        TestApp.start()
        val manager = MobileManagerStandIn.start()
        val positions = LinkedBlockingQueue<TMMV2Position>()
        TMMClient.onPositionData = { p -> if (p != null) positions.add(p) }
        tmmRegister("app-id")
        // The manager app answers on the program's localhost callback once it listens
        val callback = URLEncoder.encode("http://localhost:62206/$MOBILE_SCHEME", "UTF-8")
        val end = System.currentTimeMillis() + 20000
        while (runCatching { manager.register("welvavexMobileManager://request/tmmRegister?applicationId=app-id&callback=$callback") }
                .getOrDefault(0) != 200 && System.currentTimeMillis() < end) Thread.sleep(200)
        val p = positions.poll(30, TimeUnit.SECONDS)!!
        assertEquals(manager.apiPort(), TMMClient.config?.apiPort)
        assertEquals(46.9480, p.latitude!!, 1e-6)
        val metaData = MakeUnityPositionMetaData.makePositionMetaData(p, null, "FX_External_TMM_")!!
        assertEquals("TMM_Autonomous", metaData.fixType)
        // The manager stamps positions now, with seven fractional digits
        assertEquals(System.currentTimeMillis().toDouble(), metaData.dateTime.time.toDouble(), 60000.0)
        TMMClient.disconnect()
        TMMClient.onPositionData = {}
        manager.stop()
    }

    @Test
    fun aPositionTransformedFromTheCorrectionDatumIsTaggedWgs84() {
        TestApp.start()
        // ETRS89 corrections, shifted to WGS 84 by transformation 1149
        val config = PositioningConfig().apply {
            ntripServer = NtripServer().apply { correctionDatum = "4258"; correctionDatumTransformation = "1149"; correctionDatumTransformationForward = true }
        }
        val p = com.welvavex.common.location.PositionMetaDataFactory.getInstance().createPositionMetaData().apply { rawX = -0.1341; rawY = 51.5083 }
        p.applyExternalTransformation(config, p)
        assertEquals("1149", p.datumTransformation)
        assertEquals(4326, p.spatialReference)
    }

    @Test
    fun fixTypesOfReceiverSolutions() {
        TestApp.start()
        val p = com.welvavex.common.location.PositionMetaDataFactory.getInstance().createPositionMetaData()
        p.setFixType(null, BasePositionMetaData.FixType.SBAS.toString())
        assertEquals(BasePositionMetaData.FixType.SBAS, p.fixTypeEnum)
        p.setFixType(null, "no such fix")
        assertEquals(BasePositionMetaData.FixType.UNKNOWN, p.fixTypeEnum)
        assertEquals("no such fix", p.fixType)
    }

}
