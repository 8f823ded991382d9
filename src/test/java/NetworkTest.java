import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's wire formats: logins over each transport against the stand-in server (stubs/src/StubServer.java) on
 * loopback, then the packet and frame codecs by hand-made bytes.
 */
public class NetworkTest {
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
        // Clearing the network statics makes each test log in afresh and scramble lengths from the
        // same seed.
        GameCanvas.networkThread = null;
        GameCanvas.lastLoginId = null;
        GameCanvas.scratchBytes = new byte[4];
        GameCanvas.shiftSeed = 0;
        // Port 0 lets the system pick free ports, read back through tcpPort and httpPort.
        server = StubServer.start(new String[] {"--port", "0", "--http-port", "0"}, new PrintStream(serverLog, true, "UTF-8"));
        TestPhone.setAppProperty("Heart-Server", "127.0.0.1:" + server.tcpPort());
        TestPhone.setAppProperty("Heart-Gateway", "127.0.0.1:" + server.httpPort());
        // as choosing a server of the title menu leaves them
        GameCanvas.loginTarget = "CITY#K";
        GameCanvas.settings.put("newproxy", "<newproxy>#K_h127.0.0.1:" + server.httpPort());
    }

    @After
    public void tearDown() throws Exception {
        GameCanvas.networkThread = null;
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void loginOverTcp() throws Exception {
        logIn(2);
        // The log shows escapes as literal backslash text, hence the doubled backslashes; the
        // login line comes first, then the \035 fields with a 0 or 1 in the third, then #maps and
        // #chs in that order.
        assertTrue(serverLog.toString("UTF-8"), Pattern.compile("<< (new|\\S+\\\\037\\S+\\\\036ds)\n<< [^\n]+\\\\035[^\n]*\\\\035[01][^\n]*\n<< #maps \\d+\n<< #chs\n")
                .matcher(serverLog.toString("UTF-8")).find());
        server.command("<smg>hi\\035there");
        TestPhone.await(GameCanvas.messageQueue, "<smg>hi\035there");
        // the next packet leads with the last frame's header bytes, which enter its length scrambling
        GameCanvas.sendMessage("look 7");
        awaitLog("<< look 7");
    }

    @Test
    public void loginThroughTheGatewayTunnel() throws Exception {
        logIn(3);
        awaitLog("-- gateway CONNECT 127.0.0.1:" + server.tcpPort());
    }

    @Test
    public void loginOverHttpPolling() throws Exception {
        logIn(1);
        awaitLog("-- http polling /CITY/.jsp\n");
        // once <cid> is handled the session id names the page and the sum of its chars masks the answers' length
        Vector cid = new Vector();
        cid.addElement("<cid>S1");
        GameCanvas.gameView.handleCommands(cid);
        server.command("<smg>hi");
        GameCanvas.sendMessage("look 7");
        awaitLog("-- http polling /CITY/S1.jsp\n");
        awaitLog("<< look 7");
        TestPhone.await(GameCanvas.messageQueue, "<smg>hi");
    }

    @Test
    public void loginOverHttpThroughTheGateway() throws Exception {
        logIn(0);
        awaitLog("-- http polling /CITY/.jsp (X-Online-Host: 127.0.0.1:" + server.httpPort() + ")");
    }

    @Test
    public void noServerEndsInTheDisconnectNote() throws Exception {
        server.close();
        GameCanvas.connectionMode = 2;
        GameCanvas.sendLogin();
        TestPhone.await(GameCanvas.messageQueue, "连接中断，退出程序。");
    }

    @Test
    public void httpPollingGivesUpAfterTenFailedRequests() throws Exception {
        server.close();
        GameCanvas.connectionMode = 1;
        GameCanvas.sendLogin();
        // a pass that has nothing to send waits 13 ticks of the game loop before it asks the server again
        for (int i = 0; i < 200 && GameCanvas.messageQueue.toString().indexOf("连接中断") < 0; i++) {
            // Adding 13 ticks ends each wait at once; 200 passes of 50 ms bound the loop to about
            // ten seconds.
            GameCanvas.tickCount += 13;
            Thread.sleep(50);
        }
        TestPhone.await(GameCanvas.messageQueue, "连接中断，退出程序。");
    }

    @Test
    public void aLoginLineLogsInAgainAndLaterPopupsStillShow() throws Exception {
        TestPhone.server("<pmg>one");
        GameCanvas.connectionMode = 2;
        TestPhone.server("<login>CITY#K");
        awaitLog("<< #chs");
        TestPhone.server("<pmg>two");
        assertFalse("the popup left the queue", GameCanvas.messageQueue.contains("<pmg>two"));
        assertEquals(1, GameCanvas.gameView.layers.size());
    }

    @Test
    public void clientPacketsScrambleTheLengthAndChainThePayload() throws Exception {
        assertNull("no packet while there is neither a message nor a frame to answer", TunnelClient.buildSendPacket(null));
        // first LCG step 2531011: shift 6, length 3 rotated right is 0x0C00; e[0] = 'a' ^ 0x00, e[i] = p[i] ^ e[i-1]
        GameCanvas.outgoingMessages.addElement("ab");
        assertArrayEquals(TestPhone.bytes(new int[] {0, 0, 0, 0, 0x00, 0x0C, 0x61, 0x03, 0x09}), TunnelClient.buildSendPacket(null));
        // second step: shift (7 + s0 5) & 15 = 12, length 6 becomes 0x0060
        GameCanvas.scratchBytes = new byte[] {5, 1, 2, 3};
        GameCanvas.outgoingMessages.addElement("hello");
        assertArrayEquals(TestPhone.bytes(new int[] {5, 1, 2, 3, 0x60, 0x00, 0x08, 0x6D, 0x01, 0x6D, 0x02, 0x08}), TunnelClient.buildSendPacket(null));
        // With nothing queued, the answer to a frame is the six-byte header with a zero length.
        assertArrayEquals("keepalive", TestPhone.bytes(new int[] {5, 1, 2, 3, 0, 0}), TunnelClient.buildSendPacket(null));
    }

    @Test
    public void packetsHoldAtMost512BytesWithTheHeader() throws Exception {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            line.append('a');
        }
        GameCanvas.outgoingMessages.addElement(line.toString());
        GameCanvas.outgoingMessages.addElement(line.toString());
        // Each 300-char line takes 301 bytes; two would make 6 + 602 = 608, over 512, so the
        // second waits for the next packet.
        assertEquals(6 + 301, TunnelClient.buildSendPacket(null).length);
        assertEquals(1, GameCanvas.outgoingMessages.size());
        assertEquals(6 + 301, TunnelClient.buildSendPacket(null).length);
        assertEquals(0, GameCanvas.outgoingMessages.size());
    }

    @Test
    public void serverFramesAreUnchainedAndDispatched() throws Exception {
        TunnelClient client = new TunnelClient();
        GameCanvas.networkThread = client;
        // a keepalive, then h0-h3 01 02 03 04, length 24 ^ 0xA5A5, payload "<smg>hi\n" + map record "m1" of AA BB, chained from h4;
        // the socket hands them over four bytes at a time
        TunnelClient.setInputStream(client, new ByteArrayInputStream(TestPhone.bytes(new int[] {0, 0, 0, 0, 0, 0,
                1, 2, 3, 4, 0xB7, 0xA5, 0x8B, 0xF8, 0x95, 0xF2, 0xCC, 0xA4, 0xCD, 0xC7, 0xC7, 0xC7, 0xB8, 0xD5,
                0xE4, 0xE4, 0xE6, 0xE6, 0x4C, 0xF7})) {
            public synchronized int read(byte[] b, int off, int len) {
                // Four bytes per read, so the reader has to gather short reads into whole frames.
                return super.read(b, off, Math.min(len, 4));
            }
        });
        new SocketReader(client).run();
        assertEquals("<smg>hi", GameCanvas.messageQueue.elementAt(0));
        assertEquals("m1", GameCanvas.pendingMapName);
        assertArrayEquals(TestPhone.bytes(new int[] {0xAA, 0xBB}), GameCanvas.pendingMapData);
        assertArrayEquals("the header becomes the scratch bytes", TestPhone.bytes(new int[] {1, 2, 3, 4}), GameCanvas.scratchBytes);

        // an image record named by one byte clears the images; the line after it still arrives
        GameCanvas.imageCache.put("a", GameCanvas.loadImage("p"));
        byte[] frame = TestPhone.bytes(new int[] {0, 0, 126, 'x', 0, '<', 's', 'm', 'g', '>', 'b', 'y', 'e', '\n'});
        TunnelClient.setFrameBuffer(client, frame);
        TunnelClient.forwardData(client, frame);
        assertNull(GameCanvas.imageCache.getAndTouch("a", GameCanvas.tickCount));
        assertEquals("<smg>bye", GameCanvas.messageQueue.lastElement());
    }

    private void awaitLog(String text) throws Exception {
        // Waits up to 100 x 50 ms, five seconds, for the server to log the text.
        for (int i = 0; i < 100 && serverLog.toString("UTF-8").indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(serverLog.toString("UTF-8"), serverLog.toString("UTF-8").indexOf(text) >= 0);
    }

    /** Logs in with this network setting as the title menu does; the stand-in answers <cnt> and <log_suc>. */
    private void logIn(int setting) throws Exception {
        GameCanvas.connectionMode = setting;
        GameCanvas.sendLogin();
        awaitLog("<< #chs");
        TestPhone.await(GameCanvas.messageQueue, "<log_suc>");
    }
}
