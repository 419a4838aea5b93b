/*
 * Tests the telemetry module: sites pulled by the sign-in sync become DomainItems of the site
 * work-order type and open from the Sites list into an asset detail screen. That screen shows
 * their measurements and a chart page. Most tests first sign in through a shared helper and poll
 * until the sync has produced site "1", because no site data exists before that. Other tests call
 * the site conversion, the measurement view model and TelogService directly, or check through a
 * weak reference that a measurements list is released. The empty-body test runs its own
 * short-lived HTTP server.
 */
package com.welvavex.unity.telog

import com.sun.net.httpserver.HttpServer
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.cityworks.CityworksJobsTest
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.forms.webview.TelemetryReportWebView
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.telog.TelogMeasurementsList
import com.welvavex.unity.ui.domainitems.DomainItemCell
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.json.work.telog.TelogSite
import com.welvavex.unity.ws.TelogSitePullTask
import com.welvavex.unity.ws.TokenManager
import com.welvavex.unity.ws.telog.SiteMeasurement
import com.welvavex.unity.ws.telog.SiteMeasurementViewModel
import com.welvavex.unity.ws.telog.TelogService
import com.welvavex.unity.ws.telog.getCallStatusAnswer
import com.welvavex.unity.ws.telog.getMaintenanceCallAnswer
import com.welvavex.unity.ws.telog.getRecorderChannelAssignmentsAnswer
import com.welvavex.unity.ws.telog.getSensorChannelsWithMeasurements
import com.welvavex.unity.ws.telog.getSiteByName
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import javafx.scene.control.Labeled
import javafx.scene.control.ListView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class TelogJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }


    @Test
    fun aSyncedSiteOpensFromTheListWithItsMeasurementsAndTheirChart() {
        CityworksJobsTest.signIn()
        // Both the site lookup and the view model below depend on this type id, so the config sync
        // must have finished first.
        val siteType = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type")
        // The login sync pulls the telemetry data after the app chooser shows.
        TestApp.waitFor(120) { DomainItem.findByRelatedIdAndType("1", siteType) != null }
        val site = DomainItem.findByRelatedIdAndType("1", siteType).id
        // The wait below checks that currentModuleId equals this same 103L, showing the launch
        // took effect.
        TestApp.onFx { AppChooserManager.getInstance().launchApp(103L, null, null) }
        // The Sites tab lists the site; its row opens it on release, as a tap does.
        val row = { nodes(TestApp.stage.scene.root).filterIsInstance<DomainItemCell>().firstOrNull { it.item?.id == site } }
        TestApp.waitFor { State.getInstance().currentModuleId == 103L && row() != null }
        TestApp.onFx {
            // A synthetic primary-button release with click count 1. The only true flag is
            // stillSincePress, marking no movement since a press, and the pick result is null.
            row()!!.fireEvent(MouseEvent(MouseEvent.MOUSE_RELEASED, 5.0, 5.0, 5.0, 5.0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null))
        }
        TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.featureDetail?.id == site }
        FormJobsTest.page("Measurements")
        val pressure = { FormJobsTest.nodes().filterIsInstance<ListView<*>>().flatMap { it.items }.filterIsInstance<SiteMeasurementViewModel>().firstOrNull { it.title == "Pressure (m)" } }
        // Both the view model and its label must be present, so the list has rendered before View
        // is pressed.
        TestApp.waitFor { pressure() != null && FormJobsTest.nodes().any { (it as? Labeled)?.text == "Pressure (m)" } }
        // With none checked, the chart page draws all of the site's measurements and tells the program so.
        val measurement = TestApp.onFx { pressure()!! }
        FormJobsTest.press("View")
        // The measurement becoming checked, though the test never checked it, is how the chart
        // page reports that it drew all measurements.
        TestApp.waitFor { Navigator.visibleScreen() is TelemetryReportWebView && measurement.checked }
    }

    @Test
    fun aPulledSiteWithoutStatusStillConverts() {
        CityworksJobsTest.signIn()
        // Only id and name are set, so the status stays unset.
        val sites = listOf(TelogSite().apply { id = 901; name = "No status" })
        // A null second argument is passed, and exactly one DomainItem is expected from one site.
        assertEquals(1, TelogSitePullTask.convertSitesToDomainItems(State.getInstance().currentUserId, null, sites).size)
    }

    @Test
    fun aMeasurementOfAnUnknownTypeStillLists() {
        CityworksJobsTest.signIn()
        val siteType = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type")
        TestApp.waitFor(120) { DomainItem.findByRelatedIdAndType("1", siteType) != null }
        // typeId 999 matches no known type, and with empty maps and an empty list the view model
        // falls back to classId -1.
        val measurement = SiteMeasurement().apply { id = 901; name = "Level"; typeId = 999 }
        assertEquals(-1, SiteMeasurementViewModel(emptyMap(), DomainItem.findByRelatedIdAndType("1", siteType), measurement, emptyList()).classId)
    }

    @Test
    fun aMeasurementListNoLongerInUseIsNotKeptByTheWindow() {
        // The list is built on the FX thread and held only weakly. The poll keeps running gc until
        // it is collected, so anything that keeps a strong reference to it makes this wait time
        // out.
        val list = TestApp.onFx { WeakReference(TelogMeasurementsList(null, emptyList(), contextMode = true)) }
        TestApp.waitFor { System.gc(); list.get() == null }
    }

    @Test
    fun aSiteByNameAndASensorsChannelsAnswerWithTheServersJson() {
        CityworksJobsTest.signIn()
        // The token that RequestInterceptor fetches for a request when none is held; after a local sign-in none is, and
        // the interceptor sends none of its own to a host the directory server shares, as the stand-ins do.
        TokenManager.getInstance().getToken(State.getInstance().credentials)
        val service = TelogService()
        // The server answers with a JSON array or object, which the caller gets as its text.
        runBlocking {
            // Each endpoint is called once with its plain arguments and once with a ready path
            // plus a flag. Only the first characters, an array or an object, are checked.
            assertTrue(service.getSiteByName("PRV Hill Rd").value!!.startsWith("[{"))
            assertTrue(service.getSiteByName("/api/sites?name=PRV%20Hill%20Rd", false).value!!.startsWith("[{"))
            assertTrue(service.getSensorChannelsWithMeasurements("20451002", 1).value!!.startsWith("["))
            assertTrue(service.getSensorChannelsWithMeasurements("/api/recorders/20451002/sensors/1/channels?include=measurements", true).value!!.startsWith("{"))
            assertTrue(service.getRecorderChannelAssignments("20451002").value!!.startsWith("{"))
            assertTrue(getRecorderChannelAssignmentsAnswer(service, "/api/recorders/20451002/channels?include=measurements", true).value!!.startsWith("{"))
        }
    }

    @Test
    fun aSuccessfulAnswerWithoutABodyIsAnAnswer() {
        CityworksJobsTest.signIn()
        // A server with nothing to return answers 204 and no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 in HttpServer means the 204 reply has no body.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            val service = TelogService().apply { baseUrl = "http://127.0.0.1:${server.address.port}" }
            runBlocking {
                // An empty successful body comes back as an empty string value, while the
                // call-status and maintenance calls report the 204 as errorCode.
                assertEquals("", service.getSiteByName("PRV Hill Rd").value)
                assertEquals(204, service.getCallStatus("20451001").errorCode)
                assertEquals(204, service.getMaintenanceCall("1").errorCode)
                assertEquals(204, getCallStatusAnswer(service, "/api/recorders/20451001/callstatus", false).errorCode)
                assertEquals(204, getMaintenanceCallAnswer(service, "/api/sites/1/maintenancecall", false).errorCode)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
