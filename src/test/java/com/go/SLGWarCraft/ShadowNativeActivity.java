/*
 * Host part for Robolectric: NativeActivity.onCreate casts the class loader to BaseDexClassLoader to
 * load Unity's native library, which the JVM can't do. Here it runs only Activity.onCreate.
 */
package com.go.SLGWarCraft;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity nativeActivity;

    /**
     * Takes the place of NativeActivity.onCreate for every NativeActivity under this shadow, so
     * the activity still gets Activity's base setup without NativeActivity's own body.
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
