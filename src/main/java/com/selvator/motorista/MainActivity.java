/*
 * Shows the web interface in a WebView loaded from a bundled page and exposes native functions to
 * it as the JavaScript object Android. Through that bridge the page reads the launch token and the
 * GPS and network status, stores the escala and start ids in SharedPreferences, and starts or
 * stops AppService, which reads those ids for its uploads. The static APP_ABERTO flag, kept by
 * onResume and onPause, tells AppService whether this screen is in front. The static
 * javascript_executar field is a one-slot mailbox: setJSExecute fills it, and a 3-second timer
 * runs its script in the page and empties it.
 */
package com.selvator.motorista;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Every entry must be granted before StartSegundoPlano or onRequestPermissionsResult starts
     * the tracking service.
     */
    private static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};

    public WebView view_main;

    /**
     * Stays empty until a VIEW intent with a data URI arrives; the page reads it through
     * ReturnToken.
     */
    public String LOCAL_TOKEN = "";

    public static Boolean APP_ABERTO = false;

    /**
     * Holds one script only, so two setJSExecute calls within one 3-second tick leave just the
     * second to run.
     */
    public static String javascript_executar = "";

    private Intent intent_app;

    private Timer timer;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!hasPermissions(MainActivity.this, RUNTIME_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, RUNTIME_PERMISSIONS, REQUEST_CODE_ASK_PERMISSIONS);
        }

        view_main = findViewById(R.id.WVContent);

        Window window = this.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(this.getResources().getColor(R.color.purple_200));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view_main.setWebViewClient(new WebViewClient() {
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });

        view_main.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }

            // Grant geolocation access to the page
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows the origin without storing the decision, so each later prompt is answered
                // the same way here.
                callback.invoke(origin, true, false);
            }


        });
        view_main.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL. For example, an https link is
            // handed to an external viewer and the page stays on index.html, while a file: URL
            // returns false and loads here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Http link - open it up in the browser
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // https link - open it up in the browser
                else if (url != null && url.startsWith("https://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Otherwise let the WebView load it
                return false;
            }
        });

        WebSettings settings = view_main.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath("/data/data/databases/");
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page scripts reach the annotated methods of WebAppInterface as window.Android, for
        // example Android.GpsAtivo().
        view_main.addJavascriptInterface(new WebAppInterface(this), "Android");
        settings.setDefaultTextEncodingName("utf-8");
        view_main.loadUrl("file:///android_asset/index.html");


        // Run any pending script every 3 seconds
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's thread; executeJavascipt posts the script over to the
                // WebView's thread.
                if(!javascript_executar.equals(""))
                {
                    executeJavascipt(javascript_executar);
                    // Cleared after posting, so the same script is not run again at the next tick.
                    javascript_executar = "";
                }
            }
        };

        timer.scheduleAtFixedRate(task, 0 , 3000);

        // Takes the token from the launch intent; onNewIntent covers intents delivered to an
        // existing instance.
        handleIntent(getIntent());

    }

    @Override
    protected void onPause() {
        super.onPause();

        // AppService reads this through getAberto; false lets its location uploads go ahead.
        APP_ABERTO = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        APP_ABERTO = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the script timer, whose task would otherwise keep calling into this destroyed
        // activity's WebView.
        timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A trip started before the permissions were given starts once they are
        if (intent_app != null && hasPermissions(MainActivity.this, RUNTIME_PERMISSIONS)) {
            startService(intent_app);
        }
    }







    /**
     * Returns false at the first permission not granted; a null or empty list counts as granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @SuppressLint("MissingPermission")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public boolean check_gps()
    {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider counts; network-based location being on does not make this true.
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            return false;
        }

        return true;
    }

    public void abrir_configuracoes_gps()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public static Boolean getAberto()
    {
        return APP_ABERTO;
    }

    /**
     * Methods exposed to the page's JavaScript as "Android"
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public String ReturnToken()
        {
            // Returns "" when the activity was not opened through a VIEW intent with data.
            return LOCAL_TOKEN;
        }

        @JavascriptInterface
        public String GpsAtivo()
        {

            return (check_gps() ? "true" : "false");
        }

        @JavascriptInterface
        public String IsOnline()
        {
            return (isOnline() ? "true" : "false");
        }

        @JavascriptInterface
        public void AbrirConfiguracoesGps()
        {
            abrir_configuracoes_gps();
        }

        @JavascriptInterface
        public void StartForegound()
        {
            StartSegundoPlano();
        }

        @JavascriptInterface
        public void StopForegound()
        {
            StopSegundoPlano();
        }

        @JavascriptInterface
        public void SetEscala(String escala)
        {
            // Stored in the "escala" preferences file, where AppService reads it on each location
            // fix.
            EscalaManager escala_manager = new EscalaManager(getApplicationContext());

            escala_manager.SaveEscala(escala);
        }

        @JavascriptInterface
        public void SetStart(String start)
        {
            StartManager start_manager = new StartManager(getApplicationContext());

            start_manager.SaveStart(start);
        }

        @JavascriptInterface
        public String GetVersion()
        {
            return BuildConfig.VERSION_NAME;
        }

    }


    public void executeJavascipt(String script) {

        // WebView calls must run on the WebView's own thread, so the script is posted there.
        // Wrapping it in a function lets it use return and keeps its var declarations local; for
        // example, "return 2;" logs "2".
        view_main.post(() -> {
            view_main.evaluateJavascript(
                    "(function() { " + script + " })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d("LogName", s);
                        }
                    });
        });
    }

    /**
     * Can be called from any class, and the script then waits up to 3 seconds for the next timer
     * tick.
     */
    public static void setJSExecute(String script)
    {
        javascript_executar = script;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // A VIEW URI ending in /login/abc123 sets the token to "abc123"; any other intent leaves
        // the token unchanged.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            LOCAL_TOKEN = data.getLastPathSegment();
        }
    }

    private void StartSegundoPlano()
    {
        // Starting a service that is already running calls its onStartCommand again, which
        // replaces its GPS listener.
        intent_app = new Intent(this, AppService.class);

        if (!hasPermissions(MainActivity.this, RUNTIME_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, RUNTIME_PERMISSIONS, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            startService(intent_app);
        }
    }

    private void StopSegundoPlano()
    {
        final Intent i = new Intent(this, AppService.class);
        // Ends AppService, whose onDestroy stops its timer and GPS updates; it has no effect if
        // the service is not running.
        stopService(i);
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

}
