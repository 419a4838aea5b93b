/*
 * Holds one work order type's configuration values, compared and hashed only by id. A type built
 * from just an id has a null description and -1 for the status, application and form definition
 * ids, and isShallow reports that state; such an instance still equals a fully loaded one with the
 * same id. The classification predicates each pass domainItemClassificationId to
 * DomainItemClassification.get on every call and return false when that lookup gives null, so
 * their answers follow the field value at call time. Only the form definition and classification
 * ids can change after construction.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.model.common.DomainItemClassification;

import java.io.Serializable;

public class WorkOrderTypeData implements Serializable {

    private static final long serialVersionUID = -1L;

    public static final String TELOG_SITE_TYPE = "Telog Site Type";
    public static final String BATTERY_REPLACEMENT_WORKORDERTYPE = "RM_BATTERY_REPLACEMENT";
    private final long id;

    private final String description;
    private final long initialStatusId;
    private final long applicationId;
    private final Long childWorkOrderTypeId;
    private Long formDefinitionId;
    private Long domainItemClassificationId;
    private final String internalName;

    /**
     * Builds a shallow instance: description is null, so isShallow returns true; the status,
     * application and form definition ids are -1, and the child type, classification and internal
     * name are null.
     */
    public WorkOrderTypeData(final long id) {
        this(id, null, -1L, -1L, null, -1L, null, null);
    }

    public WorkOrderTypeData(final long id, final String description,
            final long initialStatusId, final long applicationId,
            final Long childWorkOrderTypeId, final Long formDefinitionId,final Long domainItemClassificationId, String internalName) {
        this.id = id;
        this.description = description;
        this.initialStatusId = initialStatusId;
        this.applicationId = applicationId;
        this.childWorkOrderTypeId = childWorkOrderTypeId;
        this.formDefinitionId = formDefinitionId;
        this.domainItemClassificationId = domainItemClassificationId;
        this.internalName = internalName;

    }
    
    /**
     * Shallowness is judged only by a null description, so a full constructor call given a null
     * description is also reported as shallow.
     */
    public boolean isShallow() {
        // we just know the id but that's it, so it's a 'shallow' object
        return (description == null);
    }

    /**
     * Equality is defined by equality of ID's.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // WorkOrderTypeData with the same id.
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        final WorkOrderTypeData that = (WorkOrderTypeData) o;

        if (id != that.id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same result as
        // Long.hashCode; for id 5 the high half is 0 and the hash is 5. Only id is used, matching
        // equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(id, description);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public long getInitialStatusId() {
        return initialStatusId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public Long getChildWorkOrderTypeId() {
        return childWorkOrderTypeId;
    }

    public Long getFormDefinitionId() {
        return formDefinitionId;
    }
    
    public Long getDomainItemClassificationId() {
        return domainItemClassificationId;
    }
    
    /**
     * @param domainItemClassificationId the domainItemClassificationId to set
     */
    public void setDomainItemClassificationId(Long domainItemClassificationId) {
        this.domainItemClassificationId = domainItemClassificationId;
    }

    /**
     * @return the internalName
     */
    public String getInternalName() {
        return internalName;
    }
        
    /**
     * Takes a primitive long that is boxed into the Long field, so this setter can't reset the
     * form definition id to null.
     */
    public void setFormDefinitionId(long formDefinitionId) {
        this.formDefinitionId = formDefinitionId;
    }

    public boolean isTelogSiteWorkorderType() {
        // The lookup uses the current field value, which setDomainItemClassificationId may have
        // changed since construction; a null lookup result gives false.
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);

        if ((domainItemclassification != null) && domainItemclassification.isTelogSiteClassification()) {
            return true;
        }

        return false;
    }

    public boolean isTelogRTUWorkOrderType() {
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);

        if ((domainItemclassification != null) && domainItemclassification.isTelogRTUClassification()) {
            return true;
        }

        return false;
    }

    public boolean isLeakAlertWorkorderType() {
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);

        if ((domainItemclassification != null) && domainItemclassification.isLeakAlertClassification()) {
            return true;
        }

        return false;
    }

    public boolean isCityworksInspectionDomainItemType() {
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);

        if ((domainItemclassification != null) && domainItemclassification.isCityworksInspectionClassification()) {
            return true;
        }
        return false;
    }

    public boolean isCityworksWorkorderDomainItemType() {
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);
        if ((domainItemclassification != null) && domainItemclassification.isCityworksWorkOrderClassification()) {
            return true;
        }

        return false;
    }

    public boolean isCityworksServiceRequestDomainItemType() {
        DomainItemClassification domainItemclassification = DomainItemClassification.get(domainItemClassificationId);
        if ((domainItemclassification != null) && domainItemclassification.isCityworksServiceRequestClassification()) {
            return true;
        }

        return false;
    }

}
