/*
 * Plays a glyph's frame sequence from FontData tables and moves a drawing offset along with it.
 * setGlyph must come first, as it alone fills segmentCount and dataOffset. advance then spends
 * elapsed time across segments, interpolates the position and adds the change to offsetX/offsetY
 * under flipMode, while paint and collide use the image of currentSegment. Between advance calls
 * the state lives in carry, pixelX/pixelY and phase.
 */
import javax.microedition.lcdui.Graphics;

public class TextLayout extends Drawable {
   private FontData font;
   private short glyphIndex;
   private char segmentCount;
   private char dataOffset;
   private char carry;
   private short segmentIndex;
   private short currentSegment;
   private short pixelX;
   private short pixelY;
   private byte remainingLoops;
   private byte phase;
   public byte flipMode;
   public byte anchor;
   public short offsetX;
   public short offsetY;
   public short prevX;
   public short prevY;

   /**
    * Leaves font null, so paint draws nothing and setGlyph cannot be used; -1 marks glyphIndex and
    * anchor as unset.
    */
   public TextLayout() {
      this.glyphIndex = -1;
      this.anchor = -1;
   }

   public TextLayout(FontData font) {
      this.glyphIndex = -1;
      this.anchor = -1;
      this.font = font;
   }

   public int collide(int flip, int[] dst, int kind) {
      if(this.segmentCount > 0) {
         int glyphIdx = this.getImageIndex();
         return this.font.collectCells(glyphIdx, flip, dst, kind);
      } else {
         return 0;
      }
   }

   public void setGlyph(int id) {
      this.glyphIndex = (short)id;
      // low 10 bits: segment count, bits 10-15: loop count, high 16 bits: offset into the segment tables
      int data = this.font.entryFlags[id];
      this.segmentCount = (char)(data & 1023);
      this.dataOffset = (char)(data >>> 16);
      // Bits 10-15 form a signed 6-bit loop count. At 0, advance never moves. A positive count
      // drops by one each pass. A negative count is never decremented, so the sequence repeats
      // without end.
      this.remainingLoops = (byte)(data << 16 >> 26);
      this.setSegment(0);
      // setSegment(0) placed segment 0's position in pixelX/pixelY; zeroing it here makes the
      // first advance add that position to the offset.
      this.pixelX = 0;
      this.pixelY = 0;
   }

   public int getGlyph() {
      return this.glyphIndex;
   }

   public void setSegment(int index) {
      // segment data: image index in the top 10 bits, signed x in bits 12-21, signed y in bits 2-11
      int data = this.font.groupFlags[this.dataOffset + index];
      this.carry = 0;
      this.pixelX = (short)(data << 10 >> 22);
      this.pixelY = (short)(data << 20 >> 22);
      this.segmentIndex = (short)index;
      this.currentSegment = this.segmentIndex;
      this.phase = (byte)(this.font.groupBytes[this.dataOffset + this.currentSegment] >> 6 & 3);
   }

   public int getSegment() {
      return this.segmentIndex;
   }

   public boolean advance(int elapsed) {
      if(this.remainingLoops == 0) {
         this.prevX = this.offsetX;
         this.prevY = this.offsetY;
         return false;
      } else if(this.segmentCount == 0) {
         return false;
      } else {
         int time = elapsed + this.carry;
         short lastSegmentIndex = this.segmentIndex;

         char duration;
         // Segment flags: low 6 bits index extraData, bits 6-7 are a phase priority.
         while(time >= (duration = this.font.extraData[this.font.groupBytes[this.dataOffset + this.segmentIndex] & 63])) {
            time -= duration;
            int lastData;
            short nx;
            short ny;
            if(++this.segmentIndex == this.segmentCount) {
               // Only a positive count is decremented; when it reaches 0 the layout stays on the
               // last segment, with time set to that segment's full duration.
               if(this.remainingLoops > 0 && --this.remainingLoops == 0) {
                  --this.segmentIndex;
                  time = duration;
                  break;
               }

               this.segmentIndex = 0;
               // On wrap-around the last segment's position is subtracted, so the next delta
               // continues from where the pass ended. For example, last x 8 and pixelX 8 leave
               // pixelX 0, and a first segment at x 0 then gives delta 0.
               lastData = this.font.groupFlags[this.dataOffset + (this.segmentCount - 1)];
               nx = (short)(lastData << 10 >> 22);
               ny = (short)(lastData << 20 >> 22);
               this.pixelX = (short)(this.pixelX - nx);
               this.pixelY = (short)(this.pixelY - ny);
            }

            nx = (short)(this.font.groupBytes[this.dataOffset + this.segmentIndex] >> 6 & 3);
            // A passed segment becomes the displayed one if its priority is at least the current
            // phase. Priority 3 stops the loop at once and keeps the leftover time in carry, so
            // that segment gets shown.
            if(this.phase <= nx) {
               this.phase = (byte)nx;
               lastSegmentIndex = this.segmentIndex;
               if(nx == 3) {
                  break;
               }
            }
         }

         int data = this.font.groupFlags[this.dataOffset + this.segmentIndex];
         int newX = data << 10 >> 22;
         int newY = data << 20 >> 22;
         // interpolate towards the next segment's position
         if((data & 3) > 0 && this.remainingLoops != 0 && (this.segmentIndex + 1 != this.segmentCount || this.remainingLoops != 1)) {
            int wrapX;
            int wrapY;
            int segmentID;
            if(this.segmentIndex + 1 == this.segmentCount) {
               wrapX = newX;
               wrapY = newY;
               segmentID = 0;
            } else {
               wrapX = 0;
               wrapY = 0;
               segmentID = this.segmentIndex + 1;
            }

            int next = this.font.groupFlags[this.dataOffset + segmentID];
            int targetX = wrapX + (next << 10 >> 22);
            int targetY = wrapY + (next << 20 >> 22);
            // fraction is time/duration in 12-bit fixed point: time 50 of duration 100 gives 2048,
            // moving newX halfway to the target.
            int fraction = (time << 12) / duration;
            newX += (targetX - newX) * fraction >> 12;
            newY += (targetY - newY) * fraction >> 12;
         }

         int delta = newX - this.pixelX;
         int deltaY = newY - this.pixelY;
         this.carry = (char)time;
         this.pixelX = (short)newX;
         this.pixelY = (short)newY;
         this.currentSegment = lastSegmentIndex;
         this.prevX = this.offsetX;
         this.prevY = this.offsetY;
         // Bit 2 negates the x step and bit 1 the y step; with bit 4 set the axes swap, so the y
         // step goes to offsetX.
         if(this.flipMode == 0) {
            this.offsetX += delta;
            this.offsetY += deltaY;
         } else if((this.flipMode & 4) == 0) {
            this.offsetX += (this.flipMode & 2) == 0?delta:-delta;
            this.offsetY += (this.flipMode & 1) == 0?deltaY:-deltaY;
         } else {
            this.offsetX += (this.flipMode & 1) == 0?deltaY:-deltaY;
            this.offsetY += (this.flipMode & 2) == 0?delta:-delta;
         }

         return this.remainingLoops != 0;
      }
   }

   public void paint(Graphics g) {
      if(this.font != null && this.segmentCount != 0) {
         int glyphIdx = this.font.groupFlags[this.dataOffset + this.currentSegment] >>> 22;
         this.font.paint(g, glyphIdx, this.offsetX, this.offsetY, this.flipMode);
         // Clearing phase lets priorities compete afresh between this paint and the next.
         this.phase = 0;
      }

   }

   public void drawAt(Graphics g, int dx, int dy, int extraFlags) {
      int origFlags = this.flipMode;
      this.offsetX += dx;
      this.offsetY += dy;
      this.flipMode = (byte)(this.flipMode ^ extraFlags);
      this.paint(g);
      this.offsetX -= dx;
      this.offsetY -= dy;
      this.flipMode = (byte)origFlags;
   }

   public int getImageIndex() {
      return this.font.groupFlags[this.dataOffset + this.currentSegment] >>> 22;
   }

   public GlyphImage getImage() {
      return this.font.getFrame(this.getImageIndex());
   }

   public FontData getFont() {
      return this.font;
   }
}
