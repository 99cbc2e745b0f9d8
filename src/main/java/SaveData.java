/*
 * Keeps player settings and progress in static fields and moves them to and from a fixed-layout
 * byte array stored as a single RMS record. loadSaveData reads that record or writes defaults, and
 * storeSaveData packs and rewrites it. The instance methods read bundled resources named with a
 * .png suffix, decode them into text with optional Cyrillic mapping, and split that text into
 * '='-separated fields. They need createInstance to have run, and the static sizes come from
 * GameCanvas when the class loads. A score report goes out as an HTTP GET built from application
 * properties.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class SaveData {
   static String playerName;
   static String tokenString;
   static byte[] saveBytes;
   static byte[] cacheBytes;
   static byte revision;
   static int rank;
   static int dataSize;
   static int stage;
   static int saveVersion;
   static int difficulty;
   static boolean soundOn;
   static int bufferSize;
   private static String recordName;
   static boolean musicOn;
   public static SaveData instance;
   static boolean vibrateOn;

   public final long computeChecksum(long score, long stage, long games) {
      // Example: score 10, stage 3 and games 1 give 20 + 12 + 8 = 40, sent as the H parameter.
      return 2L * score + 4L * stage + 8L * games;
   }

   public final void sendStatsRequest(String url, String name, long score, String token, long stage, long units, long seconds, long games) {
      url = url + "?N=" + name + "&P=" + score + "&T=" + token + "&C=" + stage + "&U=" + units + "&S=" + seconds + "&G=" + games;
      long checksum = this.computeChecksum(score, stage, games);
      url = url + "&H=" + checksum;
      DataInputStream input = null;
      HttpConnection connection = null;
      // Status becomes 1 before the request and 2 only if something throws; a request that
      // completes leaves it at 1.
      MenuScreen.status = 1;
      OutputStream output = null;

      try {
         connection = (HttpConnection)Connector.open(url);
         connection.setRequestMethod("GET");
         output = connection.openOutputStream();
         // The request carries all its data in the URL query; the output stream is opened,
         // flushed and closed, then the reply is opened, which sends the request.
         output.flush();
         Thread.sleep(50L);
         output.close();
         // The reply stream is opened and closed without its body ever being read.
         input = connection.openDataInputStream();
         input.close();
         connection.close();
      } catch (Exception e) {
         MenuScreen.status = 2;
         // Releases what was opened before the failure; a null one ends the closing.
         try {
            connection.close();
            output.close();
         } catch (Exception ignored) {
         }
      }

   }

   public final void reportGameStats() {
      playerName = GameMidlet.instance.getAppProperty("Data-player-name");
      tokenString = GameMidlet.instance.getAppProperty("Data-token");
      // Units, seconds and games go out as 0, so the checksum reduces to 2 * score + 4 * stage.
      this.sendStatsRequest(GameMidlet.instance.getAppProperty("Data-game-url"), playerName, GameCanvas.scoreBonus, tokenString, stage, 0L, 0L, 0L);
   }

   /**
    * Uses the same values as the static initialiser and also clears the GameCanvas progress
    * fields, so a fresh record describes a new game.
    */
   private static final void resetDefaults() {
      saveVersion = 1;
      musicOn = true;
      vibrateOn = true;
      soundOn = true;
      stage = 1;
      GameCanvas.bonusState = 0;
      GameCanvas.scoreBonus = 0;
      GameCanvas.difficultyLevel = 0;
      rank = 0;
      difficulty = 0;
   }

   /**
    * Returns the filled array: the stored record when the store holds exactly one, otherwise
    * defaults packed into the same array and written back.
    */
   static final byte[] loadRecord(String name, byte[] data) {
      boolean loaded = false;

      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // getRecord throws if the record is longer than data; the catch then treats it like a
         // missing record.
         if (store.getNumRecords() == 1) {
            store.getRecord(1, data, 0);
            loaded = true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      if (!loaded) {
         // The statics are reset first because packSaveData reads them.
         resetDefaults();
         data = packSaveData(data);
         saveRecord(name, data);
      }

      return data;
   }

   private static final void saveRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // A store that already holds one record is deleted and recreated, so after the add it
         // again holds only record 1, which loadRecord reads.
         if (store.getNumRecords() == 1) {
            store.closeRecordStore();
            if (RecordStore.listRecordStores() != null) {
               RecordStore.deleteRecordStore(name);
            }

            store = RecordStore.openRecordStore(name, true);
         }

         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   static final void loadSaveData() {
      // Loading must come before applying, so the statics reflect either the stored record or the
      // defaults just written.
      saveBytes = loadRecord(recordName, saveBytes);
      saveBytes = applySaveData(saveBytes);
   }

   static final void storeSaveData() {
      // Packing from the current statics comes first, or the written bytes would be the previous
      // state.
      saveBytes = packSaveData(saveBytes);
      saveRecord(recordName, saveBytes);
   }

   final void loadHdData() {
      // Read once and kept; later calls reuse the same 160 bytes.
      if (cacheBytes == null) {
         cacheBytes = this.readResource("hd", 160);
      }

   }

   // Splits the decoded text into rows at CR (optionally followed by LF) and into columns at '='
   public final String[][] parseTable(String name) {
      // Example: "a=b\r\nc" yields {{"a","b"},{"c"}}; an LF right after a CR is skipped, and a
      // trailing CR adds no empty row.
      String text = this.decodeText(name);
      // Rows and cells gather in scratch arrays of 200 by 50, then are trimmed to size below.
      String[][] rows = new String[200][];
      int row = 0;
      int maxColumns = 50;
      rows[row] = new String[maxColumns];
      int length = text.length();
      int start = 0;
      int column = 0;
      int lineEnd = 13;

      int index;
      for(index = 0; index < length; ++index) {
         char ch = text.charAt(index);
         if (ch == '=' | ch == lineEnd) {
            rows[row][column] = text.substring(start, index);
            // The next cell starts after the separator itself.
            start = index + 1;
            ++column;
         }

         if (ch == lineEnd) {
            if (index + 1 < length && text.charAt(index + 1) == '\n') {
               ++index;
               start = index + 1;
            }

            column = 0;
            ++row;
            rows[row] = new String[maxColumns];
         }
      }

      // Text after the last separator becomes a final cell and closes its row; empty text gives an
      // empty table.
      if (index > start & start < length) {
         rows[row][column] = text.substring(start, length);
         ++column;
         ++row;
      }

      String[][] table = new String[row][];

      for(int current = 0; current < row; ++current) {
         int count;
         // A row's length is the number of cells before the first null.
         for(count = 0; count < maxColumns && rows[current][count] != null; ++count) {
         }

         table[current] = new String[count];
         System.arraycopy(rows[current], 0, table[current], 0, count);
      }

      return table;
   }

   protected final byte[] readResource(String name, int size) {
      byte[] data;
      try {
         // Class.forName throws when the Nokia class is absent, so devices without it take the
         // single-read path below.
         Class.forName("com.nokia.mid.ui.FullCanvas");
         return this.readResourceFully(name, size);
      } catch (Exception e) {
         data = new byte[size];

         try {
            InputStream stream = this.getClass().getResourceAsStream("/" + name + ".png");
            // One read may return fewer bytes than size; the rest stay zero, as does the whole
            // array when the resource is missing.
            stream.read(data);
            stream.close();
         } catch (Exception ignored) {
         }

         return data;
      }
   }

   protected final byte[] readXoredResource(String name, int size, int key) {
      byte[] data = this.readResource(name, size);
      byte mask = (byte)key;

      // The mask starts at the key's low byte and rises by one per byte, wrapping within a byte;
      // key 5 XORs the bytes with 5, 6, 7 and so on.
      for(int index = 0; index < size; ++index) {
         data[index] ^= mask;
         ++mask;
      }

      return data;
   }

   public final byte[] readResourceFully(String name, int size) {
      byte[] data = new byte[size];

      try {
         InputStream resource = this.getClass().getResourceAsStream("/" + name + ".png");
         // A missing resource gives an all-zero array of the requested size, never null.
         if (resource == null) {
            return data;
         }

         DataInputStream stream = new DataInputStream(resource);
         int offset = 0;

         int read;
         // Loops because one read may return only part of the data; it stops at end of stream or
         // once the array is full.
         do {
            read = stream.read(data, offset, data.length - offset);
            offset += read;
         } while(read != -1 && offset < data.length);

         stream.close();
         return data;
      } catch (Exception e) {
      }

      return data;
   }

   // Returns the text after the given number of '=' separators, up to the next one
   public final String getLineValue(String name, int field) {
      // Example with "a=b=c": field 0 gives "a", field 1 "b", field 2 "c", and field 3 null
      // because no start is ever set.
      String value = null;
      String text = this.decodeText(name);
      int length = text.length();
      int start = -1;
      int end = -1;
      int separators = 0;
      if (field == 0) {
         start = 0;
      }

      int index;
      for(index = 0; index < length; ++index) {
         if (text.charAt(index) == '=') {
            ++separators;
            if (separators >= field) {
               if (start < 0) {
                  start = index + 1;
               } else if (end < 0) {
                  end = index;
               }
            }
         }
      }

      // With no later separator, the value runs to the end of the text.
      if (start >= 0 & end < 0) {
         end = index;
      }

      if (start >= 0 & end > 0) {
         value = text.substring(start, end);
      }

      return value;
   }

   // Text starts after a two-byte header and ends at the first zero byte;
   // with a "_^" or "_&" header, bytes 192-255 are mapped to Cyrillic letters
   public final String decodeText(String name) {
      String text = "";
      int limit = bufferSize;
      // The array is bufferSize long, so with no zero byte the text is everything after the
      // header.
      byte[] data = this.readResource(name, limit);
      char[] chars = null;
      int position = 0;
      int textLength = data.length - 2;

      int index;
      for(index = 2; index < data.length; ++index) {
         if (data[index] == 0) {
            textLength = index - 2;
            limit = index;
            break;
         }
      }

      chars = new char[textLength];

      // Every byte first becomes the char of its unsigned value; the loop below rewrites only
      // those from 192 to 255.
      for(index = 0; index < textLength; ++index) {
         chars[index] = (char)(data[index + 2] & 255);
      }

      while(position < limit) {
         int value = data[position];
         if (value < 0) {
            value = 256 + value;
         }

         if (value == 0) {
            break;
         }

         // Adding 848 turns byte 192 into U+0410; writing at position - 2 keeps chars aligned with
         // the header-less text.
         if (value >= 192 & value <= 255) {
            value += 848;
            chars[position - 2] = (char)value;
         }

         // At position 0, byte 0 must be '_' and byte 1 '^' or '&' for the scan to jump past the
         // header; any other header stops it, leaving the plain byte mapping.
         if (position != 0) {
            ++position;
            continue;
         }

         if (value != 95) {
            break;
         }

         if (data[1] == 94) {
            position = 2;
            continue;
         }

         if (data[1] != 38) {
            break;
         }

         position = 2;
      }

      try {
         text = new String(chars);
      } catch (Exception e) {
      }

      return text;
   }

   private static final byte[] applySaveData(byte[] data) {
      // Layout: byte 0 version, 1 to 3 music, vibrate and sound flags, 4 stage, 5 bonus state, 6
      // and 7 score, 8 rank, 9 difficulty, 10 difficulty level; the array needs at least 11 bytes.
      saveVersion = data[0];
      // Any positive byte counts as on; packSaveData writes exactly 1 or 0.
      musicOn = data[1] > 0;
      vibrateOn = data[2] > 0;
      soundOn = data[3] > 0;
      stage = data[4];
      GameCanvas.bonusState = data[5];
      GameCanvas.scoreBonus = GameCanvas.readShort(data[6], data[7]);
      rank = data[8];
      difficulty = data[9];
      GameCanvas.difficultyLevel = data[10];
      return data;
   }

   public static final void releaseInstance() {
      // Music is stopped before the instance is cleared.
      GameCanvas.stopMusic();
      instance = null;
   }

   public static final void createInstance() {
      instance = new SaveData();
   }

   private static final byte[] packSaveData(byte[] data) {
      // Single-byte fields keep only their low 8 bits, so a stage above 127 reads back negative.
      data[0] = (byte)saveVersion;
      data[1] = 0;
      if (musicOn) {
         data[1] = 1;
      }

      data[2] = 0;
      if (vibrateOn) {
         data[2] = 1;
      }

      data[3] = 0;
      if (soundOn) {
         data[3] = 1;
      }

      data[4] = (byte)stage;
      data[5] = GameCanvas.bonusState;
      byte[] score = GameCanvas.encodeUnsignedShort(GameCanvas.scoreBonus);
      data[6] = score[0];
      data[7] = score[1];
      data[8] = (byte)rank;
      data[9] = (byte)difficulty;
      data[10] = GameCanvas.difficultyLevel;
      return data;
   }

   static {
      bufferSize = GameCanvas.bufferSize;
      dataSize = GameCanvas.dataSize;
      recordName = GameCanvas.recordName;
      revision = GameCanvas.revision;
      saveVersion = 1;
      musicOn = true;
      vibrateOn = true;
      soundOn = true;
      stage = 1;
      difficulty = 0;
      rank = 0;
      // Allocated once at class load; loadRecord and packSaveData fill this same array in place.
      saveBytes = new byte[dataSize];
   }
}
