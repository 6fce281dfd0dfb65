/*
 * Runs one round of ad data requests in a background thread and routes the results into
 * AdManager's NetHelper. AdManager's mode flags pick a branch, and each branch sends one to four
 * info requests. Each response is decoded to text, offered to NetHelper.cache, and stored with
 * setText in a numbered slot; when the cache accepts it, loadImages downloads the page images for
 * the matching type. Every request goes through fetchSecure on secureBase when netMode is 1, or
 * through the static fetch on baseUrl otherwise, and prepareNet is called before each one. The
 * static arrays fetchParams, pageVectors and adIds are shared with other code and read during the
 * run. Whether run finishes or throws, it ends by setting fetchDone, clearing NetHelper.busy,
 * calling prepareNet and setting AdManager state 1.
 */
import java.util.Vector;

/**
* DataFetcher.java
* Data fetcher for AdManager  
*/
public final class DataFetcher implements Runnable {
   
   public static int fetchStep;

   public static int fetchCount;

   /** Temporary icon data */
   private byte[] iconBytes = null;

   /** Temporary banner data */
   private byte[] bannerBytes = null;


   /** Card summary text */
   private String summaryText;

   /** Card detail text */
   private String detailText;

   /** Static data text */
   private String extraText;

   /** Temporary main text */
   private String mainText;


   /** Temporary detail text */
   private String detailText2;

   /** Ad summary text */
   private String summaryText2;

   /** Last request parameters */
   public static String[] fetchParams = new String[8];

   /** Ad ids, each one is requested with the image command */
   public static String[] adIds;

   /** Page vectors for ad content */
   public static Vector[] pageVectors;

   /** Cache key list */
   public static String[] cacheKeys;

   /** Image list */
   private Vector pendingImages;

   /** Temporary thumbnail data */
   private byte[] thumbBytes = null;

   /**
    * The else-if order matters: the first branch takes every adMode 1 run where premium is set or
    * trialMode is off. So bannerEnabled only decides between the second and third branches when
    * premium is false and trialMode is true. adMode 3 has its own branch, and any other adMode
    * sends no requests but still reaches the completion steps below.
    */
   public final void run() {
       // Each request in the run overwrites this buffer, and a null result means nothing came back
       // for that request.
       byte[] resultBytes;
       try {
           if (AdManager.adMode == 1 && (AdManager.premium || !AdManager.trialMode)) {
               // The first request of this branch uses baseUrls[0] as "ca" and "-1" as "oi"; the
               // second request differs only in sending "0" as "oi".
               String[] params = buildParams(NetHelper.baseUrls[0], "-1");

               // Fetch main card data
               if (AdManager.netMode == 1) {
                   // The helper reference is read before prepareNet runs, so the secure fetch uses
                   // the instance AdManager held at that moment.
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               // Starting from an empty string means a null response still gives cache a String
               // rather than null.
               summaryText = "";
               if (resultBytes != null) {
                   // An UnsupportedEncodingException from this constructor would end the run
                   // through the outer catch.
                   summaryText = new String(resultBytes, "UTF-8");
               }

               // Text from this request goes to slot 8 and its images load as type 2. When cache
               // rejects the text, slot 8 is set to an empty string and no images are requested.
               if (AdManager.netHelper.cache(summaryText, false, true)) {
                    // Inside this branch premium or !trialMode already holds, so this flag always
                    // evaluates to true here.
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, summaryText, 8);
                    loadImages(2, !AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode);
               } else {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, "", 8);
               }

               // Fetch detail card data
               params = buildParams(NetHelper.baseUrls[0], "0");

               // Same request as above with "oi" set to "0". Its text pairs with slot 7 and image
               // type 1.
               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               detailText = "";
               if (resultBytes != null) {
                   detailText = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(detailText, false, true)) {
                   AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, detailText, 7);
                   loadImages(1, !AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode);
               } else {
                   AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, "", 7);
               }

           } else if (AdManager.adMode == 1 && AdManager.bannerEnabled) {
               // Reached only when premium is false and trialMode is true. Here the setText flag
               // reduces to !adsEnabled, and the main request sends "0" for both "ca" and "oi".
               String[] params = buildParams("0", "0");

               // Fetch main banner data
               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               mainText = "";
               if (resultBytes != null) {
                   mainText = new String(resultBytes, "UTF-8");
               }

               // Unlike the other cache calls, the second argument here is true. The text goes to
               // slot 6, and its images load as type 0.
               if (AdManager.netHelper.cache(mainText, true, true)) {
                   AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, mainText, 6);
                   loadImages(0, !AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode);
               } else {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, "", 6);
               }

               // Fetch short ad banners
               Vector tempImages = new Vector();

               // Sends one image request per entry of adIds, passing the id as "in" and
               // fetchParams[0] as "ca"; adIds must be non-null by this point.
               for (int i = 0; i < adIds.length; i++) {
                   params = new String[]{
                               "cn", AdManager.countryCode,
                               "ca", fetchParams[0],
                               "in", adIds[i],
                               "w", AdManager.screenWidth,
                                "h", AdManager.screenHeight
                              };

                   if (AdManager.netMode == 1) {
                       NetHelper helper = AdManager.netHelper;
                       AdManager.prepareNet();
                       resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.imageCommand, params, false), "");
                   } else {
                       AdManager.prepareNet();
                       resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.imageCommand, params, false), "");
                   }

                   // Inserting at index i keeps tempImages in the same order as adIds. A failed
                   // request inserts null, because Vector accepts null elements.
                   tempImages.insertElementAt(resultBytes, i);
               }
               // With no ids, setList is not called and the list NetHelper already holds is left
               // as it is. Because premium is false in this branch, the flag passed here equals
               // !adsEnabled.
               if (adIds.length != 0) {
                   AdManager.netHelper.setList(tempImages, !AdManager.adsEnabled || AdManager.premium);
               }

               // Fetch summary card data
               params = buildParams(fetchParams[0], "-1");

               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               summaryText2 = "";
               if (resultBytes != null) {
                   summaryText2 = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(summaryText2, false, true)) {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, summaryText2, 8);
                    loadImages(2, !AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode);
               } else {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, "", 8);
               }

               // Detail request for the same "ca" value, with "oi" set to "0".
               params = buildParams(fetchParams[0], "0");

               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               detailText2 = "";
               if (resultBytes != null) {
                   detailText2 = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(detailText2, false, true)) {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, detailText2, 7);
                    loadImages(1, !AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode);
               } else {
                    AdManager.netHelper.setText(!AdManager.adsEnabled || AdManager.premium || !AdManager.trialMode, "", 7);
               }

           } else if (AdManager.adMode == 1 && !AdManager.bannerEnabled) {
               // Fetch main card data
               String[] params = buildParams(NetHelper.baseUrls[0], "-1");

               // Reached when premium is false, trialMode is true and bannerEnabled is false.
               // Unlike the branches above, the flag passed to setText and loadImages is
               // adsEnabled itself.
               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               summaryText = "";
               if (resultBytes != null) {
                   summaryText = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(summaryText, false, true)) {
                   AdManager.netHelper.setText(AdManager.adsEnabled, summaryText, 8);
                   loadImages(2, AdManager.adsEnabled);
               } else {
                   AdManager.netHelper.setText(AdManager.adsEnabled, "", 8);
               }

               // Fetch detail card data
               params = buildParams(NetHelper.baseUrls[0], "0");

               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               detailText = "";
               if (resultBytes != null) {
                   detailText = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(detailText, false, true)) {
                   AdManager.netHelper.setText(AdManager.adsEnabled, detailText, 7);
                   loadImages(1, AdManager.adsEnabled);
               } else {
                   AdManager.netHelper.setText(AdManager.adsEnabled, "", 7);
               }

           } else if (AdManager.adMode == 3) {
               // Only adMode 3 sends baseUrls[1] as "oi". It makes a single request, whose text
               // goes to slot 9 and whose images load as type 3.
               String[] params = buildParams(NetHelper.baseUrls[0], NetHelper.baseUrls[1]);

               if (AdManager.netMode == 1) {
                   NetHelper helper = AdManager.netHelper;
                   AdManager.prepareNet();
                   resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.infoCommand, params, false), "");
               } else {
                   AdManager.prepareNet();
                   resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.infoCommand, params, false), "");
               }

               extraText = "";
               if (resultBytes != null) {
                   extraText = new String(resultBytes, "UTF-8");
               }

               if (AdManager.netHelper.cache(extraText, false, true)) {
                    AdManager.netHelper.setText(AdManager.adsEnabled, extraText, 9);
                    loadImages(3, AdManager.adsEnabled);
               } else {
                    AdManager.netHelper.setText(AdManager.adsEnabled, "", 9);
               }

           }

           // Got all the needed data, update the state
           AdManager.fetchDone = true;

           // Schedules a further round only in adMode 1, and at most twice. For example,
           // retryCount 0 becomes 1 and schedules, 1 becomes 2 and schedules, and at 2 nothing
           // more is scheduled.
           if (AdManager.adMode == 1 && AdManager.retryCount < 2) {
               AdManager.retryCount++;
               NetHelper.scheduleRetry();
           }

           // The busy flag is cleared, then prepareNet and setState(1) follow, the same order used
           // in the catch block.
           NetHelper.busy = false;
           AdManager.prepareNet();

           AdManager.setState(1);

       } catch (Exception e) {
           // Even on an error the fetch counts as done
           AdManager.fetchDone = true;

           // Any exception, including a decoding error or a bad number in loadImages, skips the
           // remaining requests of the branch. The run still ends with the same completion steps
           // as a normal finish, so callers see it as done.
           NetHelper.busy = false;
           AdManager.prepareNet();

           AdManager.setState(1);
       }
   }
   
   /**
    * Reset the last recorded parameters and keys
    */
   public static void reset() {
       // After this, fetchParams, pageVectors and adIds must be assigned again before run reaches
       // loadImages or the adIds loop, since both index these arrays.
       adIds = null;
       cacheKeys = null;
       // Reset request parameters
       fetchParams = null;
       pageVectors = null;
   }

   /**
    * Load specified images from the fetched data
    * @param type Ad type
    * @param enabled Whether the ads are enabled
    */
   private void loadImages(int type, boolean enabled) {
       String[] params;
       byte[] resultBytes;

       // params first points at the shared fetchParams array. Element 6 holds the page count as
       // decimal text, and a value that does not parse throws NumberFormatException, which is
       // caught in run.
       params = fetchParams;
       int pageCount = Integer.parseInt(params[6]);

       // Each page's first element is a Vector of strings. Element 0 is a numeric kind code,
       // element 2 is the id sent as "ii", and element 3 is the id sent as "ai", where "-1" means
       // that image is absent.
       for (int p = 0; p < pageCount; p++) {
           Vector ti = new Vector();
           Vector adData = (Vector) pageVectors[p].elementAt(0);

           // Only kinds 1 and 2 request images. Kind 1 skips the whole page when element 2 is
           // "-1", while kind 2 always requests element 2.
           switch (Integer.valueOf((String) adData.elementAt(0)).intValue()) {
               case 1:
                   // Load custom image
                   if (!adData.elementAt(2).equals("-1")) {
                       params = new String[]{
                                   "cn", AdManager.countryCode,
                                   "ca", fetchParams[0],
                                   "ii", (String) adData.elementAt(2),
                                   "w", AdManager.screenWidth,
                                    "h", AdManager.screenHeight
                                  };

                       if (AdManager.netMode == 1) {
                           NetHelper helper = AdManager.netHelper;
                           AdManager.prepareNet();
                           resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.imageCommand, params, false), "");
                       } else {
                           AdManager.prepareNet();
                           resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.imageCommand, params, false), "");
                       }

                       // iconBytes and thumbBytes are fields kept across pages and calls, and
                       // thumbBytes is cleared for each page, so an element 3 of "-1" adds no ad image.
                       iconBytes = resultBytes;
                       thumbBytes = null;

                       // Load ad image
                       if (!adData.elementAt(3).equals("-1")) {
                           params = new String[]{
                                       "cn", AdManager.countryCode,
                                       "ca", fetchParams[0],
                                       "ai", (String) adData.elementAt(3),
                                       "w", AdManager.screenWidth,
                                        "h", AdManager.screenHeight
                                      };

                           if (AdManager.netMode == 1) {
                               NetHelper helper = AdManager.netHelper;
                               AdManager.prepareNet();
                               resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.imageCommand, params, false), "");
                           } else {
                               AdManager.prepareNet();
                               resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.imageCommand, params, false), "");
                           }

                           thumbBytes = resultBytes;
                       }

                       // A set is sent only when at least one image arrived. Its order is always
                       // the first image and then the ad image, so a one-element set can hold
                       // either one.
                       if (iconBytes != null || thumbBytes != null) {
                           // Add new set
                           pendingImages = new Vector();
                           if (iconBytes != null) {
                               pendingImages.addElement(iconBytes);
                           }
                           if (thumbBytes != null) {
                               pendingImages.addElement(thumbBytes);
                           }

                           // The page at index 0 passes true as the third argument to setImages,
                           // and every later page passes false.
                           if (p == 0) {
                               AdManager.netHelper.setImages(enabled, type, true, pendingImages);
                           } else {
                               AdManager.netHelper.setImages(enabled, type, false, pendingImages);
                           }
                       }
                   }
                  break;

               case 2:

                   // Load a custom graphic
                   params = new String[]{
                               "cn", AdManager.countryCode,
                               "ca", fetchParams[0],
                               "ii", (String) adData.elementAt(2),
                               "w", AdManager.screenWidth,
                                "h", AdManager.screenHeight
                              };

                   if (AdManager.netMode == 1) {
                       NetHelper helper = AdManager.netHelper;
                       AdManager.prepareNet();
                       resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.imageCommand, params, false), "");
                   } else {
                       AdManager.prepareNet();
                       resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.imageCommand, params, false), "");
                   }

                   // Kind 2 stores its first image in bannerBytes rather than iconBytes, then
                   // clears thumbBytes just as kind 1 does.
                   bannerBytes = resultBytes;
                   thumbBytes = null;

                   // Load ad image
                   if (!adData.elementAt(3).equals("-1")) {
                        params = new String[]{
                                   "cn", AdManager.countryCode,
                                   "ca", fetchParams[0],
                                   "ai", (String) adData.elementAt(3),
                                   "w", AdManager.screenWidth,
                                    "h", AdManager.screenHeight
                                  };

                       if (AdManager.netMode == 1) {
                           NetHelper helper = AdManager.netHelper;
                           AdManager.prepareNet();
                           resultBytes = helper.fetchSecure(AdManager.buildUrl(NetHelper.secureBase + AdManager.imageCommand, params, false), "");
                       } else {
                           AdManager.prepareNet();
                           resultBytes = NetHelper.fetch(AdManager.buildUrl(NetHelper.baseUrl + AdManager.imageCommand, params, false), "");
                       }

                       thumbBytes = resultBytes;
                   }

                   // Built the same way as the kind 1 set, with the first image placed before the
                   // ad image.
                   if (bannerBytes != null || thumbBytes != null) {
                       // Add new set
                       pendingImages = new Vector();
                       if (bannerBytes != null) {
                           pendingImages.addElement(bannerBytes);
                       }
                       if (thumbBytes != null) {
                           pendingImages.addElement(thumbBytes);
                       }

                       if (p == 0) {
                           AdManager.netHelper.setImages(enabled, type, true, pendingImages);
                       } else {
                           AdManager.netHelper.setImages(enabled, type, false, pendingImages);
                       }
                   }
                   break;
               // Any other kind code adds nothing for that page, and the loop moves on to the next
               // one.
               default:
                   break;
           }
       }
   }

   /**
    * Builds a list of params for the info request
    * @param imageId value of the "ca" parameter
    * @param imageIndex value of the "oi" parameter
    * @return Params list
    */
   private static String[] buildParams(final String imageId, final String imageIndex) {
       // Returns eight key/value pairs laid out flat, with each key followed by its value. For
       // example, buildParams("0", "-1") places "0" after "ca" and "-1" after "oi", and the "v"
       // entry is always the same fixed string.
       return new String[]{
                   "cn", AdManager.countryCode,
                   "s", NetHelper.serviceKeys[0],
                   "ca", imageId,
                   "oi", imageIndex,
                   "v", "18973",
                   "w", AdManager.screenWidth,
                    "h", AdManager.screenHeight,
                    "ci", AdManager.clientId
                  };
  }

}
