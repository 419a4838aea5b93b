/*
 * Merges the per-crew material lists into one deduplicated list of "cw_material" domain values,
 * sorted by description, with each value's sortOrder set to its position in that order.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.unity.model.forms.DomainValue

object MaterialDomainValues {

    fun getDomainValues(crewMaterials: Map<Int, List<MaterialBase>>): List<DomainValue> {

        // A set merges materials that several crews share, using MaterialBase equality.
        val domainValues = mutableSetOf<MaterialBase>()
        crewMaterials.forEach { (_, materials) ->
            domainValues.addAll(materials)
        }

        return domainValues.sortedBy { it.description }.mapIndexed { index, crewMaterial ->
            DomainValue(
                "cw_material",
                crewMaterial.materialSid, crewMaterial.description
            ).apply {
                sortOrder = index
                keyType = DomainValue.KeyType.Long
            }
        }
    }

}
