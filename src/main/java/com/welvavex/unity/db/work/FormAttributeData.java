package com.welvavex.unity.db.work;

import com.welvavex.common.db.KeyGen;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.work.sql.FormAttributeTable;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents attribute data filled in a form (potentially not saved yet).
 * @see FormTable
 */
public class FormAttributeData implements Serializable {

    /**
     * A fixed serialVersionUID keeps compatible serialized instances readable. Changing it makes
     * earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -1;

    private Long formId;
    private final long attributeDefinitionId;
    private String value;
    private final BaseDomainItem.Status status;

    /**
     * A null id skips the id assertion and is allowed until insert(), which requires one set
     * through setFormId.
     */
    public FormAttributeData(Long domainItemId, long attributeDefinitionId, String value, BaseDomainItem.Status status) {
        this.formId = domainItemId;
        if (this.formId != null) {
            AbstractIdentityModel.assertIds(this.formId, null);
        }
        this.attributeDefinitionId = attributeDefinitionId;
        this.value = value;
        this.status = status;
    }

    @Override
    public String toString() {
        return attributeDefinitionId + " = '" + value + "'";
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long featureId) {
        this.formId = featureId;
    }

    public long getAttributeDefinitionId() {
        return attributeDefinitionId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BaseDomainItem.Status getStatus() {
        return status;
    }

    /**
     * Inserts value of this form custom attribute.
     * @return row id of the inserted row.
     */
    public long insert() {
        if (formId == null) {
            throw new IllegalArgumentException("Attempt to insert form attribute with no formId.");
        }
        return FormAttributeTable.TABLE.insertOrThrow(this);
    }

    /**
     * Tries updating value of this form custom attribute for passed in feature, attribute def id and, if filtered, current status.
     * @return true if updated, false if (feature, attribute definition id, status) tuple did not exist in the table
     */
    public boolean update(boolean filterStatus) {
        String where;
        String[] selectionArgs;
        // With filterStatus, status must be non-null, since getStatus().toString() would throw. A
        // null formId is bound as the text "null".
        if (filterStatus) {
            where = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND  " + FormAttributeTable.FormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
            selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getAttributeDefinitionId()), getStatus().toString()};
        } else {
            where = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND  " + FormAttributeTable.FormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getAttributeDefinitionId())};
        }
        // Returns false when no row matches the key tuple, leaving the caller to decide whether to
        // insert.
        return FormAttributeTable.TABLE.updateSingleItem(false, where, selectionArgs,
                    FormAttributeTable.TABLE.setItem(this, true));
    }

    /**
     * Tries updating value of this form custom attribute for passed in feature, attribute def id and current status.
     * Works differently than update(), adds support for Cityworks Observation Forms.
     * @return true if updated, false if (feature, attribute definition id, status) tuple did not exist in the table
     */
    public boolean updateCityworksObservationForm() {
        String where;
        String[] selectionArgs;
        where = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND  " + FormAttributeTable.FormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
        selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getAttributeDefinitionId()), getStatus().toString()};

        // The only difference from update(true) is the false passed to setItem.
        return FormAttributeTable.TABLE.updateSingleItem(false, where, selectionArgs,
                FormAttributeTable.TABLE.setItem(this, false));
    }

    /**
     * Deletes value of this form custom attribute for passed in feature, attribute def id and current status.
     */
    public void delete() {
        // Requires a non-null status. Rows of the same form and attribute with another status are
        // kept.
        String selection = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND  " + FormAttributeTable.FormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getAttributeDefinitionId()), getStatus().toString()};
        FormAttributeTable.TABLE.deleteSingleItem(selection, selectionArgs);
    }

    /**
     * Deletes values of all the form custom attributes for passed in feature and status.
     */
    public static int delete(long featureId, BaseDomainItem.Status status) {
        String selection;
        String[] selectionArgs;
        // A null status removes every attribute row of the form, whatever its status. Returns the
        // number of deleted rows.
        if (status != null) {
            selection = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND  " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
            selectionArgs = new String[]{String.valueOf(featureId), status.toString()};
        } else {
            selection = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? ";
            selectionArgs = new String[]{String.valueOf(featureId)};
        }

        return FormAttributeTable.TABLE.delete(false, selection, selectionArgs);
    }

    /**
     * Deletes values of all the form custom attributes for passed in work order.
     */
    public static int deleteByWorkOrderId(long workOrderId) {
        // A correlated EXISTS deletes attribute rows whose form belongs to the work order. The
        // table names customform and customformattribute are literal and must match the schema.
        String selection = "EXISTS (select 1 FROM customform f WHERE " + FormTable.FormColumn.WORKORDER_ID + " = ? AND "
                        + "customformattribute" + "." + FormAttributeTable.FormAttributeColumn.FORM_ID + " = f." + FormTable.FormColumn.ID + ")";

        String[] selectionArgs = new String[]{String.valueOf(workOrderId)};
        return FormAttributeTable.TABLE.delete(false, selection, selectionArgs);
    }

    /**
     * @return mapped attribute values associated with a given feature and status
     */
    public static Map<Long, FormAttributeData> findByFormIdAndStatus(long formId, BaseDomainItem.Status status) {
        String selection = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(formId), status.toString()};

        // Rows are keyed by attribute definition id, so duplicate rows for one attribute collapse
        // into a single entry.
        return FormAttributeTable.TABLE.query(
                new HashMap<Long, FormAttributeData>(),
                false,
                selection,
                selectionArgs,
                new KeyGen<Long, FormAttributeData>() {
                    @Override
                    public Long getKey(FormAttributeData item) {
                        return item.getAttributeDefinitionId();
                    }
                });
    }

    /**
     * @return value of the form custom attribute for passed in feature, attribute def id and current status
     */
    public static FormAttributeData findByFormIdAndAttributeIdAndStatus(long formId, long attributeDefinitionId, BaseDomainItem.Status status) {
        String selection = FormAttributeTable.FormAttributeColumn.FORM_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ? AND " + FormAttributeTable.FormAttributeColumn.STATUS + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(formId), String.valueOf(attributeDefinitionId), status.toString()};

        return FormAttributeTable.TABLE.querySingleItem(
                selection,
                selectionArgs);
    }

    /**
     * Finds attribute values for passed form id, form definition id and status.
     * @return map of column names to values
     */
    public static Map<String, String> findFormAttributeValues(long formDefinitionId, long formId, BaseDomainItem.Status status) {
        Map<Long, AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitionMapById(formDefinitionId);
        Map<Long, FormAttributeData> attributeDatas = FormAttributeData.findByFormIdAndStatus(formId, status);

        Map<String, String> valuesMap = new HashMap<>();
        // Every defined attribute gets an entry, with null when no value is stored, so callers see
        // all columns. Two definitions sharing a column name would overwrite each other.
        for (Map.Entry<Long, AttributeDefinition> entry : attributeDefinitions.entrySet()) {
            FormAttributeData value = attributeDatas.get(entry.getValue().getId());
            if (value != null ) {
                valuesMap.put(entry.getValue().getColumnName(), value.getValue());
            } else {
                valuesMap.put(entry.getValue().getColumnName(), null);
            }
        }
        return valuesMap;
    }

}
