/*
 * Gathers the local Cityworks configuration logic: detecting whether a Cityworks module is
 * present, sorting work order types into Cityworks inspection, work order or service request
 * sources, building form field definitions, and deleting Cityworks configuration rows from the
 * local tables. The singleton holds two caches that keep state across calls: one maps layer names
 * to CWEntity values, the other maps work order type ids to sources and is read only through a
 * synchronized accessor. Every field definition comes from one builder that takes every attribute,
 * and three positional overloads forward to it. The deletion methods read the ids they need before
 * removing the rows that hold them, and the classification cleanup clears ConfigData's cache when
 * it finishes.
 */
package com.welvavex.unity.cityworks.common

import android.content.ContentValues

import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.data.Cache
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.LoadableCache
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.db.work.BaseDomainItem.CityworksDomainItemSource
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.DomainItemClassificationAction
import com.welvavex.unity.model.common.DomainItemClassificationRole
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.common.Module_DomainItemClassification
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.Category
import com.welvavex.unity.model.forms.CategoryValue
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.util.getText

/**
 * A singleton, so both caches below are created once and shared by every caller.
 */
object CityworksConfig {

    /**
     * Module short codes are compared with this after uppercase(), which uses the invariant
     * locale, so a module coded "cwm" also counts as the Cityworks module.
     */
    const val CITYWORKS_APP_SHORT_CODE: String = "CWM"
    /**
     * On a lookup the loader asks CWEntity.findByLayerName for the entity whose layer name is the
     * key; callers reach this cache directly, without the lock that getWorkOrderTypeSource takes.
     */
    @JvmStatic
    val cwEntityTypes: Cache<String, CWEntity> = LoadableCache { CWEntity.findByLayerName(it) }
    /**
     * Keyed by work order type id; the loader resolves the type through ConfigData and reduces it
     * to the Cityworks source it belongs to, or to null when it belongs to none.
     */
    private val cityworksTypeSource: Cache<Long, CityworksDomainItemSource> = LoadableCache {
       // The loader's key is nullable here, so a null id is looked up as -1.
       val workOrderTypeId =  it ?: -1L
       val workOrderType =  ConfigData.getWorkOrderType(workOrderTypeId)

       // The checks run in this order and the first true one wins, so a type answering true to
       // both the inspection and work order tests is reported as CITYWORKS_INSPECTION; an unknown
       // id gives a null type, and null == true is false in every branch, so the result is null.
       return@LoadableCache when {
            workOrderType?.isCityworksInspectionDomainItemType() == true -> CityworksDomainItemSource.CITYWORKS_INSPECTION
            workOrderType?.isCityworksWorkorderDomainItemType() == true -> CityworksDomainItemSource.CITYWORKS_WORKORDER
            workOrderType?.isCityworksServiceRequestDomainItemType() == true -> CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST
            else -> null
        }
    }

    @JvmStatic
    fun isCityworksApplicationAvail() : Boolean {
        // True exactly when findCityworksModule yields a row.
        return findCityworksModule() != null
    }

    @JvmStatic
    fun findCityworksModule() : Module? {
        // A null result and an empty list both end as null here; when several rows come back, only
        // the first is used.
        return Module.queryCityworksModule(false)?.firstOrNull()
    }

    @JvmStatic
    fun isCityworksModule(moduleId : Long) : Boolean {
        val module = Module.get(moduleId)
        // An unknown id gives a null module and so a null shortCode, which makes the comparison
        // null == "CWM": false rather than an exception.
        return module?.shortCode?.uppercase() == CITYWORKS_APP_SHORT_CODE
    }

    @JvmStatic
    @Synchronized
    fun getWorkOrderTypeSource(workOrderTypeId: Long): CityworksDomainItemSource? {
        return cityworksTypeSource.get(workOrderTypeId)
    }

    /**
     * Builds a fresh AttributeDefinition for one form field, taking every value from the arguments
     * except three fixed ones: isCloneable is always false, isActive always true and version
     * always 1. With only the four leading arguments, the result is a mandatory, visible,
     * supported, read-only string field of length 50 with no alias, default, lookup table or
     * multi-select.
     */
    fun createAttributeDefinition(id: Long,
                                          columnName : String,
                                          description: String,
                                          sortOrder : Int,
                                          aliasName: String? = null,
                                          defaultValue: String? = null,
                                          referenceDataTable: String? = null,
                                          parseValueRegex: String? = null,
                                          length : Int = 50,
                                          isMandatory: Boolean = true,
                                          isEditable : Boolean = false,
                                          isEditableInEditMode : Boolean = false,
                                          isServerControlled: Boolean = false,
                                          type : String = FieldType.FieldTypeString.toString(),
                                          visibility : Boolean = true,
                                          isAllowMultiSelect: Boolean = false,
                                          formDefinitionId : Long? = null,
                                          displayGroupId : Long? = null,
                                          parent : AttributeDefinition? = null,
                                          supported : Boolean = true,
                                          config : String? = null) : AttributeDefinition {
       return AttributeDefinition().apply {

            this.id = id
            this.isEditable = isEditable
            this.isEditableInEditMode = isEditableInEditMode
            this.isServerControlled = isServerControlled
            this.type = type
            this.description = description
            this.isVisibility = visibility
            this.sortOrder = sortOrder
            this.columnName = columnName
            this.aliasName = aliasName
            this.isCloneable = false
            this.isAllowMultiSelect = isAllowMultiSelect
            this.isMandatory = isMandatory
            this.isActive = true
            this.defaultValue = defaultValue
            this.referenceDataTable = referenceDataTable
            this.parseValueRegex = parseValueRegex
            this.parent = parent
            this.length = length
            this.isSupported = supported
            // Left untouched when null, so a definition built without a form id keeps whatever
            // value AttributeDefinition() starts with instead of being cleared.
            formDefinitionId?.let {
                this.formDefinitionId = it
            }
            // The display group id is stored in attributeDisplayGroup under the same rule: a null
            // leaves the initial value.
            displayGroupId?.let {
                this.attributeDisplayGroup = it
            }
            this.config = config
            this.version = 1L

        }
    }

    /*
     * The work order, service request and inspection forms name their arguments after another
     * version of this function. Each name stands for the parameter at its place in this version's
     * list: aliasName is description/hint/simpleName, referenceDataTable lookupTableName/tableName/
     * source, parseValueRegex featureCodeId/type/uiDisplayFormat, isMandatory hidden/isRequired/
     * isExcluded, isEditable and isEditableInEditMode readOnlyForUpdate and readOnlyForCreate/
     * isEnabled and isVisible/isVisible and isEditable, visibility transientAttribute/isMultiValue/
     * isRequired, isAllowMultiSelect defaultEditable/isCalculated/isSearchable; the inspection
     * form's name is the columnName and its columnName the description. The values show it: a field
     * gets the same values in all three forms (the comment status child is hidden/isRequired/
     * isExcluded = true, its text child alone transientAttribute/isMultiValue/isRequired = true), and
     * every field WorkOrderEditableAttributes lists is readOnlyForUpdate/readOnlyForCreate = true.
     * These overloads pass each value on to that parameter, with the same defaults.
     */
    fun createAttributeDefinition(id: Long, columnName: String, label: String, sortOrder: Int, description: String? = null,
                                  defaultValue: String? = null, lookupTableName: String? = null, featureCodeId: String? = null,
                                  length: Int = 50, hidden: Boolean = true, readOnlyForUpdate: Boolean = false,
                                  readOnlyForCreate: Boolean = false, fieldType: String = FieldType.FieldTypeString.toString(),
                                  transientAttribute: Boolean = true, defaultEditable: Boolean = false,
                                  formDefinitionId: Long? = null, attributeDisplayGroupId: Long? = null,
                                  parentAttributeDefinition: AttributeDefinition? = null, config: String? = null) =
        createAttributeDefinition(id, columnName, label, sortOrder, description, defaultValue, lookupTableName, featureCodeId,
            length, hidden, readOnlyForUpdate, readOnlyForCreate, false, fieldType, transientAttribute, defaultEditable,
            formDefinitionId, attributeDisplayGroupId, parentAttributeDefinition, true, config)

    /**
     * Takes no config, so definitions built through it always have a null config; like the other
     * overloads, it fixes isServerControlled to false and supported to true.
     */
    fun createAttributeDefinition(id: Long, columnName: String, label: String, sortOrder: Int, hint: String? = null,
                                  defaultValue: String? = null, tableName: String? = null, type: String? = null,
                                  length: Int = 50, isRequired: Boolean = true, isEnabled: Boolean = false,
                                  isVisible: Boolean = false, fieldTypeName: String = FieldType.FieldTypeString.toString(),
                                  isMultiValue: Boolean = true, isCalculated: Boolean = false,
                                  formDefinitionId: Long? = null, displayGroupDataId: Long? = null,
                                  parentAttribute: AttributeDefinition? = null) =
        createAttributeDefinition(id, columnName, label, sortOrder, hint, defaultValue, tableName, type,
            length, isRequired, isEnabled, isVisible, false, fieldTypeName, isMultiValue, isCalculated,
            formDefinitionId, displayGroupDataId, parentAttribute)

    /**
     * Unlike the overload above, this one carries config through, and its parameter order differs
     * from the forwarded order: uiDisplayFormat, second to last here, lands in parseValueRegex,
     * and formDefinitionId and displayGroupId, tenth and eleventh here, move to seventeenth and
     * eighteenth.
     */
    fun createAttributeDefinition(id: Long, name: String, columnName: String, sortOrder: Int, simpleName: String? = null,
                                  defaultValue: String? = null, source: String? = null, maxLength: Int = 50,
                                  fieldType: String = FieldType.FieldTypeString.toString(), formDefinitionId: Long? = null,
                                  displayGroupId: Long? = null, isExcluded: Boolean = true, isVisible: Boolean = false,
                                  isEditable: Boolean = false, isRequired: Boolean = true, isSearchable: Boolean = false,
                                  parentAttribute: AttributeDefinition? = null, uiDisplayFormat: String? = null,
                                  config: String? = null) =
        createAttributeDefinition(id, name, columnName, sortOrder, simpleName, defaultValue, source, uiDisplayFormat,
            maxLength, isExcluded, isVisible, isEditable, false, fieldType, isRequired, isSearchable,
            formDefinitionId, displayGroupId, parentAttribute, true, config)

    /**
     * Looks up the classification by short code "CWI" with a positive id, and renames the module
     * description first whether or not one is found; every later step runs only when the
     * classification exists. A missing Cityworks module turns the application id into -1 for the
     * work order type queries.
     */
    fun deleteCityworksConfigsReceivedFromUnityServer() {

        LogUtils.i("Deleting Cityworks classification and related config received from unity server")
        val cityworksModule = findCityworksModule()
        val applicationId =  cityworksModule?.id ?: -1L
        val oldCityworksClassification = DomainItemClassification.TABLE.querySingleItem(
            false,
            "shortCode = ? AND id > 0 ",
            arrayOf("CWI"))
        updateCityworksAppName(cityworksModule)
        oldCityworksClassification?.let {
            // Form rows, their attribute definitions and their display groups are all removed by
            // the classification's formDefinition id.
            FormDefinitionTable.TABLE.delete(false,
                FormDefinitionTable.FormDefinitionColumn._ID,
                listOf(it.formDefinition))
            ConfigData.deleteAttributeDefinitionsForCityworksForms(false, listOf(it.formDefinition))
            AttributeDisplayGroupTable.TABLE.delete(
                false,
                AttributeDisplayGroupTable.AttributeDisplayGroupColumn.FORMDEFINITION,
                listOf(it.formDefinition))
            val oldDomainItemClassificationRoleList = DomainItemClassificationRole.TABLE.query(false, "classification_id = ? ", arrayOf(it.id.toString()))
            val oldDomainItemClassificationActionList = DomainItemClassificationAction.TABLE.query(false, "classification_id = ? ", arrayOf(it.id.toString()))
            // Roles and actions are tied to the classification by classification_id and are
            // deleted before the classification row itself.
            DomainItemClassificationRole.TABLE.delete(false, "classification_id = ? ", arrayOf(it.id.toString()))
            DomainItemClassificationAction.TABLE.delete(false, "classification_id = ? ", arrayOf(it.id.toString()))
            // Read before ModuleWorkOrderTypeTable is cleared below, because the work order type
            // ids needed by the next deletions come only from these rows.
            val moduleWorkOrderTypes = ModuleWorkOrderTypeTable.TABLE.query( false,  "${ModuleWorkOrderTypeTable.ModuleWorkOrderTypeColumn.APPLICATION_ID} = ?" , arrayOf(applicationId.toString()))
            // Only the first linked work order type has its map layers examined; for each layer,
            // its compatible work order type is deleted together with the layer rows of that type.
            moduleWorkOrderTypes.firstOrNull()?.let {
                val mapLayers = DomainItemTypeMapLayer.TABLE.query(false, "${DomainItemTypeMapLayer.TABLE.getColumn("domainItemTypeId")} = ?", arrayOf(it.workOrderTypeId.toString()))
                mapLayers.forEach {
                    WorkOrderTypeTable.TABLE.delete(false, WorkOrderTypeTable.WorkOrderTypeColumn._ID, listOf(it.compatibleDomainItemTypeId.toString()))
                    DomainItemTypeMapLayer.TABLE.delete(false, DomainItemTypeMapLayer.TABLE.getColumn("domainItemTypeId"), listOf(it.domainItemTypeId.toString()))
                }
            }
            moduleWorkOrderTypes.apply {
                // Then every work order type linked to the module is deleted, including the first
                // one whose layers were handled above.
                WorkOrderTypeTable.TABLE.delete(false, WorkOrderTypeTable.WorkOrderTypeColumn._ID, this.map { it.workOrderTypeId.toString() })
            }
            // With the type rows gone, the module's links to them are dropped by application id.
            ModuleWorkOrderTypeTable.TABLE.delete(false, ModuleWorkOrderTypeTable.ModuleWorkOrderTypeColumn.APPLICATION_ID , listOf(applicationId.toString()))
            // Classification links go before the classification itself; both are matched on its
            // id.
            Module_DomainItemClassification.TABLE.delete(false, Module_DomainItemClassification.TABLE.getColumn("domainitemclassification_id"), listOf(it.id))
            DomainItemClassification.TABLE.delete(false, "id = ?", arrayOf(it.id.toString()))
            // Runs only after all the deletions and only when a classification was found, so a
            // call that merely renames the module leaves the ConfigData cache as it was.
            ConfigData.clearCache()
        }
    }

    /**
     * Replaces the module description with the cityworks_app_name_ams string only when it
     * currently reads "Cityworks" in any letter case: "CITYWORKS" is replaced, but "Cityworks AMS"
     * is not. A null module is left alone.
     */
    private fun updateCityworksAppName(cityworksModule: Module?) {
        if (cityworksModule != null) {
            if (cityworksModule.description.equals(
                    "Cityworks",
                    true
                )) {
                val descriptionContentValue = ContentValues()
                descriptionContentValue.put(
                    "description",
                    R.string.cityworks_app_name_ams.getText()
                )
                Module.TABLE.updateSingleItem(false,  "id = ?", arrayOf(cityworksModule.id.toString()), descriptionContentValue)
            }
        }
    }

    /**
     * Deletes every domain value whose DOMAINNAME is one of the given names; with two names, for
     * example, the clause holds getWhereTokens(2) inside IN ( ) and the array is bound as its
     * arguments.
     */
    fun deleteDomainValuesByDomainNames(referenceDataTables : Array<String>) {
        LogUtils.i("Deleting DomainValues by DomainNames(ReferenceDataTable) - ${referenceDataTables.contentToString()}")
        val whereClause = DomainValueTable.DomainValueColumn.DOMAINNAME.toString() + " IN (" +
                            DbUtils.getWhereTokens(referenceDataTables.size) + ')'
        DomainValueTable.TABLE.delete(false, whereClause, referenceDataTables)
    }

    fun deleteCategoryAndCategoryValues() {
        LogUtils.i("Deleting Category and CategoryValues")
        // Only the first category whose description is "cw_priority" is handled; when there is
        // none, the method returns without deleting anything.
        val category = Category.TABLE.query(false, "description = ? ", arrayOf("cw_priority")).firstOrNull()
        val categoryId = category?.id ?: return
        // The id is kept in a local, so the values can still be matched on category after their
        // parent row is deleted.
        Category.TABLE.delete(false, "id = ?", arrayOf(categoryId.toString()))
        CategoryValue.TABLE.delete(false, "category = ?", arrayOf(categoryId.toString()))
    }
}
