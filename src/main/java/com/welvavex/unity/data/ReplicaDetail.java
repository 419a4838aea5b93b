/*
 * Feature detail for a replica item. Its display text and attributes come from the ReplicaItem,
 * and it produces a ReplicaListItem carrying the same item and geometry.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.util.ReplicaItem;

public class ReplicaDetail extends FeatureDetail
{
    private ReplicaItem replicaItem;

    public ReplicaDetail(final ReplicaItem replicaItem,
                         final MapGeometry geometryForObject)
    {
        super(null,
                geometryForObject,
                -1L,
                replicaItem.getDisplayText1(),
                null,
                replicaItem.createAttributes());

        this.replicaItem = replicaItem;
    }

    public ReplicaItem getReplicaItem()
    {
        return replicaItem;
    }

    @Override
    public FeatureListItem createFeatureListItem()
    {
        // Reuses the geometry held by the superclass, so the list item points at the same location
        // as this detail.
        return new ReplicaListItem(getReplicaItem(),
                getGeometry());
    }
}
