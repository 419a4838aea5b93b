/*
 * Defines the choices for filtering an alarms list: a fixed page size of 20 and two enums, alarm
 * status and alarm type. Each enum's companion turns its constants into a map of
 * TelogAlarmsFilterOption keyed by id, with every option built with the same two boolean flags.
 */
package com.welvavex.unity.telog

import com.welvavex.unity.R
import com.welvavex.unity.util.getText

class AlarmsListFilter {

    companion object {

        const val PAGE_SIZE = 20

        /**
         * Each description is fetched through getText once, when the enum class is initialized,
         * and later reads reuse that text.
         */
        enum class AlarmStatus(val id: Int, val description: String, val sortOrder: Int) {
            ACTIVE(1, getText(R.string.telog_alarm_active), 0),
            INACTIVE(0, getText(R.string.telog_alarm_inactive), 1);

            companion object {
                /**
                 * associate keys each option by id. Ids are distinct here, but a duplicate id
                 * would keep only the last constant. For this enum the result is 1 for ACTIVE with
                 * sortOrder 0 and 0 for INACTIVE with sortOrder 1.
                 */
                fun getFilterOptions(): Map<Int, TelogAlarmsFilterOption> {
                    return values().associate { it.id to
                            TelogAlarmsFilterOption(it.id,
                                    it.description,
                                    it.sortOrder,
                                    true,
                                    false) }
                }
            }
        }

        /**
         * Id and sortOrder are unrelated numbers. For example, HIHI_ALARM has id 2051 but
         * sortOrder 0, so map keys must not be mistaken for display rank.
         */
        enum class AlarmType(val id: Int, val description: String, val sortOrder: Int) {
            HIHI_ALARM(2051, getText(R.string.telog_alarm_type_hihi_alarm), 0),
            HI_ALARM(2050, getText(R.string.telog_alarm_type_hi_alarm), 1),
            LO_ALARM(2049, getText(R.string.telog_alarm_type_lo_alarm), 2),
            LOLO_ALARM(2048, getText(R.string.telog_alarm_type_lolo_alarm), 3),
            ALERT_ACTIVE(5000, getText(R.string.telog_alarm_type_alert_active), 4);

            companion object {
                /**
                 * This yields five entries keyed 2051, 2050, 2049, 2048 and 5000, with sortOrder 0
                 * through 4. The map iterates in values() order.
                 */
                fun getFilterOptions(): Map<Int, TelogAlarmsFilterOption> {
                    return values().associate { it.id to
                            TelogAlarmsFilterOption(it.id,
                                    it.description,
                                    it.sortOrder,
                                    true,
                                    false) }
                }
            }
        }
    }
}
