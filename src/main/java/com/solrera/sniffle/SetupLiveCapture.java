/*
 * Toggles a server-side live capture to file; a second button opens the Live screen. onCreate
 * loads the server address and the persisted "streaming" flag and sets the button icon from that
 * flag. OnLiveToFile flips the flag and the icon, works out the phone's Wi-Fi address, then runs
 * CGoLive, which sends one encrypted request carrying that address. If the send fails,
 * onPostExecute restores the flag and the icon.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;

public class SetupLiveCapture extends AppCompatActivity {
    /**
     * Server host from the "IPAddress" preference; the task connects to it.
     */
    static String sIPAddress;
    static String sFollowIPAddress;
    boolean bStreaming;
    static String sDeviceID;
    /**
     * Dotted form of this device's Wi-Fi address. It is set in OnLiveToFile just before the task
     * starts and placed in the request at offset 38.
     */
    String sLocalIPAddress;

    /**
     * Last live-capture task, kept so the next toggle cancels it before starting another.
     */
    CGoLive cGoLive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_live_capture);
        bStreaming = false;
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
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", this);
            this.finish();
        }

        // The stored flag decides the icon: filecancel while a stream is active, file otherwise.
        bStreaming = sp.getBoolean("streaming", false);
        ImageButton i = (ImageButton) findViewById(R.id.imageButton5);
        if (bStreaming)
            i.setImageResource(R.drawable.filecancel);
        else
            i.setImageResource(R.drawable.file);

        // Lets store the device id
        sDeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    /**
     * Opens the Live activity only; no request is sent from here.
     */
    public void OnLiveToScreen (View view) {
        Log.v("NVN", "OnLiveToScreen");
        Intent myIntent = new Intent(SetupLiveCapture.this, Live.class);
        SetupLiveCapture.this.startActivity(myIntent);
    }
    /**
     * Builds a dotted address from an int whose lowest byte is the first part; for example,
     * 0x0100A8C0 gives 192.168.0.1.
     */
    public String intToIp(int i) {

        // Each shift-and-mask pulls out one byte, and the mask also drops sign bits, so a negative
        // int still gives parts from 0 to 255.
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }
    public void OnLiveToFile (View view) {
        boolean bStart = true;
        SharedPreferences sp = getSharedPreferences("Sniffle", 0);
        SharedPreferences.Editor ed1 = sp.edit();

        // Set up Image
        boolean bWasStreaming = sp.getBoolean("streaming", false);
        ImageButton i = (ImageButton) findViewById(R.id.imageButton5);
        if (bWasStreaming) {
            i.setImageResource(R.drawable.file);
            bStart = false;
            Utilities.MakeAToast("Sniffle, live stream is cancelled ", this);
        } else {
            i.setImageResource(R.drawable.filecancel);
            bStart = true;
        }
        // The flag flips here, before the request is sent; a request that fails flips it back.
        ed1.putBoolean("streaming", bStart);
        ed1.commit();

        // Get local IPAddress
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The address is read at click time, so the request carries the current Wi-Fi address.
        int nIPAddress = wifiManager.getConnectionInfo().getIpAddress();
        sLocalIPAddress = intToIp(nIPAddress);

        // Process command here
        if (cGoLive != null) {
            cGoLive.cancel(true);
            while (cGoLive.isCancelled() != true) {
                ;
            }
            cGoLive = null;
        }
        cGoLive = new CGoLive(bStart);
        cGoLive.execute();
    }

    /*
               #################################################
               #----   SAVE LIVE CAPTURE TO FILE     ----------#
               #################################################
       */
    class CGoLive extends AsyncTask<Object, String, Boolean> {
        /**
         * Connection opened in doInBackground and closed in its finally block.
         */
        Socket sock;
        int i = 0;
        int nPort = 12155;
        String cKey = "CHANGE_ME_KEY_16";
        byte[] achEncryptedData = new byte[5120];
        byte[] achDecryptedData = new byte[5120];
        /**
         * Request before encryption: the device ID at 0, the request letter at 32, the "0" count
         * at 33 and the local address from 38.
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

        public CGoLive(boolean bS){
            bStart = bS;
        }
        @Override
        protected void onCancelled() {
            Log.v("NVN", "OnCancelled");
        }

        @Override
        protected void onPreExecute() {
            Log.v("NVN", "CGoLive::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CGoLive::OnProgressUpdate");
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.v("NVN", "CGoLive::onPostExecute");
            // After a failed send, the flag goes back to !bStart and the icon is set to match; for
            // example, a failed start stores false and shows file.
            if (!result) {
                getSharedPreferences("Sniffle", 0).edit().putBoolean("streaming", !bStart).commit();
                ((ImageButton) findViewById(R.id.imageButton5)).setImageResource(bStart ? R.drawable.file : R.drawable.filecancel);
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", SetupLiveCapture.this);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            Log.v("NVN", "CGoLive::doInBackground");
            try {
                // Connects to port 12155 on the configured server; a failure to connect or write
                // ends in the catch and returns false.
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream ostream = new DataOutputStream(
                        new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream istream = new DataInputStream(
                        new BufferedInputStream(sock.getInputStream()));

                Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                // "l" requests a live capture and "b" ends it.
                if (bStart)
                    sRequest = "l";
                else
                    sRequest = "b";
                Utilities.MoveData(achClearData, 32, sRequest.getBytes());

                String sCount = Integer.toString(0);
                Utilities.MoveData(achClearData, 33, sCount.getBytes());
                // Unlike the follow request, the address sent here is this phone's own, not one
                // typed by the user.
                Utilities.MoveData(achClearData, 38, sLocalIPAddress.getBytes());
                // Encrypts with the bytes of the key string; the written length is taken from the
                // returned array.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                lPacketLength = achEncryptedData.length;
                ostream.write(achEncryptedData, 0, achEncryptedData.length);
                ostream.flush();
            } catch (Exception e) {
                Log.v("NVN", e.getMessage().toString());
                e.printStackTrace();
                return false;
            } finally {
                // Closes the socket on both paths before the result is delivered.
                Utilities.CloseSocket(sock);
            }
            return true;
        }
    }
}
