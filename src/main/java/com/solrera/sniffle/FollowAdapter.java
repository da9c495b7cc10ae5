/*
 * Adapter that draws each followed record as one row of a list, using a layout that holds
 * thirty-six text views. It keeps the list it is given rather than a copy, so Follow can append
 * records to that list and call notifyDataSetChanged to show them. getView pulls the record for a
 * position and copies each named field (R1C1 to R10C3 and R11 to R16) into the text view with the
 * same id, setting colours as it goes.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//------------------------------------------------------------------------
//  FOLLOW MESSAGES
//------------------------------------------------------------------------
public class FollowAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
 	/**
 	 * Replaced in the constructor by the caller's list; the list created here is never used after
 	 * that.
 	 */
 	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
 	/**
 	 * Static and public; it holds whichever record getView drew last.
 	 */
 	public static HashMap <String,String> FollowRecord;	
 	
 	private Context context = null;
 	
 	public FollowAdapter(Context c, ArrayList<HashMap<String, String>> d) { 
		inflater = LayoutInflater.from(c); 
		context = c;
		data = d; 
	} 
 	
	@Override
	public int getCount() { 
		// Count and items come straight from the shared list, so they change as soon as Follow
		// appends to it.
		return data.size(); 
	}

	@Override
	public Object getItem(int position) {
		return data.get(position); 
	} 

	@Override
	public long getItemId(int position) {
		// A row's id is its position, since records are only appended and never reordered.
		return position;
	}
	//--------------------------------------------------------------------------------------
   
	@Override
	public View getView(int position, View view, ViewGroup parent) { 
		 
		Log.v("NVN", "Adapter");
        
		// A recycled row is reused as is, so every text view below is set again to overwrite the
		// previous record's text.
		if (view == null) {
			view = inflater.inflate(R.layout.follow_adapter, parent, false);
		}
		
		FollowRecord = data.get(position); 
		TextView text;
		
 			// Colours are fully opaque ARGB values; fields that get no colour call keep the colour
 			// from the layout.
 			text = (TextView) view.findViewById(R.id.R1C1);
 			text.setTextColor(0xffadd8e6);
			text.setText (FollowRecord.get("R1C1"));
		 	text = (TextView) view.findViewById(R.id.R2C1);
		 	text.setText (FollowRecord.get("R2C1"));
		 	text = (TextView) view.findViewById(R.id.R3C1);
		 	text.setTextColor(0xffadd8e6);
		 	text.setText (FollowRecord.get("R3C1"));
		 	text = (TextView) view.findViewById(R.id.R4C1);
		 	text.setText (FollowRecord.get("R4C1"));
		 	text = (TextView) view.findViewById(R.id.R5C1);
		 	text.setText (FollowRecord.get("R5C1"));
		 	text = (TextView) view.findViewById(R.id.R6C1);
		 	text.setText (FollowRecord.get("R6C1"));
		 	text = (TextView) view.findViewById(R.id.R7C1);
		 	text.setText (FollowRecord.get("R7C1"));
		 	text = (TextView) view.findViewById(R.id.R8C1);
		 	text.setText (FollowRecord.get("R8C1"));
		 	text = (TextView) view.findViewById(R.id.R9C1);
		 	text.setText (FollowRecord.get("R9C1"));
		 	text  = (TextView) view.findViewById(R.id.R10C1);
		 	text.setText (FollowRecord.get("R10C1"));
		 	
		 	text = (TextView) view.findViewById(R.id.R1C2);
		 	text.setTextColor(0xffadd8e6);
		 	text.setText (FollowRecord.get("R1C2"));
		 	text = (TextView) view.findViewById(R.id.R2C2);
		 	text.setText (FollowRecord.get("R2C2"));
		 	text = (TextView) view.findViewById(R.id.R3C2);
		 	text.setText (FollowRecord.get("R3C2"));
		 	text = (TextView) view.findViewById(R.id.R4C2);
		 	text.setText (FollowRecord.get("R4C2"));
		 	text = (TextView) view.findViewById(R.id.R5C2);
		 	text.setText (FollowRecord.get("R5C2"));
		 	text = (TextView) view.findViewById(R.id.R6C2);
		 	text.setText (FollowRecord.get("R6C2"));
		 	text = (TextView) view.findViewById(R.id.R7C2);
		 	text.setText (FollowRecord.get("R7C2"));
		 	text = (TextView) view.findViewById(R.id.R8C2);
		 	text.setText (FollowRecord.get("R8C2"));
		 	text = (TextView) view.findViewById(R.id.R9C2);
		 	String cData = FollowRecord.get("R9C2");
		 	// Source and destination lines and the flags line are coloured only when they begin
		 	// with their expected labels, and white otherwise, also in a recycled row.
		 	if (cData.startsWith("Src IP-"))
		 	{
			 	text.setTextColor(0xffadd8e6);	
		 	}
		 	else
		 	{
		 		text.setTextColor(0xffffffff);
		 	}
			text.setText(cData);
		 	text = (TextView) view.findViewById(R.id.R10C2);
		 	cData = FollowRecord.get("R10C2");
		 	if (cData.startsWith("Dst IP-"))
		 	{
		 		text.setTextColor(0xff4682b4);
		 	}
		 	else
		 	{
		 		text.setTextColor(0xffffffff);
		 	}
			text.setText(cData);
		 	
			text = (TextView) view.findViewById(R.id.R1C3);
		 	text.setTextColor(0xffadd8e6);
			text.setText(FollowRecord.get("R1C3"));
		 	text = (TextView) view.findViewById(R.id.R2C3);
		 	text.setText(FollowRecord.get("R2C3"));
		 	text = (TextView) view.findViewById(R.id.R3C3);
		 	text.setText(FollowRecord.get("R3C3"));
		 	text = (TextView) view.findViewById(R.id.R4C3);
		 	text.setText(FollowRecord.get("R4C3"));
		 	text = (TextView) view.findViewById(R.id.R5C3);
		 	text.setText(FollowRecord.get("R5C3"));
		 	text = (TextView) view.findViewById(R.id.R6C3);
		 	text.setText(FollowRecord.get("R6C3"));
		 	text = (TextView) view.findViewById(R.id.R7C3);
		 	cData = FollowRecord.get("R7C3");
		 	if (cData.startsWith("Flags-"))
		 	{
			 	text.setTextColor(0xff4682b4);	
		 	}
		 	else
		 	{
		 		text.setTextColor(0xffffffff);
		 	}
			text.setText(cData);
			
		 	text = (TextView) view.findViewById(R.id.R8C3);
		 	text.setText(FollowRecord.get("R8C3"));
		 	text = (TextView) view.findViewById(R.id.R9C3);
		 	text.setText(FollowRecord.get("R9C3"));
		 	text = (TextView) view.findViewById(R.id.R10C3);
		 	text.setText(FollowRecord.get("R10C3"));
		 	
		 	// The six 100-byte fields from the end of each record all share one colour.
		 	text = (TextView) view.findViewById(R.id.R11);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R11"));
		 	text = (TextView) view.findViewById(R.id.R12);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R12"));
		 	text = (TextView) view.findViewById(R.id.R13);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R13"));
		 	text = (TextView) view.findViewById(R.id.R14);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R14"));
		 	text = (TextView) view.findViewById(R.id.R15);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R15"));
		 	text = (TextView) view.findViewById(R.id.R16);
		 	text.setTextColor(0xff87ceeb);
		 	text.setText(FollowRecord.get("R16"));
		 	
		Log.v("NVN", "Follow Adapter");
		// Returns the same view that was passed in when it was recycled, otherwise the newly
		// inflated one.
		return view; 
	} 
}
