package com.selvator.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Uses the package's launcher intent, so the activity gets the same intent as from the home
     * screen. setup runs create, start and resume; other test classes reuse it.
     */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvator.motorista");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity) {
        // The object the activity registered with addJavascriptInterface under the name "Android".
        return (MainActivity.WebAppInterface) shadowOf(activity.view_main).getJavascriptInterface("Android");
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launcherOpensThePageInTheWebView() throws Exception {
        MainActivity activity = launch();

        WebView webView = activity.findViewById(R.id.WVContent);
        assertNotNull(webView);
        // Launch must set the status bar colour, keep the screen on and ask for fine location.
        assertEquals(activity.getResources().getColor(R.color.purple_200), activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The page is the bundled asset, with JavaScript and DOM storage on, which the page needs
        // to call the bridge.
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge(activity));

        try (InputStream page = activity.getAssets().open("index.html")) {
            // The page calls the bridge method by its exact spelling StartForegound, so renaming
            // the Java method breaks the page.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Android.StartForegound()"));
        }
    }

    @Test
    public void showToastShowsTheTextLong() {
        bridge(launch()).showToast("Viagem iniciada");

        assertEquals("Viagem iniciada", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void gpsStateFollowsTheProviderAndSettingsOpen() {
        MainActivity activity = launch();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Bridge answers are the strings "true" and "false", not booleans, and follow the GPS
        // provider's enabled flag.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("false", bridge(activity).GpsAtivo());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("true", bridge(activity).GpsAtivo());

        bridge(activity).AbrirConfiguracoesGps();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        MainActivity activity = launch();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The Robolectric default has an active network, so the first answer is "true"; clearing
        // it gives "false".
        assertEquals("true", bridge(activity).IsOnline());
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals("false", bridge(activity).IsOnline());
    }

    @Test
    public void escalaAndStartAreSavedForTheService() {
        MainActivity activity = launch();

        // Written through the same managers the service reads, as AppServiceTest's setup does.
        bridge(activity).SetEscala("12");
        bridge(activity).SetStart("34");

        assertEquals("12", new EscalaManager(activity).GetEscala());
        assertEquals("34", new StartManager(activity).GetStart());
    }

    @Test
    public void tripStartsAndStopsTheService() {
        MainActivity activity = launch();
        ComponentName service = new ComponentName(activity, AppService.class);

        // first run: the trip waits for the permissions it asks for
        bridge(activity).StartForegound();
        // Nothing may start before the permissions are answered.
        assertNull(shadowOf(activity).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // An int array left at zero means every permission is granted, since PERMISSION_GRANTED is
        // 0; request code 1 is the one the activity handles.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // Once granted, the activity starts AppService itself.
        assertEquals(service, shadowOf(activity).getNextStartedService().getComponent());

        bridge(activity).StopForegound();
        assertEquals(service, shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test
    public void linkGivesTheSessionToken() {
        Intent first = link("motorista://login/ABC");
        // Setting the package makes the resolution use this app's own filter for the motorista
        // scheme.
        first.setPackage("com.selvator.motorista");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(first, 0).activityInfo.name);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("ABC", bridge(controller.get()).ReturnToken());

        // A link arriving while the activity is open replaces the token.
        controller.newIntent(link("motorista://login/XYZ"));
        assertEquals("XYZ", bridge(controller.get()).ReturnToken());

        // A plain launch carries no link and yields an empty string, not null.
        assertEquals("", bridge(launch()).ReturnToken());
    }

    @Test
    public void versionIsTheManifestVersionName() throws Exception {
        MainActivity activity = launch();

        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                bridge(activity).GetVersion());
        // Also pinned to a fixed value, so a manifest version change must update this line.
        assertEquals("1.0.5", bridge(activity).GetVersion());
    }

    @Test
    public void webLinksOpenInTheBrowserAndOthersStay() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.view_main).getWebViewClient();
        // Drops activities started during launch, so the checks below see only those caused by the
        // URL calls.
        shadowOf(activity).clearNextStartedActivities();

        // http and https URLs return true and leave the WebView to an ACTION_VIEW intent for the
        // browser.
        assertTrue(client.shouldOverrideUrlLoading(activity.view_main, "http://example.com/a"));
        assertEquals(Uri.parse("http://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.view_main, "https://example.com/b"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/b"), browser.getData());

        // Other schemes such as the local asset return false, so the WebView loads them itself and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.view_main, "file:///android_asset/index.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pagePermissionsAreGranted() {
        MainActivity activity = launch();
        // One-element arrays act as mutable holders the anonymous callbacks can write into.
        final String[] granted = new String[1];
        final boolean[] allowed = new boolean[2];

        shadowOf(activity.view_main).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                        allowed[1] = retain;
                    }
                });
        assertTrue(allowed[0]);
        // Location is allowed for this request only; retain is false, so it is not remembered.
        assertFalse(allowed[1]);

        shadowOf(activity.view_main).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("file://");
            }

            @Override
            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources[0];
            }

            @Override
            public void deny() {
            }
        });
        // The request is granted with its own resources, here video capture.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }

    @Test
    public void backKeepsTheAppOpen() {
        MainActivity activity = launch();

        // Back must not close the activity.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
    }
}
