/*
 * Declares a suspending fetch of employee records for a list of employee ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.crew.EmployeeBase

interface IEmployee {
    suspend fun byIds(employeeIds: List<Int>): Answer<List<EmployeeBase>>
}
