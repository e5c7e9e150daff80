// Stand-in for Crashlytics' Crashlytics kit: nothing is reported; it is only handed to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {}
}
