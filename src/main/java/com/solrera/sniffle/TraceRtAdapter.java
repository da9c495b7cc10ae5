package com.solrera.sniffle;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TraceRt's hops and Ping's replies, one "hop" line a row.
 */
public class TraceRtAdapter extends ReportListAdapter {

    public TraceRtAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        super(c, d, "hop");
    }
}
