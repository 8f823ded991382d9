/*
 * Stand-in for the game's server, for runs and tests on this machine. The game server is not rebuilt here: this is
 * only a plain stand-in that lets the client run. It speaks the client's wire formats (TunnelClient, SocketReader,
 * SocketWriter; summed up in ../shared/PROTOCOL.md), prints every line the client sends as "<< line", and sends
 * the client the lines it is given on standard input or in a script ("!" lines send binary records, see USAGE).
 * Its only game logic is the smallest login answer: <cnt>, optionally <cid>SID, then <log_suc>.
 *
 * Both ports take every form the client uses and bind 127.0.0.1 only:
 * - the TCP session: "CONNECT CITY\n", the hello, then packets [s0-s3][rotated length][chained payload] from the
 *   client and frames [h0-h3][length^A5A5][chained payload] to it (an all-zero header every 10 s keeps it alive);
 * - the gateway form: "CONNECT host:port HTTP/1.1" first, answered with a 200 line, then the TCP session;
 * - HTTP: POST /CITY/SID.jsp?sn=N and ?pos=N is the polling, any other POST is an upload (the photo), kept in a file;
 *   any other request is a page and gets a short text body.
 *
 * java -cp target/test-classes StubServer [options]       Text in and out is UTF-8; "\ooo" and "\\" are escapes.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    static final String USAGE = "java -cp target/test-classes StubServer [options]\n"
            + "  --port N            TCP port of the game session (default 5926; 0 picks a free one)\n"
            + "  --http-port N       port of the HTTP polling, uploads and pages (default 8080; both ports take every form)\n"
            + "  --script FILE       input lines sent after each login answer\n"
            + "  --upload-dir DIR    where uploads are kept (default target/uploads)\n"
            + "  --cid SID           add <cid>SID to the login answer\n"
            + "  --no-login          leave logins unanswered (answer them yourself)\n"
            + "  --cache KEY=VALUE   answer \"cache KEY\" with <cache>KEY:VALUE and <cache>KEY (repeatable)\n"
            + "  --page TEXT         body of the page answers (default ok)\n"
            + "  --exit-on-eof       stop when standard input ends (after up to 5 s for the queue to empty)\n"
            + "Input lines: a text line is sent as one line; \"!bin PATH\" sends the bytes of PATH as one record;\n"
            + "\"!map NAME PATH\" sends them as map record 127 (NAME\\0, LE16 length, bytes); \"!hex 00 07 ...\" sends\n"
            + "those bytes; \"!sleep MS\" waits.\n";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(\\\\|[0-3][0-7][0-7])");

    private final PrintStream log;
    private final LinkedBlockingDeque<byte[]> outbox = new LinkedBlockingDeque<byte[]>();
    private final Map<String, String> cache = new HashMap<String, String>();
    private final Set<Socket> open = ConcurrentHashMap.<Socket>newKeySet();
    private final Random random = new Random();
    private ServerSocket tcp, http;
    private volatile Socket current;
    private String script, cid, page = "ok", uploadDir = "target/uploads";
    private boolean answerLogin = true, exitOnEof;
    private byte[] lastPoll = new byte[0];
    private String lastPollFrom;

    private StubServer(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        StubServer server;
        try {
            server = start(args, out);
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
            out.print(USAGE);
            System.exit(2);
            return;
        }
        server.feed(new BufferedReader(new InputStreamReader(System.in, UTF8)));
        if (!server.exitOnEof) {
            Thread.currentThread().join();
        }
        for (int i = 0; i < 50 && !server.outbox.isEmpty(); i++) {
            Thread.sleep(100);
        }
        server.close();
        System.exit(0);
    }

    /** Reads the options, binds both ports on 127.0.0.1 and starts serving; lines then go in through command/feed. */
    public static StubServer start(String[] args, PrintStream log) throws IOException {
        StubServer s = new StubServer(log);
        int port = 5926, httpPort = 8080;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--help")) {
                throw new IllegalArgumentException("StubServer: a stand-in for the game's server");
            } else if (a.equals("--exit-on-eof")) {
                s.exitOnEof = true;
            } else if (a.equals("--no-login")) {
                s.answerLogin = false;
            } else if (i + 1 == args.length || !a.startsWith("--")) {
                throw new IllegalArgumentException("unknown option or missing value: " + a);
            } else if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--http-port")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--script")) {
                s.script = args[++i];
            } else if (a.equals("--upload-dir")) {
                s.uploadDir = args[++i];
            } else if (a.equals("--cid")) {
                s.cid = args[++i];
            } else if (a.equals("--page")) {
                s.page = args[++i];
            } else if (a.equals("--cache") && args[i + 1].indexOf('=') > 0) {
                String kv = args[++i];
                s.cache.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("unknown option: " + a + " " + args[i + 1]);
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.tcp = new ServerSocket(port, 50, loopback);
        s.http = new ServerSocket(httpPort, 50, loopback);
        s.acceptOn(s.tcp);
        s.acceptOn(s.http);
        log.println("-- listening on 127.0.0.1: tcp " + s.tcpPort() + ", http " + s.httpPort());
        return s;
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public void close() throws IOException {
        tcp.close();
        http.close();
        current = null;
        for (Socket s : open) {
            s.close();
        }
    }

    public void feed(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line);
            } catch (Exception e) {
                log.println("-- " + line + ": " + e);
            }
        }
    }

    /** One input line, as typed. */
    public void command(String line) throws IOException, InterruptedException {
        String[] w = line.trim().split(" +", 3);
        if (w[0].equals("!sleep") && w.length == 2) {
            Thread.sleep(Long.parseLong(w[1]));
        } else if (w[0].equals("!bin") && w.length == 2) {
            queue(Files.readAllBytes(Paths.get(w[1])));
        } else if (w[0].equals("!map") && w.length == 3) {
            byte[] data = Files.readAllBytes(Paths.get(w[2]));
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(new byte[] {0, 0, 127});
            r.write(w[1].getBytes(UTF8));
            r.write(new byte[] {0, (byte) data.length, (byte) (data.length >> 8)});
            r.write(data);
            queue(r.toByteArray());
        } else if (w[0].equals("!hex") && w.length > 1) {
            String hex = line.trim().substring(4).replaceAll("\\s", "");
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            queue(b);
        } else if (line.startsWith("!")) {
            throw new IOException("unknown command (see --help)");
        } else if (line.length() > 0) {
            queue((unescape(line) + "\n").getBytes(UTF8));
        }
    }

    private void queue(byte[] record) throws IOException {
        if (record.length == 0 || record.length > 65534) {
            throw new IOException("a record holds 1 to 65534 bytes, not " + record.length);
        }
        outbox.addLast(record);
    }

    private void queueText(String line) {
        outbox.addLast((line + "\n").getBytes(UTF8));
    }

    private void acceptOn(final ServerSocket server) {
        daemon(new Runnable() {
            public void run() {
                try {
                    for (;;) {
                        final Socket s = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private void serve(Socket s) {
        open.add(s);
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line != null && line.matches("[A-Z]+ \\S+ HTTP/1\\.\\d")) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String h; (h = readLine(in)) != null && h.length() > 0; ) {
                    if (h.indexOf(':') > 0) {
                        headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
                    }
                }
                if (!request[0].equals("CONNECT")) {
                    String length = headers.get("content-length");
                    byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                    in.readFully(body);
                    byte[] answer = http(request[0], request[1].replaceFirst("^http://[^/]*", ""), headers.get("x-online-host"), body);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
                    out.write(answer);
                    out.flush();
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF8));
                out.flush();
                log.println("-- gateway CONNECT " + request[1]);
                line = readLine(in);
            }
            if (line == null || !line.startsWith("CONNECT ")) {
                log.println("-- not the client's greeting: " + line);
                return;
            }
            session(s, in, out, line);
        } catch (IOException e) {
            if (!tcp.isClosed()) {
                log.println("-- connection " + s.getPort() + ": " + e);
            }
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The TCP session after "CONNECT CITY": hello, then the client's packets until it closes. */
    private void session(final Socket s, DataInputStream in, final OutputStream out, String greeting) throws IOException {
        byte[] hello = new byte[10];
        in.readFully(hello);
        String sid = hello[2] == 'r' ? readLine(in) : null;
        if (sid != null) {
            in.readFully(new byte[4]);
        }
        log.println("-- tcp " + s.getPort() + ": " + greeting + (sid == null ? "" : ", session " + sid));
        current = s;
        daemon(new Runnable() {
            public void run() {
                sendFrames(s, out);
            }
        });
        int lcg = 0;
        byte[] h = new byte[6];
        try {
            for (;;) {
                in.readFully(h);
                lcg = lcg * 214013 + 2531011;
                int shift = (((lcg & 0xF0000) >>> 16) + h[0]) & 15;
                int r = (h[4] & 255) | (h[5] & 255) << 8;
                byte[] payload = new byte[(r << shift | r >>> (16 - shift)) & 0xFFFF];
                in.readFully(payload);
                received(unchain(payload, 0, h[4]));
            }
        } catch (EOFException e) {
            log.println("-- tcp " + s.getPort() + " closed");
        } finally {
            if (current == s) {
                current = null;
            }
        }
    }

    /** Sends the queued records to the newest session, one frame each, or a keepalive after 10 idle seconds. */
    private void sendFrames(Socket s, OutputStream out) {
        byte[] record = null;
        try {
            while (current == s) {
                record = outbox.pollFirst(10, TimeUnit.SECONDS);
                if (current != s) {
                    break;
                }
                out.write(record == null ? new byte[6] : frame(record));
                out.flush();
                if (record != null) {
                    sent(record);
                }
                record = null;
            }
        } catch (Exception e) {
            // the session is gone; the record waits for the next one
        }
        if (record != null) {
            outbox.addFirst(record);
        }
    }

    private byte[] frame(byte[] payload) {
        byte[] f = new byte[6 + payload.length];
        for (int i = 0; i < 4; i++) {
            f[i] = (byte) (1 + random.nextInt(255));
        }
        int length = payload.length ^ 0xA5A5;
        f[4] = (byte) length;
        f[5] = (byte) (length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        return chain(f, 6, f[4]);
    }

    private byte[] http(String method, String target, String onlineHost, byte[] body) throws IOException {
        String where = target + (onlineHost == null ? "" : " (X-Online-Host: " + onlineHost + ")");
        String query = target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1);
        if (method.equals("POST") && target.indexOf(".jsp?") > 0 && (query.startsWith("sn=") || query.startsWith("pos="))) {
            String from = where.replaceFirst("\\?\\S*", "");
            if (!from.equals(lastPollFrom)) {
                log.println("-- http polling " + (lastPollFrom = from));
            }
            return poll(body, target.substring(0, target.indexOf(".jsp?")), query);
        }
        if (method.equals("POST")) {
            return upload(body, where);
        }
        log.println("-- " + method + " " + where);
        return page.getBytes(UTF8);
    }

    /**
     * One HTTP poll of /CITY/SID.jsp: the client's batch in, the queued records out: [L0 L1] = length ^ the sum of
     * SID's chars (the client's sessionKey since <cid>SID), then the payload chained from L0.
     */
    private synchronized byte[] poll(byte[] body, String path, String query) throws IOException {
        if (query.startsWith("pos=")) {
            int pos = Math.min(Integer.parseInt(query.substring(4)), lastPoll.length);
            return Arrays.copyOfRange(lastPoll, pos, lastPoll.length);
        }
        if (body.length > 2) {
            received(unchain(Arrays.copyOfRange(body, 2, body.length), 0, body[0]));
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0);
        payload.write(0);
        for (byte[] r; (r = outbox.peekFirst()) != null && (payload.size() == 2 || payload.size() + r.length <= 4096); ) {
            outbox.removeFirst();
            payload.write(r);
            sent(r);
        }
        byte[] f = payload.toByteArray();
        int sessionKey = 0;
        for (int i = path.lastIndexOf('/') + 1; i < path.length(); i++) {
            sessionKey += path.charAt(i);
        }
        int length = (f.length - 2) ^ sessionKey;
        f[0] = (byte) length;
        f[1] = (byte) (length >> 8);
        chain(f, 2, f[0]);
        lastPoll = Arrays.copyOfRange(f, 2, f.length);
        return f;
    }

    /** Keeps an upload; the photo's payload is usr\035pwd\032NAME\0, LE16 length, PNG, chained from its length. */
    private byte[] upload(byte[] body, String where) throws IOException {
        File dir = new File(uploadDir);
        dir.mkdirs();
        File file = new File(dir, "upload-" + System.currentTimeMillis() + ".bin");
        Files.write(file.toPath(), body);
        String note = "";
        byte[] p = unchain(body.clone(), 0, (byte) body.length);
        int name = indexOf(p, 0x1A, 0) + 1, end = indexOf(p, 0, name);
        if (name > 0 && end > 0 && end + 3 <= p.length) {
            int length = (p[end + 1] & 255) | (p[end + 2] & 255) << 8;
            note = ", photo \"" + new String(p, name, end - name, UTF8) + "\" of " + length + " bytes";
            if (end + 3 + length == p.length) {
                Files.write(new File(dir, file.getName().replace(".bin", ".png")).toPath(), Arrays.copyOfRange(p, end + 3, p.length));
            }
        }
        log.println("-- upload " + where + ": " + body.length + " bytes kept in " + file + note);
        return "ok".getBytes(UTF8);
    }

    /** Prints the client's lines and answers a login and the --cache keys. */
    private void received(byte[] payload) {
        boolean login = false;
        for (String line : new String(payload, UTF8).split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            log.println("<< " + show(line));
            login |= line.equals("new") || line.indexOf('\037') > 0 && line.endsWith("\036ds");
            String key = line.startsWith("cache ") ? line.substring(6) : null;
            if (key != null && cache.containsKey(key)) {
                queueText("<cache>" + key + ":" + cache.get(key));
                queueText("<cache>" + key);
            }
        }
        if (login && answerLogin) {
            queueText("<cnt>");
            if (cid != null) {
                queueText("<cid>" + cid);
            }
            queueText("<log_suc>");
            if (script != null) {
                daemon(new Runnable() {
                    public void run() {
                        try {
                            feed(new BufferedReader(new InputStreamReader(new FileInputStream(script), UTF8)));
                        } catch (IOException e) {
                            log.println("-- script " + script + ": " + e);
                        }
                    }
                });
            }
        }
    }

    private void sent(byte[] record) {
        if (record[0] < 0 || record[0] > 8) {
            log.println(">> " + show(new String(record, 0, record.length - 1, UTF8)));
        } else {
            log.println(">> binary record of " + record.length + " bytes, type " + record[2]);
        }
    }

    /** e[i] = p[i] ^ e[i-1], e[from-1] being key. */
    private static byte[] chain(byte[] b, int from, byte key) {
        for (int i = from; i < b.length; i++) {
            key = b[i] ^= key;
        }
        return b;
    }

    private static byte[] unchain(byte[] b, int from, byte key) {
        for (int i = from; i < b.length; i++) {
            byte e = b[i];
            b[i] ^= key;
            key = e;
        }
        return b;
    }

    private static int indexOf(byte[] b, int value, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    static String unescape(String s) {
        Matcher m = ESCAPE.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String code = m.group(1);
            m.appendReplacement(b, Matcher.quoteReplacement(code.equals("\\") ? "\\" : String.valueOf((char) Integer.parseInt(code, 8))));
        }
        return m.appendTail(b).toString();
    }

    static String show(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                b.append("\\\\");
            } else if (c < 32) {
                b.append('\\').append((char) ('0' + (c >> 6))).append((char) ('0' + (c >> 3 & 7))).append((char) ('0' + (c & 7)));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
