/*
 * Builds SurveySettings for an RTK survey, with one extension on ISsiRTKSurvey for each correction
 * service: NTRIP with an optional VRS position, RTX over IP, RTX over satellite, and direct IP.
 * Each builder asks the survey for a link parameter and a correction data source of a given type,
 * casts them to the matching settings interface and fills them in. It then passes them to
 * SurveySettings with an empty list. The NTRIP and direct IP builders read server details from
 * PositioningConfig, and all but the direct IP builder add the result of
 * makeTimeDependentTransformation, which may be null.
 */
package com.welvavex.unity.receiver

import com.welvavex.common.model.location.PositioningConfig
import java.util.Collections
import welvavex.jssi.interfaces.gnss.Coordinates
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataFormat
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataSourceType
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceDirectIPSettings
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceNTRIPSettings
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceNTRIPWithVRSPositionSettings
import welvavex.jssi.interfaces.gnss.rtk.IDatumTransformationTimeDependent
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameter
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameterControllerInternetSettings
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameterRTXSatelliteSettings
import welvavex.jssi.interfaces.gnss.rtk.ISsiRTKSurvey
import welvavex.jssi.interfaces.gnss.rtk.LinkParameterType
import welvavex.jssi.interfaces.gnss.rtk.ReferenceFrame
import welvavex.jssi.interfaces.gnss.rtk.ReferenceFrameEpoch
import welvavex.jssi.interfaces.gnss.rtk.SurveySettings

/**
 * Settings for performing a Survey
 */

/**
 * Return a [SurveySettings] for an NTRIP connection on a survey, plus Virtual Reference Station if coordinates are passed.
 * @param positioningConfig configuration holding the NTRIP server and source
 * @param coordinates approximate vrs position, if null, VRS is not wanted
 */
fun ISsiRTKSurvey.makeNTRIPSurveySettings(positioningConfig: PositioningConfig, coordinates: Coordinates? = null): SurveySettings {
    // The data source type decides whether a VRS position is sent. A null coordinates picks plain
    // NTRIP, and anything else picks NTRIPWithVRSPosition, which is then handled through the NTRIP
    // settings interface below. A source of another type makes the cast throw ClassCastException.
    val correctionDataSource : ICorrectionDataSourceNTRIPSettings = if(coordinates == null){
        //vrs not to be used
        createCorrectionDataSource(CorrectionDataSourceType.NTRIP) as ICorrectionDataSourceNTRIPSettings
    }else{
        //vrs to be used
        val ntripPositionSettings = createCorrectionDataSource(CorrectionDataSourceType.NTRIPWithVRSPosition) as ICorrectionDataSourceNTRIPWithVRSPositionSettings
        ntripPositionSettings.coordinates = coordinates
        ntripPositionSettings
    }

    // The controller's internet link carries the corrections over a TCP communicator made by the
    // survey, and the RTX over IP and direct IP builders set up the same link.
    val internetLinkParameter : ILinkParameter = makeLinkParameterControllerInternetSettings().apply {
        communicator = makeTcpCommunicator()
    }

    correctionDataSource.apply {
        positioningConfig.ntripServer.let {
            user = it.userName
            password = it.password
            serverAddress = it.url.replace("http://","")
            serverPort = it.port
        }
        // source fields are separated by ';': index 1 is the mount point, index 3 the data format
        positioningConfig.ntripSource.source.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().also {
            mountPoint = it[1]
            dataFormat = if (it[3].uppercase().startsWith("CMR")) {
                CorrectionDataFormat.CMRXVRS
            } else {
                CorrectionDataFormat.RTCMVRS
            }
        }
    }

    return SurveySettings(internetLinkParameter , correctionDataSource, Collections.emptyList(), makeTimeDependentTransformation())
}

fun ISsiRTKSurvey.makeRTXViaIPSurveySettings(): SurveySettings {
    val internetLinkParameter: ILinkParameter = makeLinkParameterControllerInternetSettings().apply {
                                                                                                     communicator = makeTcpCommunicator()
    }

    return SurveySettings(internetLinkParameter, createCorrectionDataSource(CorrectionDataSourceType.RTXViaIP), Collections.emptyList(), makeTimeDependentTransformation())
}

fun ISsiRTKSurvey.makeRTXViaSatelliteSurveySettings(): SurveySettings {
    val welvavexSatelliteLinkParameters: ILinkParameterRTXSatelliteSettings = makeLinkParameterRTXSatelliteSettings()

    return SurveySettings(welvavexSatelliteLinkParameters, createCorrectionDataSource(CorrectionDataSourceType.RTXViaSatellite), Collections.emptyList(), makeTimeDependentTransformation())
}

fun ISsiRTKSurvey.makeDirectIPSurveySettings( positioningConfig: PositioningConfig): SurveySettings {
    val internetLinkParameter: ILinkParameter = makeLinkParameterControllerInternetSettings().apply { communicator = makeTcpCommunicator() }

    return SurveySettings(internetLinkParameter, (createCorrectionDataSource(CorrectionDataSourceType.DirectIP) as ICorrectionDataSourceDirectIPSettings).apply {
                              positioningConfig.ntripServer.let {
                                  serverAddress = it.url.replace("http://","")
                                  serverPort = it.port
                              }
                          }, Collections.emptyList())
}

/**
 * This function wraps the code to create a [ILinkParameterControllerInternetSettings]
 */
fun ISsiRTKSurvey.makeLinkParameterControllerInternetSettings(): ILinkParameterControllerInternetSettings {
    return createLinkParameter(LinkParameterType.ControllerInternet) as ILinkParameterControllerInternetSettings
}

/**
 * This function wraps the code to create a [ILinkParameterRTXSatelliteSettings]
 */
fun ISsiRTKSurvey.makeLinkParameterRTXSatelliteSettings(): ILinkParameterRTXSatelliteSettings {
    return createLinkParameter(LinkParameterType.RTXSatellite) as ILinkParameterRTXSatelliteSettings
}

/**
 * This function wraps the code to create a IDatumTransformationTimeDependent and returns null if the survey provides none
 */
fun ISsiRTKSurvey.makeTimeDependentTransformation(): IDatumTransformationTimeDependent? {
    // When the survey returns no transformation, the result is null and nothing is set. Otherwise
    // the target frame is set in place to ITRF2008 at the reference epoch before the
    // transformation is returned.
    return createDatumTransformation()?.also {
        it.targetFrame.apply {
            referenceFrame = ReferenceFrame.ITRF2008
            referenceFrameEpoch = ReferenceFrameEpoch.Reference
        }
    }
}
