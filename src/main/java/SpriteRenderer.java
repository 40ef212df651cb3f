/*
 * Callback that draws one cell, chosen by column and row, onto the canvas.
 */
import javax.microedition.lcdui.Graphics;

public interface SpriteRenderer {
  void drawFrame(Graphics graphics, int col, int row, int canvasX, int canvasY, int alpha, int flipFlags, boolean mirror);
}
