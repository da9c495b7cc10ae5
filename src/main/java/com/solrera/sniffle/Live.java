/*
 * Streams live capture records from a server over one TCP connection and shows them in a
 * full-screen landscape list. onCreate reads the server address from preferences, builds the list
 * adapter over cLiveData through ViewClasses, and then starts the CLive task. The task sends an
 * encrypted "L" request and then loops: it waits for a fixed-size encrypted record, decrypts it,
 * cuts it into 36 named text fields and hands the map to the main thread, which appends it to
 * cLiveData. The UI handlers and the task share the static volatile flag bBreakout; setting it
 * makes the task send a stop request and end.
 */
package com.solrera.sniffle;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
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

public class Live extends ListActivity
{

    /**
     * Static so that UpdateList can reach it without an instance; it is assigned in the
     * ViewClasses constructor, so UpdateList needs onCreate to have got that far first.
     */
    static FollowAdapter adapter;
    ViewClasses vb;
    String cHeader;
    ListView listview;
    /**
     * One map per received record, indexed by the task's counter i; capacity is 5*1024 = 5120, and
     * the task stops when i reaches 5119, so indexes 0 to 5118 are the only ones written.
     */
    HashMap<String,String>[] hmRecords = new HashMap[5*1024];
    /**
     * Backing list shown by the adapter; it is appended to only by the Runnable posted to the main
     * looper, so the adapter sees every change on the UI thread.
     */
    ArrayList<HashMap<String, String>> cLiveData = new ArrayList<HashMap<String, String>>();
    /**
     * Static so the background task can read the server address that onCreate loaded from
     * preferences.
     */
    static String sIPAddress;
    static String sDeviceID;
    /**
     * Filled by the task from the Wi-Fi connection info and written at offset 38 of every request
     * it sends.
     */
    static String sLocalIPAddress;

    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);  // full screen, sticky immersive
        Log.v("NVN","Live::OnCreate");

        // A missing IPAddress preference yields the default "", which ends the activity before any
        // adapter, socket or task is created.
        SharedPreferences sp = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sp.getString("IPAddress", "");
        if ("".equals(sIPAddress))
        {
            Utilities.MakeAToast
                    ("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....",this);
            finish();
            return;
        }
        // ANDROID_ID identifies this device to the server; its bytes are written at offset 0 of
        // every request.
        sDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TextView vw = (TextView) findViewById(R.id.textView3);
        cHeader = "Live Capture";
        vw.setText(cHeader);
        // Built for its constructor's side effects: it creates the adapter over cLiveData and
        // installs it, which has to happen before the task posts its first record.
        vb = new ViewClasses(this);
        // Reset because the flag is static and can still be true from an earlier capture in the
        // same process; left true, the new task would take the stop branch at its first wait.
        bBreakout = false;
        new CLive().execute();  // Go and Stream Data
    }

    /**
     * Refreshes the list through the static adapter; like any adapter notification it belongs on
     * the UI thread, and it needs onCreate to have created the adapter.
     */
    public static void UpdateList()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Click handler for the stop control: it only raises the shared flag, and the background task
     * notices it in its wait loop, sends the stop request and closes the socket.
     */
    public void Breakout(View v)
    {
        bBreakout = true;
        Utilities.MakeAToast("Sniffle has stopped live capture",this);
    }

    @Override
    public void onBackPressed()
    {
       // By default super.onBackPressed finishes the activity; the flag is then raised so the
       // still-running task also stops, and the toast and extra finish happen only when capture
       // had not already been stopped.
       super.onBackPressed();
        if  (bBreakout == false)
        {
            bBreakout = true;            // Stop Streaming Data if Back Pressed
            Utilities.MakeAToast("Sniffle has stopped live capture",this);
            finish();
        }
    }

    /**
     * A ListView subclass whose constructor wires the enclosing activity's list: it stores the
     * activity's list view, creates a FollowAdapter over cLiveData and installs it as the list
     * adapter.
     */
    public class ViewClasses extends ListView
    {
        Handler hHandler = new Handler();
        public ViewClasses(Context context)
        {
            super(context);
            listview = getListView();
            adapter = new FollowAdapter(context,cLiveData);
            setListAdapter(adapter);
            setSelection(1);
        }

    }

    /**
     * Static and volatile so that a write on the UI thread is seen by the worker's busy-wait loops
     * without locking; true means capture should stop.
     */
    static volatile boolean bBreakout = false;

    /**
     * Background task that owns the socket for one live session; doInBackground runs the whole
     * request, receive and stop exchange, and onPostExecute reports a failure.
     */
    class CLive extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Count of records received and the next free index in hmRecords; the posted Runnable also
         * reads it, which is why it is only incremented after that Runnable has run.
         */
        int i = 0;
        Date dt;
        Socket sock;
        long lPacketLength;
        int nPort = 12155;
        String cKey = "CHANGE_ME_16_KEY";   // encryption key
        /**
         * Each buffer is 5*1024 = 5120 bytes, which is larger than both the 162-byte request and
         * the 1568-byte record; achEncryptedData and achClearData are later replaced by the arrays
         * that encrypt and decrypt return.
         */
        byte[] achEncryptedData = new byte[1024*5];
        byte[] achDecryptedData = new byte[1024*5];
        byte[] achClearData = new byte[1024*5];
        /**
         * Width in bytes of each of the 30 grid fields (R1C1 to R10C3) taken from a decrypted
         * record.
         */
        int COLUMNWIDTH = 32;
        int nPosition = COLUMNWIDTH;
        String sString = "";
        /**
         * Handshake flag between this thread and the main thread: set before a record is posted
         * and cleared by the posted Runnable, volatile so the spin loop sees the change.
         */
        volatile boolean bWaiting = true;

        protected void onCancelled() {
            Log.v("NVN","OnCancelled");
        }

       @Override
        protected void onPreExecute()
        {
            Log.v("NVN","CLive::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CLive::OnProgressUpdate");
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread; doInBackground returns false when a read, decryption or
            // socket step throws, and true after a normal or requested stop.
            Log.v("NVN","CLive::onPostExecute");
            if (!result)
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", Live.this);
        }

        /**
         * Converts the int from WifiInfo.getIpAddress, whose lowest byte is the first octet, into
         * dotted text; for example 0x04030201 yields 1, 2, 3, 4 in that order.
         */
        public String intToIp(int i)
        {
            return ( i & 0xFF)+ "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF);
        }

        protected Boolean doInBackground(Object... args)
        {
            Log.v("NVN","CLive::doInBackground");
            // The local Wi-Fi address is worked out once per session and sent with every request,
            // including the stop requests.
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            sLocalIPAddress = intToIp(ipAddress);

            try
            {
                // Opens a blocking connection to the configured server on port 12155; any failure
                // here falls through to the outer catch and returns false.
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream toServer = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream fromServer = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

                // Request layout by offset: device ID at 0, a one-letter command at 32 ("L" starts
                // live capture), the text "0" at 33 and the local IP at 38.
                Utilities.MoveData(achClearData,0,sDeviceID.getBytes());
                Utilities.MoveData(achClearData,32,"L".getBytes());  // Live
                Utilities.MoveData(achClearData,33,Integer.toString(0).getBytes());
                Utilities.MoveData(achClearData, 38, sLocalIPAddress.getBytes());  // local IP address

                // Only the first 162 bytes of the clear buffer are encrypted and sent as the
                // request; the returned array is sent whole.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                lPacketLength = achEncryptedData.length;
                toServer.write(achEncryptedData, 0, achEncryptedData.length);  // Send Data to Server (Request)
                // The stream is buffered, so without flush the request could sit in memory and the
                // server would never answer.
                toServer.flush();

                // Waiting for Server to Send Data
                for(;;)
                {
                    try
                    {
                        fromServer.available();
                        // Spins without sleeping until one full record of 1024+512+32 = 1568 bytes
                        // is buffered, checking the stop flag on every pass so a stop works even
                        // when no data arrives.
                        while (fromServer.available() < (1024 + 512+32))    // Wait for data
                        {
                            // Stop waiting if a breakout was requested
                            if (bBreakout)
                                break;
                        }

                        // Stop path: sends a "b" request in the same layout, spins for 5000 ms,
                        // then leaves the receive loop so the finally block closes the socket and
                        // the task returns true.
                        if (bBreakout)
                        {
                            // Kill server thread
                            Log.v("NVN", "Breakout Live");

                            Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                            Utilities.MoveData(achClearData, 32, "b".getBytes());
                            Utilities.MoveData(achClearData, 33, Integer.toString(0).getBytes());
                            Utilities.MoveData(achClearData, 38, sLocalIPAddress.getBytes());
                            achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                            lPacketLength = achEncryptedData.length;
                            toServer.write(achEncryptedData, 0, achEncryptedData.length);  // Send Data to Server (Request)
                            toServer.flush();
                            dt = new Date();
                            long lTimer = dt.getTime();
                            // Deadline is now plus 5000 ms; the loop below polls the clock until
                            // it passes.
                            lTimer = lTimer + 5000;
                            for(;;)
                            {
                                dt = new Date();
                                if (lTimer < dt.getTime())
                                    break;
                            }
                            Log.v("NVN", "Breakout End Timer");
                            Log.v("NVN", "Breakout Of End Timer");
                            break;
                        }

                        // Start Collecting and decrypting
                        Utilities.ZeroMemory(achDecryptedData);
                        Utilities.ZeroMemory(achClearData);
                        fromServer.available();
                        // Reads one record of 1568 bytes into the buffer that is then decrypted.
                        fromServer.read(achDecryptedData, 0, 1024 + 512+32);  // get 1 report record

                        try
                        {
                            // Decryption failure ends the session with false, which makes
                            // onPostExecute show the error toast.
                            achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData, 1024 + 512+32);  // decrypt
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return false;
                    }

                    // Fill Array
                    nPosition = COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, 0, COLUMNWIDTH);
                    hmRecords[i] = new HashMap<String, String>();  // make a new hash map
                    hmRecords[i].put("R1C1", sString);  // put string into the hash map
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R2C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R3C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R4C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R5C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R6C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R7C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R8C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R9C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R10C1", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;

                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R1C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R2C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R3C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R4C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R5C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R6C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R7C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R8C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R9C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R10C2", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;

                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R1C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R2C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R3C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R4C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R5C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R6C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R7C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R8C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R9C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;
                    sString = Utilities.ByteToString(achClearData, nPosition, COLUMNWIDTH);
                    hmRecords[i].put("R10C3", sString);  // put string into the hash map
                    nPosition += COLUMNWIDTH;

                    // For R11 - R16
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R11", sString);  // put string into the hash map
                    nPosition += 100;
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R12", sString);
                    nPosition += 100;
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R13", sString);
                    nPosition += 100;
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R14", sString);
                    nPosition += 100;
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R15", sString);
                    nPosition += 100;
                    sString = Utilities.ByteToString(achClearData, nPosition, 100);
                    hmRecords[i].put("R16", sString);

                    // Update List
                    bWaiting = true;
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The Runnable reads i when it runs, not when it is posted, so the
                            // spin loop below must keep i unchanged until this line has executed.
                            cLiveData.add(hmRecords[i]);
                            adapter.notifyDataSetChanged();
                            Log.v("NVN", "CLive: Update Adapter");
                            bWaiting = false;
                        }
                    });

                    // Busy-waits until the Runnable clears bWaiting; only then is i advanced, so
                    // the next record cannot overwrite the index the Runnable is reading.
                    while (bWaiting)
                    {
                        if (bWaiting == false)
                            Log.v("NVN", "bWaiting is now false");
                    }

                    i++;
                    // Stops at 5*1024-1 = 5119 records so hmRecords is never indexed past its end;
                    // it sends a "B" request in the request layout and then leaves the loop.
                    if (i == (5*1024-1))
                    {
                        Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                        Utilities.MoveData(achClearData, 32, "B".getBytes());
                        Utilities.MoveData(achClearData, 33, Integer.toString(0).getBytes());
                        Utilities.MoveData(achClearData, 38, sLocalIPAddress.getBytes());
                        achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                        lPacketLength = achEncryptedData.length;
                        toServer.write(achEncryptedData, 0, achEncryptedData.length);  // Send Data to Server (Request)
                        toServer.flush();
                        // Leaves the shared flag false after this automatic stop, so the back
                        // handler still treats capture as running.
                        bBreakout = false;
                        break;
                    }
                }  // for
            }
            catch (Exception e)
            {
                // Catches any failure not handled inside the loop, such as a failed connection or
                // write, and reports it as false.
                Log.v("NVN", "Error" + e.getMessage());
                return false;
            }
            finally
            {
                // Runs on every exit path, including the returns inside the loop, so the socket is
                // closed whether the session ends normally or with an error.
                Utilities.CloseSocket(sock);
            }
            return true;
        }
    }


}
