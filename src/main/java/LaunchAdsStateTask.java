/*
 * This task switches the game into the advertisement state without showing an advertisement.
 */

final class LaunchAdsStateTask implements Runnable {

    private final GameCanvas game;

    /**
     * Class Constructor
     * @param p_game the game canvas
     */
    LaunchAdsStateTask(final GameCanvas p_game) {
        game = p_game;
    }


    /**
     * See interface Runnable
     */
    public final void run() {

        try{
            System.out.println("Function called LaunchAdsOnMenuOption");
            System.out.println("Application changing state");
            // Sets the same values as the menu ad task's zero result, but without calling
            // AdManager; it also sets adsEnabled and leaves subState unchanged.
            game.state = GameCanvas.AD;
            game.adsEnabled = true;
            game.showAds = true;
            game.adPhase = 0;
        } catch (Throwable t) {
            System.out.println("Error Displaying Ads : " + t.toString());
        }     
    }
}
