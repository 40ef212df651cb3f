/*
 * Plays one sequence of an AnimationSet: setSequence unpacks the sequence header, advance steps
 * frames by elapsed time and turns each frame's packed offset into movement of posX and posY, and
 * paint draws the chosen frame. Frame offsets are cumulative, so advance moves the player by the
 * difference between the new offset and lastDx/lastDy, mirrored or swapped by flip. The state
 * field carries a display priority from advance to paint; paint clears it, so the next advance
 * picks the highest-priority frame it passes.
 */
import javax.microedition.lcdui.Graphics;

public class AnimPlayer extends Drawable {
  public byte flip;
  public short posX, posY;
  public short prevPosX, prevPosY;
  private AnimationSet sheet;
  private short sequence = -1;
  private char frameCount;
  private char dataOffset;
  private char elapsed;
  private short frame;
  private short displayFrame;
  private short lastDx, lastDy;
  private byte loopCount;
  private byte state;
  public byte flags = (byte) -1;

  public AnimPlayer() {
  }

  public AnimPlayer(final AnimationSet sheet) {
    this.sheet = sheet;
  }

  public int fillFrameBox(final int box, final int[] out, final int mode) {
    if (frameCount > 0) {
      return sheet.getImageBox(getImageIndex(), box, out, mode);
    }
    return 0;
  }

  public void setSequence(final int seq) {
    sequence = (short) seq;
    // Header bits 0-9 give the frame count, bits 10-15 a signed loop count (-32..31, where a
    // negative value never runs out), and the top 16 bits the index of the first frame in
    // frameData.
    int packed = sheet.sequenceData[seq];
    frameCount = (char) (packed & 1023);
    dataOffset = (char) (packed >>> 16);
    loopCount = (byte) ((packed << 16) >> 26);
    setFrame(0);
    // Offsets are zeroed after setFrame, so the first advance moves the player by frame 0's own
    // offset.
    lastDx = 0;
    lastDy = 0;
  }

  public int getSequence() {
    return sequence;
  }

  public void setFrame(final int f) {
    // Frame words hold the image index in bits 22-31, signed 10-bit x and y offsets in bits 12-21
    // and 2-11, and an interpolation flag in bits 0-1.
    int packed = sheet.frameData[dataOffset + f];
    int dx = (packed << 10) >> 22;
    int dy = (packed << 20) >> 22;
    elapsed = 0;
    lastDx = (short) dx;
    lastDy = (short) dy;
    frame = (short) f;
    displayFrame = frame;
    state = (byte) ((sheet.frameFlags[dataOffset + displayFrame] >> 6) & 3);
  }

  public int getFrame() {
    return frame;
  }

  public boolean advance(final int delta) {
    // A loop count of zero means the sequence has finished, so only the previous position is
    // updated.
    if (loopCount == 0) {
      prevPosX = posX;
      prevPosY = posY;
      return false;
    }
    if (frameCount == 0) {
      return false;
    }
    int remaining = delta + elapsed;
    short displayF = frame;
    int frameDuration;
    while (remaining >= (frameDuration = (sheet.frameDurations[sheet.frameFlags[dataOffset + frame] & 63]))) {
      remaining -= frameDuration;
      if (++frame == frameCount) {
        // Wrapping back to frame 0 subtracts the last frame's offset, so offsets restart from zero
        // without moving the player backwards.
        if (loopCount <= 0 || --loopCount != 0) {
          frame = 0;
          int lastFrame = sheet.frameData[dataOffset + (frameCount - 1)];
          lastDx -= (lastFrame << 10) >> 22;
          lastDy -= (lastFrame << 20) >> 22;
        } else {
          // On the last loop the player stays on the final frame with its full duration consumed,
          // and loopCount is now zero.
          --frame;
          remaining = frameDuration;
          break;
        }
      }
      int newState = (sheet.frameFlags[dataOffset + frame] >> 6) & 3;
      // A frame whose priority is at least the current one becomes the displayed frame; priority 3
      // stops stepping at once.
      if (state <= newState) {
        state = (byte) newState;
        displayF = frame;
        if (newState == 3) {
          break;
        }
      }
    }
    int packed = sheet.frameData[dataOffset + frame];
    int x = (packed << 10) >> 22;
    int y = (packed << 20) >> 22;
    // Interpolation toward the next frame's offset runs only when this frame's flag bits are set
    // and another frame will still be played.
    if ((packed & 3) > 0 && loopCount != 0 && ((frame + 1 != frameCount) || (loopCount != 1))) {
      int currentX, currentY, nextIndex;
      // On the last frame the target is this offset plus frame 0's, matching how offsets continue
      // after wrapping.
      if (frame + 1 == frameCount) {
        currentX = x;
        currentY = y;
        nextIndex = 0;
      } else {
        currentX = 0;
        currentY = 0;
        nextIndex = frame + 1;
      }
      int nextPacked = sheet.frameData[dataOffset + nextIndex];
      currentX += (nextPacked << 10) >> 22;
      currentY += (nextPacked << 20) >> 22;
      // Progress is fixed point in 1/4096: 50 into a duration of 100 gives 2048, moving x halfway
      // toward the next offset.
      int fraction = (remaining << 12) / frameDuration;
      x += ((currentX - x) * fraction) >> 12;
      y += ((currentY - y) * fraction) >> 12;
    }
    int dx = x - lastDx;
    int dy = y - lastDy;
    elapsed = (char) remaining;
    lastDx = (short) x;
    lastDy = (short) y;
    displayFrame = displayF;
    prevPosX = posX;
    prevPosY = posY;
    // Bit 2 of flip swaps the axes; bit 1 negates the x delta and bit 0 the y delta.
    if (flip == 0) {
      posX += dx;
      posY += dy;
    } else if ((flip & 4) == 0) {
      posX += ((flip & 2) == 0) ? dx : -dx;
      posY += ((flip & 1) == 0) ? dy : -dy;
    } else {
      posX += ((flip & 1) == 0) ? dy : -dy;
      posY += ((flip & 2) == 0) ? dx : -dx;
    }
    return loopCount != 0;
  }

  public void paint(final Graphics g) {
    if (sheet != null && frameCount != 0) {
      int imageIndex = sheet.frameData[dataOffset + displayFrame] >>> 22;
      sheet.drawImage(g, imageIndex, posX, posY, flip);
      // Clearing the priority after drawing lets the next advance choose a frame afresh.
      state = 0;
    }
  }

  public void drawAt(final Graphics g, int originX, int originY, final int flip) {
    // Offset and flip apply only for this draw and are undone afterwards; XOR makes the second
    // application cancel the first.
    posX += originX;
    posY += originY;
    this.flip ^= flip;
    paint(g);
    posX -= originX;
    posY -= originY;
    this.flip ^= flip;
  }

  public int getImageIndex() {
    int packed = sheet.frameData[dataOffset + displayFrame];
    return packed >>> 22;
  }

  public Frame getFrameInfo() {
    int imageIndex = getImageIndex();
    return sheet.getImageFrame(imageIndex);
  }

  public AnimationSet getSheet() {
    return sheet;
  }
}
