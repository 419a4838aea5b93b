/*
 * List item for a replica that keeps the ReplicaItem and its geometry, with its label taken from
 * the item's first display text.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.util.ReplicaItem;

public class ReplicaListItem extends FeatureListItem
{
    private static final long serialVersionUID = -3647443285567607850L;

    private final ReplicaItem replicaItem;

    public ReplicaListItem(final ReplicaItem replicaItem,
                           final MapGeometry geometry)
    {
        // Unlike ReplicaDetail, no attributes are passed here; the item keeps only its replica and
        // geometry.
        super(null,
                geometry,
                -1L,
                replicaItem.getDisplayText1(),
                null,
                null);
        this.replicaItem = replicaItem;
    }

    public ReplicaItem getReplicaItem()
    {
        return replicaItem;
    }
}
