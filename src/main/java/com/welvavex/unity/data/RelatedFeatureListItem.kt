package com.welvavex.unity.data

/**
 * This DataStructure class stores related features information
 *
 * @constructor creates RelatedFeatureListItem
 * @param featureListItem Feature list item whose values are copied.
 * @property relatedGeometry Geometry of related FeatureListItem
 */
class RelatedFeatureListItem(featureListItem: FeatureListItem, var relatedGeometry: MapGeometry?) :
    FeatureListItem(
        featureListItem.featureInfo, featureListItem.geometry, featureListItem.id, featureListItem.description,
        featureListItem.displayAttributes, featureListItem.serverId, featureListItem.feature
    )
