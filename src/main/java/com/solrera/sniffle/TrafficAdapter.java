/*
 * Binds each row of a list view to one traffic record, drawn as two horizontal bar charts, a pie
 * chart and a set of text fields. The adapter holds two parallel lists, one of string maps and one
 * of long maps, and the entry at the same position in each describes the same row. For every row,
 * getView inflates or reuses the layout and sizes both bar charts from Traffic.nWidth. It then
 * points the static TrafficRecordString and TrafficRecordLong at that row's maps and reads fixed
 * keys such as R1C3 through R50C3 from them. The six protocol slots keep matching colors in all
 * three charts through MY_COLORS, and the pie chart also divides by totals read from static fields
 * of Traffic.
 */
package com.solrera.sniffle;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Row positions double as item ids, and getItem hands back only the string map, so a caller that
 * needs the numbers must read longdata at the same index.
 */
public class TrafficAdapter extends BaseAdapter {


    /**
     * Six colors indexed in the bar order used below: 0 is ICMP Out, 1 ICMP In, 2 UDP Out, 3 UDP
     * In, 4 TCP out and 5 TCP in. The custom legends pick their colors by the same indices, so
     * bar, legend and pie colors agree only while these indices stay lined up.
     */
    public static final int[] MY_COLORS = {
            Color.rgb(193, 37, 82),
            Color.rgb(255, 102, 0),
            Color.rgb(245, 199, 0),
            Color.rgb(106, 150, 31),
            Color.rgb(179, 100, 53),
            Color.rgb(0, 0, 200)
    };


    /**
     * Static, so it holds the map of whichever row getView bound last and is overwritten on every
     * call, whatever row is being drawn.
     */
    public static HashMap<String , String> TrafficRecordString;
    /**
     * Shares TrafficRecordString's behavior; getView reads every numeric cell through this map, so
     * each key it asks for must be present, because unboxing a missing (null) value throws
     * NullPointerException.
     */
    public static HashMap<String , Long> TrafficRecordLong;
    /**
     * Text cells per row position; the size of this list is the adapter's count.
     */
    private ArrayList<HashMap<String, String>> stringdata = new ArrayList<HashMap<String, String>>();
    /**
     * Numbers per row, matched to stringdata by index; longdata.get(position) throws
     * IndexOutOfBoundsException if this list is shorter than stringdata.
     */
    private ArrayList<HashMap<String, Long>> longdata = new ArrayList<HashMap<String, Long>>();
    private LayoutInflater inflater = null;
    private Context context;
    HorizontalBarChart cBarChart;

    /**
     * Keeps the caller's two lists by reference rather than copying them, so later changes to
     * those lists show up the next time a row is bound.
     */
    public TrafficAdapter(Context context, ArrayList<HashMap<String, String>> stringdata, ArrayList<HashMap<String, Long>> longdata) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.stringdata = stringdata;
        this.longdata = longdata;
    }

    /**
     * Counts only stringdata, so longdata must have at least as many entries or getView fails for
     * the extra positions.
     */
    public int getCount() {
        return stringdata.size();
    }

    /**
     * Returns only the string map; the numeric map for the same row is not reachable through this
     * method.
     */
    public Object getItem(int arg0) {
        return stringdata.get(arg0);
    }

    /**
     * Uses the position itself as the id, so an id follows the slot, not the record, if the lists
     * are reordered.
     */
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Runs on every bind, including for recycled rows, and sets every chart and text field again
     * so no values from an earlier row stay visible.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        
        // Logs at verbose level once per bound row.
        Log.v("NVN","GetView");
        // A non-null convertView is an earlier row of this layout handed back for reuse; only when
        // it is null is a new row inflated, and it is not attached to the parent because the list
        // adds it itself.
        if (convertView != null) {
            rowView = convertView;
        } else {

            rowView = inflater.inflate(R.layout.activity_traffic_adapter, parent, false);

        }

        // Each bar chart gets half of Traffic.nWidth by integer division, so a width of 1081 gives
        // 540 per chart. This is redone on every call because a recycled row keeps whatever width
        // it was last given.
        View TrafficChart = rowView.findViewById(R.id.barchart);
        ViewGroup.LayoutParams param1 = TrafficChart.getLayoutParams();
        param1.width = Traffic.nWidth/2;
        TrafficChart.setLayoutParams(param1);

        TrafficChart = rowView.findViewById(R.id.barchart2);
        param1 = TrafficChart.getLayoutParams();
        param1.width = Traffic.nWidth/2;
        TrafficChart.setLayoutParams(param1);

        // Points the shared static maps at this row; every read below goes through them.
        TrafficRecordString = stringdata.get(position);
        TrafficRecordLong = longdata.get(position);

        //with MPAndroid

        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<BarEntry> entries2 = new ArrayList<>();
        ArrayList<String> Labels = new ArrayList<>();
        ArrayList<String> Labels2 = new ArrayList<>();
        HorizontalBarChart SmallBarChart;
        Description Desc;

        // First chart: each bar is one protocol cell as a percentage of R1C3.
        SmallBarChart  = (HorizontalBarChart) rowView.findViewById(R.id.barchart);
        Desc = new Description();
        Desc.setText("This Device by %");
        Desc.setTextColor(Color.WHITE);
        Desc.setTextSize(10f);
        SmallBarChart.setDescription(Desc);
        SmallBarChart.getAxisLeft().setTextColor(Color.WHITE);
        SmallBarChart.getXAxis().setTextColor(Color.WHITE);
        SmallBarChart.getLegend().setTextColor(Color.WHITE);

        // The cast makes each division float, so R7C3 = 512 and R1C3 = 2048 give 512 / 2048 * 100
        // = 25.0. When R1C3 is 0 the bar is set to 0, since float division would give NaN for 0 /
        // 0 and infinity for any other numerator.
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(0, (float) TrafficRecordLong.get("R7C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(0, 0));
        }
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(1, (float) TrafficRecordLong.get("R6C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(1, 0));
        }
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(2, (float) TrafficRecordLong.get("R3C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(2, 0));
        }
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(3, (float) TrafficRecordLong.get("R2C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(3, 0));
        }
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(4, (float) TrafficRecordLong.get("R5C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(4, 0));
        }
        if (TrafficRecordLong.get("R1C3")!=0) {
            entries.add(new BarEntry(5, (float) TrafficRecordLong.get("R4C3")/TrafficRecordLong.get("R1C3")*100));
        } else {
            entries.add(new BarEntry(5, 0));
        }

        // Labels go in the same order as the bar indices above, so label i names the bar at x = i:
        // R7C3 is ICMP Out, R6C3 ICMP In, R3C3 UDP Out, R2C3 UDP In, R5C3 TCP out and R4C3 TCP in.
        Labels.add("ICMP Out");
        Labels.add("ICMP In");
        Labels.add("UDP Out");
        Labels.add("UDP In");
        Labels.add("TCP out");
        Labels.add("TCP in");

        // One data set holds all six bars, and setColors assigns MY_COLORS by entry index, so each
        // bar takes the color its legend entry shows.
        BarDataSet dataSet = new BarDataSet(entries, "Data Set" );
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setVisible(true);
        dataSet.setValueTextSize(10f);
        dataSet.setColors(MY_COLORS);
        dataSet.setDrawValues(true);
        dataSet.setLabel("Protocols");
        dataSet.setValues(entries);

        BarData barData = new BarData(dataSet);
        Legend l= SmallBarChart.getLegend();
        l.getEntries();
        // The legend sits at the bottom left, in rows that wrap when the chart is too narrow for
        // all six entries.
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setWordWrapEnabled(true);
        l.setYEntrySpace(2);
        l.setTextSize(10f);
        l.setTextColor(Color.WHITE);
        // The legend is fixed and does not come from the data set; each entry takes its color from
        // MY_COLORS at its bar's index.
        l.setCustom(new LegendEntry[]{
                new LegendEntry(
                        "ICMP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[0]
                ) ,
                new LegendEntry(
                        "ICMP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[1]
                ) ,
                new LegendEntry(
                        "UDP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[2]
                ) ,
                new LegendEntry(
                        "UDP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[3]
                ) ,
                new LegendEntry(
                        "TCP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[4]
                ) ,
                new LegendEntry(
                        "TCP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[5]
                ) });
        l.setEnabled(true);

        // IndexAxisValueFormatter turns each x value into the label at that index of Labels, which
        // is why the bars use the whole numbers 0 through 5 as x values.
        SmallBarChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(Labels));
        // Animates both axes over 2000 ms on every bind, so a row scrolled back into view animates
        // again.
        SmallBarChart.animateXY(2000, 2000);
        SmallBarChart.setFitBars(true);
        SmallBarChart.setData(barData);
        SmallBarChart.setDrawValueAboveBar(true);
        // Fixing the value axis at 0 keeps bars measured from zero instead of from an
        // automatically chosen minimum.
        SmallBarChart.getAxisLeft().setAxisMinimum(0);
        // Asks the chart to redraw with the new data and settings.
        SmallBarChart.invalidate();

        // Second chart: the same six cells in the same bar order, shown as volume divided by 1024
        // instead of as a percentage.
        SmallBarChart  = (HorizontalBarChart) rowView.findViewById(R.id.barchart2);
        Desc = new Description();
        Desc.setText("Volume in kb");
        Desc.setTextColor(Color.WHITE);
        Desc.setTextSize(10f);
        SmallBarChart.setDescription(Desc);
        SmallBarChart.getAxisLeft().setTextColor(Color.WHITE);
        SmallBarChart.getXAxis().setTextColor(Color.WHITE);
        SmallBarChart.getLegend().setTextColor(Color.WHITE);
        // Each value is divided by 1024 as a long before it becomes a float, so the fraction is
        // dropped: 1500 gives 1 and anything below 1024 gives 0. No zero guard is needed because
        // the divisor is the constant 1024.
        entries2.add(new BarEntry(0, TrafficRecordLong.get("R7C3")/1024));
        entries2.add(new BarEntry(1, TrafficRecordLong.get("R6C3")/1024));
        entries2.add(new BarEntry(2, TrafficRecordLong.get("R3C3")/1024));
        entries2.add(new BarEntry(3, TrafficRecordLong.get("R2C3")/1024));
        entries2.add(new BarEntry(4, TrafficRecordLong.get("R5C3")/1024));
        entries2.add(new BarEntry(5, TrafficRecordLong.get("R4C3")/1024));

        Labels2.add("ICMP Out");
        Labels2.add("ICMP In");
        Labels2.add("UDP Out");
        Labels2.add("UDP In");
        Labels2.add("TCP out");
        Labels2.add("TCP in");

        // The set is created from entries, but setValues below replaces them with entries2, so
        // this chart plots only the divided volumes.
        dataSet = new BarDataSet(entries, "Data Set" );
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setVisible(true);
        dataSet.setValueTextSize(10f);
        dataSet.setColors(MY_COLORS);
        dataSet.setDrawValues(true);
        dataSet.setLabel("Protocols");
        dataSet.setValues(entries2);

        BarData barData2 = new BarData(dataSet);
        l= SmallBarChart.getLegend();
        l.getEntries();
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setWordWrapEnabled(true);
        l.setYEntrySpace(2);
        l.setTextSize(10f);
        l.setTextColor(Color.WHITE);
        // Same six entries and colors as the first chart's legend, so both bar charts read the
        // same way.
        l.setCustom(new LegendEntry[]{
                new LegendEntry(
                        "ICMP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[0]
                ) ,
                new LegendEntry(
                        "ICMP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[1]
                ) ,
                new LegendEntry(
                        "UDP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[2]
                ) ,
                new LegendEntry(
                        "UDP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[3]
                ) ,
                new LegendEntry(
                        "TCP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[4]
                ) ,
                new LegendEntry(
                        "TCP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[5]
                ) });
        l.setEnabled(true);

        SmallBarChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(Labels2));
        SmallBarChart.animateXY(2000, 2000);
        SmallBarChart.setFitBars(true);
        SmallBarChart.setData(barData2);
        SmallBarChart.setDrawValueAboveBar(true);
        SmallBarChart.getAxisLeft().setAxisMinimum(0);
        SmallBarChart.invalidate();
        ((TextView) rowView.findViewById(R.id.R1C1)).setText(TrafficRecordString.get("R1C1"));
        ((TextView) rowView.findViewById(R.id.R2C1)).setText(TrafficRecordString.get("R2C1"));
        ((TextView) rowView.findViewById(R.id.R3C1)).setText(TrafficRecordString.get("R3C1"));
        ((TextView) rowView.findViewById(R.id.R1C3)).setText(Long.toString(TrafficRecordLong.get("R1C3")/1024) + " kb");
        ((TextView) rowView.findViewById(R.id.R2C3)).setText(Long.toString(TrafficRecordLong.get("R2C3")/1024)+ " kb");
        ((TextView) rowView.findViewById(R.id.R3C3)).setText(Long.toString(TrafficRecordLong.get("R3C3")/1024)+ " kb");
        ((TextView) rowView.findViewById(R.id.R4C3)).setText(Long.toString(TrafficRecordLong.get("R4C3")/1024)+ " kb");
        ((TextView) rowView.findViewById(R.id.R5C3)).setText(Long.toString(TrafficRecordLong.get("R5C3")/1024)+ " kb");
        ((TextView) rowView.findViewById(R.id.R6C3)).setText(Long.toString(TrafficRecordLong.get("R6C3")/1024)+ " kb");
        ((TextView) rowView.findViewById(R.id.R7C3)).setText(Long.toString(TrafficRecordLong.get("R7C3")/1024)+ " kb");

        // The text fields set just above show R1C1 to R3C1 as given and R1C3 to R7C3 divided by
        // 1024 with a kb suffix, dropping fractions in the same way as the second chart. The pie
        // chart below compares this row with totals read from Traffic.
        ArrayList<PieEntry> pieentries = new ArrayList<>();
        ArrayList<PieEntry> pieentries2 = new ArrayList<>();
        PieChart pChart;
        Description pDes;

        pChart  = (PieChart) rowView.findViewById(R.id.piechart);
        pDes = new Description();
        pDes.setText("% of Global Traffic by Type");
        pDes.setTextColor(Color.WHITE);
        pDes.setTextSize(10f);
        pChart.setDescription(pDes);

        // Each slice is this row's cell as a percentage of the matching Traffic total, so R4C3 =
        // 300 against nTCPIn = 1200 gives 100 * 300 / 1200 = 25.0; a zero total gives a 0 slice
        // instead of NaN or infinity. Each value is a share of a different total, so the six need
        // not sum to 100, and the pie sizes slices by their proportion of whatever they do sum to.
        if (Traffic.nTCPIn!=0) {
            pieentries.add(new PieEntry(100* (float) TrafficRecordLong.get("R4C3")/Traffic.nTCPIn, 0f));
        } else {
            pieentries.add(new PieEntry(0f, 0f));
        }
        if (Traffic.nTCPOut!=0) {
            pieentries.add(new PieEntry(100* (float)TrafficRecordLong.get("R5C3")/Traffic.nTCPOut, 1f));
        } else {
            pieentries.add(new PieEntry(0f, 1f));
        }
        if (Traffic.nUDPIn!=0) {
            pieentries.add(new PieEntry(100* (float)TrafficRecordLong.get("R2C3")/Traffic.nUDPIn, 2f));
        } else {
            pieentries.add(new PieEntry(0f, 2f));
        }
        if (Traffic.nUDPOut!=0) {
            pieentries.add(new PieEntry(100* (float)TrafficRecordLong.get("R3C3")/Traffic.nUDPOut, 3f));
        } else {
            pieentries.add(new PieEntry(0f, 3f));
        }
        if (Traffic.nICMPIn!=0) {
            pieentries.add(new PieEntry(100* (float)TrafficRecordLong.get("R6C3")/Traffic.nICMPIn, 4f));
        } else {
            pieentries.add(new PieEntry(0f, 4f));
        }
        if (Traffic.nICMPOut!=0) {
            pieentries.add(new PieEntry(100* (float)TrafficRecordLong.get("R7C3")/Traffic.nICMPOut, 5f));
        } else {
            pieentries.add(new PieEntry(0f, 5f));
        }

        // Inserted at the front, so the final order is the reverse of MY_COLORS
        ArrayList<Integer> colors = new ArrayList<>();
        // Reversing matters because the slices were added in the reverse of the bar order: slice 0
        // (R4C3, TCP In) gets MY_COLORS[5] and slice 5 (R7C3, ICMP Out) gets MY_COLORS[0], which
        // matches the legend colors below.
        colors.add(0 , MY_COLORS[0]);
        colors.add(0 , MY_COLORS[1]);
        colors.add(0 , MY_COLORS[2]);
        colors.add(0 , MY_COLORS[3]);
        colors.add(0 , MY_COLORS[4]);
        colors.add(0 , MY_COLORS[5]);

        PieDataSet pieset = new PieDataSet(pieentries, "Data Set" );
        // Slice values are drawn in black, unlike the white text used on the bar charts.
        pieset.setValueTextColor(Color.BLACK);
        pieset.setVisible(true);
        pieset.setValueTextSize(10f);
        pieset.setColors(colors);
        pieset.setDrawValues(true);
        // Leaves a gap of 2 between neighbouring slices.
        pieset.setSliceSpace(2f);
        pieset.setLabel("Protocols");
        pieset.setValues(pieentries);

        PieData piedata = new PieData(pieset);
        Legend p= pChart.getLegend();
        p.getEntries();
        // This legend sits at the top right in a single column, unlike the bar charts' wrapped
        // rows at the bottom left.
        p.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        p.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        p.setOrientation(Legend.LegendOrientation.VERTICAL);
        p.setWordWrapEnabled(true);
        p.setYEntrySpace(2f);
        p.setTextSize(10f);
        p.setTextColor(Color.WHITE);

        // Entries keep the bar order and MY_COLORS indices, and they line up with the slices only
        // through the reversed color list built above.
        p.setCustom(new LegendEntry[]{
                new LegendEntry(
                        "ICMP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[0]
                ) ,
                new LegendEntry(
                        "ICMP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[1]
                ) ,
                new LegendEntry(
                        "UDP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[2]
                ) ,
                new LegendEntry(
                        "UDP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[3]
                ) ,
                new LegendEntry(
                        "TCP Out",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[4]
                ) ,
                new LegendEntry(
                        "TCP In",
                        Legend.LegendForm.CIRCLE,
                        10,
                        2,
                        null,
                        MY_COLORS[5]
                ) });
        p.setEnabled(true);

        pChart.animateXY(2000, 2000);
        pChart.setRotationEnabled(true);
        // A hole radius of 0 with a fully transparent inner ring draws a solid pie rather than a
        // ring.
        pChart.setHoleRadius(0f);
        pChart.setTransparentCircleAlpha(0);
        pChart.setDrawEntryLabels(true);
        // setData comes after the styling calls and invalidate comes last, so the redraw uses the
        // finished settings.
        pChart.setData(piedata);
        pChart.invalidate();

        // Capture the layout's TextView and set the string as its text
        ((TextView) rowView.findViewById(R.id.R8C3)).setText(Long.toString(TrafficRecordLong.get("R8C3")));
        ((TextView) rowView.findViewById(R.id.R9C3)).setText(Long.toString(TrafficRecordLong.get("R9C3")));
        ((TextView) rowView.findViewById(R.id.R10C3)).setText(Long.toString(TrafficRecordLong.get("R10C3")));
        ((TextView) rowView.findViewById(R.id.R11C3)).setText(Long.toString(TrafficRecordLong.get("R11C3")));
        ((TextView) rowView.findViewById(R.id.R12C3)).setText(Long.toString(TrafficRecordLong.get("R12C3")));
        ((TextView) rowView.findViewById(R.id.R13C3)).setText(Long.toString(TrafficRecordLong.get("R13C3")));
        ((TextView) rowView.findViewById(R.id.R14C3)).setText(Long.toString(TrafficRecordLong.get("R14C3")));
        ((TextView) rowView.findViewById(R.id.R15C3)).setText(Long.toString(TrafficRecordLong.get("R15C3")));
        ((TextView) rowView.findViewById(R.id.R16C3)).setText(Long.toString(TrafficRecordLong.get("R16C3")));
        ((TextView) rowView.findViewById(R.id.R17C3)).setText(Long.toString(TrafficRecordLong.get("R17C3")));
        ((TextView) rowView.findViewById(R.id.R18C3)).setText(Long.toString(TrafficRecordLong.get("R18C3")));
        ((TextView) rowView.findViewById(R.id.R19C3)).setText(Long.toString(TrafficRecordLong.get("R19C3")));
        ((TextView) rowView.findViewById(R.id.R20C3)).setText(Long.toString(TrafficRecordLong.get("R20C3")));
        ((TextView) rowView.findViewById(R.id.R21C3)).setText(Long.toString(TrafficRecordLong.get("R21C3")));
        ((TextView) rowView.findViewById(R.id.R22C3)).setText(Long.toString(TrafficRecordLong.get("R22C3")));
        ((TextView) rowView.findViewById(R.id.R23C3)).setText(Long.toString(TrafficRecordLong.get("R23C3")));
        ((TextView) rowView.findViewById(R.id.R24C3)).setText(Long.toString(TrafficRecordLong.get("R24C3")));
        ((TextView) rowView.findViewById(R.id.R25C3)).setText(Long.toString(TrafficRecordLong.get("R25C3")));
        ((TextView) rowView.findViewById(R.id.R26C3)).setText(Long.toString(TrafficRecordLong.get("R26C3")));
        ((TextView) rowView.findViewById(R.id.R27C3)).setText(Long.toString(TrafficRecordLong.get("R27C3")));
        ((TextView) rowView.findViewById(R.id.R28C3)).setText(Long.toString(TrafficRecordLong.get("R28C3")));
        ((TextView) rowView.findViewById(R.id.R29C3)).setText(Long.toString(TrafficRecordLong.get("R29C3")));
        ((TextView) rowView.findViewById(R.id.R30C3)).setText(Long.toString(TrafficRecordLong.get("R30C3")));
        ((TextView) rowView.findViewById(R.id.R31C3)).setText(Long.toString(TrafficRecordLong.get("R31C3")));
        ((TextView) rowView.findViewById(R.id.R32C3)).setText(Long.toString(TrafficRecordLong.get("R32C3")));
        ((TextView) rowView.findViewById(R.id.R33C3)).setText(Long.toString(TrafficRecordLong.get("R33C3")));
        ((TextView) rowView.findViewById(R.id.R34C3)).setText(Long.toString(TrafficRecordLong.get("R34C3")));
        ((TextView) rowView.findViewById(R.id.R35C3)).setText(Long.toString(TrafficRecordLong.get("R35C3")));
        ((TextView) rowView.findViewById(R.id.R36C3)).setText(Long.toString(TrafficRecordLong.get("R36C3")));
        ((TextView) rowView.findViewById(R.id.R37C3)).setText(Long.toString(TrafficRecordLong.get("R37C3")));
        ((TextView) rowView.findViewById(R.id.R38C3)).setText(Long.toString(TrafficRecordLong.get("R38C3")));
        ((TextView) rowView.findViewById(R.id.R39C3)).setText(Long.toString(TrafficRecordLong.get("R39C3")));
        ((TextView) rowView.findViewById(R.id.R40C3)).setText(Long.toString(TrafficRecordLong.get("R40C3")));
        ((TextView) rowView.findViewById(R.id.R41C3)).setText(Long.toString(TrafficRecordLong.get("R41C3")));
        ((TextView) rowView.findViewById(R.id.R42C3)).setText(Long.toString(TrafficRecordLong.get("R42C3")));
        ((TextView) rowView.findViewById(R.id.R43C3)).setText(Long.toString(TrafficRecordLong.get("R43C3")));
        ((TextView) rowView.findViewById(R.id.R44C3)).setText(Long.toString(TrafficRecordLong.get("R44C3")));
        ((TextView) rowView.findViewById(R.id.R45C3)).setText(Long.toString(TrafficRecordLong.get("R45C3")));
        ((TextView) rowView.findViewById(R.id.R46C3)).setText(Long.toString(TrafficRecordLong.get("R46C3")));
        ((TextView) rowView.findViewById(R.id.R47C3)).setText(Long.toString(TrafficRecordLong.get("R47C3")));
        ((TextView) rowView.findViewById(R.id.R48C3)).setText(Long.toString(TrafficRecordLong.get("R48C3")));
        ((TextView) rowView.findViewById(R.id.R49C3)).setText(Long.toString(TrafficRecordLong.get("R49C3")));
        ((TextView) rowView.findViewById(R.id.R50C3)).setText(Long.toString(TrafficRecordLong.get("R50C3")));

        // The cells R8C3 through R50C3 set just above are shown as raw numbers, with no division
        // or suffix, and each of those keys must exist in the row's long map or unboxing throws.
        // The returned view is either the recycled convertView or the newly inflated row.
        return rowView;
    }
}
