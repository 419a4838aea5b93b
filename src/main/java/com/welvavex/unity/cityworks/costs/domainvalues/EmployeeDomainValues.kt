/*
 * Flattens the employees of every crew into one de-duplicated set and turns them into cw_employee
 * domain values keyed by employee SID, with sort order following full name.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.unity.model.forms.DomainValue

object EmployeeDomainValues {

    fun getDomainValues(
        crewEmployees: Map<Int, List<EmployeeBase>>
    ): List<DomainValue> {

        // The linked set keeps one copy of any employees that EmployeeBase equality treats as
        // equal, such as one employee listed under two crews. The map's Int keys are ignored.
        val employees = linkedSetOf<EmployeeBase>().apply {

            crewEmployees.forEach { (_, employees) ->
                addAll(employees)
            }
        }

        return employees
            .sortedBy { it.fullName }
            .mapIndexed { index, employee ->

                DomainValue(
                    fieldTable = "cw_employee",
                    code = employee.employeeSid,
                    value = employee.fullName
                ).apply {
                    sortOrder = index
                    keyType = DomainValue.KeyType.Long
                }
            }
    }
}
