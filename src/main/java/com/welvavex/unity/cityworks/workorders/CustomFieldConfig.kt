/*
 * Downloads custom field definitions for work order and service request categories, stores them as
 * CWCustomField rows, and turns them into form AttributeDefinitions through a per-category cache.
 * After each store the cache is cleared and then warmed in the background from an in-memory copy
 * of the new rows, which loadCache reads instead of the database while it is filled. The two
 * addCustomFieldAttributes functions attach a category's definitions to a form's attribute list,
 * display group and custom field page, and build CustomFieldData from stored values.
 * makePostCustomFieldPayload goes the other way, mapping a domain item's column values back to
 * field ids for upload.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.CategoryCustField
import com.welvavex.cityworks.api.models.FieldDataType
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.sql.config.CWCustomField
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase
import com.welvavex.unity.data.Cache
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.LoadableCache
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.CustomFieldPage
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CustomFieldConfig {

    /**
     * Holds the AttributeDefinition list for each category id; a miss calls loadCache, and
     * persistCustomField clears the cache whenever new rows are stored.
     */
    private val customFieldAttributeCache: Cache<Int, List<AttributeDefinition>> =
        LoadableCache<Int, List<AttributeDefinition>> { categoryId ->
            loadCache(categoryId)
        }

    /**
     * Holds the freshly stored rows only while the background warm-up runs and is empty at other
     * times; every access is synchronized on the list itself.
     */
    private val allCustomFields = mutableListOf<CWCustomField>()

    /**
     * Empty or null category results count as empty lists, and category ids from both lists are
     * concatenated, so an id present in both is requested twice; the service must be a
     * CityworksAPI or the cast throws ClassCastException.
     */
    suspend fun fetchAndPersistCustomFieldAttributes(cityworksAPI: CityworksAPIService): List<CategoryCustField> {

        // load work order custom fields category ids
        LogUtils.i("WorkOrder Custom Field Categories")
        LogUtils.i("-----")
        val workOrderCustomFieldCategoriesResult = cityworksAPI.fetchWorkOrderCustomFieldCategories(true)

        // Load service request category ids
        LogUtils.i("Service Request Custom Field Categories")
        LogUtils.i("-----")
        val serviceRequestCustomFieldCategoriesResult =
            cityworksAPI.fetchServiceRequestCustomFieldCategories(true)

        // Combine both the list
        val allCFCategories =
            (workOrderCustomFieldCategoriesResult.value
                ?: listOf()) + (serviceRequestCustomFieldCategoriesResult.value ?: listOf())

        // Extract category ids
        val categoryIds = allCFCategories.mapNotNull { it.categoryId }
        LogUtils.i("CustomFieldCategories Ids - $categoryIds")
        LogUtils.i("")

        // Load custom fields
        return fetchCustomFields(
            cityworksAPI as CityworksAPI,
            categoryIds,
            true
        )
    }

    suspend fun fetchCustomFields(
        cityworksAPI: CityworksAPI,
        categoriesIds: List<Int>,
        deleteExistingCustomFields: Boolean
    ): List<CategoryCustField> {
        LogUtils.i("Custom Fields")
        LogUtils.i("-----")
        // A null result becomes an empty list, and with deleteExistingCustomFields true that still
        // clears every stored custom field before nothing is inserted.
        val customFieldsResult = cityworksAPI.fetchCustomFields(categoriesIds)
        val customFields = customFieldsResult.value ?: listOf()
        LogUtils.i("CustomFields Size- ${customFields.size}")
        LogUtils.i("")
        persistCustomField(customFields, deleteExistingCustomFields)
        return customFields
    }

    private fun persistCustomField(
        categoryCustomFields: List<CategoryCustField>,
        deleteExistingCustomFields: Boolean
    ) {
        // When false, the new rows are added next to the existing ones rather than replacing them.
        if (deleteExistingCustomFields) {
            // Delete previously downloaded custom fields
            CWCustomField.deleteAll()
        }
        // Load categoryCustomFields to sql
        val newCWCustomFields = categoryCustomFields.map {
            CWCustomField().apply {
                categoryId = it.categoryId
                custFieldId = it.custFieldId
                custFieldName = it.custFieldName
                codeType = it.codeType
                // The enum ordinal is stored, and convertToAttributeDefinition indexes
                // FieldDataType.values() with it, so reordering that enum changes the meaning of
                // stored rows.
                custFieldType = it.custFieldType?.ordinal
                defaultValue = it.defaultValue
                forceSortByCode = it.forceSortByCode
                isRequired = it.isRequired
                isVisible = it.isVisible
                linkFieldName = it.linkFieldName
                maxValue = it.maxValue
                minValue = it.minValue
                sequenceId = it.sequenceId
                useCodeDesc = it.useCodeDesc
                useCodeForDisplay = it.useCodeForDisplay
            }
        }
        CWCustomField.TABLE.bulkInsert(false, newCWCustomFields)
        // Cleared before warming so no definitions built from the previous rows survive.
        customFieldAttributeCache.clear()
        // Warm the attribute cache for every category in the background
        CoroutineScope(Dispatchers.IO).launch {
            // The warm-up runs after this function has returned; while the copy is filled,
            // loadCache filters it in memory instead of querying the table once per category.
            synchronized(allCustomFields) {
                allCustomFields.clear()
                allCustomFields.addAll(newCWCustomFields)
            }
            // Each distinct category id is loaded once through the cache, then the copy is emptied
            // so later misses fall back to the database.
            newCWCustomFields.mapNotNull { it.categoryId }.toSet().forEach {
                getCategoryAttributes(it)
            }
            synchronized(allCustomFields) { allCustomFields.clear() }
        }
    }

    private fun loadCache(categoryId: Int): List<AttributeDefinition>{
        val warmFields = synchronized(allCustomFields) {
            // An empty list gives null and sends the lookup to the database; a non-empty list with
            // no rows for this category gives an empty result instead.
            allCustomFields.takeIf { it.isNotEmpty() }?.filter { it.categoryId == categoryId }
        }
        val fields = if (warmFields == null) {
            CWCustomField.findByCategoryId(categoryId)
        } else {
            warmFields

        }
        return convertToAttributeDefinition(fields)
    }

    private fun convertToAttributeDefinition(fields: List<CWCustomField>): List<AttributeDefinition> {
        // Each field gets a new id from Sequence.getNextVal, so rebuilding the cache gives the
        // same fields different ids; codeType "Street" becomes referenceDataTable "cw_ct_street",
        // and a null or empty codeType gives "".
        return fields.map { customField ->
            val name = customField.custFieldName ?: ""
            CityworksConfig.createAttributeDefinition(
                Sequence.getNextVal(),
                getCustomFieldColumnName(customField.custFieldId, name),
                name,
                customField.sequenceId ?: 0,
                name,
                defaultValue = customField.defaultValue,
                referenceDataTable = customField.codeType?.takeIf { it.isNotEmpty() }
                    ?.let { "cw_ct_" + it.lowercase(Locale.ROOT) } ?: "",
                parseValueRegex = customField.useCodeDesc?.let {
                    """{ "CodeType":"${it.lowercase(Locale.ROOT)}"}""".trimIndent()
                },
                isMandatory = customField.isRequired ?: false,
                isEditable = true,
                isEditableInEditMode = true,
                type = getCustomFieldType(
                    FieldDataType.values()[customField.custFieldType ?: 0]
                ),
                formDefinitionId = -1L,
                displayGroupId = -1L,
                config = if (customField.minValue != -9999.0 || customField.maxValue != -9999.0) {
                    """{"Max":${customField.maxValue},"Min":${customField.minValue},"Type":"Range"}""".trimIndent()
                } else {
                    ""
                }
            )
        }
    }

    /**
     * Only VARCHAR, DATE and NUMERIC have their own form type; every other data type is shown as a
     * string.
     */
    private fun getCustomFieldType(customField: FieldDataType): String {
        return when (customField) {
            FieldDataType.VARCHAR -> FieldType.FieldTypeString.name
            FieldDataType.DATE -> FieldType.FieldTypeDate.name
            FieldDataType.NUMERIC -> FieldType.FieldTypeDouble.name
            else -> FieldType.FieldTypeString.name
        }
    }

    private fun getCategoryAttributes(categoryId: Int): List<AttributeDefinition> {
        return customFieldAttributeCache[categoryId]
    }

    fun addCustomFieldAttributes(
        categoryId: Any?,
        attributeDefinitions: MutableList<AttributeDefinition>,
        pages: List<CustomFieldPage>,
        formDefinitionId: Long
    ) {
        // Any value whose string form parses as an Int is accepted, so 42L becomes 42; null or
        // non-numeric input returns without touching the lists.
        val catId = categoryId?.toString()?.toIntOrNull() ?: return

        // The display group is found by comparing its description to the localized custom fields
        // label, so it depends on the current language resources.
        val customFieldDisplayGroup = ConfigData
            .queryAttributeDisplayGroupsByFormDefinition(false, formDefinitionId)
            .values.firstOrNull { it.description == getText(R.string.cityworks_custom_fields) }

        val categoryAttributes: List<AttributeDefinition> = getCategoryAttributes(catId)

        // Without a matching group, the definitions keep the -1 form and group ids set in
        // convertToAttributeDefinition.
        if (customFieldDisplayGroup != null) {
            categoryAttributes.forEach {
                it.formDefinitionId = formDefinitionId
                it.attributeDisplayGroup = customFieldDisplayGroup.id
            }
        }

        // deepLoad receives the definitions keyed by their id.
        AttributeDefinition.deepLoad(categoryAttributes.associateBy { it.id })
        attributeDefinitions.addAll(categoryAttributes)
        pages.firstOrNull { it.description == getText(R.string.cityworks_custom_fields) }?.let { page ->
            val colNames = categoryAttributes.map { it.columnName }
            // Column names are appended only when the page does not already hold all of them.
            if (!page.fieldNames.containsAll(colNames)) {
                page.fieldNames.addAll(colNames)
            }
        }
    }

    fun addCustomFieldAttributes(
        attributesMap: MutableMap<String, CustomFieldData>,
        pages: List<CustomFieldPage>,
        valuesMap: MutableMap<String, String>,
        domainItemTypeId: Long,
        formDefinitionId: Long
    ) {
        // The category comes from the work order template for this type; no template or no
        // category id makes the inner call return early, leaving attributesMap unchanged.
        val categoryId =
            CWWOTemplateBase.findByWorkOrderTypeId(domainItemTypeId)
                ?.woCustomFieldCatId

        val categoryAttributes = mutableListOf<AttributeDefinition>()
        addCustomFieldAttributes(categoryId, categoryAttributes, pages, formDefinitionId)

        // Defaults are merged in before conversion so fields without a stored value start with
        // their default. Existing entries with the same key are kept.
        BaseFormHelper.getDefaultValues(domainItemTypeId, categoryAttributes).forEach { (key, value) ->
            valuesMap.getOrPut(key) { value }
        }

        // Each raw string is converted by the field's own type, and entries are keyed by column
        // name, so an existing entry with the same column is replaced.
        categoryAttributes.forEach { attributeDefinition ->

            val convertedValue = attributeDefinition.baseAbstractType.fromStringJsonField(
                attributeDefinition, valuesMap[attributeDefinition.columnName]
            )

            val field =
                CustomFieldData(
                    attributeDefinition,
                    convertedValue
                )
            attributesMap[attributeDefinition.columnName] = field
        }
    }

    fun makePostCustomFieldPayload(
        domainItem: DomainItem,
        custFieldCatIdKey: String
    ): Map<Int, String> {
        // A missing key gives the string "null", which fails toIntOrNull and yields an empty
        // payload.
        val custFieldCatId =
            domainItem.values[custFieldCatIdKey].toString().toIntOrNull()

        val customFieldMap = custFieldCatId?.let {
            linkedMapOf<Int, String>().apply {
                // Rows without a field id are skipped; the linked map keeps the database order of
                // the remaining fields.
                CWCustomField.findByCategoryId(it).forEach { customField ->
                    customField.custFieldId?.let { fieldId ->
                        val fieldName = customField.custFieldName ?: ""
                        val colName =
                            getCustomFieldColumnName(fieldId, fieldName)
                        var newVal: Any? = domainItem.values[colName]
                        // For coded fields the stored value is looked up in the domain values
                        // table named like the reference table; useCodeForDisplay true sends the
                        // matched item's id, otherwise its description, and no match sends "".
                        if (!customField.codeType.isNullOrEmpty()) {
                            val lookupValues =
                                ConfigData.domainValues["cw_ct_${customField.codeType?.lowercase(
                                    Locale.ROOT
                                )}"]
                            val domVal = lookupValues[newVal]
                            newVal = if (customField.useCodeForDisplay == true) {
                                domVal?.getId() ?: ""
                            } else {
                                domVal?.description ?: ""
                            }
                        }
                        // Uncoded values are sent as their toString, and a null value as "".
                        put(fieldId, newVal?.toString() ?: "")
                    }
                }
            }
        } ?: linkedMapOf()

        return customFieldMap
    }

    /**
     * A field with id 12 gets "cf_12_" followed by the normalized name; a null id produces the
     * prefix "cf_null_".
     */
    fun getCustomFieldColumnName(
        customFieldId: Int?,
        name: String,
    ) = "cf_${customFieldId}_" + CommonUtil.getColumnName(name)
}
