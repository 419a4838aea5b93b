/*
 * Fetches the EULA list from the "eulas" path on a background task and reports through the default
 * EventBus. The first entry is posted as an EULAFetchEvent payload. A null or empty list, or a
 * RestClientException, posts FAILURE instead, so subscribers always get exactly one event unless
 * another exception escapes.
 */
package com.welvavex.unity.eula;

import com.welvavex.common.Platform;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Eula;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class EULAFetchRequest {

	private final String url;

	private static final String PATH = "eulas";
	public EULAFetchRequest(String baseUrl, String path) {
		url = baseUrl.concat(path);
	}

	public static EULAFetchRequest make() {
		String baseUrl = State.getInstance().getDataServerUrl();
		return new EULAFetchRequest(baseUrl, PATH);
	}

	public void send() {
		Platform.getInstance().background(new Runnable() {
			@Override
			public void run() {
				try {
					RestTemplate rest = HttpWebServiceTask.getRestTemplate();
					// Eula.EulaList is assignable to ArrayList<Eula>, so the response is handled
					// as a plain list.
					ArrayList<Eula> response = rest.getForObject(url, Eula.EulaList.class);
					if (response == null || response.isEmpty()) {
						EventBus.getDefault().post(new EULAFetchEvent(ResponseEvent.ResponseStatus.FAILURE));
						return;
					}
					// Only the first entry is used; any further entries are dropped.
					Eula eula = response.get(0);
					EventBus.getDefault().post(new EULAFetchEvent(eula));
				} catch (RestClientException e) {
					EventBus.getDefault().post(new EULAFetchEvent(ResponseEvent.ResponseStatus.FAILURE));
				}

			}
		});
	}
}
