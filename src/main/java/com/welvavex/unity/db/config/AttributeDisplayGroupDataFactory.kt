package com.welvavex.unity.db.config

/**
 * The Java constructor for Kotlin callers that name their arguments (Kotlin allows no named
 * arguments on Java constructors). [name] is the group's description. It takes a CharSequence so
 * that calls without names still resolve to the constructor itself.
 */
fun AttributeDisplayGroupData(id: Long, name: CharSequence?, sortOrder: Int, formDefinitionId: Long): AttributeDisplayGroupData =
    AttributeDisplayGroupData(id, name?.toString(), sortOrder, formDefinitionId)
