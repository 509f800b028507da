/*
 * Reads the whole response entity into a String, returning an empty string rather than null when
 * the response has no entity.
 */
package com.zenmelin.newton.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class AllHttpResponseHandler implements ResponseHandler<String> {
	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		String ret = "";
		if (entity != null) {
			ret = EntityUtils.toString(entity);
		}
		return ret;
	}
}
