package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.models.Execute
import com.welvavex.cityworks.api.support.SearchExecuteResponse
import kotlinx.serialization.json.JsonElement

/*
	Create an instance of the SearchRequest service.
	Populate the service property with an initialized CityworksAPIService.
 */
@Suppress("CanBeParameter")
object SearchRequest : ISearchRequest {

	/*
		Provide the CityworksAPIService to the SearchRequest instance.
	*/
	lateinit var service: CityworksAPIService

	/**
	 * The body is encoded with service.jsonWithoutNull, unlike Relates. Each result row stays a
	 * map of undecoded JsonElement values.
	 */
	override suspend fun executeSearch(execute: Execute): Answer<List<Map<String, JsonElement>>> {
		// Prepare the request
		val request = this.service.makePostRequest("services/Ams/Search/Execute",
			data = service.jsonWithoutNull.encodeToJsonElement(Execute.serializer(), execute).toString(),
			token = CityworksTokenManager.getToken(service.baseUrl))

		// Execute the request
		val responseValue = service.fetchResponse(
			request = request,
			serializer = SearchExecuteResponse.serializer()
		)

		// Handle the error message if it exists
		if (responseValue.isFailure) {
			// Failures pass through unchanged; a successful but empty (null) response yields code
			// 1.
			return Answer(responseValue.errorCode, responseValue.message)
		}

		// Return success and the unwrapped result
		return Answer(responseValue.value?.value ?: return Answer(1, "Null Value Error"))
	}
}
