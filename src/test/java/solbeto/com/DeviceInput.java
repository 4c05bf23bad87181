package solbeto.com;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.FutureTask;

/**
 * The device's input system: events the app injects (Instrumentation.sendPointerSync, from a
 * worker thread) reach the window on top on the main thread, as they do on a phone. Robolectric's
 * own input manager drops them.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class DeviceInput extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) throws Exception {
        // The injecting thread waits until the main thread has dispatched the event and gets its
        // result. Called on the main thread, get() would wait on a task that thread can no longer
        // run.
        FutureTask<Boolean> dispatch = new FutureTask<>(() -> ShadowUiAutomation.injectInputEvent(event));
        new Handler(Looper.getMainLooper()).post(dispatch);
        return dispatch.get();
    }
}
