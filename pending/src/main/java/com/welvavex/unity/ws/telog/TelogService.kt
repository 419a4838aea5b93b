package com.welvavex.unity.ws.telog

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.RequestInterceptor
import com.welvavex.unity.ws.telog.general.TelogAPIService
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {
  private val DIAGNOSTIC_MEASUREMENT_CLASS_ID = 9

  private var rtuWorkOrderTypeId: Long? = null

  /**
   * Load in base url from global parameters & set client for api usage
   */
  init {
    // If the global parameter or its value is missing, the base url becomes an empty string rather
    // than null.
    val telogUrl =
      ConfigData.queryGlobalParameter(false, State.getInstance().currentUserId, "TELOG_DHS_TWA_URL")
        ?.`val` ?: ""

    baseUrl = telogUrl

    val httpClient = OkHttpClient.Builder()
    httpClient.connectTimeout(30, TimeUnit.SECONDS)
    // Reads may wait up to 120 seconds, while connecting and writing give up after 30.
    httpClient.readTimeout(120, TimeUnit.SECONDS)
    httpClient.writeTimeout(30, TimeUnit.SECONDS)
    httpClient.addInterceptor(RequestInterceptor())

    client = httpClient.build()

    // Load WorkOrderType for "RTU" classification
    val rtuClassId = if (CommonDatabaseHelper.isUserHelperInitialized()) {
      DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.RTU.shortCode)
    } else {
      null
    }
    rtuClassId?.let {
      rtuWorkOrderTypeId =
        ConfigData.findWorkOrderTypeForClassification(it.id!!)?.id
    }
  }

  /**
   * Initialized after the init block, which does not read it; getDummyMeasurementId always returns
   * -1.
   */
  private val dummyMeasurementId = -1


  fun getDummyMeasurementId(): Int {
    return dummyMeasurementId
  }

  override fun launchGetMeasurements(
    siteDomainItemId: String,
    progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>
  ): Job {
    // GlobalScope ties the coroutine to no lifecycle, so it keeps running until done unless the
    // caller cancels the returned Job.
    return GlobalScope.launch {
      getMeasurements(siteDomainItemId, progressDelegate)
    }
  }

  override fun launchGetOldRTUAssignments(
    rtuDomainItem: DomainItem,
    progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      getOldRTUAssignments(rtuDomainItem, progressDelegate)
    }
  }

  override fun launchGetAutoMatchChannelAssignmentForRTU(
    rtuDomainItemId: String,
    siteDomainItemId: String,
    progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      getAutoMatchChannelAssignmentForRTU(
        rtuDomainItemId, siteDomainItemId,
        progressDelegate
      )
    }
  }

  override fun launchAssignChannelsForRTU(
    rtuDomainItemId: String,
    progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      assignChannelsForRTU(
        rtuDomainItemId,
        progressDelegate
      )
    }
  }

  override fun launchPostAutoChannelAssignments(
    rtuDomainItemId: String,
    siteDomainItem: DomainItem,
    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      postAutoChannelAssignments(
        rtuDomainItemId = rtuDomainItemId,
        siteDomainItem = siteDomainItem,
        progressDelegate = progressDelegate
      )
    }
  }

  override fun launchPostSelectedChannelAssignments(
    rtuDomainItemId: String,
    siteDomainItem: DomainItem,
    selectedChannelAssignments: Map<Int, Int>?,
    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      postSelectedChannelAssignments(
        rtuDomainItemId = rtuDomainItemId,
        siteDomainItem = siteDomainItem,
        selectedChannelAssignments = selectedChannelAssignments,
        progressDelegate = progressDelegate
      )
    }
  }
}
