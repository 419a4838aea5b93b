package com.welvavex.common.model.global

import java.util.ArrayList
import kotlinx.serialization.Serializable

/**
 * Named list type so a JSON array decodes straight into Organisation items.
 */
@Serializable
class OrganisationList : ArrayList<Organisation>()
