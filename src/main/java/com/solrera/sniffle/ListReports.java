/*
 * Lists the reports the server offers and opens one when tapped. onCreate stores the saved server
 * address and the device's ANDROID_ID in static fields, then starts CGetReports. CGetReports sends
 * one encrypted "R" request and reads 528-byte encrypted packets into cReportList. Reading ends at
 * a "Last Record" marker, a 5-second wait for a packet, or 1023 lines. After the task,
 * ReportListAdapter shows the list. A tap copies the row's name into sReportName and starts
 * GetReport, which uses these static fields for its own request.
 */
package com.solrera.sniffle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

/*******************************************************************************************
 * 
 *  ListReports
 */
public class ListReports extends ListActivity {
	
	/**
	 * Static so GetReport can connect to the same server; it is set only in this class's onCreate.
	 */
	public static String 					sIPAddress 	  = "";
	public static String 					sDeviceID     = "";
	/**
	 * Set from the tapped row just before GetReport starts.
	 */
	public static String 					sReportName   = "";
	
	ListView 								listview;
	
	/**
	 * Indexed by CGetReports' counter; at most 1023 slots are filled.
	 */
	HashMap<String, String>[] hmRecords 		  		  = new HashMap[1024];
	ArrayList<HashMap<String, String>> cReportList        = new ArrayList<HashMap<String, String>>();	// Report List
	
	
	
	/*****************************************************************************************
	 * 
     *  onCreate
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_reports);
        getWindow().getDecorView().setSystemUiVisibility(
        		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);    //hide the status bar

		SharedPreferences prefs = getSharedPreferences("Sniffle", 0);		// Get the saved IP Address
		sIPAddress = prefs.getString("IPAddress", "");
		// An empty default means no address was saved; finish and return keep the task from
		// starting.
		if ("".equals(sIPAddress)) {
			Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", 
					ListReports.this);
			finish();
			return;
		}
		
		// get the DeviceID.
		sDeviceID = Settings.Secure.getString(
				ListReports.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// get the Reports.
		new CGetReports().execute();
    } // end -- onCreate
	
	
	@Override
	protected void onResume() {
		super.onResume();
        // Sets only the fullscreen flag here, unlike onCreate, which also sets immersive sticky.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	

	/**
     * A subclass of AsyncTask to run on background to do network work and call back on UI thread when work is done
     */
	class CGetReports extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Counts stored rows and indexes hmRecords.
		 */
		int 					i = 0;
		int 					nPort = 12155;
		
		/**
		 * The same key is used for the request and for every reply packet.
		 */
		String					cKey = "PLACEHOLDER_KEY!";
		Socket 					sock;
		Date 					dt;
		long 					lPacketLength;
		
		byte[]					achEncryptedData = new byte[5*1024]; 
		byte[]					achDecryptedData = new byte[5*1024]; 
		byte[]					achClearData     = new byte[5*1024]; 
		
		protected void onCancelled() {
			Log.v("NVN", "OnCancelled");
		}

		protected void onPreExecute() {
			Log.v("NVN", "CGetReports::OnPreExecute");
		}
		
		protected void onProgressUpdate(String... progress) {
			Log.v("NVN", "CGetReports::OnProgressUpdate");
		}
		
		/** show the received report list. */
		protected void onPostExecute(Boolean result) {
			Log.v("NVN", "CGetReports::onPostExecute");
			// Runs on failure too, so rows stored before the error are still listed.
			new ViewClasses(ListReports.this);
			if (!result)
				Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", ListReports.this);
			
		}

		/**
		 * The request carries the device ID at byte 0, "R" at 32 and record number "0" from 33.
		 * Unlike GetReport's request, it has no report name. The first 162 bytes are encrypted and
		 * sent, and then packets are read until the end marker.
		 */
		protected Boolean doInBackground(final Object... args) {
			Log.v("NVN", "CGetReports::doInBackground");
			try {
				// open a socket connection
				sock = new Socket(ListReports.sIPAddress, nPort);
				DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				DataInputStream inStream   = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				
				// request the reports.
				Utilities.MoveData(achClearData, 0, sDeviceID.getBytes());
				Utilities.MoveData(achClearData, 32, "R".getBytes());
				String sRecordNumber = Integer.toString(0);
				Utilities.MoveData(achClearData, 33, sRecordNumber.getBytes());

				achEncryptedData = Utilities.encrypt(cKey.getBytes(), achClearData, 162);
				
				lPacketLength = achEncryptedData.length;
				
				// write the packet to the socket.
				outStream.write(achEncryptedData, 0, achEncryptedData.length);
				outStream.flush();
				
				
				// get the report
				while(true) {
					try {
						dt = new Date();
							
				    	// wait up to 5 seconds for a full packet
				    	long  lDeadline = dt.getTime() + 5000;
				    	inStream.available();
				    	// Busy-polls; the 5-second deadline is reset for each packet.
				    	while( inStream.available() < 528) {
					   		dt = new Date();
					   		if (lDeadline < dt.getTime()) {
					    		return false;
					    	}
				    	}

						// clear the buffers
						Utilities.ZeroMemory(achDecryptedData);
						Utilities.ZeroMemory(achClearData);
						inStream.available();
						inStream.read(achDecryptedData, 0, 528);
						
						// now decrypt the data.
						try {
							// A decrypt failure ends the task with false.
							achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData,528 );
						} catch (Exception e1) {
							e1.printStackTrace();
							return false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}

					// Only the first 50 bytes are checked; the marker row is not stored.
					if (Utilities.ByteToString(achClearData, 0, 50).startsWith("Last Record")) {				// Check for the Last Record
						break;
					}

					// now get the strings to display.
					String sNewRecord = Utilities.ByteToString(achClearData, 0, 512);
					hmRecords[i] = new HashMap<String, String>();
					hmRecords[i].put("report" , sNewRecord);
					cReportList.add(hmRecords[i]);
					
					i++;
					// Caps the list at 1023 rows; any later packets are not read.
					if (i == 1023) {
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Any connect, write or read error is logged with its message and reported as
				// failure.
				Log.v("NVN", "CGetReports::Error" + e.getMessage());
				return false;
			}
			finally
			{
				// Closes the socket on every exit path, including returns from inside the loop.
				Utilities.CloseSocket(sock);
			}
			return true;
		} // end -- doInBackground


	} // end -- CGetReports
	
	
	
	/*******************************************************************************************
	 * 
	 *  ViewClasses
	 */
    public class ViewClasses extends ListView {
		Handler hHandler = new Handler();
		
    	public ViewClasses(Context context) {
    		super(context);
    		listview=getListView();
    		// Resolves to the activity's setListAdapter, since ListView has no such method.
    		setListAdapter(new ReportListAdapter(context, cReportList));
			setSelection(1);
			
    		// The listener is set on the activity's own list, fetched into listview just above.
    		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		    	// Load a new Intent to get the Report.
    		    	TextView   tvName = (TextView)  v.findViewById(R.id.reportname);
    		    	ListReports.sReportName = tvName.getText().toString();
    		    	// The name must be stored before the start, because GetReport reads it in
    		    	// onCreate and in its request.
    		    	startActivity(new Intent(ListReports.this, GetReport.class));
    		    }
    		});
    	}
	} // Class ViewClasses
    
} // end -- Class ListReports
