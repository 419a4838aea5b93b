/*
 * Holds a pull response as three lists of work orders to add, update and delete. The lists are
 * read from and written to JSON through the add, update and delete array properties. preValidate
 * must run first: it drops added and updated work orders whose work order type is not in the known
 * set, then passes the form definition map to each remaining one. validate then checks every inner
 * item before the response itself, so the first failing item's exception ends validation.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The list getters are ignored, so each list appears in JSON only once, through its array getter.
 */
@JsonIgnoreProperties(value = { "valid", "jsonDataType", "formValidationMap", "addList", "updateList", "deleteList" }, ignoreUnknown = true)
public class PullResponseJson extends JsonObject {

    private static final long     serialVersionUID = -1L;

    private List<WorkOrderJson>   addList = new ArrayList<WorkOrderJson>();
    private List<WorkOrderJson>   updateList = new ArrayList<WorkOrderJson>();
    private List<PullResponseDeleteJson> deleteList = new ArrayList<PullResponseDeleteJson>();

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PULL_RESPONSE;
    }

    @Override
    public void validate() throws DataValidationException {

        // Validate the inner items first

        for(WorkOrderJson addItem : addList) {
            // An exception from any inner item propagates unchanged, so the base-class check below
            // runs only when every item passes.
            addItem.validate();
        }
        for(WorkOrderJson updateItem : updateList) {
            updateItem.validate();
        }
        for (PullResponseDeleteJson pullResponseDeleteItem : deleteList) {
            pullResponseDeleteItem.validate();
        }

        List<String> missingFields = new ArrayList<String>();
        try {
            super.validate();
        } catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    // validWorkOrderTypeIds must not be null while either list has items. Delete items are neither
    // filtered nor prevalidated.
    public void preValidate(Set<Long> validWorkOrderTypeIds, Map<Long,Collection<AttributeDefinition>> formValidationMap) {
        addList = filterValidWorkOrderTypes(addList, validWorkOrderTypeIds);
        updateList = filterValidWorkOrderTypes(updateList, validWorkOrderTypeIds);
        // Called after filtering out the invalid work order types
        for(WorkOrderJson workOrderJson : addList) {
        	// Runs only on the filtered lists, so dropped work orders never receive the validation
        	// map.
        	workOrderJson.preValidate(formValidationMap);
        }
        for(WorkOrderJson workOrderJson : updateList) {
        	workOrderJson.preValidate(formValidationMap);
        }
    }

    // Builds a new list in the same order and leaves the input list unchanged. Example: work
    // orders with types 3, 7 and none, checked against valid IDs {3}, give a list holding only the
    // type-3 order; the other two are logged and dropped.
    private static List<WorkOrderJson> filterValidWorkOrderTypes(List<WorkOrderJson> workOrderJsons, Set<Long> validWorkOrderTypeIds) {
        List<WorkOrderJson> result = new ArrayList<WorkOrderJson>();
        for(WorkOrderJson workOrderJson : workOrderJsons) {
            SimpleJsonObject workOrderTypeJson = workOrderJson.getWorkOrderType();
            if(workOrderTypeJson == null || ! validWorkOrderTypeIds.contains(workOrderTypeJson.getId())) {
                LogUtils.e("Ignoring work order from pull response with unknown work order type " + workOrderTypeJson);
            } else {
                result.add(workOrderJson);
            }
        }
        return result;
    }

    public WorkOrderJson[] getAdd() {
        // Returns a fresh array on each call, so changing the array does not change the list.
        return addList.toArray(new WorkOrderJson[addList.size()]);
    }

    public List<WorkOrderJson> getAddList() {
        return addList;
    }

    public void setAdd(WorkOrderJson[] add) {
        // Replaces the whole list. A null array gives an empty list, and null elements are logged
        // and skipped, so the list never holds null.
        addList = new ArrayList<WorkOrderJson>();
        if (add != null) {
            for (WorkOrderJson addItem : add) {
                if (addItem == null) {
                    LogUtils.w("Ignoring null addItem in PullResponse JSON");
                } else {
                    addList.add(addItem);
                }
            }
        }
    }

    public WorkOrderJson[] getUpdate() {
        return updateList.toArray(new WorkOrderJson[updateList.size()]);
    }

    public List<WorkOrderJson> getUpdateList() {
        return updateList;
    }

    public void setUpdate(WorkOrderJson[] update) {
        // As in setAdd, nulls are dropped, so validate and preValidate can iterate without null
        // checks.
        updateList = new ArrayList<WorkOrderJson>();
        if (update != null) {
            for (WorkOrderJson updateItem : update) {
                if (updateItem == null) {
                    LogUtils.w("Ignoring null updateItem in PullResponse JSON");
                } else {
                    updateList.add(updateItem);
                }
            }
        }
    }

    public PullResponseDeleteJson[] getDelete() {
        return deleteList.toArray(new PullResponseDeleteJson[deleteList.size()]);
    }

    public List<PullResponseDeleteJson> getDeleteList() {
        return deleteList;
    }

    public void setDelete(PullResponseDeleteJson[] delete) {
        // Delete items are kept as given apart from dropping nulls; no work order type filter
        // applies to them.
        deleteList = new ArrayList<PullResponseDeleteJson>();
        if (delete != null) {
            for (PullResponseDeleteJson pullResponseDeleteItem : delete) {
                if (pullResponseDeleteItem == null) {
                    LogUtils.w("Ignoring null pullResponseDeleteItem in PullResponse JSON");
                } else {
                    deleteList.add(pullResponseDeleteItem);
                }
            }
        }
    }

}
