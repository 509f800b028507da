package com.zenmelin.newton.http.handler;

/**
 * Interface for classes that need to be notified of the outcome of a
 * registration request.
 */
public interface RegisterAsyncTaskHandler {
	/**
	 * Invoked when the request succeeds.
	 * 
	 * @param data
	 *            The data returned by the request.
	 */
	public void onSuccess(String data);

	/**
	 * Invoked when a request fails.
	 */
	public void onFail();
}
