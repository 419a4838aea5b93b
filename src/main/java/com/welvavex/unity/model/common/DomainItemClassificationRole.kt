package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import com.welvavex.unity.util.RoleMap
import java.io.Serializable

/**
 * A role that qualifies for a domain item classification. Roles can be declared using
 * the internal role name or using the ID.
 * Both the name and role ID (if present) are kept. When only the ID is given, the internal
 * name is filled in from the static role map.
 *
 *
 * One-to-many from DomainItemClassification's POV.
 */
@Table(
    key = "PRIMARY KEY (classification_id, role_internal_name) ON CONFLICT REPLACE"
)
/**
 * Rows sharing a classification ID and role internal name replace one another on insert, because
 * the key is declared ON CONFLICT REPLACE.
 */
class DomainItemClassificationRole(
    /**
     * The classification ID
     */
    @JsonIgnore
    @Column(type = SqliteType.INTEGER, name = CLASSIFICATION_ID, nullable = false)
    var classificationId: Long = -1,
    /**
     * The internal name of an allowed role that qualifies for the classification
     */
    @JsonProperty("internalName")
    @Column(type = SqliteType.TEXT, name = ROLE_INTERNAL_NAME)
    var roleInternalName: String? = null,
    /**
     * The ID of an allowed role that qualifies for the classification
     */
    @JsonProperty("id")
    @Column(type = SqliteType.INTEGER, name = ROLE_ID)
    var roleId: Long? = null
) : Serializable {

    /**
     * An explicit internal name always wins over the ID. The name is looked up from the role map
     * only when it is missing and an ID is present, and it stays null if the map has no entry for
     * that ID.
     */
    init {
        if (roleInternalName == null && roleId != null) {
            roleInternalName = RoleMap.roleMap[roleId]
        }
    }

    companion object {
        const val TABLE_NAME = "domain_item_classification_role"

        const val CLASSIFICATION_ID = "classification_id"
        const val ROLE_INTERNAL_NAME = "role_internal_name"
        const val ROLE_ID = "role_id"

        /**
         * Table reads are ordered by classification ID, ascending.
         */
        @JvmStatic
        val TABLE: GenericConfigTable<DomainItemClassificationRole> =
            GenericConfigTable(DomainItemClassificationRole::class.java, "$CLASSIFICATION_ID ASC", TABLE_NAME)

        /**
         * Find the classifications that matches the given classification Id.
         *
         * @param classificationId The classification Id to find.
         * @return Count of the classifications that matches the given classification Id.
         */
        @JvmStatic
        fun findByClassificationId(classificationId: Long): Int {
            // Returns a row count rather than the rows. The ID is bound as a string parameter.
            return TABLE.query(false, "$CLASSIFICATION_ID = ?", arrayOf(classificationId.toString())).size
        }

        /**
         * Returns a list of classifications for which the given user has at least one matching role.
         *
         * @param userName The user who has the assignedRoles.
         * @return The list of classifications (may be empty, but not null).
         */
        @JvmStatic
        fun findClassificationByUserName(userName: String?, tempDb: Boolean): List<DomainItemClassificationRole> {
            val list = ArrayList<DomainItemClassificationRole>()

            // A null user name skips both queries and yields an empty list.
            if (userName != null) {
                TABLE.rawQuery(
                    list, tempDb,
                    "SELECT dicr.* FROM $TABLE_NAME dicr " +
                            " INNER JOIN user_role ur ON dicr.$ROLE_INTERNAL_NAME = ur.role_internal_name " +
                            " WHERE ur.user_name = ? COLLATE NOCASE ", // COLLATE NOCASE is used so that user name is case-insensitive
                    arrayOf(userName)
                )
                // Fall back to matching on the role ID when no role name matched
                if (list.isEmpty()) {
                    // This runs only when the name join found nothing, so the result comes from
                    // one join or the other, never both.
                    TABLE.rawQuery(
                        list, tempDb,
                        "SELECT dicr.* FROM $TABLE_NAME dicr " +
                                " INNER JOIN user_role ur ON dicr.$ROLE_ID = ur.role_id " +
                                " WHERE ur.user_name = ? COLLATE NOCASE ", // COLLATE NOCASE is used so that user name is case-insensitive
                        arrayOf(userName)
                    )
                }
            }
            return list
        }
    }
}
