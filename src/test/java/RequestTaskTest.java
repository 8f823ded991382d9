import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** <getua> and <wapcz>: RequestTask fetches the pages from a web server on 127.0.0.1. */
public class RequestTaskTest {
    HttpServer web;
    /** "Host path" of every GET that arrived; Host is X-Online-Host when the gateway was asked. */
    final Vector gets = new Vector();
    String answer;

    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
        // Port 0 lets the system pick a free port; address() reads back the one it chose.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    // getFirst gives null when the header is absent, so a direct fetch is recorded
                    // as "null /path".
                    String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
                    gets.addElement(host + " " + exchange.getRequestURI());
                    // Each test sets answer before it makes a request. A null answer throws here,
                    // and that exchange never gets a response.
                    byte[] body = answer.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        web.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for exchanges still running.
        web.stop(0);
    }

    String address() {
        return "127.0.0.1:" + web.getAddress().getPort();
    }

    /** Runs frames until the setting has the value (RequestTask answers from its own thread). */
    static void awaitSetting(String key, String value) throws Exception {
        // Tries at most 200 times, 20 ms apart with one frame each, so about 4 s. If the value
        // never comes, the assert below reports what was there.
        for (int i = 0; i < 200 && !value.equals(GameCanvas.settings.getAndTouch(key, GameCanvas.tickCount)); i++) {
            Thread.sleep(20);
            TestPhone.frame();
        }
        assertEquals(value, GameCanvas.settings.getAndTouch(key, GameCanvas.tickCount));
    }

    @Test
    public void getuaFetchesTheUaPageDirectlyAndEndsTheTest() throws Exception {
        // Kept so the finally block can put the setting back, or remove it if it was absent.
        Object uaver = GameCanvas.settings.getAndTouch("uaver", GameCanvas.tickCount);
        answer = "ua77\n";
        try {
            TestPhone.server("<getua>1|http://" + address() + "/ua");
            awaitSetting("ua_finish", "yes");
            assertEquals("null /ua", gets.elementAt(0));
            assertTrue(GameCanvas.getVersionString(null).indexOf(".ua77") > 0);
        } finally {
            // the version is sent at login: leave it as the other tests know it
            if (uaver == null) {
                GameCanvas.settings.remove("uaver");
            } else {
                GameCanvas.settings.put("uaver", uaver);
            }
        }
    }

    @Test
    public void wapczFetchesEveryPageThroughTheGatewayAndShowsTheAnswer() throws Exception {
        TestPhone.setAppProperty("Heart-Gateway", address());
        GameCanvas.settings.put("usr", "li");
        answer = "<cache>czdone:1";
        TestPhone.server("<wapcz>http://pay.example/cz?a=1|http://pay.example/cz2");
        awaitSetting("czdone", "1");
        // The usr setting is added as tdusrname to the first page only; the second is fetched as
        // given.
        assertEquals("pay.example /cz?a=1&tdusrname=li", gets.elementAt(0));
        assertEquals("pay.example /cz2", gets.elementAt(1));
    }
}
