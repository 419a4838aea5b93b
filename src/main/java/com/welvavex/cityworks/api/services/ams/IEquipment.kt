/*
 * Declares a suspending fetch of equipment records by equipment ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.crew.EquipmentBase

interface IEquipment {
    suspend fun byIds(equipmentIds: List<Int>): Answer<List<EquipmentBase>>
}
