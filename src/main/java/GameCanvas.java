import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
   // Buffer for text resources and the font metrics (127 glyphs x 6 bytes).
   static final int bufferSize = 1024;
   // Bytes in the save record.
   static final int dataSize = 11;
   // Name of the record store.
   static final String recordName = "save";
   static final byte revision = 0;
   static boolean menuActive;
   // Track for GameThread to play next; -1 when none is queued.
   static int musicCue = -1;
   static int scoreBonus;
   static byte bonusState;
   static byte difficultyLevel;
   static Player player;
   MenuScreen menu;

   public GameCanvas() {
      this.setFullScreenMode(true);
      SaveData.loadSaveData();
      if (SaveData.musicOn) {
         // Only queues track 0; GameThread creates the player once it runs.
         musicCue = 0;
      }

      this.menu = new MenuScreen(new BitmapFont());
   }

   public final void showGame() {
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
      // A second startApp keeps the thread that is already running.
      if (!GameThread.looping) {
         new GameThread(this);
      }

      this.repaint();
   }

   protected final void paint(Graphics g) {
      if (menuActive) {
         this.menu.paint(g, this.getWidth(), this.getHeight());
      }

   }

   protected final void keyPressed(int keyCode) {
      if (menuActive) {
         this.menu.keyPressed(this.getGameAction(keyCode));
         this.repaint();
      }

   }

   // Plays the track's MIDI resource in a loop, replacing any track already playing
   static final void playTrack(int track) {
      // Closing the old player first keeps at most one MIDI track playing.
      stopMusic();

      // If creating or loading the player throws, player stays null and no music plays.
      try {
         player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/m" + track + ".mid"), "audio/midi");
         // A loop count of -1 repeats the track until the player is closed.
         player.setLoopCount(-1);
         player.start();
      } catch (Exception e) {
      }

   }

   static final void stopMusic() {
      if (player != null) {
         player.close();
         player = null;
      }

   }

   // Big-endian unsigned 16-bit value from two bytes
   static final int readShort(byte high, byte low) {
      // Masking with 255 stops sign extension, so bytes 0x9C, 0x40 give 40000 rather than a
      // negative value.
      return (high & 255) << 8 | low & 255;
   }

   static final byte[] encodeUnsignedShort(int value) {
      // Keeps only the low 16 bits: 40000 gives 0x9C, 0x40, and values above 65535 lose their high
      // bits.
      return new byte[]{(byte)(value >> 8), (byte)value};
   }
}
