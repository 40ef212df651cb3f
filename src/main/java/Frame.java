/*
 * Fixed view of one image of an AnimationSet, with its bounding box copied from boxData at
 * construction as origin x, origin y, width and height; drawing and box queries go straight to the
 * sheet.
 */
import javax.microedition.lcdui.Graphics;

public class Frame extends Drawable {
  private final AnimationSet sheet;
  private final short imageIndex;
  public final short originX;
  public final short originY;
  public final short sizeX;
  public final short sizeY;

  Frame(final AnimationSet sheet, final int imageIndex, final int[] boxData) {
    this.sheet = sheet;
    this.imageIndex = (short) imageIndex;
    originX = (short) boxData[0];
    originY = (short) boxData[1];
    sizeX = (short) boxData[2];
    sizeY = (short) boxData[3];
  }

  @Override
  public int getFlippedX(final int flip) {
    // Flip bit 1 mirrors the box about x = 0: origin -2 with width 10 becomes -8, the left edge of
    // the mirrored box.
    return ((flip & 2) == 0) ? originX : -(originX + sizeX);
  }

  @Override
  public int getFlippedY(final int flip) {
    return ((flip & 1) == 0) ? originY : -(originY + sizeY);
  }

  @Override
  public int getWidth(final int flip) {
    // The size is returned unchanged for every flip, with no swap for rotation.
    return sizeX;
  }

  @Override
  public int getHeight(int flip) {
    return sizeY;
  }

  @Override
  public void drawAt(final Graphics g, final int x, final int y, final int flip) {
    sheet.drawImage(g, imageIndex, x, y, flip);
  }

  @Override
  public int fillFrameBox(final int box, final int[] out, final int mode) {
    return sheet.getImageBox(imageIndex, box, out, mode);
  }
}
