/*
 * Gathers the equipment of every crew into one set and maps it to cw_equipment domain values keyed
 * by equipment SID, with sort order following description.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.unity.model.forms.DomainValue

object EquipmentDomainValues {

    fun getDomainValues(
        crewEquipment: Map<Int, List<EquipmentBase>>
    ): List<DomainValue> {

        // Equipment listed under several crews is kept once when EquipmentBase equality treats the
        // items as equal. The crew keys are not used.
        val equipment = linkedSetOf<EquipmentBase>().apply {

            crewEquipment.forEach { (_, equipmentList) ->
                addAll(equipmentList)
            }
        }

        return equipment
            .sortedBy { it.description }
            .mapIndexed { index, equipmentItem ->

                DomainValue(
                    fieldTable = "cw_equipment",
                    code = equipmentItem.equipmentSid,
                    value = equipmentItem.description
                ).apply {

                    // The index follows the description sort, so the alphabetically first
                    // description gets 0.
                    sortOrder = index
                    keyType = DomainValue.KeyType.Long
                }
            }
    }
}
