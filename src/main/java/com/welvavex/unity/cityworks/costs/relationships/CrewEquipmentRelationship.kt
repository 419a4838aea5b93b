/*
 * Builds one relationship row per crew and equipment pair, linking the equipment crew attribute to
 * the equipment equipment attribute, with both sids stored as strings. An empty map yields an
 * empty list.
 */
package com.welvavex.unity.cityworks.costs.relationships

import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.model.work.Sequence

object CrewEquipmentRelationship {

    fun getRelationships(
        crewEquipment: Map<Int, List<EquipmentBase>>,
        equipmentCrewAttributeId: Long,
        equipmentEquipmentAttributeId: Long
    ): List<RelationshipData> {

        val relationshipData = mutableListOf<RelationshipData>()

        crewEquipment.forEach { (crewSid, equipments) ->

            val relData = equipments.map {
                RelationshipData(
                    CommonUtil.invertTheSign(Sequence.getNextVal()),
                    equipmentCrewAttributeId,
                    crewSid.toString(),
                    equipmentEquipmentAttributeId,
                    it.equipmentSid.toString(), false
                )
            }

            relationshipData.addAll(relData)
        }
        return relationshipData

    }
}
