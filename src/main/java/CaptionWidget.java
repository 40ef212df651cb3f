/*
 * Draws a labelled nine-patch button and reports its shortcut character from the input state of
 * its group. Layout values and the owning canvas are static and shared by every instance, so
 * configure must run before any render or poll. Each setter recomputes enabled, and a disabled
 * widget draws nothing. While its group is down the widget swaps to altIcon and, when useAlt is
 * set, to an enlarged layout and altFont.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A labelled button: a nine-patch background with a centred caption and a shortcut character that
 * is reported while the button's input group is used.
 */
public class CaptionWidget extends TouchRegion {

  private static GameCanvas owner;
  private static int labelOffset;
  private static int widthPad;

  private static int leftPad;

  private static int topPad;

  private static int boundsHeight;
  private GlyphFont defaultFont;

  private NinePatchPainter icon;
  private GlyphFont font;
  private NinePatchPainter altIcon;

  private GlyphFont altFont;
  private boolean useAlt;
  private String text;
  private char shortcut;
  private boolean lastVisible;
  private boolean pressed;

  private int repeatTimer;

  public static void configure(
      GameCanvas newOwner,
      int newLabelOffset,
      int newWidthPad,
      int newLeftPad,
      int newTopPad,
      int newBoundsHeight) {
    owner = newOwner;
    labelOffset = newLabelOffset;
    widthPad = newWidthPad;
    leftPad = newLeftPad;
    topPad = newTopPad;
    boundsHeight = newBoundsHeight;
  }

  public CaptionWidget(byte type, byte group) {
    super(type, group);
    enabled = false;
    // Fallback for when setImages supplies no font for the chosen layout.
    defaultFont = GlyphFont.create(4, 0);
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    refreshEnabled();
  }

  public void setLabel(String text, char shortcut) {
    this.text = text;
    this.shortcut = shortcut;
    refreshEnabled();
  }

  public void setImages(
      NinePatchPainter icon,
      NinePatchPainter altIcon,
      GlyphFont font,
      boolean useAlt,
      GlyphFont altFont) {
    this.icon = icon;
    this.altIcon = altIcon;
    this.font = font;
    this.useAlt = useAlt;
    this.altFont = altFont;
    refreshEnabled();
  }

  private void refreshEnabled() {
    enabled = text != null && text.length() > 0 && icon != null && width > 0 && height > 0;
  }

  public void render(Graphics graphics, boolean active) {
    renderParts(graphics, active, true, true);
  }

  public void renderParts(
      Graphics graphics, boolean active, boolean drawIcon, boolean drawText) {
    if (!enabled) {
      return;
    }

    // The pressed look needs the caller to pass active, the widget to be visible and isGroupDown
    // to report the group.
    boolean selected = active && visible && owner.isGroupDown(group);
    NinePatchPainter selectedIcon = selected ? altIcon : icon;
    // altIcon is used whenever selected, but the padded geometry and altFont only when useAlt is
    // also set.
    boolean selectedIsAlt = selected && useAlt;

    int drawX;
    int drawY;
    int drawWidth;
    int drawHeight;
    int textY;
    GlyphFont selectedFont;
    if (selectedIsAlt) {
      drawX = x + leftPad;
      drawY = y + topPad;
      drawWidth = width + widthPad;
      drawHeight = selectedIcon.getHeight();
      // In the alternate layout the baseline sits boundsHeight - topPad below drawY, e.g. 20 - 4 =
      // 16 for boundsHeight 20 and topPad 4.
      textY = boundsHeight - topPad;
      selectedFont = altFont;
    } else {
      drawX = x;
      drawY = y;
      drawWidth = width;
      drawHeight = height;
      textY = labelOffset;
      selectedFont = font;
    }

    if (selectedFont == null) {
      selectedFont = defaultFont;
    }
    if (drawIcon) {
      selectedIcon.paint(graphics, drawX, drawY, drawWidth, drawHeight);
    }
    if (drawText) {
      // Text is centred on the middle of the drawn area, e.g. x 10 and width 40 give 30.
      selectedFont.drawString(
          graphics, text, drawX + (drawWidth >> 1), drawY + textY, Graphics.HCENTER | Graphics.BASELINE);
    }
  }

  /**
   * Returns the shortcut on release, and, when pressed is set, on every poll while the group stays
   * down once repeatTimer has run out; 0 means nothing to report.
   */
  public char pollShortcut() {
    char value = 0;

    if (pressed && owner.isGroupDown(group) && visible) {
      if (owner.isGroupPressed(group)) {
        // A new press restarts the repeat delay, so the shortcut is not sent on the press itself;
        // after 500 units of getElapsedTime it is sent on every poll.
        repeatTimer = 500;
      } else if (this.repeatTimer > 0) {
        this.repeatTimer -= owner.getElapsedTime();
      }

      if (this.repeatTimer <= 0) {
        value = shortcut;
      }
    }

    if (owner.isGroupReleased(group) && this.visible) {
      value = shortcut;
    }

    return value;
  }

  /**
   * Reports whether this widget needs a redraw: a press or release of its group, or, for type 1,
   * also a change in visibility since the last call.
   */
  public boolean checkChanged() {
    boolean result = owner.isGroupPressed(group) || owner.isGroupReleased(group);
    if (type == 1) {
      result |= this.visible ^ lastVisible;
      lastVisible = this.visible;
    }

    return result;
  }
}
