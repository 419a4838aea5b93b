package com.welvavex.cityworks.api.services.pll

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.pll.CaCorrStatusItemBase
import com.welvavex.cityworks.api.models.pll.CaCorrectionsItemBase
import com.welvavex.cityworks.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.cityworks.api.models.pll.CaObjectItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskResultsItem
import com.welvavex.cityworks.api.models.pll.CaViolationsItem
import com.welvavex.cityworks.api.models.pll.ViewDataUploadFilesResult

/**
 * Every method suspends, so callers must run inside a coroutine or another suspend function.
 * Results arrive wrapped in an Answer. Most lookups take a list of ids, so one call can cover many
 * records. Inspection requests and attachments are keyed instead by a single case object id.
 */
interface ICaseService {
    /**
     * Retrieve case objects
     *
     * @param caObjectIds Ids of case objects to retrieve.
     *
     * @return An [Answer] containing the case objects
     */
    suspend fun caseObjectItems(caObjectIds: List<Long>): Answer<List<CaObjectItemBase>>

    /**
     * Retrieve case corrections
     *
     * @param caTaskIds Ids of case tasks to retrieve correction items for.
     *
     * @return An [Answer] containing the case correction items
     */
    suspend fun caseCorrectionItems(caTaskIds: List<Long>): Answer<List<CaCorrectionsItemBase>>

    /**
     * Retrieve case correction statuses
     *
     * @param caCorrectionsIds Ids of case correction items to retrieve statuses for.
     *
     * @return An [Answer] containing the case correction status items
     */
    suspend fun caseCorrectionStatusItems(caCorrectionsIds: List<Long>): Answer<List<CaCorrStatusItemBase>>

    /**
     * Retrieve case inspection requests
     *
     * @param caObjectId Id of case item to retrieve requests for
     *
     * @return An [Answer] containing the case inspection requests
     */
    suspend fun caseInspectionRequests(caObjectId: Long): Answer<List<CaInspectionRequestItemBase>>

    /**
     * Retrieve case tasks
     *
     * @param caTaskIds Ids of case task item to retrieve.
     *
     * @return An [Answer] containing the case task items
     */
    suspend fun caseTaskItems(caTaskIds: List<Long>): Answer<List<CaTaskItemBase>>

    /**
     * Retrieve case violations
     *
     * @param caViolationIds Ids of case violation item to retrieve.
     *
     * @return An [Answer] containing the case violations
     */
    suspend fun caseViolations(caViolationIds: List<Long>): Answer<List<CaViolationsItem>>

    /**
     * Retrieve case task comments
     *
     * @param caTaskIds case task ids to retrieve comments for.
     *
     * @return An [Answer] containing the case task comments
     */
    suspend fun caseTaskComments(caTaskIds: List<Long>): Answer<List<CaTaskCommentsItemBase>>

    /**
     * Retrieve case task results
     *
     * @param caTaskIds case task ids to retrieve results for.
     *
     * @return An [Answer] containing the case task results
     */
    suspend fun caseTaskResults(caTaskIds: List<Long>): Answer<List<CaTaskResultsItem>>

    /**
     * Retrieve case attachments
     *
     * @param caObjectId object id to retrieve uploads for.
     *
     * @return An [Answer] containing the uploaded files
     */
    suspend fun caseAttachments(caObjectId: Long): Answer<List<ViewDataUploadFilesResult>>

    /**
     * Returns only task ids, not task items. Those ids are the List<Long> input that
     * caseTaskItems, caseTaskComments and caseTaskResults accept, so details for the found tasks
     * come from a second call.
     */
    suspend fun caseTaskSearch(userId: Long, taskType: String): Answer<List<Long>>
}
