/*
 * Stand-in for the ad network's SDK class AdManager. It shows no ads: it keeps the MIDlet,
 * starts the SDK's DataFetcher against the ad server stand-in (stubs/adserver/) and holds the
 * settings that DataFetcher reads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AdManager {

    /** JAD property that points the stand-in at the ad server stand-in */
    static final String SERVER_PROPERTY = "AdStub-Server";

    static MIDlet midlet;

    static int adMode = 1;
    static int netMode = 0;
    /** The stand-in answers unpaid; only a test's own call changes it */
    static boolean premium = false;
    static boolean trialMode = true;
    static boolean adsEnabled = true;
    static boolean bannerEnabled = false;
    static String countryCode = "US";
    static String screenWidth = "240";
    static String screenHeight = "320";
    static String clientId = "0";
    static String infoCommand = "info.txt";
    static String imageCommand = "image.png";
    static boolean fetchDone;
    static int retryCount;
    static NetHelper netHelper = new NetHelper();
    static int state;

    /** The answer of show(); only a test's own call sets it to non-zero */
    static byte showAnswer = 0;

    static int check(MIDlet m) {
        midlet = m;
        NetHelper.baseUrl = m.getAppProperty(SERVER_PROPERTY);
        NetHelper.secureBase = NetHelper.baseUrl;
        new Thread(new DataFetcher()).start();
        return 0;
    }

    /** Shows no ad; 0 means the user went on */
    static byte show(int type, int place, int count) {
        return showAnswer;
    }

    static void release() {
        if (NetHelper.retryTimer != null) {
            NetHelper.retryTimer.cancel();
        }
        DataFetcher.reset();
    }

    static Object getCanvas() {
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** The stand-in needs no network set-up before a request */
    static void prepareNet() {
    }

    static String buildUrl(String base, String[] params, boolean encode) {
        StringBuffer url = new StringBuffer(base);
        url.append('?');
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (i > 0) {
                url.append('&');
            }
            url.append(params[i]).append('=').append(params[i + 1]);
        }
        return url.toString();
    }

    static void setState(int s) {
        state = s;
    }
}
