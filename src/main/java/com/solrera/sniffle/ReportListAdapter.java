/*
 * Shows a list of string maps as one text line per row, taking from each map the value under a key
 * fixed at construction; subclasses only choose that key.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One line of text a row: the value under sKey of each record, in the row's reportname view.
 * ListReports shows the report names ("report") with it.
 */
public class ReportListAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    private LayoutInflater inflater = null;
    private String sKey;

    public ReportListAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        this(c, d, "report");
    }

    /**
     * Subclasses pass their own key, such as "hop" or "who"; the list is kept by reference, not
     * copied, so later changes to it show on the next getView.
     */
    protected ReportListAdapter(Context c, ArrayList<HashMap<String, String>> d, String sRecordKey) {
        inflater = LayoutInflater.from(c);
        data = d;
        sKey = sRecordKey;
    }

    public int getCount() {
        return data.size();
    }
    public Object getItem(int position) {
        return data.get(position);
    }
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is and only a null convertView inflates a new one, so every
        // row must set its own text below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.reportlist_adapter, parent, false);

        TextView textView = (TextView) vi.findViewById(R.id.reportname);
        // A map without sKey gives null, which TextView shows as empty text.
        textView.setText(data.get(position).get(sKey));
        return vi;
    }
}
