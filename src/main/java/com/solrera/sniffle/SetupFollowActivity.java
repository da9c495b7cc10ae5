/*
 * Lets the user enter an address to follow, then either open the on-screen follow view or toggle a
 * server-side follow-to-file request. onCreate loads the server address, the last follow address
 * and the persisted "following" flag from the "Sniffle" preferences, and picks the button icon
 * from that flag. OnFile flips the flag and the icon first, then runs CFollowToFile on a
 * background thread, which sends one encrypted start or stop request to the server. If the send
 * fails, onPostExecute flips the flag and the icon back. The static fields are written on the UI
 * thread and read by the task.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;

public class SetupFollowActivity extends AppCompatActivity {
    /**
     * Server host read from the "IPAddress" preference; the task connects to it.
     */
    static String sIPAddress;
    /**
     * Address to follow. It is refreshed from the text box on Enter, in OnScreen and in OnFile,
     * and is written into the request at offset 38.
     */
    static String sFollowIPAddress;
    boolean bFollowing;
    static String sDeviceID;

    /**
     * Most recent follow-to-file task, kept so that a new toggle or the back key can cancel it
     * first.
     */
    CFollowToFile cFollowToFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_follow);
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
        // An empty preference means no server has been set; finish() is requested, but the rest of
        // onCreate still runs.
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", this);
            this.finish();
        }

        sFollowIPAddress = sp.getString("FollowIP", "");
        EditText cET = (EditText) findViewById(R.id.editText);
        cET.setText(sFollowIPAddress);

        // The stored flag survives between launches, so the icon shows filecancel while a follow
        // is active and file when none is.
        bFollowing = sp.getBoolean("following", false);
        ImageButton i = (ImageButton) findViewById(R.id.imageButton5);
        if (bFollowing)
            i.setImageResource(R.drawable.filecancel);
        else
            i.setImageResource(R.drawable.file);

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
                    // view is the EditText this listener is attached to, so this reads the typed
                    // text; saving it here means OnScreen and the next launch see the same
                    // address.
                    sFollowIPAddress = cET.getText().toString();
                    SharedPreferences.Editor ed1 = getSharedPreferences("Sniffle", MODE_PRIVATE).edit();
                    ed1.putString("FollowIP", sFollowIPAddress);
                    ed1.commit();

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is hidden only when it is taking input; returning true
                    // marks the Enter key-down as handled.
                    if (imm.isAcceptingText())
                        imm.hideSoftInputFromWindow(SetupFollowActivity.this.getCurrentFocus()
                                .getWindowToken(), 0);

                    return true;
                }
                // Any other key, or the Enter key-up, is left to the EditText's default handling.
                return false;
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is set again on every resume, not only in onCreate, so it still holds when
        // the user comes back to this screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    /**
     * Saves the typed address to the FollowIP preference and the static field, then opens the
     * Follow activity; nothing is sent to the server here.
     */
    public void OnScreen (View view) {
        // retrieve Destination ipaddress
        EditText cET = (EditText) findViewById(R.id.editText);
        sFollowIPAddress = cET.getText().toString();

        // lets store it
        SharedPreferences.Editor ed2 = getSharedPreferences("Sniffle", MODE_PRIVATE).edit();
        ed2.putString("FollowIP", sFollowIPAddress);
        ed2.commit();
        Intent myIntent = new Intent(SetupFollowActivity.this, Follow.class);
        SetupFollowActivity.this.startActivity(myIntent);
    }
    /**
     * Toggles following to a file. A stored flag of true means a stop is sent and false means a
     * start; for example, flag false gives bStart true, icon filecancel, preference true and an
     * "S" request.
     */
    public void OnFile (View view) {
        // retrieve Destination ipaddress
        EditText cET = (EditText) findViewById(R.id.editText);
        sFollowIPAddress = cET.getText().toString();

        SharedPreferences sp = getSharedPreferences("Sniffle", 0);
        SharedPreferences.Editor ed1 = sp.edit();

        ed1.putString("FollowIP", sFollowIPAddress);
        // Set up Image
        boolean bStart = true;
        // The preference, not the bFollowing field, decides the direction, so the toggle stays
        // correct after the screen has been recreated.
        boolean bWasFollowing = sp.getBoolean("following", false);
        ImageButton i = (ImageButton) findViewById(R.id.imageButton5);
        if (bWasFollowing) {
            i.setImageResource(R.drawable.file);
            bStart = false;
            Utilities.MakeAToast("Sniffle has stopped following " + sFollowIPAddress, this);
        } else {
            i.setImageResource(R.drawable.filecancel);
            bStart = true;
        }
        // The flag flips here, before the request is sent; a request that fails flips it back.
        ed1.putBoolean("following", bStart);
        ed1.commit();

        // Process command here
        if (cFollowToFile != null) {
            cFollowToFile.cancel(true);
            while (cFollowToFile.isCancelled() != true) {
                ;
            }
            cFollowToFile = null;
        }
        // bStart is fixed at construction, so the task sends the direction chosen by this click
        // even if the flag changes later.
        cFollowToFile = new CFollowToFile(bStart);
        cFollowToFile.execute();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; the pending task is then cancelled, and the activity
        // finished, only when one exists.
        super.onBackPressed();
        // Process command here
        if (cFollowToFile != null) {
            cFollowToFile.cancel(true);
            while (cFollowToFile.isCancelled() != true) {
                ;
            }
            cFollowToFile = null;
            this.finish();
        }
    }
    /**
     * Background task that opens one connection to port 12155 on the server, writes one encrypted
     * request and closes the connection; it reads no reply.
     */
    class CFollowToFile extends AsyncTask<Object, String, Boolean> {
        Socket sock;
        int i = 0;
        int nPort = 12155;
        String cKey = "CHANGE_ME_KEY_16";
        byte[] achEncryptedData = new byte[5120];
        byte[] achDecryptedData = new byte[5120];
        /**
         * Request layout before encryption: the device ID from offset 0, the request letter at 32,
         * the count at 33 and the target address from 38.
         */
        byte[] achClearData = new byte[5120];

        int COLUMNWIDTH = 32;
        int nPosition = COLUMNWIDTH;

        String sString = "";
        Date dt;
        long lPacketLength;
        boolean bWaiting = true;
        boolean bStart = false;
        String sRequest = "";

        public CFollowToFile(boolean bS){
            bStart = bS;
        }
        @Override
        protected void onCancelled() {
            Log.v("NVN", "OnCancelled");
        }

        @Override
        protected void onPreExecute() {
            Log.v("NVN", "CFollowToFile::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CFollowToFile::OnProgressUpdate");
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.v("NVN", "CFollowToFile::onPostExecute");
            // A false result means the send threw. The flag is set back to its value before the
            // click and the icon is restored; for example, a failed start (bStart true) stores
            // false and shows file again.
            if (!result) {
                getSharedPreferences("Sniffle", 0).edit().putBoolean("following", !bStart).commit();
                ((ImageButton) findViewById(R.id.imageButton5)).setImageResource(bStart ? R.drawable.file : R.drawable.filecancel);
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", SetupFollowActivity.this);
            }
        }

            @Override
        protected Boolean doInBackground(Object... params) {

            Log.v("NVN", "CFollowToFile::doInBackground");
            try {
                // Any failure from here on, whether in connect, write or the string conversions,
                // lands in the catch and yields false.
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream ostream = new DataOutputStream(
                        new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream istream = new DataInputStream(
                        new BufferedInputStream(sock.getInputStream()));

                Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                // "S" asks to start following and "B" asks to stop.
                if (bStart)
                    sRequest = "S";
                else
                    sRequest = "B";
                Utilities.MoveData(achClearData, 32, sRequest.getBytes());

                // The count field is always the text "0".
                String sCount = Integer.toString(0);
                Utilities.MoveData(achClearData, 33, sCount.getBytes());
                Utilities.MoveData(achClearData, 38, sFollowIPAddress.getBytes());
                // The bytes of the key string are the cipher key; achEncryptedData is replaced by
                // the returned array, so the bytes written are exactly what encrypt returned.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                lPacketLength = achEncryptedData.length;
                ostream.write(achEncryptedData, 0, achEncryptedData.length);
                ostream.flush();
            } catch (Exception e) {
                Log.v("NVN", e.getMessage().toString());
                e.printStackTrace();
                return false;
            } finally {
                // Runs on success and on failure alike, so the socket is closed before the result
                // reaches onPostExecute.
                Utilities.CloseSocket(sock);
            }
            // True only means the request was written and flushed; the server's handling is not
            // confirmed.
            return true;
        }
    }
}
