/*
 * Sends the accepted-EULA call to the data server. make joins the server URL with
 * "useraccounts/eula", and send runs a PUT on a background task. It then posts EULAAcceptedEvent
 * with SUCCESS or FAILURE to the default EventBus.
 */
package com.welvavex.unity.eula;

import com.welvavex.common.Platform;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Eula;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import org.greenrobot.eventbus.EventBus;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class EULAAcceptedRequest {

	private final String url;

	private static final String PATH = "useraccounts/eula";

	public EULAAcceptedRequest(String baseUrl, String path) {
		// concat inserts no separator, so the base must end in a slash; "api/" plus "eulas" gives
		// "api/eulas".
		url = baseUrl.concat(path);
	}

	public static EULAAcceptedRequest make() {
		String baseUrl = State.getInstance().getDataServerUrl();

		return new EULAAcceptedRequest(baseUrl, PATH);
	}

	public void send() {
		Platform.getInstance().background(new Runnable() {
			@Override
			public void run() {
				try {
					RestTemplate rest = HttpWebServiceTask.getRestTemplate();
					rest.put(url, Eula.EulaList.class);

					// SUCCESS is posted only when put returns; a RestClientException posts
					// FAILURE, while other runtime exceptions leave run with no event posted.
					EventBus.getDefault().post(new EULAAcceptedEvent(ResponseEvent.ResponseStatus.SUCCESS));
				} catch (RestClientException e) {
					EventBus.getDefault().post(new EULAAcceptedEvent(ResponseEvent.ResponseStatus.FAILURE));
				}

			}
		});
	}
}
