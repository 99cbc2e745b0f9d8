/*
 * Draws text from one glyph sheet image. A six-row metrics table read from the "cf" resource gives
 * each glyph's sheet cell, size and offsets. toGlyphIndex folds a character to a glyph index, and
 * widths are each glyph's width plus spacing, summed. The drawing methods first turn a Graphics
 * anchor into a pen shift through alignOffsets, then clip to each glyph and blit the sheet. The
 * constructor loads both tables, and reading the metrics needs SaveData.instance to exist first;
 * renderLines composes several lines into a new bordered image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
   public static final int ALIGN_BOTTOM;
   public static final int ALIGN_BASELINE;
   public static final int ALIGN_ORIGIN;
   public static final int ALIGN_TOP;
   public static final int ALIGN_LEFT;
   public static final int ALIGN_RIGHT;
   public static final int ALIGN_HCENTER;
   public static final int ALIGN_VCENTER;
   public static final int ALIGN_NONE;
   public static final int ALIGN_CENTER;
   /**
    * Indexed as [row][glyph index], so one glyph's metrics form a column; values are signed bytes,
    * so anything stored above 127 reads back negative.
    */
   byte[][] glyphMetrics;
   int backgroundColor;
   Image glyphSheet;
   /**
    * Extra pixels added after every glyph's width, so it is part of every measured width and every
    * pen advance.
    */
   int spacing;
   /**
    * Added on top of the reference glyph height in getLineHeight, then subtracted again when
    * drawing finds the baseline.
    */
   int topPadding;
   int glyphCount;
   int foregroundColor;

   public BitmapFont() {
      // Must be set before loadMetrics, which sizes and fills the table from this count; 127
      // glyphs need 762 metric bytes.
      this.glyphCount = 127;
      this.spacing = 1;
      this.topPadding = 1;
      this.foregroundColor = 0;
      this.backgroundColor = 16777215;
      // On a fresh object both fields are still null, so both loaders run on every construction.
      if (this.glyphMetrics == null) {
         this.loadMetrics();
      }

      if (this.glyphSheet == null) {
         this.loadGlyphSheet();
      }

   }

   /**
    * Returns {dx, dy} to add to the pen position; BOTTOM and VCENTER shift up by the full or half
    * line height, RIGHT and HCENTER shift left by the full or half width, and other bits leave the
    * offset at zero.
    */
   private final int[] alignOffsets(String text, int anchor, int start, int count) {
      // Example: width 40, line height 12 and HCENTER|VCENTER give {-20, -6}; TOP, LEFT and
      // BASELINE add nothing, and BOTTOM with VCENTER stacks to -18.
      int[] offsets = new int[2];
      int lineHeight = this.getLineHeight();
      int width = this.getStringWidthRange(text, start, count);
      if ((anchor & Graphics.BOTTOM) > 0) {
         offsets[1] -= lineHeight;
      }

      if ((anchor & Graphics.VCENTER) > 0) {
         offsets[1] -= lineHeight >> 1;
      }

      if ((anchor & Graphics.RIGHT) > 0) {
         offsets[0] -= width;
      }

      if ((anchor & Graphics.HCENTER) > 0) {
         offsets[0] -= width >> 1;
      }

      return offsets;
   }

   public int getCharWidth(char ch) {
      // The glyph is looked up before the line-break test, so CR and LF still index the table but
      // measure zero.
      int width = this.spacing + this.glyphMetrics[2][this.toGlyphIndex(ch)];
      if (ch == '\n' | ch == '\r') {
         width = 0;
      }

      return width;
   }

   public int getCharsWidth(char[] chars, int offset, int count) {
      int width = 0;

      // offset + count must stay within chars, or the array access throws.
      for(int index = 0; index < count; ++index) {
         width += this.getCharWidth(chars[index + offset]);
      }

      return width;
   }

   // Six metric rows per glyph: sheet x, sheet y, width, height, x offset, y offset
   private final void loadMetrics() {
      byte[] data = SaveData.instance.readResource("cf", SaveData.bufferSize);
      // The two spare columns stay zero; toGlyphIndex caps its result at glyphCount - 1, so they
      // are never read.
      this.glyphMetrics = new byte[6][this.glyphCount + 2];
      int position = 0;

      // The resource is glyph-major: glyph g's six values are bytes 6g to 6g+5, transposed here
      // into rows.
      for(int glyph = 0; glyph < this.glyphCount; ++glyph) {
         for(int row = 0; row < 6; ++row) {
            this.glyphMetrics[row][glyph] = data[position];
            ++position;
         }
      }

   }

   private final void loadGlyphSheet() {
      try {
         // On failure the sheet stays null while measuring still works from the metrics.
         this.glyphSheet = Image.createImage("/fnt.png");
      } catch (Exception e) {
      }

   }

   public final int drawChar(Graphics g, char ch, int x, int y, int anchor) {
      // y is the top of the line; since lineHeight includes topPadding, the baseline lands exactly
      // one reference glyph height below y, e.g. height 10 and y 0 give baseline 10.
      int baseY = y + this.getLineHeight() - this.topPadding;
      int[] offsets = this.alignOffsets("" + ch, anchor, 0, 1);
      x += offsets[0];
      y = baseY + offsets[1];
      // The caller's clip is saved here so the per-glyph clip can be undone.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int glyph = this.toGlyphIndex(ch);
      byte height = this.glyphMetrics[3][glyph];
      // The clip box is the glyph's cell, left edge x offset right of the pen and bottom edge y
      // offset above the baseline.
      g.setClip(x + this.glyphMetrics[4][glyph], y - this.glyphMetrics[5][glyph] - height, this.glyphMetrics[2][glyph], this.glyphMetrics[3][glyph]);
      // The sheet is shifted so the glyph's sheet cell lands at the clip rectangle.
      g.drawImage(this.glyphSheet, x - this.glyphMetrics[0][glyph] + this.glyphMetrics[4][glyph], y - this.glyphMetrics[1][glyph] - this.glyphMetrics[5][glyph] - height, Graphics.TOP | Graphics.LEFT);
      // Without this restore, the caller's later drawing would be cut to this glyph's box.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // Returns the advance, spacing included, not just the drawn glyph width.
      return this.getCharWidth(ch);
   }

   /**
    * Same blit as drawChar with no alignment step: y must already be the baseline.
    */
   public final int drawCharAt(Graphics g, char ch, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int glyph = this.toGlyphIndex(ch);
      byte height = this.glyphMetrics[3][glyph];
      g.setClip(x + this.glyphMetrics[4][glyph], y - this.glyphMetrics[5][glyph] - height, this.glyphMetrics[2][glyph], this.glyphMetrics[3][glyph]);
      g.drawImage(this.glyphSheet, x - this.glyphMetrics[0][glyph] + this.glyphMetrics[4][glyph], y - this.glyphMetrics[1][glyph] - this.glyphMetrics[5][glyph] - height, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return this.getCharWidth(ch);
   }

   public final void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
      int baseY = y + this.getLineHeight() - this.topPadding;
      // Alignment measures a copy holding just the drawn range, which is why start 0 is passed.
      int[] offsets = this.alignOffsets(new String(chars, offset, count), anchor, 0, count);
      x += offsets[0];
      y = baseY + offsets[1];
      for(int index = offset; index < offset + count; ++index) {
         // Each call returns glyph width plus spacing, moving the pen right.
         x += this.drawCharAt(g, chars[index], x, y);
      }

   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      int length = text.length();
      int baseY = y + this.getLineHeight() - this.topPadding;
      int[] offsets = this.alignOffsets(text, anchor, 0, length);
      int drawX = x + offsets[0];
      int drawY = baseY + offsets[1];

      for(int index = 0; index < length; ++index) {
         drawX += this.drawCharAt(g, text.charAt(index), drawX, drawY);
      }

   }

   public final Image renderLines(String[] lines) {
      int lineCount = lines.length;
      int maxWidth = 0;
      // Every line takes the same height, so the total is the line count times one line height.
      int totalHeight = lineCount * this.getLineHeight();

      for(int line = 0; line < lineCount; ++line) {
         int width = this.getStringWidth(lines[line]);
         if (maxWidth < width) {
            maxWidth = width;
         }
      }

      // Three pixels of margin on every side; an empty array still yields a 6 by 6 image.
      Image image = Image.createImage(maxWidth + 6, totalHeight + 6);
      Graphics g = image.getGraphics();
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      // The foreground colour only affects the border, since glyph pixels come straight from the
      // sheet image.
      g.setColor(this.foregroundColor);
      g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
      int lineY = 0;

      for(int index = 0; index < lineCount; ++index) {
         // Each line is drawn with y at its top, three pixels inside the border, stepping down one
         // line height.
         this.drawString(g, lines[index], 3, 3 + lineY, Graphics.TOP | Graphics.LEFT);
         lineY += this.getLineHeight();
      }

      return image;
   }

   public final Image renderLinesRange(String[] lines, int start, int count) {
      String[] range = new String[count];
      // start and count must lie within lines, or arraycopy throws.
      System.arraycopy(lines, start, range, 0, count);
      return this.renderLines(range);
   }

   public final void setBackgroundColor(int color) {
      this.backgroundColor = color;
   }

   public final void setBackgroundRgb(int red, int green, int blue) {
      // Packs components as 0xRRGGBB, e.g. (255, 128, 0) gives 16744448; nothing is masked, so a
      // component over 255 spills into the next one.
      this.setBackgroundColor(red * 65536 + green * 256 + blue);
   }

   public int getLeading() {
      return 0;
   }

   public static BitmapFont createDefault() {
      return new BitmapFont();
   }

   /**
    * All arguments are ignored; each call builds a fresh font with the defaults.
    */
   public static BitmapFont createInstance(int face, int style, int size) {
      return new BitmapFont();
   }

   // Line height is taken from the glyph of U+0419
   public int getLineHeight() {
      return this.topPadding + this.glyphMetrics[3][this.toGlyphIndex(1049)];
   }

   // Folds Cyrillic onto its 8-bit position and lower case onto upper case before indexing
   private int toGlyphIndex(int code) {
      // Example: U+0430 (1072) drops to 224, then 96, then 64, the same index as U+0410 (1040,
      // 192, 96, 64); 'a' (97) and 'A' (65) both end at 33.
      if (code > 848) {
         code -= 848;
      }

      if (code >= 97 & code <= 122) {
         code -= 32;
      } else if (code >= 192 & code <= 223) {
         code -= 96;
      } else if (code >= 224 & code <= 255) {
         code -= 128;
      }

      code -= 32;
      // Space and any code that, after folding, lies outside 33 to 158 all share glyph 0.
      if (code < 0 | code >= this.glyphCount) {
         code = 0;
      }

      return code;
   }

   public final void setForegroundColor(int color) {
      this.foregroundColor = color;
   }

   public final void setForegroundRgb(int red, int green, int blue) {
      this.setForegroundColor(red * 65536 + green * 256 + blue);
   }

   public void attach(BitmapFont font) {
   }

   public int getStringWidth(String text) {
      int width = 0;
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         width += this.getCharWidth(text.charAt(index));
      }

      return width;
   }

   /**
    * Same per-character sum as getStringWidth, limited to count characters from start;
    * alignOffsets measures through this.
    */
   public int getStringWidthRange(String text, int start, int count) {
      int width = 0;

      for(int index = 0; index < count; ++index) {
         width += this.getCharWidth(text.charAt(index + start));
      }

      return width;
   }

   static {
      ALIGN_BOTTOM = Graphics.BOTTOM;
      ALIGN_BASELINE = Graphics.BASELINE;
      // ORIGIN, LEFT, NONE and CENTER are all 0, so passing them to the draw methods applies no
      // shift.
      ALIGN_ORIGIN = 0;
      ALIGN_TOP = Graphics.TOP;
      ALIGN_LEFT = 0;
      ALIGN_RIGHT = Graphics.RIGHT;
      ALIGN_HCENTER = Graphics.HCENTER;
      ALIGN_VCENTER = Graphics.VCENTER;
      ALIGN_NONE = 0;
      ALIGN_CENTER = 0;
   }
}
