/*
 * Supplies a fixed list of eight labor rate types for the cw_labor_rates table, with the text read
 * from string resources.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.unity.R
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.util.getText

object LaborRateDomainValues {

    fun getDomainValues(): List<DomainValue> {

        // The order of this list sets sortOrder, since no sorting is applied: regular gets 0 and
        // other gets 7.
        val laborRates =
            listOf(
                getText(R.string.labor_rate_regular),
                getText(R.string.labor_rate_benefit),
                getText(R.string.labor_rate_holiday),
                getText(R.string.labor_rate_overhead),
                getText(R.string.labor_rate_overtime),
                getText(R.string.labor_rate_shift_drift),
                getText(R.string.labor_rate_standby),
                getText(R.string.labor_rate_other)
            )

        // The resource text serves as both code and value, so the codes produced depend on
        // whichever resource text is loaded.
        return laborRates.mapIndexed { index, laborRate ->

            DomainValue(
                fieldTable = "cw_labor_rates",
                code = laborRate,
                value = laborRate
            ).apply {
                sortOrder = index
                keyType = DomainValue.KeyType.String
            }
        }
    }
}
