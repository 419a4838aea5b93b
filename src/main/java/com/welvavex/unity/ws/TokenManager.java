/*
 * Keeps one process-wide Unity access token and gets a new one when none is held, the held one has
 * expired, or its sub-tenant differs from the requested credentials. getTokenObject(Credentials)
 * picks one of four exchanges by checking, in order, whether SSO is enabled, whether the login
 * type is one of the two ArcGIS types, whether a sub-tenant and a support token are both present,
 * and otherwise posts username and password. Each successful exchange stamps the token's offset
 * and rewrites the user's stored roles from the token payload through updateLoggedInUserRoles. An
 * unauthorized reply on the password or support-token path raises a shared flag and shows a
 * password prompt, and while the flag is set the password request is not sent.
 */
package com.welvavex.unity.ws;

import android.util.Log;

import com.welvavex.cityworks.api.CityworksTokenManager;
import com.welvavex.common.Platform;
import com.welvavex.common.model.global.DeviceUsers;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.resttemplate.OkHttpClientHttpRequestFactory;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.BaseAgoUtils;
import com.welvavex.unity.BaseAzureUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Authentication;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.data.Token;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.model.userrole.UserRole;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.util.StringUtilsKotlin;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ws.FilteredCookieManager;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class TokenManager {

	/**
	 * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
	 * get an instance.
	 */
	private static TokenManager instance = null;
	/**
	 * The held token is replaced or cleared only by getTokenObject(Credentials), setToken and
	 * deleteToken, and both getToken overloads read it.
	 */
	private Token token = null;
	/**
	 * Tag set on the password dialog so the code that handles dialog results can recognise this
	 * prompt.
	 */
	public static final String TAG_PROMPT_FOR_UPDATED_PW = "TAG_PROMPT_FOR_UPDATED_PASSWORD";
	/**
	 * Raised after an unauthorized reply while logged in, and while it is true the
	 * username/password request is skipped. Within this class it is cleared only when getInstance
	 * first creates the singleton.
	 */
	public static AtomicBoolean didReceiveUnAuthorizedException = new AtomicBoolean();

	/**
	 * Synchronized on the class, so concurrent first calls create a single instance and reset the
	 * flag once.
	 */
	public static synchronized TokenManager getInstance() {
		if (instance == null) {
			didReceiveUnAuthorizedException.set(false);
			instance = new TokenManager();
		}
		return instance;
	}

	private TokenManager() {

	}

	public void deleteToken() {
		if(token != null) {
			token = null;
		}
	}

	public void setToken(Token token) {
		this.token = token;
	}

	/**
	 * Returns the string of a cached or new token for the credentials, or falls back to the held
	 * token string when no token object comes back. Null credentials give null, because
	 * getTokenObject rejects them and the fallback also needs non-null credentials.
	 */
	public synchronized String getToken(Credentials credentials) throws WebServiceException {

		final Long subTenant = credentials != null ? credentials.getSubTenant() : null;
		if (subTenant != null) {
			LogUtils.i("SUBTENANT: getToken getTokenObject: " + subTenant);
		}

		final Token token = getTokenObject(credentials);
		if (token != null) {
			return token.getToken();
		}

		// No new token could be obtained, fall back to the currently held one
		if (credentials != null && getToken() != null) {
			return getToken();
		}

		return null;
	}

	public Token getTokenObject() {
		return token;
	}

	/**
	 * Reads the sub-tenant from the decoded payload, not from Token.getSubTenant, which
	 * getTokenObject uses for its cache check. Returns null when there is no token or no payload.
	 */
	public Long getTokenSubTenant() {
		Token token = getTokenObject();
		if (token != null) {
			Token.Payload payload = token.getPayload();
			if (payload != null) {
				return payload.getSubTenant();
			}
		}
		return null;
	}

	public synchronized String getToken() {
		return (token != null) ? token.getToken() : null;
	}

	/**
	 * Decodes the given token string, not the held one. Returns the payload's role list as it is,
	 * which may be null; an empty list comes back only when decoding throws IOException.
	 */
	public List<String> getRoles(String token) {
		List<String> roles = new ArrayList<>();
		try {
			Token.Payload payloadDetails = Token.getPayload(token);
			roles = payloadDetails.getRoles();
		} catch (IOException e) {
			LogUtils.w("TOKEN: on decode and getting roles: " + e.getMessage(), e);
		}
		return roles;
	}

	/**
	 * Synchronized together with getToken(), so a refresh and a read of the field do not
	 * interleave. Returns null when credentials lack a username or tenant, and on most failed
	 * exchanges. Failed Spring calls are passed to HttpWebServiceTask.throwException instead.
	 */
	public synchronized Token getTokenObject(Credentials credentials)
			throws WebServiceException {

		if (credentials == null || credentials.getUsername() == null || credentials.getTenant() == null) {
			LogUtils.d("TOKEN: Credentials, username or tenant null");
			return null;
		}

		// A token is reused only when one is held, it is not expired now, and its sub-tenant
		// equals the requested one. Example: a held sub-tenant of 5 with a requested 7 forces a
		// new request; both null counts as equal, so the token is reused.
		if ((token == null) || (token.isExpired(new Date())) ||
				!Objects.equals(token.getSubTenant(), credentials.getSubTenant())) {
			LogUtils.i("TOKEN: null, expired or different subTenant, requesting new token: " +
					credentials);
			// Cleared before any request, so every early return below leaves no token held rather
			// than the expired or mismatched one.
			token = null;

			// Only the SSO and password branches use this template; the ArcGIS and support-token
			// branches call OkHttp directly.
			final RestTemplate restTemplate = HttpWebServiceTask.getRestTemplateMinimal(10000, 120000);
			if(credentials.isSsoEnabled()) {
				final String azureToken = BaseAzureUtils.getInstance().getAzureToken(credentials);
				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Attempting to exchange Azure AD token");
				}

				// Without an Azure token the exchange cannot be authenticated, so the method gives
				// up with no token.
				if (azureToken == null) {
					LogUtils.w("Azure AD tokens is null while trying to exchange for Unity token!");
					return null;
				}

				final OkHttpClientHttpRequestFactory requestFactory = new OkHttpClientHttpRequestFactory();
				requestFactory.setConnectTimeout(10000);
				requestFactory.setReadTimeout(120000);

				// Runs on every request made through this template. It adds the Azure bearer
				// header, and adds the four platform/version headers only when a client protocol
				// version is known.
				final ClientHttpRequestInterceptor interceptor = new ClientHttpRequestInterceptor() {
					@Override
					public ClientHttpResponse intercept(HttpRequest request, byte[] body,
							ClientHttpRequestExecution execution) throws IOException {
						request.getHeaders().add("Authorization", "Bearer " + azureToken);
						String clientProtocolVersion = State.getInstance().getClientProtocolVersion();
						if(clientProtocolVersion!= null) {
							request.getHeaders().add("WelvavexConnect-Client-Platform", "Android");
							request.getHeaders().add("WelvavexConnect-Client-Version", clientProtocolVersion);
							request.getHeaders().add("WelvavexUnity-Client-Platform", "Android");
							request.getHeaders().add("WelvavexUnity-Client-Version", clientProtocolVersion);
						}
						return execution.execute(request, body);
					}
				};
				// Wrapping the OkHttp factory makes the interceptor take effect, and the
				// template's own factory is replaced for this exchange.
				final InterceptingClientHttpRequestFactory interceptingRequestFactory = new InterceptingClientHttpRequestFactory(requestFactory, Collections.singletonList(interceptor));
				restTemplate.setRequestFactory(interceptingRequestFactory);

				final String url = State.getInstance().getSsoExchangeTokenUrl();

				try {
					token = restTemplate.getForObject(url, Token.class, 3L);
					// Every successful branch stamps the offset with the local receipt time and
					// then rewrites the stored roles from the new token.
					token.setOffset(new Date());
					updateLoggedInUserRoles(token.getToken());
				} catch (HttpClientErrorException hcee) {
					LogUtils.w("TOKEN: Requesting Azure token exchange failed: " + hcee.getMessage(), hcee);
					// log the cookies to help diagnose the failure
					if (CookieManager.getDefault() instanceof FilteredCookieManager) {
						String cookieDump = ((FilteredCookieManager) CookieManager.getDefault()).getDebugString();
						LogUtils.i("Cookies: " + cookieDump);
					}
					// unfortunately only way to get to the response
					// is by reading the body as a string.
					final String responseBody = hcee.getResponseBodyAsString();
					HttpWebServiceTask.throwException(hcee.getStatusCode().value(), responseBody, "Exchange Azure AD Token");
				}

			} else if ("Arcgis Online".equals(State.getInstance().getLoginType()) ||
					"Arcgis Enterprise".equals(State.getInstance().getLoginType())) {
				// With no usable network nothing is attempted, and the method ends with the token
				// still null.
				if (BaseNetworkUtils.getInstance().isNetworkOk()) {

					// The ArcGIS token is handed to CityworksTokenManager before any check, so an
					// empty value is passed on as well.
					final String agoToken = BaseAgoUtils.getInstance().getArcGISOnlineAccessToken();

					//set gis token in the cityworks token manager - to be used in cityworks
					CityworksTokenManager.INSTANCE.setGisToken(agoToken);

					if (LogUtils.isLoggable(Log.DEBUG)) {
						LogUtils.d("Attempting to exchange ArcGIS Online token");
					}

					if (TextUtils.isEmpty(agoToken) && SyncService.loggedIn) {
						// if user is logged in - it should prompt the user to login again
						// might be that user is logged out, in that case, don't produce noise
						BaseAgoUtils.getInstance().promptUserInputNeeded();
						LogUtils.w("ArcGIS Online tokens is null while trying to exchange for Unity token!");
						return null;
					}

					final Organisation organisationData = DeviceGlobalData.INSTANCE.getOrganisation();
					final String providerName = DeviceUsers.Companion.getSsoProviderNameForOrg(organisationData.getDescription());
					final OrganisationSsoConfig selectedOrganisationSsoConfig = ConfigData
							.getSelectedOrganisationSsoConfig(providerName, organisationData);

					// The identity provider id falls back to 1 when no SSO config matches the
					// provider name for this organisation.
					long idpId = 1L;
					if (selectedOrganisationSsoConfig != null) {
						idpId = selectedOrganisationSsoConfig.getIdpId();
					}

					// The ampersands inside the state value are written as %26 so that tenant, idp
					// and sub-tenant stay inside the single state parameter. Example: tenant t1,
					// idp 4 and sub-tenant 9 give state=tenant=t1%26idp=4%26subTenant=9.
					String url = organisationData.getUrl() +
							"/login/oauth-callback?platform=3" +
							"&state=tenant=" + organisationData.getTenant() + "%26idp=" + idpId;

					if (credentials.getSubTenant() != null) {
						url += "%26subTenant=" + credentials.getSubTenant();
					}

					final Request request = new Request.Builder()
							.get()
							.addHeader("Authorization", "Bearer " + agoToken)
							.url(url)
							.build();
					// try-with-resources closes the response on every path, including the throw
					// below.
					try (Response response = new OkHttpClient().newCall(request).execute()) {
						if (response.isSuccessful()) {
							LogUtils.d("Successfully exchanged Esri Access Token for Unity Token");
							final String responseBody = response.body().string();
							// The body is read into a String and parsed with the shared
							// ObjectMapper, because this call bypasses RestTemplate's converters.
							token = JsonUtils.getSharedObjectMapper().readValue(responseBody, Token.class);
							token.setOffset(new Date());
							updateLoggedInUserRoles(token.getToken());
						} else {
							// Only a logged-in user triggers the organisation refresh and the
							// exception; any other failed status just returns null.
							if(response.code() == HttpStatus.UNAUTHORIZED.value() && SyncService.loggedIn) {
								// the idp may have been removed or set to inactive
								LogUtils.e("Unauthorized - IDP must have been removed or set to inactive");
								final String organisationName = DeviceGlobalData.INSTANCE.getOrganisationName();
								if(organisationName != null) {
									LogUtils.i("Launching new task to retrieve organisation " +
											"details for '" + organisationName + "'");
									final OrganisationApi organisationApi = new OrganisationApi(organisationName);
									organisationApi.triggerToRefreshOrganisation();
								}
								// HttpClientErrorException is unchecked and is not an IOException,
								// so it escapes the catch below and leaves this method to the
								// caller.
								throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED,"Failed to fetch Unity token.");
							}
							LogUtils.e("Failed to exchange Esri Access Token for Unity Token");
							return null;
						}
					} catch (IOException e) {
						// Network and JSON parse failures both arrive here as IOException and end
						// with no token.
						LogUtils.e("Failed to exchange Esri Access Token for Unity Token");
						return null;
					}
				}
			}  else if (credentials.getSubTenant() != null && credentials.getSupportToken() != null) {
				// do not send username, password for exchanging
				final String url = State.getInstance().getDataServerUrl() + "tokens/extend";
				// A form POST to tokens/extend, authenticated by the support token instead of a
				// password; platform 3 matches the value used in the ArcGIS callback URL.
				RequestBody formBody = new FormBody.Builder()
						.add("f","json")
						.add("subTenant", String.valueOf(credentials.getSubTenant()))
						.add("platform", "3")
						.build();

				final Request request = new Request.Builder()
						.post(formBody)
						.addHeader("Authorization", "Bearer " + credentials.getSupportToken())
						.url(url)
						.build();

				try (Response response = new OkHttpClient().newCall(request).execute()) {

					if(response.isSuccessful()) {
						LogUtils.d("Successfully exchanged Unity Access Token for Unity Subtenant Access Token");
						final String responseBody = response.body().string();
						token = JsonUtils.getSharedObjectMapper().readValue(responseBody, Token.class);
						token.setOffset(new Date());
						updateLoggedInUserRoles(token.getToken());
						// The new sub-tenant token replaces the support token kept in State, so a
						// later extend call authenticates with it.
						State.getInstance().setSupportToken(token.getToken());
					} else {
						// An unauthorized reply in a logged-in session raises the shared flag and
						// asks for the password; null is returned in both cases.
						if(response.code() == HttpStatus.UNAUTHORIZED.value() && SyncService.loggedIn) {
							didReceiveUnAuthorizedException.set(true);
							promptForUserPassword(credentials);

						}
						LogUtils.e("Failed to exchange Unity Access Token for Unity Subtenant Access Token");
						return null;
					}
				} catch (IOException e) {
					LogUtils.e("Failed to exchange Unity Access Token for Unity Subtenant Access Token");
					return null;
				}
			} else {
				// Plain login posts username, password, tenant and sub-tenant as the request body.
				final Authentication authentication = new Authentication();
				authentication.setUsername(credentials.getUsername());
				authentication.setPassword(credentials.getPassword());
				authentication.setTenant(credentials.getTenant());
				authentication.setSubTenant(credentials.getSubTenant());
				final String url = State.getInstance().getDataServerUrl();
				LogUtils.i("Server URL: " + url);
				try {
					// Once an unauthorized reply has set the flag, no request is made and the
					// token stays null, so repeated calls do not resend a rejected password.
					if (!didReceiveUnAuthorizedException.get())
					{
						token = restTemplate.postForObject(url
										+ "tokens?f=json", authentication,
								Token.class, 3L);
						token.setOffset(new Date());
						updateLoggedInUserRoles(token.getToken());
					}
				} catch (HttpStatusCodeException hcee) {
					// Only a 401 for a logged-in user leads to the prompt. Every other status
					// error, and a 401 when not logged in, is logged and handed to throwException.
					if (SyncService.loggedIn && (hcee.getStatusCode().equals(HttpStatus.UNAUTHORIZED))) {
						didReceiveUnAuthorizedException.set(true);
						promptForUserPassword(credentials);
						return null;
					}

					LogUtils.w("TOKEN: Requesting new token failed: "
							+ hcee.getMessage(), hcee);
					final String responseBody = hcee
							.getResponseBodyAsString();
					HttpWebServiceTask.throwException(hcee.getStatusCode()
							.value(), responseBody, "Fetch Unity Token");
				}
			}

			// for debugging purposes
			if (token != null) {
				LogUtils.i("Token expiry date: " + token.getExpires());
			}

			if (LogUtils.isLoggable(Log.DEBUG)) {
				printToken(token);
			}
		}

		if (LogUtils.isLoggable(Log.DEBUG)) {
			printToken(token);
		}

		// When a sub-tenant was asked for but the token carries none, the saved login sub-tenant
		// preference is set to -1. This also runs when a cached token is reused.
		if (credentials.getSubTenant() != null && token != null && token.getSubTenant() == null) {
			// reset subtenant if we don't have one in token
			final PrefUtils prefUtils = PrefUtils.getInstance();
			prefUtils.setLongPref(State.Prefs.pk_login_subtenant.name(), -1L);
		}

		return token;
	}

	/**
	 * Shows a non-cancelable dialog with a secure, required text input, OK and logout buttons, and
	 * the tag above. Nothing here reads the entered text.
	 */
	private void promptForUserPassword(final Credentials credentials) {
		BaseUiUtils.getInstance().show(new DialogArgs<>(
				Platform.getInstance().getString(R.string.auth_required),
				Platform.getInstance().getString(R.string.please_enter_password,credentials.getUsername()))
				.setError(false)
				.setOkButtonText(Platform.getInstance().getString(R.string.dialog_ok))
				.setMiddleButtonText(Platform.getInstance().getString(R.string.logout))
				.setTag(TAG_PROMPT_FOR_UPDATED_PW)
				.setCancelable(false)
				.setHasTextInput(true)
				.setTextInputSecure(true)
				.setFinishOnDismiss(false)
				.setTextInputOptional(false)
				.setShouldShowHeaderIcon(false)
				.setDefaultButtonAction(DialogArgs.ButtonAction.POSITIVE));
	}

	/**
	 * Used only for debug logging. Any failure, including a null token, is caught and logged, so
	 * logging never breaks the token flow.
	 */
	private void printToken(Token token) {
		try {
			Token.Payload payloadDetails = Token.getPayload(token.getToken());
			if (payloadDetails != null) {
				// The payload exp is multiplied by 1000 because Date takes milliseconds; an exp of
				// 1,000 becomes 1,000,000 ms.
				final Date expiresDate = new Date(payloadDetails.getExp() * 1000);
				LogUtils.w("Token: " + token.getExpires() + " expires: "
						+ expiresDate);
			}
		} catch (Exception ex) {
			LogUtils.e("Failed to print token details for logging");
		}
	}


	/**
	 * Replaces the stored roles for the token's user with the roles in the JWT, inside one
	 * UserRole transaction. A null or empty role list leaves the database untouched. Any
	 * exception, including a decode failure, is logged and not rethrown.
	 */
	public void updateLoggedInUserRoles(String token) {
		try {
			Token.Payload payloadDetails = Token.getPayload(token);
			if (payloadDetails != null) {
				List<String> jwtUserRoles = payloadDetails.getRoles();
				if ((jwtUserRoles != null) && (!jwtUserRoles.isEmpty())) {
					UserRole.TABLE.callInTransaction(false, new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							// The comparison uses the current user's stored roles. A difference
							// only sets the user-specific role-changed preference and does not
							// stop the rewrite.
							UserData user = ConfigData.users.get(State.getInstance().getCurrentUserId());
							if (user != null) {
								List<String> dbUserRolesList = UserRole.getUserRoleInternalNames(
										String.valueOf(user.getUsername()));
								if (!dbUserRolesList.isEmpty()) {
									//comparing the roles between DB and JWT
									Set<String> unmatchedRoles = new StringUtilsKotlin()
											.getUncommonElementsFromLists(dbUserRolesList, jwtUserRoles);
									if (!unmatchedRoles.isEmpty()) {
										LogUtils.i("User Roles in Token and DB does not match. The " +
												"difference is " + unmatchedRoles.toString());
										PrefUtils.getLocalInstance().setBooleanPref(
												State.UserSpecificPrefs.pk_user_role_changed.name(),
												true);
									}
								}
							}
							// Old rows for the payload's user name are deleted before the inserts,
							// so roles missing from the token are dropped.
							UserRole.TABLE.delete(false, "user_name = ?",
									new String[]{payloadDetails.getUserName()});
							boolean isSupervisor = false;
							for (String role : jwtUserRoles) {
								// Blank role strings are skipped. Each remaining role is stored
								// through getActualRoleFromRoleText, and the supervisor flag is
								// set if any raw role equals ROLE_SUPERVISOR.
								if (!TextUtils.isEmpty(role)) {
									final UserRole userRole = new UserRole(payloadDetails.getUserName(),
											UserRole.getActualRoleFromRoleText(role), null);
									UserRole.TABLE.insert(false, userRole);
									if (role.equals("ROLE_SUPERVISOR"))
										isSupervisor = true;
								}
							}
							UserData.updateSupervisorFlag(payloadDetails.getUserName(), isSupervisor);
							return null;
						}
					});
			}
			}
		} catch (Exception e) {
			LogUtils.e("TokenManager.updateLoggedInUserRoles failed!", e);
		}
	}
}
