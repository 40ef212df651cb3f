/*
 * Sets up a multi-tap text entry screen; the constructor calls setLayout once, which loads
 * resources by numeric id and builds a background painter, four keyboard painters and a cursor
 * painter through buildKeyboard. It then hands these to the superclass, along with insets measured
 * from the frames of cursor animations 0 and 1. Painting is left entirely to the superclass.
 */
import javax.microedition.lcdui.Graphics;

public class TextInputScreen extends MultiTapTextBox {

    /**
     * Colour values passed as the pattern for background slot 8.
     */
    private static final int[] colors = {
        3358808,
        1516319,
        2,
        1516319,
        2113821,
        1
    };

    /**
     * Three key tables of four strings each, handed unchanged to setKeyTable.
     */
    private static final String keyText[][] = {
        {
            "ABC",
            "QWERTYUIOP",
            "ASDFGHJKL",
            "ZXCVBNM"
        }, {
            ".?123",
            "1234567890",
            "-/:;()$&@\"",
            ".,?!'"
        }, {
            "#+=",
            "[]{}#%^*+=",
            "_\\|~<>\u00A3\u00A5",
            ".,?!'"
        }
    };

    /**
     * Entry i picks which palette-recoloured image fills tile slot i; cursorImages plays the same
     * role for the cursor painter.
     */
    private static final int[] images = {
        0,
        1,
        0,
        2,
        3,
        4,
        3,
        2
    };

    private static final int[] cursorImages = {
        5,
        1,
        5,
        6,
        7,
        8,
        7,
        6
    };

    /**
     * Per-slot offset passed to setTile; its nine entries outnumber the eight image indices, so
     * slot 8 gets no image from these tables.
     */
    private static final int[] ioffsets = {
        0,
        0,
        2,
        2,
        2,
        0,
        0,
        0,
        0
    };

    public TextInputScreen(GameCanvas c) {
        super(c);
        setLayout();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

    }

    // Reads the RGB triple stored at entry i of the palette
    private static int getColorByIndex(byte[] palette, int i) {
        int j = i * 3;
        // Masking each byte stops sign extension, so bytes 0x12, 0x34, 0x56 give 0x123456 and a
        // byte of 0x80 or more stays positive.
        return (palette[j] & 0xFF) << 16 | (palette[j + 1] & 0xFF) << 8 | palette[j + 2] & 0xFF;
    }

    private void setLayout() {
        TilePainter background = new TilePainter();
        GameImage[] ninepatches = ResourceLoader.loadImages(1025);
        background.setTile(1, ninepatches[0], 0);
        background.setPattern(8, false, colors);

        background.setTile(5, ninepatches[1], 0);
        AnimationSet cursorRes = ResourceLoader.loadAnimationSet(1024);
        cursorRes.setImages(ResourceLoader.loadImages(1026));
        Animation cursorAnim = cursorRes.getAnimation(0);
        int cursorHeight = cursorAnim.getFrameHeight(0);
        int[] transformParams = new int[5];
        cursorAnim.getFrameRect(0, transformParams);
        // transformParams is filled by getFrameRect; the tail inset is frame width minus entry 2,
        // so width 20 with entry 2 at 16 gives 4.
        int startInset = transformParams[1];
        int tailInset = cursorAnim.getFrameWidth(0) - transformParams[2];
        byte[] ninepatchRaw = ResourceLoader.loadBytes(1029);
        // All four keyboards share the same insets and height and differ only in the palette bytes
        // used to recolour the images.
        TilePainter keyboard = buildKeyboard(images, ninepatchRaw, tailInset, cursorHeight);
        byte[] rawK1 = ResourceLoader.loadPackedBytes(1031);
        TilePainter keyboardK1 = buildKeyboard(images, rawK1, tailInset, cursorHeight);
        byte[] rawK2 = ResourceLoader.loadPackedBytes(1032);
        TilePainter keyboardK2 = buildKeyboard(images, rawK2, tailInset, cursorHeight);
        byte[] rawK3 = ResourceLoader.loadPackedBytes(1033);
        TilePainter keyboardK3 = buildKeyboard(images, rawK3, tailInset, cursorHeight);
        configure(background, keyboard, keyboardK1, keyboardK2, keyboardK3, startInset);

        Animation handleAnim = cursorRes.getAnimation(1);
        int cursorDx = handleAnim.getFrameX(0);
        int cursorDy = handleAnim.getFrameY(0);
        // transformParams is reused here, which overwrites the cursor frame values already read
        // above.
        handleAnim.getFrameRect(0, transformParams);
        int handleStartInset = transformParams[1];
        int handleTailInset = handleAnim.getFrameWidth(0) - transformParams[2];
        int widthDiff = handleAnim.getFrameWidth(0) - cursorAnim.getFrameWidth(0);
        byte[] cursorPalette = ResourceLoader.loadBytes(1029);
        TilePainter cursor = buildKeyboard(cursorImages, cursorPalette, handleTailInset, handleAnim.getFrameHeight(0));
        setRegion(cursor, widthDiff, cursorDx, cursorDy, handleStartInset);
        
        GameImage[] imgs = ResourceLoader.loadImages(1027);
        setButtonImages(imgs, 0, imgs, 0, imgs, 0);
        

        setKeyTable(keyText);
    }

    private TilePainter buildKeyboard(int[] imageIndices, byte[] palette, int width, int height) {
        GameImage[] spots = ResourceLoader.loadImagesWithPalette(1026, palette);
        TilePainter p = new TilePainter();
        // With the eight-entry image tables, count is min(8, 9) = 8, so slots 0 to 7 are filled; a
        // negative index leaves its slot empty.
        int count = Math.min(imageIndices.length, ioffsets.length);
        for (int i = 0; i < count; i++) {
            int spotIndex = imageIndices[i];
            if (spotIndex >= 0) {
                GameImage spot = spots[spotIndex];
                p.setTile(i, spot, ioffsets[i]);
            }
        }
        // Slot 8 gets a solid colour read from palette entry 64, which is bytes 192 to 194, so the
        // palette must hold at least 195 bytes.
        if (imageIndices == null || imageIndices.length <= 8 || imageIndices[8] < 0) {
            p.setColor(8, getColorByIndex(palette, 64));
        }
        p.setFixedSize(width, height);
        return p;
    }

}
