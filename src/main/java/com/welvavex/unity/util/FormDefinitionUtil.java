package com.welvavex.unity.util;

import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FormDetail;

/**
 *
 * Central location for logic that is required all over the place
 * to determine the form definition id of the feature items.
 *
 *
 */
public class FormDefinitionUtil
{

    /**
     * Returns the form definition id for the specified feature item.
     *
     * @param feature A FeatureDetail object
     *
     * @return the form definition id or Long.MIN_VALUE if no form definition is applicable
     */
    public static long getFormDefinitionId (FeatureDetail feature)
    {

        // Long.MIN_VALUE means "no form definition". It is also returned for null, since
        // instanceof is false for null.
        long formDefinitionId = Long.MIN_VALUE;

        if (feature instanceof FormDetail)
        {

            FormDetail formDetail = (FormDetail) feature;
            formDefinitionId = formDetail.getFormDefinitionId();
        }
        else
        {

            // Checked only when the item is not a FormDetail, so FormDetail's id takes precedence.
            if (feature instanceof DomainItemDetail)
            {

                DomainItemDetail di = (DomainItemDetail) feature;
                formDefinitionId = di.getFormDefinitionId();
            }
        }
        return formDefinitionId;
    }

}
