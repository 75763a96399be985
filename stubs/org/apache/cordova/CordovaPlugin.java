// Stand-in for Apache Cordova, the plug-in's host, which can't run here: the base class of a
// plug-in, with only what SewooPrinter uses.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /** Handed in by the host before any action is run. */
    public CordovaInterface cordova;

    /** Runs an action of the web page; false when the plug-in does not know it. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Called by the host when the activity, and with it the plug-in, goes away. */
    public void onDestroy() {
    }
}
