// Stand-in for the Cordova Android framework: what a plugin reaches of its host activity.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {
    Activity getActivity();

    Context getContext();
}
