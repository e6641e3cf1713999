/**
 * Per-lane launch settings, indexed by Engine.currentLane and chosen with the lane data.
 */
public final class Schedule {

	/**
	 * Length of the aim guide at the base speed, and the range of speeds above it, in 12-bit
	 * fixed point.
	 */
	static int[] spans = { 4 << 12, 4 << 12, 4 << 12 };

	/**
	 * The base (lowest) roll speed of each lane, in 12-bit fixed point.
	 */
	static int[] baseSpeeds = { 4 << 12, 4 << 12, 4 << 12 };
}
