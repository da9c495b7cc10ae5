/*
 * Main menu screen: it loads the native library when the class is first used, shows its layout
 * full screen with the action bar hidden, and opens a different activity from each click handler.
 */
package com.solrera.sniffle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    // Used to load the 'native-lib' library on application startup.
    static
    {
        // Runs once when the class loads, so the library is loaded before stringFromJNI can be
        // called.
        System.loadLibrary("native-lib");
    }

    public static  String sIPAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    protected void onResume()
    {
        super.onResume();
        // Full screen is requested again each time the activity returns to the foreground, not
        // only in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    /**
     * Each On* handler takes the clicked View, the signature a layout click handler needs, and
     * starts one screen; OnLive opens the capture setup screen rather than Live itself.
     */
    public void OnSettings(View v) 
    {
       startActivity(new Intent(MainActivity.this, Setup.class));
    }
    public void OnListReports(View v)
    {
        startActivity(new Intent(MainActivity.this, ListReports.class));
    }

    public void OnSetupFollow(View v)
    {
        startActivity(new Intent(MainActivity.this, SetupFollowActivity.class));
    }

    public void OnSetupTrace(View v)
    {
        startActivity(new Intent(MainActivity.this, TraceRtSetup.class));
    }

    public void OnSetupWhois(View v)
    {
        startActivity(new Intent(MainActivity.this, WhoisSetup.class));
    }

    public void OnLive(View v)
    {
        startActivity(new Intent(MainActivity.this, SetupLiveCapture.class));
    }

    public void OnKill(View v)
    {
        startActivity(new Intent(MainActivity.this, SetKillList.class));
    }

    public void OnEcho(View v)
    {
        startActivity(new Intent(MainActivity.this, SetEchoList.class));
    }

    public void OnPing(View v)
    {
        startActivity(new Intent(MainActivity.this, SetupPing.class));
    }

    public void OnTraffic(View v)
    {
        startActivity(new Intent(MainActivity.this, Traffic.class));
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
}
