/*
 * Declares crew lookups: crew records by id, crew ids for an employee in a domain, and per-crew id
 * lists.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.crew.CrewBase

interface ICrew {
    suspend fun byIds(crewIds: List<Int>): Answer<List<CrewBase>>
    suspend fun byEmployee(employeeSid: Int, domainId: Int): Answer<List<Int>>
    /**
     * These map results pair each Int key with a list of Int ids rather than full records.
     */
    suspend fun employees(crewIds: List<Int>): Answer<Map<Int, List<Int>>>
    suspend fun equipment(crewIds: List<Int>): Answer<Map<Int, List<Int>>>
    suspend fun material(crewIds: List<Int>): Answer<Map<Int, List<Int>>>
}
