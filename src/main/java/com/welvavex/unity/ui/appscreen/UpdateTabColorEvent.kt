/*
 * Carries only the classification id of a domain item.
 */
package com.welvavex.unity.ui.appscreen

class UpdateTabColorEvent(val domainItemClassificationId: Long)
