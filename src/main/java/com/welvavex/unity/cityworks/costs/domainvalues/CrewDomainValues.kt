/*
 * Builds one combined list of crew domain values from separate labor, equipment and material crew
 * lists. Each entry is tagged with its own field table and keyed by crew ID as a Long. Each list
 * is sorted by crew name and numbered on its own, so sort orders restart at 0 for each table.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.cityworks.api.models.crew.CrewBase
import com.welvavex.unity.model.forms.DomainValue

object CrewDomainValues {

    fun getDomainValues(
        employeeCrews: List<CrewBase>,
        equipmentCrews: List<CrewBase>,
        materialCrews: List<CrewBase>
    ): List<DomainValue> {

        val laborCrewDomainValues =
            employeeCrews
                .sortedBy { it.crewName }
                .mapIndexed { index, crew ->

                    DomainValue(
                        fieldTable = "cw_labor_crew",
                        code = crew.crewId,
                        value = crew.crewName
                    ).apply {
                        // The index is taken after sorting, so for crews named B and A, crew A
                        // gets sortOrder 0 and crew B gets 1.
                        sortOrder = index
                        keyType = DomainValue.KeyType.Long
                    }
                }

        val equipmentCrewDomainValues =
            equipmentCrews
                .sortedBy { it.crewName }
                .mapIndexed { index, crew ->

                    DomainValue(
                        fieldTable = "cw_equipment_crew",
                        code = crew.crewId,
                        value = crew.crewName
                    ).apply {
                        sortOrder = index
                        keyType = DomainValue.KeyType.Long
                    }
                }

        val materialCrewDomainValues =
            materialCrews
                .sortedBy { it.crewName }
                .mapIndexed { index, crew ->

                    DomainValue(
                        fieldTable = "cw_material_crew",
                        code = crew.crewId,
                        value = crew.crewName
                    ).apply {
                        sortOrder = index
                        keyType = DomainValue.KeyType.Long
                    }
                }

        // Concatenation puts labor crews first, then equipment crews, then material crews. A crew
        // found in more than one input list appears once for each table it is in, with a separate
        // sort order in each.
        return laborCrewDomainValues +
               equipmentCrewDomainValues +
               materialCrewDomainValues
    }
}
