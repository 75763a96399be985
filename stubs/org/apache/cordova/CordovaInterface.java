// Stand-in for Apache Cordova, the plug-in's host, which can't run here: what the host gives a
// plug-in, here only its activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    /**
     * Cordova's interface has more methods. This one has a single method, so a lambda can
     * implement it.
     */
    Activity getActivity();
}
