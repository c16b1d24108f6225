// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (sharing needs Facebook's servers and an app id): follows the
// host activity's lifecycle; lastCall names the last lifecycle call it received.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

    public String lastCall;

    public UiLifecycleHelper(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
        lastCall = "onCreate";
    }

    public void onSaveInstanceState(Bundle outState) {
        lastCall = "onSaveInstanceState";
    }

    public void onResume() {
        lastCall = "onResume";
    }

    public void onPause() {
        lastCall = "onPause";
    }

    public void onStop() {
        lastCall = "onStop";
    }

    public void onDestroy() {
        lastCall = "onDestroy";
    }
}
