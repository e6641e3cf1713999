/*
 * Checks Engine's fixed-point math, where 12 fraction bits make 4096 equal 1.0, and Geometry's
 * private arcsin, reached by reflection. Angles for cos run 4096 to a full turn, as cos(2048) =
 * -4096 shows.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Engine's fixed-point functions against known values.
 */
public class FixedPointTest {

	@Test
	public void multiplyDivideSqrtAndCosGiveKnownValues() {
		// 3.0 times 0.5 is 1.5, which is 6144 in fixed point.
		assertEquals(6144, Engine.multiply(3 << 12, 2048));
		assertEquals(-6144, Engine.multiply(-3 << 12, 2048));
		// One third is 1365.33 in fixed point; the result truncates to 1365.
		assertEquals(1365, Engine.divide(1 << 12, 3 << 12));
		assertEquals(2 << 12, Engine.sqrt(4 << 12));
		// The square root of 2 is 1.41421, and times 4096 that is 5792.6, which truncates to 5792.
		assertEquals(5792, Engine.sqrt(2 << 12));
		assertEquals(0, Engine.sqrt(-5));
		assertEquals(4096, Engine.cos(0));
		assertEquals(0, Engine.cos(Engine.quarterTurn));
		assertEquals(-4096, Engine.cos(2048));
		// 512 is an eighth of a turn; cos 45° is 0.7071, and times 4096 that is 2896.
		assertEquals(2896, Engine.cos(512));
		assertEquals(2896, Engine.cos(Engine.quarterTurn - 512));
	}

	@Test
	public void arcsineOfAHalfIsThirtyDegreesAndItsCosineRootThreeOverTwo() throws Exception {
		Method arcsin = Geometry.class.getDeclaredMethod("arcsin", int.class);
		arcsin.setAccessible(true);
		int angle = ((Integer) arcsin.invoke(null, 2048)).intValue();
		// pi / 6 is 2144.5 in fixed point; the polynomial is good to a few units
		assertEquals(2145, angle, 8);
		// arcsin is odd: a negated input gives exactly the negated angle.
		assertEquals(-angle, ((Integer) arcsin.invoke(null, -2048)).intValue());
		// Dividing by TWO_PI turns radians into a fraction of a turn, which is what cos takes. cos
		// 30° is 0.8660, and times 4096 that is about 3547.
		assertEquals(3547, Engine.cos(Engine.divide(angle, Geometry.TWO_PI)), 8);
	}
}
