// Stand-in for Apache Cordova, the plug-in's host, which can't run here: one result of an action,
// as the plug-in hands it to the web page.
package org.apache.cordova;

public class PluginResult {

    /**
     * Three statuses only. Cordova's enum has more, such as JSON_EXCEPTION.
     */
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** True keeps the page's callback for later results of the same call. */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    @Override
    public String toString() {
        return status + (message == null ? "" : " " + message) + (keepCallback ? " (callback kept)" : "");
    }
}
