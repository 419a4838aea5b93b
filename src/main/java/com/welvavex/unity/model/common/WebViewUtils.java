/*
 * Builds the address of the change-password web page for the signed-in user. getChangePwdURL
 * gathers the login tenant and username from preferences, the current user's display name and the
 * data server URL. It hands them to buildURL, which appends them as a UTF-8 encoded query string
 * to a base read from the MOBILE_WEBVIEWS_URL global parameter. The singleton keeps no state
 * between calls.
 */
package com.welvavex.unity.model.common;

import android.widget.Toast;

import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebViewUtils
{
    private static final WebViewUtils instance = new WebViewUtils();
    
    public static WebViewUtils getInstance()
    {
        return instance;
    }
    
    /**
     * Private constructor
     */
    private WebViewUtils()
    {
    }
    private String buildURL(String baseUrl, Map<String,String> queryParams) 
    {
        // A null or empty map returns the base unchanged, so "?" is added only when there is at
        // least one parameter.
        return baseUrl + ((queryParams != null && ! queryParams.isEmpty()) ? "?" + getQueryString(queryParams) : "");
    }

    private String getQueryString(Map<String,String> queryParams)
    {
        StringBuilder s = new StringBuilder();
        
        // The map passed in by getChangePwdURL is a HashMap, so the order of the parameters in the
        // query string is not fixed.
        for(Map.Entry<String, String> entry : queryParams.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            try
            {
                if(s.length() > 0)
                {
                    s.append('&');
                }
                s.append(URLEncoder.encode(key,"UTF-8"));
                // A null value writes the key alone with no "=", so a missing tenant yields
                // "tenant" followed by "&username=...".
                if(value != null)
                {
                    s.append('=').append(URLEncoder.encode(value,"UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                String msg = "Unexpected error encoding '" + key + "'" + (value == null ? "" : " / '" + value + "'") + " as " + "UTF-8";
                LogUtils.e(msg, e);
            }
        }
       
        String result = s.toString();
        // URLEncoder writes spaces as '+' and a literal plus as %2B, so this rewrites only spaces,
        // turning "Jo Smith" into "Jo%20Smith".
        result = result.replace("+","%20");
        return result;
    }
    
    public String getChangePwdURL()
    {
        String url = "";
        String tenant = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_tenant.name(), null);
        String username = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), null);
        UserData userData = UserData.findById(State.getInstance().getCurrentUserId());
        String dataServiceUrl = State.getInstance().getDataServerUrl();
        Map<String,String> queryParams = new HashMap<String,String>();
        queryParams.put("tenant", tenant);
        queryParams.put("username", username);
        queryParams.put("displayName", userData.getDisplayName());
        queryParams.put("url", dataServiceUrl);
        GlobalParameterData globalParameterData = ConfigData.getGlobalParameter(null, "MOBILE_WEBVIEWS_URL");
        if(globalParameterData != null && globalParameterData.getVal() != null)
        {
            LogUtils.i("Change password URL-" + globalParameterData.getVal());
            // A parameter value V becomes V + "/change-password/index.html?" followed by the four
            // encoded parameters.
            url = getInstance().buildURL(globalParameterData.getVal() + "/change-password/index.html", queryParams);
        }
        else
        {
            // When the parameter is absent, the caller gets the empty string set above rather than
            // null.
            Platform.getInstance().showToast(R.string.error_loading_change_pwd_url, Toast.LENGTH_LONG);
        }
        
        return url;
    }
}
