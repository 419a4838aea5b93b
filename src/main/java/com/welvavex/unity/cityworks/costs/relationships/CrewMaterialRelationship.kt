/*
 * Pairs each crew sid with each of its materials, producing one relationship row per pair between
 * the material crew attribute and the material material attribute. Ids are drawn from Sequence in
 * iteration order.
 */
package com.welvavex.unity.cityworks.costs.relationships

import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.model.work.Sequence

object CrewMaterialRelationship {

    fun getRelationships(
        crewMaterials: Map<Int, List<MaterialBase>>,
        materialCrewAttributeId: Long,
        materialMaterialAttributeId: Long
    ): List<RelationshipData> {

        val relationshipData = mutableListOf<RelationshipData>()

        crewMaterials.forEach { (crewSid, materials) ->

            val relData = materials.map {
                // A material listed under two crews gets two rows, one per crew, each with its own
                // id.
                RelationshipData(
                    Sequence.getNextVal(),
                    materialCrewAttributeId,
                    crewSid.toString(),
                    materialMaterialAttributeId,
                    it.materialSid.toString(), false
                )
            }

            relationshipData.addAll(relData)
        }
        return relationshipData

    }
}
