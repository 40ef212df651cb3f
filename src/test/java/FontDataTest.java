/*
 * Loads the game's FontData entries by resource id and checks cell rectangles collected by kind,
 * the mirrored form, TextLayout timing of finite and looping sequences, and the pet data's talk
 * image and alert rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FontData and TextLayout on the game's tables: rectangles by kind, layers, sequence timing. */
public class FontDataTest {

	@Test
	public void rectanglesByKindAndMirrored() {
		FontData hud = FontData.load(3076);
		assertEquals(12, hud.getCellCount(0));
		int[] back = new int[5];
		assertEquals(1, hud.collectCells(2, 0, back, 1));
		// Five ints per cell; this cell has x 112 and width 60.
		assertArrayEquals(new int[] { 112, 189, 60, 14, 1 }, back);
		hud.collectCells(2, 2, back, 1);
		// With third argument 2 the x comes back as -(x + width), here -(112 + 60), the rectangle
		// mirrored about x = 0.
		assertEquals(-(112 + 60), back[0]);
		int[] all = new int[12 * 5];
		assertEquals(12, hud.getCells(0, 0, all));
		// Index 5 * 5 + 1 is the second value of the sixth cell.
		assertEquals(72 + 4 * 20, all[5 * 5 + 1]);
	}

	@Test
	public void finiteSequencesEndLoopingOnesGoOn() {
		TextLayout ground = new TextLayout(FontData.load(3077));
		ground.setGlyph(0);
		// At 299 ms advance still returns true on segment 0; one more millisecond moves it to
		// segment 1.
		assertTrue(ground.advance(299));
		assertEquals(0, ground.getSegment());
		assertTrue(ground.advance(1));
		assertEquals(1, ground.getSegment());
		// Once the finite sequence has run out, advance returns false.
		assertFalse(ground.advance(300));

		TextLayout backdrop = new TextLayout(FontData.load(5120));
		backdrop.setGlyph(0);
		// The backdrop loops, so even 100000 ms leaves advance true.
		assertTrue(backdrop.advance(100000));
	}

	@Test
	public void talkImageCarriesTheBubbleAndAlertsFitTheirGlyphs() {
		FontData pet = FontData.load(3073);
		TextLayout talk = new TextLayout(pet);
		talk.setGlyph(69);
		int image = talk.getImageIndex();
		int[] layers = new int[pet.getLayerCount(image) * 4];
		pet.fillCellData(image, 0, layers);
		assertEquals(212, layers[4]);

		Screen scene = new Screen();
		scene.setData(pet);
		for (short[] rule : new VirtualPet(scene, 1, 0, 0, 0, null).alertRules) {
			// The low 10 bits of each rule's glyph flags must exceed rule[2].
			assertTrue("glyph " + rule[1], (pet.entryFlags[rule[1]] & 1023) > rule[2]);
		}
	}
}
