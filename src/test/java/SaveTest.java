/*
 * Checks that pausing saves a game in progress, that the CONTINUE menu item restores it, and that
 * gameState -1 ends the engine's loop. The shared engine carries the save between pauseGame and
 * the restore. newGame(0) overwrites the live state, so the values that come back can only come
 * from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pausing saves a game in progress, continue brings it back, and gameState -1 ends the loop.
 */
public class SaveTest {

	@Test
	public void aGameSavedMidRollContinuesWithItsBallScoreBallsAndMarkers() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(2);
		// One finished roll makes the score, ball count and markers differ from a fresh game.
		PlayTest.rollMiddle(e);
		GameHost.press(e, GameHost.FIRE);
		GameHost.press(e, GameHost.FIRE);
		// Six ticks put the second ball mid-roll.
		for (int i = 0; i < 6; i++) {
			e.tick();
		}
		assertEquals(Engine.ROLL, Engine.gameState);
		int ball = Geometry.copyBallCentre(Geometry.newVertex(0, 0, 0));
		int x = Geometry.vertexX[ball], z = Geometry.vertexZ[ball];
		int score = e.score, balls = Geometry.ballsLeft(), markers = Geometry.markerMask();
		assertTrue(markers != 511);
		Engine.pauseGame();

		// A game on another lane resets score, balls and markers, so the equalities below hold
		// only through the save.
		e.newGame(0);
		Engine.gameState = Engine.MENU;
		e.buildMenu();
		e.menuSelect(Engine.CONTINUE);
		assertEquals(2, Engine.currentLane);
		assertEquals(Engine.ROLL, Engine.gameState);
		int back = Geometry.copyBallCentre(ball);
		// x and z must come back exactly; y is not compared.
		assertEquals(x, Geometry.vertexX[back]);
		assertEquals(z, Geometry.vertexZ[back]);
		assertEquals(score, e.score);
		assertEquals(balls, Geometry.ballsLeft());
		assertEquals(markers, Geometry.markerMask());
		// The restored roll runs to its end and uses up its ball.
		GameHost.tickWhile(e, Engine.ROLL, 500);
		assertEquals(balls - 1, Geometry.ballsLeft());
	}

	@Test
	public void gameStateMinusOneEndsTheLoop() throws Exception {
		Engine e = GameHost.engine();
		// resume restarts the loop that GameHost paused. The loop sets sounds to null as it ends,
		// polled here for up to 2 s.
		e.resume();
		Engine.gameState = -1;
		for (int i = 0; i < 100 && e.sounds != null; i++) {
			Thread.sleep(20);
		}
		assertNull(e.sounds);
	}
}
