/*
 * Lets the user edit a text list, saves it in the shared preferences and sends it to the server at
 * the stored address in a background task. onCreate loads the server address, the saved list and
 * the device ID. The Enter key listener saves the typed text, hides the keyboard and starts a
 * CSendList. That task builds one fixed-layout request, encrypts it and writes it on a new socket.
 * Subclasses change the list's key, request letter and layout in their constructor, before
 * onCreate reads them.
 */
package com.solrera.sniffle;

import android.content.Context;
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

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Screen for the kill list. Enter stores the typed list under "KillList" and sends it to the
 * server with the letter "K". SetEchoList is the same screen for the echo list.
 */
public class SetKillList extends AppCompatActivity {
    /**
     * Static, so SetEchoList shares them, and the background task reads the values of whichever
     * screen was created last.
     */
    static String sIPAddress;
    static String sDeviceID;
    /**
     * A subclass overwrites these in its constructor to reuse this screen; they must be set before
     * onCreate, which reads nLayout and sListName.
     */
    String sListName = "KillList";
    String sRequest = "K";
    int nLayout = R.layout.activity_set_kill_list;
    CSendList cSendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(nLayout);

        getSupportActionBar().hide();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sIPAddress = sharedPref.getString("IPAddress", "");
        // With no stored address the screen closes, but finish() only marks it to close, so the
        // rest of onCreate still runs.
        if ("".equals(sIPAddress)) {
            Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....",this);
            finish();
        }
        final EditText txtList = (EditText) findViewById(R.id.editText);
        txtList.setText(sharedPref.getString(sListName, ""));

        // Read once here; CSendList copies it into the first 32 bytes of each request.
        sDeviceID = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);

        txtList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // grab the list
                    String sList = ((EditText)v.findViewById(R.id.editText)).getText().toString();
                    // Saved with commit(), which writes before returning, so the text stays stored
                    // even if the send fails.
                    SharedPreferences sharedPref = getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(sListName, sList);
                    editor.commit();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    // A new task each time, since an AsyncTask can run only once; returning true
                    // consumes the Enter so it is not added to the text.
                    cSendList = new CSendList(sList);
                    cSendList.execute();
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

    /**
     * Sends the list in one encrypted request over its own socket, laid out as the follow to
     * file request. Nothing is read back.
     */
    class CSendList extends AsyncTask<Object, String, Boolean> {
        Socket sock;
        /**
         * Fixed port; the host is the shared sIPAddress.
         */
        int nPort = 12155;
        String cKey = "CHANGE_ME_KEY_16";
        /**
         * Both buffers are 5120 bytes and start zeroed, so unused fields stay zero within the 162
         * bytes that get encrypted.
         */
        byte[] achEncryptedData = new byte[5120];
        byte[] achClearData = new byte[5120];
        String sList;

        public CSendList(String sL) {
            sList = sL;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.v("NVN", "CSendList::onPostExecute");
            // Runs on the main thread, so it may show the toast.
            if (!result)
                Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", SetKillList.this);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.v("NVN", "CSendList::doInBackground");
            try {
                sock = new Socket(sIPAddress, nPort);
                DataOutputStream ostream = new DataOutputStream(
                        new BufferedOutputStream(sock.getOutputStream()));

                // Clear request layout: device ID from byte 0, the request letter at 32, the
                // record count as text ("0") from 33, and the list text from 38.
                Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
                Utilities.MoveData(achClearData, 32, sRequest.getBytes());
                String sCount = Integer.toString(0);
                Utilities.MoveData(achClearData, 33, sCount.getBytes());
                Utilities.MoveData(achClearData, 38, sList.getBytes());

                // Only the first 162 bytes are encrypted, so the list field holds 162 - 38 = 124
                // bytes; RulesTest shows 162 bytes becoming 176.
                achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
                ostream.write(achEncryptedData, 0, achEncryptedData.length);
                ostream.flush();
            } catch (Exception e) {
                Log.v("NVN", "CSendList::Error" + e.getMessage());
                return false;
            } finally {
                // Runs in every case, including after a failed connect.
                Utilities.CloseSocket(sock);
            }
            return true;
        }
    }
}
