package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.ProjectNameDescription
import com.welvavex.cityworks.api.support.ProjectNameDescriptionResponse

/*
	Create an instance of the Projects service.
	Populate the service property with an initialized CityworksAPIService.
 */
object Projects : IProjects {

	/*
		Provide the CityworksAPIService to the Projects instance.
	*/
	lateinit var service: CityworksAPIService

	/**
	 * Requires service to be set first; reading the lateinit property before that throws
	 * UninitializedPropertyAccessException.
	 */
	override suspend fun projectsQuickView(domainIds: List<Int>): Answer<List<ProjectNameDescription>> {

		// The body is built by string template, so domainIds.json() output is inserted as is, and
		// IncludeInactive is always sent as true.
		val requestJson = """
            {
                "DomainIds": ${domainIds.json()},
                "IncludeInactive": true
            }
        """.trimIndent()


		// Prepare the request
		val request = service.makePostRequest("services/Ams/Projects/QuickView",
			data = requestJson,
			token = CityworksTokenManager.getToken(service.baseUrl))

		// Execute the request
		val responseValue = service.fetchResponse(
			request = request,
			serializer = ProjectNameDescriptionResponse.serializer()
		)

		// Handle the error message if it exists
		if (responseValue.isFailure) {
			// Failures keep the service's error code and message. A success with a null value
			// instead returns code 1 with "Null Value Error" through the elvis.
			return Answer(responseValue.errorCode, responseValue.message)
		}

		// Return success and the unwrapped result
		return Answer(responseValue.value?.value ?: return Answer(1, "Null Value Error"))
	}
}
