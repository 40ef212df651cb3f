/*
 * Measures and draws text either with an array of bitmap glyph sprites or, when no glyphs are set,
 * with a platform Font chosen by a style index. setGlyphs converts a sprite array once so each
 * tile's frameOffsetX holds its character code, which getGlyph binary searches, while the
 * frameHeight of tiles 0, 1, 2, 4, 5 and 6 is read as font metrics. String methods copy text into
 * a static char buffer shared by every instance, then go through measureChars or drawChars.
 * setStyle drops any glyphs, so text comes from one source at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GlyphFont
{
  /**
   * Built on first use; maps style 0–5 to a byte packing face (bits 0x60), style (0x07) and size
   * (0x18) from the MIDP Font constants. Index 1 stays 0, which means system face, plain, medium.
   */
  private static byte[] fontStyles;

  /**
   * Only ever grows; being static, its contents last only until the next measure or draw call on
   * any GlyphFont.
   */
  private static char[] charBuffer;

  private Font  font  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

  /**
   * Starts at 1 to match the initial system plain medium font, so asking for style 1 skips the
   * lookup.
   */
  private int   style = 1;

  private boolean  hasColor;

  private int      color;

  private Sprite[] glyphs;

  private IntKeyMap glyphMap;

  public static GlyphFont create( int style, int color )
  {
    GlyphFont result = new GlyphFont();
    result.setStyle( style );
    result.setColorValue( color );
    return result;
  }

  void setColorValue( int color )
  {
    // Masked to 24 bits so drawChars can compare it with the RGB part of the Graphics color.
    this.color = color & 0xFFFFFF;
    hasColor = true;
  }

  public static GlyphFont createFromTiles( Sprite[] tiles )
  {
    GlyphFont result = new GlyphFont();
    result.setGlyphs( tiles );
    return result;
  }

  public void setStyle( int style )
  {
    // Cleared even when the style is unchanged, so any setStyle call switches to platform drawing.
    glyphs = null;
    if ( this.style != style )
    {
      this.style = style;
      if ( fontStyles == null )
      {
        fontStyles = new byte[6];

        fontStyles[0] = Font.SIZE_SMALL;
        fontStyles[2] = Font.SIZE_LARGE;
        fontStyles[3] = (Font.STYLE_BOLD | Font.SIZE_SMALL);
        fontStyles[4] = Font.STYLE_BOLD;
        fontStyles[5] = (Font.STYLE_BOLD | Font.SIZE_LARGE);
      }
      // E.g. style 3 gives STYLE_BOLD | SIZE_SMALL = 1 | 8 = 9, so face 0, style 1, size 8. A
      // style outside 0–5 throws ArrayIndexOutOfBoundsException.
      byte fontStyle = fontStyles[style];
      font = Font.getFont( fontStyle & 0x60 , fontStyle & 0x07 , fontStyle & 0x18 );
      if ( font == null )
      {
        // Fall back to another face with the same style and size
        int face = fontStyle & 0x60;
        // Tries faces 0, 32 and 64 except the one already tried; if none works, font stays null
        // and the platform paths measure 0 and draw nothing.
        for ( int otherFace = 0; otherFace <= 32 * 2; otherFace += 32 )
        {
          if ( otherFace != face )
          {
            font = Font.getFont( otherFace, fontStyle & 0x07, fontStyle & 0x18 );
            if ( font != null )
            {
              return;
            }
          }
        }
      }
    }
  }

  public boolean hasGlyphs()
  {
    boolean result = false;
    if ( glyphs != null )
    {
      result = true;
    }
    return result;
  }

  public Sprite[] getGlyphs()
  {
    return glyphs;
  }

  public void setGlyphs( Sprite[] tiles )
  {
    this.glyphs = tiles;
    // A frameHeight of 0xFF on tile 3 marks an unconverted array; resetting it to 0 stops a second
    // call with the same array from converting it again.
    if ( this.glyphs != null && tiles[3].frameHeight == 0xFF )
    {
      tiles[3].frameHeight = 0;
      short charCode = 0;
      for ( int i = 0; i < tiles.length; ++i )
      {
        Sprite tile = tiles[i];
        // Each tile stores its code as a difference from the previous tile, high byte in offsetX
        // and low byte in offsetY, and the running short sum becomes the code. E.g. pairs (0, 32)
        // then (0, 1) give codes 32 and 33.
        charCode += ( ( tile.offsetX << 8 ) + ( tile.offsetY & 0xFF ) );
        tile.offsetX = tile.frameOffsetX;
        tile.offsetY = tile.frameOffsetY;
        tile.frameOffsetX = charCode;
      }
    }
  }

  public Sprite getGlyph( char ch )
  {
    Sprite result = null;
    if ( glyphs != null )
    {
      // The binary search relies on frameOffsetX ascending, which holds when no stored difference
      // is negative; a character not found yields null.
      result = (Sprite) ( ( glyphMap != null ) ? glyphMap.get( ch ) : null );
      if ( result == null )
      {
        // Glyphs are sorted by character code
        int low = 0;
        int high = glyphs.length - 1;
        while ( low <= high )
        {
          int mid = ( low + high ) >> 1;
          char midChar = (char) ( glyphs[mid].frameOffsetX );
          if ( midChar < ch )
          {
            low = mid + 1;
          }
          else if ( midChar > ch )
          {
            high = mid - 1;
          }
          else
          {
            return glyphs[mid];
          }
        }
      }
    }
    return result;
  }

  public int getBaselinePosition()
  {
    int result = 0;
    if ( glyphs != null )
    {
      result = glyphs[1].frameHeight;
    }
    else if ( font != null )
    {
      result = font.getBaselinePosition();
    }
    return result;
  }

  public int getLeading()
  {
    short result = 0;
    if ( glyphs != null )
    {
      result = glyphs[5].frameHeight;
    }
    return result;
  }

  public boolean hasExtraMetric()
  {
    boolean result = ( getExtraMetric() != 0 );
    return result;
  }

  private int getExtraMetric()
  {
    short result = 0;
    if ( glyphs != null )
    {
      result = glyphs[6].frameHeight;
    }
    return result;
  }

  public int getHeight()
  {
    int result = 0;
    if ( glyphs != null )
    {
      result = glyphs[0].frameHeight;
    }
    else if ( font != null )
    {
      result = font.getHeight();
    }
    return result;
  }

  public int getLineHeight()
  {
    int result = 0;
    if( glyphs != null )
    {
      result = glyphs[4].frameHeight;
    }
    else if ( font != null )
    {
      result = getHeight();
    }
    return result;
  }

  public int measureChar( char ch )
  {
    ensureCharBuffer( 1 );
    charBuffer[0] = ch;
    return measureChars( charBuffer, 0, 1 );
  }

  public int measureString( String str )
  {
    return measureSubstring( str, 0, str.length() );
  }

  public int measureSubstring( String str, int offset, int length )
  {
    fillCharBuffer( str, offset, length );
    return measureChars( charBuffer, 0, length );
  }

  public int measureChars( char[] buf, int offset, int length )
  {
    int result = 0;
    if ( glyphs != null )
    {
      for ( int i = offset, n = i + length; i < n; ++i )
      {
        Sprite glyph = getGlyph( buf[i] );
        // A character with no glyph advances by tile 2's frameHeight, the same amount drawChars
        // skips for it.
        result += ( glyph != null ? glyph.frameWidth : glyphs[2].frameHeight );
      }
    }
    else if ( length != 0 && font != null )
    {
      result = font.charsWidth( buf, offset, length );
    }
    return result;
  }

  private int getLeftBearing( char[] buf, int offset )
  {
    short result = 0;
    if ( glyphs != null && offset < buf.length )
    {
      Sprite glyph = getGlyph( buf[offset] );
      if ( glyph != null )
      {
        result = glyph.offsetX;
      }
    }
    return result;
  }

  private int measureDrawnWidth( char[] buf, int offset, int length, int leftBearing )
  {
    int result = 0;
    if ( glyphs != null )
    {
      int advance = 0;
      for ( int i = offset, n = i + length; i < n; ++i )
      {
        Sprite glyph = getGlyph( buf[i] );
        if ( glyph != null )
        {
          // Keeps the right edge of the last found glyph, pen plus offsetX plus width, not its
          // advance. E.g. two glyphs with advance 6, offsetX 1, width 4 give 5 then 6 + 1 + 4 =
          // 11, where measureChars gives 12.
          result = advance + ( glyph.offsetX + glyph.width );
          advance += glyph.frameWidth;
        }
        else
        {
          advance += glyphs[2].frameHeight;
        }
      }
      if ( leftBearing < 0 )
      {
        result -= leftBearing;
      }
    }
    else
    {
      result = measureChars( buf, offset, length );
    }
    return result;
  }

  public void drawSubstring( Graphics g, String str, int offset, int length, int x, int y, int anchor )
  {
    fillCharBuffer( str, offset, length );
    drawChars( g, charBuffer, 0, length, x, y, anchor );
  }

  public void drawString( Graphics g, String str, int x, int y, int anchor )
  {
    int length = str.length();
    fillCharBuffer( str, 0, length );
    drawChars( g, charBuffer, 0, length, x, y, anchor );
  }

  public void drawChars( Graphics g, char[] buf, int offset, int length, int x, int y, int anchor )
  {
    // BASELINE is tested before BOTTOM, so with both set only the baseline shift applies;
    // afterwards y is the top edge.
    if ( ( anchor & Graphics.BASELINE ) != 0 )
    {
      y -= getBaselinePosition();
    }
    else if ( ( anchor & Graphics.BOTTOM ) != 0 )
    {
      y -= getHeight();
    }
    if ( ( anchor & (Graphics.HCENTER | Graphics.RIGHT) ) != 0 )
    {
      int leftBearing = getLeftBearing( buf, offset );
      int w = 0;
      // A nonzero extra metric in tile 6 selects the advance sum; otherwise the drawn width is
      // used. E.g. width 40 centred moves x left by 40 >> 1 = 20.
      if ( hasExtraMetric() )
      {
        w = measureChars( buf, offset, length );
      }
      else
      {
        w = measureDrawnWidth( buf, offset, length, leftBearing );
      }
      // Centered text moves by half the width, right-aligned by the full width
      x -= ( w >> ( anchor & Graphics.HCENTER ) );
    }
    if ( glyphs != null )
    {
      for ( int i = offset, n = i + length; i < n; ++i )
      {
        Sprite glyph = getGlyph( buf[i] );
        if ( glyph != null )
        {
          glyph.drawAt( g, x, y, 0 );
          x += glyph.frameWidth;
        }
        else
        {
          x += glyphs[2].frameHeight;
        }
      }
    }
    else if ( length != 0 && font != null )
    {
      // The font is set only when different and is left set; the color is changed only when it
      // differs and is restored afterwards.
      if ( g.getFont() != font )
      {
        g.setFont( font );
      }
      int prevColor = 0;
      if ( hasColor )
      {
        prevColor = g.getColor() & 0xFFFFFF;
        if ( prevColor != color )
        {
          g.setColor( color );
        }
      }
      // TOP | LEFT because the anchor is already folded into x and y.
      g.drawChars( buf, offset, length, x, y, Graphics.TOP | Graphics.LEFT );
      if ( hasColor && prevColor != color )
      {
        g.setColor( prevColor );
      }
    }
  }

  private void ensureCharBuffer( int length )
  {
    // Shared with every instance.
    if ( charBuffer == null || charBuffer.length < length )
    {
      charBuffer = new char[length];
    }
  }

  private void fillCharBuffer( String str, int offset, int length )
  {
    ensureCharBuffer( length );
    str.getChars( offset, offset + length, charBuffer, 0 );
  }

}
