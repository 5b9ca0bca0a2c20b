package com.cysavio.primum.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's NativeActivity start-up under Robolectric: the real onCreate casts the
 * class loader to BaseDexClassLoader and loads the native code, which cannot happen here. This
 * shadow runs Activity's own onCreate instead, in the manifest's orientation as on a device; the
 * native core is the stubs/native library.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @org.robolectric.annotation.RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        ActivityReflector activity = reflector(ActivityReflector.class, realNativeActivity);
        // the system starts an activity in its manifest orientation; Robolectric leaves it unspecified
        setRequestedOrientation(activity.getActivityInfo().screenOrientation);
        activity.onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);

        @Accessor("mActivityInfo")
        ActivityInfo getActivityInfo();
    }
}
