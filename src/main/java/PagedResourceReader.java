import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources grouped into pages: an ID keeps its page in the bits above 10 and its entry
 * index in the low 10 bits, so a page holds at most 1024 entries.
 */
public class PagedResourceReader
{
  /**
   * Static, so every reader shares one notion of the loaded page; -1 means no page, 0 means a
   * header read directly through readPageHeader.
   */
  protected static int currentPage = -1;
  protected boolean  hasExtraData;
  protected boolean  inMemory;
  protected int[]    entrySizes;
  protected byte[]   preloadedData;
  protected byte[]   entryFlags;
  
  // Shared buffer used to build resource paths; not thread-safe.
  private static StringBuffer pathBuffer = new StringBuffer( 8 );
  
  public Image loadImage( int resourceID, byte[] palettePatch )
  {
    selectPage( resourceID );
    // Strip the page bits; only the entry index indexes the per-page arrays.
    resourceID &= 1023;

    byte[] data     = getEntryData( resourceID );
    int    position = entryOffset( resourceID );

    // Applied before and after decoding so the shared data is left as it was
    ImageLoader.swapPatch( data, position, palettePatch );

    // The image is decoded from the whole page buffer at the entry's offset, so no per-entry copy
    // is made when the page is in memory.
    Image result = ImageLoader.createImage( data, position, entrySizes[resourceID] );

    ImageLoader.swapPatch( data, position, palettePatch );

    return result;
  }
  
  public byte[] readEntry( int resourceID )
  {
    selectPage( resourceID );
    resourceID &= 1023;

    // Collect first, since the new array can be as large as a whole entry.
    ImageLoader.barrier();

    byte[] buffer = new byte[entrySizes[resourceID]];

    if ( inMemory )
    {
      // Copy the entry from the in-memory raw data
      System.arraycopy( preloadedData, entryOffset( resourceID ), buffer, 0, buffer.length );
    }
    else
    {
      // Not in memory: each entry lives in its own file named by page and entry number.
      readEntryInto( resourceID, buffer );
    }

    return buffer;
  }
  
  protected void readEntryInto( int resourceID, byte[] buffer )
  {
    // Open the file
    DataInputStream stream = openResource( getPagePath( currentPage, resourceID ) );

    try
    {
      // Copy the data to the buffer
      stream.readFully( buffer, 0, buffer.length );

    }
    catch ( Exception e )
    {
      // Failures surface as unchecked exceptions, so callers get no partial buffer.
      throw new RuntimeException( e.toString() );
    }
    finally
    {
      // Close the file
      try
      {
        stream.close();
      }
      catch ( Exception e )
      {}
    }
  }
  
  public DataInputStream openEntryStream( int resourceID )
  {
    selectPage( resourceID );
    resourceID &= 1023;

    byte[] data = getEntryData( resourceID );

    return ImageLoader.wrapStream( data, entryOffset( resourceID ), entrySizes[resourceID] );
  }
  
  /**
   * Offsets only exist for in-memory pages, where entries are stored back to back; e.g. sizes 10,
   * 20, 5 put entry 2 at 30. Otherwise the result is always 0, the start of the entry's own file.
   */
  public int entryOffset( int resourceID )
  {
    selectPage( resourceID );

    int offset = 0;
    resourceID &= 1023;

    if ( inMemory )
    {
      // Compute offset if data is prefetched in memory
      while ( --resourceID >= 0 )
      {
        offset += entrySizes[resourceID];
      }
    }

    // All done
    return offset;
  }
  
  public byte getEntryFlag( int resourceID )
  {
    selectPage( resourceID );

    return entryFlags[resourceID & 1023];
  }
  
  public int getEntrySize( int resourceID )
  {
    selectPage( resourceID );

    return entrySizes[resourceID & 1023];
  }
  
  public byte[] getEntryData( int resourceID )
  {
    // Select the page of this resource
    selectPage( resourceID );

    // Read the data
    return inMemory ? preloadedData : readEntry( resourceID );
  }
  
  public void selectPage( int resourceID )
  {
    // Page 0 is never loaded by ID; it keeps whatever header is currently set.
    int page = resourceID >> 10;

    if ( (page == 0) || (page == currentPage) )
    {
      return;
    }

    // Flush any previous data
    clearPage();
        
    // A negative page is left cleared with currentPage -1.
    if ( page > 0 )
    {
      try
      {
        ImageLoader.barrier();

        // Open the pack
        DataInputStream stream = openPageStream( page );
        // A missing page file or a failed header read still marks the page as current, so it is
        // not retried until another page is selected.
        if ( stream != null )
        {
          // Read the RP header
          readPageHeader( stream );

          // Close the file
          stream.close();
          stream = null;
        }

        ImageLoader.barrier();
        ImageLoader.barrier();
      }
      catch ( Exception e )
      {}

      // Update current page
      currentPage = page;
    }
    
  }
  
  void resetHook()
  {}
  
  public boolean readPageHeader( DataInputStream stream )
  {
    boolean success = true;
    // Drops the previous page before its arrays are replaced.
    clearPage();

    // Update current page
    currentPage = 0;

    try
    {
      // Get the size data type
      int sizeType    = (stream.read() & 1) + 1;
      int sizeBytes   = sizeType << 1;

      // Get the number of resources in this pack
      int resourceCount = stream.readChar();

      // Read all sizes in this pack into a n-byte array
      byte[] bytes    = new byte[sizeBytes * resourceCount];

      stream.readFully( bytes );

      // Initialize the size array
      entrySizes = new int[resourceCount];

      // Total size of all entries
      int packSize    = 0;

      for ( int n = 0, i = 0; i < resourceCount; ++i )
      {
        // Calculate the size from each n-byte group, most significant byte first
        for ( int bits = (sizeBytes - 1) << 3; bits >= 0; bits -= 8 )
        {
          // Big-endian: with 2-byte sizes, bytes 0x01 0x2C give 300.
          entrySizes[i] |= ((bytes[n++] & 0xFF) << bits);
        }

        packSize += entrySizes[i];
      }

      // Read the per-entry flags
      entryFlags = new byte[resourceCount];
      stream.readFully( entryFlags );

      // If the pack carries its data inline
      if ( hasExtraData )
      {
        // Read the remaining bytes
        preloadedData = new byte[stream.readInt()];
        stream.readFully( preloadedData );
      }

      // All done
      return success;
    }
    catch ( Exception e )
    {
      // Leaves no half-read arrays behind after a truncated or bad header.
      clearPage();
      success = false;
    }

    return success;
  }
  
  public void clearPage()
  {
    // Flush the sizes
    entrySizes = null;

    // Flush the flags
    entryFlags = null;

    // Flush the prefetched data
    preloadedData = null;

    // Update current page
    currentPage = -1;

    resetHook();

    ImageLoader.barrier();
  }
  
  public DataInputStream openResource( String resourceName )
  {
    // Open the resource file
    InputStream stream = getClass().getResourceAsStream( resourceName );

    return stream != null ? new DataInputStream( stream ) : null;
  }
  
  public DataInputStream openPageStream( int page )
  {
    // Build a full resource stream
    inMemory      = true;
    hasExtraData  = true;

    return openResource( getPagePath( page, -1 ) );
  }
  
  protected String getPagePath( int page, int entry )
  {
    return buildPath( page, entry, null );
  }
  
  /**
   * Produces "/RP<page>.rp" for a page, or "/RP<page>part<entry>.rp" for one entry; the shared
   * buffer makes the result valid only as the returned string.
   */
  protected String buildPath( int page, int entry, String extension )
  {
    pathBuffer.setLength( 0 );
    pathBuffer.append( '/' );
    pathBuffer.append( "RP" );

    GameCanvas.appendNumber( pathBuffer, page );

    if ( entry != -1 )
    {
      pathBuffer.append( "part" );

      GameCanvas.appendNumber( pathBuffer, entry );
    }

    pathBuffer.append( '.' );

    if ( extension == null )
    {
      extension = "rp";
    }

    pathBuffer.append( extension );

    return pathBuffer.toString();
  }
  
}
