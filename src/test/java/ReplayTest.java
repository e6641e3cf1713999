import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last roll played back from its recording.
 */
public class ReplayTest {

	@Test
	public void aReplayEndsWhereTheRollEndedAndScoresTheSameRingWithoutPoints() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		GameHost.press(e, GameHost.FIRE);
		GameHost.press(e, GameHost.FIRE);
		// The roll's physics steps as the Engine's tick runs them, stopped at the ring.
		int ticks = 0;
		// Stepping by hand rather than through tick lets the test count the steps up to the ring.
		while (!e.rollScored) {
			Geometry.stepRolledBall(0);
			ticks++;
		}
		int ball = Geometry.copyBallCentre(Geometry.newVertex(0, 0, 0));
		int x = Geometry.vertexX[ball], y = Geometry.vertexY[ball], z = Geometry.vertexZ[ball];
		e.lastRoll = Geometry.endRecording();
		e.lastRollTicks = ticks;
		e.lastRollLane = 0;
		int score = e.score;
		assertEquals(10, score);

		// Cleared, so only the replay can set it again.
		e.rollScored = false;
		Engine.gameState = Engine.MENU;
		e.buildMenu();
		e.menuSelect(Engine.REPLAY_LAST);
		assertEquals(Engine.REPLAY, Engine.gameState);
		// The replay must take exactly as many ticks as the roll.
		assertEquals(ticks, GameHost.tickWhile(e, Engine.REPLAY, 1000));
		assertEquals(Engine.MENU, Engine.gameState);
		assertTrue(e.rollScored);
		// The replay scores the ring but adds no points.
		assertEquals(score, e.score);
		int end = Geometry.copyBallCentre(ball);
		// Recorded positions keep 1/256 of a unit.
		assertEquals(x, Geometry.vertexX[end], 16);
		assertEquals(y, Geometry.vertexY[end], 16);
		assertEquals(z, Geometry.vertexZ[end], 16);
	}
}
