/*
 * Shows a trace to the address typed in TraceRtSetup as a landscape list that fills in hop by hop.
 * onCreate checks for a server address, sets the heading, binds the list adapter through
 * ViewClasses and starts CGetTrace. The task sends one encrypted "T" request, then reads fixed
 * 528-byte replies and decrypts each one. It hands each reply's text to the main thread, which
 * appends it to cTraceData and refreshes the adapter. The read loop ends on a reply starting with
 * "Last Record", a timeout, an error or 1023 rows.
 */
package com.solrera.sniffle;

import android.app.ListActivity;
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

public class TraceRt extends ListActivity {
    public static String sDeviceID = "";
    public static String sIPAddress = "";
    public static String sReportName = "";
    static TraceRtAdapter adapter;

    String cHeader;
    ListView listview;

    /**
     * One map per hop, indexed by the task's counter; the 1024 slots cover the 1023-row limit in
     * the read loop.
     */
    HashMap<String, String> hmRecords[] = new HashMap[1024];
    /**
     * Backing list for the adapter, changed only on the main thread by the posted runnable.
     */
    ArrayList<HashMap<String, String>> cTraceData = new ArrayList<HashMap<String, String>>();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_rt);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);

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
            // Returning here keeps the task from starting without a server.
            return;
        }

        sDeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
/*
                                    ###########################################
                                    #---------- SETUP HEADING ----------------#
                                    ###########################################
              */
        TextView cTV = (TextView) findViewById(R.id.textView3);
        cHeader = "Tracing ";
        // The target comes from TraceRtSetup's static field, so it is the address last set there
        // in this process.
        cHeader = cHeader + TraceRtSetup.sTraceIPAddress;
        // The ViewClasses object is not kept. What matters is its constructor's work on this
        // activity, which creates the adapter the task's runnable uses, so it must run before the
        // task starts.
        new ViewClasses(this);
        cTV.setText(cHeader);
        new CGetTrace().execute();
    }

    /*
                #################################################
                #----   READ ENTIRE PACKET FROM SERVER     ----------#
                #################################################
    */
    class CGetTrace extends AsyncTask<Object, String, Boolean> {
        Socket sock;
        int i = 0;
        int nPort = 12155;
        String cKey = "CHANGE_ME_KEY_16";
        byte[] achEncryptedData = new byte[5120];
        byte[] achDecryptedData = new byte[5120];
        byte[] achClearData = new byte[5120];
        Date dt;
        long lPacketLength;
        /**
         * Marked volatile so the background loop sees the main thread's write once the runnable
         * has run.
         */
        volatile boolean bWaiting = true;

        @Override
        protected void onCancelled() {
            Log.v("NVN", "OnCancelled");
        }

        @Override
        protected void onPreExecute() {
            Log.v("NVN", "CGetTrace::OnPreExecute");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.v("NVN", "CGetTrace::OnProgressUpdate");
        }


        @Override
        protected void onPostExecute(Boolean result) {
            Log.v("NVN", "CGetTrace::onPostExecute");
            // Only failure is reported; on success the rows are already on screen.
            if (!result)
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", TraceRt.this);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            Log.v("NVN", "CGetTrace::doInBackground");
            try {
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream ostream = new DataOutputStream(
                        new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream istream = new DataInputStream(
                        new BufferedInputStream(sock.getInputStream()));

                // Request with letter "T" and the address typed in TraceRtSetup, at offsets 0, 32,
                // 33 and 38 like the other requests. The device ID is this screen's own.
                Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                Utilities.MoveData(achClearData, 32, "T".getBytes());

                Utilities.MoveData(achClearData, 33, Integer.toString(0).getBytes());
                Utilities.MoveData(achClearData, 38, TraceRtSetup.sTraceIPAddress.getBytes());
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                lPacketLength = achEncryptedData.length;
                ostream.write(achEncryptedData, 0, achEncryptedData.length);
                ostream.flush();
                while (true) {
                    try {

                        dt = new Date();
                        long lStartTime = dt.getTime() + 30000; // 30 seconds to wait for bytes
                        // Each reply is exactly 528 encrypted bytes, and the loop polls
                        // available() until that many are buffered.
                        int nLength = 528;
                        istream.available();
                        while (istream.available() < nLength) {
                            // Should probably check for okay to keep waiting
                            dt = new Date();
                            long lTime = dt.getTime();
                            // The deadline is 30 seconds after the wait for this reply began, and
                            // it resets for every reply; a silent server makes the task return
                            // false.
                            if (lStartTime < lTime)
                                return false;
                        }

                        Utilities.ZeroMemory(achDecryptedData);
                        Utilities.ZeroMemory(achClearData);
                        istream.available();

                        // Reading only once 528 bytes are buffered lets one read call take the
                        // whole reply.
                        istream.read(achDecryptedData, 0, nLength);
                        try {
                            // decrypt replaces achClearData with a new array; a decrypt error ends
                            // the task with false.
                            achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData, nLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    // The end marker is tested in the first 50 characters before the reply becomes
                    // a row, so the marker itself never appears in the list.
                    if (Utilities.ByteToString(achClearData, 0, 50).startsWith("Last Record")) {
                        break;
                    }
                    // The hop text is taken from the first 512 bytes of the decrypted reply.
                    String hop = Utilities.ByteToString(achClearData, 0, 512);
                    hmRecords[i] = new HashMap<String, String>();
                    hmRecords[i].put("hop", hop);
                    bWaiting = true;
                    // The list must change only on the main thread, so the row is posted there.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        public void run() {
                            cTraceData.add(hmRecords[i]);
                            adapter.notifyDataSetChanged();
                            bWaiting = false;
                        }
                    };
                    mainHandler.post(myRunnable);
                    // The loop blocks until the runnable has run. The runnable reads i, so this
                    // wait keeps it from seeing the value after the i++ below.
                    while (bWaiting) {
                        if (!bWaiting)
                            Log.v("NVN", "bWaiting is now false");
                    }
                    i++;
                    // Stopping at 1023 leaves indices 0 to 1022 filled and keeps i inside the
                    // 1024-slot array.
                    if (i == 1023)
                        break;
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Closes the socket whether the loop ended on the marker, the limit, a timeout or
                // an error.
                Utilities.CloseSocket(sock);
            }
            return true;
        }
    }
    /**
     * ListView subclass used only for its constructor, which binds the activity's list to a new
     * adapter over cTraceData.
     */
    public class ViewClasses extends ListView {
        Handler hHandler = new Handler();

        public ViewClasses( final android.content.Context context ) {
            super(context);
            listview = getListView();
            // adapter is static, so the task's runnable reaches the adapter of the most recently
            // created screen.
            adapter = new TraceRtAdapter( context, cTraceData);
            setListAdapter(adapter);
            // Selects position 1 while the list is still empty.
            setSelection(1);
        }
    }
}
