/*
 * Stand-in for the ad network's SDK class NetHelper: plain GET requests to the ad server
 * stand-in (stubs/adserver/), the parsing of its info replies, and what the SDK keeps of them.
 * Info reply, lines of '~'-separated fields:
 *   line 1: eight request fields, [0] the ca id, [6] the page count
 *   then one line a page: kind~name~image id~ad image id
 *   then, in a banner reply, one line of ad ids
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetHelper {

    /** The ad server stand-in's address, set from the JAD by AdManager.check */
    static String baseUrl;
    static String secureBase;

    /** Ids sent as ca and oi */
    static String[] baseUrls = { "100", "0" };
    /** Id sent as s */
    static String[] serviceKeys = { "invaders" };

    static boolean busy;
    static Timer retryTimer;

    /** Texts by slot, image sets by type, and the banner image list */
    Hashtable texts = new Hashtable();
    Hashtable images = new Hashtable();
    Vector list;

    static byte[] fetch(String url, String body) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
    }

    byte[] fetchSecure(String url, String body) {
        return fetch(url, body);
    }

    boolean cache(String text, boolean banner, boolean store) {
        try {
            String[] lines = split(text.trim(), '\n');
            String[] params = split(lines[0], '~');
            if (params.length != 8) {
                return false;
            }
            int pages = Integer.parseInt(params[6]);
            Vector[] pageVectors = new Vector[pages];
            for (int p = 0; p < pages; p++) {
                String[] fields = split(lines[1 + p], '~');
                if (fields.length < 4) {
                    return false;
                }
                Vector data = new Vector();
                for (int f = 0; f < 4; f++) {
                    data.addElement(fields[f]);
                }
                pageVectors[p] = new Vector();
                pageVectors[p].addElement(data);
            }
            String[] adIds = banner ? split(lines[1 + pages], '~') : null;
            if (store) {
                DataFetcher.fetchParams = params;
                DataFetcher.pageVectors = pageVectors;
                if (banner) {
                    DataFetcher.adIds = adIds;
                }
            }
            return true;
        } catch (Exception e) {
            // an empty reply, a missing line or a page count that is no number
            return false;
        }
    }

    void setText(boolean enabled, String text, int slot) {
        if (enabled) {
            texts.put(new Integer(slot), text);
        }
    }

    void setImages(boolean enabled, int type, boolean first, Vector imageSet) {
        if (!enabled) {
            return;
        }
        Vector sets = (Vector) images.get(new Integer(type));
        if (first || sets == null) {
            sets = new Vector();
            images.put(new Integer(type), sets);
        }
        sets.addElement(imageSet);
    }

    void setList(Vector imageList, boolean enabled) {
        if (enabled) {
            list = imageList;
        }
    }

    static void scheduleRetry() {
        busy = true;
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            public void run() {
                new DataFetcher().run();
            }
        }, 5000);
    }

    /** Splits s at each c; an empty s gives no fields */
    private static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(c, start);
            if (end == -1) {
                end = s.length();
            }
            parts.addElement(s.substring(start, end).trim());
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
