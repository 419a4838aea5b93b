/*
 * Plain holder for one setting; all four fields start non-null, with numbers at 0.
 */
package com.welvavex.unity.json.work.telog

class TelogSettings {
    var sectionId: Long = 0L
    var name: String = ""
    var valueType: Long = 0L
    var value: String = ""
}
