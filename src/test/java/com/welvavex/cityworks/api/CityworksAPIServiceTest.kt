/*
 * Drives CityworksAPIService against an in-process HTTP server on a loopback port, so each test
 * can script the server's JSON replies and record what the client sent. startWithStaleToken primes
 * the global CityworksTokenManager with a stale token and a GIS token before the service is built.
 * The tests then check four cases: a reply with Status 3 makes the client authenticate with the
 * GIS token and resend the same call; concurrent calls each resend their own data; an attachment
 * upload is rebuilt with the new token; a second expiry is answered as a failure. A reply cut
 * short by a dropped connection also yields a failed Answer. Token state outlives each test, so
 * tearDown clears it.
 */
package com.welvavex.cityworks.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welvavex.cityworks.api.models.workorder.create.CreateWorkOrder
import com.welvavex.unity.TestApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CityworksAPIServiceTest {

    /**
     * Port 0 lets the system pick a free port, which tests read back from server.address when
     * building the service URL; JUnit makes a new instance, and so a new server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Form fields of each request, in arrival order, with its path.
    private val received = mutableListOf<Pair<String, Map<String, String>>>()

    @AfterEach
    fun tearDown() {
        // A delay of 0 stops the server at once; the token fields are reset because
        // CityworksTokenManager's state is shared by every test and would otherwise carry one
        // test's token into the next.
        server.stop(0)
        CityworksTokenManager.token = null
        CityworksTokenManager.gisToken = ""
    }

    /**
     * Every call whose token is not "fresh" is refused, so the first ByIds fails, the client
     * renews its token and the resend succeeds; the same service then makes a create call to show
     * the renewed token stays in use.
     */
    @Test
    fun expiredTokenIsRenewedAndRequestResent() {
        // The program starts first, as it does before any of its code runs: its start points the log at its file
        TestApp.start()
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split("&").associate {
                // limit = 2 splits only at the first "=", so an "=" inside a value stays part of
                // that value.
                val (k, v) = it.split("=", limit = 2)
                k to URLDecoder.decode(v, "UTF-8")
            }
            val path = exchange.requestURI.path
            received += path to form
            // Branches are tried in order: the renewal endpoint returns the new token, any other
            // call without "fresh" gets "Token expired", and only then does the path pick the
            // data. For example the first ByIds with token=stale takes the second branch, and its
            // resend with token=fresh takes the third.
            val reply = when {
                path.endsWith("/AuthenticateGisToken") -> """{"Status":0,"Value":{"Token":"fresh"}}"""
                form["token"] != "fresh" -> """{"Status":3,"Message":"Token expired"}"""
                // The extra "Unknown" key is not a field of the model; the answer is asserted
                // successful below, so parsing must skip it.
                path.endsWith("/WorkOrder/ByIds") ->
                    """{"Status":0,"Message":"","Value":[{"WorkOrderId":"1001","WorkOrderSid":1001,"Description":"Fix leak","WOXCoordinate":1.5,"Unknown":1}]}"""
                else -> """{"Status":0,"Value":[{"WorkOrderSid":1002,"WOTemplateId":"7"}]}"""
            }
            exchange.reply(reply)
        }
        val api = startWithStaleToken()
        CityworksTokenManager.loginName = "inspector"

        val answer = runBlocking { api.fetchWorkOrderByIds(listOf("1001")) }

        assertTrue(answer.isSuccess, answer.message)
        val workOrder = answer.value!!.single()
        assertEquals("1001", workOrder.workOrderId)
        assertEquals(1001L, workOrder.workOrderSid)
        assertEquals("Fix leak", workOrder.description)
        assertEquals(1.5, workOrder.woXCoordinate)
        // Stale request, re-authentication with the GIS token, then the same data resent.
        assertEquals(
            listOf("/services/Ams/WorkOrder/ByIds", "/services/General/Authentication/AuthenticateGisToken",
                "/services/Ams/WorkOrder/ByIds"),
            received.map { it.first })
        // The first request carried the stale token, the renewal carried the GIS token inside its
        // data, and the resend repeated the first request's data exactly; the manager now holds
        // the renewed token.
        assertEquals("stale", received[0].second["token"])
        assertTrue(received[1].second["data"]!!.contains("\"gis-token\""))
        assertEquals(received[0].second["data"], received[2].second["data"])
        assertEquals("fresh", CityworksTokenManager.token)

        // A create request carries the subclass and base fields under their wire names.
        val create = CreateWorkOrder(wotemplate = "7", applyToEntity = "WMAIN", x = 2.0, y = 3.0)
            .apply { status = "OPEN" }
        // The token is already "fresh", so this create needs no renewal, reaches the else branch
        // and gets WorkOrderSid 1002.
        val created = runBlocking { api.createWorkOrder(create) }
        assertEquals(1002L, created.value!!.workOrderSid)
        val sent = received.last().second
        assertEquals("fresh", sent["token"])
        // One field comes from CreateWorkOrder's constructor and one was set afterwards, so both
        // the subclass and base fields must reach the wire under their JSON names.
        assertTrue(sent["data"]!!.contains("\"WOTemplateId\":\"7\"") && sent["data"]!!.contains("\"Status\":\"OPEN\""),
            sent["data"])
    }

    /**
     * The first call is held on the server until the second has arrived and is only then told its
     * token expired, so the resend must carry the first call's own data and not the data of the
     * call that went out later.
     */
    @Test
    fun expiredTokenResendsTheCallThatGotIt() {
        TestApp.start()
        val firstArrived = CountDownLatch(1)
        val secondArrived = CountDownLatch(1)
        // A cached pool lets the server handle the held first request and the second one at once;
        // without an executor, exchanges run one at a time on the server's own thread, and the
        // second request could not arrive while the first is held.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val body = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
            // The id comes from the decoded body, so a resend is matched by its data whatever
            // token it carries.
            val id = if (body.contains("1001")) "1001" else "2002"
            val reply = when {
                exchange.requestURI.path.endsWith("/AuthenticateGisToken") -> """{"Status":0,"Value":{"Token":"fresh"}}"""
                // The first call's token expires only once the second call is on its way.
                id == "1001" && body.contains("token=stale") -> {
                    firstArrived.countDown()
                    // Holds this handler thread until the second call arrives, or for at most 10
                    // seconds.
                    secondArrived.await(10, TimeUnit.SECONDS)
                    """{"Status":3,"Message":"Token expired"}"""
                }
                else -> {
                    secondArrived.countDown()
                    """{"Status":0,"Value":[{"WorkOrderId":"$id"}]}"""
                }
            }
            exchange.reply(reply)
        }
        val api = startWithStaleToken()

        val (first, second) = runBlocking {
            // Dispatchers.IO runs the first call off the runBlocking thread, so this thread can
            // wait for that call to reach the server before sending the second.
            val first = async(Dispatchers.IO) { api.fetchWorkOrderByIds(listOf("1001")) }
            firstArrived.await(10, TimeUnit.SECONDS)
            // This call still carries "stale", because the first has not been answered yet; the
            // server answers it with data anyway through the else branch.
            val second = api.fetchWorkOrderByIds(listOf("2002"))
            first.await() to second
        }

        // Each answer holds its own id, which shows the renewed first call resent the 1001 request
        // and not the 2002 one.
        assertEquals("1001", first.value!!.single().workOrderId)
        assertEquals("2002", second.value!!.single().workOrderId)
    }

    @Test
    fun expiredTokenReuploadsTheAttachment() {
        TestApp.start()
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.path
            received += path to mapOf("body" to body)
            val reply = when {
                path.endsWith("/AuthenticateGisToken") -> """{"Status":0,"Value":{"Token":"fresh"}}"""
                // The reply depends on whether the raw multipart body contains "stale", so the
                // resent upload must be rebuilt with the new token as well as the file's content.
                body.contains("stale") -> """{"Status":3,"Message":"Token expired"}"""
                else -> """{"Status":0,"Value":{"Id":5,"WorkOrderId":"1001"}}"""
            }
            exchange.reply(reply)
        }
        val api = startWithStaleToken()
        val file = File.createTempFile("leak", ".txt").apply { writeText("photo of the leak"); deleteOnExit() }

        // assertTimeoutPreemptively runs the call on another thread and abandons it after 20
        // seconds, so a client that hangs on the resend fails the test instead of blocking the
        // run.
        val answer = assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier {
            runBlocking { api.addWorkOrderAttachment(1001L, file, "text/plain") }
        })

        assertTrue(answer.isSuccess, answer.message)
        assertEquals(5, answer.value!!.id)
        assertEquals(
            listOf("/services/Ams/Attachments/AddWorkOrderAttachment", "/services/General/Authentication/AuthenticateGisToken",
                "/services/Ams/Attachments/AddWorkOrderAttachment"),
            received.map { it.first })
        val resent = received.last().second["body"]!!
        // The resent body must hold both the file's text and the renewed token.
        assertTrue(resent.contains("photo of the leak") && resent.contains("fresh"), resent)
    }

    @Test
    fun tokenStillExpiredAfterOneRenewalIsAnswered() {
        TestApp.start()
        // The server answers "Token expired" to every call except the renewal. After one renewal
        // the client must stop and return the server's message as a failure, and the recorded
        // paths show one renewal and one resend, no more.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received += path to emptyMap()
            val reply = if (path.endsWith("/AuthenticateGisToken")) """{"Status":0,"Value":{"Token":"fresh"}}"""
            else """{"Status":3,"Message":"Token expired"}"""
            exchange.reply(reply)
        }
        val api = startWithStaleToken()

        val answer = assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier {
            runBlocking { api.deleteWorkOrderAttachments(listOf(5)) }
        })

        assertTrue(answer.isFailure)
        assertTrue(answer.message.contains("Token expired"), answer.message)
        assertEquals(
            listOf("/services/Ams/Attachments/DeleteWorkOrderAttachments", "/services/General/Authentication/AuthenticateGisToken",
                "/services/Ams/Attachments/DeleteWorkOrderAttachments"),
            received.map { it.first })
    }

    @Test
    fun caseTaskSearchAsksForTheTaskType() {
        TestApp.start()
        server.createContext("/") { exchange ->
            val data = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
                .substringAfter("data=").substringBefore("&token=")
            val type = Json.parseToJsonElement(data).jsonObject["TaskType"]?.jsonPrimitive?.content
            // Open tasks 1 and 3 are inspections, 2 is a plan review.
            val ids = listOf(1 to "INSPECTION", 2 to "REVIEW", 3 to "INSPECTION").filter { type == null || it.second == type }
            exchange.reply("""{"Status":0,"Value":${ids.map { it.first }}}""")
        }
        server.start()
        val api = CityworksAPIService("http://127.0.0.1:${server.address.port}/")
        // The token is set directly and there is no GIS token, and this server never looks at the
        // token.
        CityworksTokenManager.token = "fresh"

        val answer = runBlocking { api.fetchCaseTaskIds(7L, "INSPECTION") }

        assertEquals(listOf(1L, 3L), answer.value)
    }

    @Test
    fun replyCutOffByADroppedConnectionIsAnswered() {
        TestApp.start()
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            // The server promises a longer reply than it sends, then drops the connection.
            val part = """{"Status":0,"Value":[""".toByteArray()
            // The declared length is part.size + 100, but closing the body after writing only part
            // ends the exchange short, so the client reads a truncated body.
            exchange.sendResponseHeaders(200, part.size + 100L)
            exchange.responseBody.use { it.write(part) }
        }
        val api = startWithStaleToken()

        // A typed call, a call returning the raw body, and a download.
        val answers = listOf<suspend () -> Answer<*>>(
            { api.fetchWorkOrderByIds(listOf("1001")) },
            { api.deleteWorkOrderAttachments(listOf(5)) },
            { api.downloadFile(api.makePostRequest(CityworksAPIService.Attachments_DownloadWorkOrderAttachment, """{"AttachmentId":5}""")) }
        ).map { call ->
            assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier { runBlocking { call() } })
        }

        answers.forEach { assertTrue(it.isFailure, it.message) }
    }

    /** Starts the test server and a service against it, holding a stale token and the GIS token that renews it. */
    private fun startWithStaleToken(): CityworksAPIService {
        // The server must be started before its port is read, and both tokens are set before the
        // first request goes out, which is what makes that request carry "stale".
        server.start()
        CityworksTokenManager.token = "stale"
        CityworksTokenManager.gisToken = "gis-token"
        return CityworksAPIService("http://127.0.0.1:${server.address.port}/")
    }

    private fun HttpExchange.reply(text: String) {
        val bytes = text.toByteArray()
        // A length greater than zero sends a fixed-length body, and closing responseBody completes
        // the exchange.
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
