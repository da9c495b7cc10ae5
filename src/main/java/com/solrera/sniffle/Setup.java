/*
 * Lets the user enter the server address and saves it under "IPAddress" in the shared preferences.
 * On opening, the field shows the saved value. Pressing Enter saves the typed text as is, with no
 * check, hides the keyboard and closes the screen.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Screen where the user types the Sniffle server's address; Enter stores it under "IPAddress",
 * where every other screen reads it. The one screen that opens without a server address.
 */
public class Setup extends AppCompatActivity {
    /**
     * Static and written only here; it mirrors what was last saved.
     */
    static String sIPAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        getSupportActionBar().hide();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sharedPref.getString("IPAddress", "");
        final EditText txtIPAddress = (EditText) findViewById(R.id.editText);
        txtIPAddress.setText(sIPAddress);

        txtIPAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // grab the server's ip address
                    sIPAddress = ((EditText) v.findViewById(R.id.editText)).getText().toString();
                    // Written with commit(), which returns only after the write, so a screen
                    // opened next reads the new address.
                    SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("IPAddress", sIPAddress);
                    editor.commit();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    // Closing returns to the screen that opened Setup; an empty entry is stored
                    // too, which makes SetKillList close on opening.
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
