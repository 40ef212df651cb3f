/*
 * A Sprite that copies its source's pixels into an ARGB int array and draws it with drawRGB. flpr
 * and alphar record the flip and alpha already baked into pix, and drawPixels reworks the array in
 * place only when the requested ones differ.
 */
import javax.microedition.lcdui.Graphics;

class TintedImage extends Sprite
{
	/**
	 * As a byte, -1 is 0xff, fully opaque; 0 makes drawAt skip drawing.
	 */
	private byte   alpha   = -1;  // requested alpha
	private byte   alphar;        // alpha applied to pix
	private byte   flpr;
	private int [] pix;
	private byte[] a_pix;

	TintedImage(Sprite source)
	{
		source.copyTo(this);
		loadPixels(source);
	}



	//
	//  constructors
	//

	private TintedImage() { }


	private void loadPixels(Sprite source)
	{
		ImageLoader.barrier();

		pix = new int[width * height];
		GameCanvas.getRGB(source.image, pix, 0,
			width, source.sourceX,  source.sourceY,
			 width, height);
	}

	private void applyAlpha()
	{
		if (alpha == 0)
		{
			return;
		}

		if (alphar == 0)
		{
			if ((alpha&0xff) == 0xff)
			{
				return;
			}

			buildAlphaMask();
			alphar = -1;
		}

		if (a_pix != null)
		{
			// Scales mask alpha by (alpha+1)/256 in the top byte: mask 255 with alpha 127 gives
			// 255*128 >> 8 = 127.
			int scale = (alpha&0xff)+1<<16;

			for (int i = pix.length - 1; i >= 0; --i)
			{
				pix[i] = ((a_pix[i]&0xff)*scale & 0xff000000)
					| (pix[i] & 0x00ffffff);
			}
		}
		else
		{
			// Pixels here are opaque or the 0x00ff00ff key, so XOR of old and new alpha turns top
			// byte alphar into alpha: 0xff ^ 0x7f = 0x80.
			int alphaToggle = (alpha^alphar)<<24;

			for (int i = pix.length - 1; i >= 0; --i)
			{
				if (pix[i] != 0xff00ff)
				{
					pix[i] ^= alphaToggle;
				}
				
			}
		}
		alphar = alpha;
	}

	private void buildAlphaMask()
	{
		int c = 0, i;
		for (i = pix.length - 1; i >= 0; --i)
		{
			c = pix[i] >>> 24;
			if ((c != 0x00)&&(c != 0xff)) break;
		}
		boolean keepAlphaMask = (i + 1 != 0);

		if (keepAlphaMask)
		{
			a_pix = new byte[pix.length];
			for (i = pix.length - 1; i >= 0; --i)
			{
				a_pix[i] = (byte) (pix[i] >>> 24);
			}
		}
		else
		{
			for (i = pix.length - 1; i >= 0; --i)
			{
				c = pix[i];
				if ((c & 0xff000000) != 0)
				{
					// No partial alpha exists in this branch, so any nonzero alpha becomes opaque
					// and zero becomes the key colour that the XOR path skips.
					pix[i] = 0xff000000 | (c & 0x00ffffff);
				}
				else
				{
					pix[i] = 0x00ff00ff;
				}
			}
		}
	}



	//
	//  partial implementation
	//

	public void drawAt(Graphics gc, int x, int y, int flip)
	{
		if (alpha == 0)
		{
			return;
		}
		drawPixels(gc, x+getDrawX(flip), y+getDrawY(flip), flip);
	}

	private void drawPixels(Graphics gc, int tX, int tY, int flp)
	{

		if (flpr != flp)
		{
			applyFlip(flp);
		}
		if (alpha != alphar)
		{
			applyAlpha();
		}

		gc.drawRGB(pix, 0, width, tX, tY, width, height, true);
	}

	public void setAlpha(int al)
	{
		alpha = (byte) al;
	}


	public Sprite asSprite()
	{
		return this;
	}



	//
	//  additional functionality
	//

	private void applyFlip(int flp)
	{
		// The XOR of stored and requested flip is passed, and the mask is transformed too so its
		// indexes stay aligned with pix.
		transformInts(pix, width, height, flpr ^ flp);
		if (a_pix != null)
		{
			transformBytes(a_pix, width, height, flpr ^ flp);
		}
		flpr = (byte) flp;
	}

	public final boolean isOpaque()
	{
		return true;
	}
					 
}
