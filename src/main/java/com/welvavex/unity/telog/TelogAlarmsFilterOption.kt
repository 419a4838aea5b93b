/*
 * Holds one alarm filter choice whose selection and filterability flags can change after creation.
 */
package com.welvavex.unity.telog

import kotlinx.serialization.Serializable

/**
 * Input decoded without isFilterable falls back to false.
 */
@Serializable
data class TelogAlarmsFilterOption(
    val id: Int,
    val name: String,
    val sortOrder: Int,
    var isSelected: Boolean,
    var isFilterable: Boolean = false
) : java.io.Serializable
