package de.ralmevia.bluespot.wifi.entities;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A non-2xx answer of the server. The body carries the error code ({"Error":"PASSWORD_INCORRECT"}),
 * which getBody returns so that callers can switch on it.
 */
public class FaultResponse implements ResponseInterface {

    private final int code;
    private final String body;

    /**
     * message is not kept. The status code is stored as int and returned as a string.
     */
    public FaultResponse(int code, String body, String message) {
        this.code = code;
        this.body = readErrorCode(body);
    }

    /**
     * Takes the error code out of a ServerError body; a body of another shape is kept as it is.
     */
    private static String readErrorCode(String body) {
        try {
            ServerError serverError = new Gson().fromJson(body, ServerError.class);
            // Gson gives null for an empty body. A JSON object without "Error" gives a null code,
            // so both keep the raw body.
            if (serverError != null && serverError.getError() != null) {
                return serverError.getError();
            }
        } catch (JsonParseException e) {
            // not a ServerError
        }
        // A body that is not a ServerError, such as plain text, is returned unchanged.
        return body;
    }

    @Override
    public String getCode() {
        return String.valueOf(code);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean isFault() {
        return true;
    }

    @Override
    public Error getError() {
        return null;
    }
}
