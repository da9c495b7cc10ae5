/*
 * Turns a list of one-entry maps into list rows, each showing the map's "report" text. The first
 * row bound whose text starts with "Transactions" sets a flag and records its position. After
 * that, rows at or past that position get text size 12 and earlier rows get 18. The flag and
 * position live in adapter fields updated inside getView, so sizes depend on which rows have been
 * bound so far.
 */
package com.solrera.sniffle;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GetReportAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor argument, so the adapter reads the caller's list directly.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    private LayoutInflater inflater = null;
    
    
    
    /****************************************************************************************
     * 
     *  ReportRecord
     */
    public static HashMap<String, String> ReportRecord;

    private Context context;
    private Activity activity;
    
    /**
     * Stays true once set; nothing resets it.
     */
    boolean bTransactions = false;
    /**
     * Overwritten each time a "Transactions" row is bound, so it holds that row's latest bound
     * position.
     */
    int nTransactionsStartAt;

	public GetReportAdapter(Context c, ArrayList<HashMap<String, String>> d) {
		 inflater = LayoutInflater.from(c);
		 context = c;

        data = d;
    }

    /**
     * The row count is the current list size, so lines added later show once the list refreshes.
     */
    public int getCount() {
        return data.size();
    }
    public Object getItem(int position) {
        return data.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    
    
    
    
    
    /****************************************************************************************
     * 
     *  getView
     */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
        // Recycled rows are reused; only a new row is inflated.
        if(convertView==null)
        	vi = inflater.inflate(R.layout.getreport_adapter, parent, false);
        
        
		// Static, so it holds the last row bound by any instance.
		ReportRecord = data.get(position);										// get the record
		
		// lines from the "Transactions" section on are shown in a smaller font
		if (ReportRecord.get("report").startsWith("Transactions")) {
			bTransactions = true;
			nTransactionsStartAt = position;
		}
        
        TextView textView = (TextView) vi.findViewById(R.id.reportdata);
        // Until a "Transactions" row is bound, the text size is left at whatever the inflated or
        // recycled view had.
        if (bTransactions == true) {
	        if (position >= nTransactionsStartAt) {
	        	textView.setTextSize(12);
	        }
	        else {
	        	textView.setTextSize(18);
	        }
        }
        textView.setText(ReportRecord.get("report"));
		
		return vi;
	} // end getView
	


}
