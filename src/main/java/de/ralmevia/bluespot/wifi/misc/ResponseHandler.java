package de.ralmevia.bluespot.wifi.misc;

import com.loopj.android.http.AsyncHttpResponseHandler;

import de.akquinet.android.androlog.Log;

import java.net.ConnectException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Request callback that keeps the outcome (result, exception, readable error text) so callers can
 * poll it after the request.
 */
public class ResponseHandler extends AsyncHttpResponseHandler {
	private final String TAG = ResponseHandler.class.getSimpleName();
	private boolean useLog = true;

	private boolean isFinished = false;
	protected String result = null;
	private Throwable exception = null;
	private String errorText = null;


	/**
	 * returns the exception that occurred within the request
	 * 
	 * @return cause of error
	 */
	public Throwable getException() {
		return exception;
	}


	/**
	 * return message (clean version) from the exception
	 * 
	 * @return the exception message
	 */
	public String getError() {
		return errorText;
	}


	/**
	 * gets the returned string from the request if any other than the default
	 * AysncHttpResponseHandler::onSuccess is received
	 * 
	 * @return string from the request
	 */
	public String getResult() {
		return result;
	}


	/**
	 * states if the request has finished or failed
	 * 
	 * @return has request finished ...
	 */
	public boolean isFinished() {
		return isFinished;
	}


	/**
	 * returns whether or not the request failed
	 * 
	 * @return has request failed
	 */
	public boolean hasFailure() {
		// Only onFailure sets exception, so this is true only after a failure.
		return (exception == null) ? false : true;
	}


	/*
	 * triggers when the on the request fails
	 */
	public void onRequestError(Throwable e, String response, String errorText) {
	}


	@Override
	public void onFailure(Throwable e, String response) {
		if (useLog) {
			Log.i(TAG, "onFailure(" + e.toString() + ", '" + response + "')");
		}

		// return status flag and extract error message to string
		this.exception = e;
		result = response;
		// Falls back to toString() when the exception has no message, so errorText is never null
		// once failure is handled.
		errorText = e.getMessage();
		if (errorText == null)
			errorText = e.toString();
		Class<? extends Throwable> throwableType = e.getClass();
		// Exact class match, so subclasses of these exceptions keep the plain message. For these
		// two the cause's message is used when there is a cause, and that can be null.
		if ((throwableType == ConnectException.class) || (throwableType == ClientProtocolException.class)) {
			if (e.getCause() != null)
				errorText = e.getCause().getMessage();
		} else if (throwableType == HttpResponseException.class) {
			HttpResponseException error = (HttpResponseException) e;
			// Example: a 404 gives "404 " followed by the exception message.
			errorText = String.valueOf(error.getStatusCode()) + " " + error.getMessage();
		}

		// Subclasses override this hook; it runs after all fields are set.
		onRequestError(e, response, errorText);
	}


	@Override
	public void onFinish() {
		if (useLog)
			Log.i(TAG, "onFinish()");

		// Set for both success and failure, so callers check hasFailure() as well.
		isFinished = true;
	}


	@Override
	public void onStart() {
		if (useLog)
			Log.i(TAG, "onStart()");
	}


	@Override
	public void onSuccess(String result) {
		if (useLog) {
			Log.i(TAG, "onSuccess('" + result + "')");
		}

		this.result = result;
	}

}
