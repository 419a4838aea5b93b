/*
 * Gives a list of Organisation objects its own type, so kotlinx.serialization can use a custom
 * serializer that delegates to the standard list serializer.
 */
package com.welvavex.common.model.global

import java.util.ArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = OrganisationList.Serializer::class)
class OrganisationList : ArrayList<Organisation>() {

    /** Reads and writes the list as a JSON array of organisations. */
    object Serializer : KSerializer<OrganisationList> {
        private val list = ListSerializer(Organisation.serializer())
        override val descriptor = list.descriptor
        override fun serialize(encoder: Encoder, value: OrganisationList) = list.serialize(encoder, value)
        /**
         * The delegate returns a plain List, so its elements are copied into a new
         * OrganisationList.
         */
        override fun deserialize(decoder: Decoder) = OrganisationList().apply { addAll(list.deserialize(decoder)) }
    }
}
