/*
 * Loads the sprite set from "/sprites.bin" into a fresh TiledRenderer after the shared engine is
 * up, then checks drawing and animation. Each test sets the renderer's inputs directly, either the
 * static screenPoints or the private pieces table through reflection. It draws into a mutable
 * image filled with black and reads the pixels back with getRGB. The Animator test steps time by
 * hand with update and reads frameIndex and isDone between steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprites of the shipped set drawn through TiledRenderer and played through Animator.
 */
public class DrawTest {

	@Test
	public void theBallIsScaledIntoItsProjectedBoxAndNothingOutside() throws Exception {
		GameHost.engine();
		TiledRenderer tiles = new TiledRenderer();
		tiles.load("/sprites.bin");
		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 100);
		// Coordinates are fixed point with 12 fraction bits, so 20 << 12 is 20 units. The pixel
		// check below treats this corner as the first covered pixel and the other as the last, a
		// box 20 wide and 30 high.
		int low = Geometry.newVertex(20 << 12, 30 << 12, 0);
		int high = Geometry.newVertex(39 << 12, 59 << 12, 0);
		// screenPoints is static, so this pair stays set after the test.
		TiledRenderer.screenPoints = new int[] { low, high };
		tiles.renderToBuffer(g, Engine.IMAGE_BALL);
		int[] pixels = new int[100 * 100];
		image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
		// Alpha is masked off on both sides, so only RGB is compared. Every pixel inside the box
		// must equal this first texel of the ball image.
		int ball = tiles.imageData[0][Engine.IMAGE_BALL][0] & 0xFFFFFF;
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				// For example, (39, 59) is inside and (40, 59) is outside, so one pixel of
				// overflow on either edge fails.
				boolean inside = x >= 20 && x < 40 && y >= 30 && y < 60;
				assertEquals("pixel " + x + "," + y, inside ? ball : 0, pixels[y * 100 + x] & 0xFFFFFF);
			}
		}
	}

	@Test
	public void aSequencePlaysRepeatsAndStopsByItsFrameDurations() throws Exception {
		GameHost.engine();
		TiledRenderer tiles = new TiledRenderer();
		tiles.load("/sprites.bin");
		Animator spark = new Animator(tiles, 0, 0);
		// Two frames of 2 x 40 ms each, played twice, stepped 50 ms at a time.
		spark.setSequence(Engine.SEQ_SPARK, 2);
		// These are the frameIndex values read before each 50 ms update. isDone stays false
		// through all eight reads and turns true only after the eighth update.
		int[] expected = { 0, 0, 0, 1, 1, 0, 1, 1 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("step " + i, expected[i], spark.frameIndex);
			assertFalse(spark.isDone());
			spark.update(50);
		}
		assertTrue(spark.isDone());
		// A repeat count of 0 is checked over 50 updates, 2500 ms in all, and still not done.
		spark.setSequence(Engine.SEQ_SPARK, 0);
		for (int i = 0; i < 50; i++) {
			spark.update(50);
		}
		assertFalse(spark.isDone());
	}

	@Test
	public void aPieceThatStartsOnTheRowWhereTheLastOneEndedDrawsThatRow() throws Exception {
		GameHost.engine();
		TiledRenderer tiles = new TiledRenderer();
		tiles.load("/sprites.bin");
		// Makes the lane image opaque red, so any pixel drawn from it reads 0xFF0000.
		java.util.Arrays.fill(tiles.imageData[0][0], 0xFFFF0000);
		// Frame 0 as two pieces of the lane image: rows 0 to 9 at x 0, then rows 9 to 18 at x 20.
		Field pieces = TileMap.class.getDeclaredField("pieces");
		pieces.setAccessible(true);
		((int[][][]) pieces.get(tiles))[0] = new int[][] { { 0, 0, 0, 0, 0, 10, 10 }, { 0, 0, 0, 20, 9, 10, 10 } };
		Image image = Image.createImage(40, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		int top = Geometry.newVertex(0, 0, 0);
		int bottom = Geometry.newVertex(0, 40 << 12, 0);
		// The top and bottom vertices span y 0 to 40, enough to cover both pieces.
		tiles.renderTiles(new int[] { top, bottom }, new int[] { top, bottom }, g, 0, 0, 0, 0);
		int[] row = new int[40];
		// Reads only row 9, the row both pieces share. Both pixels red means neither piece skipped
		// it.
		image.getRGB(row, 0, 40, 0, 9, 40, 1);
		assertEquals(0xFF0000, row[5] & 0xFFFFFF);
		assertEquals(0xFF0000, row[25] & 0xFFFFFF);
	}
}
