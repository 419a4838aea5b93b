package com.welvavex.unity.telog

import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.cityworks.CityworksJobsTest
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ws.telog.SiteMeasurement
import javafx.scene.control.Labeled
import javafx.scene.text.Text
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TelogJobsTest {


    @Test
    fun sitesAndRecordersArePulledOnSyncAndShown() {
        CityworksJobsTest.signIn()
        val siteType = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type")
        // The login sync pulls the telemetry data after the app chooser shows.
        TestApp.waitFor(120) { DomainItem.findByRelatedIdAndType("1", siteType) != null }
        val site = DomainItem.findByRelatedIdAndType("1", siteType)
        // The site's recorder is stored as its child, its measurements in the measurement table.
        assertTrue(DomainItem.findChildren(site.id).isNotEmpty())
        assertTrue(runBlocking { SiteMeasurement.findBySiteId(1) }.isNotEmpty())
        TestApp.onFx { AppChooserManager.getInstance().launchApp(103L, null, null) }
        TestApp.waitFor { State.getInstance().currentModuleId == 103L && Navigator.visibleScreen() is AppScreen }
        // The two telemetry classifications are the app's tabs.
        val texts = { nodes(TestApp.stage.scene.root).mapNotNull { (it as? Labeled)?.text ?: (it as? Text)?.text }.map { it.lowercase() }.toList() }
        runCatching { TestApp.waitFor(20) { texts().any { "sites" in it } && texts().any { "recorders" in it } } }
            .onFailure { println("TEXTS " + TestApp.onFx(texts)); throw it }
    }
}
