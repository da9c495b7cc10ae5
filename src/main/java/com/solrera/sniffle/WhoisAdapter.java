package com.solrera.sniffle;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Whois's lines, one "who" line a row.
 */
public class WhoisAdapter extends ReportListAdapter {

    public WhoisAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        super(c, d, "who");
    }
}
