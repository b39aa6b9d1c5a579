/*
 * Streams GPS fixes to the server from a foreground service while MainActivity is not in front.
 * Each start command is handed to a HandlerThread that registers a GPS listener, and that
 * listener's callbacks then run on the same thread. A fix is posted with the stored escala and
 * start ids only if the pode_salvar gate is open. A Timer thread reopens the gate every 5 seconds,
 * and each upload closes it. onDestroy stops the timer, removes the listener and ends the thread.
 */
package com.selvator.motorista;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.koushikdutta.ion.Ion;

import java.util.Timer;
import java.util.TimerTask;

public class AppService extends Service {
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private LocationManager locman;
    private LocationListener activeListener;
    private Timer timer;
    /**
     * Used both as the notification channel id and, parsed to the int 7, as the foreground
     * notification id.
     */
    private final static String CHANNEL_DEFAULT_IMPORTANCE = "7";

    /**
     * Upload gate shared by the Timer thread, which sets it, and the handler thread, which clears
     * it when it sends a fix.
     */
    private Boolean pode_salvar = true;

    APIManager am = new APIManager();
    /**
     * Captured once at construction, so a later am.setAPI call would not change this field.
     */
    public String API = am.getAPI();



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Moves the work off the main thread, because the handler runs handleMessage on the
        // service's HandlerThread.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);
        // If the process is killed, the system recreates the service and calls this again, which
        // registers the listener anew.
        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Send locations only while the app is not in the foreground
            LocationListener locListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {

                    // MainActivity sets this flag in onResume and clears it in onPause, so fixes
                    // are dropped while its screen is showing.
                    if(!MainActivity.getAberto())
                    {
                        HandlerLocal(location);
                    }

                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

            };


            locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // A further start replaces the listener of the one before
            if (activeListener != null) {
                locman.removeUpdates(activeListener);
            }
            activeListener = locListener;
            // Asks for fixes at most every 100 ms with no distance threshold; with no Looper
            // given, callbacks run on this handler thread.
            locman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locListener);
        }

    }

    /**
     * Reads the fix and the two ids saved through MainActivity's bridge, then posts them as form
     * fields to salvar-location if the gate is open.
     */
    private  void HandlerLocal(Location location)
    {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double accuracy = location.getAccuracy();
        double altitude = location.getAltitude();
        double altitudeAccuracy = location.getVerticalAccuracyMeters();
        double speed = location.getSpeed();

        EscalaManager escala_manager = new EscalaManager(getApplicationContext());
        StartManager start_manager = new StartManager(getApplicationContext());

        // Both ids are empty strings until the page saves them, and are sent that way.
        String escala = escala_manager.GetEscala();

        String start = start_manager.GetStart();


        // With fixes every 100 ms, the first fix after a timer tick is sent and the other 49 or so
        // are dropped until the next tick.
        if(pode_salvar == true)
        {
            // Cleared before the request starts, so only the timer reopens the gate, whatever the
            // request's outcome.
            pode_salvar = false;

            Ion.with(getApplicationContext())
                    .load(API + "salvar-location")
                    .setBodyParameter("id_escala",  escala)
                    .setBodyParameter("start_escala", start)
                    .setBodyParameter("lat", String.valueOf(lat))
                    .setBodyParameter("lng", String.valueOf(lng))
                    .setBodyParameter("accuracy", String.valueOf(accuracy))
                    .setBodyParameter("altitude", String.valueOf(altitude))
                    .setBodyParameter("altitudeAccuracy", String.valueOf(altitudeAccuracy))
                    .setBodyParameter("heading", String.valueOf(0))
                    .setBodyParameter("speed", String.valueOf(speed))
                    .setBodyParameter("carregando", "?")
                    .setBodyParameter("nivel", "?")
                    .setBodyParameter("versao_app", "3.1.0")
                    .asString()
                    .setCallback((e, result) -> {
                    });

        }

    }

    @Override
    public void onCreate() {

        HandlerThread thread = new HandlerThread("ServiceStartArguments", 7);
        thread.start();



        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);


        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel and a notification on it.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_DEFAULT_IMPORTANCE, "Viagem em execução", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_DEFAULT_IMPORTANCE)
                .setContentTitle("Rota Motorista")
                .setContentText("Você tem uma viagem em execução")
                .setSmallIcon(R.drawable.icon_motorista)
                .setContentIntent(pendingIntent)
                .setTicker("Você tem uma viagem em execução");

        Notification notification = builder.build();

        int notifId = Integer.parseInt(CHANNEL_DEFAULT_IMPORTANCE);
        startForeground(notifId, notification);


        // Allow a new location upload every 5 seconds
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                pode_salvar = true;
            }
        };
        // Fires at once and then every 5000 ms, so the first fix after creation can be sent
        // immediately.
        timer.scheduleAtFixedRate(timerTask, 0 ,5000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        timer.cancel();

        // Drop the GPS listener on the service's thread, then let the thread end
        serviceHandler.post(() -> {
            if (activeListener != null) {
                locman.removeUpdates(activeListener);
            }
        });
        // quitSafely still handles messages already due, so the removal posted just above runs
        // before the thread ends.
        serviceLooper.quitSafely();
    }
}
