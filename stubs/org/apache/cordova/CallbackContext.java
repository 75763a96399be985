// Stand-in for Apache Cordova, the plug-in's host, which can't run here: the way back to the web
// page's callbacks. It keeps each result in order where Cordova would hand it to the page.
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

public class CallbackContext {

    private final List<PluginResult> results = new ArrayList<PluginResult>();

    /**
     * Keeps every result. Cordova sends none after a result that did not keep the callback.
     */
    public synchronized void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /** The results sent so far, oldest first. */
    public synchronized List<PluginResult> getResults() {
        return new ArrayList<PluginResult>(results);
    }
}
