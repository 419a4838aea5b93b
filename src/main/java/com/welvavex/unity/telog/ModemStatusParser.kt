/*
 * Turns lines of modem diagnostic output into display values on a ModemStatus object. The caller
 * passes a ModemStatus and a list of lines to parseMessages, which tests every line against the
 * patterns in a fixed order and overwrites each matching field with a new ModemStatusItem built
 * from localized text or the captured value. Where several lines set the same field, the last
 * match in the list wins. The only state carried from one line to the next is a flag that joins a
 * CGDCONT reply split over two lines.
 */
package com.welvavex.unity.telog

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.util.text
import java.util.regex.Pattern

/**
 * Has no instance state: the patterns and both functions sit in the companion, so callers reach
 * parseMessages through the class name.
 */
class ModemStatusParser {
    companion object {
        /**
         * Used with Regex.matches, which must cover the whole message, so the surrounding .* lets
         * the phrase sit anywhere in a single line.
         */
        private val modemOnRegex = Regex(".*Modem is ON.*")
        /**
         * "Modem is not ON" does not contain "Modem is ON", so one line never sets power both on
         * and off; the parentheses around OFF are escaped to match literally.
         */
        private val modemOffRegex = Regex(".*(Modem is not ON|Modem In Reset \\(OFF\\) State).*")

        /* AT+CGREG: F priv=0
            Response contains "CGREG"
        */
        private val registrationPattern: Pattern = Pattern.compile(".*CGREG:.*,(?<value>[0-9]+).*")

        /* AT+CGSN: F priv=0
            Response contains "CGSN"
        */
        private val esnPattern: Pattern = Pattern.compile(".+CGSN: (?<value>[0-9]+).*")

        /* AT+CCID: F, priv=0
            Response contains "CCID"
        */
        private val simCardIdPattern: Pattern = Pattern.compile(".*CCID: (?<value>[0-9]*).*")

        /* AT+CGDCONT: F priv=0
            Response may contain "CGDCONT"
            CGDCONT response may come on one line:
                CGDCONT: 0,"IPV4V6","<apn>","0.0.0.0",0,0
            CGDCONT response may come on 2 lines
                CGDCONT: 0
                CGDCONT: 0,"IPV4V6","<apn>","0.0.0.0",0,0
        */
        private val apnLine1Pattern: Pattern = Pattern.compile(".+CGDCONT: [0-9]$")
        /**
         * Group 1 is the PDP type, so the APN is group 2, and (?i) makes the type case-insensitive
         * from that point on. For ,"IPV4V6","internet", the alternation tries IP first, fails on
         * the following quote and backtracks until IPV4V6 fits, so group 2 is internet.
         */
        private val apnLine2Pattern: Pattern = Pattern.compile(".+,\"(?i)(IP|IPV4|IPV6|IPV4V6)\",\"(?<apn>[^\"]+)\".+")
        /**
         * The leading and trailing .+ each need at least one character, so the line must have
         * something such as "+" before CGDCONT and something after the APN's closing quote.
         */
        private val apnFullPattern: Pattern = Pattern.compile(".+CGDCONT: [0-9],\"(?i)(IP|IPV4|IPV6|IPV4V6)\",\"(?<apn>[^\"]+)\".+")

        /* AT+CGCONTRDP: F priv=0
            Response contains "CGCONTRDP"
            contents : CGCONTRDP: 0,0,"<apn>","10.10.10.10"
        */
        private val ipAddress1Pattern: Pattern = Pattern.compile(".+CGCONTRDP: [0-9],[0-9]," +
                "\"*(?<apn>[a-z|A-Z|0-9|._-]+)\"*," +
                "\"(?<ip>(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))\".*")

        /* "00:24:47.520 debug     #SGACT self-deactivated! (ip=0.0.0.0)
            Response may contain "#SGACT"
            #SGACT response may come like:
                #SGACT: <ip>, <ip>, 00:00:00:00:00:00, <ip>
        */
        private val ipAddress2Pattern: Pattern = Pattern.compile("#SGACT:.*(?<ip>\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b).*")

        /* AT+CSQ:F
            Response contains "+CSQ"
        */
        private val signalPattern: Pattern = Pattern.compile(".*\\+CSQ: (?<value>[0-9]+,[0-9]+).*")

        /* AT+CNUM: F priv=0
            Response contains "CNUM"
        */
        private val phoneNumberPattern: Pattern = Pattern.compile(".*CNUM: .*,\\\"(\\+)*(?<value>[0-9]+).*")

        /* AT+COPS=?:F
            Response contains "COPS"
        */
        private val carrierPattern: Pattern = Pattern.compile("COPS:.*\"(?<carrier>.*)\".*")

        /* AT#SD: F priv=0
            #SD: F, priv=0
        */
        private val connectToServerPattern: Pattern = Pattern.compile(".AT#SD=.*")

        /* AT#SD: F priv=0
            #SD: F, priv=0
        */
        private val connectToServerStatePattern: Pattern = Pattern.compile("^(CONNECT|ERROR|CME ERROR)$")

        private val statusConnectedPattern: Pattern = Pattern.compile("CONNECTED TO SERVER")

        private val statusSessionCompletedPattern: Pattern = Pattern.compile(".*Session Completed.*")

        private val statusSessionFailedPattern: Pattern = Pattern.compile(".*Session Failed.*")

        /**
         * Needs digits after "CME ERROR: "; the bare words "CME ERROR" are left to
         * connectToServerStatePattern.
         */
        private val cmeErrorPattern: Pattern = Pattern.compile(".*CME ERROR: (?<error>[0-9]+).*")

        private const val ERROR = "ERROR"
        private const val CME_ERROR = "CME ERROR"

        /**
         * Searches a collection of messages for diag information
         * @param messages a collection of messages to be checked for diag information
         * @return true if diag info was found, false otherwise
         */
        fun parseMessages(modemStatus: ModemStatus, messages: List<String>): Boolean {
            // The return value is true only when a field was assigned, so a matched line that
            // assigns nothing, such as a bare CONNECT, leaves it false.
            var modemStatusUpdated = false
            // Local to one call, so both halves of a split CGDCONT reply must be in the same list.
            var matchApnLine2Pattern = false
            for (message in messages) {
                LogUtils.d("[${"RTU_DIAGNOSTIC"}]: $message")
                // Power
                if (modemOnRegex.matches(message)) {
                    modemStatus.power = ModemStatusItem(R.string.rtu_modem_status_on.text)
                    modemStatusUpdated = true
                    LogUtils.i("[${"MODEM_STATUS"}] Power: On")
                }
                if (modemOffRegex.matches(message)) {
                    modemStatus.power = ModemStatusItem(R.string.rtu_modem_status_off.text, true)
                    modemStatusUpdated = true
                    LogUtils.i("[${"MODEM_STATUS"}] Power: Off")
                }

                // Registration
                registrationPattern.matcher(message).apply {
                    // Every pattern in this function except statusConnectedPattern ends in .*, .+
                    // or $, so the first find() reaches the end of the line and these loops run at
                    // most once per message.
                    while (find()) {
                        // The greedy ".*" before the comma means the digits after the last comma
                        // followed by digits are used, e.g. "+CGREG: 0,5" gives 5 and shows roaming.
                        val value = this.group(1).toInt()
                        // A reply with no comma, such as "+CGREG: 1", does not match. Values 0 and
                        // 2 share the searching text, and only 3 passes true as the second
                        // argument. Any other value, e.g. 4, is formatted into the unknown text. A
                        // digit run too long for Int makes toInt() throw NumberFormatException out
                        // of parseMessages.
                        val registration = when (value) {
                            0 -> R.string.rtu_modem_status_registration_searching.text
                            1 -> R.string.rtu_modem_status_registration_registered_home.text
                            2 -> R.string.rtu_modem_status_registration_searching.text
                            3 -> R.string.rtu_modem_status_registration_denied.text
                            5 -> R.string.rtu_modem_status_registration_registered_roaming.text
                            else -> text(R.string.rtu_modem_status_registration_unknown, value)
                        }
                        modemStatus.registration = ModemStatusItem(registration, value == 3)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Registration: ${modemStatus.registration}")
                    }
                }

                // ESN
                esnPattern.matcher(message).apply {
                    // The .+ before CGSN needs a preceding character, so "+CGSN: 123" gives 123,
                    // while a line starting with "CGSN:" is skipped.
                    while (find()) {
                        val esn = this.group(1)
                        modemStatus.esn = ModemStatusItem(esn)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] ESN: ${modemStatus.esn}")
                    }
                }

                // Sim Card ID
                simCardIdPattern.matcher(message).apply {
                    while (find()) {
                        // The digit run may be empty, so "+CCID: " followed by no digits assigns
                        // an empty SIM ID.
                        val simCardId = this.group(1)
                        modemStatus.sim = ModemStatusItem(simCardId)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Sim Card ID: ${modemStatus.sim}")
                    }
                }

                // Signal
                signalPattern.matcher(message).apply {
                    while (find()) {
                        val signal = this.group(1)
                        // Only the exact pair "99,99" is replaced by the no-signal text with true
                        // passed. A pair such as "17,99" is shown raw.
                        val isNoSignal = signal == "99,99"
                        val displaySignal = if (isNoSignal) R.string.er_rtu_modem_error_no_signal.text else signal
                        modemStatus.signal = ModemStatusItem(displaySignal, isNoSignal)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Signal: ${modemStatus.signal}")
                    }
                }

                // Phone Number
                phoneNumberPattern.matcher(message).apply {
                    while (find()) {
                        // the leading "+" group is optional
                        modemStatus.phoneNumber = ModemStatusItem((this.group(1) ?: "") + this.group(2))
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Phone Number: ${modemStatus.phoneNumber}")
                    }
                }

                // APN on 2 lines
                apnLine1Pattern.matcher(message).apply {
                    // The line must end right after one digit, e.g. "+CGDCONT: 0". It has no
                    // quoted fields, so the check below cannot match it, and the APN comes from a
                    // later line.
                    while (find()) {
                        LogUtils.i("[${"MODEM_STATUS"}] APN Split in 2 lines")
                        matchApnLine2Pattern = true
                    }
                }
                if (matchApnLine2Pattern) {
                    // APN
                    apnLine2Pattern.matcher(message).apply {
                        while (find()) {
                            val apn = this.group(2)
                            modemStatus.apn = ModemStatusItem(apn)
                            modemStatusUpdated = true
                            matchApnLine2Pattern = false
                            LogUtils.i("[${"MODEM_STATUS"}] APN: ${modemStatus.apn}")
                        }
                    }
                }

                // APN full line
                apnFullPattern.matcher(message).apply {
                    while (find()) {
                        // A one-line reply that arrives while the split flag is set also matches
                        // apnLine2Pattern, and both write the same APN.
                        val apn = this.group(2)
                        modemStatus.apn = ModemStatusItem(apn)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] APN: ${modemStatus.apn}")
                    }
                }
                
                // IP Address 1
                ipAddress1Pattern.matcher(message).apply {
                    while (find()) {
                        val apn = this.group(1)
                        modemStatus.apn = ModemStatusItem(apn)
                        val ipAddress = this.group(2)
                        modemStatus.ipAddress = ModemStatusItem(ipAddress)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] APN: ${modemStatus.apn}")
                        LogUtils.i("[${"MODEM_STATUS"}] IP Address: ${modemStatus.ipAddress}")
                    }
                }

                // IP Address 2
                ipAddress2Pattern.matcher(message).apply {
                    while (find()) {
                        val ipAddress = this.group(1)
                        modemStatus.ipAddress = ModemStatusItem(ipAddress)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] IP Address: ${modemStatus.ipAddress}")
                    }
                }

                // Carrier
                carrierPattern.matcher(message).apply {
                    while (find()) {
                        // The first .* backs off only to the second-to-last quote, so the carrier
                        // is the text between the last two quotes on the line. In +COPS:
                        // 0,0,"Net",7 it is Net, and with several quoted entries only the final
                        // one is kept.
                        val carrier = this.group(1)
                        modemStatus.carrier = ModemStatusItem(carrier)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Carrier: ${modemStatus.carrier}")
                    }
                }

                // Connect to server
                connectToServerPattern.matcher(message).apply {
                    // A character must come before AT#SD=, so a line that starts with AT#SD= does
                    // not set the connecting status.
                    while (find()) {
                        modemStatus.status = ModemStatusItem(R.string.rtu_modem_status_connecting_to_server.text)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Connecting to Server")
                    }
                }

                // Connect to server STATE
                connectToServerStatePattern.matcher(message).apply {
                    while (find()) {
                        // Because of ^ and $, group(0) is the whole line. "CME ERROR: 10" has text
                        // after ERROR and is handled by cmeErrorPattern instead.
                        val state = this.group(0)
                        if(state == ERROR || state == CME_ERROR){
                            modemStatus.status = ModemStatusItem(R.string.rtu_modem_status_connecting_to_server_failed.text, true)
                            modemStatusUpdated = true
                        }
                        LogUtils.i("[${"MODEM_STATUS"}] Connect to Server State : $state")
                    }
                }

                // Connected
                statusConnectedPattern.matcher(message).apply {
                    while (find()) {
                        modemStatus.status = ModemStatusItem(R.string.rtu_modem_status_connected.text)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Status: Connected")
                    }
                }

                // Session Completed
                statusSessionCompletedPattern.matcher(message).apply {
                    // This sets modemStatusUpdated like the other status lines.
                    while (find()) {
                        modemStatus.status = ModemStatusItem(R.string.rtu_modem_status_session_completed.text)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Status: Session Completed")
                    }
                }

                // Session Failed
                statusSessionFailedPattern.matcher(message).apply {
                    while (find()) {
                        // A status that already reports isError is left in place and the update is
                        // not flagged; otherwise the generic session-failed text replaces it. The
                        // line is logged either way.
                        if(!modemStatus.status.isError) {
                            modemStatus.status = ModemStatusItem(R.string.rtu_modem_status_session_failed.text, true)
                            modemStatusUpdated = true
                        }
                        LogUtils.i("[${"MODEM_STATUS"}] Status: Session Failed")
                    }
                }

                // Error
                cmeErrorPattern.matcher(message).apply {
                    while (find()) {
                        // This is the last status check, so on a line that also matches an earlier
                        // status pattern the CME text wins; "+CME ERROR: 11" gets the text mapped
                        // for 11, with true passed.
                        val error = this.group(1).toInt()
                        modemStatus.status = ModemStatusItem(getErrorMessage(error), true)
                        modemStatusUpdated = true
                        LogUtils.i("[${"MODEM_STATUS"}] Error: ${modemStatus.status}")
                    }
                }
            }
            return modemStatusUpdated
        }

        /**
         * Only the listed codes have their own string. Any other, e.g. 999, is formatted into the
         * unknown-error text, so the number stays in the message.
         */
        private fun getErrorMessage(errorCode: Int): String {
            return when (errorCode) {
                10 -> R.string.er_rtu_modem_error_10.text
                11 -> R.string.er_rtu_modem_error_11.text
                12 -> R.string.er_rtu_modem_error_12.text
                13 -> R.string.er_rtu_modem_error_13.text
                14 -> R.string.er_rtu_modem_error_14.text
                15 -> R.string.er_rtu_modem_error_15.text
                16 -> R.string.er_rtu_modem_error_16.text
                24 -> R.string.er_rtu_modem_error_24.text
                25 -> R.string.er_rtu_modem_error_25.text
                26 -> R.string.er_rtu_modem_error_26.text
                27 -> R.string.er_rtu_modem_error_27.text
                30 -> R.string.er_rtu_modem_error_30.text
                31 -> R.string.er_rtu_modem_error_31.text
                32 -> R.string.er_rtu_modem_error_32.text
                34 -> R.string.er_rtu_modem_error_34.text
                35 -> R.string.er_rtu_modem_error_35.text
                36 -> R.string.er_rtu_modem_error_36.text
                37 -> R.string.er_rtu_modem_error_37.text
                149 -> R.string.er_rtu_modem_error_149.text

                553 -> R.string.er_rtu_modem_error_553.text
                554 -> R.string.er_rtu_modem_error_554.text
                555 -> R.string.er_rtu_modem_error_555.text
                556 -> R.string.er_rtu_modem_error_556.text
                557 -> R.string.er_rtu_modem_error_557.text
                558 -> R.string.er_rtu_modem_error_558.text
                559 -> R.string.er_rtu_modem_error_559.text
                560 -> R.string.er_rtu_modem_error_560.text
                561 -> R.string.er_rtu_modem_error_561.text
                562 -> R.string.er_rtu_modem_error_562.text

                602 -> R.string.er_rtu_modem_error_602.text
                603 -> R.string.er_rtu_modem_error_603.text
                604 -> R.string.er_rtu_modem_error_604.text
                605 -> R.string.er_rtu_modem_error_605.text
                606 -> R.string.er_rtu_modem_error_606.text
                607 -> R.string.er_rtu_modem_error_607.text

                770 -> R.string.er_rtu_modem_error_770.text
                else -> text(R.string.er_rtu_modem_error_unknown, errorCode)
            }
        }
    }
}
