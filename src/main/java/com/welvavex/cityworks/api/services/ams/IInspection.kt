/*
 * Declares inspection operations: fetching by ids, searching for ids, and creating from scratch, a
 * service request, a work order or a parent inspection. It also covers updating, reading
 * priorities, statuses, questions and answers, and reading or adding comments. Every call is
 * suspending and returns an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.form.InspQuestion
import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.inspection.AddComments
import com.welvavex.cityworks.api.models.inspection.CommentRecord
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
import com.welvavex.cityworks.api.models.inspection.CreateInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.cityworks.api.models.inspection.UpdateInspection

interface IInspection {

    suspend fun byIds(
        inspectionIds: List<Int>
    ): Answer<List<InspectionBase>>

    /**
     * Searches by employee SID and a list of status strings, returning inspection ids only.
     */
    suspend fun search(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<Int>>

    /**
     * Overload told apart by parameter types: template ids with a Long employee SID; it also
     * returns ids only.
     */
    suspend fun search(
        templateIds: List<Int>,
        employeeSid: Long
    ): Answer<List<Int>>

    /**
     * Create variants that take request objects return the created InspectionBase.
     */
    suspend fun create(postInspection: CreateInspection): Answer<InspectionBase>

    suspend fun createFromServiceRequest(postInspection: CreateInspectionFromServiceRequest): Answer<InspectionBase>

    suspend fun createFromWorkOrder(postInspection: CreateInspectionFromWorkOrder): Answer<InspectionBase>

    suspend fun createFromParent(postInspection: CreateInspectionFromInspection): Answer<InspectionBase>

    /**
     * Update with a full InspectionBase returns a String, not the updated record.
     */
    suspend fun update(inspection: InspectionBase): Answer<String>

    suspend fun priorities(): Answer<List<CodeDesc>>

    suspend fun statuses(): Answer<List<CodeDesc>>

    suspend fun questions(inspectionIds: List<Int>): Answer<List<InspQuestion>>

    suspend fun answers(inspectionIds: List<Int>): Answer<List<InspectionAnswer>>

    /**
     * Comment results are grouped in a map keyed by String.
     */
    suspend fun commentsByIds(commentsByIds: CommentsByIds): Answer<Map<String, List<CommentRecord>>>

    suspend fun addComments(addComments: AddComments): Answer<CommentRecord>

    /**
     * This overload takes an InspectionBase and returns a String, while the CreateInspection
     * overload returns an InspectionBase.
     */
    suspend fun create(inspection: InspectionBase): Answer<String>

    /**
     * Overload of update that takes an UpdateInspection request instead of a full InspectionBase.
     */
    suspend fun update(inspection: UpdateInspection): Answer<String>

    /**
     * Takes a raw String payload and returns a String.
     */
    suspend fun addEntity(payload: String): Answer<String>
}
