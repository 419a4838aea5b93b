package com.welvavex.unity.cityworks

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.unity.cityworks.workorders.WorkOrderPush
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksUserSync
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.util.android.ws.CityworksAttachmentDownloadTask
import com.welvavex.cityworks.api.models.attachment.InspAttachment
import java.io.IOException
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.forms.FxFormHelper
import javafx.scene.control.Labeled
import javafx.stage.Window
import kotlinx.coroutines.runBlocking
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.inspections.InspectionTemplatesSync
import com.welvavex.unity.cityworks.map.MapServiceConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestSync
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestTemplateSync
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrderTemplatesSync
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.cityworks.api.models.ActivityLinkActivityType
import com.welvavex.cityworks.api.models.inspection.CommentActivityType
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion
import com.welvavex.cityworks.api.json.WorkOrderTaskJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.cityworks.common.AttachmentsSync
import com.welvavex.unity.forms.events.WachsTorqChartModifiedEvent
import com.sun.javafx.stage.WindowHelper
import org.greenrobot.eventbus.EventBus
import java.io.File
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.FormExtras
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.domainitems.DialogTemplatePicker
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.domainitems.ManageQueriesScreen
import com.welvavex.unity.forms.attributetype.CreateGeometryEvent
import com.welvavex.unity.map.BaseMapUtils
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import com.welvavex.unity.model.common.DomainItemClassification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuCell
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuPage
import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.map.MapJobsTest
import com.welvavex.unity.domainitems.WorkItemJobsTest
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.google.common.collect.LinkedListMultimap
import com.welvavex.unity.ui.appscreen.WorkOrderTypeSelectionHandler
import com.welvavex.unity.ui.appscreen.DomainItemSelectHandler
import com.welvavex.unity.data.FeatureInfo
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXRadioButton
import javafx.scene.control.ButtonBase
import javafx.scene.control.ListCell
import javafx.scene.input.MouseButton
import javafx.scene.robot.Robot
import com.welvavex.unity.ui.forms.FormCellItem

/**
 * Asset-management jobs. The stand-in always refuses the licence checks, so the app is locked
 * from the program's start; the tests past that gate call the program's own sync and push code
 * directly against the stand-in.
 */
class CityworksJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()

        /** Signs alice in through the login screen's own manager unless she is signed in already. */
        fun signIn() {
            TestApp.start()
            if (TestApp.onFx { State.getInstance().currentUserId == 1001L && Navigator.visibleScreen() !is LoginScreen }) return
            // Someone else signed in by another test: log out and change the organisation first.
            val other = TestApp.onFx { State.getInstance().currentUserId >= 0 }
            if (other) TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
            TestApp.waitFor { Navigator.visibleScreen() is LoginScreen && LoginManager.instance is FxLoginManager }
            val m = { LoginManager.instance as FxLoginManager }
            TestApp.onFx { if (other) m().onChangeOrganisation(); m().organisation!!.text = "demo"; m().onNextClick() }
            TestApp.waitFor { m().usernamePasswordContainer!!.isVisible }
            TestApp.onFx { m().username!!.text = "alice"; m().password!!.text = "alice-pass"; m().onLoginClick() }
            TestApp.waitFor(180) { State.getInstance().currentUserId == 1001L && Navigator.visibleScreen() !is LoginScreen }
        }

        /** The GIS token an ArcGIS sign-in hands the asset-management client (LoginManager.setVariablesForFetchingCityworksToken). */
        fun gisSignIn(login: String) {
            CityworksTokenManager.token = null
            CityworksTokenManager.gisToken = "arcgis-token"
            CityworksTokenManager.loginName = login
        }

        fun api() = CityworksAPIService(BaseUrlHelper.getBaseUrl())

        /**
         * Starts behind the licence gate: the stand-in refuses the licence checks, so the sync skips
         * its asset-management steps. This runs, with alice's asset-management token, the calls of
         * the sync's CITYWORKS_MAP_CONFIG_PULL, _CONFIG_PULL, _TEMPLATES_PULL and _ACTIVITIES_PULL
         * steps (SyncServiceKt) that fill the database for the app.
         */
        fun pullPastTheGate() = runBlocking {
            signIn()
            gisSignIn("alice")
            val s = api()
            val userId = State.getInstance().currentUserId
            CityworksUserSync.downloadCityworksUserDetails(s)
            MapServiceConfigurations.syncMapServiceConfiguration(s)
            MapServiceConfigurations.updateCityworksMapLayerNames(s)
            CityworksConfig.deleteCityworksConfigsReceivedFromUnityServer()
            InspectionConfigurations.insertInspectionDomainItemClassification()
            WorkOrderConfigurations.insertClassificationAndRelatedConfigs()
            ServiceRequestConfigurations.insertServiceRequestDomainItemClassification(userId)
            InspectionConfigurations.insertMapConfig()
            ServiceRequestConfigurations.insertMapConfig()
            CommonConfigSync.downloadAssetGroupsAndEntityTypes(s)
            CommonConfigSync.downloadCityworksConfig(s)
            CommonConfigSync.fetchAndPersistEmployeePermissions(s)
            val employeeSid = State.getInstance().currentCityworksEmployeeSid.toInt()
            val layers = CommonUtil.getMapLayers()
            val names = layers.map { it.layerName }.distinct()
            val inspections = InspectionTemplatesSync.fetchTemplates(s, names)
            val universal = CommonConfigSync.fetchUniversalCustomFields(s)
            val problems = CWServiceRequestTemplate.findAllTemplates().map { it.problemSid }
            val requests = if (problems.isEmpty()) emptyList() else ServiceRequestTemplateSync.fetchServiceRequestTemplates(s, problems)
            CommonConfigSync.fetchAndPersistCrewCostAndActivityTemplates(s, employeeSid, userId,
                inspections.values.flatten().toSet().toList(), requests.toMutableList(), universal)
            val workOrders = WorkOrderTemplatesSync.fetchWoTemplateBases(s, names)
            WorkOrderTemplatesSync.persistWorkOrderTemplates(workOrders.values.flatten(), userId)
            CommonConfigSync.fetchAndPersistCustomFieldsCodeTypes(s, CustomFieldConfig.fetchAndPersistCustomFieldAttributes(s), universal)
            WorkOrderConfigurations.persistWorkorderUniversalCustomFields(universal)
            CommonUtil.persistDomainItemTypeMapLayer(layers, inspections, workOrders)
            AllActivitySync.sync(s, userId, employeeSid)
            ConfigData.clearCache() // as the sync's end does
            // The app's screen, as opening its tile would show it.
            State.getInstance().setCurrentModuleId(CityworksConfig.findCityworksModule()!!.id)
        }

        /** Clicks the rows named [path] (asset group, asset type, template) one after the other in the showing template picker dialog. */
        fun pick(vararg path: String) = path.forEach { text ->
            var row: Labeled? = null
            TestApp.waitFor {
                row = FormJobsTest.nodes().filterIsInstance<Labeled>().firstOrNull { it.text == text && it.scene.window !== Navigator.stage }
                row != null
            }
            FormJobsTest.click(row!!)
        }

        /** The type id of the template picked by [path] in the program's template picker dialog (a related list's '+' shows it so). */
        fun pickTemplate(classificationId: Long, vararg path: String, attribute: AttributeDefinition? = null): Long {
            var picked: Long? = null
            TestApp.onFx { DialogTemplatePicker(TemplatePickerDialog.instance)
                .showCityworksCreateActivityFlow(DomainItemClassification.get(classificationId), attribute) { picked = it } }
            pick(*path)
            // The dialog closes before it hands over the template.
            TestApp.waitFor { picked != null && FormJobsTest.nodes().none { (it as? Labeled)?.text == path.last() && it.scene.window !== Navigator.stage } }
            return picked!!
        }

        /** The asset-management app's screen on the tab of the classification, opened as its tile would open it (past the gate). */
        fun openApp(classificationId: Long) {
            val launch = { AppChooserManager.getInstance().launchApp(CityworksConfig.findCityworksModule()!!.id, classificationId, null) }
            TestApp.onFx { if (Navigator.find { it is AppChooserScreen } != null) Navigator.popTo(AppChooserScreen::class.java) { launch() } else launch() }
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen && State.getInstance().currentClassificationId == classificationId }
        }

        /** Opens the item's detail from the app's list (the tab of the classification) and presses Edit; gives the detail screen, under the edit screen now showing. */
        fun openEdit(classificationId: Long, id: Long): AssetDetailScreen {
            openApp(classificationId)
            WorkItemJobsTest.crewForm()
            TestApp.waitFor { (Navigator.visibleScreen() as AppScreen).domainItemsPage?.listView?.items?.any { it.id == id } == true }
            TestApp.onFx { (Navigator.visibleScreen() as AppScreen).let { DomainItemSelectHandler(it).invoke(it.domainItemsPage!!.listView.items.first { i -> i.id == id }, true) } }
            val shown = FormJobsTest.detail()
            FormJobsTest.press(Platform.getInstance().getString(R.string.nav_edit))
            TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen).let { it != null && it !== shown && !it.formManager.isReadOnly } }
            return shown
        }

        /** Fills and saves the new activity's create form as the form manager does (FormManager.onCreate, saveWorkOrder). */
        fun create(typeId: Long, extras: FormExtras? = null): DomainItem = TestApp.onFx {
            State.getInstance().currentClassificationId = ConfigData.getWorkOrderType(typeId).domainItemClassificationId
            val detail = BaseFormHelper.createEmptyWorkOrderForWorkOrderType(State.getInstance().currentModuleId, typeId, false)
            // The point the user places on the map.
            detail.geometry = MapGeometry.create(Point(-0.1219, 51.5079), SpatialReference.create(4326))
            CommonUtil.checkAndCreateDomainItemRelationship(detail, extras)
            FxFormManager().saveWorkOrder(true, BaseDomainItem.Status.COMPLETE, detail)
            DomainItem.findById(detail.id)
        }
    }

    @Test
    fun inspectionAndWorkOrderCreatedWithThePlusButtonReachTheServerOnSync() {
        pullPastTheGate()
        for ((classificationId, template) in listOf(InspectionConfigurations.inspectionClassificationId to "Flush and inspect a hydrant",
                WorkOrderConfigurations.workorderClassificationId to "Flush Hydrant")) {
            openApp(classificationId)
            WorkItemJobsTest.crewForm() // nothing is created before the vehicle and crew form is filled
            // '+' under the list, then asset group, asset type and template in its picker dialog.
            TestApp.onFx { nodes((Navigator.visibleScreen() as AppScreen).domainItemsPage!!.root).filterIsInstance<ButtonBase>()
                .first { it.isVisible && it.text.isNullOrEmpty() && it.graphic != null && it.prefWidth == 48.0 }.fire() }
            pick("Water distribution", "Hydrant", template)
            TestApp.waitFor { (Navigator.visibleScreen() as? AssetDetailScreen)?.formManager?.isCreate == true }
            val detail = FormJobsTest.detail().formManager.featureDetail
            TestApp.onFx {
                // The Location field's map capture hands the form its point, and an inspection's question is answered "Yes".
                val point = MapGeometry.create(Point(-0.1219, 51.5079), SpatialReference.create(4326))
                EventBus.getDefault().postSticky(CreateGeometryEvent(detail.attributes["metadata"], point, BaseMapUtils.toPoints(point).toList()))
                CityworksTemplateQuestion.findByTemplateId(202).forEach { detail.attributes[it.attributeColumnName]?.let { answer ->
                    answer.value = answer.attributeDefinition.baseAbstractType.fromStringJsonField(answer.attributeDefinition, "-411") } }
            }
            FormJobsTest.press(Platform.getInstance().getString(R.string.save))
            TestApp.waitFor { Navigator.visibleScreen() is AppScreen }
            // The sync's asset-management push step (behind the gate a sync skips it).
            runBlocking { AllActivitySync.push(api()) }
            val id = DomainItem.findById(detail.id).externalDomainItemId!!
            if (classificationId == InspectionConfigurations.inspectionClassificationId) {
                assertEquals(202, runBlocking { api().fetchInspections(listOf(id.toInt())) }.value!!.single().inspTemplateId)
            } else {
                assertEquals("102", runBlocking { api().fetchWorkOrderByIds(listOf(id)) }.value!!.single().woTemplateId)
            }
        }
    }

    @Test
    fun licenceRefusalLocksTheApp() {
        signIn()
        gisSignIn("alice")
        runBlocking { CityworksUserSync.checkCityworksStatus(api()) }
        assertTrue(CityworksUserSync.cityworksStatus.hasCityworksApplication)
        assertFalse(CityworksUserSync.cityworksStatus.isCityworksLicenced)
        assertFalse(Module.findById(false, 104L).isEnabled)
    }

    @Test
    fun licenceCheckErrorsLeaveTheAppAsItWas() {
        signIn()
        // No GIS token (a password sign-in) and an unknown login name: no asset-management token,
        // so the checks never run and the app counts as licensed.
        for (login in listOf("", "nobody")) {
            gisSignIn(login)
            if (login.isEmpty()) CityworksTokenManager.gisToken = ""
            runBlocking { CityworksUserSync.checkCityworksStatus(api()) }
            assertTrue(CityworksUserSync.cityworksStatus.isCityworksLicenced)
        }
    }

    @Test
    fun savedQueryDownloadedFromTheQueriesPopupIsClearedInManageQueries() {
        pullPastTheGate()
        openApp(WorkOrderConfigurations.workorderClassificationId)
        // The query box above the list opens the queries popup.
        val box = { nodes((Navigator.visibleScreen() as AppScreen).domainItemsPage!!.root)
            .filterIsInstance<Label>().firstOrNull { it.text.startsWith("(") && (it.parent as? HBox)?.onMouseClicked != null } }
        val queries = { TestApp.waitFor { box() != null }; FormJobsTest.click(TestApp.onFx { box()!! }) }
        queries()
        pick("(--) My open work orders") // not downloaded yet: the program asks first
        FormJobsTest.press(Platform.getInstance().getString(R.string.cityworks_download_work_activities_download))
        // The list then shows the query's work orders, their count beside its name.
        TestApp.waitFor { nodes(Navigator.stage.scene.root).any { (it as? Label)?.text?.matches(Regex("\\(\\d+\\) My open work orders")) == true } }
        assertTrue(CWWorkOrderQueryResults.getWorkOrderIds(1).isNotEmpty())
        queries()
        FormJobsTest.press(Platform.getInstance().getString(R.string.title_manage_queries))
        TestApp.waitFor { Navigator.visibleScreen() is ManageQueriesScreen }
        // The downloaded query's row offers to clear its work activities.
        val clear = { nodes(Navigator.stage.scene.root).filterIsInstance<Label>().firstOrNull { it.text == "My open work orders" }
            ?.let { (it.parent as BorderPane).right as ButtonBase } }
        TestApp.waitFor { clear()?.takeUnless { it.isDisable }?.fire() != null }
        FormJobsTest.press(Platform.getInstance().getString(R.string.cityworks_clear_button_title))
        TestApp.waitFor { clear()?.isDisable == true }
        assertTrue(CWWorkOrderQueryResults.getWorkOrderIds(1).isEmpty())
    }

    @Test
    fun aClearedServiceRequestQueryKeepsNoResults() {
        pullPastTheGate()
        // "Open leak requests" downloaded from the service requests' queries popup, then cleared in Manage queries.
        ServiceRequestSync.syncSRForQueryIdAsync(3)
        assertEquals(listOf(4001), CWServiceRequestQueryResults.getServiceRequestIds(3))
        AllActivitySync.clearWorkActivityForQueryId(3)
        assertTrue(CWServiceRequestQueryResults.getServiceRequestIds(3).isEmpty())
    }

    @Test
    fun theDefaultQueryCountsTheWorkOrdersAFilterLeaves() {
        pullPastTheGate()
        openApp(WorkOrderConfigurations.workorderClassificationId)
        val page = TestApp.onFx { (Navigator.visibleScreen() as AppScreen).domainItemsPage!! }
        val label = { nodes(page.root).filterIsInstance<Label>().firstOrNull { it.text.startsWith("(") && (it.parent as? HBox)?.onMouseClicked != null }?.text }
        // the query box above the list counts the work orders the list shows
        val counted = { label() == "(${page.domainItems.size}) My work orders" }
        TestApp.waitFor { page.domainItems.isNotEmpty() && counted() }
        try {
            // only the work orders without a status, which none is (set again on the current filter while waiting: under load the first setting once did not take)
            TestApp.waitFor {
                val config = page.filterConfig!!
                FilterMenuPage(DomainItemListType.DOMAIN_ITEM, config, 0L, 0L) {}
                config.filterableAttributesForUser.first { it.columnName == "status" }.getSubFilterItems(config)?.forEach { it.isChecked = it.text == "None" }
                FilterMenuCell.onFilterUpdated()
                page.domainItems.isEmpty() && counted()
            }
        } finally {
            TestApp.onFx { page.filterConfig!!.reset(); FilterMenuCell.onFilterUpdated() }
        }
        TestApp.waitFor { page.domainItems.isNotEmpty() && counted() }
    }

    @Test
    fun aSyncThatCannotReachTheServerKeepsTheSavedQueriesAndSubmitToChoices() {
        pullPastTheGate()
        // The sync's config and activities pull steps while the asset-management server does not answer.
        val unreachable = CityworksAPIService("http://127.0.0.1:9/")
        runBlocking { CommonConfigSync.fetchAndPersistEmployeePermissions(unreachable) }
        runBlocking { AllActivitySync.syncSavedQueries(unreachable) }
        ConfigData.clearCache()
        assertEquals(listOf(1, 2, 3), CWSavedQueries.queryAllSavedQueries().mapNotNull { it.id }.sorted())
        assertEquals(listOf("Alice Walker"), ConfigData.domainValues["cw_employee_workorder_submit_to"]?.values?.map { it.description })
    }

    @Test
    fun inspectionsCreatedFromAWorkOrderRequestOrInspectionAreLinkedToThemOnTheServer() {
        pullPastTheGate()
        // The seeded inspection 2002 has its hydrant as its asset.
        assertEquals("HY-0007", DomainItem.findChildren(localId("2002", "Inspection")).single { it.relatedItemType == "GeoServices" }["entityUid"])
        // The request's detail shows its priority's description (a code of the code type APRIORIT).
        assertEquals("Urgent", TestApp.onFx { BaseFormHelper.workOrderToFeature(localId("4001", "ServiceRequest"), State.getInstance().currentModuleId)
            .attributes["priority"]!!.let { it.attributeDefinition.baseAbstractType.getDisplayString(it.attributeDefinition, it.value) } })
        // and so does its row in a related list ("Open • Urgent"; CityworksAssetListItem.activityStatusAndPriority).
        assertEquals("Urgent", TestApp.onFx { CommonUtil.getActivityPriority(DomainItem.findById(localId("4001", "ServiceRequest")))?.description })
        for ((parentId, type) in listOf("3002" to ActivityLinkActivityType.WorkOrder, "4001" to ActivityLinkActivityType.ServiceRequest,
                "2002" to ActivityLinkActivityType.Inspection)) {
            // The parent's related inspections list: its '+' (RelatedDomainItemListScreen.createCityworksActivity).
            val byIds = mapOf(ActivityLinkActivityType.WorkOrder to "WorkOrder", ActivityLinkActivityType.ServiceRequest to "ServiceRequest",
                ActivityLinkActivityType.Inspection to "Inspection")[type]
            val parent = DomainItem.findById(localId(parentId, byIds!!))
            val attribute = CommonUtil.getAttributeDefinitionsByDomainItemType(parent.workOrderTypeId)!!["cw_inspections"]!!
            val parentClassification = ConfigData.getWorkOrderType(parent.workOrderTypeId).domainItemClassificationId
            val typeId = pickTemplate(parentClassification, "Water distribution", "Hydrant", "Flush and inspect a hydrant", attribute = attribute)
            val item = create(typeId, FormExtras(emptyList(), mutableMapOf<String, Any>("parentAttributeId" to attribute.id,
                "parentDomainItemId" to parent.id, "parentClassificationId" to parentClassification)))
            // An expired asset-management token is renewed with the GIS token and the call resent.
            CityworksTokenManager.token = "expired"
            runBlocking { AllActivitySync.push(api()) }
            val id = DomainItem.findById(item.id).externalDomainItemId!!.toInt()
            val link = runBlocking { api().fetchActivityLinks(listOf("$id"), ActivityLinkActivityType.Inspection) }.value!!.single()
            assertEquals(listOf(parentId, type), listOf(link.sourceId, link.sourceType))
        }
    }

    @Test
    fun inspectionAnswersAndCommentsArePushedOnSync() {
        pullPastTheGate()
        val item = create(pickTemplate(InspectionConfigurations.inspectionClassificationId, "Water distribution", "Hydrant", "Flush and inspect a hydrant"))
        runBlocking { AllActivitySync.push(api()) }
        // The user opens its edit screen and leaves it unchanged: it goes back without asking about unsaved changes.
        val shown = openEdit(InspectionConfigurations.inspectionClassificationId, item.id)
        val back = TestApp.onFx { FormJobsTest.nodes().last { it.id == "backButton" && it.isVisible } as ButtonBase }
        javafx.application.Platform.runLater { back.fire() }
        TestApp.waitFor { Navigator.visibleScreen() === shown }
        // The user opens it again, answers the question and adds a comment (FxTypeViewJson's Add).
        val question = CityworksTemplateQuestion.findByTemplateId(202).single()
        TestApp.onFx {
            val detail = BaseFormHelper.workOrderToFeature(item.id, State.getInstance().currentModuleId)
            fun set(column: String, text: String) = detail.attributes[column]!!.let {
                it.value = it.attributeDefinition.baseAbstractType.fromStringJsonField(it.attributeDefinition, text)
            }
            set(question.attributeColumnName!!, "-411") // "Yes": answer ids are kept with their sign inverted
            set("cw_comments_json", """[{"comments_comment":"Ran clear after 5 minutes","comment_status":"ADDED"}]""")
            FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
        }
        runBlocking { AllActivitySync.push(api()) }
        val id = DomainItem.findById(item.id).externalDomainItemId!!.toInt()
        val answer = runBlocking { api().fetchInspectionAnswers(listOf(id)) }.value!!.single()
        assertEquals(listOf(411, 311, "Yes"), listOf(answer.answerId, answer.questionId, answer.answerValue))
        val comments = runBlocking { api().fetchCommentsByIds(CommentsByIds(listOf("$id"), CommentActivityType.Inspection)) }.value!!
        assertEquals("Ran clear after 5 minutes", comments["$id"]!!.single().comments)
    }

    /** The local id of a pulled asset-management activity (a work order unless [byIds] says otherwise). */
    private fun localId(externalId: String, byIds: String = "WorkOrder") = DomainItem.findIdsByExternalDomainItemIdsAndBaseURL(
        listOf(externalId), BaseUrlHelper.getBaseUrl() + "services/Ams/$byIds/ByIds").single()

    /** Saves a pulled work order as an edit in the program does, after [edit] has set its columns' text. */
    private fun saveWorkOrder(id: Long, edit: (DomainItemDetail, set: (String, String) -> Unit) -> Unit) = TestApp.onFx {
        val detail = BaseFormHelper.workOrderToFeature(id, State.getInstance().currentModuleId)
        edit(detail) { column, text -> detail.attributes[column]!!.let { it.value = it.attributeDefinition.baseAbstractType.fromStringJsonField(it.attributeDefinition, text) } }
        FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
    }

    @Test
    fun workOrderTaskAndCommentArePushedOnSync() {
        pullPastTheGate()
        val id = localId("3001")
        // The user edits the seeded work order: a comment on its first task.
        saveWorkOrder(id) { detail, set ->
            val tasks = detail.attributes["cw_tasks_json"]!!.let { it.attributeDefinition.baseAbstractType.toDatabaseString(it) }
            val list = Json.decodeFromString(ListSerializer(WorkOrderTaskJson.serializer()), tasks)
            set("cw_tasks_json", Json.encodeToString(ListSerializer(WorkOrderTaskJson.serializer()),
                listOf(list.first().copy(taskComments = "Valve isolated")) + list.drop(1)))
        }
        // Then a new comment beside the seeded one: its edit screen, the Comments card's Add, clicked where the form list shows it.
        val shown = openEdit(WorkOrderConfigurations.workorderClassificationId, id)
        val list = TestApp.onFx { (Navigator.visibleScreen() as AssetDetailScreen).formCellList.also { l -> l.scrollTo(l.items.indexOfFirst { it.columnName == "cw_comments_json" }) } }
        val add = { nodes(list).filterIsInstance<ListCell<*>>().firstOrNull { (it.item as? FormCellItem)?.columnName == "cw_comments_json" }
            ?.let { nodes(it).filterIsInstance<ButtonBase>().firstOrNull { b -> b.text.equals(Platform.getInstance().getString(R.string.button_add), true) } } }
        TestApp.waitFor { add()?.let { it.width > 0 } == true }
        val at = TestApp.onFx {
            val shows = nodes(list).first { "clipped-container" in it.styleClass }.let { it.localToScreen(it.layoutBounds) }
            add()!!.localToScreen(add()!!.layoutBounds).also { assertTrue(shows.contains(it), "Add at $it, the list shows $shows") }
        }
        // The sign-in's sync summary, if still over the window, is dismissed first, as the user does.
        val dismiss = Platform.getInstance().getString(R.string.work_order_notification_dismiss)
        if (TestApp.onFx { FormJobsTest.shows(dismiss) }) FormJobsTest.press(dismiss).also { TestApp.waitFor { !FormJobsTest.shows(dismiss) } }
        TestApp.onFx { Robot().apply { mouseMove(at.centerX, at.centerY); mouseClick(MouseButton.PRIMARY) } }
        FormJobsTest.enter("comments_comment", "Parts ordered")
        FormJobsTest.press(Platform.getInstance().getString(R.string.save)) // the comment's dialog
        TestApp.waitFor { nodes(list).any { (it as? Labeled)?.text?.contains("Parts ordered") == true } && Window.getWindows().none { it !== Navigator.stage && it.isShowing } }
        FormJobsTest.press(Platform.getInstance().getString(R.string.save)) // the work order
        TestApp.waitFor { Navigator.visibleScreen() === shown }
        TestApp.onFx { Navigator.popTo(AppScreen::class.java) } // back to the list: a detail screen left showing takes events meant for later tests
        runBlocking { AllActivitySync.push(api()) }
        val tasks = runBlocking { api().fetchWorkOrderTasks(listOf("3001")) }.value!!
        assertEquals("Valve isolated", tasks.minBy { it.woTaskId!! }.comments)
        val comments = runBlocking { api().fetchCommentsByIds(CommentsByIds(listOf("3001"), CommentActivityType.WorkOrder)) }.value!!
        assertTrue(comments["3001"]!!.any { it.comments == "Parts ordered" })
    }

    @Test
    fun aWorkOrderEditedOnlyInItsPriorityKeepsItsOtherValuesOnTheServer() {
        pullPastTheGate()
        openApp(WorkOrderConfigurations.workorderClassificationId)
        // Before, the user adds valve WV-0002, picked on the map, to its assets (the map's add mode) and syncs.
        val valves = ConfigData.getMapLayersByModuleId(State.getInstance().currentModuleId).first { it.mapLayer.layerName == "Water Valves" }
        val valve = FeatureListItem(FeatureInfo(valves, false, "Water Valves", "Water Valves", Geometry.Type.Point, "shape", false, null, null),
            MapGeometry.create(Point(-0.1245, 51.5058), SpatialReference.create(4326)), 2L, "WV-0002", mutableMapOf(), null)
        val typeId = DomainItem.findById(localId("3001")).workOrderTypeId
        TestApp.onFx { LinkedListMultimap.create<DomainItemTypeMapLayer, FeatureListItem>().also {
            MapManager.filterFeaturesByDomainItemTypeOldModel(mutableListOf(valve), it, typeId, CommonUtil.getAttributeDefinitionsByDomainItemType(typeId)!!.values, true)
            MapManager._submitChildWorkOrders(it, true, false, localId("3001"), null, null, valve.geometry) } }
        runBlocking { AllActivitySync.push(api()) }
        pullPastTheGate()
        TestApp.onFx {
            val detail = BaseFormHelper.workOrderToFeature(localId("3001"), State.getInstance().currentModuleId)
            // Its tasks' response field is named as the task templates name it.
            assertEquals("Result", detail.attributes["cw_tasks_json"]!!.attributeDefinition.children.first { it.columnName == "task_response" }.aliasName)
            detail.attributes["priority"]!!.let { it.value = it.attributeDefinition.baseAbstractType.fromStringJsonField(it.attributeDefinition, "1") }
            FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
        }
        runBlocking { AllActivitySync.push(api()) }
        assertEquals("1", runBlocking { api().fetchWorkOrderByIds(listOf("3001")) }.value!!.single().priority)
        // The custom field and the task response the user never touched stay as they were.
        val valveType = runBlocking { api().fetchWorkOrderCustomFields(listOf(3001L)) }.value!!["3001"]!!.first { it.custFieldId == 21 }
        assertEquals("Gate valve", valveType.custFieldValue)
        assertEquals("PARTS", runBlocking { api().fetchWorkOrderTasks(listOf("3001")) }.value!!.first { it.woTaskId == 8002 }.taskCode)
        // Both valves stay its assets.
        assertEquals(listOf("WV-0001", "WV-0002"), DomainItem.findChildren(localId("3001")).filter { it.relatedItemType == "GeoServices" }.map { it["entityUid"].toString() }.sorted())
        // A sync after it brings no work order as new.
        FormJobsTest.sync()
        assertTrue(EventBus.getDefault().getStickyEvent(SyncCompleteEvent::class.java).syncSummary?.isEmpty ?: true)
    }

    @Test
    fun offlineGeodatabaseOfTheAssetServiceShowsReadyWithItsDetails() {
        pullPastTheGate() // its map configuration step takes the service marked for offline use offline
        val url = TestApp.baseUrl + "/data/arcgis/rest/services/Assets/FeatureServer"
        TestApp.waitFor { GenerateGeodatabase.instance!!.geodatabaseGenerationStatus[url] == GeodatabaseGenerationStatus.Generated }
        openApp(WorkOrderConfigurations.workorderClassificationId)
        // The drawer's status strip, and its details list.
        val ready = Platform.getInstance().getString(R.string.offline_geodatabase_cache_generation_complete)
        val menu = { TestApp.onFx { (nodes(Navigator.stage.scene.root).first { it.id == "menuButton" && it.isVisible } as ButtonBase).fire() } }
        menu()
        TestApp.waitFor { nodes(Navigator.stage.scene.root).any { (it as? Labeled)?.text == ready } }
        FormJobsTest.click(TestApp.onFx { nodes(Navigator.stage.scene.root).filterIsInstance<Labeled>()
            .first { it.text == Platform.getInstance().getString(R.string.click_for_details) } })
        TestApp.waitFor { FormJobsTest.nodes().any { (it as? Labeled)?.text == url && it.scene.window !== Navigator.stage } }
        FormJobsTest.press(Platform.getInstance().getString(R.string.dismiss))
        menu()
    }

    @Test
    fun costsAddedAndDeletedOnAWorkOrderArePushedOnSync() {
        pullPastTheGate()
        val id = localId("3002")
        // The cost lists' Add rows (status ADDED by default) and Delete on the seeded labour cost.
        TestApp.onFx {
            val detail = BaseFormHelper.workOrderToFeature(id, State.getInstance().currentModuleId)
            fun edit(column: String, change: (List<JsonObject>) -> List<JsonObject>) = detail.attributes[column]!!.let {
                val type = it.attributeDefinition.baseAbstractType
                val rows = Json.parseToJsonElement(type.toDatabaseString(it) ?: "[]").jsonArray.map { r -> r.jsonObject }
                it.value = type.fromStringJsonField(it.attributeDefinition, JsonArray(change(rows)).toString())
            }
            fun row(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
                k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) } + ("cost_status" to JsonPrimitive("ADDED")))
            // The labour dialog's Entity picker offers the work order's hydrant, as the dialog builds its choices.
            val entity = detail.attributes["cw_labor_json"]!!.attributeDefinition.children.first { it.columnName == "labor_cost_asset" }
            CostsConfig.createDomainValuesForChildAssets(detail, entity)
            edit("cw_labor_json") { rows -> rows.map { JsonObject(it + ("cost_status" to JsonPrimitive("DELETED"))) } +
                row("labor_employee" to 1001, "labor_hours" to 2.0, "labor_cost_asset" to entity.customFieldValueInfos.keys.single()) }
            edit("cw_equipment_json") { it + row("equipment_equipment" to 61, "equipment_hours" to 1.5) }
            edit("cw_material_json") { it + row("material_material" to 71, "material_units" to 2.0) }
            FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
        }
        runBlocking { AllActivitySync.push(api()) }
        val labour = runBlocking { api().fetchWorkOrderLaborCosts(listOf("3002")) }.value!!
        assertEquals(listOf(60.0), labour.map { it.cost })
        assertEquals("HY-0007", labour.single().entityUid)
        assertEquals(82.5, runBlocking { api().fetchWorkOrderEquipmentCost(listOf("3002")) }.value!!.single().cost)
        assertEquals(170.0, runBlocking { api().fetchWorkOrderMaterialCost(listOf("3002")) }.value!!.single().cost)
    }

    @Test
    fun valveExerciseWithoutTheControllerAttachesItsResultFile() {
        pullPastTheGate()
        val item = create(pickTemplate(InspectionConfigurations.inspectionClassificationId, "Water distribution", "Hydrant", "Flush and inspect a hydrant"))
        runBlocking { AllActivitySync.push(api()) }
        val bus = EventBus.getDefault()
        bus.removeStickyEvent(WachsTorqChartModifiedEvent::class.java)
        // The exercise script's LAUNCH_EXTERNAL_PROCESS action as BaseFormHelper runs it. No controller
        // can run here, so the program tells the user it failed to launch.
        TestApp.onFx { BaseFormHelper.getInstance<Any>().launchExternalProcess("Controller.exe", "WACHS_CONTROLLER") }
        val failed = { Window.getWindows().firstOrNull { w -> w.scene?.root?.let { r -> nodes(r).any { (it as? Labeled)?.text == "Failed to launch Wachs Controller" } } == true } }
        TestApp.waitFor { failed() != null }
        // The controller's result file (run by hand), then the message closed and the program's window gets the focus back.
        File(System.getProperty("user.home"), "AppData/Local/Temp/trqchart.txt").apply { parentFile.mkdirs() }
            .writeText((0..6).joinToString("\n") { "${0.5 * it}\tRH\t${listOf(0, 40, 75, 60, 55, 50, 45)[it]}" })
        TestApp.onFx { failed()!!.hide(); WindowHelper.setFocused(Navigator.stage, false); WindowHelper.setFocused(Navigator.stage, true) }
        TestApp.waitFor { bus.getStickyEvent(WachsTorqChartModifiedEvent::class.java)?.extras != null }
        val extras = bus.getStickyEvent(WachsTorqChartModifiedEvent::class.java).extras
        assertEquals(3.0, extras.initialValues!!["ob_main_valve__number_of_turns"])
        assertEquals(75.0, extras.initialValues!!["ob_main_valve_max_torque_lbft"])
        // The open form takes the chart and the result file (AssetDetailScreen.onWachsTorqChartModifiedEvent), is saved and synced.
        TestApp.onFx {
            val detail = BaseFormHelper.workOrderToFeature(item.id, State.getInstance().currentModuleId)
            FxFormManager().apply { this.extras = extras; postCreateFeatureDetail(detail, false) }
                .saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
        }
        runBlocking { AttachmentsSync.cityworksAttachmentPush(api()) }
        val id = DomainItem.findById(item.id).externalDomainItemId!!.toInt()
        val names = runBlocking { api().fetchInspectionAttachments(listOf(id)) }.value!!.map { it.title!!.substringAfterLast('.') }
        assertEquals(listOf("png", "txt"), names.sorted())
        // Leaves no upload of this inspection to the data server's attachment push of later syncs.
        AttachmentData.delete(item.id, BaseDomainItem.Status.COMPLETE)
    }

    @Test
    fun anAttachmentPushThatBreaksOffDoesNotReportSuccess() {
        pullPastTheGate()
        val item = create(pickTemplate(InspectionConfigurations.inspectionClassificationId, "Water distribution", "Hydrant", "Flush and inspect a hydrant"))
        TestApp.onFx {
            val detail = BaseFormHelper.workOrderToFeature(item.id, State.getInstance().currentModuleId)
            detail.addAttachment(File.createTempFile("hydrant", ".txt").apply { writeText("Flushed") })
            FxFormManager().saveWorkOrder(false, BaseDomainItem.Status.COMPLETE, detail)
        }
        // The connection drops while the file is sent.
        val dropping = object : CityworksAPI by api() {
            override suspend fun addInspectionAttachment(inspectionId: Int, file: File, fileFormat: String): Answer<InspAttachment> = throw IOException("Connection reset")
        }
        val result = runBlocking { AttachmentsSync.cityworksAttachmentPush(dropping) }
        AttachmentData.delete(item.id, BaseDomainItem.Status.COMPLETE) // leaves no upload to later syncs
        assertEquals(WebServiceException.ErrorStatus.FAILURE, result.status)
    }

    @Test
    fun aWorkOrderForEachOfTwoSelectedHydrants() {
        MapJobsTest.openMap() // a map screen, its map manager listening
        WorkItemJobsTest.crewForm() // nothing is created before the vehicle and crew form is filled
        pullPastTheGate()
        val typeId = pickTemplate(WorkOrderConfigurations.workorderClassificationId, "Water distribution", "Hydrant", "Flush Hydrant")
        // Two hydrants selected on the asset-management Hydrants layer, as the map hands them over.
        val layer = ConfigData.getMapLayersByModuleId(State.getInstance().currentModuleId).first { it.mapLayer.layerName == "Hydrants" }
        val features = listOf(1L to -0.17, 2L to -0.16).map { (id, x) -> FeatureListItem(FeatureInfo(layer, false, "Hydrants", "Hydrants",
            Geometry.Type.Point, "shape", false, null, null), MapGeometry.create(Point(x, 51.48), SpatialReference.create(4326)), id, "H-$id", mutableMapOf(), null) }
        val drafts = { WorkOrderTable.TABLE.query("status = ?", arrayOf(BaseDomainItem.Status.DRAFT.toString())).filter { it.workOrderTypeId == typeId } }
        val before = drafts().map { it.id }
        // The template picked for the selection goes to the map manager, which asks "one each or one for all": "Each asset".
        javafx.application.Platform.runLater { WorkOrderTypeSelectionHandler(typeId to features) }
        val each = { FormJobsTest.nodes().filterIsInstance<JFXRadioButton>().firstOrNull { it.text == "Each asset" } }
        TestApp.waitFor { each() != null }
        TestApp.onFx { each()!!.isSelected = true
            nodes(each()!!.scene.root).filterIsInstance<ButtonBase>().first { it.text == Platform.getInstance().getString(R.string.menu_add_work_order_normal) }.fire() }
        TestApp.waitFor { drafts().size == before.size + 2 }
        // One draft work order per hydrant, each with its hydrant as its asset.
        val assets = drafts().filter { it.id !in before }.map { DomainItem.findChildren(it.id).single().relatedItemId1!!.substringAfterLast('/') }
        assertEquals(listOf("1", "2"), assets.sorted())
    }

    @Test
    fun theAppsOwnMapLayersAreSelectedOnceAfterTheNextSync() {
        pullPastTheGate()
        pullPastTheGate() // the next sync
        val selections = ConfigData.queryModuleMapLayerSelections(false, CityworksConfig.findCityworksModule()!!.id)
        for (layer in listOf(InspectionConfigurations.inspectionMapLayerId, ServiceRequestConfigurations.serviceRequestMapLayerId))
            assertEquals(1, selections.count { it.mapLayer?.id == layer }, "selections of map layer $layer")
    }

    @Test
    fun aWorkOrderEditTheServerFailedToTakeIsPushedOnTheNextSync() {
        pullPastTheGate()
        val id = localId("3001")
        saveWorkOrder(id) { _, set -> set("priority", "3") }
        // The first push meets a server that fails the update.
        val failing = object : CityworksAPI by api() {
            override suspend fun updateWorkOrder(workOrder: UpdateWorkOrder) = Answer<String>(1, "Service unavailable")
        }
        runBlocking { WorkOrderPush().updateWorkOrder(failing, DomainItem.findById(id)) }
        runBlocking { AllActivitySync.push(api()) }
        assertEquals("3", runBlocking { api().fetchWorkOrderByIds(listOf("3001")) }.value!!.single().priority)
    }

    @Test
    fun aNewWorkOrderLeftAsADraftIsListedOnceUnderMyWorkOrders() {
        pullPastTheGate()
        val item = create(pickTemplate(WorkOrderConfigurations.workorderClassificationId, "Water distribution", "Hydrant", "Flush Hydrant"))
        // Edited again and left as a draft: the work order not yet on the server has a saved and a draft copy.
        TestApp.onFx { DomainItem.findById(item.id).apply { status = BaseDomainItem.Status.DRAFT }.save(true) }
        // The default query's list as it is loaded for a user who is no supervisor (DomainItemListManager.loadDomainItems):
        // its downloaded work orders and the new ones, each once.
        val listed = DomainItem.getWorkOrders(listOf(State.getInstance().currentUserId), State.getInstance().currentModuleId,
            WorkOrderConfigurations.workorderClassificationId, -1)
        assertEquals(1, listed.count { it.id == item.id })
        assertTrue(listed.any { it.domainItem.externalDomainItemId == "3001" })
    }

    @Test
    fun aWorkOrdersAttachmentIsDownloadedFromTheServer() {
        pullPastTheGate()
        // Work order 3001's attachment on the server, listed by the sync and fetched when the user opens it (AttachmentData.downloadAttachment).
        val file = AttachmentFile.findByGlobalId("1")
        val result = CityworksAttachmentDownloadTask(file, 0, DomainItem.findById(localId("3001"))).runSynchronously()
        assertFalse(result.isError, result.message)
        assertEquals("Valve WV-0001: 150mm gate valve, last exercised 2021.\n", File(State.getInstance().attachmentsDir, file.unqualifiedName).readText())
        assertEquals(AttachmentData.SyncStatus.SYNCED, AttachmentFile.findByGlobalId("1").downloaded)
    }

    @Test
    fun aNewWorkOrderNotYetSubmittedOpensAgain() {
        pullPastTheGate()
        val item = create(pickTemplate(WorkOrderConfigurations.workorderClassificationId, "Water distribution", "Hydrant", "Flush Hydrant"))
        // Its form as the detail screen builds it again; the work order has no submitter yet.
        val detail = TestApp.onFx { BaseFormHelper.workOrderToFeature(item.id, State.getInstance().currentModuleId) }
        assertTrue(detail.attributes.isNotEmpty())
    }
}
