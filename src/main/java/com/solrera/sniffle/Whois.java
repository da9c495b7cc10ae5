/*
 * Requests whois results for the address in WhoisSetup.sWhoisIPAddress from the configured server
 * and lists each returned line. onCreate loads the server address from shared preferences, builds
 * the header, binds the adapter through ViewClasses and starts CGetWhois. The task sends one
 * AES-encrypted request over a socket on port 12155, then reads fixed 528-byte encrypted replies
 * until one begins with "Last Record". Each reply line is handed to the main thread, which appends
 * it to cWhoisData and refreshes the adapter while the worker waits.
 */
package com.solrera.sniffle;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Whois extends ListActivity {


    public static String sIPAddress = "";
    public static String sWhois = "";
    String cHeader;
    static WhoisAdapter adapter;
    ListView listview;
    /**
     * Holds the record maps; the task stops once recordIndex reaches 1023, so slot 1023 is never
     * filled.
     */
    HashMap<String, String>[] hmRecords = new HashMap[1024];
    /**
     * Backing list shared with the adapter; only the main-thread Runnable posted from
     * doInBackground adds to it.
     */
    ArrayList<HashMap<String, String>> cWhoisData = new ArrayList<>();
    public static String sDeviceID ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whois);
        //  lock to landscape
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sharedPref.getString("IPAddress", "");
        // Without a stored server address there is nowhere to connect, so the activity closes
        // before the task starts, and the return keeps the rest of onCreate from running.
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....",this);
            finish();
            return;
        }
        // Android ID of the device, copied into the first bytes of every request.
        Whois.sDeviceID = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        TextView vw  = (TextView)findViewById(R.id.textView3);
        cHeader = "Whois ";
        cHeader += WhoisSetup.sWhoisIPAddress;
        vw.setText(cHeader);

        // The constructor alone wires the adapter to the activity's list, so the object is not
        // kept; it must run before the task posts records that call adapter.notifyDataSetChanged.
        new ViewClasses(this);
        new CGetWhois().execute();

    }
    public class ViewClasses extends ListView {

        Handler hHandler = new Handler();


        public ViewClasses(Context context){
            super(context);
            Whois.this.listview = Whois.this.getListView();
            Whois.adapter = new WhoisAdapter(context,cWhoisData);
            Whois.this.setListAdapter(Whois.adapter);
            setSelection(1);
        }
    }
    /**
     * Runs the request off the main thread. The result is true after the terminator record or 1023
     * records, and false on timeout, decryption failure or I/O failure.
     */
    class CGetWhois extends AsyncTask<Object, String, Boolean> {
        Socket sock;
        long lPacketLength;
        Date dt;
        int recordIndex = 0;
        int nPort=12155;
        /**
         * The same key bytes go to both encrypt and decrypt, so the server must use this key for
         * both directions.
         */
        String cKey="AES_KEY_16_BYTES";
        /**
         * These are 5120-byte scratch buffers; achEncryptedData and achClearData are replaced by
         * the arrays that encrypt and decrypt return.
         */
        byte[] achEncryptedData = new byte[5120];
        byte[] achDecryptedData = new byte[5120];
        byte[] achClearData = new byte[5120];
        /**
         * Set by the worker before posting and cleared by the main thread; volatile so the
         * worker's spin loop sees the change.
         */
        volatile boolean bWaiting = true;




        @Override
        protected void onCancelled() {
            Log.v("NVN", "OnCancelled");
        }

        @Override
        protected void onPreExecute() {
            Log.v("NVN", "CGetWhois::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CGetWhois::OnProgressUpdate");
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.v("NVN", "CGetWhois::onPostExecute");
            // success is false on a reply timeout, on any exception, or when decryption fails.
            if (!success)
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", Whois.this);
        }
        @Override
        protected Boolean doInBackground(Object... params) {
            Log.v("NVN", "CGetWhois::doInBackground");

            try {

                sock = new Socket(sIPAddress, nPort);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

                // Request layout in the clear buffer: device ID from offset 0, command "W" at 32,
                // the digit 0 at 33, and the whois address from 38; bytes not written stay zero.
                Utilities.MoveData(achClearData,0,sDeviceID.getBytes());
                Utilities.MoveData(achClearData,32,"W".getBytes());
                Utilities.MoveData(achClearData,33,Integer.toString(0).getBytes());
                Utilities.MoveData(achClearData,38,WhoisSetup.sWhoisIPAddress.getBytes());
                // Only the first 162 bytes of the clear buffer are encrypted and sent.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(),achClearData, 162);
                lPacketLength = achEncryptedData.length; // get length of packet
                out.write(achEncryptedData, 0, achEncryptedData.length); // send the request
                out.flush();

                // Each pass handles one reply; the loop ends on the terminator line, on the record
                // cap, or on any failure return.
                do {
                    try {
                        dt = new Date();
                        // Each reply gets its own 30000 ms deadline, counted from when its wait
                        // starts.
                        long lTimer = dt.getTime()+30000;
                        in.available();
                        // Polls until at least 528 bytes, one whole encrypted reply, are
                        // available; past the deadline it returns false without reading.
                        while (in.available() < 528)
                        {
                            dt = new Date();
                            if (lTimer < dt.getTime())
                            {
                                return false;
                            }
                        }
                        // zero memory
                        Utilities.ZeroMemory(achDecryptedData);
                        Utilities.ZeroMemory(achClearData);
                        in.available();
                        in.read(achDecryptedData,0,528);
                        try
                        {
                            // The 528 decrypted bytes become the clear reply; up to its first 512
                            // bytes are read as the line below.
                            achClearData = Utilities.decrypt(cKey.getBytes(),achDecryptedData,528);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            return false;

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // The terminator is recognised from the first 50 bytes and is not added to the
                    // list.
                    if (Utilities.ByteToString(achClearData,0,50).startsWith("Last Record"))
                    {
                        break;
                    }
                    // ByteToString stops at the first zero byte and returns a single space for an
                    // empty line.
                    String sLine = Utilities.ByteToString(achClearData, 0, 512);
                    hmRecords[recordIndex] = new HashMap<>();
                    hmRecords[recordIndex].put("who", sLine);

                    bWaiting = true;
                    // cWhoisData and the adapter are touched only on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cWhoisData.add(hmRecords[recordIndex]);
                            adapter.notifyDataSetChanged();
                            bWaiting = false;
                        }
                    });
                    // wait until the UI thread has added the record
                    while (bWaiting) {
                        if (!bWaiting) {
                            Log.v("NVN", "bWaiting is now false");
                        }
                    }
                    // recordIndex is advanced only after the main thread has added the record,
                    // because the Runnable reads recordIndex when it runs, not when it is posted.
                    recordIndex++;
                    // Caps the list at 1023 records, indices 0 to 1022, and then ends as a
                    // success.
                    if (recordIndex == 1023) {
                        break;
                    }

                } while (true);

            } catch (Exception ex) {
                return false;
            } finally {
                // Closes the socket on every exit path, including the early returns inside the
                // loop; CloseSocket skips a null socket.
                Utilities.CloseSocket(sock);
            }
            return true;
        }


    }
}
