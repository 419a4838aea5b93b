package com.welvavex.unity.model.forms

import java.io.Serializable

/**
 * The Java constructor for Kotlin callers that name their arguments (Kotlin allows no named
 * arguments on Java constructors): [fieldTable] is the domain name, [code] the id and [value] the
 * description. [value] takes a CharSequence so that calls without names still resolve to the
 * constructor itself.
 */
fun DomainValue(fieldTable: String, code: Serializable?, value: CharSequence?): DomainValue =
    DomainValue(fieldTable, code, value?.toString())
