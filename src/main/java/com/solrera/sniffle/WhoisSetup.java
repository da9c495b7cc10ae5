/*
 * Lets the user enter the address to look up, stores it in shared preferences under "WhoisIP" and
 * opens Whois with it. onCreate checks that a server address is stored, then fills the text field
 * from the saved value. Pressing Enter saves the field, hides the keyboard and starts Whois. Whois
 * reads the static sWhoisIPAddress directly, so that field must be set before the launch.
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

public class WhoisSetup extends AppCompatActivity {
    SetupFollowActivity.CFollowToFile cFollowToFile;
    boolean bFollowing = false;
    static String sIPAddress;
    /**
     * Read by Whois for its header and its request; set from preferences in onCreate and from the
     * field on Enter.
     */
    static String sWhoisIPAddress;
    static String sDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whois_setup);
        getSupportActionBar().hide();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sharedPref.getString("IPAddress", "");
        // An empty server address means Whois could not connect, so the user is pointed back to
        // setup.
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....",this);
            finish();
        }
        // Empty on the first run, which leaves the field blank.
        sWhoisIPAddress = sharedPref.getString("WhoisIP", "");

        final EditText txtWhoisIPAddress = (EditText) findViewById(R.id.editText);
        txtWhoisIPAddress.setText(sWhoisIPAddress);

        WhoisSetup.sDeviceID = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        txtWhoisIPAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // grab ip address
                    sWhoisIPAddress = ((EditText)v.findViewById(R.id.editText)).getText().toString();
                    // commit writes synchronously, so the saved value is in place before Whois
                    // starts.
                    SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("WhoisIP", sWhoisIPAddress);
                    editor.commit();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard only when it is taking input; the focused view supplies
                    // the window token.
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(WhoisSetup.this, Whois.class);
                    startActivity(intent);

                    // Consumes Enter so the view does not also handle it; other keys return false
                    // and reach the field normally.
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();

        // The fullscreen flag set in onCreate is applied again each time the activity returns to
        // the foreground.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
