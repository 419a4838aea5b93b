/*
 * List row for a form, carrying its definition, work order id and last-updated and creation dates,
 * or acting as a header row that only carries a title. Equality is by server id when this item has
 * one, else by local id.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.config.FormDefinitionData;

import java.util.Date;
import java.util.Map;

public class FormListItem extends BaseDomainItemListItem
{
    private static final long serialVersionUID = -1L;

    private final Date lastUpdatedDate;
    private final Date creationDate;

    private final FormDefinitionData formDefinition;

    private final long workOrderId;

    private String headerTitle;

    public FormListItem(FeatureInfo featureInfo, MapGeometry geometry, long id, String description, Map<String, Object> displayAttributes, Date lastUpdatedDate, FormDefinitionData formDefinition, long workOrderId, Long serverId, String displayType, Date creationDate)
    {
        super(featureInfo, geometry, id, description, displayAttributes, serverId, null, displayType, formDefinition);

        this.lastUpdatedDate = lastUpdatedDate;
        this.formDefinition = formDefinition;
        this.workOrderId = workOrderId;
        this.creationDate = creationDate;
    }

    /**
     * Header-row constructor: every data field is null or zero, so only the title is meaningful.
     */
    public FormListItem(String headerTitle)
    {
        super(null, null, 0L, null, null, null, null, null, null);
        this.headerTitle = headerTitle;
        this.lastUpdatedDate = null;
        this.formDefinition = null;
        this.workOrderId = 0L;
        this.creationDate = null;
    }

    public Date getLastUpdatedDate()
    {
        return lastUpdatedDate;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    @Override
    public boolean isChildDomainItem()
    {
        return true;
    }

    @Override
    public FormDefinitionData getFormDefinition()
    {
        return formDefinition;
    }

    public long getWorkOrderId()
    {
        return workOrderId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof FormListItem)
        {
            // When this item has a server id, the other's must be equal: server ids 5 and 5 match
            // even if local ids differ, while 5 against null does not.
            if (getServerId() != null)
            {
                return getServerId().equals(((FormListItem) obj).getServerId());
            }
            return getId() == ((FormListItem) obj).getId();
        }
        else
        {
            // Objects that are not FormListItems use the superclass comparison.
            return super.equals(obj);
        }
    }

    public String getHeaderTitle()
    {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle)
    {
        this.headerTitle = headerTitle;
    }

}
