/*
 * Models a map service endpoint with REST and mobile URLs, optional user name and password, and a
 * related service, plus lookups and URL rewriting on the mapservice table. getAuthCredentials
 * builds AuthCredentials from the stored name and password and a token URL: for services
 * SyncServiceKt.instance reports as Unity it comes from getAuthTokenUrl, otherwise from its ESRI
 * token lookup. The result is cached in a transient field.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.AuthCredentials;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.config.sql.MapServiceTable;
import com.welvavex.unity.ws.SyncServiceKt;

import java.util.LinkedHashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MapService extends AbstractModel
{
	private static final long serialVersionUID = 1L;

    private String restUrl;

    private String mobileUrl;

    private String userName;

    private String password;

    /**
     * Built on first use and never reset, so later changes to userName, password or restUrl do not
     * alter a cached value.
     */
    private transient AuthCredentials authCredentials;
    
    /**
     * A related MapService
     */
    private MapService relatedService;

    /**
     * Null means not reported; isSecured and isIdpEnabled read null as false.
     */
    private Boolean isSecured; // May be null

    private Boolean isIdpEnabled; // May be null

    public String getRestUrl()
	{
		return restUrl;
	}

	public void setRestUrl(String restUrl)
	{
		this.restUrl = restUrl;
	}

	public String getMobileUrl()
	{
		return mobileUrl;
	}

	public void setMobileUrl(String mobileUrl)
	{
		this.mobileUrl = mobileUrl;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

    public MapService getRelatedService() { return relatedService; }
    public void setRelatedService(MapService relatedService) { this.relatedService = relatedService; }

    public Boolean isSecured() { return isSecured != null ? isSecured : false; }
    @JsonProperty("isSecured") public void setSecured(Boolean isSecured) { this.isSecured = isSecured; }

    /**
     * The presence of an "idp" node marks IdP as enabled, whatever that node contains.
     */
    @JsonProperty("idp") public void setIdpEnabled(JsonNode idp) { isIdpEnabled = idp != null; }
    public void setIdpEnabled(Boolean isIdpEnabled) { this.isIdpEnabled = isIdpEnabled; }
    public boolean isIdpEnabled() { return isIdpEnabled != null ? isIdpEnabled : false; }

    public AuthCredentials getAuthCredentials()
	{
		if(authCredentials == null)
		{
			// Without both name and password nothing is cached, so a later call tries again.
			if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
			{
				return null;
			}

			final Credentials credentials = new Credentials(userName, password);
			final String authTokenUrl =
                    SyncServiceKt.instance.isUnityService(restUrl) ?
                            getAuthTokenUrl()
                            : SyncServiceKt.instance.getESRIAuthTokenURLForService(restUrl);
			if(TextUtils.isEmpty(authTokenUrl))
			{
				LogUtils.e("Cannot get auth server for map layer " + this + " with user name '" + userName + "'");
				return null;
			}

			authCredentials = new AuthCredentials(authTokenUrl, credentials);
		}

		return authCredentials;
	}

	/**
	 * Cuts restUrl at the first "/rest/services/": "host/arcgis/rest/services/X/MapServer" gives
	 * "host/arcgis/tokens/". Without that segment it returns null; a null restUrl throws.
	 */
	public String getAuthTokenUrl()
	{
		final String urlPart = "/rest/services/";
		final int splitPoint = restUrl.indexOf(urlPart);
		if(splitPoint < 0)
		{
			return null;
		}
		
		final String baseUrl = restUrl.substring(0, splitPoint); 		
		return baseUrl + "/tokens/";
	}

	public static MapService findByUrl(String url, boolean tempDb)
	{
		@SuppressWarnings("unchecked")
		final Set<MapService> mapLayers = (Set<MapService>) MapServiceTable.TABLE.query(new LinkedHashSet<MapService>(), tempDb, MapServiceTable.MapServiceColumn.RESTURL + " = ?", new String[]{url});
		// When several rows share the URL, the first one read is returned.
		if (mapLayers.size() >= 1)
		{
			return mapLayers.iterator().next();
		}
		
		return null;
	}
    
	/**
	 * SQLite's replace rewrites every occurrence of the old prefix in matching URLs, not only the
	 * leading one. % or _ inside the prefix act as LIKE wildcards, and only the main database is
	 * changed.
	 */
	public static void updateServerUrls(final String oldUrlPrefix, final String newUrlPrefix)
	{
		MapServiceTable.TABLE.getWriteableDatabase(false).execSQL(
				" UPDATE mapservice SET restURL = replace(restURL, ?, ?)  WHERE restURL LIKE ?",
				new String[] { oldUrlPrefix, newUrlPrefix, oldUrlPrefix + "%" });
	}
}
