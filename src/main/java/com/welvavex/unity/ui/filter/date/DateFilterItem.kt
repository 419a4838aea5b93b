/*
 * Lists the date filter modes, each tied to a string resource whose text is looked up lazily and
 * cached per constant.
 */
package com.welvavex.unity.ui.filter.date

import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.util.android.data.EnumSpinnerItem

enum class DateFilterItem(
    private val id: Int
) {
    NONE(R.string.date_item_none),
    BEFORE(R.string.date_item_before),
    BETWEEN(R.string.date_item_between),
    FROM(R.string.date_item_from);

    var title: String? = null
        private set

    /**
     * The first read fetches the text through Platform and stores it in title. If the lookup
     * returns null, an empty string is returned and the lookup runs again next time.
     */
    val string: String
        get() {
            if (title == null) {
                title = Platform.getInstance().getString(id)
            }
            return title ?: ""
        }

    companion object {
        /**
         * Builds one spinner item per constant in declaration order, so NONE comes first.
         */
        fun getDateOptions(): MutableList<EnumSpinnerItem<DateFilterItem>> {
            return mutableListOf<EnumSpinnerItem<DateFilterItem>>().apply {
                values().forEach {
                    add(EnumSpinnerItem(it, it.string))
                }
            }
        }
    }
}
