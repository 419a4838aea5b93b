/*
 * Turns a crew-to-employees map into relationship rows, one per crew and employee pair, each with
 * a fresh id from Sequence. Each row links the labor crew attribute to the labor employee
 * attribute.
 */
package com.welvavex.unity.cityworks.costs.relationships

import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.model.work.Sequence

object CrewEmployeeRelationship {

    fun getRelationships(
        crewEmployees: Map<Int, List<EmployeeBase>>,
        laborCrewAttributeId: Long,
        laborEmployeeAttributeId: Long
    ): List<RelationshipData> {

        val relationshipData = mutableListOf<RelationshipData>()

        crewEmployees.forEach { (crewSid, employees) ->

            val relData = employees.map {
                // Both sids are stored as strings. For example, crew 4 with employees 7 and 9
                // yields the pairs ("4","7") and ("4","9").
                RelationshipData(
                    Sequence.getNextVal(),
                    laborCrewAttributeId,
                    crewSid.toString(),
                    laborEmployeeAttributeId,
                    it.employeeSid.toString(), false
                )
            }

            relationshipData.addAll(relData)
        }
        return relationshipData

    }
}
