/*
 * Fetches one report from the server and shows its lines in a landscape list. onCreate checks that
 * a server address was saved, then starts CGetReport, which connects to the address and device ID
 * held in ListReports' static fields. CGetReport sends one encrypted "G" request naming
 * ListReports.sReportName, then reads 528-byte encrypted packets, each decrypted into one line in
 * cReportData. Reading ends at a "Last Record" marker, a 5-second wait with no full packet, or
 * 1023 lines. onPostExecute then binds the lines to GetReportAdapter and shows a toast if the task
 * failed.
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

public class GetReport extends ListActivity {
	
	/**
	 * Read from preferences in onCreate only to decide whether to continue; the socket connects to
	 * ListReports.sIPAddress.
	 */
	public static String 				sIPAddress = "";
	public static String 				sDeviceID  = "";
	
	public static String 				sReportName = "";
	
	/**
	 * One map per received line, indexed by CGetReport's counter; the loop stops at 1023, so slot
	 * 1023 is never filled.
	 */
	HashMap<String, String>[] hmRecords 	  = new HashMap[1024];
	ListView listview;
	
	/**
	 * Passed by reference to GetReportAdapter, which reads each map's "report" entry.
	 */
	ArrayList<HashMap<String, String>> cReportData = new ArrayList<HashMap<String, String>>();	// Report lines
	
	
	
	/*****************************************************************************************
	 * 
     *  onCreate
     */
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_report);
		// force landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);    //hide the status bar
		
		SharedPreferences prefs = getSharedPreferences("Sniffle", 0);		// Get the saved IP Address
		sIPAddress =  prefs.getString("IPAddress", "");
		// An empty string is the default when no address was ever saved, so the activity closes
		// before any network work.
		if ("".equals(sIPAddress)) {
			Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", 
					GetReport.this);
			finish();
			return;
		}
		
		// get the DeviceID.
		GetReport.sDeviceID = Settings.Secure.getString(
				GetReport.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// set the Reportsname.
		TextView tv = (TextView) findViewById(R.id.textView3);
		// Set by ListReports when the user taps a row, before this activity starts.
		tv.setText(ListReports.sReportName);
		
    	// get the Report.
		new CGetReport().execute();
	} // end -- onCreate
	
	
	
	/**
     * A subclass of AsyncTask to run on background to do network work and call back on UI thread when work is done
     */
	class CGetReport extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Counts stored lines and indexes hmRecords.
		 */
		int 					i = 0;
		int 					nPort = 12155;
		
		/**
		 * The same key is used both to encrypt the request and to decrypt every reply packet.
		 */
		String					cKey = "PLACEHOLDER_KEY!";
		Socket 					sock;
		Date 					dt;
		long 					lPacketLength;
		
		/**
		 * Both achEncryptedData and achClearData are replaced by the arrays that encrypt and
		 * decrypt return.
		 */
		byte[]					achEncryptedData = new byte[5*1024]; 
		byte[]					achDecryptedData = new byte[5*1024]; 
		byte[]					achClearData     = new byte[5*1024]; 
		
		protected void onCancelled() {
			Log.v("NVN", "OnCancelled");
		}
		
		protected void onPreExecute() {
			Log.v("NVN", "CGetReport::OnPreExecute");
		}
		
		protected void onProgressUpdate(String... progress) {
			Log.v("NVN", "CGetReport::OnProgressUpdate");
		}
		
		/** show the received report lines. */
		protected void onPostExecute(Boolean result) {
			Log.v("NVN", "CGetReport::onPostExecute");
			// Runs on success and failure alike, so lines stored before an error or timeout are
			// still shown.
			new GetReport.ViewClasses(GetReport.this);
			if (!result)
				Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", GetReport.this);
			
		}

		/**
		 * Builds the request in achClearData: device ID from byte 0, command letter at 32, record
		 * number "0" from 33, report name from 38. It encrypts the first 162 bytes and sends them.
		 * A false result comes from a timeout, a decrypt failure or any exception.
		 */
		protected Boolean doInBackground(final Object... args) {
			Log.v("NVN", "CGetReport::doInBackground");
			try {
				// open a socket connection
				sock = new Socket(ListReports.sIPAddress, nPort);
				DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				DataInputStream inStream   = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				
				// request the report.
				Utilities.MoveData(achClearData, 0, ListReports.sDeviceID.getBytes());
				Utilities.MoveData(achClearData, 32, "G".getBytes());
				String sRecordNumber = Integer.toString(0);
				Utilities.MoveData(achClearData, 33, sRecordNumber.getBytes());
				Utilities.MoveData(achClearData, 38, ListReports.sReportName.getBytes());

				// Only bytes 0 to 161 are encrypted, so the report name has 162 - 38 = 124 bytes
				// of room.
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
				    	long lDeadline = dt.getTime() + 5000;
				    	inStream.available();
				    	// Polls without sleeping until 528 bytes are buffered. The deadline is
				    	// reset for each packet, so the 5 seconds applies per packet, not to the
				    	// whole report.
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
							achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData,528 );
						} catch (Exception e1) {
							e1.printStackTrace();
							return false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}

					// The marker packet ends reading and is not added to the list.
					if (Utilities.ByteToString(achClearData, 0, 50).startsWith("Last Record")) {				// Check for the Last Record
						break;
					}

					// now get the strings to display.
					String sNewRecord = Utilities.ByteToString(achClearData, 0, 512);
					hmRecords[i] = new HashMap<String, String>();
					hmRecords[i].put("report" , sNewRecord);
					cReportData.add(hmRecords[i]);
					
					i++;
					// Stops after 1023 lines; any packets still unread are left on the socket when
					// it closes.
					if (i == 1023) {
						break;
					}
				}
			}
			catch (Exception E)
			{
				return false;
			}
			finally
			{
				// Runs on every exit, including the early returns inside the loop.
				Utilities.CloseSocket(sock);
			}
			return true;
		} // end -- doInBackground


	} // end -- CGetReport
	
	
	
	/*******************************************************************************************
	 * 
	 *  ViewClasses
	 */
    public class ViewClasses extends ListView {
		Handler hHandler = new Handler();
		
    	/**
    	 * getListView and setListAdapter are not ListView methods, so they resolve to the
    	 * enclosing activity and bind cReportData to its list.
    	 */
    	public ViewClasses(Context context) {
    		super(context);
    		listview=getListView();
    		setListAdapter(new GetReportAdapter(context, cReportData));
			setSelection(1);
    	}
    }

    
} // end -- Class GetReport
