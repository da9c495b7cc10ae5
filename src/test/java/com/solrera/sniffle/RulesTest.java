/*
 * Unit checks, under Robolectric, of the adapters' row views and of the byte helpers in Utilities.
 * Each adapter test builds rows with getView on a bare FrameLayout parent and reads text size,
 * chart values or text colours from them. The byte tests trace fixed arrays through ByteToString,
 * byteToLong, encrypt and decrypt. One test sets Traffic's static totals and puts nTCPIn back to 0
 * afterwards.
 */
package com.solrera.sniffle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** How the adapters show a record, and the packet helpers that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final Context context = RuntimeEnvironment.getApplication();
    final FrameLayout parent = new FrameLayout(context);

    /**
     * A one-entry record, the shape these adapters read.
     */
    static HashMap<String, String> record(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void reportLinesFromTransactionsOnAreSmaller() {
        ArrayList<HashMap<String, String>> lines = new ArrayList<>(List.of(
                record("report", "Summary"), record("report", "Transactions"), record("report", "TCP 1")));
        GetReportAdapter adapter = new GetReportAdapter(context, lines);
        float[] sizes = new float[3];
        // Rows are built out of order, 1 before 0, so the test also shows that row 0's larger size
        // does not depend on a call for Transactions coming first.
        for (int position : new int[]{1, 0, 2}) {
            sizes[position] = ((TextView) adapter.getView(position, null, parent).findViewById(R.id.reportdata)).getTextSize();
        }
        assertTrue(sizes[0] > sizes[1]);
        assertEquals(sizes[1], sizes[2], 0f);
    }

    /**
     * Fills R1C3 through R55C3 with 0, then puts the four arguments in R1C3, R2C3, R4C3 and R7C3.
     */
    static ArrayList<HashMap<String, Long>> counts(long total, long udpIn, long tcpIn, long icmpOut) {
        HashMap<String, Long> longs = new HashMap<>();
        for (int i = 1; i <= 55; i++) {
            longs.put("R" + i + "C3", 0L);
        }
        longs.put("R1C3", total);
        longs.put("R2C3", udpIn);
        longs.put("R4C3", tcpIn);
        longs.put("R7C3", icmpOut);
        return new ArrayList<>(List.of(longs));
    }

    /**
     * R1C1 to R3C1 give the row its interface name and packet labels.
     */
    View trafficRow(ArrayList<HashMap<String, Long>> longs) {
        HashMap<String, String> texts = record("R1C1", "eth0");
        texts.put("R2C1", "Packets in 1");
        texts.put("R3C1", "Packets out 2");
        return new TrafficAdapter(context, new ArrayList<>(List.of(texts)), longs).getView(0, null, parent);
    }

    @Test
    public void trafficBarsAreSharesOfTheRecordsTotalAndZeroWithoutOne() {
        // Worked case: bar 0 is 512 of 2048 = 25 and bar 3 is 1024 of 2048 = 50; with a total of
        // 0, bar 0 comes out 0.
        HorizontalBarChart bars = (HorizontalBarChart) trafficRow(counts(2048, 1024, 0, 512)).findViewById(R.id.barchart);
        assertEquals(25f, bars.getData().getDataSet().getValues().get(0).getY(), 0.001f);
        assertEquals(50f, bars.getData().getDataSet().getValues().get(3).getY(), 0.001f);

        bars = (HorizontalBarChart) trafficRow(counts(0, 1024, 0, 512)).findViewById(R.id.barchart);
        assertEquals(0f, bars.getData().getDataSet().getValues().get(0).getY(), 0f);
    }

    @Test
    public void trafficSlicesAreSharesOfTheGlobalTotalsAndZeroWithoutThem() {
        // Traffic's totals are static; slice 0 is 300 of nTCPIn 1200 = 25, and nTCPIn is reset to
        // 0 so later tests do not see it.
        Traffic.nTCPIn = 1200;
        Traffic.nUDPIn = 0;
        PieChart pie = (PieChart) trafficRow(counts(2048, 1024, 300, 0)).findViewById(R.id.piechart);
        assertEquals(25f, pie.getData().getDataSet().getValues().get(0).getValue(), 0.001f);
        assertEquals(0f, pie.getData().getDataSet().getValues().get(2).getValue(), 0f);
        Traffic.nTCPIn = 0;
    }

    @Test
    public void packetRowsAreColouredByTheirLabels() {
        HashMap<String, String> labelled = new HashMap<>();
        HashMap<String, String> plain = new HashMap<>();
        // Every cell gets a space so each TextView has text; only the labelled record carries the
        // Src IP, Dst IP and Flags prefixes.
        for (String key : new String[]{"R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10"}) {
            for (String column : new String[]{"C1", "C2", "C3"}) {
                labelled.put(key + column, " ");
                plain.put(key + column, " ");
            }
        }
        labelled.put("R9C2", "Src IP-127.0.0.1:80");
        labelled.put("R10C2", "Dst IP-127.0.0.1:81");
        labelled.put("R7C3", "Flags-ESTABLISHED");
        FollowAdapter adapter = new FollowAdapter(context, new ArrayList<>(List.of(labelled, plain)));
        View row = adapter.getView(0, null, parent);
        // The labelled row takes the two colours; the plain row from the same adapter must not
        // keep them.
        assertEquals(0xffadd8e6, ((TextView) row.findViewById(R.id.R9C2)).getCurrentTextColor());
        assertEquals(0xff4682b4, ((TextView) row.findViewById(R.id.R10C2)).getCurrentTextColor());
        assertEquals(0xff4682b4, ((TextView) row.findViewById(R.id.R7C3)).getCurrentTextColor());
        row = adapter.getView(1, null, parent);
        assertNotEquals(0xffadd8e6, ((TextView) row.findViewById(R.id.R9C2)).getCurrentTextColor());
        assertNotEquals(0xff4682b4, ((TextView) row.findViewById(R.id.R10C2)).getCurrentTextColor());
        assertNotEquals(0xff4682b4, ((TextView) row.findViewById(R.id.R7C3)).getCurrentTextColor());
    }

    @Test
    public void byteStringsEndAtTheirZeroAndAnEmptyOneIsASpace() {
        // ByteToString stops at the first zero byte within the range: 0..6 gives "ab", 3..6 gives
        // "c", an all-zero range gives one space, and a range with no zero ends at its length.
        byte[] data = {'a', 'b', 0, 'c', 0, 0};
        assertEquals("ab", Utilities.ByteToString(data, 0, 6));
        assertEquals("c", Utilities.ByteToString(data, 3, 3));
        assertEquals(" ", Utilities.ByteToString(data, 4, 2));
        assertEquals("ab", Utilities.ByteToString(new byte[]{'a', 'b', 'c'}, 0, 2));
    }

    @Test
    public void longsAreReadLittleEndian() {
        // From offset 1, the bytes 1, 2, 0, ... give 1 + 2 × 256 = 513 = 0x0201, the low byte
        // first.
        byte[] data = {9, 1, 2, 0, 0, 0, 0, 0, 0};
        assertEquals(0x0201L, Utilities.byteToLong(data, 1));
    }

    @Test
    public void requestsEncryptTo176BytesAndBack() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] clear = new byte[200];
        // Only the first 162 of the 200 bytes are sealed, into 176; decrypt gives back exactly
        // those 162.
        Utilities.MoveData(clear, 32, "R".getBytes());
        byte[] sealed = Utilities.encrypt(key, clear, 162);
        assertEquals(176, sealed.length);
        assertArrayEquals(Arrays.copyOf(clear, 162), Utilities.decrypt(key, sealed, 176));
    }
}
