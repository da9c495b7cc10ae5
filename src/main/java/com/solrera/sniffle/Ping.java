/*
 * Sends a ping request for the target chosen in SetupPing to the server and lists each line the
 * server streams back. onCreate loads the server address, sets the header to the target, creates
 * the adapter through ViewClasses and then starts CPing. The task sends one encrypted "P" request,
 * then reads fixed-size encrypted records, each within 30 seconds of the previous one, decrypts
 * them and posts each to the main thread as a one-field map. It stops at a record starting with
 * "Last Record", at a timeout or error, or after 1023 records.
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

public class Ping extends ListActivity
{

    /**
     * Static and created in the ViewClasses constructor; it is a TraceRtAdapter shown over
     * cPingData.
     */
    static TraceRtAdapter adapter;
    ListView listview;
    String cHeader;
    /**
     * Capacity 1024; the task stops when i reaches 1023, so indexes 0 to 1022 are the only ones
     * written.
     */
    HashMap<String,String>[] hmRecords = new HashMap[1024];
    ArrayList<HashMap<String, String>> cPingData = new ArrayList<HashMap<String, String>>();
    public static String sIPAddress = "";
    public static String sReportName = "";
    public static String sDeviceID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);  // full screen, sticky immersive
        SharedPreferences sp = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sp.getString("IPAddress", "");
        // A missing IPAddress preference yields the default "", which closes the activity before
        // any adapter or task is created.
        if ("".equals(sIPAddress))
        {
            Utilities.MakeAToast
                    ("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....",this);
            finish();
            return;
        }
        sDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TextView vw = (TextView) findViewById(R.id.textView3);
        cHeader = "Pinging ";
        cHeader += SetupPing.sPing;  // append ping target to header
        // Built for its constructor's side effects: it creates the adapter over cPingData and
        // installs it as the list adapter.
        new Ping.ViewClasses(this);
        vw.setText(cHeader);
        new CPing().execute();  // Make this call LAST to allow listview to be ready
    }

    public class ViewClasses extends ListView
    {
        Handler hHandler = new Handler();
        public ViewClasses(Context context)
        {
            super(context);
            listview = getListView();
            adapter = new TraceRtAdapter(context,cPingData);
            setListAdapter(adapter);
            setSelection(1);
        }
    }

    /**
     * Background task that owns one ping session: it sends the request, receives records until an
     * end marker, a timeout or a limit, and reports failure through onPostExecute.
     */
    class CPing extends AsyncTask<Object, String, Boolean>
    {
        int i = 0;
        Date dt;
        Socket sock;
        long lPacketLength;
        int nPort = 12155;
        String cKey = "CHANGE_ME_16_KEY";   // encryption key
        /**
         * Buffers of 512*10 = 5120 bytes, larger than the 162-byte request and the 528-byte
         * record; encrypt and decrypt replace two of them with their returned arrays.
         */
        byte[] achEncryptedData = new byte[512*10];
        byte[] achDecryptedData = new byte[512*10];
        byte[] achClearData = new byte[512*10];
        /**
         * Set before each record is posted and cleared by the Runnable on the main thread;
         * volatile so the spin loop sees the change.
         */
        volatile boolean bWaiting = true;

        protected void onCancelled() {
            Log.v("NVN","OnCancelled");
        }

        @Override
        protected void onPreExecute()
        {
            Log.v("NVN","CPing::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CPing::OnProgressUpdate");
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.v("NVN","CPing::onPostExecute");
            // Runs on the UI thread; false comes from a timeout, a read or decryption error, or
            // any other exception in doInBackground.
            if (!result)
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", Ping.this);
        }

        protected Boolean doInBackground(Object... args)
        {
            Log.v("NVN","CPing::doInBackground");
            try
            {
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream toServer = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream fromServer = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

                Utilities.MoveData(achClearData,0, sDeviceID.getBytes());
                // Command letter "P" at offset 32 selects ping; the same layout as the other
                // requests puts the device ID at 0 and the text "0" at 33.
                Utilities.MoveData(achClearData,32,"P".getBytes());

                Utilities.MoveData(achClearData,33,Integer.toString(0).getBytes());

                // The ping target from SetupPing is written at offset 38, the place where the live
                // request carries the local IP.
                Utilities.MoveData(achClearData,38,SetupPing.sPing.getBytes());

                // Only the first 162 bytes of the clear buffer are encrypted and sent.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                lPacketLength = achEncryptedData.length;
                toServer.write(achEncryptedData, 0, achEncryptedData.length);  // Send Data to Server (Request)
                toServer.flush();

                // Waiting for Server to Send Data
                for(;;)
                {
                    try
                    {
                        // The deadline is reset for every record, so the 30-second limit applies
                        // to the gap before each record rather than to the whole session; when it
                        // passes, the task returns false.
                        dt = new Date();
                        long lTimer = dt.getTime();
                        lTimer = lTimer + 30000;  // set timer 30 seconds
                        fromServer.available();
                        // Spins until a full 512+16 = 528-byte record is buffered.
                        while (fromServer.available() < 512+16)    // Wait for data
                        {
                            // Give up if the timer expires
                            dt = new Date();
                            if (lTimer < dt.getTime())
                                return false;
                        }

                        // Start Collecting and decrypting
                        Utilities.ZeroMemory(achDecryptedData);
                        Utilities.ZeroMemory(achClearData);

                        fromServer.available();
                        // Reads one 528-byte record into the buffer that is then decrypted.
                        fromServer.read(achDecryptedData, 0, 512+16);  // get 1 report record

                        try
                        {
                            achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData, 512+16);  // decrypt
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

                    // see if it is the end of data
                    String sReport = "";
                    // The server ends the stream with a record whose text starts with "Last
                    // Record"; only the first 50 bytes are checked, and that record is not shown.
                    sReport = Utilities.ByteToString(achClearData,0,50);
                    if (sReport.startsWith("Last Record"))
                        break;

                    // Fill Array
                    String sString = Utilities.ByteToString(achClearData, 0, 512);
                    hmRecords[i] = new HashMap<String, String>();  // make a new hash map
                    hmRecords[i].put("hop", sString);  // put string into the hash map

                    // Update List
                    bWaiting = true;
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cPingData.add(hmRecords[i]);
                            adapter.notifyDataSetChanged();
                            bWaiting = false;
                        }
                    });

                    while (bWaiting)
                    {
                        if (bWaiting == false)
                            Log.v("NVN", "bWaiting is now false");
                    }

                    i++;
                    // Stops at 1023 records so hmRecords, of size 1024, is never indexed past its
                    // end; unlike Live, no stop request is sent.
                    if (i == 1023)
                        break;
                }
            }
            catch (Exception e)
            {
                // Any other failure, such as a failed connection, ends the task with false and no
                // stack trace.
                return false;
            }
            finally
            {
                // Closes the socket on every exit, including the early returns for a timeout or an
                // error.
                Utilities.CloseSocket(sock);
            }
            return true;
        }
    }  // CPing

}  // Activity
