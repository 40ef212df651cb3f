/*
 * Paints a rectangle as a 3×3 grid of cells numbered clockwise from the top-left corner (0
 * top-left, 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6 bottom-left, 7 left) with 8
 * in the centre; each cell holds a sprite frame, a solid color, or a weighted list of stripes and
 * gradients. Each setter refreshes the thickness of the four border edges from the sprite sizes in
 * their cells, and paint lays the cells out from those thicknesses. With an image cache, paint
 * renders into an offscreen image, optionally keys magenta to transparent, draws it and keeps it
 * in a most-recently-used array for reuse at the same size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NinePatchPainter
{
  /**
   * Holds the sprite per cell, and for pattern cells painted without a cache the stripe sprite
   * built by resolvePattern.
   */
  private Sprite[]  tiles         = new Sprite[9];
  
  private int[]     tileIndices   = new int[9];
  
  private int[]     colors        = new int[9];
  
  private boolean[] isColorCell   = new boolean[9];
  
  /**
   * Each entry is a flat list of triples: start color, end color, weight.
   */
  private int[][]   patterns      = new int[9][];
  
  private boolean[] patternVertical = new boolean[9];
  
  private int[]     minSizes      = new int[4];
  
  /**
   * Border thickness per edge: 0 top, 1 right, 2 bottom, 3 left.
   */
  private int[]     cellSizes     = new int[4];
  
  /**
   * Negative means the size comes from the borders.
   */
  private int       fixedWidth    = -1;
  
  private int       fixedHeight   = -1;
  
  private Image[]   imageCache;
  
  private boolean   useColorKey;
  
  public void setTile( int cellIndex, Sprite tiles, int frame )
  {
    this.tiles[cellIndex] = tiles;
    this.tileIndices[cellIndex] = frame;
    this.isColorCell[cellIndex] = false;
    this.patterns[cellIndex] = null;
    // Each setter clears the other content kinds so paintCell sees only one.
    refreshCell( cellIndex );
  }
  
  public void setColor( int cellIndex, int color )
  {
    this.colors[cellIndex] = color;
    this.isColorCell[cellIndex] = true;
    this.tiles[cellIndex] = null;
    this.patterns[cellIndex] = null;
    refreshCell( cellIndex );
  }
  
  public void setPattern( int cellIndex, boolean vertical, int[] data )
  {
    this.patterns[cellIndex] = data;
    this.patternVertical[cellIndex] = vertical;
    this.isColorCell[cellIndex] = false;
    this.tiles[cellIndex] = null;
    refreshCell( cellIndex );
  }
  
  public void setImageCache( int count, boolean useTransparency )
  {
    if ( count > 0 )
    {
      this.imageCache = new Image[count];
      this.useColorKey = useTransparency;
    }
    else
    {
      this.imageCache = null;
    }
  }
  
  public Image findCachedImage( int width, int height )
  {
    Image result = null;
    // Caching must be enabled; an empty slot ends the search with null, as cacheImage fills slots
    // from the front.
    for ( int i = 0; i < imageCache.length; ++i )
    {
      Image img = imageCache[i];
      if ( img == null )
      {
        result = img;
        break;
      }
      else if ( (img.getWidth() == width) && (img.getHeight() == height) )
      {
        result = img;
        break;
      }
    }
    return result;
  }
  
  public void setFixedSize( int Width, int Height )
  {
    this.fixedWidth = Width;
    this.fixedHeight = Height;
  }
  
  public int getWidth()
  {
    int result = this.fixedWidth;
    if ( result < 0 )
    {
      result = getBorderSize( 3 ) + getBorderSize( 1 );
    }
    return result;
  }
  
  public int getHeight()
  {
    int result = this.fixedHeight;
    if ( result < 0 )
    {
      result = getBorderSize( 0 ) + getBorderSize( 2 );
    }
    return result;
  }
  
  public int getBorderSize( int index )
  {
    return this.cellSizes[index];
  }
  
  public void paint( Graphics g, int x, int y, int width, int height )
  {
    // A negative width or height asks for the intrinsic size: the fixed size, or else the sum of
    // opposite borders.
    if ( width < 0 )
    {
      width = getWidth();
    }
    if ( height < 0 )
    {
      height = getHeight();
    }
    if ( width <= 0 || height <= 0 )
    {
      return;
    }
    Graphics destGfx = null;
    Image destImg = null;
    if ( imageCache != null )
    {
      destGfx = g;
      destImg = findCachedImage( width, height );
      // On a miss a fresh image of exactly width × height is painted; a hit sets g to null so only
      // the cached image is drawn.
      if ( destImg == null )
      {
        destImg = Image.createImage( width, height );
        g = destImg.getGraphics();
        if ( useColorKey )
        {
          // Pixels no cell covers stay magenta and so become transparent in the key pass.
          g.setColor( 0xFF00FF );
          g.fillRect( 0, 0, width, height );
        }
      }
      else
      {
        g = null;
      }
    }
    if ( g != null )
    {
      paintBorder( g, x, y, width, height );
      if ( imageCache != null && useColorKey )
      {
        int[] argb = new int[width * height];
        GameCanvas.getRGB( destImg, argb, 0, width, 0, 0, width, height );
        for ( int i = argb.length - 1; i >= 0; --i )
        {
          // Matches any pixel with the top nibble of red and blue set and of green clear, so
          // magenta pixels read back with slight color loss still count as key.
          if ( (argb[i] & 0xF0F0F0) == 0xF000F0 )
          {
            // 0 is a fully transparent pixel in the alpha image built below; e.g. 0xFFF800F8 masks
            // to 0xF000F0 and is cleared.
            argb[i] = 0;
          }
        }
        destImg = GameCanvas.drawHelper.createRGBImage( argb, width, height, true );
      }
    }
    if ( (imageCache != null) && (destGfx != null) )
    {
      destGfx.drawImage( destImg, x, y, Graphics.TOP | Graphics.LEFT );
      cacheImage( destImg );
    }
  }
  
  protected void paintCell( Graphics g, int cellIndex, int x, int y, int width, int height, int anchor )
  {
    // Sizes go non-positive when the rectangle is smaller than its borders; such cells draw
    // nothing.
    if ( width <= 0 || height <= 0 )
    {
      return;
    }
    // The anchor is turned into a top-left corner, so paintBorder can place each cell from the
    // corner it shares with the centre.
    if ( (anchor & Graphics.BOTTOM) != 0 )
    {
      y -= height;
    }
    if ( (anchor & Graphics.RIGHT) != 0 )
    {
      x -= width;
    }
    if ( isColorCell[cellIndex] )
    {
      g.setColor( colors[cellIndex] );
      g.fillRect( x, y, width, height );
    }
    else if ( patterns[cellIndex] != null )
    {
      boolean isVertical = patternVertical[cellIndex];
      // Without a cache the pattern is built once as a small sprite and tiled; with a cache the
      // stripes are painted at full cell size.
      if ( imageCache == null )
      {
        Sprite pattern = resolvePattern( cellIndex, width, height );
        paintTiled( g, x, y, width, height, pattern, cellIndex, 0 );
      }
      else
      {
        paintStripes( g, x, y, width, height, isVertical, patterns[cellIndex] );
      }
    }
    else if ( tiles[cellIndex] != null )
    {
      paintTiled( g, x, y, width, height, tiles[cellIndex], cellIndex, tileIndices[cellIndex] );
    }
  }
  
  private void paintBorder( Graphics g, int x, int y, int width, int height )
  {
    int prevColor = 0;
    int prevClipX = 0;
    int prevClipY = 0;
    int prevClipW = 0;
    int prevClipH = 0;
    if ( imageCache == null )
    {
      prevColor = g.getColor();
      prevClipX = g.getClipX();
      prevClipY = g.getClipY();
      prevClipW = g.getClipWidth();
      prevClipH = g.getClipHeight();
      g.clipRect( x, y, width, height );
    }
    int borderTop = getBorderSize( 0 );
    int borderBottom = getBorderSize( 2 );
    int borderLeft = getBorderSize( 3 );
    int borderRight = getBorderSize( 1 );
    int colHeight = height - borderTop - borderBottom;
    int rowWidth = width - borderLeft - borderRight;
    if ( imageCache == null )
    {
      x += borderLeft;
      y += borderTop;
    }
    else
    {
      // The offscreen image starts at 0,0, so the passed x and y are ignored.
      x = borderLeft;
      y = borderTop;
    }
    // Starting at the centre's top-left corner, the walk goes clockwise round the corners, moving
    // x and y by rowWidth and colHeight.
    paintCell( g, 0, x, y, borderLeft, borderTop, Graphics.BOTTOM | Graphics.RIGHT );
    paintCell( g, 1, x, y, rowWidth, borderTop, Graphics.BOTTOM | Graphics.LEFT );
    x += rowWidth;
    paintCell( g, 2, x, y, borderRight, borderTop, Graphics.BOTTOM | Graphics.LEFT );
    paintCell( g, 3, x, y, borderRight, colHeight, Graphics.TOP | Graphics.LEFT );
    y += colHeight;
    paintCell( g, 4, x, y, borderRight, borderBottom, Graphics.TOP | Graphics.LEFT );
    x -= rowWidth;
    paintCell( g, 5, x, y, rowWidth, borderBottom, Graphics.TOP | Graphics.LEFT );
    paintCell( g, 6, x, y, borderLeft, borderBottom, Graphics.TOP | Graphics.RIGHT );
    y -= colHeight;
    paintCell( g, 7, x, y, borderLeft, colHeight, Graphics.TOP | Graphics.RIGHT );
    paintCell( g, 8, x, y, rowWidth, colHeight, Graphics.TOP | Graphics.LEFT );
    if ( imageCache == null )
    {
      g.setClip( prevClipX, prevClipY, prevClipW, prevClipH );
      g.setColor( prevColor );
    }
  }
  
  private void paintTiled( Graphics g, int x, int y, int width, int height, Sprite tile, int newCellIndex, int frameIndex )
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect( x, y, width, height );
    // Top-edge cells start from their bottom and left-edge cells from their right, the side
    // meeting the centre; drawing stays clipped to the cell.
    if ( spansCell( newCellIndex, 0 ) )
    {
      y += height;
    }
    if ( spansCell( newCellIndex, 3 ) )
    {
      x += width;
    }
    // Edge cells (odd indices) and the centre repeat the frame across the cell; corners draw it
    // once.
    if ( ((newCellIndex & 1) == 1) || (newCellIndex == 8) )
    {
      int tileWidth = tile.getWidth( frameIndex );
      int tileHeight = tile.getHeight( frameIndex );
      int xEnd = x + width;
      int yEnd = y + height;
      for ( int yPos = y; yPos < yEnd; yPos += tileHeight )
      {
        for ( int xPos = x; xPos < xEnd; xPos += tileWidth )
        {
          tile.drawAt( g, xPos, yPos, frameIndex );
        }
      }
    }
    else
    {
      tile.drawAt( g, x, y, frameIndex );
    }
    g.setClip( clipX, clipY, clipW, clipH );
  }
  
  private Sprite resolvePattern( int index, int width, int height )
  {
    boolean isVertical = patternVertical[index];
    int verticalSize;
    int horizontalSize;
    int desiredSize;
    Sprite result = tiles[index];
    if ( isVertical )
    {
      // Vertical patterns are built at a sixteenth of the height and then tiled; horizontal ones
      // at a sixteenth of the width, at least one pixel. E.g. height 160 gives a 10-pixel tall
      // strip.
      verticalSize = Math.max( 1, height >> 4 );
      horizontalSize = width;
      desiredSize = height >> 4;
    }
    else
    {
      verticalSize = height;
      horizontalSize = Math.max( 1, width >> 4 );
      desiredSize = verticalSize;
    }
    boolean createImage = true;
    if ( result != null )
    {
      if ( isVertical )
      {
        // A stored sprite is kept while it has the needed width and at least half the desired
        // strip height: width 50, height 160 wants 50×10, so 50×6 is kept and 50×4 rebuilt.
        // Horizontal patterns swap the axes.
        createImage = ( (result.getWidth( 0 ) != horizontalSize) || (result.getHeight( 0 ) < desiredSize >> 1) );
      }
      else
      {
        createImage = ( (result.getHeight( 0 ) != verticalSize) || (result.getWidth( 0 ) < horizontalSize >> 1) );
      }
    }
    if ( createImage )
    {
      Image img = Image.createImage( horizontalSize, verticalSize );
      paintStripes( img.getGraphics(), 0, 0, horizontalSize, verticalSize, isVertical, patterns[index] );
      result = Sprite.createFromImage( img, false, 0 );
      // Kept in tiles, the strip also counts toward border sizes when a neighbouring cell's setter
      // recomputes an edge.
      tiles[index] = result;
    }
    return result;
  }
  
  private void paintStripes( Graphics g, int x, int y, int width, int height, boolean isVertical, int[] colors )
  {
    int colorCount = colors.length;
    int totalWeight = 0;
    // One or two entries make one band of weight 1; a partial triple after a complete one is
    // dropped by shortening colorCount.
    for ( int i = 0; i < colorCount; i += 3 )
    {
      if ( i + 2 < colorCount )
      {
        totalWeight += colors[i + 2];
      }
      else if ( i == 0 )
      {
        totalWeight = 1;
      }
      else
      {
        colorCount = i;
      }
    }
    int step = ( isVertical ) ? width : height;
    for ( int i = 0; i < colorCount; i += 3 )
    {
      int c1 = colors[i];
      int c2 = c1;
      int weight = 1;
      if ( i + 1 < colorCount )
      {
        c2 = colors[i + 1];
        if ( i + 2 < colorCount )
        {
          weight = colors[i + 2];
        }
      }
      // Sizes round down, so bands may fall short of step: weights 1 and 3 over 100 give 25 and
      // 75, three weights of 1 give 33 each.
      int size = weight * step / totalWeight;
      if ( c1 != c2 )
      {
        if ( isVertical )
        {
          GameCanvas.drawHelper.fillHorizontalGradient( g , x, y, size, height, c1, c2 );
          x += size;
        }
        else
        {
          GameCanvas.drawHelper.fillVerticalGradient( g , x, y, width, size, c1, c2 );
          y += size;
        }
      }
      else
      {
        g.setColor( c1 );
        if ( isVertical )
        {
          g.fillRect( x, y, size, height );
          x += size;
        }
        else
        {
          g.fillRect( x, y, width, size );
          y += size;
        }
      }
    }
  }
  
  private void refreshCell( int index )
  {
    // The centre belongs to no edge, so it never changes border sizes.
    if ( index < 8 )
    {
      recomputeSize( index, 0 );
      recomputeSize( index, 1 );
      recomputeSize( index, 2 );
      recomputeSize( index, 3 );
    }
  }
  
  private void recomputeSize( int cellIndex, int edge )
  {
    // A negative index recomputes the edge unconditionally. E.g. a top-left sprite 8 tall and a
    // top sprite 6 tall make cellSizes[0] = 8.
    if ( cellIndex < 0 || spansCell( cellIndex, edge ) )
    {
      // An edge's size is the largest sprite dimension among its three cells, never below
      // minSizes; the left edge wraps around from cell 7 to cell 0.
      int size = minSizes[edge];
      int cell = (edge << 1);
      int endCell = cell + 2;
      for ( int i = cell; i <= endCell; ++i )
      {
        if ( !isColorCell[i & 7] && tiles[i & 7] != null )
        {
          Sprite s = tiles[i & 7];
          int frameID = tileIndices[i & 7];
          int newSize;
          if ( (edge & 1) == 0 )
          {
            newSize = s.getHeight( frameID );
          }
          else
          {
            newSize = s.getWidth( frameID );
          }
          if ( newSize > size )
          {
            size = newSize;
          }
        }
      }
      cellSizes[edge] = size;
    }
  }
  
  private boolean spansCell( int cellID, int edge )
  {
    boolean result = false;
    if ( cellID != 8 )
    {
      int firstCell = (edge << 1);
      int lastCell = firstCell + 2;
      // The left edge wraps around to cell 0
      if ( cellID == 0 && edge == 3 )
      {
        // Remapping 0 to 8 puts it in the left edge's range 6–8, so cell 0 spans edges 0 and 3.
        cellID = 8;
      }
      result = cellID >= firstCell && cellID <= lastCell;
    }
    return result;
  }
  
  private void cacheImage( Image img )
  {
    int i = 0;
    for ( Image cur = imageCache[i]; ( cur != img ) && ( cur != null ); cur = imageCache[i] )
    {
      i++;
      if ( i >= imageCache.length )
      {
        break;
      }
    }
    // Entries before img's slot, or before the end, shift down one and img goes first: [A, B, C]
    // caching C gives [C, A, B]; a new D gives [D, A, B].
    if ( i != 0 )
    {
      if ( i >= imageCache.length )
      {
        i = imageCache.length - 1;
      }
      for ( int j = i; j > 0; --j )
      {
        imageCache[j] = imageCache[j - 1];
      }
    }
    imageCache[0] = img;
  }
}
