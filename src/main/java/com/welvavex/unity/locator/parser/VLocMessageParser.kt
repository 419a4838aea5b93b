package com.welvavex.unity.locator.parser

import com.welvavex.unity.locator.model.Loc1Message

class VLocMessageParser {
    /**
     * Enforces: Prefix of LOG, contains a suffix of \r\n scanned and removed, case to distinguish between Loc1, Loc2, Loc3
     * Any LOG without the correct beginning and closing is ignored
     */

    fun parse(
        dataString: String,
        onVLoc1Message: (Loc1Message) -> Unit
    ) {
        // Checked before the bare LOG-prefix case so that a log arriving whole in one chunk is
        // parsed at once.
        if (dataString.startsWith("LOG", false) && dataString.endsWith(
                "\r\n",
                false
            )
        ) {
            // the full log is contained in one transmission so add the whole string ignoring the closing \r\n
            message = dataString.dropLast(2)
            parseState = ParseState.Parsed
        } else if (dataString.startsWith("LOG", false)) { // parse the log by appending
            message = dataString
            parseState = ParseState.Parsing
        } else if (parseState == ParseState.Parsing && dataString.endsWith(
                "\r\n",
                false
            )
        ) {
            message += dataString.dropLast(2)
            parseState = ParseState.Parsed
        } else if (parseState == ParseState.Parsing) {
            message += dataString
            parseState = ParseState.Parsing
        } else {
            // Chunks that arrive while idle without a LOG prefix are dropped.
            message = ""
            parseState = ParseState.Idle
        }

        if (parseState == ParseState.Parsed) {
            // fields[0] is "LOG" and fields[1] the type, e.g. "LOC1". A comma without a following
            // space stays inside one field.
            val fields = message.split(", ")

            // Parse the incoming message data
            if (message.startsWith("LOG, LOC1") && fields.size == 11) {
                val loc1Message = Loc1MessageParser.parse(fields)
                onVLoc1Message(loc1Message)
            } else if (message.startsWith("LOG, LOC2") && fields.size == 11) {
                Loc2MessageParser.parse(fields)
            } else if (message.startsWith("LOG, LOC3") && fields.size == 11) {
                Loc3MessageParser.parse(fields)
            }
            // The reset happens whether or not a known type with 11 fields matched, so any other
            // log is dropped.
            message = ""
            parseState = ParseState.Idle
        }
    }

    enum class ParseState {
        Idle,
        Parsing,
        Parsed
    }

    var parseState: ParseState =
        ParseState.Idle

    var message: String = ""
}
