/*
 * Checks the listener registry of LifecycleActivity in two passes. The first pass registers the
 * same listener twice and removes it after start. The second pass keeps one listener through a
 * full create, start, stop and destroy cycle. Each callback appends its name to calls, so a single
 * list shows both the order and the number of calls.
 */
package com.peltelix.fingerlock.Activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleActivityTest {
    private final List<String> calls = new ArrayList<String>();

    private final LifecycleActivity.LifecycleListener listener = new LifecycleActivity.LifecycleListener() {
        @Override
        public void onActivityCreate(LifecycleActivity activity) {
            calls.add("create");
        }

        @Override
        public void onActivityDestroy(LifecycleActivity activity) {
            calls.add("destroy");
        }

        @Override
        public void onActivityStart(LifecycleActivity activity) {
            calls.add("start");
        }

        @Override
        public void onActivityStop(LifecycleActivity activity) {
            calls.add("stop");
        }
    };

    @Test
    public void listenerGetsEachCallbackOnceInOrderAndNoneAfterRemoval() {
        ActivityController<LifecycleActivity> controller = Robolectric.buildActivity(LifecycleActivity.class);
        controller.get().addListener(listener);
        // Registering the same instance again must not double the callbacks; the single "create"
        // in the expected list depends on it.
        controller.get().addListener(listener);
        controller.create().start();
        // The listener is removed between start and stop, so the stop and destroy callbacks that
        // follow must not be recorded.
        controller.get().removeListener(listener);
        controller.stop().destroy();
        assertEquals(Arrays.asList("create", "start"), calls);

        calls.clear();
        // A fresh controller is needed because the first activity has already been destroyed.
        controller = Robolectric.buildActivity(LifecycleActivity.class);
        controller.get().addListener(listener);
        controller.create().start().stop().destroy();
        assertEquals(Arrays.asList("create", "start", "stop", "destroy"), calls);
    }
}
