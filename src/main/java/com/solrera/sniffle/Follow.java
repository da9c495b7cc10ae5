/*
 * Shows a scrolling list of records that a server sends back while this device follows another
 * address, and lets the user stop that. onCreate reads the server and follow addresses from
 * preferences, builds the list and its adapter, then starts the CFollow background task. CFollow
 * opens a socket and sends an encrypted request packet. It then keeps waiting for a fixed-size
 * encrypted record, decrypts it, slices it into named text fields and hands the map to the main
 * thread to add to the shared list. Breakout and the back key set a static flag that the task
 * polls so it can send a stop packet and end.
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

public class Follow extends ListActivity {

	/**
	 * One map per received record, filled by CFollow at index i. It has 5120 slots, and the task
	 * stops at index 5119, so the last slot stays empty.
	 */
	HashMap<String, String>	hmRecords[] = new HashMap[5 * 1024];
	/**
	 * Written into the first bytes of every packet sent to the server.
	 */
	static String	sDeviceID;

	ListView				listview;
	/**
	 * Static so that UpdateList and the background task can reach it; it is null until ViewClasses
	 * has been constructed in onCreate.
	 */
	static FollowAdapter 	adapter;
	ViewClasses				vb;

	static String	sIPAddress;
	/**
	 * Address to follow, from the "FollowIP" preference; it is placed at offset 38 of each command
	 * packet and shown in the header.
	 */
	static String	sFollowIPAddress;
	/**
	 * The same list object is handed to FollowAdapter, so records appended here on the main thread
	 * appear once notifyDataSetChanged runs.
	 */
	ArrayList<HashMap<String, String>> cFollowData = new ArrayList<HashMap<String, String>>();
	String					cHeader;
	/**
	 * Static and volatile because the UI thread sets it and the background task polls it in its
	 * wait loop.
	 */
	static volatile boolean	bBreakout;
	/**
	 * Setup runs in order: screen mode, then addresses, header, list and adapter, and only then
	 * the task, so the adapter exists before any record is posted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        
        SharedPreferences prefs = this.getSharedPreferences("Sniffle", Context.MODE_PRIVATE);
        sFollowIPAddress = prefs.getString("FollowIP", "");     
        sIPAddress =  prefs.getString("IPAddress", "");
        // With no server address the activity ends here, so no task is started and no socket is
        // opened.
        if ("".equals(sIPAddress)) {
        	Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nNo Server IP Address.\nPlease Click Setup.....", this);
        	finish();
        	return;
        }
       
        // Get our Device ID - used as this device's identifier towards the server
        sDeviceID = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        
        TextView tvFollowIP = (TextView) findViewById(R.id.textView3);
        cHeader = "Following ";
        cHeader += sFollowIPAddress;
        tvFollowIP.setText(cHeader);
 
        
        // Constructing ViewClasses creates the adapter and binds it to the list; the task's posted
        // runnable calls adapter.notifyDataSetChanged, so this must come before execute.
        vb = new ViewClasses(this);
        // Reset because the flag is static and may still be true from an earlier follow session.
        bBreakout = false;
       
        
        new CFollow().execute();
	}

	//------------------------------------------------------------------------
	//  UpdateList
	//------------------------------------------------------------------------
	public static void UpdateList(){
		// Needs the static adapter to have been created by ViewClasses first.
		adapter.notifyDataSetChanged();
	}

	//------------------------------------------------------------------------
	//  Breakout
	//------------------------------------------------------------------------
	public void Breakout(View v){
		// Only sets the flag; the running task sees it in its wait loop, then sends the stop
		// packet and ends.
		bBreakout = true;
		Utilities.MakeAToast ("Sniffle has stopped following " + sFollowIPAddress, this);
	}
	
	//------------------------------------------------------------------------
	//  OnBackPressed
	//------------------------------------------------------------------------
	@Override  
	public void onBackPressed() {  
	    super.onBackPressed();  
	    // The flag check keeps a second toast and finish from happening when Breakout already
	    // stopped the follow.
	    if (bBreakout == false) {
	    	bBreakout = true;
	    	Utilities.MakeAToast("Sniffle has stopped following " + sFollowIPAddress, this);
	    	finish();
	    }
	}  
	//------------------------------------------------------------------------
	//
	//  CFollow - Class for reading Follow info from the Server.
	//------------------------------------------------------------------------
	class CFollow extends AsyncTask<Object, String, Boolean> {
		Socket sock;
		int i = 0;
		/**
		 * Server port used for both the follow request and the stop packet.
		 */
		int nPort = 12155;
		
		byte [] achEncryptedData = new byte [5*1024];
		byte [] achDecryptedData = new byte [5*1024];
		byte [] achClearData = new byte [5*1024];
		/**
		 * Handshake flag between this task and the main-thread runnable that appends each record.
		 */
		volatile boolean bWaiting = true;
		String cKey = "REPLACE_WITH_KEY";
		int COLUMNWIDTH = 32;
		/**
		 * Read offset into the decrypted record; reset to 32 before each record because field R1C1
		 * is read from offset 0 directly.
		 */
		int nPosition = COLUMNWIDTH;
		Date dt;
		long lPacketLength;
		String sString = "";
		
		protected void onPreExecute() {
			Log.v("NVN","CFollow::OnPreExecute");
	    }
	    protected void onProgressUpdate(String...strings) {
	    	Log.v("NVN","CFollow::OnProgressUpdate");

	    }
	    
	    /**
	     * A false result comes from a connection or read failure, an undecryptable record, or any
	     * other exception in doInBackground.
	     */
	    protected void onPostExecute(Boolean result) {
	    	Log.v("NVN","CFollow::onPostExecute");
	    	if (!result)
	    		Utilities.MakeAToast("Oh No!\n\nSniffle has a problem.\nThe Server Request Failed.", Follow.this);
	    }
	    
	    protected void onCancelled() {
	    	Log.v("NVN","OnCancelled");
	    }
	    
		/**
		 * Returns true when the loop ends by a user breakout or by reaching the record limit, and
		 * false on any exception; either way the finally block closes the socket.
		 */
		protected Boolean doInBackground(Object... arg0) {
			Log.v("NVN","CFollow::doInBackground");

			
			try{ 
				sock = new Socket (sIPAddress, nPort);
				
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));		  

				// Build the List Following Command Packet
				Utilities.MoveData (achClearData, 0, sDeviceID.getBytes());
				// Command layout in the 162-byte clear buffer: device ID from offset 0, a command
				// letter at 32 ("F" here, "B" to stop), the digit 0 at 33, and the follow address
				// from 38.
				Utilities.MoveData (achClearData, 32, "F".getBytes());
				Utilities.MoveData (achClearData, 33, Integer.toString(0).getBytes());
		 		Utilities.MoveData (achClearData, 38, sFollowIPAddress.getBytes());
		 		
		 		// Encrypt and Write the Packet
		 		achEncryptedData = Utilities.encrypt (cKey.getBytes(), achClearData, 162); // Encrypt the header and message
		 		// lPacketLength is set here but not read anywhere in this class.
		 		lPacketLength = achEncryptedData.length;
				out.write(achEncryptedData, 0, achEncryptedData.length);
				out.flush();
				
				while(true) {
					try {
						
						// Busy-wait until a full packet is available or a breakout is requested
						in.available ();
						// Spins until at least 1568 bytes, one encrypted record, are buffered, so
						// that the single read below can take a whole record; it also exits as
						// soon as the user asks to stop.
						while(in.available () < 1568 && bBreakout == false){
						
						}
						// A stop request sends the same packet layout with command "B", then waits
						// about five seconds before leaving the loop.
						if (bBreakout == true){
							Log.v("NVN","Breakout");
							Utilities.MoveData (achClearData, 0, sDeviceID.getBytes());
							Utilities.MoveData (achClearData, 32, "B".getBytes());
							Utilities.MoveData (achClearData, 33, Integer.toString(0).getBytes());
					 		Utilities.MoveData (achClearData, 38, sFollowIPAddress.getBytes());
					 		
					 		// Encrypt and Write the Packet
					 		achEncryptedData = Utilities.encrypt (cKey.getBytes(), achClearData, 162); // Encrypt the header and message
					 		lPacketLength = achEncryptedData.length;
							out.write(achEncryptedData, 0, achEncryptedData.length);
							out.flush();
							
							// We now need to wait five seconds;
							long lTime = new Date().getTime() + 5000;
							// Spins until the current time passes the deadline set five seconds
							// after the stop packet was sent.
							while (lTime >= new Date().getTime()){
								
							}
							Log.v("NVN","Breakout End Timer");
							// Leaves the outer loop, so the method returns true after the finally
							// block closes the socket.
							break;
						}
						// Both buffers are cleared so that bytes from the previous record or
						// command cannot carry over into this one.
						Utilities.ZeroMemory (achDecryptedData);
						Utilities.ZeroMemory (achClearData);
						
						in.available ();
						in.read (achDecryptedData, 0, 1568);
					
					
						try {
							// A record that cannot be decrypted ends the task with false.
							achClearData = Utilities.decrypt(cKey.getBytes(), achDecryptedData, 1568);
						}
						catch (Exception e) {
							e.printStackTrace();
							return false;
						}					
					} 
					catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					
					// Packet
					nPosition = COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, 0, COLUMNWIDTH); // Message R1,C1
					hmRecords[i] = new HashMap<String, String>(); 
					hmRecords[i].put("R1C1", sString);
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R2,C1
					hmRecords[i].put("R2C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R3,C1
					hmRecords[i].put("R3C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R4,C1
					hmRecords[i].put("R4C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R5,C1
					hmRecords[i].put("R5C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R6,C1
					hmRecords[i].put("R6C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R7,C1
					hmRecords[i].put("R7C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R8,C1
					hmRecords[i].put("R8C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R9,C1
					hmRecords[i].put("R9C1", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R10,C1
					hmRecords[i].put("R10C1", sString);
					nPosition += COLUMNWIDTH;
					
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // Message R1,C2
					hmRecords[i].put("R1C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R2,C2
					hmRecords[i].put("R2C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R3,C2
					hmRecords[i].put("R3C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R4,C2
					hmRecords[i].put("R4C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R5,C2
					hmRecords[i].put("R5C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R6,C2
					hmRecords[i].put("R6C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R7,C2
					hmRecords[i].put("R7C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R8,C2
					hmRecords[i].put("R8C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R9,C2
					hmRecords[i].put("R9C2", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R10,C2
					hmRecords[i].put("R10C2", sString);
					nPosition += COLUMNWIDTH;
					
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // Message R1,C3
					hmRecords[i].put("R1C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R2,C3
					hmRecords[i].put("R2C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R3,C3
					hmRecords[i].put("R3C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R4,C3
					hmRecords[i].put("R4C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R5,C3
					hmRecords[i].put("R5C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R6,C3
					hmRecords[i].put("R6C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R7,C3
					hmRecords[i].put("R7C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R8,C3
					hmRecords[i].put("R8C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R9,C3
					hmRecords[i].put("R9C3", sString);
					nPosition += COLUMNWIDTH;
					sString = Utilities.ByteToString (achClearData, nPosition, COLUMNWIDTH); // R10,C3
					hmRecords[i].put("R10C3", sString);
					nPosition += COLUMNWIDTH;
					// nPosition is 960 here, since thirty 32-byte fields have been read.
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R11
					hmRecords[i].put("R11", sString);
					nPosition += 100;
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R12
					hmRecords[i].put("R12", sString);
					nPosition += 100;
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R13
					hmRecords[i].put("R13", sString);
					nPosition += 100;
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R14
					hmRecords[i].put("R14", sString);
					nPosition += 100;
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R15
					hmRecords[i].put("R15", sString);
					nPosition += 100;
					sString = Utilities.ByteToString (achClearData, nPosition, 100); // R16
					hmRecords[i].put("R16", sString);
					
					// The list and adapter must only be touched on the main thread, so the append
					// is posted there.
					bWaiting = true;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						 @Override
						 public void run() {
							 cFollowData.add (hmRecords[i]);
							 adapter.notifyDataSetChanged();
							 bWaiting = false;
						}
					});
					
					// Blocks until the runnable has run; the runnable reads hmRecords[i], so i
					// must not be incremented before then or it would add the wrong (or an empty)
					// slot.
					while(bWaiting == true){
						if (bWaiting == false){
							Log.v("NVN", "bWaiting is now false");
						}
					}
					i++;
					// At index 5119 the record array is nearly full, so a "B" stop packet is sent
					// and the loop ends instead of writing past the array.
					if ( i == (5 * 1024) - 1)
						{
							Utilities.MoveData (achClearData, 0, sDeviceID.getBytes());
							Utilities.MoveData (achClearData, 32, "B".getBytes());
							Utilities.MoveData (achClearData, 33, Integer.toString(0).getBytes());
					 		Utilities.MoveData (achClearData, 38, sFollowIPAddress.getBytes());
					 		
					 		// Encrypt and Write the Packet
					 		achEncryptedData = Utilities.encrypt (cKey.getBytes(), achClearData, 162); // Encrypt the header and message
					 		lPacketLength = achEncryptedData.length;
							out.write(achEncryptedData, 0, achEncryptedData.length);
							out.flush();
							// Cleared after this automatic stop, unlike the user breakout path,
							// which leaves it true.
							bBreakout = false;
							break;
					}
				}
				
			}
			catch(Exception e)
			{
				Log.v("NVN","Error" + e.getMessage());
				return false;
			}
			finally
			{
				// Runs on every exit path, including the early returns inside the loop.
				Utilities.CloseSocket(sock);
			}
			return true;
		}
	}
	
	//------------------------------------------------------------------------
	//  ViewClasses
	//------------------------------------------------------------------------
	public class ViewClasses extends ListView {

	    Handler hHandler = new Handler();
	  
		public ViewClasses(Context context) {
			super(context);
			listview = getListView();
			
			
			adapter = new FollowAdapter(context,cFollowData);
			setListAdapter(adapter); 
			setSelection(1);	
		}
	}
}
