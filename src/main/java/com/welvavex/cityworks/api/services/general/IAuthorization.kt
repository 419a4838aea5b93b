package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.authorization.LicensedFeature
import com.welvavex.cityworks.api.models.authorization.LicensedService

/**
 * License checks made per call. The services check returns a map keyed by String, not by
 * LicensedService, so callers match results by that key.
 */
interface IAuthorization {

    /**
     * Used by Cityworks to determine whether features
     * have been licensed.
     *
     * @param featureId represented by the LicensedFeature enum.
     *
     * @return boolean determining if the user is allowed to use that feature
     */
    suspend fun licensedFeatureCheck(featureId: LicensedFeature): Answer<Boolean>

    /**
     * Checks which of the listed services are licensed.
     *
     * @param services the services to check.
     *
     * @return map telling for each service whether the user is allowed to use it
     */
    suspend fun licensedServicesCheck(services: List<LicensedService>): Answer<Map<String, Boolean>>

}
