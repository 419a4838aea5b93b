/*
 * Supplies a fallback card layout for domain items. It names which data columns fill the avatar,
 * title, subtitle and body rows of a card, and the key on each property picks how its values are
 * shown.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.json.config.formdefinition.CardAvatar
import com.welvavex.unity.json.config.formdefinition.CardConfig
import com.welvavex.unity.json.config.formdefinition.CardProperty

object DefaultCardConfig {
    /**
     * Kotlin builds this once, on first access, and every reader shares it. CardConfig's fields
     * are assigned after construction, so changing them changes the default for every caller.
     */
    val cardConfig =
        CardConfig().apply {
            this.isShowAvatar = true
            this.avatar =
                CardAvatar().apply {
                    columnName = "workOrderPriority"
                    // Priority values 1 to 4 map to single-letter avatar text. Any other value has
                    // no entry in this map.
                    valueMap = mapOf("1" to "E", "2" to "H", "3" to "M", "4" to "L")
                }
            this.title =
                listOf(
                    CardProperty().apply {
                        key = "single_field"
                        values = listOf("externalId")
                    }
                )
            this.subtitle =
                listOf(
                    CardProperty().apply {
                        key = "domain_item_priority_with_label"
                        values = listOf("workOrderPriority")
                    },
                    CardProperty().apply {
                        key = "single_field"
                        values = listOf("workOrderStatus")
                    }
                )
            // Each inner list is one card row. The first row holds two properties and the second
            // holds one.
            this.rows =
                listOf(
                    listOf(
                        CardProperty().apply {
                            key = "asset_count"
                            values = listOf("assetCount")
                        },
                        CardProperty().apply {
                            key = "projected_start_date_label"
                            values = listOf("projectedStartDate")
                        }
                    ),
                    listOf(
                        CardProperty().apply {
                            key = "address"
                            // A single address property reads four dotted column names at once.
                            values = listOf("address.address1", "address.city", "address.county", "address.state")
                        }
                    )
                )
        }
}
