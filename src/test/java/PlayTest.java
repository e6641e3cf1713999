/*
 * Plays games through Engine's own input: press turns a Canvas action into a key code for
 * keyPressed, and tickWhile runs ticks until the state changes. Engine and Geometry keep static
 * state such as gameState, vertex pools and markers, so each test first starts a game with newGame
 * or through the menu. Some tests reach below the input: they write the ball's velocity vertex,
 * call private Geometry methods by reflection, or decode a lane from a stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Games played through the Engine's own keys and ticks on the shipped lanes.
 */
public class PlayTest {

	/** Rolls the ball on the line at the middle speed and returns the roll's ticks. */
	static int rollMiddle(Engine e) {
		// The first FIRE fixes the aim and the second the speed. The aim test below shows UP
		// changing rollSpeed between them.
		GameHost.press(e, GameHost.FIRE);
		GameHost.press(e, GameHost.FIRE);
		// The 500-tick cap ends a stuck roll instead of hanging the test.
		return GameHost.tickWhile(e, Engine.ROLL, 500);
	}

	@Test
	public void aBallRolledDropsIntoARingAndTheScoreGrowsByItsValue() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		// The ring's itemCode is the number of points it adds when the ball drops in.
		int ring = Geometry.findItem(10, 10);
		rollMiddle(e);
		assertEquals(Geometry.itemCode[ring], e.score);
		assertEquals(10, e.score);
	}

	@Test
	public void aGameOnEachLaneRunsItsNineBallsToTheEnd() throws Exception {
		Engine e = GameHost.engine();
		for (int lane = 0; lane < 3; lane++) {
			GameHost.press(e, GameHost.UP);
			// Sets the menu choice straight to the lane, so the FIRE that follows starts that
			// lane.
			e.menuIndex = lane;
			GameHost.press(e, GameHost.FIRE);
			assertEquals(lane, Engine.currentLane);
			assertEquals(Engine.AIM, Engine.gameState);
			for (int ball = Engine.BALLS; ball > 0; ball--) {
				assertEquals(ball, Geometry.ballsLeft());
				rollMiddle(e);
			}
			assertEquals(0, Geometry.ballsLeft());
			assertEquals(Engine.OVER, Engine.gameState);
			// 90 is nine balls at 10 points each.
			assertTrue("lane " + lane + " scored " + e.score, e.score >= 90);
			// FIRE on the game-over state returns to MENU, which the next lane's loop needs.
			GameHost.press(e, GameHost.FIRE);
			assertEquals(Engine.MENU, Engine.gameState);
		}
	}

	@Test
	public void theAimStaysWithinItsLimitsAtBothEnds() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		// 40 presses of each reach past the limit, so the angle must clamp at highestAim and
		// aimPosition at ONE.
		for (int i = 0; i < 40; i++) {
			GameHost.press(e, GameHost.UP);
			GameHost.press(e, GameHost.RIGHT);
		}
		assertEquals(Geometry.highestAim(), Geometry.aimAngle);
		assertEquals(Engine.ONE, e.aimPosition);
		for (int i = 0; i < 80; i++) {
			GameHost.press(e, GameHost.DOWN);
			GameHost.press(e, GameHost.LEFT);
		}
		assertEquals(Geometry.lowestAim(), Geometry.aimAngle);
		assertEquals(-Engine.ONE, e.aimPosition);
		GameHost.press(e, GameHost.FIRE);
		// After the aim is fixed, UP raises the speed. Twenty presses reach the cap, the base
		// speed plus its span.
		for (int i = 0; i < 20; i++) {
			GameHost.press(e, GameHost.UP);
		}
		assertEquals(Schedule.baseSpeeds[0] + Schedule.spans[0], Geometry.rollSpeed);
	}

	@Test
	public void aClearedMarkerBoardScoresItsBonusAndComesBack() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(2);
		// 511 has nine bits set, one for each marker up.
		assertEquals(511, Geometry.markerMask());
		// The six markers off the centre line are passed already; a straight roll passes the rest.
		int[] offCentre = { 1, 3, 4, 6, 7, 9 };
		for (int i = 0; i < offCentre.length; i++) {
			Engine.onItemPassed(Geometry.findItem(11, offCentre[i]));
		}
		// 2 | 16 | 128 is 146, bits 1, 4 and 7: the three centre markers still up.
		assertEquals(2 | 16 | 128, Geometry.markerMask());
		rollMiddle(e);
		assertEquals(Engine.BOARD_BONUS + 10, e.score);
		// Once the board is cleared it resets to all nine markers.
		assertEquals(511, Geometry.markerMask());
	}

	@Test
	public void aBallDroppedStraightOntoTheFloorBouncesBackUp() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		GameHost.press(e, GameHost.FIRE);
		GameHost.press(e, GameHost.FIRE);
		// ballVelocity holds a vertex index; the ball moves 6 units per step along +y, with no x
		// or z motion. One step into the floor must turn y negative.
		int velocity = Geometry.ballVelocity[Geometry.currentBall];
		Geometry.vertexX[velocity] = 0;
		Geometry.vertexY[velocity] = 6 << 12;
		Geometry.vertexZ[velocity] = 0;
		Geometry.stepRolledBall(0);
		assertTrue("y speed " + Geometry.vertexY[velocity], Geometry.vertexY[velocity] < 0);
	}

	@Test
	public void aContactTestAgainstTheRampKeepsItsScratchVertexReserved() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		Field links = Geometry.class.getDeclaredField("faceRings");
		links.setAccessible(true);
		int ramp = 0;
		// faceRings is null for faces without a ring; the first face that has one serves as the
		// ramp.
		while (((int[][]) links.get(null))[ramp] == null) {
			ramp++;
		}
		Method collide = Geometry.class.getDeclaredMethod("faceNormalAt", int.class, int.class, boolean.class, int.class);
		collide.setAccessible(true);
		int normal = Geometry.newVertex(0, 0, 0);
		// The free count of pool 14 is taken before the call; an equal count after it means any
		// scratch vertex the call took was given back.
		int free = freeVertices();
		collide.invoke(null, ramp, Geometry.currentBall, false, normal);
		assertEquals(free, freeVertices());
	}

	private static int freeVertices() {
		int free = 0;
		for (int i = 0; i < Geometry.inUse[14].length; i++) {
			if (!Geometry.inUse[14][i]) {
				free++;
			}
		}
		return free;
	}

	@Test
	public void aLaneBehindAHeaderIsReadWholeFromAStreamThatSkipsLittleAtATime() throws Exception {
		Engine e = GameHost.engine();
		e.newGame(0);
		DataInputStream lane = new DataInputStream(getClass().getResourceAsStream("/lane0.bin"));
		// Puts three header bytes before the lane data, the first set to 3 and the others left 0.
		byte[] data = new byte[lane.available() + 3];
		lane.readFully(data, 3, data.length - 3);
		data[0] = 3;
		InputStream in = new ByteArrayInputStream(data) {
			// Skips at most one byte per call, so the decode must keep calling skip until the
			// header is passed.
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
		Geometry.releaseAll();
		Geometry.decodeInto(new int[] { 176 }, in);
		e.newGame(0);
		rollMiddle(e);
		// The same 10 points as on the normally loaded lane show the decoded lane is complete.
		assertEquals(10, e.score);
	}
}
