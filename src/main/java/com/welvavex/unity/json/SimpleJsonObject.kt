package com.welvavex.unity.json

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.json.IJsonObject
import com.welvavex.common.util.DataValidationException
import com.welvavex.common.util.LogUtils
import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable

/**
 * Represents an entity with a simple json-serializable structure. This class
 * can be extended in order to simply store the id of the entity.
 *
 */
@Serializable
@JsonIgnoreProperties(value = ["valid", "jsonDataType"], ignoreUnknown = true)
open class SimpleJsonObject
/**
 * Creates a SimpleJsonObject.
 * @param id Must not be negative
 * @param description Which will be printed in a friendly format by the toString() method. Can be null
 */ constructor(var id: Long = -1, var description: String? = null) : JsonObject() {
    override fun getJsonDataType(): IJsonObject.JsonDataType =
        IJsonObject.JsonDataType.UNKNOWN

    @Throws(DataValidationException::class)
    override fun validate() {
        val validationResults: MutableList<String> = ArrayList()
        // Superclass failures are collected with this class's own, so one exception reports every
        // missing field.
        try {
            super.validate()
        } catch (e: DataValidationException) {
            validationResults.addAll(e.missingFields)
        }
        // The default id of -1 fails here, so a default-constructed object is invalid until an id
        // is set.
        if (id < 0) {
            validationResults.add("id")
        }
        if (!validationResults.isEmpty()) {
            throw DataValidationException(this, validationResults)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass with the same id is not equal. The
        // description is ignored.
        if (other == null || javaClass != other.javaClass) return false
        val that = other as SimpleJsonObject
        return id == that.id
    }

    override fun hashCode(): Int {
        // Folds the high and low 32 bits of id. This matches equals because only id is compared.
        return (id xor id.ushr(32)).toInt()
    }

    override fun toString(): String {
        return LogUtils.toStringWithValidId(id, description)
    }

    companion object {
        private const val serialVersionUID = -1L

        /**
         * Will create a SimpleJsonObject with the given id but only if id is not null and is not -1.
         * @param id The id of the SimpleJsonObject to be created
         * @return The new SimpleJsonObject, or null if the id is null or -1
         */
        fun create(id: Long?): SimpleJsonObject? {
            // Only -1 is rejected. Other negative ids still create an object that fails
            // validate().
            return if (id != null && id != -1L) {
                SimpleJsonObject(id)
            } else null
        }
    }
}
