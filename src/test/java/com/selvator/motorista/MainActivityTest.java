package com.selvator.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvator.motorista");
        return launch(intent);
    }

    @Test
    public void launcherOpensThePageInTheWebView() throws Exception {
        MainActivity activity = launch();

        WebView webView = activity.findViewById(R.id.WVContent);
        assertNotNull(webView);
        assertEquals(activity.getResources().getColor(R.color.purple_200), activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Android.StartForegound()"));
        }
    }
}
