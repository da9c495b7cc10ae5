/*
 * Lets the user enter a ping target, stores it under the "ping" preference and opens the Ping
 * screen when Enter is pressed. onCreate fills the text box from that preference and needs a
 * server address in "IPAddress"; if that is empty, it shows a toast and asks to finish. The static
 * fields hold the server address, the target and the device ID.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SetupPing extends AppCompatActivity {
    static String sIPAddress;
    /**
     * Ping target, loaded from the preference and replaced with the typed text on Enter.
     */
    static String sPing;
    boolean bFollowing;
    static String sDeviceID;

    SetupFollowActivity.CFollowToFile cFollowToFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_ping);

        bFollowing = false;
        // Hide the action bar
        getSupportActionBar().hide();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

/*
                                                            ###########################################
                                                            #---------- RETRIEVE SHARED STRINGS ------#
                                                            ###########################################
*/
        SharedPreferences sp = getSharedPreferences("Sniffle", 0);

        sIPAddress = sp.getString("IPAddress", "");
        // finish() is requested when the server address is empty, but the rest of onCreate still
        // sets up the text box and the listener.
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", this);
            this.finish();
        }

        sPing = sp.getString("ping", "");
        EditText cET = (EditText) findViewById(R.id.editText);
        cET.setText(sPing);

        // Lets store the device id
        sDeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

  /*
                                                    ###########################################
                                                    #---------- SETUP LISTENER FOR EDITTEXT --#
                                                    ###########################################
    */
        cET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // If the event is a key-down event on the "enter" button
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Grab EditText Data
                    EditText cET = (EditText) view.findViewById(R.id.editText);
                    // The listener is attached to this EditText, so view is the field itself and
                    // its text is the new target.
                    sPing = cET.getText().toString();
                    SharedPreferences.Editor ed1 = getSharedPreferences("Sniffle", MODE_PRIVATE).edit();
                    ed1.putString("ping", sPing);
                    // commit writes synchronously, so the preference holds the new target before
                    // the Ping screen is started below.
                    ed1.commit();

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText())
                        imm.hideSoftInputFromWindow(SetupPing.this.getCurrentFocus()
                                .getWindowToken(), 0);

                    // Ping is opened only after the target has been saved and the keyboard hidden.
                    Intent myIntent = new Intent(SetupPing.this, Ping.class);
                    SetupPing.this.startActivity(myIntent);

                    return true;
                }
                // Other keys, and the Enter key-up, pass through to the EditText.
                return false;
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is applied again whenever the screen comes back to the front.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
