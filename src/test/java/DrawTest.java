import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		int low = Geometry.newVertex(20 << 12, 30 << 12, 0);
		int high = Geometry.newVertex(39 << 12, 59 << 12, 0);
		TiledRenderer.yCoords = new int[] { low, high };
		tiles.renderToBuffer(g, Engine.IMAGE_BALL);
		int[] pixels = new int[100 * 100];
		image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
		int ball = tiles.imageData[0][Engine.IMAGE_BALL][0] & 0xFFFFFF;
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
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
		int[] expected = { 0, 0, 0, 1, 1, 0, 1, 1 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("step " + i, expected[i], spark.frameIndex);
			assertFalse(spark.isDone());
			spark.update(50);
		}
		assertTrue(spark.isDone());
		spark.setSequence(Engine.SEQ_SPARK, 0);
		for (int i = 0; i < 50; i++) {
			spark.update(50);
		}
		assertFalse(spark.isDone());
	}
}
