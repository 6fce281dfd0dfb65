/*
 * This task is responsible for displaying the advertisement for the menu.
 */

final class LaunchAdsMenuTask implements Runnable {

    private final GameCanvas game;

    /**
     * Class Constructor
     * @param p_game the game canvas
     */
    LaunchAdsMenuTask(final GameCanvas p_game) {
        game = p_game;
    }


    /**
     * See interface Runnable
     */
    public final void run() {

        try{
           
            System.out.println("Function called LaunchAdsOnMenuOption");
            
            byte l_ads_action = AdManager.show(1, 1, 1);
            
            System.out.println("Function called LaunchAdsOnMenuOption Completed");
            
        
            if (l_ads_action != 0) {
                // A non-zero result closes the application.
                System.out.println("Application dying");
                // Here destroyApp is passed true, whereas the game-over tasks pass false.
                game.midlet.destroyApp(true);
                game.midlet.notifyDestroyed();
              }
            else {
              System.out.println("Application changing state");
              // A zero result enters the AD state with subState reset to 0, showAds on and adPhase 0,
              // unlike the game-over tasks, which hide ads.
              game.state = GameCanvas.AD;
              game.subState = 0;
              game.showAds = true;  
              game.adPhase = 0;   
            }
                
            
        } catch (Throwable t) {
            System.out.println("Error Displaying Ads : " + t.toString());
        }
        
        
    }
    
    

}
