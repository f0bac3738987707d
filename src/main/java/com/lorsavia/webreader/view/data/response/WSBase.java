package com.lorsavia.webreader.view.data.response;

/**
 * Base of every web-service payload. The handler parses {"<PayloadSimpleClassName>":{...}} into the
 * payload class; on a failure it builds one itself with status "1" (the handler's ERROR) and the error text.
 *
 * The payload beans keep private fields named like their JSON properties; Jackson writes a field whose
 * getter it sees, so beans have setters only where the app itself sets a value.
 */
public class WSBase {

    /** "success" when the service accepted the request */
    private String status;
    /** service or error message */
    private String message;

    public WSBase() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
