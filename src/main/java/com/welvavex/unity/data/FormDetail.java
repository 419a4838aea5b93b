/*
 * Detail model for a filled-in form, extending the generic feature detail with the linked work
 * order id, form definition id, an optional summary, a bulk-data flag and a cached centre
 * position. createFeatureListItem turns it into a FormListItem for lists. It reads the
 * last-updated and creation dates from the form's attributes and resolves the form definition
 * through ConfigData.
 */
package com.welvavex.unity.data;

import com.esri.core.geometry.Point;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.json.formsummary.Summary;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FormDetail extends FeatureDetail
{
    private static final long serialVersionUID = -1L;

    private final long linkedWorkOrderId;
    private Summary summary;
    private boolean bulkData;

    private Double posX;
    private Double posY;

    public FormDetail(FeatureInfo featureInfo, MapGeometry geometry, long id, Long serverId, long formDefinitionId, String description, long linkedWorkOrderId, List<CustomFieldPage> pages, Map<String,
            CustomFieldData> attributes, List<PhotoAttachmentInfo> attachments, List<PhotoAttachmentInfo> signatures, List<PhotoAttachmentInfo> removedAttachments,
                      BaseDomainItem.Status status, boolean bulkData)
    {
        super(featureInfo, geometry, id, serverId, description, pages, attributes, attachments, signatures, removedAttachments, false, status);

        this.linkedWorkOrderId = linkedWorkOrderId;
        // formDefinitionId is an inherited field, not declared in this class.
        this.formDefinitionId = formDefinitionId;
        this.bulkData = bulkData;

        // posX and posY take the point itself or the centre of the geometry's envelope, and stay
        // null when there is no geometry; the setters can override them later.
        if (geometry != null)
        {
            Point geometryCentre = geometry.getCentre();
            this.posX = geometryCentre.getX();
            this.posY = geometryCentre.getY();
        }
    }

    @Override
    public FeatureListItem createFeatureListItem()
    {
        Date lastUpdatedDate = null;
        Date creationDate = null;
        // Dates are only read when feature info exists; otherwise both stay null in the list item.
        if (featureInfo != null)
        {
            if (featureInfo.getLastUpdatedFieldName() != null)
            {
                CustomFieldData lastUpdatedDateValue = getAttributes().get(featureInfo.getLastUpdatedFieldName());
                if (lastUpdatedDateValue != null)
                {
                    // The cast assumes the field's value is a Date; any other type throws
                    // ClassCastException.
                    lastUpdatedDate = (Date) lastUpdatedDateValue.getValue();
                }
            }

            // The creation date always comes from the fixed attribute key creation_date, unlike
            // the configurable last-updated field.
            CustomFieldData creationDateValue = getAttributes().get("creation_date");
            if (creationDateValue != null)
            {
                creationDate = (Date) creationDateValue.getValue();
            }
        }
        FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDefinitionId);
        return new FormListItem(featureInfo, getGeometry(), id, description, getDisplayAttributes(), lastUpdatedDate, formDefinition, getLinkedWorkOrderId(), serverId, null, creationDate);
    }

    public long getLinkedWorkOrderId()
    {
        return linkedWorkOrderId;
    }

    public long getFormDefinitionId()
    {
        return formDefinitionId;
    }

    public Summary getSummary()
    {
        return summary;
    }

    public void setSummary(Summary summary)
    {
        this.summary = summary;
    }

    public boolean isBulkData()
    {
        return bulkData;
    }

    public void setBulkData(boolean bulkData)
    {
        this.bulkData = bulkData;
    }

    public Double getPosX()
    {
        return posX;
    }

    public void setPosX(Double posX)
    {
        this.posX = posX;
    }

    public Double getPosY()
    {
        return posY;
    }

    public void setPosY(Double posY)
    {
        this.posY = posY;
    }

    @Override
    public void debugLogSize()
    {
        // Adds the summary's serialized size to the superclass's log output.
        super.debugLogSize();
        LogUtils.logSerializedSize("  summary", summary);
    }
}
