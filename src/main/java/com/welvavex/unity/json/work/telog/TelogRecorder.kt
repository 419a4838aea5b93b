/*
 * Models one recorder as read from JSON by Jackson, with mostly nullable fields so that keys left
 * out of a response stay null rather than taking a made-up default. The sensor list is kept out of
 * Jackson binding and is filled separately. clone makes an independent copy by a Gson round trip,
 * then copies the programming date by hand.
 */
package com.welvavex.unity.json.work.telog

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import com.welvavex.unity.ws.telog.TelogSensor
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class TelogRecorder : Serializable {
    var id: String? = null
    var description: String? = null
    var callInScheduleType: Long = 0L
    var callInTime: Long = 0L
    var recType: String? = null
    var timeOfLastCall: String? = null
    var timeLastProgrammed: Date? = null
    /**
     * Without this, Jackson would derive the key "callable" from the Kotlin getter isCallable();
     * the annotation keeps the JSON key as "isCallable".
     */
    @JsonProperty("isCallable")
    var isCallable: Boolean = false
    var pendingChanges: Boolean = false

    /**
     * Whether the recorder is dormant. [enableDormantMode] separately tells whether dormant mode is enabled.
     */
    @JsonProperty("isDormant")
    var isDormant: Boolean? = null
    var enableDormantMode: Boolean? = null
    var modemAlwaysOnSupport: Boolean? = null
    var name: String? = null
    var productFamily: Int? = null
    var productType: Int? = null
    var template: Boolean? = null
    var createdOn: String? = null
    var advancedChannelConfig: Boolean? = null
    var instantReadingModeSupport: Boolean? = null
    var editAndDeleteAllowed: Boolean? = null
    var createdViaProcedure: Boolean? = null

    /**
     * Jackson neither reads nor writes this list, but clone goes through Gson, which does not
     * honour this Jackson annotation.
     */
    @JsonIgnore
    var sensors: List<TelogSensor>? = null

    /**
     * Gives an empty string rather than "null" when no name is set.
     */
    override fun toString(): String {
        return if (name != null) name!! else ""
    }

    /**
     * Each override only forwards to ArrayList, so a group behaves exactly like an ArrayList of
     * recorders.
     */
    @SuppressWarnings("unused")
    class TelogRecorderGroup : ArrayList<TelogRecorder>() {
        override fun remove(element: TelogRecorder) = super.remove(element)
        override fun contains(element: TelogRecorder) = super.contains(element)
        override fun removeAt(index: Int): TelogRecorder {
            return super.removeAt(index)
        }

        override fun indexOf(element: TelogRecorder): Int {
            return super.indexOf(element)
        }

        override fun lastIndexOf(element: TelogRecorder): Int {
            return super.lastIndexOf(element)
        }

        override val size: Int
            get() = super.size
    }

    /**
     * Serialises this recorder to a JSON string and parses it back, so the copy shares no mutable
     * field objects with the original.
     */
    fun clone(): TelogRecorder {
        val recorderString: String = Gson().toJson(this, TelogRecorder::class.java)
        // The Date is rebuilt from its epoch milliseconds so the copy keeps the exact instant
        // rather than whatever Gson's text form of the date preserves; a null date stays null.
        return Gson().fromJson(recorderString, TelogRecorder::class.java)
            .also { copy -> copy.timeLastProgrammed = timeLastProgrammed?.let { Date(it.time) } }
    }
}
