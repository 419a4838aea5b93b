/*
 * Declares two suspending preference lookups, mobile and user, that take the same domain and
 * employee integer pair and return Answer-wrapped models.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.MobilePreferences
import com.welvavex.cityworks.api.models.UserPreferences

interface IPreferencesService {
    suspend fun mobilePreferences(domainId: Int, employeeId: Int): Answer<MobilePreferences>
    suspend fun userPreferences(domainId: Int, employeeId: Int): Answer<UserPreferences>
}
