/*
 * Holds one on-screen menu at a time in static fields. setup lays out labels, optional per-item
 * variant choices, a title and an icon, and computes size, position and an optional
 * grow-from-centre animation. Each tick, updateInput advances the animation, then moves the
 * selection, cycles variants or confirms, reporting through the current Game. render paints either
 * the whole box or only the rows whose highlight changed. Once a confirm sets closing, the next
 * render frees the menu data and returns true. All text is measured and drawn with the static
 * font, which is swapped temporarily for titles and highlighted rows.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
   static int menuId;
   static int highlightColor;
   static int selectionBarColor;
   static int backgroundColor;
   static int borderColor;
   static int innerBorderColor;
   static short menuX;
   static short menuY;
   static short menuWidth;
   static short menuHeight;
   static short halfHeight;
   static short halfWidth;
   /**
    * Animated box size and position in 16.16 fixed point. The step values are half of each tick's
    * growth in size.
    */
   static int animWidth;
   static int animHeight;
   static int animX;
   static int animY;
   static int animStepX;
   static int animStepY;
   static int anchor;
   /**
    * Highlighted item, -1 when nothing is selectable. previousIndex is the row last painted as
    * highlighted and is used for partial repaints.
    */
   static byte selectedIndex;
   static byte itemCount;
   static byte previousIndex;
   static byte lastSelectable;
   static byte firstSelectable;
   static byte iconWidth;
   static byte iconHeight;
   static byte iconOffsetY;
   static byte padding;
   static byte halfPadding;
   /**
    * Per item, the state handed to the Game on confirm. A negative id closes the menu without
    * changing the state.
    */
   static byte[] itemIds;
   static byte rowHeight;
   static boolean useAltFont;
   static boolean hasIcon;
   static boolean hasTitle;
   static boolean animating;
   static boolean[] itemHasVariants;
   /**
    * Requests a full repaint of the box; render clears it after painting rows.
    */
   static boolean needsRedraw;
   static boolean drawsBackground;
   static boolean drawsHighlightBar;
   static boolean hasSelectableItems;
   static boolean hasVariants;
   static GlyphFont highlightFont;
   static GlyphFont titleFont;
   static String[] itemLabels;
   static String[][] itemVariants;
   static String titleText;
   static Image iconImage;
   /**
    * Variant count per item, 0 for items without variants. variantIndex is the caller's array of
    * current choices and is edited in place.
    */
   static byte[] variantCounts;
   static byte[] variantIndex;
   /**
    * Per item: 0 means not selectable, above 0 selectable, and above 1 confirm also cycles
    * variants.
    */
   static byte[] itemSelectable;
   /**
    * False while the opening animation is still growing; render then paints only the box, and
    * input is ignored.
    */
   static boolean needsPaint;
   /**
    * Set by a confirm; the next render releases the menu and returns true.
    */
   static boolean closing;
   public static GlyphFont font;
   public static TextLabel labelRenderer;

   /**
    * Must follow setup. While animating, each call grows the box by two steps and moves it back by
    * one, keeping the centre fixed. The call on which the next growth would reach full size ends
    * the animation and handles input in that same call.
    */
   public static final void updateInput() {
      Game current = (Game)Display.getDisplay(MainMIDlet.midlet).getCurrent();
      needsPaint = true;
      if (animating) {
         if ((animWidth + (animStepX << 1) >> 16 >= menuWidth) || (animHeight + (animStepY << 1) >> 16 >= menuHeight)) {
            animating = false;
         } else {
            animWidth += animStepX << 1;
            animHeight += animStepY << 1;
            animX -= animStepX;
            animY -= animStepY;
            needsPaint = false;
         }
      }

      if ((!needsPaint) || (!current.canHandleInput())) {
         return;
      }
      if (hasSelectableItems) {
         // Key code -1 - i selects item i directly. Code -21 - i injects the confirm code 8, but
         // only when item i was already selected before this call.
         for(int menuItem = 0; menuItem < itemCount; ++menuItem) {
            boolean selectedNow = false;
            if (current.isKeyPressed((byte)(-1 - menuItem)) && (itemSelectable[menuItem] > 0) && (selectedIndex != menuItem)) {
               needsRedraw = true;
               previousIndex = selectedIndex;
               selectedIndex = (byte)menuItem;
               selectedNow = true;
            }

            if (current.isKeyPressed((byte)(-1 - menuItem - 20)) && (itemSelectable[menuItem] > 0) && (selectedIndex == menuItem) && !selectedNow) {
               current.pressKey((byte)8);
            }
         }

         // Codes 1 and 30 move up, wrapping from before firstSelectable to lastSelectable. The
         // outer while runs at most once because of break: on an unselectable row it steps further
         // up until it reaches a selectable row or firstSelectable. For example, with selectable
         // values [1,0,1] and item 2 selected, it moves to 1 and then on to 0.
         if (current.isKeyPressed((byte)1) || current.isKeyPressed((byte)30)) {
            needsRedraw = true;
            previousIndex = selectedIndex;
            --selectedIndex;
            if (selectedIndex < firstSelectable) {
               selectedIndex = lastSelectable;
            }

            while((selectedIndex > -1) && (itemSelectable[selectedIndex] == 0)) {
               while(selectedIndex > firstSelectable && itemSelectable[selectedIndex] <= 0) {
                  --selectedIndex;
               }
               break;
            }
         }

         // Codes 6 and 31 mirror the upward move, wrapping past lastSelectable to firstSelectable
         // and stepping down over unselectable rows.
         if (current.isKeyPressed((byte)6) || current.isKeyPressed((byte)31)) {
            needsRedraw = true;
            previousIndex = selectedIndex;
            ++selectedIndex;
            if (selectedIndex > lastSelectable) {
               selectedIndex = firstSelectable;
            }

            while((selectedIndex > -1) && (itemSelectable[selectedIndex] == 0)) {
               while(selectedIndex < lastSelectable && itemSelectable[selectedIndex] <= 0) {
                  ++selectedIndex;
               }
               break;
            }
         }

         // Codes 5 and 33 step the variant forward and 2 and 32 step it back. Both wrap around,
         // skip null variant entries, and report the new index with the item id.
         if (hasVariants && (itemHasVariants[selectedIndex])) {
            if (current.isKeyPressed((byte)5) || current.isKeyPressed((byte)33)) {
               needsRedraw = true;

               do {
                  ++variantIndex[selectedIndex];
                  if (variantIndex[selectedIndex] >= variantCounts[selectedIndex]) {
                     variantIndex[selectedIndex] = 0;
                  }
               } while(itemVariants[selectedIndex][variantIndex[selectedIndex]] == null);

               current.onCommand(itemIds[selectedIndex], variantIndex[selectedIndex]);
            }

            if (current.isKeyPressed((byte)2) || current.isKeyPressed((byte)32)) {
               needsRedraw = true;

               do {
                  --variantIndex[selectedIndex];
                  if (variantIndex[selectedIndex] < 0) {
                     variantIndex[selectedIndex] = (byte)(variantCounts[selectedIndex] - 1);
                  }
               } while(itemVariants[selectedIndex][variantIndex[selectedIndex]] == null);

               current.onCommand(itemIds[selectedIndex], variantIndex[selectedIndex]);
            }

            // Confirming an item whose selectable value exceeds 1 also advances the variant, but
            // reports the index with bit 7 set.
            if ((current.isKeyPressed((byte)8) || current.isKeyPressed((byte)34)) && (itemSelectable[selectedIndex] > 1)) {
               needsRedraw = true;

               do {
                  ++variantIndex[selectedIndex];
                  if (variantIndex[selectedIndex] >= variantCounts[selectedIndex]) {
                     variantIndex[selectedIndex] = 0;
                  }
               } while(itemVariants[selectedIndex][variantIndex[selectedIndex]] == null);

               current.onCommand(itemIds[selectedIndex], variantIndex[selectedIndex] | 128);
            }
         } else if (current.isKeyPressed((byte)8) || current.isKeyPressed((byte)34)) {
            needsRedraw = true;
            if (itemSelectable[selectedIndex] > 0) {
               if (itemIds[selectedIndex] >= 0) {
                  current.state = itemIds[selectedIndex];
               }

               closing = true;
            }
         }
      } else {
         needsRedraw = true;
         closing = true;
         if (itemIds != null) {
            current.state = itemIds[0];
         }
      }

   }

   /**
    * Returns true only on the call that finds closing set, after releasing the menu data; every
    * other call returns false.
    */
   public static final boolean render(Graphics graphics) {
      if (!closing) {
         int drawWidth = menuWidth;
         int drawHeight = menuHeight;
         int drawX = menuX;
         int drawY = menuY;
         if (animating) {
            drawWidth = animWidth >> 16;
            drawHeight = animHeight >> 16;
            drawX = animX >> 16;
            drawY = animY >> 16;
         }

         // A full repaint draws the box, a title bar as tall as the title font plus padding, and
         // two nested borders.
         if (needsRedraw && drawsBackground) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
            if (hasTitle) {
               graphics.setColor(selectionBarColor);
               graphics.fillRect(drawX, drawY, drawWidth, titleFont.getHeight() + padding);
            }

            graphics.setColor(borderColor);
            graphics.drawRect(drawX, drawY, drawWidth - 1, drawHeight);
            graphics.setColor(innerBorderColor);
            graphics.drawRect(drawX + 1, drawY + 1, drawWidth - 2 - 1, drawHeight - 2);
         }

         if (needsPaint) {
            int rowY = drawY + halfPadding;
            GlyphFont tempFont;
            // drawText always draws with the static font, so the title font is swapped in and then
            // restored.
            if (hasTitle && needsRedraw) {
               tempFont = font;
               font = titleFont;
               drawText(titleText, menuX + halfWidth - 1, rowY, graphics, Graphics.HCENTER, -1);
               font = tempFont;
               rowY += titleFont.getHeight() + halfPadding + (halfPadding - 1);
            } else if (hasTitle && !needsRedraw) {
               rowY += titleFont.getHeight() + padding - 1;
            }

            // When only the selection moved, the old highlight bar and icon are erased with the
            // background colour before the new ones are drawn.
            if (!needsRedraw && previousIndex != selectedIndex && previousIndex != -1 && drawsBackground) {
               graphics.setColor(backgroundColor);
               int previousRowY = rowY + previousIndex * rowHeight;
               if (drawsHighlightBar) {
                  graphics.fillRect(menuX + 3, previousRowY, menuWidth - 6, font.getHeight());
               }

               if (hasIcon) {
                  // The icon is cleared at the row's own y, where it was drawn.
                  graphics.fillRect(menuX + halfPadding - 1, iconOffsetY + previousRowY, iconWidth, iconHeight);
               }
            }

            int drawAnchor = anchor;
            if (hasIcon) {
               drawAnchor = Graphics.LEFT;
            }

            for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
               if (itemIndex == selectedIndex) {
                  // The bar is filled twice and covers the union of a halfPadding inset and a
                  // 3-pixel inset.
                  if (drawsHighlightBar) {
                     graphics.setColor(highlightColor);
                     graphics.fillRect(menuX + halfPadding, rowY, menuWidth - padding, font.getHeight());
                     graphics.fillRect(menuX + 3, rowY, menuWidth - 6, font.getHeight());
                  }

                  if (hasIcon) {
                     graphics.drawImage(iconImage, menuX + halfPadding - 1, rowY + iconOffsetY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // This condition reduces to every row on a full repaint, and otherwise only the
               // newly selected row and the previously selected row.
               if (needsRedraw || (!needsRedraw) && (itemIndex == selectedIndex) || (!needsRedraw) && (itemIndex == previousIndex) && (itemIndex != selectedIndex)) {
                  GlyphFont itemFont = font;
                  if (itemIndex == selectedIndex && useAltFont) {
                     itemFont = highlightFont;
                  }

                  int itemX;
                  // Icon menus draw text after the icon with a left anchor. Other menus draw at
                  // the box's centre x with the caller's anchor.
                  if (hasIcon) {
                     itemX = menuX + padding + iconWidth;
                  } else {
                     itemX = menuX + halfWidth;
                  }

                  tempFont = font;
                  font = itemFont;
                  if (hasVariants && itemHasVariants[itemIndex]) {
                     drawText((new StringBuffer(String.valueOf(itemLabels[itemIndex]))).append(itemVariants[itemIndex][variantIndex[itemIndex]]).toString(), itemX, rowY, graphics, drawAnchor, -1);
                  } else {
                     drawText(itemLabels[itemIndex], itemX, rowY, graphics, drawAnchor, -1);
                  }

                  font = tempFont;
               }

               rowY += rowHeight;
            }

            // Records this state as painted, so the next call repaints only the rows that change.
            needsRedraw = false;
            previousIndex = selectedIndex;
            return false;
         }

         return false;
      } else {
         release();
         return true;
      }
   }

   /**
    * Drops the per-menu arrays and the icon so the next setup starts fresh, then requests garbage
    * collection. Fonts and geometry are kept.
    */
   public static final void release() {
      iconImage = null;
      itemSelectable = null;
      itemHasVariants = null;
      itemVariants = null;
      itemLabels = null;
      itemIds = null;
      titleText = null;
      variantIndex = null;
      variantCounts = null;
      System.gc();
   }

   /**
    * Returns the widest non-null string in the current static font, or 0 for an empty array or one
    * with only nulls.
    */
   public static final int maxWidth(String[] items) {
      int count = items.length;
      int maxWidth = 0;

      for(int i = 0; i < count; ++i) {
         if (items[i] != null) {
            int width = measureWidth(items[i], false);
            if (maxWidth < width) {
               maxWidth = width;
            }
         }
      }

      return maxWidth;
   }

   /**
    * Variants are active only when both variants and variantIndices are given, and only for
    * selectable items with a non-null list. If selectable is null, no item is selectable.
    * animSteps must be nonzero when animate is true.
    */
   public static final void setup(int menuId, int x, int y, int minWidth, int minHeight, boolean animate, int animSteps, String[] labels, String[][] variants, byte[] selectable, byte[] variantIndices, byte[] ids, int minPadding, Image icon, String title, boolean drawsHighlightBar, boolean drawsBackground, boolean useAltFont, GlyphFont highlightFont, GlyphFont titleFont, int anchor) {
      // Each ~ becomes the MIDlet-Version property, which edits the caller's label array in place.
      for(int i = 0; i < labels.length; ++i) {
         labels[i] = StringUtils.replace(labels[i], "~", MainMIDlet.midlet.getAppProperty("MIDlet-Version"));
      }

      Game current = (Game)Display.getDisplay(MainMIDlet.midlet).getCurrent();
      MenuScreen.menuId = menuId;
      closing = false;
      iconOffsetY = 0;
      itemCount = 0;
      firstSelectable = -1;
      lastSelectable = -1;
      selectedIndex = -1;
      previousIndex = -1;
      hasTitle = false;
      hasVariants = false;
      hasSelectableItems = false;
      hasIcon = false;
      needsRedraw = true;
      MenuScreen.drawsHighlightBar = drawsHighlightBar;
      MenuScreen.useAltFont = useAltFont;
      MenuScreen.highlightFont = highlightFont;
      MenuScreen.drawsBackground = drawsBackground;
      MenuScreen.titleFont = titleFont;
      rowHeight = (byte)(font.getHeight() + font.getLeading());
      animating = animate;
      itemLabels = labels;
      itemVariants = variants;
      itemSelectable = selectable;
      itemCount = (byte)labels.length;
      variantIndex = variantIndices;
      itemIds = ids;
      if (icon != null) {
         hasIcon = true;
      }

      if (title != null) {
         hasTitle = true;
      }

      padding = 4;
      if (minPadding > 4) {
         padding = (byte)minPadding;
      }

      halfPadding = (byte)(padding >> 1);
      int maxWidth = 0;
      int extraWidth = 0;
      // The title is measured by swapping in its font, since measureWidth always uses the static
      // font.
      if (hasTitle) {
         GlyphFont tempFont = font;
         font = MenuScreen.titleFont;
         maxWidth = measureWidth(title, false);
         font = tempFont;
      }

      if (MenuScreen.itemVariants != null && MenuScreen.variantIndex != null) {
         variantCounts = new byte[itemCount];
         itemHasVariants = new boolean[itemCount];
         hasVariants = true;
      }

      for(int loopIndex = 0; loopIndex < itemCount; ++loopIndex) {
         int maxVariantWidth = 0;
         int labelWidth = measureWidth(MenuScreen.itemLabels[loopIndex], false);
         if (itemSelectable != null) {
            if (itemSelectable[loopIndex] > 0) {
               hasSelectableItems = true;
            }

            // The first selectable item starts selected and becomes firstSelectable; each later
            // selectable item moves lastSelectable.
            if (selectedIndex == -1 && itemSelectable[loopIndex] > 0) {
               selectedIndex = (byte)loopIndex;
               firstSelectable = selectedIndex;
            } else if (itemSelectable[loopIndex] > 0) {
               lastSelectable = (byte)loopIndex;
            }

            if (itemSelectable[loopIndex] > 0 && hasVariants && itemVariants[loopIndex] != null) {
               itemHasVariants[loopIndex] = true;
               variantCounts[loopIndex] = (byte)itemVariants[loopIndex].length;
               maxVariantWidth = maxWidth(itemVariants[loopIndex]);
            } else if (hasVariants) {
               itemHasVariants[loopIndex] = false;
               variantCounts[loopIndex] = 0;
            }
         }

         // A row's needed width is its label plus its widest variant, because render draws the two
         // joined.
         if (maxVariantWidth + labelWidth > maxWidth) {
            maxWidth = maxVariantWidth + labelWidth;
         }
      }

      // With just one selectable item, that item is also the last one.
      if (lastSelectable == -1 && hasSelectableItems) {
         lastSelectable = firstSelectable;
      }

      // The last row needs only the glyph height, not the leading. For example, 3 items, font
      // height 10, leading 2 and padding 4 give rowHeight 12 and content 36 - 12 + 10 + 2 = 36, so
      // menuHeight is 38 unless minHeight is larger.
      int contentHeight = itemCount * rowHeight - rowHeight + font.getHeight() + halfPadding;
      if (minHeight > contentHeight) {
         menuHeight = (short)(minHeight + padding);
      } else {
         menuHeight = (short)(contentHeight + halfPadding);
      }

      if (minWidth > maxWidth) {
         menuWidth = (short)(minWidth + padding);
      } else {
         menuWidth = (short)(maxWidth + padding);
      }

      if (hasIcon) {
         iconImage = icon;
         iconWidth = (byte)iconImage.getWidth();
         iconHeight = (byte)iconImage.getHeight();
         // Centres the icon on a text row. For example, font height 10 with a 6-pixel icon gives
         // 2, and a 14-pixel icon gives -2.
         if (iconHeight <= font.getHeight()) {
            iconOffsetY = (byte)(font.getHeight() - iconHeight >> 1);
         } else {
            iconOffsetY = (byte)(-(iconHeight - font.getHeight() >> 1));
         }

         menuWidth += iconWidth + halfPadding;
      }

      if (hasTitle) {
         titleText = title;
         menuHeight += MenuScreen.titleFont.getHeight() + halfPadding;
      }

      halfHeight = (short)(menuHeight >> 1);
      halfWidth = (short)(menuWidth >> 1);
      MenuScreen.anchor = anchor;
      // Only the low byte of anchor chooses placement. HCENTER centres the box on x and y, LEFT
      // treats them as the top-left corner, and RIGHT makes x the right edge with y as the top.
      // Any other value keeps menuX and menuY from the previous setup.
      switch(anchor & 255) {
      case Graphics.HCENTER:
         menuX = (short)(x - halfWidth + 1);
         menuY = (short)(y - halfHeight + 1);
         break;
      case Graphics.LEFT:
         menuX = (short)x;
         menuY = (short)y;
         break;
      case Graphics.RIGHT:
         menuX = (short)(x - menuWidth + 1);
         menuY = (short)y;
         break;
      default:
         break;
      }

      animWidth = menuWidth << 16;
      animHeight = menuHeight << 16;
      animX = menuX << 16;
      animY = menuY << 16;
      if (MenuScreen.animating) {
         // Each step is half of size divided by animSteps, in 16.16. The box starts two steps
         // across, centred on its midpoint. For example, width 100 with 10 steps gives animStepX
         // 327680 (5 px); the box starts 10 px wide and grows 10 px per tick, and the animation
         // ends when it is 90 px wide.
         animStepX = (menuWidth << 16) / animSteps >> 1;
         animStepY = (menuHeight << 16) / animSteps >> 1;
         animWidth = animStepX << 1;
         animHeight = animStepY << 1;
         animX = (menuX + halfWidth << 16) - animStepX;
         animY = (menuY + halfHeight << 16) - animStepY;
      }

      int rowY = menuY + halfPadding;
      if (hasTitle) {
         rowY += MenuScreen.titleFont.getHeight() + padding - 1;
      }

      for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
         GlyphFont itemFont = font;
         if (itemIndex == selectedIndex && useAltFont) {
            itemFont = MenuScreen.highlightFont;
         }

         int itemX;
         if (hasIcon) {
            itemX = menuX + padding + iconWidth;
         } else {
            itemX = menuX + halfWidth;
         }

         GlyphFont savedFont = font;
         font = itemFont;
         font = savedFont;
         rowY += rowHeight;
      }

   }

   /**
    * Measures with whatever font the static field holds, so callers swap it first to measure with
    * another font.
    */
   static final int measureWidth(String str, boolean wrap) {
      return font.measureString(str);
   }

   public static void drawText(String text, int x, int y, Graphics g, int align, int color) {
      // Text that begins with |h loses its first four characters before drawing.
      if (text.length() > 0 && text.charAt(0) == '|' && text.charAt(1) == 'h') {
         text = text.substring(4);
      }

      font.drawString(g, text, x, y, align);
   }

   /**
    * Creates the shared TextLabel on first use for the current Game, then lays text out to width
    * in the static font.
    */
   public static void drawLabel(String text, int x, int y, int width, int height, int align, int valign, Graphics g) {
      if (labelRenderer == null) {
         Game currentScreen = (Game)Display.getDisplay(MainMIDlet.midlet).getCurrent();
         labelRenderer = new TextLabel(currentScreen);
      }

      labelRenderer.setText(font, text, width);
      // valign Graphics.VCENTER asks for vertical centring inside height; it is changed to
      // Graphics.TOP once y has been adjusted.
      if (valign == Graphics.VCENTER) {
         y = y + height / 2 - labelRenderer.getHeight() / 2;
         valign = Graphics.TOP;
      }

      labelRenderer.paint(g, x, y, align | valign);
   }

   static final void drawPlainText(String str, int x, int y, boolean highlight, Graphics g) {
      font.drawString(g, str, x, y, 0);
   }
}
