/*
 * Shows a landscape, full-screen list of traffic statistics fetched from a server whose IP address
 * is stored in the "Sniffle" preferences. onCreate checks the address, reads the device ID and
 * screen size, then starts CGetTraffic. That task sends one encrypted request over a socket on
 * port 12155 and reads fixed 528-byte encrypted records. Each record becomes a string map and a
 * long map in the activity's lists, and its first seven longs are added to the static counters.
 * When the task ends, building ViewClasses binds those lists to the list view through
 * TrafficAdapter.
 */
package com.solrera.sniffle;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Traffic extends ListActivity {
	ListView 		 listview;
	public static int	 nWidth, nHeight;
	static String    sIPAddress;
	static String 	 sDeviceID;
    public static int 			nTotalData=0;

    public static int nUDPIn, nUDPOut;
    public static int nTCPIn, nTCPOut;
    public static int nICMPIn, nICMPOut;
    
	/**
	 * Holds one map per record index i; the background task fills these slots in order, and the
	 * same maps are then appended to the adapter lists.
	 */
	HashMap<String,String>[] hmStringRecords = new HashMap[1024];
	ArrayList<HashMap<String, String>> cTrafficStringData = new ArrayList<HashMap<String, String>>();

	HashMap<String,Long>[] hmLongRecords = new HashMap[1024];
	ArrayList<HashMap<String, Long>> cTrafficLongData = new ArrayList<HashMap<String, Long>>();
	
	static TrafficAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);
        View decorView = getWindow().getDecorView();
        // Hide the status bar and keep it hidden.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SharedPreferences pref = this.getSharedPreferences("Sniffle",0);
        sIPAddress = pref.getString("IPAddress", "");
    	// With no stored address the activity closes before the task starts, so the task never
    	// connects to an empty host.
    	if ("".equals(sIPAddress)) {
			Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", this);
			finish();
			return;
    	}
   		sDeviceID = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID); 

   		
       	DisplayMetrics metrics = new DisplayMetrics ();
       	getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
       	nHeight = metrics.heightPixels;
       	nWidth  = metrics.widthPixels;
       	
		new CGetTraffic().execute();
    }
    
    public void OnReset (View view) {
    	// Clears only the running totals; the records already shown stay in the list, and the next
    	// fetch adds onto zero.
    	nTotalData = 0;
    	nUDPIn = nUDPOut = 0;
    	nTCPIn = nTCPOut = 0;
    	nICMPIn = nICMPOut = 0;
    	Utilities.MakeAToast ("Sniffle Traffic Statistics Have Been Reset",this);
    }

	public class ViewClasses extends ListView {
		Handler hHandler = new Handler();

    	/**
    	 * Constructing this view is what installs the adapter on the activity's own list, using
    	 * the lists the task filled.
    	 */
    	public ViewClasses(Context context) {
    		super(context);
			listview = getListView();
         	setListAdapter(new TrafficAdapter (context, cTrafficStringData, cTrafficLongData));
         	setSelection(1);
       	}
    }
    
    class CGetTraffic extends AsyncTask <Object, String, Boolean> {  
    	int i=0;
        Socket sock; 
        int nPort = 12155;  
        long lPacketLength;
        Date dt;
        long l;
        /**
         * The same key string is used both to encrypt the request and to decrypt every record.
         */
        String cKey = "jkeedfiseecndede";
        byte[] achEncryptedData = new byte[5120];
        byte[] achDecryptedData = new byte[5120];
        byte[] achClearData     = new byte[5120];
        String cString;

        protected void onCancelled () {
        	Log.v("NVN","OnCancelled");
        }

        protected void onPreExecute () {
        	Log.v("NVN","CGetTraffic::OnPreExecute");
        }
        
        protected void onProgressUpdate (String...strings) {
        	Log.v("NVN","CGetTraffic::OnProgressUpdate");
        }

        protected void onPostExecute (Boolean b) {
        	Log.v("NVN","CGetTraffic::onPostExecute");
        	// Runs on the UI thread after doInBackground, even on failure, so any records read
        	// before an error are still shown.
        	new ViewClasses(Traffic.this);        	
        	if (!b)
        		Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", Traffic.this);
        }
        
        protected Boolean doInBackground (Object...objects) {
        	Log.v("NVN","CGetTraffic::doInBackground");
        	try {
        		sock = new Socket(sIPAddress,nPort);
        		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        		DataInputStream dis = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        		// The request is laid out as the device ID at offset 0, the request type "t" at
        		// offset 32, and the last record number at offset 33, then encrypted as 162 bytes.
        		Utilities.MoveData(achClearData,0,sDeviceID.getBytes());
        		Utilities.MoveData(achClearData,32,"t".getBytes());

        		String cRecord = Integer.toString(0); //pass the last record they received
        		Utilities.MoveData(achClearData,33,cRecord.getBytes());
        		achEncryptedData=Utilities.encrypt(cKey.getBytes(),achClearData,162);
        		lPacketLength = achEncryptedData.length;
        		dos.write(achEncryptedData,0,achEncryptedData.length);
        		dos.flush();

        		while (true) {
        			try {
						dt = new Date();
						// The deadline is set anew for each record, so the limit is 5 seconds per
						// record, not for the whole transfer.
						long lDeadline = dt.getTime() + 5000;
						dis.available();
						// wait up to 5 seconds for a full record
						while (dis.available() < 528) {
							dt = new Date();
							if (lDeadline < dt.getTime()) {
								return false;
							}
						}
	        			// Both buffers are cleared before each record so that bytes from the
	        			// previous record cannot carry over.
	        			Utilities.ZeroMemory(achDecryptedData);   
	        			Utilities.ZeroMemory(achClearData);   
	
	        			dis.available();	        				
	        			dis.read(achDecryptedData, 0, 528);
	        			try {
	        				achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData, 528);
	        			}
	        			catch (Exception e) {
	        				e.printStackTrace();
	        				return false;
	        			}
					} catch (IOException e1) {
						e1.printStackTrace();
						return false;
					}
	        		// The end marker is checked before any maps are created, so the marker record
	        		// itself is never added to the list.
	        		if (Utilities.ByteToString(achClearData,0,30).startsWith("Last Record")) {
	        			break;
	        		}

	        		hmLongRecords[i]   = new HashMap <String,Long> ();
	        		hmStringRecords[i] = new HashMap <String,String> ();

	        		// The three text fields are 30, 30 and 20 bytes long, filling offsets 0 to 79
	        		// of the cleared record.
	        		cString = Utilities.ByteToString(achClearData,0,30);
	        		hmStringRecords[i].put("R2C1",cString);

	        		cString = Utilities.ByteToString(achClearData,30,30);
	        		hmStringRecords[i].put("R3C1",cString);

	        		cString = Utilities.ByteToString(achClearData,60,20);
	        		hmStringRecords[i].put("R1C1",cString);	        		

	        		int j, nPosition=80; // the longs start after the 80 byte header, 8 bytes each
	        		// Reads 55 longs, from offset 80 up to offset 520. For example, j=3 reads
	        		// offset 96, is stored under "R3C3" and is added to nUDPOut.
	        		for (j=1; j < 56; j++) {
	        			String cRecordKey = "R"+ Integer.toString(j) + "C3";
		        		l = Utilities.byteToLong(achClearData,nPosition);	        		
		        		switch(j) {
		        			case 1:
		        				nTotalData+=l;
		        				break;
		        			case 2:
		        				nUDPIn+=l;
		        				break;
		        			case 3:
		        				nUDPOut+=l;
		        				break;
		        			case 4:
		        				nTCPIn+=l;
		        				break;
		        			case 5:
		        				nTCPOut+=l;
		        				break;
		        			case 6:
		        				nICMPIn+=l;
		        				break;
		        			case 7:
		        				nICMPOut+=l;
		        				break;
		        			default:
		        				break;
		        		}
	        			hmLongRecords[i].put(cRecordKey,l);
		        		nPosition+=8;
	        		}

	        		cTrafficLongData.add(hmLongRecords[i]);
	        		cTrafficStringData.add(hmStringRecords[i]);
	        		i++;
	        		// Caps a fetch at 256 records even if no end marker arrives.
	        		if (i == 256) break;
        		}
        	}
        	catch (Exception e) {
        		Log.v("NVN","CGetTraffic::Error" + e.getMessage());
        		return false;
        	}
        	finally {
        		// Runs on every exit path, including the early false returns inside the read loop,
        		// so the socket is always handed to CloseSocket.
        		Utilities.CloseSocket(sock);
        	}
			return true;
        }

    }
}
