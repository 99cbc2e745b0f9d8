import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Runnable {
   // Result of the last score report: 0 none, 1 sent, 2 failed.
   static int status = 0;
   private BitmapFont font;
   // Row 0: item labels; row 1: Off, On; row 2: the texts for status 1 and 2.
   private String[][] texts;
   int selected = 0;

   public MenuScreen(BitmapFont font) {
      this.font = font;
      // The status box shares the colour of the selected row.
      this.font.setBackgroundColor(0x203080);
      this.texts = SaveData.instance.parseTable("tx");
   }

   public final void paint(Graphics g, int width, int height) {
      boolean[] settings = new boolean[]{SaveData.musicOn, SaveData.soundOn, SaveData.vibrateOn};
      int rowHeight = this.font.getLineHeight() * 2;
      // Centres the five rows vertically; a line height of 10 gives rows of 20 and a block of 100
      // pixels.
      int y = (height - 5 * rowHeight) / 2;
      g.setColor(0);
      g.fillRect(0, 0, width, height);

      for(int item = 0; item < 5; ++item) {
         String label = this.texts[0][item];
         // Only the first three items are toggles, and their order matches the settings array.
         if (item < 3) {
            label = label + " " + this.texts[1][settings[item] ? 1 : 0];
         }

         if (item == this.selected) {
            g.setColor(this.font.backgroundColor);
            g.fillRect(0, y, width, rowHeight);
         }

         this.font.drawString(g, label, width >> 1, y + (rowHeight >> 1), BitmapFont.ALIGN_HCENTER | BitmapFont.ALIGN_VCENTER);
         y += rowHeight;
      }

      if (status > 0) {
         // Status 1 or 2 picks entry 0 or 1 of row 2.
         g.drawImage(this.font.renderLines(new String[]{this.texts[2][status - 1]}), width >> 1, height - 4, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   // UP and DOWN move the selection round the five items; FIRE chooses
   public final void keyPressed(int action) {
      if (action == Canvas.UP) {
         // Adding 4 rather than subtracting 1 keeps the index non-negative, so UP on item 0 wraps
         // to 4.
         this.selected = (this.selected + 4) % 5;
      } else if (action == Canvas.DOWN) {
         this.selected = (this.selected + 1) % 5;
      } else if (action == Canvas.FIRE) {
         this.choose();
      }

   }

   private final void choose() {
      switch(this.selected) {
      case 0:
         SaveData.musicOn = !SaveData.musicOn;
         if (SaveData.musicOn) {
            GameCanvas.musicCue = 0;
         } else {
            // Turning music off closes the player at once; turning it on only queues track 0 for
            // GameThread.
            GameCanvas.stopMusic();
         }
         break;
      case 1:
         SaveData.soundOn = !SaveData.soundOn;
         break;
      case 2:
         SaveData.vibrateOn = !SaveData.vibrateOn;
         break;
      case 3:
         new Thread(this).start();
         // Sending changes no setting, so nothing is stored.
         return;
      default:
         GameMidlet.exitApp();
         return;
      }

      // Only the three toggles reach here, so each change is saved at once.
      SaveData.storeSaveData();
   }

   // Reports the score off the key thread, as MIDP wants for network calls
   public final void run() {
      SaveData.instance.reportGameStats();
      // Repaints so the new status shows once the report has finished.
      GameMidlet.game.repaint();
   }
}
