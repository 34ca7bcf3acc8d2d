/*
 * Keeps one user's session with the UMC service. It sends activate, deactivate, register and
 * accept-terms requests through UMCRequestHandler, and each request gets its own inner response
 * handler, which parses the JSON answer and passes the outcome to the registered activation or
 * registration listeners. The numeric code in each answer is turned into flags or an exception by
 * parseUMCRequestResult. Each granted activation queues a delayed message on
 * NextActivationHandler, and its arrival calls Activate again, so the session renews every period
 * until an answer is not a grant, another request is sent or destroy is called. The account, the
 * granted flag and the activation time are shared by all these paths.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.misc.ResponseHandler;
import de.ralmevia.bluespot.wifi.misc.SimpleDateTime;
import de.ralmevia.bluespot.wifi.misc.TimeSpan;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UMCConnectionManager {
	private static final boolean useLog = true;

	/**
	 * Logs at info level with the class's simple name as tag; most callers add a method name taken
	 * from the stack.
	 */
	private void Log(String s) {
		Log.i(UMCConnectionManager.class.getSimpleName(), s);
	}

	private static final int MSG_NEXT_ACTIVATION_REQUEST = 0; // message id for initiating the next scheduled
																// request to UMC
	private UMCAccount account;
	/**
	 * Every activation answer clears this first, and only a granted answer sets it again;
	 * revocation also clears it.
	 */
	private boolean lastActivationWasGranted = false;
	/**
	 * Start of the current online period, which calculateOnlineTime measures from; it is set from
	 * outside and cleared on deactivation and revocation.
	 */
	SimpleDateTime activationTime;

	String accountUsername = null;
	String accountPwd = null;
	Context context = null;

	/**
	 * Callbacks walk these lists directly in insertion order, so a listener must not add or remove
	 * listeners from inside a callback; a listener added twice is called twice.
	 */
	ArrayList<ActivationStatusListener> activationStatusListeners = new ArrayList<ActivationStatusListener>();
	ArrayList<RegistrationStatusListener> registrationStatusListeners = new ArrayList<RegistrationStatusListener>();

	/**
	 * 600000 ms. It is read each time a renewal is queued, so a change only takes effect with the
	 * next queued request.
	 */
	private int activationCallPeriodMilliseconds = 10 * 60 * 1000; // every 10 minutes

	/**
	 * Built with Handler's default constructor, so it posts to the Looper of the thread that
	 * creates this manager, and that thread must have one.
	 */
	private NextActivationHandler mNextActivationHandler = new NextActivationHandler();

	public UMCConnectionManager(Context context) {
		this.context = context;
	}

	/**
	 * Only drops a pending renewal; a request already sent still reports to the listeners.
	 */
	public void destroy() {
		mNextActivationHandler.cancel();
	}

	public void addActivationStatusListener(ActivationStatusListener l) {
		activationStatusListeners.add(l);
	}

	public void removeActivationStatusListener(ActivationStatusListener listener) {
		activationStatusListeners.remove(listener);
	}

	public void addRegistrationStatusListener(RegistrationStatusListener l) {
		registrationStatusListeners.add(l);
	}

	public void removeRegistrationStatusListener(RegistrationStatusListener reglistener) {
		registrationStatusListeners.remove(reglistener);
	}

	/**
	 * Loads the stored account on first use and caches it. The requests read the field directly,
	 * so they send nothing until this method or setAccount has filled it.
	 */
	public UMCAccount getAccount() {
		if (account == null) {
			account = WallWifi.getInstance().getPersistentData().getUMCAccount();
		}
		return account;
	}

	/**
	 * Stores the account first and then caches it, so later requests and getAccount see the same
	 * object.
	 */
	public void setAccount(UMCAccount account) {
		WallWifi.getInstance().getPersistentData().setUMCAccount(account);
		this.account = account;
	}

	public int getActivationCallPeriodMilliseconds() {
		return activationCallPeriodMilliseconds;
	}

	public void setActivationCallPeriodMilliseconds(int activationCallPeriodMilliseconds) {
		this.activationCallPeriodMilliseconds = activationCallPeriodMilliseconds;
	}

	public boolean isActivated() {
		return lastActivationWasGranted;
	}

	/**
	 * Cancelling first keeps at most one renewal pending, because a granted answer queues a new
	 * one. With no account nothing is sent and no listener is called.
	 */
	public void Activate() {
		Log("dmbtrace " + getMethodname());
		cancelNextActivationRequest();
		if (this.account != null) {
			RequestParams params = new RequestParams();
			params.put("username", this.account.email);
			params.put("password", this.account.password);

			ResponseHandler responseHandler = new ActivationResponseHandler();
			UMCRequestHandler.umcApiPost("activate", params, responseHandler);
		}
	}

	/**
	 * Clears the online time and turns off autoLogin at once, before the server answers; only the
	 * in-memory account changes, because setAccount is not called.
	 */
	public void DeActivate() {
		Log("dmbtrace " + getMethodname());
		cancelNextActivationRequest();
		this.activationTime = null;
		if (this.account != null) {
			this.account.autoLogin = false;
			RequestParams params = new RequestParams();
			params.put("username", this.account.email);
			params.put("password", this.account.password);

			ResponseHandler responseHandler = new DeActivationResponseHandler();
			UMCRequestHandler.umcApiPost("deactivate", params, responseHandler);
		}
	}

	/**
	 * Also stops renewal, and a successful registration does not restart it; only a later granted
	 * activation does.
	 */
	public void Register() {
		Log("dmbtrace " + getMethodname());
		cancelNextActivationRequest();
		if (this.account != null) {
			RequestParams params = new RequestParams();
			params.put("username", this.account.email);
			params.put("password", this.account.password);
			params.put("firstname", this.account.firstName);
			params.put("lastname", this.account.lastName);

			ResponseHandler responseHandler = new RegistrationResponseHandler();
			UMCRequestHandler.umcApiPost("register", params, responseHandler);
		}
	}

	private void onAcceptTermsRequired() {
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onAcceptTermsRequired();
		}
	}

	/**
	 * Reads the required "ec" code; if the code is missing or the text is not JSON, the response
	 * gets an exception with a fixed text. Code 0 sets nothing. Code 1002 only sets
	 * acceptTermsRequired. Code 1003 sets the access-point flag and URL, and adds an exception
	 * only if "apacturl" is absent.
	 */
	public UMCResponse parseUMCRequestResult(String result) {
		UMCResponse umcResponse = new UMCResponse();
		try {
			JSONObject response = new JSONObject(result);
			int errorcode = response.getInt("ec");// has to be there
			UMCException umcex = new UMCException();
			umcResponse.umcErrorcode = errorcode;
			umcex.errorNum = errorcode;
			umcex.requestResult = result;
			int errortextresourceID = R.string.umc_api_error_code_1;
			switch (errorcode) {
			case 0: // no error
				return umcResponse;
			case 1:
				errortextresourceID = R.string.umc_api_error_code_1;
				break;
			case 2:
				errortextresourceID = R.string.umc_api_error_code_2;
				break;
			case 3:
				errortextresourceID = R.string.umc_api_error_code_3;
				break;
			case 1001:
				errortextresourceID = R.string.umc_api_error_code_1001;
				break;
			case 1002:
				umcResponse.acceptTermsRequired = true;
				return umcResponse;
			case 1003:
				umcResponse.accessPointActivateNeccessary = true;
				try {
					String accessPointURL = response.getString("apacturl");
					umcResponse.accessPointactivateURL = accessPointURL;
				} catch (JSONException e) {
					UMCException umcex1 = new UMCException(e);
					umcex1.errorText = "JSON exception while handling error 1003 (access point activation required).";
					umcResponse.umcException = umcex1;
				}
				return umcResponse;
			case 2001:
				errortextresourceID = R.string.umc_api_error_code_2001;
				break;
			case 2002:
				errortextresourceID = R.string.umc_api_error_code_2002;
				break;
			case 2003:
				errortextresourceID = R.string.umc_api_error_code_2003;
				break;
			// Unlisted codes end here and keep the code-1 text chosen above: ec 42 gives errorNum
			// 42 with that text.
			default:
				break;
			}
			// Reached only for error codes. Listed and unlisted codes alike end with an exception,
			// so hasErrors turns true: ec 2002 gives errorNum 2002 and the text of
			// umc_api_error_code_2002.
			umcex.errorText = (String) context.getResources().getText(errortextresourceID);
			umcResponse.umcException = umcex;
		} catch (JSONException e) {
			UMCException umcex = new UMCException(e);
			umcex.errorText = "JSON exception while handling request result.";
			umcResponse.umcException = umcex;
		}

		return umcResponse;
	}

	private void onAcceptTermsCompleted() {
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onAcceptTermsCompleted();
		}
	}

	private void onActivationExceptionOccured(UMCException e) {
		Log("dmbtrace " + getMethodname() + e.getMessage());
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onActivationExceptionOccured(e);
		}
	}

	/**
	 * Public, so the flag and the online time can also be reset from outside; the deactivation
	 * handler calls it when the answer has no error.
	 */
	public void onActivationRevoked() {
		Log("dmbtrace " + getMethodname());
		lastActivationWasGranted = false;
		this.activationTime = null;
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onActivationRevoked();
		}
	}

	/**
	 * Sets the flag before notifying, so listeners that read isActivated see true, then queues the
	 * next renewal one period ahead.
	 */
	private void onActivationGranted() {
		Log("dmbtrace " + getMethodname());
		lastActivationWasGranted = true;
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onActivationGranted();
		}
		// create a next request to UMC
		enqueueNextActivationRequest();
	}

	private void onActivationRequestFinished() {
		Log("dmbtrace " + getMethodname());
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onActivationRequestFinished();
		}
	}

	private void onActivationRequestStarted() {
		Log("dmbtrace " + getMethodname());
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onActivationRequestStarted();
		}
	}

			
	private void onDeActivationRequestFinished() {
		Log("dmbtrace " + getMethodname());
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onDeActivationRequestFinished();
		}
	}

	private void onDeActivationRequestStarted() {
		Log("dmbtrace " + getMethodname());
		for (ActivationStatusListener l : activationStatusListeners) {
			l.onDeActivationRequestStarted();
		}
	}

	private void onRegistrationRequestStarted() {
		Log("dmbtrace " + getMethodname());
		for (RegistrationStatusListener l : registrationStatusListeners) {
			l.onRegistrationRequestStarted();
		}
	}

	private void onRegistrationRequestFinished() {
		Log("dmbtrace " + getMethodname());
		for (RegistrationStatusListener l : registrationStatusListeners) {
			l.onRegistrationRequestFinished();
		}
	}

	private void onRegistrationExceptionOccured(UMCException exception) {
		Log("dmbtrace " + getMethodname());
		for (RegistrationStatusListener l : registrationStatusListeners) {
			l.onRegistrationExceptionOccured(exception);
		}
	}

	private void onRegistrationCompleted(UMCAccount account) {
		Log("dmbtrace " + getMethodname());
		for (RegistrationStatusListener l : registrationStatusListeners) {
			l.onRegistrationCompleted(account);
		}
	}

	public SimpleDateTime getActivationTime() {
		return activationTime;
	}

	public void setActivationTime(SimpleDateTime activationTime) {
		this.activationTime = activationTime;
	}

	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////// NEXT ActivationRequest
	///////////////////////////////////////////////////////////////////////////////

	class NextActivationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A scheduled message re-runs Activate, which cancels pending messages itself; the next
			// request is queued only when that activation is granted, so a failure or destroy stops
			// renewal.
			renewActivation();
			Log("handleMessage(" + String.valueOf(msg.what) + ")");
		}

		/**
		 * Removes any pending renewal before sending, so at most one is queued and each call
		 * restarts the delay.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(MSG_NEXT_ACTIVATION_REQUEST);
			sendMessageDelayed(obtainMessage(MSG_NEXT_ACTIVATION_REQUEST), delayMillis);
		}

		/**
		 * Only removes queued messages; a message already being handled still runs Activate.
		 */
		public void cancel() {
			this.removeMessages(MSG_NEXT_ACTIVATION_REQUEST);
			Log("canceled next ActivationRequest!");
		}
	}

	private void renewActivation() {
		Activate();
	}

	private void enqueueNextActivationRequest() {
		mNextActivationHandler.sleep(getActivationCallPeriodMilliseconds());
		Log("enqueued next ActivationRequest to trigger in " + getActivationCallPeriodMilliseconds()
				+ " milliseconds!");
	}

	private void cancelNextActivationRequest() {
		mNextActivationHandler.cancel();
	}

	/**
	 * Logs whether a renewal is pending before and after cancelling; removeMessages drops all
	 * queued renewals, so the second check reports false.
	 */
	public void test_cancelAllMessages() {
		Log("has messages: " + String.valueOf(mNextActivationHandler.hasMessages(MSG_NEXT_ACTIVATION_REQUEST)));
		Log("cancelling all Messages ...!");
		cancelNextActivationRequest();
		Log("has messages: " + String.valueOf(mNextActivationHandler.hasMessages(MSG_NEXT_ACTIVATION_REQUEST)));

	}

	/**
	 * The account must be set, because it is read here without a null check. Renewal stops; the
	 * answer reaches the activation listeners as onAcceptTermsCompleted or as an exception, and
	 * activation is not restarted.
	 */
	public void acceptTerms() {
		Log("dmbtrace " + getMethodname());
		cancelNextActivationRequest();

		RequestParams params = new RequestParams();
		params.put("username", this.account.email);
		params.put("password", this.account.password);

		ResponseHandler responseHandler = new AcceptTermsResponseHandler();
		UMCRequestHandler.umcApiPost("acceptagb", params, responseHandler);

	}

	/**
	 * Takes the frame at index 3 of the current thread's stack. The first frames belong to the
	 * runtime's own stack walk, so which method this names depends on how many of them there are.
	 */
	String getMethodname() {
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		return caller.getMethodName();
	}

	/**
	 * Checks the answer in a fixed order: error, terms required, access point. A response that
	 * carries an exception never reaches the grant branch.
	 */
	private class ActivationResponseHandler extends ResponseHandler {
		@Override
		public void onFinish() {
			// Cleared on every answer; only a granted activation sets it again.
			lastActivationWasGranted = false;
			// Listeners hear that the request finished before they get the outcome callback.
			onActivationRequestFinished();
			String result = getResult();
			if (result != null) {
				UMCResponse umcresponse = parseUMCRequestResult(result);
				if (umcresponse.hasErrors()) {
					onActivationExceptionOccured(umcresponse.umcException);
				} else {
					if (umcresponse.acceptTermsIsRequired()) {
						onAcceptTermsRequired();
					} else {
						if (umcresponse.isAccessPointActivateNeccessary()) {
							Log("starting access point activation request: " + umcresponse.accessPointactivateURL);
							// The GET has no response handler and is not awaited; activation is
							// reported as granted right away.
							UMCRequestHandler.get(umcresponse.accessPointactivateURL, null, null);
							onActivationGranted();
						} else {
							onActivationGranted();
						}
					}
				}
			} else {
				// A missing answer counts as a failure: the flag stays false and no renewal is
				// queued.
				onActivationExceptionOccured(new UMCException("Activation Response finished with no result!"));
			}
		}

		@Override
		public void onRequestError(Throwable e, String response, String errorText) {
			// Wraps the transport failure with its text and the raw body for the listeners.
			UMCException umcex = new UMCException(e);
			umcex.errorText = errorText;
			umcex.requestResult = response;
			onActivationExceptionOccured(umcex);
		}

		@Override
		public void onStart() {
			UMCConnectionManager.this.onActivationRequestStarted();
		}

	}

	/**
	 * The answer is evaluated in onSuccess; onFinish only reads the result and drops it.
	 */
	private class AcceptTermsResponseHandler extends ResponseHandler {
		@Override
		public void onFinish() {
			getResult();
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onRequestError(Throwable e, String response, String errorText) {
			UMCException umcex = new UMCException(e);
			umcex.errorText = errorText;
			umcex.requestResult = response;
			onActivationExceptionOccured(umcex);
		}

		@Override
		public void onSuccess(String result) {
			UMCResponse umcresponse = parseUMCRequestResult(result);
			if (umcresponse.hasErrors()) {
				onActivationExceptionOccured(umcresponse.umcException);
			} else {
				onAcceptTermsCompleted();
			}
		}

	}

	/**
	 * A null result triggers neither revocation nor an error. The finished callback still fires,
	 * and here it comes after the outcome, unlike in activation.
	 */
	private class DeActivationResponseHandler extends ResponseHandler {
		@Override
		public void onFinish() {
			String result = getResult();
			if (result != null) {
				UMCResponse umcresponse = parseUMCRequestResult(result);
				if (umcresponse.hasErrors()) {
					onActivationExceptionOccured(umcresponse.umcException);
				} else {
					onActivationRevoked();
				}
			}
			onDeActivationRequestFinished();
		}

		public void onStart() {
			UMCConnectionManager.this.onDeActivationRequestStarted();
		}

		@Override
		public void onRequestError(Throwable e, String response, String errorText) {
			UMCException umcex = new UMCException(e);
			umcex.errorText = errorText;
			umcex.requestResult = response;
			onActivationExceptionOccured(umcex);
		}
	}

	/**
	 * Finished is reported before the outcome, and a null result triggers no further callback. On
	 * success the cached account is passed on, not data parsed from the answer.
	 */
	private class RegistrationResponseHandler extends ResponseHandler {
		@Override
		public void onFinish() {
			onRegistrationRequestFinished();
			String result = getResult();
			if (result != null) {
				UMCResponse umcresponse = parseUMCRequestResult(result);
				if (umcresponse.hasErrors()) {
					onRegistrationExceptionOccured(umcresponse.umcException);
				} else {
					onRegistrationCompleted(UMCConnectionManager.this.account);
				}
			}
		}

		public void onStart() {
			UMCConnectionManager.this.onRegistrationRequestStarted();
		}

		@Override
		public void onRequestError(Throwable e, String response, String errorText) {
			UMCException umcex = new UMCException(e);
			umcex.errorText = errorText;
			umcex.requestResult = response;
			onRegistrationExceptionOccured(umcex);
		}
	}

	/**
	 * Exception implementation to handle occuring exceptions when calling UMC
	 */
	public class UMCException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The server's "ec" code; it stays 0 for transport, JSON and missing-answer failures.
		 */
		public int errorNum;
		/**
		 * Starts empty; the String constructor copies its message here, and the other paths assign
		 * it afterwards.
		 */
		public String errorText = "";
		/**
		 * Raw response body when one is known; it stays null for JSON and missing-answer failures.
		 */
		public String requestResult;

		public UMCException(Throwable e) {
			super(e);
		}

		public UMCException(String string) {
			super(string);
			this.errorText = string;
		}

		public UMCException() {
		}

	}

	/**
	 * Result of parsing one answer. Usually only one outcome applies (exception, terms required or
	 * access-point activation), but code 1003 without a URL sets both the flag and an exception.
	 */
	private class UMCResponse {
		int umcErrorcode;
		boolean accessPointActivateNeccessary = false;
		String accessPointactivateURL = "";
		/**
		 * NULL if no error occurred, else exception information.
		 */
		UMCException umcException;

		boolean acceptTermsRequired = false;

		boolean hasErrors() {
			return (umcException != null);
		}

		boolean acceptTermsIsRequired() {
			return acceptTermsRequired;
		}

		public boolean isAccessPointActivateNeccessary() {
			return accessPointActivateNeccessary;
		}

	}

	/**
	 * Only fills an empty slot, so the first reference date wins and later calls are ignored until
	 * deactivation or revocation clears it.
	 */
	public void setActivationTime(Date refDate) {
		if (this.activationTime == null) {
			SimpleDateTime activationTime = new SimpleDateTime(refDate);
			setActivationTime(activationTime);
		}
	}

	/**
	 * Returns a freshly built TimeSpan when no start is stored, otherwise the span since the
	 * stored start.
	 */
	public TimeSpan calculateOnlineTime() {
		return (this.activationTime == null) ? new TimeSpan() : this.activationTime.getDurationSince();
	}

	/**
	 * For an activation answer, onActivationRequestFinished comes before the outcome callback; for
	 * a deactivation answer, onDeActivationRequestFinished comes after it.
	 */
	public interface ActivationStatusListener {
		/**
		 * will be called when UMC request for account activity has started
		 */
		public void onActivationRequestStarted();

		/**
		 * will be called when UMC request for account activity has finished
		 */
		public void onActivationRequestFinished();

		/**
		 * will be called if the account has been activated by UMC
		 */
		public void onActivationGranted();

		/**
		 * will be called when the activation has been revoked, e.g. after a deactivation request
		 */
		public void onActivationRevoked();

		/**
		 * will be called when an error occurred during UMC activation
		 * 
		 * @param umcException
		 */
		public void onActivationExceptionOccured(UMCException umcException);

		/**
		 * Will be called, when UMC request signals that a user terms accepting is required
		 */
		public void onAcceptTermsRequired();

		/**
		 * Will be called, when UMC request is finished signalling the successful acceptation of user terms
		 */
		public void onAcceptTermsCompleted();

		/**
		 * Will be called, when deactivation request has started
		 */
		public void onDeActivationRequestStarted();

		/**
		 * Will be called, when deactivation request has finished
		 */
		public void onDeActivationRequestFinished();

	}

	/**
	 * Finished and outcome both come from the same answer, finished first; a transport error goes
	 * straight to onRegistrationExceptionOccured.
	 */
	public interface RegistrationStatusListener {
		/**
		 * will be called when UMC request for account registration has started
		 */
		public void onRegistrationRequestStarted();

		/**
		 * will be called when UMC request for account registration has finished
		 */
		public void onRegistrationRequestFinished();

		/**
		 * will be called if an exception occurs
		 * 
		 * @param exception
		 */
		public void onRegistrationExceptionOccured(UMCException exception);

		/**
		 * will be called if the account registration has been successfully completed by UMC
		 * 
		 * @param account
		 *            the account that was registered
		 */
		public void onRegistrationCompleted(UMCAccount account);
	}

}
