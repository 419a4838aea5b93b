/*
 * Holds a page's id and title, plus the error flag and error count that a list cell displays.
 */
package com.welvavex.unity.ui.forms

class FormPage(var id: Int, var title: String, val count: Int = 0, val shouldShowError: Boolean = false, val errorCount: Int = 0)
