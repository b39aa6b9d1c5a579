package com.selvator.motorista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Alone in its class: surefire gives each class its own JVM, so no other test's MainActivity timer
// can take the static script first.
@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {

    @Test
    public void scriptRunsOnceInThePageWithinTheTimer() throws Exception {
        // a screen that is gone, as on rotation, leaves the script to the next one
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        MainActivity.setJSExecute("mostrar('token', 'x');");
        Thread.sleep(3500);
        assertEquals("mostrar('token', 'x');", MainActivity.javascript_executar);

        MainActivity activity = MainActivityTest.launch();
        AppServiceTest.waitFor(() -> MainActivity.javascript_executar.isEmpty(), 4000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", MainActivity.javascript_executar);
        assertEquals("(function() { mostrar('token', 'x'); })();",
                shadowOf(activity.view_main).getLastEvaluatedJavascript());
    }
}
