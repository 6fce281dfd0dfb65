import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

final class AdLoader implements Runnable {
    
    private final GameCanvas theGame;

    
    AdLoader(GameCanvas g){
       theGame = g;
    }
    
    /**
     * Does nothing once a banner image is held or while loadingAds is set.
     */
    public final void run(){
       try{
           if((theGame.adImage != null) || theGame.loadingAds) return;
        
           // We are already loading ads and until we are done loading them
           // we wont even think of fetching a new one.

           theGame.setAdStep(0);
           
           try{
             String gameLinkUrl = null;
             // Get the ad server URL through the GAME-LINK property
             if( (gameLinkUrl = theGame.fetchText(theGame.midlet.getAppProperty("GAME-LINK"))) != null && gameLinkUrl.trim().length() != 0){
                    // lastAdId from the previous reply is sent back as lastad, and it is replaced
                    // by the first field below.
                    String adURL = gameLinkUrl + "?appname=" + theGame.midlet.getAppProperty("GAME-NAME") + "&appversion=" + theGame.midlet.getAppProperty("MIDlet-Version") + "&lastad=" + theGame.lastAdId;
                    // Response fields are separated by '~'

                    theGame.adResponse = theGame.fetchText(adURL);
                    // A null reply marks the ad as failed and leaves the step at 0.
                    if (theGame.adResponse == null) {
                              theGame.adFailed = true;
                              return;
                     }

                     // A reply of a single space means no ad, and all ad fields stay unchanged.
                     if(!theGame.adResponse.equals(" ")) {
                           int i=0;
                           // First Field of Ad Flow
                           theGame.lastAdId = theGame.adResponse.substring(0,theGame.adResponse.indexOf('~',i));
                           i=theGame.adResponse.indexOf('~');
           
                           // Second Field of Ad Flow
                           theGame.adImageName = theGame.adResponse.substring(i+1,theGame.adResponse.indexOf('~',i+1));
                           i=theGame.adResponse.indexOf('~',i+1);
                          
                           // Third Field of Ad Flow
                           theGame.adUrl = theGame.adResponse.substring(i+1,theGame.adResponse.indexOf('~',i+1));
                           i=theGame.adResponse.indexOf('~',i+1);
   
                           // Fourth Field of Ad Flow
                           theGame.adTitle = theGame.adResponse.substring(i+1,theGame.adResponse.indexOf('~',i+1));
                           i=theGame.adResponse.indexOf('~',i+1);
                           
                           // Fifth Field of Ad Flow
                           theGame.adText = theGame.adResponse.substring(i+1,theGame.adResponse.indexOf('~',i+1));
                           i=theGame.adResponse.indexOf('~',i+1);
                           
                           // Sixth Field of Ad Flow
                           theGame.adUpdateFlag = theGame.adResponse.substring(i+1,theGame.adResponse.indexOf('~',i+1));
                           // A flag of "1" loads the bundled Update.png, and a failed load is
                           // ignored.
                           if(theGame.adUpdateFlag.equals("1")) {
                                try{
                                     theGame.updateImage = Image.createImage("/Update.png");
                                }
                                catch(Exception e){
                                }   
                           }

                          
                          if(!theGame.adFailed) {
                              // and we enter this part if an ad has been served
                              // then we get the ad banner from the server...
                             theGame.adConnection = (HttpConnection) Connector.open(theGame.adUrl);
                             // Only an HTTP 200 reply yields a banner, and the step is set to done
                             // only after the image has been read.
                             if( theGame.adConnection.getResponseCode() == HttpConnection.HTTP_OK ){

                                    theGame.adStream = theGame.adConnection.openDataInputStream();
                                    if(theGame.adStream != null) 
                                         theGame.adImage = Image.createImage(theGame.adStream);

                                    theGame.adConnection.close();
                                    theGame.adStream.close();
                                    theGame.setAdStep(GameCanvas.adStepDone);
                              } else {
                                    theGame.adConnection.close();
                              }
                          }
                          // adFailed ends up true after every parsed reply, whether or not the
                          // banner loaded, so the check above passes only when it was false on
                          // entry.
                          theGame.adFailed = true;
                     }      
                 }          
           }catch(Exception e){
                 System.out.println("Error : "+e.toString());
           }
          }
          catch (Exception e) {
                  System.out.println("Error In LoadIGAds : "+e.toString());
                
          }
     }


}
