/**
 * Polls every 30 ms while the static looping flag is set, playing a track queued in
 * GameCanvas.musicCue once and resetting the cue to -1; running shows whether the loop is live,
 * and only the one-argument constructor starts the thread.
 */
public class GameThread implements Runnable {
   private GameCanvas game;
   static boolean running = false;
   static boolean looping = false;
   static int counter = 0;
   static boolean pendingFlag = false;
   Thread thread;

   public GameThread(GameCanvas game) {
      this.game = game;
      this.thread = new Thread(this);
      looping = true;
      this.thread.start();
   }

   public GameThread() {
   }

   public final void run() {
      running = true;

      while(looping) {
         try {
            Thread.sleep(30L);
         } catch (Exception e) {
         }

         // Plays a queued track once, then clears the cue
         if (GameCanvas.musicCue >= 0) {
            GameCanvas.playTrack(GameCanvas.musicCue);
            GameCanvas.musicCue = -1;
         }
      }

      running = false;
   }
}
