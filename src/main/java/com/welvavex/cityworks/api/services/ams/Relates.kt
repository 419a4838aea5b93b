package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.models.relates.ByTableName
import com.welvavex.cityworks.api.models.relates.RelEmpToField
import com.welvavex.cityworks.api.support.RelEmpToFieldResponse

/*
	Create an instance of the Relates service.
	Populate the service property with an initialized CityworksAPIService.
 */
object Relates : IRelates {

	/**
	 * Public constants; byTableName does not read them itself.
	 */
	const val TABLE_NAME_TYPE_INSPECTION = "INSPECTION"
	const val TABLE_NAME_TYPE_REQUEST = "REQUEST"
	const val TABLE_NAME_TYPE_WORKORDER = "WORKORDER"

	const val FIELD_NAME_TYPE_DISPATCH_TO = "DISPATCHTO"
	const val FIELD_NAME_TYPE_INITIATED_BY = "INITIATEDBY"
	const val FIELD_NAME_TYPE_SUBMIT_TO = "SUBMITTO"
	const val FIELD_NAME_TYPE_SUPERVISOR = "SUPERVISOR"
	const val FIELD_NAME_TYPE_WORK_COMPLETED_BY = "WORKCOMPLETEDBY"

	/*
		Provide the CityworksAPIService to the Relates instance.
	*/
	lateinit var service: CityworksAPIService

	/**
	 * The body is encoded with service.json, not jsonWithoutNull as in executeSearch. Service must
	 * be set before the first call because the token lookup reads service.baseUrl.
	 */
	override suspend fun byTableName(byTableName: ByTableName): Answer<List<RelEmpToField>> {

		// Prepare the request
		val request = service.makePostRequest(endpoint = "services/Ams/Relates/ByTableName",
			data = service.json.encodeToJsonElement(ByTableName.serializer(), byTableName).toString(),
			token = CityworksTokenManager.getToken(service.baseUrl))

		// Execute the request
		val responseValue = service.fetchResponse(
			request = request,
			serializer = RelEmpToFieldResponse.serializer()
		)

		// Handle the error message if it exists
		if (responseValue.isFailure) {
			// A null payload on success is reported separately as code 1, so callers cannot tell
			// it from a service error code of 1.
			return Answer(responseValue.errorCode, responseValue.message)
		}

		// Return success and the unwrapped result
		return Answer(responseValue.value?.value ?: return Answer(1, "Null Value Error"))
	}
}
