package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.ActivityLink
import com.welvavex.cityworks.api.models.ActivityLinkActivityType

/**
 * Activity links looked up either by activity ID or by SID, with every lookup filtered by one
 * ActivityLinkActivityType. Each call returns an Answer holding either the result or an error code
 * and message. When adding, only ActivityType, ActivityID, LinkType and LinkID are taken from the
 * model.
 */
interface IActivityLink {

    /**
     * Returns a list of SIDs for a given list of activity IDs of the specified type.
     *
     * @param activityIds = A list of activity IDs to retrieve the SID records from.
     * @param activityType = The activity type to look for. Set as one of the values related to the ActivityLinkActivityType enum.
     *
     * @return A list of ActivityLink Records.
     *
     */
    suspend fun byActivityIds(activityIds: List<String>, activityType: ActivityLinkActivityType): Answer<List<ActivityLink>>

    /**
     * Returns a list of SIDs for a given list of activity SIDs of the specified type.
     *
     * @param activitySids = A list of activity SIDs to retrieve the SID records from.
     * @param activityType = The activity type to look for. Set as one of the values related to the ActivityLinkActivityType enum.
     *
     * @return A list of ActivityLink Records.
     */
    suspend fun byActivitySids(activitySids: List<String>, activityType: ActivityLinkActivityType): Answer<List<ActivityLink>>

    /**
     * Creates a new ActivityLink.
     *
     * @param activityLink An ActivityLink model. Only ActivityType, ActivityID, LinkType, and LinkID are considered.
     *
     * @return The newly added ActivityLink model.
     */
    suspend fun addActivityLink(activityLink: ActivityLink): Answer<ActivityLink>
}
