/*
 * Holds a work order type with its workflow, an optional child type, the owning module, a form
 * definition id, a classification, default actions and map layers per key. validate checks the
 * workflow, then the child, then the parent's fields. Actions and initial status are read through
 * the workflow, giving an empty map and -1 when it is absent, and the module is reduced to its id
 * or -1.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(value = {"valid", "jsonDataType"}, ignoreUnknown = true)
public class WorkOrderTypeJson extends SimpleJsonObject {
	
	private static final long serialVersionUID = -1L;

	private WorkFlowJson workFlow = null;
	private WorkOrderTypeJson child = null;
	private Module application = null;
	private boolean active;
	private Long formDefinition;
	private String internalName;

	// JSON object keys are strings, so Jackson is told to read keys as Long and each value as an
	// array of map layers.
	@JsonDeserialize(keyAs = Long.class, contentAs = DomainItemTypeMapLayer[].class)
	private Map<Long, DomainItemTypeMapLayer[]> attributeDomainItemTypes;
	private DomainItemClassification classification;
	private List<ActionJson> defaultActions;

	public Long getFormDefinition() {
		return formDefinition;
	}

	public void setFormDefinition(Long formDefinition) {
		this.formDefinition = formDefinition;
	}
	
	public WorkOrderTypeJson() {
		super();
	}
	
	public WorkOrderTypeJson(long id) {
		super(id, null);
	}
	
	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.WORK_ORDER_TYPE;
	}	
	
    @Override
    public void validate() throws DataValidationException {
		if (workFlow != null) {
			// A workflow error is not caught, so it ends validation before the parent's fields are
			// checked.
			workFlow.validate();
		}
		try {
			// A child error is only logged and does not fail this type; the child's own validate
			// checks its workflow and child in turn.
			if (child != null) {
				child.validate();
			}
		} catch (DataValidationException e) {
			LogUtils.e("Error validating child: " + child.getId(), e);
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


	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public Map<Long, List<ActionJson>> getActionsMap() {
    		if(workFlow == null){
    			// A new empty map on each call, so callers never get null.
    			return new HashMap<Long, List<ActionJson>>();
    		}
    		return workFlow.getActionsMap();
	}
    
	public long getInitialStatusId() {
		if(workFlow == null){
			// Same -1 sentinel that WorkFlowJson uses for no initial status.
			return -1l;
		}
		return workFlow.getInitialStatusId();
	}
	
	public void setWorkFlow(WorkFlowJson workFlow) {
		this.workFlow = workFlow;
	}

	public void setChild(WorkOrderTypeJson child) {
		this.child = child;
	}

	public WorkOrderTypeJson getChild() {
		return child;
	}
	
	public long getApplicationId() {
		if (application != null) {
			return application.getId();
		} else {
			// -1 when no module is set.
			return -1l;
		}
	}
	
	public void setApplication(Module application) {
		this.application = application;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public Map<Long, DomainItemTypeMapLayer[]> getAttributeDomainItemTypes() {
		return attributeDomainItemTypes;
	}

	public void setClassification(DomainItemClassification classification) {
		this.classification = classification;
	}
	
	public DomainItemClassification getClassification() {
		return classification;
	}

	// Unlike the other setters, this returns this so calls can be chained.
	public WorkOrderTypeJson setAttributeDomainItemTypes(Map<Long, DomainItemTypeMapLayer[]> attributeDomainItemTypes) {
		this.attributeDomainItemTypes = attributeDomainItemTypes;
		return this;
	}

	public List<ActionJson> getDefaultActions() {
		return defaultActions;
	}

	public void setDefaultActions(List<ActionJson> defaultActions) {
		this.defaultActions = defaultActions;
	}
}
