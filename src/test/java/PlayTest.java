import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Games played through the Engine's own keys and ticks on the shipped lanes.
 */
public class PlayTest {

	/** Rolls the ball on the line at the middle speed and returns the roll's ticks. */
	static int rollMiddle(Engine e) {
		GameHost.press(e, GameHost.FIRE);
		GameHost.press(e, GameHost.FIRE);
		return GameHost.tickWhile(e, Engine.ROLL, 500);
	}

	@Test
	public void aBallRolledDropsIntoARingAndTheScoreGrowsByItsValue() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		int ring = Geometry.findSlot(10, 10);
		rollMiddle(e);
		assertEquals(Geometry.codeValues[ring], e.score);
		assertEquals(10, e.score);
	}

	@Test
	public void aGameOnEachLaneRunsItsNineBallsToTheEnd() throws Exception {
		Engine e = GameHost.engine();
		for (int lane = 0; lane < 3; lane++) {
			GameHost.press(e, GameHost.UP);
			e.menuIndex = lane;
			GameHost.press(e, GameHost.FIRE);
			assertEquals(lane, Engine.phase);
			assertEquals(Engine.AIM, Engine.gameState);
			for (int ball = Engine.BALLS; ball > 0; ball--) {
				assertEquals(ball, Geometry.doneCount());
				rollMiddle(e);
			}
			assertEquals(0, Geometry.doneCount());
			assertEquals(Engine.OVER, Engine.gameState);
			assertTrue("lane " + lane + " scored " + e.score, e.score >= 90);
			GameHost.press(e, GameHost.FIRE);
			assertEquals(Engine.MENU, Engine.gameState);
		}
	}

	@Test
	public void theAimStaysWithinItsLimitsAtBothEnds() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		for (int i = 0; i < 40; i++) {
			GameHost.press(e, GameHost.UP);
			GameHost.press(e, GameHost.RIGHT);
		}
		assertEquals(Geometry.upperBound(), Geometry.angle);
		assertEquals(Engine.MAX_COORD, e.aimPosition);
		for (int i = 0; i < 80; i++) {
			GameHost.press(e, GameHost.DOWN);
			GameHost.press(e, GameHost.LEFT);
		}
		assertEquals(Geometry.negDepthLimit(), Geometry.angle);
		assertEquals(-Engine.MAX_COORD, e.aimPosition);
		GameHost.press(e, GameHost.FIRE);
		for (int i = 0; i < 20; i++) {
			GameHost.press(e, GameHost.UP);
		}
		assertEquals(Schedule.baseOffsets[0] + Schedule.spans[0], Geometry.cursor);
	}

	@Test
	public void aClearedMarkerBoardScoresItsBonusAndComesBack() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(2);
		assertEquals(511, Geometry.collectFlagMask());
		// The six markers off the centre line are passed already; a straight roll passes the rest.
		int[] offCentre = { 1, 3, 4, 6, 7, 9 };
		for (int i = 0; i < offCentre.length; i++) {
			Engine.onPendingDone(Geometry.findSlot(11, offCentre[i]));
		}
		assertEquals(2 | 16 | 128, Geometry.collectFlagMask());
		rollMiddle(e);
		assertEquals(Engine.BOARD_BONUS + 10, e.score);
		assertEquals(511, Geometry.collectFlagMask());
	}
}
