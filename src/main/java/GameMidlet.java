/*
 * MIDlet entry point: the constructor records the singleton and creates SaveData before
 * GameCanvas, startApp raises the menu flag and shows the game, and exitApp releases SaveData
 * before destroying the app.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   static GameMidlet instance;
   static GameCanvas game;

   public GameMidlet() {
      instance = this;
      SaveData.createInstance();
      game = new GameCanvas();
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public void pauseApp() {
      this.notifyPaused();
   }

   public static void exitApp() {
      SaveData.releaseInstance();
      instance.destroyApp(true);
      instance = null;
   }

   public void startApp() {
      GameCanvas.menuActive = true;
      game.showGame();
   }
}
