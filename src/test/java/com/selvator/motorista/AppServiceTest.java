/*
 * Checks the location foreground service under Robolectric against a local HTTP server that
 * records each form post it receives. Setup grants fine location and saves the escala and start
 * values through their managers. It then creates the service, points its API at the server and
 * sends the start command. Tests feed GPS fixes through the shadow LocationManager and run them on
 * the service's own looper. They read private fields by reflection and poll with waitFor, which
 * also drains the main looper.
 */
package com.selvator.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import tripapi.TripApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    /**
     * Records every posted position; a fresh one per test, stopped in stopServer.
     */
    private TripApiServer server;
    private AppService service;
    private ServiceController<AppService> controller;

    @Before
    public void startService() throws Exception {
        server = new TripApiServer();
        // Granted before the service starts, since the tests expect it to hold a location listener
        // once started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new EscalaManager(RuntimeEnvironment.getApplication()).SaveEscala("12");
        new StartManager(RuntimeEnvironment.getApplication()).SaveStart("34");
        controller = Robolectric.buildService(AppService.class).create();
        service = controller.get();
        // The address is replaced after create but before startCommand, so it is in place before
        // the start command runs.
        service.API = server.url();
        controller.startCommand(0, 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a GPS fix stamped with the current wall time and elapsed-realtime nanos.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Polls every 20 ms until done holds or millis pass, idling the main looper each round. It
     * returns silently on timeout, so callers must assert afterwards; other test classes reuse it.
     */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void positionIsPostedInTheBackgroundOncePerTick() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        // The service's own looper, whose queue must be idled by hand for simulated fixes to be
        // handled.
        ShadowLooper serviceLooper = shadowOf((Looper) ReflectionHelpers.getField(service, "serviceLooper"));
        serviceLooper.idle();

        // A fix taken while the app is marked open must not reach the server: only one position is
        // asserted below, the later one.
        MainActivity.APP_ABERTO = true;
        locations.simulateLocation(at(-10.0, -20.0));
        serviceLooper.idle();
        // Moves the shadow clock one second forward between the two fixes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        MainActivity.APP_ABERTO = false;
        locations.simulateLocation(at(-23.5, -46.6));
        waitFor(() -> !server.positions().isEmpty(), 10000);

        List<Map<String, String>> positions = server.positions();
        assertEquals(1, positions.size());
        assertEquals("12", positions.get(0).get("id_escala"));
        assertEquals("34", positions.get(0).get("start_escala"));
        assertEquals("-23.5", positions.get(0).get("lat"));
        assertEquals("-46.6", positions.get(0).get("lng"));
        assertEquals("3.1.0", positions.get(0).get("versao_app"));

        // the post closes the gate until the next tick of the 5 s timer
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(service, "pode_salvar"), 10000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        locations.simulateLocation(at(-23.6, -46.7));
        serviceLooper.idle();
        // Waits only 1.5 s for a second post; the count must still be 1.
        waitFor(() -> server.positions().size() > 1, 1500);
        assertEquals(1, server.positions().size());
    }

    @Test
    public void aFurtherStartKeepsOneListenerAndStopReleasesIt() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        Looper looper = ReflectionHelpers.getField(service, "serviceLooper");
        // A second start with startId 2 must not add a listener: the count stays 1.
        controller.startCommand(0, 2);
        shadowOf(looper).idle();
        assertEquals(1, locations.getLocationUpdateListeners().size());

        controller.destroy();
        // Destroying the service must end its looper thread, joined for up to 5 s.
        looper.getThread().join(5000);
        assertFalse(looper.getThread().isAlive());
        assertEquals(0, locations.getLocationUpdateListeners().size());
        Timer timer = ReflectionHelpers.getField(service, "timer");
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows
        // destroy cancelled the service's timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void notificationOnChannelSevenOpensTheApp() {
        // The notification passed to startForeground when the service started in setup.
        Notification notification = shadowOf(service).getLastForegroundNotification();

        assertEquals("7", notification.getChannelId());
        assertEquals("Rota Motorista", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void apiIsTheLocalOneOnlyWhenLocal() {
        // getAPI returns API by default and API_LOCAL only once islocal is set.
        APIManager api = new APIManager();
        assertEquals(api.API, api.getAPI());

        api.islocal = true;
        assertEquals(api.API_LOCAL, api.getAPI());
    }
}
