/*
 * Tests the ad library's DataFetcher against an HTTP server inside the test JVM, listening on a
 * free localhost port. It checks the request URLs it sends and what it stores in
 * AdManager.netHelper. The tests run in name order and build on each other. Test a waits for the
 * fetch that AdManager.check started when the emulator launched the MIDlet; b and c run
 * DataFetcher directly on the test thread; d reuses the started game canvas. Changing `info`
 * changes the server's reply, and null makes it answer 500.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** DataFetcher against a local ad server, as AdManager.check starts it, and the ad tasks' answer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdSdkTest {

    /**
     * The server's reply to info.txt. Test a ties the numbers in it to the image requests it
     * expects.
     */
    static final String PAGES = "100~Invaders~1~0~0~0~2~0\n1~A~5~6\n2~B~7~-1\n";
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    static volatile String info = PAGES;
    static final Vector requests = new Vector();
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.addElement(uri);
            // Info requests get `info`, and any other path gets a one-byte body; when `info` is
            // null the reply is a 500 with no body (length -1).
            byte[] body = uri.startsWith("/info.txt") ? (info == null ? null : info.getBytes()) : new byte[] { 1 };
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            if (body != null) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        // Set before the emulator starts, so the fetch started at launch already sees 2.
        AdManager.retryCount = 2;
        // The JAD line points AdStub-Server at this server, and AdManager.check reads that
        // property.
        game = Emulator.start("AdStub-Server: http://localhost:" + server.getAddress().getPort() + "/\n");
    }

    /**
     * Matches a substring against every URI recorded so far, in any order.
     */
    private static boolean requested(String part) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.elementAt(i).toString().indexOf(part) != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_defaultModeStoresTextsAndAsksForEachPagesImages() throws Exception {
        Emulator.waitFor(() -> AdManager.fetchDone);
        assertTrue(requested("/info.txt?cn=US&s=invaders&ca=100&oi=-1"));
        assertTrue(requested("/info.txt?cn=US&s=invaders&ca=100&oi=0"));
        assertEquals(PAGES, AdManager.netHelper.texts.get(new Integer(8)));
        assertEquals(PAGES, AdManager.netHelper.texts.get(new Integer(7)));
        assertTrue(requested("/image.png?cn=US&ca=100&ii=5"));
        assertTrue(requested("/image.png?cn=US&ca=100&ai=6"));
        assertTrue(requested("/image.png?cn=US&ca=100&ii=7"));
        assertFalse(requested("ai=-1"));
        assertEquals(2, ((Vector) AdManager.netHelper.images.get(new Integer(2))).size());
        // page B asks for no ad image, so its set holds its own image alone
        assertEquals(1, ((Vector) ((Vector) AdManager.netHelper.images.get(new Integer(2))).elementAt(1)).size());
        assertEquals(1, AdManager.state);
    }

    @Test
    public void b_bannerModeAsksForOneImagePerAdId() {
        // An extra line of ad ids 11 and 12 is added, and the recorded requests are cleared, so
        // only this run is checked.
        info = PAGES + "11~12\n";
        requests.removeAllElements();
        AdManager.bannerEnabled = true;
        new DataFetcher().run();
        assertTrue(requested("/info.txt?cn=US&s=invaders&ca=0&oi=0"));
        assertTrue(requested("/image.png?cn=US&ca=100&in=11"));
        assertTrue(requested("/image.png?cn=US&ca=100&in=12"));
        assertEquals(2, DataFetcher.adIds.length);
    }

    @Test
    public void c_afterReleaseAndFailedFetchesTheFetchStillEnds() {
        AdManager.release();
        assertNull(DataFetcher.fetchParams);
        assertNull(DataFetcher.pageVectors);
        assertNull(DataFetcher.adIds);

        // the banner mode meets the reset lists, the default mode only empty replies
        info = null;
        for (int i = 0; i < 2; i++) {
            AdManager.bannerEnabled = i == 0;
            AdManager.fetchDone = false;
            NetHelper.busy = true;
            new DataFetcher().run();
            assertTrue(AdManager.fetchDone);
            assertFalse(NetHelper.busy);
        }
        assertEquals("", AdManager.netHelper.texts.get(new Integer(8)));
    }

    @Test
    public void d_anAdTaskWhoseShowAnswerIsNonZeroDestroysTheMidlet() throws Exception {
        // A non-zero answer from AdManager.show is enough: the task is run directly, and the test
        // waits for the emulator's current MIDlet to change.
        AdManager.showAnswer = 1;
        new GameOverTask(game).run();
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
