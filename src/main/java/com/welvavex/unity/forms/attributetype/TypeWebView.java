/*
 * Web view fields carry no data of their own: any value is valid, JSON and string input become
 * null, the JavaScript literal is null and the database string is null. The static helpers build a
 * measurement graph URL. getMeasurementGraphUrl formats and URL-encodes both dates and puts them
 * into a query on the MOBILE_WEBVIEWS_URL global parameter. getMeasurementGraphUrlWithToken then
 * adds a zoom flag on Windows, a token for the current credentials and the encoded data server
 * URL.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.ws.TokenManager;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;

public class TypeWebView extends BaseAbstractType {

    private static final long serialVersionUID = -5080579785172774062L;

    @Override
    public boolean valid(Serializable value) {
        // Any value, null included, passes, because the field holds nothing to check.
        return true;
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jn) throws Exception {
        LogUtils.d("FormScripting.toCustomFieldValue(): Not serializing FieldTypeWebView (not implemented).");
        return null;
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
        LogUtils.d("FormHelper.fromStringJsonField(): Not converting FieldTypeWebView: " + strVal);
        return null;
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        LogUtils.i("CustomFieldData.toJavascriptLiteral: Not serializing the web view.");
        return "null";
    }

    @Override
    protected String _toDatabaseString(CustomFieldData customFieldData) {
        return null;
    }

    /**
     * Get the URL for a telog measurement graph for a specified siteId and dates
     */
    public static String getMeasurementGraphUrlWithToken(int siteName, DateTime startDateTime, DateTime endDateTime) {
        
        String url = getMeasurementGraphUrl(siteName, startDateTime, endDateTime);
        
        // Only on Windows does the query get disableZoom=true, and it is added before the token
        // parameters.
        if (Platform.isWindows()) {
            url += "&disableZoom=true";
        }
        
        Credentials credentials = State.getInstance().getCredentials();
        // Stays null if either the token fetch or the encoding fails, so callers then get null
        // rather than a URL without a token.
        String tokenizedUrl = null;
        try {
            // Append the 'token' and 'url' parameters
            String token = TokenManager.getInstance().getToken(credentials);
            tokenizedUrl = url + "&token=" + token;
            // The data server URL is encoded because it sits inside a query parameter, where its
            // own ':' and '/' and any '&' must not mix with the outer URL.
            tokenizedUrl += "&url=" + URLEncoder.encode(State.getInstance().getDataServerUrl(), "UTF-8");
        } catch (WebServiceException wse) {
            LogUtils.e("Web service error fetching token from TokenManager", wse);
        } catch (UnsupportedEncodingException use) {
            LogUtils.e("Failed to encode parameter, unsupported encoding", use);
        }
        return tokenizedUrl;
    }

    /**
     * Get the URL for a telog measurement graph for a specified siteId and dates
     */
    private static String getMeasurementGraphUrl(int siteId, DateTime startDateTime, DateTime endDateTime) {

        // The pattern ends in a numeric zone offset such as +0100, and encoding turns that '+'
        // into %2B so it is not read as a space in the query.
        String startDate = BaseDateUtils.formatDateTime(startDateTime, "yyyy-MM-dd'T'HH:mm:ssZ");
        String endDate = BaseDateUtils.formatDateTime(endDateTime, "yyyy-MM-dd'T'HH:mm:ssZ");
        
        try {
            startDate = URLEncoder.encode(startDate, "UTF-8");
            endDate = URLEncoder.encode(endDate, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            // If encoding fails, any date not yet encoded goes into the URL as formatted, and the
            // URL is still built.
            LogUtils.w("Unsupported Encoding Exception while encoding dates: " + startDate + " and " + endDate, uee);
        }
        // The base address of the URL comes from the MOBILE_WEBVIEWS_URL global parameter, and the
        // path telog-measurements/index.html is appended to it.
        GlobalParameterData globalParameterData = ConfigData.getGlobalParameter(null, "MOBILE_WEBVIEWS_URL");
        LogUtils.i("Using mobile webviews URL from global parameter: " + globalParameterData.getVal());
        return String.format("%s/telog-measurements/index.html?siteId=%s&startDateTime=%s&endDateTime=%s&selectedMeasurementIds=%s&visibleMeasurementIds=%s",
                globalParameterData.getVal(), siteId, startDate, endDate, "", "");
    }

}
