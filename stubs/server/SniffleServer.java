/*
 * Stand-in for the Sniffle server, which can't be had here: a plain Java 17 program that
 * answers every request the app sends, as the app's code defines the protocol, computing its
 * answers from the request and from this machine (/proc and the address the user typed).
 *
 *     java stubs/server/SniffleServer.java [reports folder]
 *
 * It listens on 127.0.0.1, TCP port 12155, and keeps its reports in the given folder
 * (./reports by default). It prints one line for each request it serves.
 */
package server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SniffleServer {

    public static final int PORT = 12155;

    /** The keys of the app's screens, as a server is set up with its clients' keys. */
    static final String[] KEYS = {"PLACEHOLDER_KEY!", "REPLACE_WITH_KEY", "CHANGE_ME_16_KEY",
            "CHANGE_ME_KEY_16", "AES_KEY_16_BYTES", "jkeedfiseecndede"};
    static final String LETTERS = "RGPTWtFLSBlbKE";
    static final int REQUEST = 176;
    static final String LAST = "Last Record";
    static final String[] TCP_STATES = {"", "ESTABLISHED", "SYN_SENT", "SYN_RECV", "FIN_WAIT1",
            "FIN_WAIT2", "TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN", "CLOSING"};

    private final File reports;
    private final ServerSocket listener;
    private final Map<String, Recorder> recorders = new ConcurrentHashMap<>();

    /** A request as it came in: its key, letter, device id and argument. */
    record Request(String key, char letter, String device, String argument) {
    }

    /** One line of /proc/net/tcp or udp (and their IPv6 forms). */
    record Connection(String protocol, InetAddress local, int localPort, InetAddress remote,
                      int remotePort, String state, long txQueue, long rxQueue, String timer,
                      String retransmits, String uid, String inode) {
        String localText() {
            return local.getHostAddress() + ":" + localPort;
        }

        String remoteText() {
            return remote.getHostAddress() + ":" + remotePort;
        }

        String summary() {
            return protocol + " " + localText() + " -> " + remoteText() + " " + state;
        }
    }

    public static void main(String[] args) throws IOException {
        SniffleServer server = start(new File(args.length > 0 ? args[0] : "reports"));
        System.out.println("Sniffle server stand-in on 127.0.0.1:" + PORT + ", reports in "
                + server.reports.getAbsolutePath());
    }

    /** Starts serving on its own threads. */
    public static SniffleServer start(File reports) throws IOException {
        SniffleServer server = new SniffleServer(reports);
        Thread accept = new Thread(server::acceptLoop, "SniffleServer");
        accept.start();
        return server;
    }

    private SniffleServer(File reports) throws IOException {
        this.reports = reports;
        reports.mkdirs();
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    /** Stops listening and ends every recording. */
    public void stop() throws IOException {
        listener.close();
        for (Recorder recorder : recorders.values()) {
            recorder.finish();
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket), "SniffleServer client").start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Request request = read(in);
            if (request == null) {
                return;
            }
            System.out.println(request.letter() + " device=" + request.device() + " argument=" + request.argument());
            switch (request.letter()) {
                case 'R' -> sendLines(out, request, listReports());
                case 'G' -> sendLines(out, request, report(request.argument()));
                case 'P' -> ping(out, request);
                case 'T' -> trace(out, request);
                case 'W' -> sendLines(out, request, whois(request.argument()));
                case 't' -> traffic(out, request);
                case 'F' -> stream(in, out, request, request.argument());
                case 'L' -> stream(in, out, request, null);
                case 'S' -> record("Follow " + request.argument(), request.argument());
                case 'l' -> record("Live capture", null);
                case 'B' -> stopRecording("Follow " + request.argument());
                case 'b' -> stopRecording("Live capture");
                case 'K' -> keepList("Kill list", request);
                case 'E' -> keepList("Echo list", request);
                default -> { }
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    /** Reads one request and finds the key it came in; null at the end of the stream. */
    static Request read(InputStream in) throws IOException {
        byte[] packet = in.readNBytes(REQUEST);
        if (packet.length < REQUEST) {
            return null;
        }
        for (String key : KEYS) {
            try {
                byte[] clear = crypt(Cipher.DECRYPT_MODE, key, packet);
                if (clear.length == 162 && LETTERS.indexOf(clear[32]) >= 0) {
                    return new Request(key, (char) clear[32], text(clear, 0, 32), text(clear, 38, 124));
                }
            } catch (Exception e) {
                // not this key
            }
        }
        throw new IOException("a request in no known key");
    }

    static byte[] crypt(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
        return cipher.doFinal(data);
    }

    static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII).trim();
    }

    /** Puts text, cut to leave its terminating zero, into a cell of a clear block. */
    static void put(byte[] block, int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, Math.min(bytes.length, length - 1));
    }

    static void send(DataOutputStream out, Request request, byte[] clear) throws Exception {
        out.write(crypt(Cipher.ENCRYPT_MODE, request.key(), clear));
        out.flush();
    }

    static void sendLine(DataOutputStream out, Request request, String line) throws Exception {
        byte[] block = new byte[512];
        put(block, 0, 512, line);
        send(out, request, block);
    }

    static void sendLines(DataOutputStream out, Request request, List<String> lines) throws Exception {
        for (String line : lines) {
            sendLine(out, request, line);
        }
        sendLine(out, request, LAST);
    }

    // ---- reports (R, G) ----

    List<String> listReports() {
        String[] names = reports.list();
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        list.sort(null);
        return list;
    }

    List<String> report(String name) throws IOException {
        if (!listReports().contains(name)) {
            return List.of("No report named " + name);
        }
        return Files.readAllLines(new File(reports, name).toPath());
    }

    private synchronized void writeReport(String name, List<String> lines, boolean append) throws IOException {
        Files.write(new File(reports, name).toPath(), lines, StandardCharsets.US_ASCII, StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    // ---- ping, trace route, whois (P, T, W) ----

    /** The typed address, or null after telling the client that it doesn't resolve. */
    static InetAddress resolve(DataOutputStream out, Request request) throws Exception {
        try {
            if (!request.argument().isEmpty()) {
                return InetAddress.getByName(request.argument());
            }
        } catch (UnknownHostException e) {
            // told below
        }
        sendLines(out, request, List.of("Cannot resolve address " + request.argument()));
        return null;
    }

    static void ping(DataOutputStream out, Request request) throws Exception {
        InetAddress address = resolve(out, request);
        if (address == null) {
            return;
        }
        int received = 0;
        for (int i = 1; i <= 4; i++) {
            long start = System.nanoTime();
            // InetAddress.isReachable sends an ICMP echo only when the process is allowed to, and
            // otherwise tries a TCP connection to port 7, so unlike a ping tool a reply here is
            // not always an ICMP echo reply, and a try can time out at a host that would answer
            // ICMP.
            boolean reached = address.isReachable(2000);
            double millis = (System.nanoTime() - start) / 1e6;
            if (reached) {
                received++;
                sendLine(out, request, String.format("Reply from %s: try %d time=%.2f ms", address.getHostAddress(), i, millis));
            } else {
                sendLine(out, request, "Try " + i + " to " + address.getHostAddress() + " timed out");
            }
        }
        sendLines(out, request, List.of(String.format("%s: 4 sent, %d received, %d%% lost",
                address.getHostAddress(), received, (4 - received) * 25)));
    }

    static void trace(DataOutputStream out, Request request) throws Exception {
        InetAddress address = resolve(out, request);
        if (address == null) {
            return;
        }
        // Unlike a trace route, which lists the router that answers at each hop, this asks only
        // whether the target itself answers within ttl hops. So each line shows either the target
        // or no answer, and the loop stops at the first ttl that reaches it.
        for (int ttl = 1; ttl <= 30; ttl++) {
            long start = System.nanoTime();
            if (address.isReachable(null, ttl, 1000)) {
                sendLine(out, request, String.format("%2d  %s  %.2f ms", ttl, address.getHostAddress(),
                        (System.nanoTime() - start) / 1e6));
                break;
            }
            sendLine(out, request, String.format("%2d  *  no answer", ttl));
        }
        sendLine(out, request, LAST);
    }

    static List<String> whois(String argument) {
        try {
            InetAddress address = InetAddress.getByName(argument);
            // Unlike a whois lookup, which asks a registry server over TCP port 43, nothing is
            // queried: these lines come from the resolver and from the address's own range checks.
            return List.of("Address: " + address.getHostAddress(),
                    "Host name: " + address.getCanonicalHostName(),
                    "Version: " + (address.getAddress().length == 4 ? "IPv4" : "IPv6"),
                    "Loopback: " + yes(address.isLoopbackAddress()),
                    "Site local: " + yes(address.isSiteLocalAddress()),
                    "Link local: " + yes(address.isLinkLocalAddress()),
                    "Multicast: " + yes(address.isMulticastAddress()),
                    "No whois server can be reached from this server");
        } catch (UnknownHostException e) {
            return List.of("Cannot resolve address " + argument);
        }
    }

    static String yes(boolean value) {
        return value ? "yes" : "no";
    }

    // ---- traffic (t) ----

    /** One record an interface: its name and packets, then its bytes and the protocols' counts. */
    static void traffic(DataOutputStream out, Request request) throws Exception {
        Map<String, Long> snmp = snmp();
        for (String line : Files.readAllLines(new File("/proc/net/dev").toPath())) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            long[] dev = numbers(line.substring(colon + 1).trim().split("\\s+"), 0);
            byte[] block = new byte[520];
            put(block, 0, 30, "Packets in " + dev[1]);
            put(block, 30, 30, "Packets out " + dev[9]);
            put(block, 60, 20, line.substring(0, colon).trim());
            long[] values = new long[55];
            values[0] = dev[0] + dev[8];
            values[1] = field(snmp, "Udp", "InDatagrams");
            values[2] = field(snmp, "Udp", "OutDatagrams");
            values[3] = field(snmp, "Tcp", "InSegs");
            values[4] = field(snmp, "Tcp", "OutSegs");
            values[5] = field(snmp, "Icmp", "InMsgs");
            values[6] = field(snmp, "Icmp", "OutMsgs");
            System.arraycopy(dev, 0, values, 7, Math.min(dev.length, 48));
            ByteBuffer longs = ByteBuffer.wrap(block, 80, 440).order(ByteOrder.LITTLE_ENDIAN);
            for (long value : values) {
                longs.putLong(value);
            }
            send(out, request, block);
        }
        byte[] last = new byte[520];
        put(last, 0, 30, LAST);
        send(out, request, last);
    }

    /** /proc/net/snmp, a line of each protocol's names, then one of its values: "Tcp:InSegs" keys. */
    static Map<String, Long> snmp() throws IOException {
        Map<String, Long> map = new HashMap<>();
        List<String> lines = Files.readAllLines(new File("/proc/net/snmp").toPath());
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            String[] names = lines.get(i).split("\\s+");
            long[] values = numbers(lines.get(i + 1).split("\\s+"), 1);
            for (int j = 1; j < names.length && j - 1 < values.length; j++) {
                map.put(names[0] + names[j], values[j - 1]);
            }
        }
        return map;
    }

    static long field(Map<String, Long> snmp, String protocol, String name) {
        return snmp.getOrDefault(protocol + ":" + name, 0L);
    }

    static long[] numbers(String[] words, int from) {
        long[] values = new long[Math.max(0, words.length - from)];
        for (int i = from; i < words.length; i++) {
            try {
                values[i - from] = Long.parseLong(words[i]);
            } catch (NumberFormatException e) {
                values[i - from] = 0;
            }
        }
        return values;
    }

    // ---- the socket table (F, L, S, l) ----

    /** This machine's sockets whose local or remote address is the given one (all for null). */
    static List<Connection> connections(InetAddress followed) throws IOException {
        List<Connection> list = new ArrayList<>();
        for (String protocol : new String[]{"tcp", "tcp6", "udp", "udp6"}) {
            File table = new File("/proc/net/" + protocol);
            if (!table.canRead()) {
                continue;
            }
            List<String> lines = Files.readAllLines(table.toPath());
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 10) {
                    continue;
                }
                String[] local = f[1].split(":");
                String[] remote = f[2].split(":");
                String[] queues = f[4].split(":");
                int state = Integer.parseInt(f[3], 16);
                String name = protocol.startsWith("udp") ? (state == 1 ? "ESTABLISHED" : "UNCONNECTED")
                        : state < TCP_STATES.length ? TCP_STATES[state] : f[3];
                Connection c = new Connection(protocol.toUpperCase(), address(local[0]), Integer.parseInt(local[1], 16),
                        address(remote[0]), Integer.parseInt(remote[1], 16), name,
                        Long.parseLong(queues[0], 16), Long.parseLong(queues[1], 16), f[5], f[6], f[7], f[9]);
                if (followed == null || followed.equals(c.local()) || followed.equals(c.remote())) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** An address as /proc writes it: hex words in the machine's (little-endian) byte order. */
    static InetAddress address(String hex) throws UnknownHostException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int word = 0; word < bytes.length; word += 4) {
            for (int i = 0; i < 4; i++) {
                bytes[word + 3 - i] = (byte) Integer.parseInt(hex.substring((word + i) * 2, (word + i) * 2 + 2), 16);
            }
        }
        return InetAddress.getByAddress(bytes);
    }

    /** The 1560-byte record of a socket, in the cells that the app's FollowAdapter shows. */
    static byte[] packetRecord(Connection c, int pass, String heading) {
        // Each record is one row of the kernel's socket table, read again on every pass. Unlike a
        // packet capture, no traffic is read, so the queues, timer and retransmits belong to the
        // socket, not to a packet.
        String[] cells = {
                "Socket", c.protocol(), "Queue", "tx " + c.txQueue(), "rx " + c.rxQueue(),
                "Inode", c.inode(), "Owner", "uid " + c.uid(), "Pass " + pass,
                "Addresses", "Local", c.localText(), "Remote", c.remoteText(), "", "", "",
                "Src IP-" + c.localText(), "Dst IP-" + c.remoteText(),
                "State", c.state(), "Timer", c.timer(), "Retransmits", c.retransmits(),
                "Flags-" + c.state(), "", "", ""};
        byte[] block = new byte[1560];
        for (int i = 0; i < cells.length; i++) {
            put(block, i * 32, 32, cells[i]);
        }
        String[] lines = {c.summary(), heading, new Date().toString(), "", "", ""};
        for (int i = 0; i < lines.length; i++) {
            put(block, 960 + i * 100, 100, lines[i]);
        }
        return block;
    }

    /**
     * Sends a record for each socket of the followed address (every socket for live capture),
     * a pass about once a second, until B or b comes on the same connection.
     */
    void stream(InputStream in, DataOutputStream out, Request request, String followed) throws Exception {
        InetAddress address = followed == null ? null : InetAddress.getByName(followed);
        String heading = followed == null ? "Live capture for " + request.argument() : "Following " + followed;
        boolean[] stopped = {false};
        Thread reader = new Thread(() -> {
            try {
                Request next;
                while ((next = read(in)) != null && next.letter() != 'B' && next.letter() != 'b') {
                    System.out.println(next.letter() + " ignored while streaming");
                }
                if (next != null) {
                    System.out.println(next.letter() + " device=" + next.device() + " argument=" + next.argument());
                }
            } catch (IOException e) {
                // the client has gone
            }
            synchronized (stopped) {
                stopped[0] = true;
                stopped.notifyAll();
            }
        }, "SniffleServer stream");
        reader.start();
        for (int pass = 1; ; pass++) {
            for (Connection c : connections(address)) {
                synchronized (stopped) {
                    if (stopped[0]) {
                        return;
                    }
                }
                send(out, request, packetRecord(c, pass, heading));
            }
            synchronized (stopped) {
                if (!stopped[0]) {
                    stopped.wait(1000);
                }
                if (stopped[0]) {
                    return;
                }
            }
        }
    }

    /** Writes a report's socket lines while it runs: a line for each socket state first seen. */
    class Recorder extends Thread {
        private final String name;
        private final InetAddress followed;
        private volatile boolean running = true;

        Recorder(String name, InetAddress followed) {
            super("SniffleServer " + name);
            this.name = name;
            this.followed = followed;
        }

        @Override
        public void run() {
            Set<String> seen = new HashSet<>();
            try {
                writeReport(name, List.of(name, "Started " + new Date(), "Transactions"), false);
                while (running) {
                    List<String> lines = new ArrayList<>();
                    for (Connection c : connections(followed)) {
                        if (seen.add(c.summary())) {
                            lines.add(c.summary());
                        }
                    }
                    writeReport(name, lines, true);
                    synchronized (this) {
                        if (running) {
                            wait(1000);
                        }
                    }
                }
                writeReport(name, List.of("Stopped " + new Date()), true);
            } catch (Exception e) {
                System.out.println(name + " ended: " + e.getMessage());
            }
        }

        synchronized void finish() {
            running = false;
            notifyAll();
        }
    }

    void record(String name, String followed) throws Exception {
        Recorder recorder = new Recorder(name, followed == null ? null : InetAddress.getByName(followed));
        if (recorders.putIfAbsent(name, recorder) == null) {
            recorder.start();
        }
    }

    void stopRecording(String name) throws InterruptedException {
        Recorder recorder = recorders.remove(name);
        if (recorder != null) {
            recorder.finish();
            recorder.join();
        }
    }

    // ---- kill and echo lists (K, E) ----

    void keepList(String name, Request request) throws IOException {
        List<String> lines = new ArrayList<>(List.of(name, "Device " + request.device(), "Set " + new Date()));
        for (String item : request.argument().split("[,;\\s]+")) {
            if (!item.isEmpty()) {
                lines.add(item);
            }
        }
        writeReport(name, lines, false);
    }
}
