/*
 * Runs the real game inside a headless emulator and drives it from outside. A loopback HTTP server
 * records score queries, and a generated JAD points the game at that server. The tests then send
 * key codes through the canvas and check static fields, the record store, painted pixels and the
 * queries the server received. Every test shares one running MIDlet and its static state, so each
 * test either sets the fields it depends on or accepts whatever earlier tests left.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The real MIDlet runs once in MicroEmulator's Headless host for all tests. They run in name
// order so that zExitEndsTheGame, which ends the MIDlet, comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {
   // Colour of a glyph cell on the placeholder sheet
   static final int LIT = 0xFFFFFFFF;
   // The score server on loopback, and the queries it was sent
   static HttpServer server;
   /**
    * Vector is synchronized, so the server's handler thread can add queries while the test thread
    * reads them.
    */
   static final List<String> queries = new Vector<>();

   @BeforeClass
   public static void startMidlet() throws Exception {
      // Port 0 lets the system pick a free port, which is read back through getAddress().getPort()
      // when the JAD is written.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         queries.add(exchange.getRequestURI().getRawQuery());
         // A length of -1 means the reply has no body, so the game receives only the 200 status.
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
      Path jad = Files.createTempFile("game", ".jad");
      // The player name and token from these properties appear as N=Tester and T=t0k3n in the
      // query checked by the score test.
      Files.write(jad, ("MIDlet-1: Game, , GameMidlet\nData-game-url: http://127.0.0.1:" + server.getAddress().getPort()
            + "/score\nData-player-name: Tester\nData-token: t0k3n\n").getBytes());
      // The tests read and write the game's static fields directly, so the MIDlet must run from
      // the same classes the test code sees.
      org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.toString(), "GameMidlet"});
      // No test starts until the game thread reports that it is running.
      waitFor(() -> GameThread.running);
   }

   static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
      // fails on the final state.
      for (int tries = 0; tries < 100 && !condition.getAsBoolean(); ++tries) {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }

   static void press(int action) {
      // getKeyCode turns an action into a key code, and the canvas maps it back with
      // getGameAction, so key presses take the same path as device keys. They act only while the
      // menu is active.
      GameMidlet.game.keyPressed(GameMidlet.game.getKeyCode(action));
   }

   static void choose(int item) {
      // DOWN wraps modulo 5, so items 0 to 4 are reached within four presses.
      while (GameMidlet.game.menu.selected != item) {
         press(Canvas.DOWN);
      }
      press(Canvas.FIRE);
   }

   // Threads running a method of the class
   static long threadsIn(String className) {
      // anyMatch counts a thread once, however many of its frames belong to the class.
      return Thread.getAllStackTraces().values().stream()
            .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(className))).count();
   }

   static Image blackImage(int width, int height) {
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      // Unlit pixels then read as opaque black, 0xFF000000, in the assertions.
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      return image;
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      // getRGB returns ARGB, so expected colours carry an alpha of FF.
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   @Test
   public void startShowsTheMenu() {
      assertTrue(GameCanvas.menuActive);
      assertSame(GameMidlet.game, Display.getDisplay(GameMidlet.instance).getCurrent());
      // Exactly one game thread must exist after start.
      assertEquals(1L, threadsIn("GameThread"));
      int width = GameMidlet.game.getWidth();
      Image screen = Image.createImage(width, GameMidlet.game.getHeight());
      GameMidlet.game.paint(screen.getGraphics());
      // Five rows of 20 pixels; the selected one is highlighted, with its label's cells across its
      // middle.
      int top = (GameMidlet.game.getHeight() - 100) / 2 + 20 * GameMidlet.game.menu.selected;
      // For example, with a height of 320 and item 0 selected, top is (320 - 100) / 2 = 110, and
      // that row is filled with the highlight colour.
      assertEquals(0xFF203080, pixel(screen, 0, top));
      assertEquals(LIT, pixel(screen, width / 2, top + 10));
   }

   @Test
   public void settingsAreStoredAndReadBack() {
      // From all on, whatever the tests before left
      SaveData.musicOn = SaveData.soundOn = SaveData.vibrateOn = true;
      // Sound and vibrate go off first, leaving item 2 selected. Two UPs reach item 0, and FIRE
      // turns music off. Each choice stores the record.
      choose(1);
      choose(2);
      press(Canvas.UP);
      press(Canvas.UP);
      press(Canvas.FIRE);
      assertFalse(SaveData.musicOn | SaveData.soundOn | SaveData.vibrateOn);
      SaveData.musicOn = SaveData.soundOn = SaveData.vibrateOn = true;
      // The fields were just set to true, so reading all of them back as off proves the record
      // persisted.
      SaveData.loadSaveData();
      assertFalse(SaveData.musicOn | SaveData.soundOn | SaveData.vibrateOn);
      choose(0);
      choose(1);
      choose(2);
      assertTrue(SaveData.musicOn & SaveData.soundOn & SaveData.vibrateOn);
   }

   @Test
   public void musicPlaysUntilTurnedOff() throws Exception {
      // The game thread acts on the music cue asynchronously, so the test waits. Turning music off
      // closes and clears the player at once.
      waitFor(() -> GameCanvas.player != null && GameCanvas.player.getState() == Player.STARTED);
      Player playing = GameCanvas.player;
      choose(0);
      assertNull(GameCanvas.player);
      assertEquals(Player.CLOSED, playing.getState());
      choose(0);
      waitFor(() -> GameCanvas.player != null && GameCanvas.player.getState() == Player.STARTED);
   }

   @Test
   public void sendScoreReachesTheServerOrShowsFailed() throws Exception {
      SaveData.stage = 3;
      GameCanvas.scoreBonus = 40000;
      // Item 3 reports from a new thread. The test waits for that thread to end so that status is
      // set before it is checked.
      choose(3);
      waitFor(() -> queries.size() == 1 && threadsIn("MenuScreen") == 0);
      assertEquals("N=Tester&P=40000&T=t0k3n&C=3&U=0&S=0&G=0&H=80012", queries.get(0));
      assertEquals(1, MenuScreen.status);
      // With the server stopped, the next report cannot connect and status becomes 2.
      server.stop(0);
      choose(3);
      waitFor(() -> MenuScreen.status == 2);
   }

   @Test
   public void pauseAndStartAgainKeepOneThread() {
      GameMidlet.instance.pauseApp();
      // showGame starts no second thread while the first one is still looping.
      GameMidlet.instance.startApp();
      assertSame(GameMidlet.game, Display.getDisplay(GameMidlet.instance).getCurrent());
      assertEquals(1L, threadsIn("GameThread"));
   }

   @Test
   public void menuTextsComeFromOneTable() {
      String[][] table = SaveData.instance.parseTable("tx");
      assertEquals(3, table.length);
      assertArrayEquals(new String[]{"Music", "Sound", "Vibrate", "Send score", "Exit"}, table[0]);
      assertArrayEquals(new String[]{"Off", "On"}, table[1]);
      // The last row has no CR after it.
      assertArrayEquals(new String[]{"Sent", "Failed"}, table[2]);
      // An empty cell, and a separator right before a row's end
      table = SaveData.instance.parseTable("empty");
      // The empty cell and the trailing empty cell are both kept.
      assertArrayEquals(new String[]{"a", "", "b", ""}, table[0]);
      assertArrayEquals(new String[]{"c"}, table[1]);
   }

   @Test
   public void resourcesFillTheirBuffers() {
      SaveData.instance.loadHdData();
      assertArrayEquals(new byte[160], SaveData.cacheBytes);
      assertArrayEquals(new byte[]{0, 0, 7, 9, 0, 0, 8, 0, 7, 9, 0, 0}, SaveData.instance.readResource("cf", 12));
   }

   @Test
   public void fontDrawsEachCharacterInItsCell() {
      Image image = blackImage(30, 20);
      new BitmapFont().drawString(image.getGraphics(), "AB", 2, 3, Graphics.TOP | Graphics.LEFT);
      // Cells are 7 x 9 with one pixel of spacing.
      assertEquals(LIT, pixel(image, 8, 11));
      assertEquals(0xFF000000, pixel(image, 9, 3));
      assertEquals(LIT, pixel(image, 10, 3));
   }

   @Test
   public void bitmapFontWidthsCountSpacingAndSkipLineBreaks() {
      BitmapFont font = new BitmapFont();
      // 7 pixels of glyph plus 1 of spacing give 8.
      assertEquals(8, font.getCharWidth('a'));
      // CR and LF add no width, so only A and B count: 2 x 8 = 16.
      assertEquals(16, font.getStringWidth("A\r\nB"));
      // Offset 1 and length 2 cover B and the newline, and only B is measured.
      assertEquals(8, font.getCharsWidth("AB\n".toCharArray(), 1, 2));
      // renderLines: the widest line and each line's height, with 3 pixels of margin round them
      font.setForegroundColor(0xFF0000);
      Image image = font.renderLines(new String[]{"AB", "C"});
      // The widest line is 16 wide plus 3 on each side, giving 22. Each line is 10 high, 9 plus 1
      // spacing, so the height is 2 x 10 + 6 = 26.
      assertEquals(16 + 6, image.getWidth());
      assertEquals(2 * 10 + 6, image.getHeight());
      // The margin corner takes the colour given to setForegroundColor.
      assertEquals(0xFFFF0000, pixel(image, 0, 0));
   }

   @Test
   public void bitmapFontAnchorsShiftTheText() {
      BitmapFont font = new BitmapFont();
      Image image = blackImage(40, 30);
      Graphics g = image.getGraphics();
      // RIGHT and BOTTOM: the text ends left of x and above y.
      font.drawString(g, "AB", 30, 20, Graphics.RIGHT | Graphics.BOTTOM);
      // The width of 16 ends at x 30, so the text starts at x 14. The line height of 10 ends at y
      // 20, so the cell spans y 10 to 18 and row 19 stays dark.
      assertEquals(LIT, pixel(image, 28, 18));
      assertEquals(0xFF000000, pixel(image, 13, 10));
      assertEquals(0xFF000000, pixel(image, 14, 19));
      // HCENTER and VCENTER: half the width and half the line height.
      image = blackImage(40, 30);
      font.drawChar(image.getGraphics(), 'A', 20, 10, Graphics.HCENTER | Graphics.VCENTER);
      // Centring 'A' at (20,10) subtracts 8/2 and 10/2, so its cell starts at (16,5) and ends
      // above row 14.
      assertEquals(LIT, pixel(image, 16, 5));
      assertEquals(0xFF000000, pixel(image, 15, 5));
      assertEquals(0xFF000000, pixel(image, 16, 14));
      // drawChars draws only its range, measured from the range's start.
      image = blackImage(40, 30);
      font.drawChars(image.getGraphics(), "xAx".toCharArray(), 1, 1, 20, 0, Graphics.RIGHT | Graphics.TOP);
      // Only the middle character is measured, so its cell spans x 12 to 19 and x 20 stays dark.
      assertEquals(LIT, pixel(image, 12, 0));
      assertEquals(0xFF000000, pixel(image, 20, 0));
   }

   @Test
   public void decodeTextMapsCyrillicOnlyBehindAHeader() {
      assertEquals("\u0410\u044Fa", SaveData.instance.decodeText("caret"));
      assertEquals("\u0410", SaveData.instance.decodeText("ampersand"));
      assertNotEquals('\u0410', SaveData.instance.decodeText("noheader").charAt(0));
   }

   @Test
   public void getLineValueFindsFieldsBetweenSeparators() {
      assertEquals("Music", SaveData.instance.getLineValue("tx", 0));
      assertEquals("Sound", SaveData.instance.getLineValue("tx", 1));
      // An index past the last field gives null.
      assertNull(SaveData.instance.getLineValue("tx", 9));
   }

   @Test
   public void resourceReadersZeroFillAndWrapTheMask() {
      byte[] text = SaveData.instance.readResourceFully("tx", 64);
      // The resource ends after index 57, and the bytes from 58 up to 64 are zero-filled.
      assertEquals('d', text[57]);
      assertArrayEquals(new byte[6], Arrays.copyOfRange(text, 58, 64));
      byte[] xored = SaveData.instance.readXoredResource("tx", 4, 254);
      // The mask starts at 254 and rises by one per byte, wrapping from 255 to 0. The third byte
      // is therefore XORed with 0 and comes back unchanged.
      assertArrayEquals(new byte[]{'_' ^ 254 - 256, '^' ^ 255 - 256, 'M', 'u' ^ 1}, xored);
   }

   @Test
   public void saveDataPacksElevenBytesInOrder() {
      SaveData.saveVersion = 3;
      SaveData.musicOn = true;
      SaveData.vibrateOn = false;
      SaveData.soundOn = true;
      SaveData.stage = 7;
      GameCanvas.bonusState = 5;
      GameCanvas.scoreBonus = 40000;
      SaveData.rank = 9;
      SaveData.difficulty = 2;
      GameCanvas.difficultyLevel = 4;
      SaveData.storeSaveData();
      // The order is version, music, vibrate, sound, stage, bonus state, the score as two
      // big-endian bytes (40000 = 0x9C40), rank, difficulty and difficulty level.
      byte[] expected = {3, 1, 0, 1, 7, 5, (byte) 0x9C, 0x40, 9, 2, 4};
      assertArrayEquals(expected, SaveData.saveBytes);
      // Clearing the buffer and the score first means that matching values after loading must have
      // come from the record store.
      SaveData.saveBytes = new byte[11];
      GameCanvas.scoreBonus = 0;
      SaveData.loadSaveData();
      assertArrayEquals(expected, SaveData.saveBytes);
      assertEquals(40000, GameCanvas.scoreBonus);
      assertEquals(7, SaveData.stage);
      assertEquals(4, GameCanvas.difficultyLevel);
   }

   @Test
   public void saveDataResetsAMissingStore() throws Exception {
      RecordStore.deleteRecordStore(GameCanvas.recordName);
      SaveData.musicOn = false;
      SaveData.stage = 9;
      GameCanvas.scoreBonus = 5;
      // With the store deleted, loading falls back to defaults (music on, stage 1, score 0) and
      // writes a single new record.
      SaveData.loadSaveData();
      assertTrue(SaveData.musicOn);
      assertEquals(1, SaveData.stage);
      assertEquals(0, GameCanvas.scoreBonus);
      RecordStore store = RecordStore.openRecordStore(GameCanvas.recordName, false);
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();
   }

   @Test
   public void zExitEndsTheGame() {
      // Item 4 exits the game, which clears the MIDlet, the save data and the player, so this test
      // must run last.
      choose(4);
      assertNull(GameMidlet.instance);
      assertNull(SaveData.instance);
      assertNull(GameCanvas.player);
   }
}
