package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.Serializable

/**
 * A case violation as CaseViolations/ByIds returns it; all its fields are those of the base.
 */
@Serializable
class CaViolationsItem : CaViolationsItemBase()
