import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class Geometry {

    private static int[] arcsinCoefficients = {-76, 304, 868, 6433};
    // allocation flags of each pool
    static boolean[][] inUse = { new boolean[10], new boolean[45], new boolean[75], new boolean[65], new boolean[10], new boolean[20], new boolean[1], new boolean[1], new boolean[10], new boolean[15], new boolean[10], new boolean[12], new boolean[200], new boolean[2], new boolean[600] };
    public static final int ONE = Engine.ONE;
    public static final int HALF = Engine.HALF;
    private static final int MINUS_ONE = -Engine.ONE;
    public static final int PI = Engine.PI;
    private static final int HALF_PI = Engine.PI >> 1;
    private static final int QUARTER_PI = Engine.PI >> 2;
    public static final int TWO_PI = Engine.PI << 1;
    /**
     * vertexX, vertexY and vertexZ hold the three coordinates of each vertex. A vertex handle is an
     * index into these arrays, with room for 600 entries.
     */
    public static int[] vertexX = new int[600];
    public static int[] vertexY = new int[600];
    public static int[] vertexZ = new int[600];
    /**
     * Static fields initialise top to bottom, so the pools and coordinate arrays above must exist
     * before these newVertex calls run.
     */
    private static int zeroVertex = newVertex(0, 0, 0);
    // Scratch vectors that the vector helpers write their results into
    private static int scratch1 = newVertex(0, 0, 0);
    private static int scratch2 = newVertex(0, 0, 0);
    private static int scratch3 = newVertex(0, 0, 0);
    private static int scratch4 = newVertex(0, 0, 0);
    public static int[] itemCode = new int[200];
    public static int[] itemType = new int[200];
    static int[] itemFlags = new int[200];
    public static int[] itemIndex = new int[200];
    private static int[] itemMarker = new int[200];
    private static int unitZ = newVertex(0, 0, ONE);
    public static int[] ballSphere = new int[10];
    private static int[] ballStart = new int[10];
    static int[] ballVelocity = new int[10];
    private static int[] ballOrientation = new int[10];
    private static int[] ballSpin = new int[10];
    static int[] ballAngle = new int[10];
    private static int[] faceItem = new int[45];
    private static int[] faceCornerA = new int[45];
    private static int[] faceOrigin = new int[45];
    private static int[] faceCornerB = new int[45];
    private static int[] faceCornerOpposite = new int[45];
    private static int[] faceNormal = new int[45];
    private static int[][] faceRings = new int[45][];
    private static int[] headItem = new int[75];
    public static int[] headStart = new int[75];
    public static int[] headEnd = new int[75];
    private static int[] pointItem = new int[65];
    private static int[] pointPosition = new int[65];
    private static int[] cylinderItem = new int[10];
    private static int[] cylinderBase = new int[10];
    private static int[] cylinderAxis = new int[10];
    private static int[] cylinderLength = new int[10];
    private static int[] cylinderRadius = new int[10];
    public static int[] discItem = new int[20];
    public static int[] discCentre = new int[20];
    public static int[] discAxis = new int[20];
    public static int[] discRadius = new int[20];
    private static int[] rootCylinder = new int[1];
    private static int[] rootReference = new int[1];
    private static int[] rootStartAngle = new int[1];
    private static int[] rootEndAngle = new int[1];
    private static int[] rootSide = new int[1];
    private static int[] rootStartLimit = new int[1];
    private static int[] rootEndLimit = new int[1];
    private static int[] tailDisc = new int[1];
    private static int[] tailReference = new int[1];
    private static int[] tailStartAngle = new int[1];
    private static int[] tailEndAngle = new int[1];
    private static int[] tailSide = new int[1];
    private static int[] tailStartLimit = new int[1];
    private static int[] tailEndLimit = new int[1];
    private static int[] coneItem = new int[10];
    private static int[] coneBase = new int[10];
    private static int[] coneAxis = new int[10];
    private static int[] coneLength = new int[10];
    private static int[] coneFarRadius = new int[10];
    private static int[] coneBaseRadius = new int[10];
    private static int[] coneApex = new int[10];
    private static int[] coneAxial = new int[10];
    private static int[] coneRadial = new int[10];
    private static int[] coneFarLimit = new int[10];
    private static int[] coneNearLimit = new int[10];
    static int[] sphereItem = new int[15];
    static int[] sphereCentre = new int[15];
    public static int[] sphereRadius = new int[15];
    public static int[] ringDisc = new int[10];
    private static int[] ringFace = new int[10];
    private static int[] markerItem = new int[12];
    private static int[] cameraType = new int[2];
    static int[] cameraHome = new int[2];
    private static int[] cameraHomeP = new int[2];
    private static int[] cameraHomeQ = new int[2];
    private static int[] cameraHomeR = new int[2];
    static int[] cameraPosition = new int[2];
    private static int[] cameraP = new int[2];
    private static int[] cameraQ = new int[2];
    private static int[] cameraR = new int[2];
    static int[] cameraFocus = new int[2];
    private static int[][][] cameraAxes = new int[2][3][3];
    private static int gravity;
    static int extraAcceleration;
    private static int lightPoint;
    private static int viewSide;
    private static int[] cameraList;
    static int currentCamera = 0;
    static int[][] outlineRows;
    static int bgClock;
    private static int[] faceList;
    private static int[] railList;
    private static int[] pointList;
    private static int[] cylinderList;
    private static int[] discList;
    private static int[] rootList;
    private static int[] tailList;
    private static int[] coneList;
    private static int[] sphereList;
    private static int[] ringList;
    private static int[] markerList;
    private static int[][] laneItems;
    private static int[][] chuteItems;
    private static int[] shadowFaces;
    private static int[] occluders;
    private static int[] passedItems;
    static int currentBall;
    private static int launchPoint;
    private static int ballRadius;
    private static int baseScale;
    static int launchLine;
    private static int launchWidth;
    private static int forward;
    static int aimAngle;
    static int rollSpeed;
    private static int[] trayHeads;
    private static int[] chuteFaces;
    private static int[] trayBalls;
    static int[] chuteBalls;
    public static boolean chuteMoving;
    private static int[] contacts = newList(0, 1);
    private static int stepTimeLeft;
    private static int contactTime;
    private static int lastContact;
    private static int enteredRing;
    static ByteArrayOutputStream recording;
    private static ByteArrayInputStream playback;
    private static byte[] recordHeader;
    private static byte[] eventBlock;
    private static int recordTicksDone;
    private static int recordTicksLeft;
    private static int recordTicks;
    private static int eventBlockLength;
    /**
     * These are set up once at class load. readRecord writes into fromPosition and reads the
     * coefficients at toPosition.
     */
    private static int fromPosition = newVertex(0, 0, 0);
    private static int toPosition = newVertex(0, 0, 0);
    private static int fromAngle = newVertex(0, 0, 0);
    private static int toAngle = newVertex(0, 0, 0);
    // Five coefficients for each pair of surface kinds, indexed kind*30 + surface*5.
    private static int[] contactTable = { ONE * 2, 0xCCC, 0x28, 0, 0xCC, ONE, HALF, 0xCC, 0, 0x333, ONE, ONE, 0, ONE, 0, ONE, ONE, 0x199, 0, ONE, ONE, 0xF33, 0, 0, 0xCC, 0x1333, 0x999, 0x7A, 0, 0x147 };


    // Tests whether the ball can touch the item; the item's type selects the shape test.
    private static boolean canTouch(final int item, final int ball) {
        // itemType holds the item's type and itemIndex the index into that type's tables. Type 11
        // never applies; any other unlisted type falls through to the final isTouchable call.
        switch (itemType[item]) {
            case 0: {
                final int other = itemIndex[item];
                // A ball never touches itself.
                if (other == ball) {
                    return false;
                }
                return sphereCanReach(ballSphere[other], ball);
            }
            case 1: {
                final int face = itemIndex[item];
                if (!isTouchable(faceItem[face])) {
                    return false;
                }
                // centreHeight is measured from the ball's centre and startHeight from its start,
                // both along faceNormal from faceOrigin. The swept path runs from start to centre.
                final int centreHeight = dotProduct(differenceVertex(sphereCentre[ballSphere[ball]], faceOrigin[face], scratch1), faceNormal[face]);
                final int startHeight = dotProduct(differenceVertex(ballStart[ball], faceOrigin[face], scratch1), faceNormal[face]);

                int radius = sphereRadius[ballSphere[ball]];
                // Hit candidates are an endpoint within radius of the plane, or endpoints on
                // opposite sides so the path crosses it (product negative).
                if (centreHeight < radius && centreHeight > -radius || startHeight < radius && startHeight > -radius || Engine.multiply(startHeight, centreHeight) < 0) {
                    int signedRadius = radius;
                    if (startHeight < 0) {
                        signedRadius = -radius;
                    }
                    int touch;
                    // When startHeight == centreHeight, factor2 would be zero, so the start is used
                    // instead of dividing.
                    if (startHeight <= radius && startHeight >= -radius || startHeight == centreHeight) {
                        touch = ballStart[ball];
                    } else {
                        final int path = differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch1);
                        final int factor1 = startHeight - signedRadius;
                        final int factor2 = startHeight - centreHeight;
                        // r is the fraction of the path from start to centre at which the ball
                        // first touches the plane. For example, startHeight=10, centreHeight=-6 and
                        // radius=2 give (10-2)/(10+6) = 8/16, which is half-way.
                        final int r = Engine.divide(factor1, factor2);
                        // A fraction outside 0..ONE lies outside the path, so there is no
                        // contact.
                        if (r < 0 || r > Geometry.ONE) {
                            return false;
                        }
                        final int partPath = scaledCopy(path, r, scratch1);
                        touch = addVertex(ballStart[ball], partPath, scratch1);
                    }

                    final int fromOrigin = differenceVertex(touch, faceOrigin[face], scratch2);
                    final int height = dotProduct(faceNormal[face], fromOrigin);
                    final int heightPart = scaledCopy(faceNormal[face], height, scratch2);
                    // This removes the component along faceNormal, leaving the contact point in
                    // the plane.
                    final int onPlane = differenceVertex(touch, heightPart, scratch3);
                    final int planeOffset = differenceVertex(onPlane, faceOrigin[face], scratch1);
                    final int sideA = differenceVertex(faceCornerA[face], faceOrigin[face], scratch2);
                    final int lengthA = vertexLength(sideA);
                    final int alongA = dotProduct(planeOffset, dividedCopy(sideA, lengthA, scratch2));
                    final int sideB = differenceVertex(faceCornerB[face], faceOrigin[face], scratch2);
                    final int lengthB = vertexLength(sideB);
                    final int alongB = dotProduct(planeOffset, dividedCopy(sideB, lengthB, scratch2));
                    // The point must fall within the span of both edges from faceOrigin to count as
                    // inside the face.
                    if (alongA > 0 && alongA <= lengthA && alongB > 0 && alongB <= lengthB) {
                        if (faceRings[face] != null) {
                            // Entry 0 holds the used length and ring ids start at index 2, so
                            // length is the number of ring ids.
                            final int length = faceRings[face] == null ? 0 : faceRings[face][0] - 2;
                            for (int w = 0; w < length; ++w) {
                                if (w + 2 >= faceRings[face][0]) {
                                    throw new RuntimeException();
                                }
                                final int linkedRing = faceRings[face][w + 2];

                                // The first linked ring that contains the point decides
                                // the result. If none does, the face hit stands.
                                if (isInRing(linkedRing, onPlane)) {
                                    return claimRing(linkedRing, ball);
                                }
                            }
                        }

                        return true;
                    }
                }
                return false;
            }
            case 2: {
                final int head = itemIndex[item];
                if (!isTouchable(headItem[head])) {
                    return false;
                }

                final int segment = differenceVertex(headEnd[head], headStart[head], scratch1);
                int segmentLength = vertexLength(segment);
                final int direction = dividedCopy(segment, segmentLength, scratch1);
                final int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], headStart[head], scratch2);
                int along = dotProduct(centreOffset, direction);
                // Only positions whose projection lies between the segment's two vertices are
                // tested.
                if (along < 0 || along > segmentLength) {
                    return false;
                }
                final int distance = vertexLength(differenceVertex(scaledCopy(direction, along, scratch1), centreOffset, scratch1));
                // The ball already lies within radius of the segment's line.
                if (distance < sphereRadius[ballSphere[ball]]) {
                    return true;
                }
                final int moved = vertexLength(differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch1));
                // This branch runs only if the ball moved away from its start and the line lies
                // within the movement length plus radius.
                if (moved != 0 && distance <= moved + sphereRadius[ballSphere[ball]]) {
                    final int lx = vertexX[headStart[head]];
                    final int ly = vertexY[headStart[head]];
                    final int lz = vertexZ[headStart[head]];
                    final int jx = vertexX[headEnd[head]];
                    final int jy = vertexY[headEnd[head]];
                    final int jz = vertexZ[headEnd[head]];
                    final int kx = vertexX[ballStart[ball]];
                    final int ky = vertexY[ballStart[ball]];
                    final int kz = vertexZ[ballStart[ball]];
                    final int mx = vertexX[sphereCentre[ballSphere[ball]]];
                    final int my = vertexY[sphereCentre[ballSphere[ball]]];
                    final int mz = vertexZ[sphereCentre[ballSphere[ball]]];
                    final int K31 = jx - lx;
                    final int K32 = jy - ly;
                    final int K33 = jz - lz;
                    final int R1 = Engine.multiply(K31, K31) + Engine.multiply(K32, K32) + Engine.multiply(K33, K33);
                    final int K41 = mx - kx;
                    final int K42 = my - ky;
                    final int K43 = mz - kz;
                    final int cross = Engine.multiply(K31, K41) + Engine.multiply(K32, K42) + Engine.multiply(K33, K43);
                    final int IN = -cross;
                    final int negR2 = -(Engine.multiply(K41, K41) + Engine.multiply(K42, K42) + Engine.multiply(K43, K43));
                    final int K21 = kx - lx;
                    final int K22 = ky - ly;
                    final int K23 = kz - lz;
                    final int r1 = Engine.multiply(K21, K31) + Engine.multiply(K22, K32) + Engine.multiply(K23, K33);
                    final int r2 = Engine.multiply(K21, K41) + Engine.multiply(K22, K42) + Engine.multiply(K23, K43);
                    // Each factor is quartered before the products are formed, to keep them
                    // smaller. Numerators and A all carry the same 1/16, so s and t keep their
                    // value apart from rounding.
                    final int quarterR1 = R1 >> 2;
                    final int quarterCross = cross >> 2;
                    final int quarterIN = IN >> 2;
                    final int quarterR2 = negR2 >> 2;
                    final int quarterr1 = r1 >> 2;
                    final int quarterr2 = r2 >> 2;
                    // A is the determinant of the 2x2 system for the closest points between
                    // segment L + s*K3 and path K + t*K4. It is zero when the two directions are
                    // parallel, and then this test reports no hit.
                    final int A = Engine.multiply(quarterR1, quarterR2) - Engine.multiply(quarterCross, quarterIN);
                    if (A != 0) {
                        final int s = Engine.divide(Engine.multiply(quarterR2, quarterr1) - Engine.multiply(quarterIN, quarterr2), A);
                        final int t = Engine.divide(Engine.multiply(quarterR1, quarterr2) - Engine.multiply(quarterCross, quarterr1), A);
                        // The closest points must lie on both segments, within fractions
                        // 0..ONE.
                        if (s > Geometry.ONE || t > Geometry.ONE || s < 0 || t < 0) {
                            return false;
                        }
                        final int X13 = lx + Engine.multiply(s, K31);
                        final int Y13 = ly + Engine.multiply(s, K32);
                        final int Z13 = lz + Engine.multiply(s, K33);
                        final int X14 = kx + Engine.multiply(t, K41);
                        final int Y14 = ky + Engine.multiply(t, K42);
                        final int Z14 = kz + Engine.multiply(t, K43);
                        final int dX = X14 - X13;
                        final int dY = Y14 - Y13;
                        final int dZ = Z14 - Z13;
                        final int closest = Engine.sqrt(Engine.multiply(dX, dX) + Engine.multiply(dY, dY) + Engine.multiply(dZ, dZ));
                        if (closest < sphereRadius[ballSphere[ball]]) {
                            return true;
                        }
                    }
                }
                return false;
            }
            case 3: {
                final int point = itemIndex[item];
                if (!isTouchable(pointItem[point])) {
                    return false;
                }

                final int distance = vertexLength(differenceVertex(pointPosition[point], sphereCentre[ballSphere[ball]], scratch1));
                // The current position already overlaps the point.
                if (distance < sphereRadius[ballSphere[ball]]) {
                    return true;
                }
                final int path = differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch1);
                final int pathLength = vertexLength(path);
                // Movements shorter than 4 are not swept, so near-zero lengths are never divided
                // by.
                if (pathLength < 4) {
                    return false;
                }
                final int direction = normalize(path, scratch1);
                final int pointOffset = differenceVertex(pointPosition[point], ballStart[ball], scratch2);
                final int along = dotProduct(pointOffset, direction);
                // The point must project strictly between start and ball along the movement.
                if (along <= 0 || along >= pathLength) {
                    return false;
                }
                final int multiple = dotProduct(pointOffset, direction);
                final int alongPart = scaledCopy(direction, multiple, scratch1);
                final int perpendicular = differenceVertex(pointOffset, alongPart, scratch1);
                final int perpendicularLength = vertexLength(perpendicular);
                if (perpendicularLength < sphereRadius[ballSphere[ball]]) {
                    return true;
                }
                return false;
            }
            case 4:
                return cylinderCanReach(itemIndex[item], ball);
            case 5:
                return discCanReach(itemIndex[item], ball);
            case 6: {
                final int root = itemIndex[item];
                // The cylinder test for the root's cylinder must pass first, then the root's own shape
                // is checked.
                if (!cylinderCanReach(rootCylinder[root], ball)) {
                    return false;
                }

                final int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], cylinderBase[rootCylinder[root]], scratch1);
                final int centreAlong = dotProduct(centreOffset, cylinderAxis[rootCylinder[root]]);
                final int startOffset = differenceVertex(ballStart[ball], cylinderBase[rootCylinder[root]], scratch2);
                final int startAlong = dotProduct(startOffset, cylinderAxis[rootCylinder[root]]);
                final int length = cylinderLength[rootCylinder[root]];
                // At least one endpoint must be at or below the limit and at least one at or above
                // zero along cylinderAxis.
                if ((startAlong <= length || centreAlong <= length) && (startAlong >= 0 || centreAlong >= 0)) {
                    final int centreRadial = differenceVertex(centreOffset, scaledCopy(cylinderAxis[rootCylinder[root]], centreAlong, scratch3), scratch1);
                    final int startRadial = differenceVertex(startOffset, scaledCopy(cylinderAxis[rootCylinder[root]], startAlong, scratch3), scratch2);
                    final int startDistance = vertexLength(startRadial);
                    final int centreDistance = vertexLength(centreRadial);
                    final int radius = cylinderRadius[rootCylinder[root]];
                    // Hit if the ball is within radius of the surface at distance cylinderRadius, or
                    // the endpoints lie on opposite sides of it.
                    if (Math.abs(radius - centreDistance) < sphereRadius[ballSphere[ball]] || (startDistance < radius && centreDistance > radius) || (startDistance > radius && centreDistance < radius)) {
                        final int startCos = Geometry.ONE + Engine.divide(dotProduct(startRadial, rootReference[root]), startDistance);
                        final int startSweep = (dotProduct(startRadial, rootSide[root]) < 0) ? (-startCos) : startCos;
                        final int centreCos = Geometry.ONE + Engine.divide(dotProduct(centreRadial, rootReference[root]), centreDistance);
                        final int centreSweep = (dotProduct(centreRadial, rootSide[root]) < 0) ? (-centreCos) : centreCos;
                        // When rootEndLimit < rootStartLimit the accepted band wraps. With rootStartLimit=5 and rootEndLimit=-5, a
                        // value of 7 is accepted and 0 is rejected. When rootEndLimit >= rootStartLimit, only the
                        // open interval counts.
                        if ((startSweep > rootStartLimit[root] && startSweep < rootEndLimit[root]) || (centreSweep > rootStartLimit[root] && centreSweep < rootEndLimit[root]) || (rootEndLimit[root] < rootStartLimit[root] && (startSweep < rootEndLimit[root] || startSweep > rootStartLimit[root])) || (rootEndLimit[root] < rootStartLimit[root] && (centreSweep < rootEndLimit[root] || centreSweep > rootStartLimit[root]))) {
                            return true;
                        }
                    }
                }

                return false;
            }
            case 7: {
                final int tail = itemIndex[item];
                boolean hit = false;
                if (discCanReach(tailDisc[tail], ball)) {
                    final int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], discCentre[tailDisc[tail]], scratch1);
                    final int centreHeight = dotProduct(centreOffset, discAxis[tailDisc[tail]]);
                    final int radius = sphereRadius[ballSphere[ball]];
                    // A ball farther than its radius from the plane cannot touch.
                    if (centreHeight > radius || centreHeight < -radius) {
                        return false;
                    }
                    final int centreHeightPart = scaledCopy(discAxis[tailDisc[tail]], centreHeight, scratch2);
                    final int centreDistance = vertexLength(differenceVertex(centreOffset, centreHeightPart, scratch2));
                    final int rim = discRadius[tailDisc[tail]];
                    final int rimPoint = scaledCopy(centreHeightPart, Engine.divide(rim, centreDistance), scratch3);
                    final int rimDistance = vertexLength(differenceVertex(centreOffset, rimPoint, scratch1));
                    // The current position touches, but the angular check below can still clear hit.
                    if (rimDistance < radius) {
                        hit = true;
                    }
                    final int startOffset = differenceVertex(ballStart[ball], discCentre[tailDisc[tail]], scratch1);
                    final int startHeight = dotProduct(startOffset, discAxis[tailDisc[tail]]);
                    final int heightProduct = Engine.multiply(centreHeight, startHeight);
                    // The result goes into rimPoint's storage. rimPoint has already been consumed at the
                    // line above, so reusing it is safe for this sequence.
                    final int startRadial = scaledCopy(discAxis[tailDisc[tail]], startHeight, rimPoint);
                    // The result is written into startRadial's own storage, so from here startRadial holds the
                    // in-plane part of startOffset. The return value is not needed.
                    differenceVertex(startOffset, startRadial, startRadial);
                    final int startDistance = vertexLength(startRadial);
                    if (heightProduct < 0) {
                        final int centreGap = discRadius[tailDisc[tail]] - centreDistance;
                        final int startGap = discRadius[tailDisc[tail]] - startDistance;
                        int crossingGap;
                        if (centreGap > startGap) {
                            // The heights have opposite signs, so the path crosses the plane. The
                            // radial gap at the crossing is interpolated by the height fraction.
                            // For example, gaps 8 and 4 with heights 3 and -1 give 4 + 4*(1/4) =
                            // 5.
                            crossingGap = startGap + Engine.multiply(centreGap - startGap, Math.abs(Engine.divide(startHeight, startHeight - centreHeight)));
                        } else {
                            crossingGap = centreGap + Engine.multiply(startGap - centreGap, Math.abs(Engine.divide(centreHeight, startHeight - centreHeight)));
                        }
                        if (Math.abs(crossingGap) < radius) {
                            hit = true;
                        }
                    }

                    if (hit) {
                        final int startCos = Geometry.ONE + Engine.divide(dotProduct(startRadial, tailReference[tail]), startDistance);
                        final int startSweep = (dotProduct(startRadial, tailSide[tail]) < 0) ? (-startCos) : startCos;
                        final int centreCos = Geometry.ONE + Engine.divide(dotProduct(centreHeightPart, tailReference[tail]), centreDistance);
                        final int centreSweep = (dotProduct(centreHeightPart, tailSide[tail]) < 0) ? (-centreCos) : centreCos;
                        hit = (startSweep > tailStartLimit[tail] && startSweep < tailEndLimit[tail]) || (centreSweep > tailStartLimit[tail] && centreSweep < tailEndLimit[tail]) || (tailEndLimit[tail] < tailStartLimit[tail] && (startSweep < tailEndLimit[tail] || startSweep > tailStartLimit[tail])) || (tailEndLimit[tail] < tailStartLimit[tail] && (centreSweep < tailEndLimit[tail] || centreSweep > tailStartLimit[tail]));
                    }
                }

                return hit;
            }
            case 8: {
                final int cone = itemIndex[item];
                if (!isTouchable(coneItem[cone])) {
                    return false;
                }

                final int radius = sphereRadius[ballSphere[ball]];

                final int startOffset = differenceVertex(ballStart[ball], coneApex[cone], scratch1);
                final int startAlong = dotProduct(startOffset, coneAxis[cone]);
                final int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], coneApex[cone], scratch2);
                final int centreAlong = dotProduct(centreOffset, coneAxis[cone]);

                // Both endpoints beyond the same limit by more than the radius means no contact.
                if ((centreAlong > coneFarLimit[cone] + radius && startAlong > coneFarLimit[cone] + radius) || (centreAlong < coneNearLimit[cone] - radius && startAlong < coneNearLimit[cone] - radius)) {
                    return false;
                }

                final int startRadial = differenceVertex(startOffset, scaledCopy(coneAxis[cone], startAlong, scratch3), scratch1);
                final int startDistance = vertexLength(startRadial);
                final int startOnSurface = Engine.multiply(startAlong, coneRadial[cone]);
                final int startSurface = Engine.divide(startOnSurface, coneAxial[cone]);
                final int centreRadial = differenceVertex(centreOffset, scaledCopy(coneAxis[cone], centreAlong, scratch3), scratch2);
                final int centreDistance = vertexLength(centreRadial);
                final int centreOnSurface = Engine.multiply(centreAlong, coneRadial[cone]);
                final int centreSurface = Engine.divide(centreOnSurface, coneAxial[cone]);
                final boolean startOutside = startDistance > startSurface;
                final boolean centreOutside = centreDistance > centreSurface;
                final int lineMaxHeight = Engine.multiply(centreDistance - centreSurface, coneAxial[cone]);
                final int nodePlaneSeparation = centreAlong + Engine.multiply(lineMaxHeight, coneRadial[cone]);
                final int signedHeight = centreOutside ? lineMaxHeight : (-lineMaxHeight);

                if (nodePlaneSeparation > coneFarLimit[cone] || nodePlaneSeparation < coneNearLimit[cone]) {
                    return false;
                }
                // Hit if the endpoints are on opposite sides of the surface, or the signed height
                // is under the radius.
                return (startOutside ^ centreOutside) || signedHeight < radius;
            }
            case 9:
                return sphereCanReach(itemIndex[item], ball);
            case 10:
                return claimRing(itemIndex[item], ball);
            case 11:
                return false;
        }
        // Note that the item itself is passed here, not its itemIndex operand.
        return isTouchable(item);
    }

  private static void drawItem(int item, Graphics g) {
    switch (itemType[item]) {
    case 0:
      int ball = itemIndex[item];
      int centre = project(sphereCentre[ballSphere[ball]], scratch1);
      // Perspective scale: the current cameraFocus entry divided by the projected depth.
      int scale = Engine.divide(cameraFocus[currentCamera], vertexZ[centre]);
      int radius = Engine.multiply(sphereRadius[ballSphere[ball]], scale);
      // Projected centre minus projected radius gives the top-left of the circle's box. The >> 12
      // converts to pixels, and size is the diameter.
      int left = (vertexX[centre] - radius) >> 12, top = (vertexY[centre] - radius) >> 12, size = (radius << 1) >> 12;
      g.setColor(0x002222);
      g.fillArc(left, top, size, size, 0, 360);
      g.setColor(0x90FF00);
      g.drawArc(left, top, size, size, 0, 360);
      int facing = addVertex(sphereCentre[ballSphere[ball]], scaledCopy(ballOrientation[ball], sphereRadius[ballSphere[ball]], scratch1), scratch1);
      g.setColor(0x55FFFF);
      drawLine(g, sphereCentre[ballSphere[ball]], facing);
      break;
    case 1:
      int face = itemIndex[item];
      drawLine(g, faceCornerA[face], faceOrigin[face]);
      drawLine(g, faceOrigin[face], faceCornerB[face]);
      drawLine(g, faceCornerB[face], faceCornerOpposite[face]);
      drawLine(g, faceCornerOpposite[face], faceCornerA[face]);
      break;
    case 2:
      int head = itemIndex[item];
      drawLine(g, headStart[head], headEnd[head]);
      break;
    case 3:
      int point = itemIndex[item];
      drawLine(g, pointPosition[point], pointPosition[point]);
      break;
    case 5:
      int disc = itemIndex[item];
      drawDisc(disc, g);
      break;
    case 4:
      int cylinder = itemIndex[item];
      int cylinderSpoke = newVertex(ONE, 0, 0), cylinderPrevious = newVertex(0, 0, 0), cylinderCurrent = newVertex(0, 0, 0);
      // The start radius is (ONE,0,0) with its part along the cylinder axis removed, normalised,
      // then scaled by cylinderRadius. A unit axis parallel to x leaves a zero vector here.
      scaledCopy(normalize(differenceVertex(cylinderSpoke, scaledCopy(cylinderAxis[cylinder], dotProduct(cylinderSpoke, cylinderAxis[cylinder]), scratch1), scratch1), scratch1), cylinderRadius[cylinder], cylinderSpoke);
      addVertex(cylinderBase[cylinder], cylinderSpoke, cylinderPrevious);
      // full turn split into 8 steps
      int cylinderStep = Engine.divide(TWO_PI, 8 << 12);
      for (int i = 0; i < 8; i++) {
        rotateVertex(cylinderSpoke, cylinderAxis[cylinder], cylinderStep, cylinderSpoke);
        addVertex(cylinderBase[cylinder], cylinderSpoke, cylinderCurrent);
        drawLine(g, cylinderPrevious, cylinderCurrent);
        // The two endpoints use different scratch vertices because both arguments are built before
        // drawLine runs. Sharing scratch1 would draw a point to itself.
        drawLine(g, addVertex(cylinderPrevious, scaledCopy(cylinderAxis[cylinder], cylinderLength[cylinder], scratch1), scratch1), addVertex(cylinderCurrent, scaledCopy(cylinderAxis[cylinder], cylinderLength[cylinder], scratch2), scratch2));
        drawLine(g, cylinderCurrent, addVertex(cylinderCurrent, scaledCopy(cylinderAxis[cylinder], cylinderLength[cylinder], scratch1), scratch1));
        // The end of this segment becomes the start of the next.
        setVertex(cylinderPrevious, vertexX[cylinderCurrent], vertexY[cylinderCurrent], vertexZ[cylinderCurrent]);
      }
      // The temporary vertices go back to pool 14 on every draw; otherwise the 600-slot vertex
      // pool fills up over frames.
      if (cylinderSpoke != Integer.MIN_VALUE) inUse[14][cylinderSpoke] = false;
      if (cylinderPrevious != Integer.MIN_VALUE) inUse[14][cylinderPrevious] = false;
      if (cylinderCurrent != Integer.MIN_VALUE) inUse[14][cylinderCurrent] = false;
      break;
    case 6:
      int root = itemIndex[item];
      int rootSpoke = newVertex(ONE, 0, 0), rootPrevious = newVertex(0, 0, 0), rootCurrent = newVertex(0, 0, 0);
      scaledCopy(normalize(differenceVertex(rootSpoke, scaledCopy(cylinderAxis[rootCylinder[root]], dotProduct(rootSpoke, cylinderAxis[rootCylinder[root]]), scratch1), scratch1), scratch1), cylinderRadius[rootCylinder[root]], rootSpoke);
      addVertex(cylinderBase[rootCylinder[root]], rootSpoke, rootPrevious);
      // arc from rootStartAngle to rootEndAngle split into 8 steps, wrapped into one turn
      int rootStep = rootEndAngle[root] - rootStartAngle[root];
      // When the arc wraps (end before start), a full turn is added so the span stays positive
      // before it is split into 8 reversed steps. For example, start 1.5*PI and end 0.5*PI give a
      // span of PI and steps of -PI/8.
      if (rootStep < 0) rootStep += TWO_PI;
      rootStep = -Engine.divide(rootStep, 8 << 12);
      for (int i = 0; i < 8; i++) {
        rotateVertex(rootSpoke, cylinderAxis[rootCylinder[root]], rootStep, rootSpoke);
        addVertex(cylinderBase[rootCylinder[root]], rootSpoke, rootCurrent);
        drawLine(g, rootPrevious, rootCurrent);
        drawLine(g, addVertex(rootPrevious, scaledCopy(cylinderAxis[rootCylinder[root]], cylinderLength[rootCylinder[root]], scratch1), scratch1), addVertex(rootCurrent, scaledCopy(cylinderAxis[rootCylinder[root]], cylinderLength[rootCylinder[root]], scratch2), scratch2));
        drawLine(g, rootCurrent, addVertex(rootCurrent, scaledCopy(cylinderAxis[rootCylinder[root]], cylinderLength[rootCylinder[root]], scratch1), scratch1));
        setVertex(rootPrevious, vertexX[rootCurrent], vertexY[rootCurrent], vertexZ[rootCurrent]);
      }
      if (rootSpoke != Integer.MIN_VALUE) inUse[14][rootSpoke] = false;
      if (rootPrevious != Integer.MIN_VALUE) inUse[14][rootPrevious] = false;
      if (rootCurrent != Integer.MIN_VALUE) inUse[14][rootCurrent] = false;
      break;
    case 7:
      int tail = itemIndex[item];
      drawCircleArc(g, discCentre[tailDisc[tail]], discAxis[tailDisc[tail]], discRadius[tailDisc[tail]], tailStartAngle[tail], tailEndAngle[tail], 8);
      break;
    case 8:
      int cone = itemIndex[item];
      int coneSpoke = newVertex(ONE, 0, 0), basePrevious = newVertex(0, 0, 0), baseCurrent = newVertex(0, 0, 0), farPrevious = newVertex(0, 0, 0), farCurrent = newVertex(0, 0, 0), farCentre = newVertex(0, 0, 0);
      // The far ring centre is coneBase moved along the axis by coneLength. farCentre is both an input and the
      // output of the add.
      addVertex(coneBase[cone], scaledCopy(coneAxis[cone], coneLength[cone], farCentre), farCentre);
      normalize(differenceVertex(coneSpoke, scaledCopy(coneAxis[cone], dotProduct(coneSpoke, coneAxis[cone]), scratch1), scratch1), coneSpoke);
      addVertex(coneBase[cone], scaledCopy(coneSpoke, coneBaseRadius[cone], scratch1), basePrevious);
      addVertex(farCentre, scaledCopy(coneSpoke, coneFarRadius[cone], scratch1), farPrevious);
      int coneStep = Engine.divide(TWO_PI, 8 << 12);
      for (int i = 0; i < 8; i++) {
        rotateVertex(coneSpoke, coneAxis[cone], coneStep, coneSpoke);
        addVertex(coneBase[cone], scaledCopy(coneSpoke, coneBaseRadius[cone], scratch1), baseCurrent);
        addVertex(farCentre, scaledCopy(coneSpoke, coneFarRadius[cone], scratch1), farCurrent);
        drawLine(g, basePrevious, baseCurrent);
        drawLine(g, farPrevious, farCurrent);
        drawLine(g, baseCurrent, farCurrent);
        setVertex(basePrevious, vertexX[baseCurrent], vertexY[baseCurrent], vertexZ[baseCurrent]);
        setVertex(farPrevious, vertexX[farCurrent], vertexY[farCurrent], vertexZ[farCurrent]);
      }
      if (farCentre != Integer.MIN_VALUE) inUse[14][farCentre] = false;
      if (coneSpoke != Integer.MIN_VALUE) inUse[14][coneSpoke] = false;
      if (basePrevious != Integer.MIN_VALUE) inUse[14][basePrevious] = false;
      if (baseCurrent != Integer.MIN_VALUE) inUse[14][baseCurrent] = false;
      if (farPrevious != Integer.MIN_VALUE) inUse[14][farPrevious] = false;
      if (farCurrent != Integer.MIN_VALUE) inUse[14][farCurrent] = false;
      break;
    case 9:
      int sphere = itemIndex[item];
      int sphereOnScreen = project(sphereCentre[sphere], scratch1);
      int sphereScale = Engine.divide(cameraFocus[currentCamera], vertexZ[sphereOnScreen]);
      int sphereSpan = Engine.multiply(sphereRadius[sphere], sphereScale);
      int sphereLeft = (vertexX[sphereOnScreen] - sphereSpan) >> 12, sphereTop = (vertexY[sphereOnScreen] - sphereSpan) >> 12, sphereSize = (sphereSpan << 1) >> 12;
      g.drawArc(sphereLeft, sphereTop, sphereSize, sphereSize, 0, 360);
      break;
    case 10:
      drawDisc(ringDisc[itemIndex[item]], g);
      break;
    // Type 11 draws nothing.
    case 11:
      break;
    }
  }

  private static final boolean isTouchable(int item) {
    // Touchable only when loaded (0x100) and either 0x8 is clear or 0x10 overrides it.
    if (((itemFlags[item] & 0x100) != 0) && (((itemFlags[item] & 0x8) == 0) || ((itemFlags[item] & 0x10) != 0))) return true;
    return false;
  }

  private static int newBall(int position, int velocity, int orientation, int spin, int radius, int unused) {
    // Takes the first free ball slot and the first free sphere slot, and throws if either pool is
    // full. The four vertices are copied by coordinates, so the caller keeps its own.
    for (int ball = 0; ball < 10; ball++) if (!inUse[0][ball]) {
      for (int sphere = 0; sphere < 15; sphere++) if (!inUse[9][sphere]) {
        sphereItem[sphere] = newItem(9, sphere);
        sphereCentre[sphere] = newVertex(0, 0, 0);
        sphereRadius[sphere] = 0;
        inUse[9][sphere] = true;
        ballSphere[ball] = sphere;
        ballStart[ball] = newVertex(0, 0, 0);
        // Type 0 makes drawItem draw this ball as a circle, and itemIndex holds the ball slot.
        itemType[sphereItem[sphere]] = 0;
        itemIndex[sphereItem[sphere]] = ball;
        setVertex(sphereCentre[sphere], vertexX[position], vertexY[position], vertexZ[position]);
        ballVelocity[ball] = newVertex(vertexX[velocity], vertexY[velocity], vertexZ[velocity]);
        ballOrientation[ball] = newVertex(vertexX[orientation], vertexY[orientation], vertexZ[orientation]);
        ballSpin[ball] = newVertex(vertexX[spin], vertexY[spin], vertexZ[spin]);
        sphereRadius[sphere] = radius;
        // Clears the low three flag bits (the surface) of the new sphere's item.
        itemFlags[sphereItem[sphere]] &= ~7;
        inUse[0][ball] = true;
        return ball;
      }
      throw new RuntimeException();
    }
    throw new RuntimeException();
  }


  private static void freeBall(int ball) {
    int v;
    // Releasing MIN_VALUE or a free slot does nothing, so a double release is harmless.
    if (ball == Integer.MIN_VALUE || !inUse[0][ball]) return;
    freeSphere(ballSphere[ball]);
    if ((v = ballStart[ball]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = ballVelocity[ball]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = ballOrientation[ball]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = ballSpin[ball]) != Integer.MIN_VALUE) inUse[14][v] = false;
    inUse[0][ball] = false;
  }

  private static void resetBall(int ball) {
    int v = sphereCentre[ballSphere[ball]];
    vertexX[v] = 0;
    vertexY[v] = 0;
    vertexZ[v] = 0;
    int velocity = ballVelocity[ball];
    vertexX[velocity] = 0;
    vertexY[velocity] = 0;
    vertexZ[velocity] = 0;
    // Orientation resets to unitZ, which is (0, 0, ONE); position, ballVelocity and
    // ballSpin go to zero.
    setVertex(ballOrientation[ball], vertexX[unitZ], vertexY[unitZ], vertexZ[unitZ]);
    vertexX[v = ballSpin[ball]] = 0;
    vertexY[v] = 0;
    vertexZ[v] = 0;
  }

  private static final void updateBallAngle(int ball) {
    int y = vertexY[ballOrientation[ball]];
    int z = vertexZ[ballOrientation[ball]];
    int length = Engine.sqrt(Engine.multiply(y, y) + Engine.multiply(z, z));
    // With no y-z component no angle is formed, and ballAngle keeps its old value.
    if (length > 0) {
      int sine = Engine.divide(vertexY[ballOrientation[ball]], length);
      ballAngle[ball] = HALF_PI - arcsin(sine);
      // The sign follows z, so directions mirrored in z get opposite angles.
      if (vertexZ[ballOrientation[ball]] > 0) ballAngle[ball] = -ballAngle[ball];
    }
  }

  private static int allocFace(InputStream d) throws IOException {
    for (int face = 0; face < 45; face++) {
      if (!inUse[1][face]) {
        faceItem[face] = newItem(1, face);
        itemCode[faceItem[face]] = d.read();
        int info = d.read();
        // Bit 0x100 marks an item as loaded, and isTouchable requires it. The & 0xFF keeps only
        // the stream byte, so end of stream (-1) becomes 0xFF.
        itemFlags[faceItem[face]] = (info & 0xFF) | 0x100;
        // Java evaluates arguments left to right, so each corner is read from the stream as x, y,
        // z.
        faceCornerA[face] = newVertex(readInt(d), readInt(d), readInt(d));
        faceOrigin[face] = newVertex(readInt(d), readInt(d), readInt(d));
        faceCornerB[face] = newVertex(readInt(d), readInt(d), readInt(d));
        int sideB = differenceVertex(faceCornerB[face], faceOrigin[face], scratch1);
        int cornerA = faceCornerA[face];
        // The fourth corner completes the parallelogram: faceCornerA plus (faceCornerB minus
        // faceOrigin).
        faceCornerOpposite[face] = newVertex(vertexX[sideB] + vertexX[cornerA], vertexY[sideB] + vertexY[cornerA], vertexZ[sideB] + vertexZ[cornerA]);
        differenceVertex(faceCornerA[face], faceOrigin[face], scratch1);
        differenceVertex(faceCornerB[face], faceOrigin[face], scratch2);
        int lengthA = vertexLength(scratch1);
        int lengthB = vertexLength(scratch2);
        int cross = crossVertexOf(scratch1, scratch2, scratch1);
        int lengths = Engine.multiply(lengthA, lengthB);
        // The cross product is divided by the product of the two side lengths measured from faceOrigin.
        faceNormal[face] = newVertex(
          Engine.divide(vertexX[cross], lengths),
          Engine.divide(vertexY[cross], lengths),
          Engine.divide(vertexZ[cross], lengths)
        );
        inUse[1][face] = true;
        return face;
      }
    }
    throw new RuntimeException();
  }


  private static void freeFace(int face) {
    int v;
    // Frees the face's item from pool 12 and its five vertices from pool 14. A free or MIN_VALUE
    // slot is ignored.
    if (face == Integer.MIN_VALUE || !inUse[1][face]) return;
    if ((v = faceItem[face]) != Integer.MIN_VALUE) inUse[12][v] = false;
    if ((v = faceCornerA[face]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = faceOrigin[face]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = faceCornerB[face]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = faceCornerOpposite[face]) != Integer.MIN_VALUE) inUse[14][v] = false;
    if ((v = faceNormal[face]) != Integer.MIN_VALUE) inUse[14][v] = false;
    faceRings[face] = null;
    inUse[1][face] = false;
  }

  private static final void linkRings(int face, int rings[]) {
    // Element 0 holds the used length plus 2, and entries start at index 2.
    int k = rings == null ? 0 : rings[0] - 2;
    faceRings[face] = newList(k, 1);
    for (int i = 0; i < k; i++) {
      if (i + 2 >= rings[0]) throw new RuntimeException();
      int ring = rings[i + 2];
      int tilt = dotProduct(discAxis[ringDisc[ring]], faceNormal[face]);
      tilt = ONE - Engine.multiply(tilt, tilt);
      int offset = differenceVertex(discCentre[ringDisc[ring]], faceOrigin[face], scratch1);
      int distance = dotProduct(offset, faceNormal[face]);
      // Keep only rings whose axis is nearly parallel to the face normal (1 minus the squared dot
      // below 16) and whose centre lies within 409 of the plane.
      if (!(tilt < 16 && (distance < 0 ? -distance : distance) < 409)) continue;
      offset = differenceVertex(offset, scaledCopy(faceNormal[face], distance, scratch2), scratch1);
      int sideA = differenceVertex(faceCornerA[face], faceOrigin[face], scratch2);
      int sideB = differenceVertex(faceCornerB[face], faceOrigin[face], scratch3);
      int lengthA = vertexLength(sideA);
      int lengthB = vertexLength(sideB);
      sideA = dividedCopy(sideA, lengthA, scratch2);
      sideB = dividedCopy(sideB, lengthB, scratch3);
      int alongA = dotProduct(offset, sideA);
      int alongB = dotProduct(offset, sideB);
      // Along both sides, the projected centre must lie past faceOrigin and no farther than that
      // side's length, i.e. inside the parallelogram.
      if (!(alongA > 0 && alongA <= lengthA && alongB > 0 && alongB <= lengthB)) continue;
      faceRings[face] = append(faceRings[face], ring);
      // Accepted rings are changed in place: the axis is set to the face normal and the centre is
      // moved along the normal by the plane distance.
      setVertex(
        discAxis[ringDisc[ring]],
        vertexX[faceNormal[face]],
        vertexY[faceNormal[face]],
        vertexZ[faceNormal[face]]
      );
      differenceVertex(
        discCentre[ringDisc[ring]],
        scaledCopy(faceNormal[face], distance, scratch1),
        discCentre[ringDisc[ring]]
      );
    }
    faceRings[face] = trimList(faceRings[face]);
    // An empty list is stored as null, which faceNormalAt uses to skip the link checks.
    if ((faceRings[face] == null ? 0 : faceRings[face][0] - 2) == 0) faceRings[face] = null;
  }

  private static final boolean isInRing(int ring, int point) {
    // The test is strict: a point at exactly discRadius does not count.
    if (vertexLength(differenceVertex(point, discCentre[ringDisc[ring]], scratch1)) < discRadius[ringDisc[ring]]) return true;
    return false;
  }

  private static final int faceNormalAt(int face, int ball, boolean alt, int target) {
    int d1 = dotProduct(differenceVertex(sphereCentre[ballSphere[ball]], faceOrigin[face], scratch1), faceNormal[face]);
    int d2 = dotProduct(differenceVertex(ballStart[ball], faceOrigin[face], scratch1), faceNormal[face]);
    int r = sphereRadius[ballSphere[ball]];
    if (faceRings[face] != null) {
      int rs = r;
      // rs is the radius signed toward the start's side of the plane.
      if (d2 < 0) rs = -r;
      int dd;
      int hit;
      // dd is assigned only when the radius test fails, and that is the only case in which the
      // else branch reads it. A move of 4 or less along the normal skips the division.
      if (d2 <= r && d2 >= -r || ((dd = d2 - d1) < 0 ? -dd : dd) <= 4) {
        hit = ballStart[ball];
      } else {
        // point along the ball's movement where it touches the face plane
        int dir = differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch1);
        // Fraction of the start-to-ball move at which the plane distance falls from d2 to rs.
        // For example, d2 = 10, d1 = -6, rs = 4 gives 6/16 = 0.375.
        int step = scaledCopy(dir, Engine.divide(d2 - rs, dd), scratch1);
        hit = addVertex(ballStart[ball], step, scratch1);
      }
      int contact = subtractVertex(hit, scaledCopy(faceNormal[face], rs, scratch2));
      try {
        int n = faceRings[face] == null ? 0 : faceRings[face][0] - 2;
        for (int i = 0; i < n; i++) {
          int[] links = faceRings[face];
          if (i + 2 >= links[0]) throw new RuntimeException();
          int link = links[i + 2];
          if (isInRing(link, contact)) return ringNormal(link, ball, alt, target);
        }
      } finally {
        if (contact != Integer.MIN_VALUE) inUse[14][contact] = false;
      }
    }
    // The returned normal points to the side the start is on. At d2 == 0 the normal is reversed
    // through MINUS_ONE.
    if (d2 > 0) {
      int nv = faceNormal[face];
      return setVertex(target, vertexX[nv], vertexY[nv], vertexZ[nv]);
    }
    return scaledCopy(faceNormal[face], MINUS_ONE, target);
  }


   /**
    * Record layout: header byte, flags byte, then two vertices of three ints each. Takes the
    * lowest free head slot, or throws when all 75 are in use.
    */
   private static int allocHead(InputStream f) throws IOException {
      int header = f.read(), info = f.read();
      int ax = readInt(f), ay = readInt(f), az = readInt(f);
      int bx = readInt(f), by = readInt(f), bz = readInt(f);

      for (int i = 0; i < 75; i++) {
         if (!inUse[2][i]) {
            headItem[i] = newItem(2, i);
            itemCode[headItem[i]] = header;
            headStart[i] = newVertex(ax, ay, az);
            headEnd[i] = newVertex(bx, by, bz);
            inUse[2][i] = true;
            // & binds tighter than |, so this keeps the low byte of the stream flags and always
            // sets bit 8. A -1 from end of stream becomes 255.
            itemFlags[headItem[i]] = info & 255 | 256;
            return i;
         }
      }
      throw new RuntimeException();
   }


   /**
    * Integer.MIN_VALUE is the "no slot" value. Freeing an empty or already free head does nothing,
    * so a double release is harmless. The owned item and vertex slots are released before the
    * head's own flag.
    */
   private static void freeHead(int head) {
      if (head == Integer.MIN_VALUE || !inUse[2][head]) {
         return;
      }

      int v;
      if ((v = headItem[head]) != Integer.MIN_VALUE) {
         inUse[12][v] = false;
      }
      if ((v = headStart[head]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      if ((v = headEnd[head]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      inUse[2][head] = false;
   }


   private static int allocCylinder(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!inUse[4][i]) {
            cylinderItem[i] = newItem(4, i);
            itemCode[cylinderItem[i]] = f.read();
            itemFlags[cylinderItem[i]] = f.read() & 255 | 256;
            cylinderBase[i] = newVertex(readInt(f), readInt(f), readInt(f));
            cylinderAxis[i] = newVertex(readInt(f), readInt(f), readInt(f));
            cylinderLength[i] = readInt(f);
            cylinderRadius[i] = readInt(f);
            inUse[4][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeCylinder(int cylinder) {
      int v;
      if (cylinder == Integer.MIN_VALUE || !inUse[4][cylinder]) {
         return;
      }

      if ((v = cylinderItem[cylinder]) != Integer.MIN_VALUE) {
         inUse[12][v] = false;
      }
      if ((v = cylinderBase[cylinder]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      if ((v = cylinderAxis[cylinder]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      inUse[4][cylinder] = false;
   }


   /**
    * Tests the segment from sphereCentre[ballSphere[ball]] to ballStart[ball] against the cylinder.
    * scratch1, scratch2 and scratch3 are shared scratch, so no two of these queries can overlap.
    */
   private final static boolean cylinderCanReach(int cylinder, int ball) {
      if (!isTouchable(cylinderItem[cylinder])) {
         return false;
      }

      int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], cylinderBase[cylinder], scratch1), centreAlong = dotProduct(centreOffset, cylinderAxis[cylinder]), startOffset = differenceVertex(ballStart[ball], cylinderBase[cylinder], scratch2), startAlong = dotProduct(startOffset, cylinderAxis[cylinder]);
      // Both ends lie above cylinderLength, or both lie below 0, along the cylinderAxis axis, so the segment
      // stays out of the cylinder's span.
      if ((startAlong > cylinderLength[cylinder] && centreAlong > cylinderLength[cylinder]) || (startAlong < 0 && centreAlong < 0)) {
         return false;
      }

      // Each result overwrites the scratch slot it was built from, so centreOffset and startOffset must be used
      // before their slots are reused.
      int centreRadial = vertexLength(differenceVertex(centreOffset, scaledCopy(cylinderAxis[cylinder], centreAlong, scratch3), scratch1)), startRadial = vertexLength(differenceVertex(startOffset, scaledCopy(cylinderAxis[cylinder], startAlong, scratch3), scratch2));
      int diff = cylinderRadius[cylinder] - centreRadial, diff2 = diff < 0 ? -diff : diff;
      // The cylinder counts as reached when the first end lies within the ball radius of cylinderRadius, or
      // when the two ends sit on opposite sides of cylinderRadius.
      return diff2 < sphereRadius[ballSphere[ball]] || (centreRadial < cylinderRadius[cylinder] && startRadial > cylinderRadius[cylinder]) || (centreRadial > cylinderRadius[cylinder] && startRadial < cylinderRadius[cylinder]);
   }


   private final static int cylinderNormal(int cylinder, int ball, int target) {
      int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], cylinderBase[cylinder], scratch1), centreAlong = dotProduct(centreOffset, cylinderAxis[cylinder]), centreRadial = differenceVertex(centreOffset, scaledCopy(cylinderAxis[cylinder], centreAlong, scratch3), scratch1), startOffset = differenceVertex(ballStart[ball], cylinderBase[cylinder], scratch2), startAlong = dotProduct(startOffset, cylinderAxis[cylinder]), startRadial = differenceVertex(startOffset, scaledCopy(cylinderAxis[cylinder], startAlong, scratch3), scratch2);
      int startDistance = vertexLength(startRadial);
      // Inside cylinderRadius the pose uses centreRadial with a negated length. Otherwise it uses startRadial at its own
      // length.
      return startDistance < cylinderRadius[cylinder] ? dividedCopy(centreRadial, -vertexLength(centreRadial), target) : dividedCopy(startRadial, startDistance, target);
   }


   private static int allocDisc(InputStream f) throws IOException {
      for (int i = 0; i < 20; i++) {
         if (!inUse[5][i]) {
            discItem[i] = newItem(5, i);
            itemCode[discItem[i]] = f.read();
            itemFlags[discItem[i]] = f.read() & 255 | 256;
            discCentre[i] = newVertex(readInt(f), readInt(f), readInt(f));
            discAxis[i] = newVertex(readInt(f), readInt(f), readInt(f));
            discRadius[i] = readInt(f);
            inUse[5][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeDisc(int disc) {
      if (disc == Integer.MIN_VALUE || !inUse[5][disc]) {
         return;
      }

      int v;
      if ((v = discItem[disc]) != Integer.MIN_VALUE) {
         inUse[12][v] = false;
      }
      if ((v = discCentre[disc]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      if ((v = discAxis[disc]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      inUse[5][disc] = false;
   }


   /**
    * Like cylinderCanReach, but against the disc circle of radius discRadius around the discAxis axis.
    */
   private final static boolean discCanReach(int disc, int ball) {
      if (!isTouchable(discItem[disc])) {
         return false;
      }

      int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], discCentre[disc], scratch1), centreHeight = dotProduct(centreOffset, discAxis[disc]), startOffset = differenceVertex(ballStart[ball], discCentre[disc], scratch2), startHeight = dotProduct(startOffset, discAxis[disc]);
      int radius = sphereRadius[ballSphere[ball]];
      // Both ends are more than one ball radius to the same side of the disc plane.
      if ((centreHeight > radius && startHeight > radius) || (centreHeight < -radius && startHeight < -radius)) {
         return false;
      }

      int centreDistance = vertexLength(differenceVertex(centreOffset, scaledCopy(discAxis[disc], centreHeight, scratch3), scratch3));

      // A zero radial distance would be a divisor in the Engine.divide just below.
      if (centreDistance == 0) {
         return false;
      }

      int rimScale = Engine.divide(discRadius[disc], centreDistance),
         rimDistance = vertexLength(differenceVertex(centreOffset, scaledCopy(scratch3, rimScale, scratch3), scratch3));

      if (rimDistance < radius) {
         return true;
      }

      int startDistance = vertexLength(differenceVertex(startOffset, scaledCopy(discAxis[disc], startHeight, scratch3), scratch3)),
         centreGap = discRadius[disc] - centreDistance,
         startGap = discRadius[disc] - startDistance;

      // A negative product means centreGap and startGap have opposite signs. One end is inside discRadius and
      // the other outside.
      if (Engine.multiply(centreGap, startGap) < 0) {
         // The swept point crosses the disc's circle between the two positions.
         int fraction = Engine.divide(startGap, centreGap - startGap),
            path = differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch3),
            partPath = differenceVertex(addVertex(ballStart[ball], scaledCopy(path, fraction, scratch1), scratch1), ballStart[ball], scratch1),
            projection = scaledCopy(partPath, dotProduct(partPath, path), scratch2),
            partLengthSquared = dotProduct(partPath, partPath);

         // A zero-length partPath leaves nothing to project onto.
         if (partLengthSquared == 0) {
            return false;
         }

         dividedCopy(projection, partLengthSquared, projection);
         differenceVertex(projection, partPath, projection);
         int distance = vertexLength(projection);
         int depth;

         if (distance < radius && (depth = Engine.sqrt(Engine.multiply(radius, radius) - Engine.multiply(distance, distance))) > 0 && depth < ONE) {
            return true;
         }
      }

      // Opposite signs mean the ends lie on opposite sides of the disc plane. crossingGap interpolates the
      // radial gap at the crossing.
      if (Engine.multiply(centreHeight, startHeight) < 0) {
         int crossingGap;
         if (centreGap > startGap) {
            int ratio = Engine.divide(startHeight, startHeight - centreHeight);
            crossingGap = startGap + Engine.multiply(centreGap - startGap, ratio < 0 ? -ratio : ratio);
         } else {
            int ratio = Engine.divide(centreHeight, startHeight - centreHeight);
            crossingGap = centreGap + Engine.multiply(startGap - centreGap, ratio < 0 ? -ratio : ratio);
         }

         if ((crossingGap < 0 ? -crossingGap : crossingGap) < radius) {
            return true;
         }
      }

      return false;
   }


   private final static int discNormal(int disc, int ball, boolean alt, int target) {
      int centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], discCentre[disc], scratch1), centreHeight = dotProduct(centreOffset, discAxis[disc]), startOffset = differenceVertex(ballStart[ball], discCentre[disc], scratch2), startHeight = dotProduct(startOffset, discAxis[disc]),
         centreRadial = differenceVertex(centreOffset, scaledCopy(discAxis[disc], centreHeight, scratch3), scratch3),
         centreScale = Engine.divide(discRadius[disc], vertexLength(centreRadial)),
         startRadial = differenceVertex(startOffset, scaledCopy(discAxis[disc], startHeight, scratch4), scratch4),
         startScale = Engine.divide(discRadius[disc], vertexLength(startRadial)),
         ratio = Engine.divide(centreScale, startScale);

      return alt ^ (startScale > ONE && centreScale > ONE && ratio < ONE && (startScale >= ONE || centreScale >= ONE)) ? normalize(differenceVertex(centreOffset, scaledCopy(centreRadial, centreScale, scratch3), scratch1), target) : normalize(differenceVertex(startOffset, scaledCopy(startRadial, startScale, scratch4), scratch2), target);
   }


   private final static void drawDisc(int disc, Graphics g) {
      // A start of 0 with a sweep of 360 << 12 (1474560) draws the whole circle.
      drawCircleArc(g, discCentre[disc], discAxis[disc], discRadius[disc], 0, 360 << 12, 8);
   }


   /**
    * A root wraps a cylinder. The cylinder record is read first, then the root's vertex and two ints. Only
    * one root can exist; a second call throws before reading anything.
    */
   private static int allocRoot(InputStream f) throws IOException {
      for (int i = 0; i < 1; i++) {
         if (!inUse[6][0]) {
            int cylinder = rootCylinder[0] = allocCylinder(f);
            // itemType and itemIndex map the cylinder's item back to its owner: group 6, slot 0.
            itemType[cylinderItem[cylinder]] = 6;
            itemIndex[cylinderItem[cylinder]] = 0;
            rootReference[0] = newVertex(readInt(f), readInt(f), readInt(f));
            rootStartAngle[0] = readInt(f);
            rootEndAngle[0] = readInt(f);
            rootSide[0] = crossProduct(cylinderAxis[cylinder], rootReference[0]);
            // The sign of this offset is flipped when the arm value lies below halfCircle. rootEndLimit is
            // built the same way.
            rootStartLimit[0] = ONE + Engine.cos(Engine.divide(rootStartAngle[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(rootStartAngle[0], TWO_PI)) > 0) {
               rootStartLimit[0] = -rootStartLimit[0];
            }
            rootEndLimit[0] = ONE + Engine.cos(Engine.divide(rootEndAngle[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(rootEndAngle[0], TWO_PI)) > 0) {
               rootEndLimit[0] = -rootEndLimit[0];
            }
            inUse[6][0] = true;
            return 0;
         }
      }
      throw new RuntimeException();
   }


   /**
    * Same as allocRoot, but wraps a disc and is tagged as group 7.
    */
   private static int allocTail(InputStream f) throws IOException {
      for (int i = 0; i < 1; i++) {
         if (!inUse[7][0]) {
            int disc = tailDisc[0] = allocDisc(f);
            itemType[discItem[disc]] = 7;
            itemIndex[discItem[disc]] = 0;
            tailReference[0] = newVertex(readInt(f), readInt(f), readInt(f));
            tailStartAngle[0] = readInt(f);
            tailEndAngle[0] = readInt(f);
            tailSide[0] = crossProduct(discAxis[disc], tailReference[0]);
            tailStartLimit[0] = ONE + Engine.cos(Engine.divide(tailStartAngle[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(tailStartAngle[0], TWO_PI)) > 0) {
               tailStartLimit[0] = -tailStartLimit[0];
            }
            tailEndLimit[0] = ONE + Engine.cos(Engine.divide(tailEndAngle[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(tailEndAngle[0], TWO_PI)) > 0) {
               tailEndLimit[0] = -tailEndLimit[0];
            }
            inUse[7][0] = true;
            return 0;
         }
      }
      throw new RuntimeException();
   }


   private static int allocCone(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!inUse[8][i]) {
            coneItem[i] = newItem(8, i);
            itemCode[coneItem[i]] = f.read();
            itemFlags[coneItem[i]] = f.read() & 255 | 256;
            coneBase[i] = newVertex(readInt(f), readInt(f), readInt(f));
            coneAxis[i] = newVertex(readInt(f), readInt(f), readInt(f));
            coneLength[i] = readInt(f);
            coneFarRadius[i] = readInt(f);
            coneBaseRadius[i] = readInt(f);
            // coneFarRadius must be nonzero, and coneBaseRadius / coneFarRadius must not equal ONE, or a divisor here
            // is zero.
            int reach = Engine.divide(coneLength[i], ONE - Engine.divide(coneBaseRadius[i], coneFarRadius[i])),
               length = Engine.sqrt(Engine.multiply(reach, reach) + Engine.multiply(coneFarRadius[i], coneFarRadius[i]));
            // coneAxial and coneRadial are (reach, coneFarRadius) scaled to unit length. For example, reach 3
            // and coneFarRadius 4 give length 5, so the pair becomes 3/5 and 4/5.
            coneAxial[i] = Engine.divide(reach, length);
            coneRadial[i] = Engine.divide(coneFarRadius[i], length);
            coneFarLimit[i] = reach;
            // The span from coneNearLimit to coneFarLimit always equals coneLength.
            coneNearLimit[i] = reach - coneLength[i];
            coneApex[i] = subtractVertex(coneBase[i], scaledCopy(coneAxis[i], coneNearLimit[i], scratch1));
            inUse[8][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static int allocSphere(InputStream f) throws IOException {
      for (int i = 0; i < 15; i++) {
         if (!inUse[9][i]) {
            sphereItem[i] = newItem(9, i);
            itemCode[sphereItem[i]] = f.read();
            itemFlags[sphereItem[i]] = f.read() & 255 | 256;
            sphereCentre[i] = newVertex(readInt(f), readInt(f), readInt(f));
            sphereRadius[i] = readInt(f);
            inUse[9][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeSphere(int sphere) {
      if (sphere == Integer.MIN_VALUE || !inUse[9][sphere]) {
         return;
      }

      int v;
      if ((v = sphereItem[sphere]) != Integer.MIN_VALUE) {
         inUse[12][v] = false;
      }
      if ((v = sphereCentre[sphere]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      inUse[9][sphere] = false;
   }


   private final static boolean sphereCanReach(int sphere, int ball) {
      if (!isTouchable(sphereItem[sphere])) {
         return false;
      }

      int between = differenceVertex(sphereCentre[sphere], sphereCentre[ballSphere[ball]], scratch1);
      if (vertexLength(between) < sphereRadius[ballSphere[ball]] + sphereRadius[sphere]) {
         return true;
      }

      int path = differenceVertex(sphereCentre[ballSphere[ball]], ballStart[ball], scratch1),
         pathLength = vertexLength(path);

      // A segment shorter than 4 is handled by the sphere overlap test alone.
      if (pathLength < 4) {
         return false;
      }

      path = normalize(path, scratch1);

      int startOffset = differenceVertex(sphereCentre[sphere], ballStart[ball], scratch2),
         along = dotProduct(startOffset, path);

      // Only a projection strictly inside the segment counts; the ends were covered above.
      if (along > 0 && along < pathLength) {
         int perpendicular = differenceVertex(startOffset, scaledCopy(path, dotProduct(startOffset, path), scratch1), scratch1),
            distance = vertexLength(perpendicular);

         if (distance < sphereRadius[ballSphere[ball]] + sphereRadius[sphere]) {
            return true;
         }
      }

      return false;
   }


   private final static int sphereNormal(int sphere, int ball, boolean alt, int target) {
      return alt ? normalize(differenceVertex(sphereCentre[ballSphere[ball]], sphereCentre[sphere], scratch1), target) :
         normalize(differenceVertex(ballStart[ball], sphereCentre[sphere], scratch1), target);
   }


   private static int allocRing(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!inUse[10][i]) {
            ringDisc[i] = allocDisc(f);
            itemType[discItem[ringDisc[i]]] = 10;
            // itemIndex stores the ring slot so the item leads back to this ring, not to the
            // disc.
            itemIndex[discItem[ringDisc[i]]] = i;
            // Integer.MIN_VALUE marks a face that is not yet set.
            ringFace[i] = Integer.MIN_VALUE;
            inUse[10][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private final static boolean ringWithin(int ring, int ball, int point) {
      int pointOffset = differenceVertex(point, discCentre[ringDisc[ring]], scratch1),
         pointHeight = dotProduct(pointOffset, discAxis[ringDisc[ring]]),
         centreOffset = differenceVertex(sphereCentre[ballSphere[ball]], discCentre[ringDisc[ring]], scratch1),
         centreHeight = dotProduct(centreOffset, discAxis[ringDisc[ring]]);

      // Zero counts as within, so a point lying on the plane still matches.
      return Engine.multiply(centreHeight, pointHeight) <= 0;
   }


   private final static boolean claimRing(int ring, int ball) {
      // Only the first qualifying ring is recorded. Callers must reset enteredRing to
      // Integer.MIN_VALUE before a new scan. The reach result is returned whether or not a match
      // was recorded.
      if (enteredRing == Integer.MIN_VALUE && ringWithin(ring, ball, ballStart[ball])) {
         enteredRing = ring;
      }

      return discCanReach(ringDisc[ring], ball);
   }


   private final static int ringNormal(int ring, int ball, boolean alt, int target) {
      return discNormal(ringDisc[ring], ball, alt, target);
   }


   /**
    * Record layout: code byte, a component count, then one (group, slot) byte pair per component.
    * An unknown pair throws.
    */
   private static int allocMarker(InputStream f) throws IOException {
      for (int i = 0; i < 12; i++) {
         if (!inUse[11][i]) {
            markerItem[i] = newItem(11, i);
            itemCode[markerItem[i]] = f.read();
            // Flag 8 ends up set only if every component has it. Flag 16 ends up set if any
            // component has it. With zero components, flag 8 stays set and flag 16 stays clear.
            setFlag8(markerItem[i], true);
            setFlag16(markerItem[i], false);
            int componentCount = f.read();
            for (int j = 0; j < componentCount; j++) {
               int item;
               if ((item = findItem(f.read(), f.read())) == Integer.MIN_VALUE) {
                  throw new RuntimeException();
               }
               // A component listed by two markers keeps the later marker.
               itemMarker[item] = i;
               if (((itemFlags[item] & 8) != 0) == false) {
                  setFlag8(markerItem[i], false);
               }
               if (((itemFlags[item] & 16) != 0)) {
                  setFlag16(markerItem[i], true);
               }
            }
            inUse[11][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeCamera(int camera) {
      if (camera == Integer.MIN_VALUE || !inUse[13][camera]) {
         return;
      }

      int v;
      if ((v = cameraHome[camera]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      if ((v = cameraPosition[camera]) != Integer.MIN_VALUE) {
         inUse[14][v] = false;
      }
      inUse[13][camera] = false;
   }


   /**
    * Overwrites the stored coordinates of the link's second vertex in place.
    */
   public final static void setCameraPosition(int camera, int x, int y, int z) {
      int v = cameraPosition[camera];
      vertexX[v] = x;
      vertexY[v] = y;
      vertexZ[v] = z;
   }


	public static final void decodeInto(int[] widths, InputStream is) {
		try {
			currentCamera = Integer.MIN_VALUE;
			currentBall = Integer.MIN_VALUE;
            // Header starts with a two-byte little-endian length that is skipped; e.g. bytes 0x10
            // 0x01 skip 272 bytes.
            new DataInputStream(is).skipBytes(is.read() | is.read() << 8);
            gravity = newVertex(readInt(is), readInt(is), readInt(is));
            lightPoint = newVertex(readInt(is), readInt(is), readInt(is));
            launchPoint = newVertex(readInt(is), readInt(is), readInt(is));
            ballRadius = readInt(is);
            // launchLine is created first so launchWidth takes its length before both vectors are
            // scaled.
            launchWidth = vertexLength(launchLine = newVertex(readInt(is), readInt(is), readInt(is)));
            normalize(launchLine, launchLine);
            normalize(forward = newVertex(readInt(is), readInt(is), readInt(is)), forward);
            int count;
            trayHeads = newList(count = is.read(), 1);
            for(int i = 0; i < count; i++) trayHeads = append(trayHeads, allocHead(is));
            chuteFaces = newList(count = is.read(), 1);
            for(int i = 0; i < count; i++) chuteFaces = append(chuteFaces, faceItem[allocFace(is)]);
            cameraList = newList(count = is.read(), 1);
			// Each record takes the first free of the two slots flagged in inUse[13]; a third
			// record throws. widths must hold at least count values, one per record.
			outer: for(int i = 0; i < count; i++) {
				int width = widths[i];
				for(int camera = 0; camera < 2; camera++) {
					if(!inUse[13][camera]) {
						cameraType[camera] = is.read();
						cameraHome[camera] = newVertex(readInt(is), readInt(is), readInt(is));
						cameraHomeP[camera] = readInt(is);
						cameraHomeQ[camera] = readInt(is);
						cameraHomeR[camera] = readInt(is);
						int half = readInt(is) >> 1;
						// Sine comes from cos(quarterTurn - x), so only Engine.cos is needed; both
						// terms use the same half angle.
						int sinHalf = Engine.cos(Engine.quarterTurn - Engine.divide(half, TWO_PI));
						int cosHalf = Engine.cos(Engine.divide(half, TWO_PI));
		                // width << 12 >> 1 equals width * 2048, e.g. width = 3 gives 6144, scaled by
		                // sin(half)·cos(half), which is half the sine of the full angle.
		                cameraFocus[camera] = Engine.divide(width << 12 >> 1, Engine.divide(sinHalf, cosHalf));
		                cameraPosition[camera] = newVertex(vertexX[cameraHome[camera]], vertexY[cameraHome[camera]], vertexZ[cameraHome[camera]]);
		                int P = cameraHomeP[camera];
		                int Q = cameraHomeQ[camera];
		                int R = cameraHomeR[camera];
		                cameraP[camera] = P;
		                cameraQ[camera] = Q;
		                cameraR[camera] = R;
		                int cosP = Engine.cos(Engine.divide(P, TWO_PI));
		                int sinP = Engine.cos(Engine.quarterTurn - Engine.divide(P, TWO_PI));
		                int cosQ = Engine.cos(Engine.divide(Q, TWO_PI));
		                int sinQ = Engine.cos(Engine.quarterTurn - Engine.divide(Q, TWO_PI));
		                int cosR = Engine.cos(Engine.divide(R, TWO_PI));
		                int sinR = Engine.cos(Engine.quarterTurn - Engine.divide(R, TWO_PI));
		                // rotation matrix built from the three angles
		                int[][] matrix = cameraAxes[camera];
		                // Entries form Rz(R)·Ry(Q)·Rx(P): P turns first and R last, so swapping
		                // any two angles changes the result.
		                matrix[0][0] = Engine.multiply(cosQ, cosR);
		                matrix[0][1] = Engine.multiply(Engine.multiply(sinP, sinQ), cosR) - Engine.multiply(cosP, sinR);
		                matrix[0][2] = Engine.multiply(Engine.multiply(cosP, sinQ), cosR) + Engine.multiply(sinP, sinR);
		                matrix[1][0] = Engine.multiply(cosQ, sinR);
		                matrix[1][1] = Engine.multiply(Engine.multiply(sinP, sinQ), sinR) + Engine.multiply(cosP, cosR);
		                matrix[1][2] = Engine.multiply(Engine.multiply(cosP, sinQ), sinR) - Engine.multiply(sinP, cosR);
		                matrix[2][0] = -sinQ;
		                matrix[2][1] = Engine.multiply(sinP, cosQ);
		                matrix[2][2] = Engine.multiply(cosP, cosQ);
		                // The slot is flagged only after all its fields are filled, so a later
		                // record never reuses it.
		                inUse[13][camera] = true;
		                cameraList = append(cameraList, camera);
		    			continue outer;
		                }
					}
				throw new RuntimeException();
			}
			outlineRows = new int[is.read()][];
			for(int l = outlineRows.length, i = 0; i < l; i++) {
				int[] list = newList(count = is.read(), 1);
				for(int camera = 0; camera < count; camera++)
					list = append(list, newVertex(readInt(is), readInt(is), readInt(is)));
				outlineRows[i] = list;
			}
			// Capacity 200 matches the size of the item tables that laneItemList indexes.
			int[] laneItemList = newList(200, 1);
			occluders = newList(15, 1);
			faceList = newList(count = is.read(), 1);
			shadowFaces = newList(count, 1);
			for(int i = 0; i < count; i++) {
				int face = allocFace(is);
				faceList = append(faceList, face);
				laneItemList = appendLaneItem(laneItemList, faceItem[face]);
				// Bit 5 collects the face's item, while bit 6 collects the face slot itself.
				if((itemFlags[faceItem[face]] & (1 << 5)) != 0) occluders = append(occluders, faceItem[face]);
				if((itemFlags[faceItem[face]] & (1 << 6)) != 0) shadowFaces = append(shadowFaces, face);
			}
			// Trimmed after filling so its length reflects only the flagged faces.
			shadowFaces = trimList(shadowFaces);
			railList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int head = allocHead(is);
				railList = append(railList, head);
				laneItemList = appendLaneItem(laneItemList, headItem[head]);
			}
			pointList = newList(count = is.read(), 1);
			outerDistance: for(int camera = 0; camera < count; camera++) {
				int code = is.read();
				int info = is.read();
				int x = readInt(is);
				int y = readInt(is);
				int z = readInt(is);
				// Claims the first free of the 65 distance slots; when all are taken the loop
				// throws.
				for(int i = 0; i < 65; i++) {
					if(!inUse[3][i]) {
						pointItem[i] = newItem(3, i);
						itemCode[pointItem[i]] = code;
						pointPosition[i] = newVertex(x, y, z);
						inUse[3][i] = true;
						// Only the low byte of info is kept, and bit 8 is always set on these
						// entries.
						itemFlags[pointItem[i]] = info & 0xff | 0x100;
						pointList = append(pointList, i);
						laneItemList = appendLaneItem(laneItemList, pointItem[i]);
						continue outerDistance;
					}
				}
				throw new RuntimeException();
			}
			cylinderList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int cylinder = allocCylinder(is);
				cylinderList = append(cylinderList, cylinder);
				laneItemList = appendLaneItem(laneItemList, cylinderItem[cylinder]);
				if((itemFlags[cylinderItem[cylinder]] & (1 << 5)) != 0) occluders = append(occluders, cylinderItem[cylinder]);
			}
			discList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int disc = allocDisc(is);
				discList = append(discList, disc);
				laneItemList = appendLaneItem(laneItemList, discItem[disc]);
			}
			rootList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				allocRoot(is);
				rootList = append(rootList, 0);
				// rootList stores only zeros; the slot used is taken from rootCylinder[0] as it
				// stands after allocRoot.
				laneItemList = appendLaneItem(laneItemList, cylinderItem[rootCylinder[0]]);
				if((itemFlags[cylinderItem[rootCylinder[0]]] & (1 << 5)) != 0) occluders = append(occluders, cylinderItem[rootCylinder[0]]);
			}
			tailList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				allocTail(is);
				tailList = append(tailList, 0);
				// tailList stores only zeros; the slot comes from tailDisc[0] as it stands after
				// allocTail.
				laneItemList = appendLaneItem(laneItemList, discItem[tailDisc[0]]);
			}
			coneList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int part = allocCone(is);
				coneList = append(coneList, part);
				laneItemList = appendLaneItem(laneItemList, coneItem[part]);
				if((itemFlags[coneItem[part]] & (1 << 5)) != 0) occluders = append(occluders, coneItem[part]);
			}
			sphereList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int sphere = allocSphere(is);
				sphereList = append(sphereList, sphere);
				laneItemList = appendLaneItem(laneItemList, sphereItem[sphere]);
			}
			ringList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) ringList = append(ringList, allocRing(is));
			// Entries are visited from position 2 up to faceList[0], so element 0 is the end
			// bound; e.g. faceList[0] = 5 visits 2, 3 and 4. A null list gives zero passes.
			int dynSrcMax = faceList==null ? 0:faceList[0]-2;
			for(int i = 0; i < dynSrcMax; i++) {
				int index = i + 2;
				if(index >= faceList[0]) throw new RuntimeException();
				linkRings(faceList[index], ringList);
			}
			markerList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) markerList = append(markerList, allocMarker(is));
			laneItems = new int[][] {trimList(laneItemList)};
	        occluders = trimList(occluders);
	        trayBalls = newList(10, 1);
	        chuteBalls = newList(10, 1);
	        chuteItems = new int[][] {chuteFaces, chuteBalls};
	        extraAcceleration = newVertex(0, 0, 0);
	        viewSide = newVertex(0, 0, 0);
	        passedItems = newList(0, 1);
	        return;
		} catch (IOException e) {e.printStackTrace();}}

    
    // entries flagged 0x8 but not 0x10 are only added when their owner's marker carries 0x10
    static final private int[] appendLaneItem(int[]list, int item) {
        if((itemFlags[item] & (1 << 4)) == 0 && (itemFlags[item] & (1 << 3)) != 0) {
        	// An owner of Integer.MIN_VALUE means none, so such an entry is left out.
        	if(itemMarker[item] == Integer.MIN_VALUE) return list;
        	int marker = markerItem[itemMarker[item]];
    		if((itemFlags[marker] & (1 << 4)) == 0) return list;}
    		list = append(list, item);
        return list;
    }


    // =========================================================================
    // Teardown
    // =========================================================================

    public static final void releaseAll() {
        // Frees every pooled slot still held, then drops the lists.
        int low;
        // Integer.MIN_VALUE marks a handle that holds no slot, and every release in this method
        // checks for it before clearing a flag.
        if ((low = gravity) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = extraAcceleration) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = lightPoint) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = viewSide) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = launchPoint) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = launchLine) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        if ((low = forward) != Integer.MIN_VALUE) { inUse[ 14][low] = false; }
        freeBall(currentBall);
        freeCamera(currentCamera);
        // Walks at most 200 entries of each list and of outlineRows, so entries beyond index 199
        // stay flagged.
        for (int i = 0; i < 200; i++) {
            if (i < (faceList == null ? 0 : (faceList[0] - 2))) { freeFace(faceList[2 + i]); }
            if (i < (railList == null ? 0 : (railList[0] - 2))) { freeHead(railList[2 + i]); }
            if (i < (pointList == null ? 0 : (pointList[0] - 2))) {
                int k = pointList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    // Nested slots are freed only while the owning slot is still flagged, so a
                    // slot listed twice is not released twice.
                    if (inUse[ 3][k]) {
                        int a = pointItem[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 12][a] = false; }
                        int b = pointPosition[k];
                        if (b != Integer.MIN_VALUE) { inUse[ 14][b] = false; }
                        inUse[ 3][k] = false;
                    }
                }
            }
            if (i < (cylinderList == null ? 0 : (cylinderList[0] - 2))) { freeCylinder(cylinderList[2 + i]); }
            if (i < (discList == null ? 0 : (discList[0] - 2))) { freeDisc(discList[2 + i]); }
            if (i < (rootList == null ? 0 : (rootList[0] - 2))) {
                int k = rootList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (inUse[ 6][k]) {
                        freeCylinder(rootCylinder[k]);
                        int a = rootReference[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 14][a] = false; }
                        int b = rootSide[k];
                        if (b != Integer.MIN_VALUE) { inUse[ 14][b] = false; }
                        inUse[ 6][k] = false;
                    }
                }
            }
            if (i < (tailList == null ? 0 : (tailList[0] - 2))) {
                int k = tailList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (inUse[ 7][k]) {
                        freeDisc(tailDisc[k]);
                        int a = tailReference[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 14][a] = false; }
                        int b = tailSide[k];
                        if (b != Integer.MIN_VALUE) { inUse[ 14][b] = false; }
                        inUse[ 7][k] = false;
                    }
                }
            }
            if (i < (coneList == null ? 0 : (coneList[0] - 2))) {
                int k = coneList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (inUse[ 8][k]) {
                        int a = coneItem[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 12][a] = false; }
                        a = coneBase[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 14][a] = false; }
                        a = coneAxis[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 14][a] = false; }
                        a = coneApex[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 14][a] = false; }
                        inUse[ 8][k] = false;
                    }
                }
            }
            if (i < (sphereList == null ? 0 : (sphereList[0] - 2))) { freeSphere(sphereList[2 + i]); }
            if (i < (ringList == null ? 0 : (ringList[0] - 2))) {
                int k = ringList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (inUse[ 10][k]) {
                        freeDisc(ringDisc[k]);
                        freeFace(ringFace[k]);
                        inUse[ 10][k] = false;
                    }
                }
            }
            if (i < (markerList == null ? 0 : (markerList[0] - 2))) {
                int k = markerList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (inUse[ 11][k]) {
                        int a = markerItem[k];
                        if (a != Integer.MIN_VALUE) { inUse[ 12][a] = false; }
                        inUse[ 11][k] = false;
                    }
                }
            }
            if (i < (cameraList == null ? 0 : (cameraList[0] - 2))) { freeCamera(cameraList[2 + i]); }
            if (i < (trayHeads == null ? 0 : (trayHeads[0] - 2))) { freeHead(trayHeads[2 + i]); }
            // chuteFaces holds item ids, so the face index of each item is released, not the item
            // itself.
            if (i < (chuteFaces == null ? 0 : (chuteFaces[0] - 2))) { freeFace(itemIndex[chuteFaces[2 + i]]); }
            if (outlineRows != null) {
                if (i < outlineRows.length) {
                    int a = (outlineRows[i] == null ? 0 : (outlineRows[i][0] - 2));
                    for (int j = 0; j < a; j++) {
                        int k = outlineRows[i][2 + j];
                        if (k != Integer.MIN_VALUE) { inUse[ 14][k] = false; }
                    }
                }
            }
        }
        // Queues and records are flushed only after every pooled slot above has been cleared.
        clearTray();
        clearChute();
        faceList = null;
        railList = null;
        pointList = null;
        cylinderList = null;
        rootList = null;
        tailList = null;
        coneList = null;
        sphereList = null;
        ringList = null;
        markerList = null;
        cameraList = null;
        trayHeads = null;
        chuteFaces = null;
        outlineRows = null;
        laneItems = null;
        chuteItems = null;
        shadowFaces = null;
        occluders = null;
        passedItems = null;
    }


    // =========================================================================
    // Tray and launch line
    // =========================================================================

    /**
     * Empties the tray and the chute, puts the first camera back at its home position and fills
     * the tray with the given number of balls.
     */
    public static final void fillTray(int balls) {
        // The current ball is released and marked empty before the tray is rebuilt, so no slot is
        // held twice.
        freeBall(currentBall);
        currentBall = Integer.MIN_VALUE;
        // Setting the end index to 2 empties the passedItems list without freeing anything.
        passedItems[ 0] = 2;
        selectCamera(0);
        // The working camera position is restored from the saved one before queues are flushed and
        // steps replayed.
        vertexX[cameraPosition[currentCamera]] = vertexX[cameraHome[currentCamera]];
        vertexY[cameraPosition[currentCamera]] = vertexY[cameraHome[currentCamera]];
        vertexZ[cameraPosition[currentCamera]] = vertexZ[cameraHome[currentCamera]];
        cameraP[currentCamera] = cameraHomeP[currentCamera];
        cameraQ[currentCamera] = cameraHomeQ[currentCamera];
        cameraR[currentCamera] = cameraHomeR[currentCamera];
        clearTray();
        clearChute();
        // A zero or negative count replays no steps.
        for (int i = 0; i < balls; i++) { addTrayBall(); }
    }


    /**
     * Resets the current ball and the aim, and caches the ball's starting perspective scale.
     */
    public static final void startBall() {
        resetBall(currentBall);
        // With scale 0 the offset is zero, so the ball sits exactly at launchPoint before its weight
        // is cached.
        setLaunchPosition(0);
        rollSpeed = 0;
        aimAngle = 0;
        // This must follow setLaunchPosition, because the cached weight is the baseline that ballScale
        // divides by.
        baseScale = perspectiveScale(sphereCentre[ballSphere[currentBall]]);
    }


    /**
     * Places the current ball at launchPoint, offset along launchLine by the given position.
     */
    public static final void setLaunchPosition(int position) {
        // The offset is half of launchWidth minus the ball radius plus 4, for example 40 and 6
        // give 20 - 10 = 10, then it is scaled in fixed point.
        addVertex(launchPoint, scaledCopy(launchLine, Engine.multiply((launchWidth >> 1) - (sphereRadius[ballSphere[currentBall]] + 4), position), scratch1), sphereCentre[ballSphere[currentBall]]);
    }


    // =========================================================================
    // Aim
    // =========================================================================

    /**
     * Writes the direction for the aim angle, scaled by the roll speed,
     * into the current ball's velocity.
     */
    public static final void launchBall() {
        // The aim angle as a part of a turn gives the cosine, and its complement the sine.
        int turn = Engine.divide(aimAngle, TWO_PI);
        int cos = Engine.cos(turn);
        int sin = Engine.cos(Engine.quarterTurn - turn);
        // The result lands in the vertex ballVelocity[currentBall], scaled by rollSpeed, and
        // scratch1 and scratch2 are overwritten.
        scaledCopy(addVertex(scaledCopy(forward, cos, scratch1), scaledCopy(launchLine, sin, scratch2), scratch1), rollSpeed, ballVelocity[currentBall]);
    }


    /**
     * Returns a scratch vertex at the remaining span along the direction for
     * the given angle, measured from the current ball.
     */
    public static final int aimGuideEnd(int angle) {
        int cos = Engine.cos(Engine.divide(angle, TWO_PI));
        int turn = Engine.divide(angle, TWO_PI);
        int sin = Engine.cos(Engine.quarterTurn - turn);
        addVertex(scaledCopy(forward, cos, scratch1), scaledCopy(launchLine, sin, scratch2), scratch1);
        normalize(scratch1, scratch1);
        // Remaining span is spans minus progress past baseSpeeds, for example span 100, base 20
        // and rollSpeed 50 give 70.
        scaledCopy(scratch1, Schedule.spans[Engine.currentLane] - (rollSpeed - Schedule.baseSpeeds[Engine.currentLane]), scratch1);
        addVertex(sphereCentre[ballSphere[currentBall]], scratch1, scratch1);
        // The caller receives the shared scratch vertex, so it must copy the result before calling
        // anything else that writes scratch1.
        return scratch1;
    }


    /** Lower angle limit from the ball's distance and the remaining span, capped at QUARTER_PI. */
    public static final int lowestAim() {
        differenceVertex(differenceVertex(launchPoint, scaledCopy(launchLine, launchWidth >> 1, scratch1), scratch1), sphereCentre[ballSphere[currentBall]], scratch1);
        int maxLen = vertexLength(scratch1);
        int available = Schedule.spans[Engine.currentLane] - (rollSpeed - Schedule.baseSpeeds[Engine.currentLane]);
        int max = ONE;
        // Only when the span exceeds the ball distance is the limit taken from the sine of their
        // ratio, otherwise ONE is used. Either way it is then capped.
        if (available > maxLen) { max = arcsin(Engine.divide(maxLen, available)); }
        if (max > QUARTER_PI) { max = QUARTER_PI; }
        return -max;
    }


    /** Upper angle limit from the ball's distance and the remaining span, capped at QUARTER_PI. */
    public static final int highestAim() {
        // Measured from the opposite end to lowestAim, at launchPoint plus half of launchWidth
        // along launchLine instead of minus.
        differenceVertex(sphereCentre[ballSphere[currentBall]], addVertex(launchPoint, scaledCopy(launchLine, launchWidth >> 1, scratch1), scratch1), scratch1);
        int maxLen = vertexLength(scratch1);
        int available = Schedule.spans[Engine.currentLane] - (rollSpeed - Schedule.baseSpeeds[Engine.currentLane]);
        int max = ONE;
        if (available > maxLen) { max = arcsin(Engine.divide(maxLen, available)); }
        return max > QUARTER_PI ? QUARTER_PI : max;
    }


    // =========================================================================
    // Projection
    // =========================================================================

    /** Makes the given camera current and derives its reference direction into viewSide. */
    public static final void selectCamera(int camera) {
        // The camera index must be below the list count, otherwise this throws.
        if (2 + camera >= cameraList[0]) { throw new RuntimeException(); }
        // currentCamera is assigned even when the entry is Integer.MIN_VALUE, and in that case
        // viewSide is left as it was.
        if ((currentCamera = cameraList[2 + camera]) != Integer.MIN_VALUE) {
            // Row 2 is the depth axis, the same row project uses for view depth.
            int[] items = cameraAxes[currentCamera][2];
            setVertex(scratch1, items[0], items[1], items[2]);
            if (Engine.currentLane == 0) {
                // Lane 0 needs at least one entry in cylinderList, and lane 1 needs one in coneList.
                if (2 >= cylinderList[0]) { throw new RuntimeException(); }
                int socketEntryId = cylinderList[2 + 0];
                // Subtracts from the depth axis its component along the first cylinder's axis, then
                // passes the result through normalize into viewSide.
                scaledCopy(cylinderAxis[socketEntryId], dotProduct(scratch1, cylinderAxis[socketEntryId]), viewSide);
                differenceVertex(scratch1, viewSide, viewSide);
                normalize(viewSide, viewSide);
            } else if (Engine.currentLane == 1) {
                if (2 >= coneList[0]) { throw new RuntimeException(); }
                int socketEntryId = coneList[2 + 0];
                scaledCopy(coneAxis[socketEntryId], dotProduct(scratch1, coneAxis[socketEntryId]), viewSide);
                differenceVertex(scratch1, viewSide, viewSide);
                normalize(viewSide, viewSide);
            } else {
                // Other lanes copy the depth axis into viewSide unchanged.
                setVertex(viewSide, vertexX[scratch1], vertexY[scratch1], vertexZ[scratch1]);
            }
        }
    }


    /** Projects an entry of the given edge table row into vertex target. */
    public static final int projectOutlinePoint(int rowIndex, int index, int target) {
        int[] row = outlineRows[rowIndex];
        if (index + 2 >= row[0]) { throw new RuntimeException(); }
        return project(row[index + 2], target);
    }


    /**
     * Transforms a vertex into the current camera's view axes and projects it
     * to the screen, storing screen X, Y and depth in vOutId.
     */
    public static final int project(int vertex, int target) {
        int dx = vertexX[vertex] - vertexX[cameraPosition[currentCamera]];
        int dy = vertexY[vertex] - vertexY[cameraPosition[currentCamera]];
        int dz = vertexZ[vertex] - vertexZ[cameraPosition[currentCamera]];
        int[][] axes = cameraAxes[currentCamera];
        int viewX = Engine.multiply(dx, axes[0][0]) + Engine.multiply(dy, axes[0][1]) + Engine.multiply(dz, axes[0][2]);
        int viewY = Engine.multiply(dx, axes[1][0]) + Engine.multiply(dy, axes[1][1]) + Engine.multiply(dz, axes[1][2]);
        int depth = Engine.multiply(dx, axes[2][0]) + Engine.multiply(dy, axes[2][1]) + Engine.multiply(dz, axes[2][2]);
        // The perspective factor is the camera's focus divided by view depth, so nearer points
        // spread further from the screen offset.
        int w = Engine.divide(cameraFocus[currentCamera], depth);
        int screenX = Engine.multiply(viewX, w);
        int screenY = Engine.multiply(viewY, w);
        // Screen X and Y get the constant offsets 88 << 12 and 110 << 12, while depth is stored
        // unscaled.
        vertexX[target] = screenX + (88 << 12);
        vertexY[target] = screenY + (110 << 12);
        vertexZ[target] = depth;
        return target;
    }


    /** Perspective factor of a vertex: the camera's focus divided by its view depth. */
    private static int perspectiveScale(int vertex) {
        int dx = vertexX[vertex] - vertexX[cameraPosition[currentCamera]];
        int dy = vertexY[vertex] - vertexY[cameraPosition[currentCamera]];
        int dz = vertexZ[vertex] - vertexZ[cameraPosition[currentCamera]];
        int[][] axes = cameraAxes[currentCamera];
        int depth = Engine.multiply(dx, axes[2][0]) + Engine.multiply(dy, axes[2][1]) + Engine.multiply(dz, axes[2][2]);
        return Engine.divide(cameraFocus[currentCamera], depth);
    }


    /**
     * Tests vertex {@code point} against the shape of the occluder at the
     * given index; returns 0 when there is no contact.
     */
    public static final int occludes(int index, int point) {
        if (2 + index >= occluders[0]) { throw new RuntimeException(); }
        int item = occluders[2 + index];
        switch (itemType[item]) {
            case 1:
                int pointSide = dotProduct(differenceVertex(point, faceCornerA[itemIndex[item]], scratch1), faceNormal[itemIndex[item]]);
                int cameraSide = dotProduct(differenceVertex(cameraPosition[currentCamera], faceCornerA[itemIndex[item]], scratch1), faceNormal[itemIndex[item]]);
                // A negative product means point and the camera lie on opposite sides of the plane,
                // and a point exactly on the plane counts as no contact.
                if (Engine.multiply(pointSide, cameraSide) < 0) {
                    return 1;
                } else {
                    return 0;
                }
            case 4:
                int shape = itemIndex[item];
                int diff = differenceVertex(point, cylinderBase[shape], scratch1);
                int along = dotProduct(diff, cylinderAxis[shape]);
                // Points past the axial limit in either direction are rejected before any radial
                // test.
                if ((along < 0 ? -along : along) > cylinderLength[shape]) {
                    return 0;
                }
                scaledCopy(cylinderAxis[shape], along, scratch2);
                differenceVertex(diff, scratch2, scratch1);
                int facing = dotProduct(scratch1, viewSide);
                int len = vertexLength(scratch1);
                if (facing >= 0 || len <= cylinderRadius[shape]) {
                    // A result of 1 means strictly inside the radius. A result of 2 means on the
                    // radius, or outside it while facing along viewSide.
                    return len < cylinderRadius[shape] ? 1 : 2;
                } else {
                    return 0;
                }
            case 6:
                shape = itemIndex[item];
                // Shape 6 reaches the cylinder tables through rootCylinder and has no facing test, so
                // only a strictly smaller radial length counts.
                diff = differenceVertex(point, cylinderBase[rootCylinder[shape]], scratch1);
                along = dotProduct(diff, cylinderAxis[rootCylinder[shape]]);
                if ((along < 0 ? -along : along) > cylinderLength[rootCylinder[shape]]) {
                    return 0;
                }
                scaledCopy(cylinderAxis[rootCylinder[shape]], along, scratch2);
                differenceVertex(diff, scratch2, scratch1);
                facing = vertexLength(scratch1);
                if (facing < cylinderRadius[rootCylinder[shape]]) {
                    return 1;
                }
                return 0;
            case 8:
                shape = itemIndex[item];
                diff = differenceVertex(point, coneBase[shape], scratch1);
                along = dotProduct(diff, coneAxis[shape]);
                if ((along < 0 ? -along : along) > coneLength[shape]) {
                    return 0;
                }
                scaledCopy(coneAxis[shape], along, scratch2);
                differenceVertex(diff, scratch2, scratch1);
                facing = dotProduct(scratch1, viewSide);
                len = vertexLength(scratch1);
                // Contact is refused only when the point both faces against viewSide and lies beyond
                // coneFarRadius.
                if (facing < 0 && len > coneFarRadius[shape]) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                return 0;
        }
    }


    /** Current perspective scale of the ball relative to the scale cached when it was put on the line. */
    public static final int ballScale() {
        // Right after startBall this is the weight divided by itself.
        return Engine.divide(perspectiveScale(sphereCentre[ballSphere[currentBall]]), baseScale);
    }

	// Casts a ray from the current ball away from lightPoint and stores the nearest hit on a
	// flagged face in the given vector; returns that vector, or MIN_VALUE on no hit.
	public static final int findShadow( int target
	)
	{
		int centre = sphereCentre[ballSphere[currentBall]];
		int direction = normalize(differenceVertex(centre, lightPoint, scratch4), scratch4);

		int result = Integer.MIN_VALUE;
		int nearest = (100 << 12);

		// Lists keep their end position in slot 0 and their entries from slot 2 on, so the size is
		// element 0 minus 2. A null list counts as empty.
		int count = (shadowFaces == null) ? 0 : (shadowFaces[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= shadowFaces[0]) { throw new RuntimeException(); }
			int face = shadowFaces[pos];

			int item = faceItem[face];
			if ((itemFlags[item] & 256) != 0)
			{
				// scratch1, scratch2 and scratch3 are shared scratch vectors that each
				// helper call overwrites. A result must be used or copied (as hit into target) before
				// the next call writes the same handle.
				int q = dotProduct(differenceVertex(faceCornerA[face], centre, scratch1), faceNormal[face]);
				int r = dotProduct(direction, faceNormal[face]);

				if (r != 0)
				{
					int distance = Engine.divide(q, r);
					int hit = addVertex(centre, scaledCopy(direction, distance, scratch1), scratch3);

					// Only hits ahead of the ball and nearer than the best so far count. nearest starts
					// far out and only shrinks, so the nearest hit on a flagged face wins.
					if ( ( distance > 0 ) && ( distance < nearest ) )
					{
						int offset = differenceVertex(hit, faceOrigin[face], scratch1);

						int sideA = differenceVertex(faceCornerA[face], faceOrigin[face], scratch2);
						int lenA = vertexLength(sideA);
						int alongA = dotProduct(offset, dividedCopy(sideA, lenA, scratch2));

						int radius = sphereRadius[ballSphere[currentBall]];

						boolean inside;
						// The face bounds are widened by the ball radius on each side, so a
						// ball touching past an edge still counts as inside.
						if ( alongA > -radius && alongA <= lenA + radius )
						{
							int sideB = differenceVertex(faceCornerB[face], faceOrigin[face], scratch2);
							int lenB = vertexLength(sideB);
							int alongB = dotProduct(offset, dividedCopy(sideB, lenB, scratch2));
							inside = alongB > -radius && alongB <= lenB + radius;
						}
						else
						{
							inside = false;
						}

						if ( inside )
						{
							nearest = distance;
							setVertex(target, vertexX[hit], vertexY[hit], vertexZ[hit]);
							result = target;
						}
					}
				}
			}
		}

		return result;
	}


	public static final void clearTray
	(
	)
	{
		int count = (trayBalls == null) ? 0 : (trayBalls[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= trayBalls[0]) { throw new RuntimeException(); }
			freeBall(itemIndex[trayBalls[pos]]);
		}
		// Setting the end marker back to 2 empties the list but keeps its array.
		if (trayBalls != null) { trayBalls[0] = 2; }
	}


	public static final void addTrayBall
	(
	)
	{
		if (2 >= trayHeads[0]) { throw new RuntimeException(); }
		int head = trayHeads[2];

		int start = headStart[head];
		int end = headEnd[head];

		int count = (trayBalls == null) ? 0 : (trayBalls[0] - 2);
		int step = Engine.multiply(ballRadius, 8232);
		int reach = Engine.multiply(step, count);

		// reach grows with the number of balls in the tray, so each new target lies one step further
		// from start towards end than the previous one.
		int target = addVertex(start, scaledCopy(normalize(differenceVertex(end, start, scratch1), scratch1), reach, scratch1), scratch1);
		int found = newBall(target, zeroVertex, unitZ, zeroVertex, ballRadius, 0);

		trayBalls = append(trayBalls, sphereItem[ballSphere[found]]);
	}


	public static final void takeTrayBall
	(
	)
	{
		if ( ((trayBalls == null) ? 0 : (trayBalls[0] - 2)) > 0 )
		{
			if (2 >= trayBalls[0]) { throw new RuntimeException(); }
			int item = trayBalls[2];

			// The oldest entry (slot 2) leaves the tray and becomes the current ball.
			remove(trayBalls, item);

			currentBall = itemIndex[item];
			return;
		}
		// MIN_VALUE means no current ball; ballsLeft and sendDownChute test for it.
		currentBall = Integer.MIN_VALUE;
	}


	// Always yields the first ball in the tray.
	public static final int nextTrayBall
	(
		int unused
	)
	{
		// unused is not read. An empty list yields MIN_VALUE.
		if ( 0 < ((trayBalls == null) ? 0 : (trayBalls[0] - 2)) )
		{
			if (2 >= trayBalls[0]) { throw new RuntimeException(); }
			return itemIndex[trayBalls[2]];
		}
		return Integer.MIN_VALUE;
	}


	public static final int ballsLeft
	(
	)
	{
		// The current ball, if any, counts as one more.
		return ((trayBalls == null) ? 0 : (trayBalls[0] - 2)) + ((currentBall != Integer.MIN_VALUE) ? 1 : 0);
	}


	private static void clearChute
	(
	)
	{
		int count = (chuteBalls == null) ? 0 : (chuteBalls[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= chuteBalls[0]) { throw new RuntimeException(); }
			freeBall(itemIndex[chuteBalls[pos]]);
		}
		if (chuteBalls != null) { chuteBalls[0] = 2; }
		chuteMoving = false;
	}


	public static final void sendDownChute
	(
	)
	{
		if ( currentBall != Integer.MIN_VALUE )
		{
			// trayHeads needs at least two entries. The second gives the chute's start and the point
			// behind it.
			if (3 >= trayHeads[0]) { throw new RuntimeException(); }
			int chute = trayHeads[3];

			int start = headStart[chute];
			int behind = headEnd[chute];

			resetBall(currentBall);

			int centre = sphereCentre[ballSphere[currentBall]];
			setVertex(centre, vertexX[start], vertexY[start], vertexZ[start]);
			setVertex(ballStart[currentBall], vertexX[start], vertexY[start], vertexZ[start]);

			// The start velocity is start minus behind, written straight into the ball's velocity vector.
			differenceVertex(start, behind, ballVelocity[currentBall]);

			chuteBalls = append(chuteBalls, sphereItem[ballSphere[currentBall]]);

			// Setting chuteMoving makes stepChute step the chute balls. Clearing currentBall
			// stops a second commit of the same ball.
			chuteMoving = true;
			currentBall = Integer.MIN_VALUE;
		}
	}


	public static final int chuteBall
	(
		int index
	)
	{
		// An index past the end of the active list yields MIN_VALUE.
		if ( index < ((chuteBalls == null) ? 0 : (chuteBalls[0] - 2)) )
		{
			int pos = index + 2;
			if (pos >= chuteBalls[0]) { throw new RuntimeException(); }
			return itemIndex[chuteBalls[pos]];
		}
		return Integer.MIN_VALUE;
	}


	public static final int chuteBallScale
	(
		int index
	)
	{
		int ball;

		if ((ball = chuteBall(index)) != Integer.MIN_VALUE)
		{
			int scale = perspectiveScale(sphereCentre[ballSphere[ball]]);

			return Engine.divide(scale, baseScale);
		}

		// With no ball at that index, the value is 0.
		return 0;
	}


	public static final int findItem
	(
		int type, int code
	)
	{
		int max = 0;

		switch (type)
		{
			case 0:
			{
				max = ballSphere.length;
			}
			break;
			case 1:
			{
				max = faceItem.length;
			}
			break;
			case 2:
			{
				max = headItem.length;
			}
			break;
			case 3:
			{
				max = pointItem.length;
			}
			break;
			case 4:
			{
				max = cylinderItem.length;
			}
			break;
			case 5:
			{
				max = discItem.length;
			}
			break;
			case 6:
			{
				max = rootCylinder.length;
			}
			break;
			case 7:
			{
				max = tailDisc.length;
			}
			break;
			case 8:
			{
				max = coneItem.length;
			}
			break;
			case 9:
			{
				max = sphereItem.length;
			}
			break;
			case 10:
			{
				max = ringDisc.length;
			}
			break;
			case 11:
			{
				max = markerItem.length;
			}
			break;
		}

		int item = Integer.MIN_VALUE;
		// An unknown category leaves max at 0 and returns MIN_VALUE. Categories 6, 7 and 10 reach
		// their items through an extra index table, and the first item whose code equals code
		// wins.
		for (int i = 0; i < max; i++)
		{
			switch (type)
			{
				case 0:
				{
					item = sphereItem[ballSphere[i]];
				}
				break;
				case 1:
				{
					item = faceItem[i];
				}
				break;
				case 2:
				{
					item = headItem[i];
				}
				break;
				case 3:
				{
					item = pointItem[i];
				}
				break;
				case 4:
				{
					item = cylinderItem[i];
				}
				break;
				case 5:
				{
					item = discItem[i];
				}
				break;
				case 6:
				{
					item = cylinderItem[rootCylinder[i]];
				}
				break;
				case 7:
				{
					item = discItem[tailDisc[i]];
				}
				break;
				case 8:
				{
					item = coneItem[i];
				}
				break;
				case 9:
				{
					item = sphereItem[i];
				}
				break;
				case 10:
				{
					item = discItem[ringDisc[i]];
				}
				break;
				case 11:
				{
					item = markerItem[i];
				}
				break;
			}

			if ( itemCode [ item ] == code )
			{
				return item;
			}
		}

		return Integer.MIN_VALUE;
	}


	public static final void setShown
	(
		int item, boolean shown
	)
	{
		// Flag the item itself.

		setFlag256(item, shown);

		// Also flag the items that belong to it.
		if ( itemType [ item ] == 11 )
		{
			// j stops at 10, so markerItem items are never flagged here.
			for ( int j = 0 ; j < 11 ; j++ )
			{
				int k = 0;

				switch ( j )
				{
					case 0 :
					{
						k = ballSphere.length;
					}
					break;
					case 1 :
					{
						k = faceItem.length;
					}
					break;
					case 2 :
					{
						k = headItem.length;
					}
					break;
					case 3 :
					{
						k = pointItem.length;
					}
					break;
					case 4 :
					{
						k = cylinderItem.length;
					}
					break;
					case 5 :
					{
						k = discItem.length;
					}
					break;
					case 6 :
					{
						k = rootCylinder.length;
					}
					break;
					case 7 :
					{
						k = tailDisc.length;
					}
					break;
					case 8 :
					{
						k = coneItem.length;
					}
					break;
					case 9 :
					{
						k = sphereItem.length;
					}
					break;
					case 10 :
					{
						k = ringDisc.length;
					}
					break;
					case 11 :
					{
						k = markerItem.length;
					}
					break;
				}

				for ( int i = 0 ; i < k ; i++ )
				{
					int member = Integer.MIN_VALUE;

					switch ( j )
					{
						case 0 :
						{
							member = sphereItem
							[
								ballSphere [ i ]
							]
							;
						}
						break;
						case 1 :
						{
							member = faceItem
							[
								i
							]
							;
						}
						break;
						case 2 :
						{
							member = headItem
							[
								i
							]
							;
						}
						break;
						case 3 :
						{
							member = pointItem
							[
								i
							]
							;
						}
						break;
						case 4 :
						{
							member = cylinderItem
							[
								i
							]
							;
						}
						break;
						case 5 :
						{
							member = discItem
							[
								i
							]
							;
						}
						break;
						case 6 :
						{
							member = cylinderItem
							[
								rootCylinder [ i ]
							]
							;
						}
						break;
						case 7 :
						{
							member = discItem
							[
								tailDisc [ i ]
							]
							;
						}
						break;
						case 8 :
						{
							member = coneItem
							[
								i
							]
							;
						}
						break;
						case 9 :
						{
							member = sphereItem
							[
								i
							]
							;
						}
						break;
						case 10 :
						{
							member = discItem
							[
								ringDisc [ i ]
							]
							;
						}
						break;
					}

					// Only items whose owner matches itemIndex[item] are flagged.
					if ( itemMarker [ member ] == itemIndex [ item ] )
					{
						if ( member != Integer.MIN_VALUE ) { setFlag256(member, shown); }
					}
				}
			}
		}
	}


	public static final void stepRolledBall
	(
		int ignored
	)
	{
		// The current ball steps against laneItems, while chute balls step against
		// chuteItems.
		moveBall(currentBall, laneItems, 545);
	}


	public static final void stepChute
	(
		int ignored
	)
	{
		if ( chuteMoving )
		{
			chuteMoving = false;

			int count = (chuteBalls == null) ? 0 : (chuteBalls[0] - 2);
			for (int idx = 0; idx < count; idx++)
			{
				int pos = idx + 2;
				if (pos >= chuteBalls[0]) { throw new RuntimeException(); }
				int i = itemIndex[chuteBalls[pos]];

				// Bodies that still move get another step.
				if ( vertexLength(ballVelocity[i]) > 409 )
				{
					moveBall(i, chuteItems, 545);
					chuteMoving = true;
				}
			}
		}
	}


	// Advances the ball by the time step and resolves its contacts against the item lists.
	private static final void moveBall
	(
		int ball,
		int[] [] itemLists,
		int step
	)
	{
		if ( (ball != Integer.MIN_VALUE) && (itemLists != null) )
		{
			int startPos = newVertex(0, 0, 0);
			int normal = newVertex(0, 0, 0);
			int tangentDir = newVertex(0, 0, 0);
			int spare = newVertex(0, 0, 0);
			int contactPoint = newVertex(0, 0, 0);
			int normalPart = newVertex(0, 0, 0);
			int tangential = newVertex(0, 0, 0);
			int friction = newVertex(0, 0, 0);
			int spinPart = newVertex(0, 0, 0);

			try
			{
				int centre = sphereCentre[ballSphere[ball]];
				int velocity = ballVelocity[ball];
				int start = ballStart[ball];
				int orientation = ballOrientation[ball];
				int spinVector = ballSpin[ball];
				int radius = sphereRadius[ballSphere[ball]];
				int ownItem = sphereItem[ballSphere[ball]];
				int surface = itemFlags[ownItem] & 7;

				// startPos and ballStart are copied before integrating, so both hold the
				// position from the start of the step.
				setVertex(startPos, vertexX[centre], vertexY[centre], vertexZ[centre]);
				setVertex(ballStart[ball], vertexX[centre], vertexY[centre], vertexZ[centre]);

				// Integrate velocity, then position.
				addVertex(velocity, scaledCopy(addVertex(gravity, extraAcceleration, scratch1), step, scratch1), velocity);
				addVertex(centre, scaledCopy(velocity, step, scratch1), centre);

				stepTimeLeft = step;

				enteredRing = Integer.MIN_VALUE;
				boolean alt = false;
				boolean noContact = true;
				int lastFace = Integer.MIN_VALUE;
				boolean again;

				do
				{
					if ( findContact(ball, itemLists, alt, normal) != Integer.MIN_VALUE )
					{
						again = true;

						int otherSurface = itemFlags[lastContact] & 7;
						// Each contact pair has five contactTable entries. +0 is the impact
						// threshold, +1 the normal loss, +2 the tangential loss, +3 the bounce
						// loss and +4 the grip.
						int row = surface * 6 * 5 + otherSurface * 5;

						// contactPoint is the ball centre moved back by the radius along the
						// normal.
						scaledCopy(normal, radius, contactPoint);
						differenceVertex(centre, contactPoint, contactPoint);

						int r = dotProduct(velocity, normal);
						scaledCopy(normal, r, scratch1);

						// A face owned by a cell is reported as that cell's marker item, not as
						// the face itself.
						if ( itemMarker[lastContact] != Integer.MIN_VALUE )
						{
							recordContact(ball, markerItem[itemMarker[lastContact]], scratch1, contactPoint);
						}
						else
						{
							recordContact(ball, lastContact, scratch1, contactPoint);
						}

						int speed = vertexLength(velocity);
						differenceVertex(velocity, scaledCopy(normal, r, scratch1), tangential);
						int bounce = ONE - contactTable[row + 3];
						// The normal speed is reflected and cut by the bounce factor, head-on too.
						r = -Engine.multiply(r, bounce);

						int tangentLen;
						if ( (tangentLen = vertexLength(tangential)) != 0 )
						{
							dividedCopy(tangential, tangentLen, tangentDir);
							// The tangential speed is chosen so the overall speed stays as
							// before: in whole units, speed 5 with reflected r of 3 gives slide 4.
							int speedSq = Engine.multiply(speed, speed);
							int rest;
							int slide;
							// If the reflected normal speed is not below the old speed, slide
							// becomes zero instead of the root of a negative value.
							if ( (rest = speedSq - Engine.multiply(r, r)) > 0 )
							{
								slide = Engine.sqrt(rest);
							}
							else
							{
								slide = 0;
							}
							scaledCopy(tangentDir, slide, tangential);
						}
						else
						{
							setVertex(tangential, vertexX[zeroVertex], vertexY[zeroVertex], vertexZ[zeroVertex]);
						}

						int depth;
						// A normal speed below the row threshold is a graze and leaves no normal
						// rebound. Anything above it is an impact.
						if ( (depth = r - contactTable[row]) < 0 )
						{
							depth = 0;
							if ( itemMarker[lastContact] != Integer.MIN_VALUE )
							{
								recordGraze(ball, markerItem[itemMarker[lastContact]]);
							}
							else
							{
								recordGraze(ball, lastContact);
							}
						}
						else if ( itemMarker[lastContact] != Integer.MIN_VALUE )
						{
							recordImpact(ball, markerItem[itemMarker[lastContact]]);
						}
						else
						{
							recordImpact(ball, lastContact);
						}

						int keep = ONE - contactTable[row + 1];
						scaledCopy(normal, Engine.multiply(depth, keep), normalPart);

						int spin;
						if ( (spin = vertexLength(spinVector)) > 0 )
						{
							// MINUS_ONE is minus one in fixed point, so damp points against the
							// spin axis.
							int damp = scaledCopy(normalize(spinVector, scratch1), MINUS_ONE, scratch1);
							// In contact, spin decays with contactTime. In free flight, below, it decays
							// with stepTimeLeft, the step length.
							rotateVertex(orientation, damp, Engine.multiply(spin, contactTime), orientation);
							updateBallAngle(ball);
						}

						int grip = contactTable[row + 4];
						scaledCopy(tangential, grip, friction);
						crossVertexOf(normal, spinVector, spinPart);

						int spinLen;
						if ( (spinLen = vertexLength(spinPart)) > 0 )
						{
							int roll = Engine.multiply(Engine.multiply(radius, grip), spin);
							scaledCopy(spinPart, Engine.divide(roll, spinLen), spinPart);
						}

						// Spin is damped by grip only while the ball spins.
						int spinKeep = spin > 0 ? ONE - Engine.multiply(2925, grip) : ONE;
						int torque = scaledCopy(crossVertexOf(friction, normal, scratch1), Engine.divide(2925, radius), scratch1);
						addVertex(scaledCopy(spinVector, spinKeep, scratch2), torque, spinVector);
						addVertex(differenceVertex(tangential, scaledCopy(friction, 1170, scratch1), scratch1), scaledCopy(spinPart, 1170, scratch2), tangential);
						scaledCopy(tangential, ONE - contactTable[row + 2], tangential);
						addVertex(normalPart, tangential, velocity);

						// Hitting the same face twice in a row pushes the ball off it.
						if ( lastFace == lastContact )
						{
							addVertex(velocity, scaledCopy(normal, 409, scratch1), velocity);
							// alt flips on each repeat hit of the same face and is cleared when a
							// different face is hit.
							alt = !alt;
						}
						else
						{
							alt = false;
						}

						// start moves 4 along the normal on each contact, and the position is rebuilt
						// from start and the new velocity.
						addVertex(start, scaledCopy(normal, 4, scratch1), start);
						lastFace = lastContact;
						addVertex(start, scaledCopy(velocity, stepTimeLeft, scratch1), centre);
						noContact = false;

						if ( recording != null && ball == currentBall )
						{
							writeRecord(start, contactTime);
						}
					}
					else
					{
						int spin;
						if ( (spin = vertexLength(spinVector)) > 0 )
						{
							int damp = scaledCopy(normalize(spinVector, scratch1), MINUS_ONE, scratch1);
							rotateVertex(orientation, damp, Engine.multiply(spin, stepTimeLeft), orientation);
							updateBallAngle(ball);
						}
						lastFace = Integer.MIN_VALUE;
						again = false;
					}
				}
				while ( again );

				// noContact stays true only when no contact happened during the step. The recorded byte
				// 3 marks that.
				if ( noContact )
				{
					if ( ball == currentBall && recording != null )
					{
						// In eventBlock, record 3 is one byte. Records 4 and 5 are three bytes,
						// with the item's itemType and itemCode cut to a byte. eventBlock[0] counts
						// the records.
						eventBlock[eventBlockLength] = 3;
						eventBlockLength++;
						eventBlock[0]++;
					}
				}

				if ( enteredRing != Integer.MIN_VALUE )
				{
					if ( ringWithin(enteredRing, ball, startPos) )
					{
						int ring = enteredRing;
						if ( ball == currentBall )
						{
							if ( recording != null )
							{
								eventBlock[eventBlockLength] = 4;
								eventBlock[eventBlockLength + 1] = (byte) itemType[discItem[ringDisc[ring]]];
								eventBlock[eventBlockLength + 2] = (byte) itemCode[discItem[ringDisc[ring]]];
								eventBlockLength += 3;
								eventBlock[0]++;
							}
							// The ring is reported only for the current ball.
							Engine.onRingEntered(ring);
						}
					}
					enteredRing = Integer.MIN_VALUE;
				}

				int count = (passedItems == null) ? 0 : (passedItems[0] - 2);
				for (int idx = 0; idx < count; idx++)
				{
					int pos = idx + 2;
					if (pos >= passedItems[0]) { throw new RuntimeException(); }
					int item = passedItems[pos];

					if ( recording != null )
					{
						eventBlock[eventBlockLength] = 5;
						eventBlock[eventBlockLength + 1] = (byte) itemType[item];
						eventBlock[eventBlockLength + 2] = (byte) itemCode[item];
						eventBlockLength += 3;
						eventBlock[0]++;
					}

					Engine.onItemPassed(item);
				}

				// The passedItems list is emptied after every relaxation, so each entry is reported
				// once.
				passedItems[0] = 2;

				if ( recording != null && ball == currentBall )
				{
					writeRecord(centre, stepTimeLeft);
				}
			}
			finally
			{
				// Every handle taken by newVertex above must be released here, or its slot in
				// inUse[14] stays marked. A MIN_VALUE handle is skipped.
				if (startPos != Integer.MIN_VALUE) { inUse[14][startPos] = false; }
				if (normal != Integer.MIN_VALUE) { inUse[14][normal] = false; }
				if (tangentDir != Integer.MIN_VALUE) { inUse[14][tangentDir] = false; }
				if (spare != Integer.MIN_VALUE) { inUse[14][spare] = false; }
				if (contactPoint != Integer.MIN_VALUE) { inUse[14][contactPoint] = false; }
				if (normalPart != Integer.MIN_VALUE) { inUse[14][normalPart] = false; }
				if (tangential != Integer.MIN_VALUE) { inUse[14][tangential] = false; }
				if (friction != Integer.MIN_VALUE) { inUse[14][friction] = false; }
				if (spinPart != Integer.MIN_VALUE) { inUse[14][spinPart] = false; }
			}
		}
	}

	
	/**
	 * Lists keep their end in element 0: items sit at indexes 2 up to list[0]-1, so a list[0] of 2
	 * means empty. Returns Integer.MIN_VALUE when no move is chosen or its type is unknown, and -1
	 * on any exception.
	 */
	private static final int findContact(int ball, int itemLists[][], boolean alt, int normal)
	{
		// Empty the move list
		contacts[0]				= 2;
		int 	candidates[]	= newList(0, 1);
		int		item;
		int		startCopy		= newVertex(0, 0, 0);
		int		anchorCopy		= newVertex(0, 0, 0);
		try
		{
			int		anchor		= ballStart[ball];
			// Remember where the ball started
			setVertex(startCopy, vertexX[anchor], vertexY[anchor], vertexZ[anchor]);
			
			for(int i = 0; i < itemLists.length; i++)
			{
				for(int j = 0, len1 = (itemLists[i] == null) ? 0 : itemLists[i][0] - 2; j < len1; j++)
				{
					if((j + 2) >= itemLists[i][0])
						throw new RuntimeException();
					
					// Applicable candidates with itemFlags bit 8 are held back and tested after
					// the move; all others compete in contacts.
					if(canTouch(item = itemLists[i][j + 2], ball))
						if((itemFlags[item] & 8) != 0)
							candidates = append(candidates, item);
						else
							contacts = append(contacts, item);
				}
			}
			
			int 	result	= Integer.MIN_VALUE;
			
			if((contacts == null ? 0 : contacts[0] - 2) > 0)
			{
				int		bestPos		= bisectContacts(ball) + 2;
				if(bestPos >= contacts[0])
					throw new RuntimeException();
				item = contacts[bestPos];
				
				switch(itemType[item]) 
				{
					// Labels 00 to 07 are octal literals with the same values as 0 to 7; 8 and 9
					// must be written in decimal, since 08 and 09 do not compile.
					case 00:
						result = sphereNormal(ballSphere[ itemIndex[item] ], ball, alt, normal);
						break;
		
					case 01:
						result = faceNormalAt(itemIndex[item], ball, alt, normal);
						break;
		
					case 02:
					{
						int id		= itemIndex[item];
						// scratch1 and scratch2 are scratch vertices shared by every case;
						// normal receives the result.
						int axis	= normalize(differenceVertex(headEnd[id], headStart[id], scratch1), scratch1);
						int offset	= differenceVertex(ballStart[ball], headStart[id], scratch2);
						result = normalize(differenceVertex(offset, scaledCopy(axis, dotProduct(offset, axis), scratch1), scratch1), normal);
						break;
					}
		
					case 03:
						result = normalize(differenceVertex( ballStart[ball], pointPosition[itemIndex[item]], scratch1), normal);
						break;
		
					case 04:
						result = cylinderNormal(itemIndex[item], ball, normal);
						break;
		
					case 05:
						result = discNormal(itemIndex[item], ball, alt, normal);
						break;
		
					case 06:
						result = cylinderNormal(rootCylinder[ itemIndex[item] ], ball, normal);
						break;
		
					case 07:
						result = discNormal(tailDisc[ itemIndex[item] ], ball, alt, normal);
						break;
		
					case 8:
					{
						int id		= itemIndex[item];
						int rel		= differenceVertex(ballStart[ball], coneApex[id], scratch1);
						int along	= dotProduct(rel, coneAxis[id]);
						int radial	= differenceVertex(rel, scaledCopy(coneAxis[id], along, scratch2), scratch1);
						int dist	= vertexLength(radial);
						int reach	= Engine.divide(Engine.multiply(along, coneRadial[id]), coneAxial[id]);
						result = scaledCopy(coneAxis[id], -coneRadial[id], normal);
						
						if(dist > reach)
						{
							int dir = normalize(radial, scratch1);
							scaledCopy(dir, coneAxial[id], dir);
							addVertex(result, dir, result);
						}
						else
						{
							int centreOffset	= differenceVertex(sphereCentre[ballSphere[ball]], coneApex[id], scratch1);
							int centreAlong	= dotProduct(centreOffset, coneAxis[id]);
							int dir = normalize(differenceVertex(centreOffset, scaledCopy(coneAxis[id], centreAlong, scratch2), scratch1), scratch1);
							scaledCopy(dir, coneAxial[id], dir);
							addVertex(result, dir, result);
							scaledCopy(result, MINUS_ONE, result);
						}
						break;
					}
						
					case 9:
						result = sphereNormal(itemIndex[item], ball, alt, normal);
						break;
		
					case 10:
						result = ringNormal(itemIndex[item], ball, alt, normal);
						break;
		
					// Any unknown itemType value falls through to case 11 and yields
					// Integer.MIN_VALUE, the same result as choosing no move.
					default:
					case 11:
						result = Integer.MIN_VALUE;
						break;
				}
				
				// lastContact records the chosen move even when its type produced Integer.MIN_VALUE.
				lastContact = item;
				
				// Queue the owning marker if it carries bit 0x10, otherwise the candidate itself;
				// contains keeps passedItems free of duplicates.
				int owner = (itemMarker[item] != Integer.MIN_VALUE) ? markerItem[itemMarker[item]] : Integer.MIN_VALUE;
				if(owner != Integer.MIN_VALUE
						&& (itemFlags[owner] & 0x10) != 0
						&& !contains(passedItems, owner))
					passedItems = append(passedItems, owner);
				
				else if ((itemFlags[item] & 0x10) != 0
						&& !contains(passedItems, item))
					passedItems = append(passedItems, item);
				
				for(int i = 0, len1 = (candidates == null ? 0 : candidates[0] - 2); i < len1; i++)
				{
					if((i + 2) >= candidates[0])
						throw new RuntimeException();
					
					int candidate = candidates[i + 2];
					
					// Test the candidate from the ball's starting position, then restore its start
					setVertex(anchorCopy, vertexX[anchor], vertexY[anchor], vertexZ[anchor]);
					setVertex(anchor, vertexX[startCopy], vertexY[startCopy], vertexZ[startCopy]);
					
					if(canTouch(candidate, ball))
					{
						owner = (itemMarker[candidate] != Integer.MIN_VALUE) ? markerItem[itemMarker[candidate]] : Integer.MIN_VALUE;
						if(owner != Integer.MIN_VALUE
								&& (itemFlags[owner] & 0x10) != 0
								&& !contains(passedItems, owner))
							passedItems = append(passedItems, owner);
						else if ((itemFlags[candidate] & 0x10) != 0
								&& !contains(passedItems, candidate))
							passedItems = append(passedItems, candidate);
					}
	
					setVertex(anchor, vertexX[anchorCopy], vertexY[anchorCopy], vertexZ[anchorCopy]);
				}
			}
			else 
			{
				// No move chosen: queue the flagged candidates without testing them
				for(int i = 0, len1 = (candidates == null ? 0 : candidates[0] - 2); i < len1; i++)
				{
					if((i + 2) >= candidates[0])
						throw new RuntimeException();
					
					int candidate = candidates[i + 2];
					int owner = (itemMarker[candidate] != Integer.MIN_VALUE) ? markerItem[itemMarker[candidate]] : Integer.MIN_VALUE;
					if(owner != Integer.MIN_VALUE
					&& (itemFlags[owner] & 0x10) != 0 
					&& !contains(passedItems, owner))
						passedItems = append(passedItems, owner);
					else if ((itemFlags[candidate] & 0x10) != 0 
							&& !contains(passedItems, candidate))
						passedItems = append(passedItems, candidate);
				}
			}
			
			// Clearing a slot in inUse[14] hands a newVertex scratch vertex back; the catch block
			// repeats this so a failure does not hold slots.
			if(startCopy != Integer.MIN_VALUE)
				inUse[14][startCopy] = false;
			if(anchorCopy != Integer.MIN_VALUE)
				inUse[14][anchorCopy] = false;
			
			return result;
		}
		catch(Exception ex) 
		{			
			if(startCopy != Integer.MIN_VALUE)
				inUse[14][startCopy] = false;
			
			if(anchorCopy != Integer.MIN_VALUE)
				inUse[14][anchorCopy] = false;
			
			return -1;
		}
	}

	
	// Bisects the start along the way to the ball until a single move applies
	private static final int bisectContacts(int ball)
	{
		int 	applying		= (contacts == null ? 0 : contacts[0] - 2);
		int		result 				= 0;
		int 	centre 		= sphereCentre[ballSphere[ball]];
		int 	start 		= ballStart[ball];
		int		path	= subtractVertex(centre, start);
		int		origin		= newVertex( vertexX[start], vertexY[start], vertexZ[start] );
		
		try 
		{
			int		length			= vertexLength(path);
			int 	reached 	= length;
			int		half				= length;
			int 	timeStep		= stepTimeLeft;
			
			// contactTime starts from zero on every call, while stepTimeLeft carries across calls and loses
			// each step that is added to contactTime.
			contactTime = 0;
			
			// With exactly one move in contacts and a length below 409, the loop never runs and
			// index 0 is returned. Each pass halves half: a length of 4096 gives 2048, 1024, 512,
			// 256, 128, 64, 32, so the half < 41 exits come by the seventh pass.
			while(half >= 409 || applying != 1) 
			{
				half >>= 1;
				
				// No move applied at the last probe, so the start steps forward to reached
				// and the ball target is pushed a further half along the pointer.
				if(applying == 0) 
				{
					addVertex(origin, scaledCopy( path, 
							Engine.divide(reached, length), scratch1), start); 
					reached += half;
					
					addVertex(origin, scaledCopy( path, 
							Engine.divide(reached, length), scratch1), centre); 
					contactTime  += timeStep;
					stepTimeLeft 	= stepTimeLeft - timeStep;
					
					if(half < 41) 
					{
						reached += half;
						
						addVertex(origin, scaledCopy( path, 
								Engine.divide(reached, length), scratch1), centre); 
						contactTime += timeStep >> 1;
						
						return result;
					}
				}
				else if (half < 41) 
				{
					return result;
				}
				else 
				{
					// More than one move applies, or the step is still large, so the ball target
					// is pulled back by half.
					reached -= half;
					
					addVertex(origin, scaledCopy( path, 
							Engine.divide(reached, length), scratch1), centre);
				}
				
				// result ends as the last applying index, counted from the first item at contacts[2];
				// the caller adds 2.
				applying = 0;
				for(int i = 0, len = (contacts == null ? 0 : contacts[0] - 2); i < len; i++) 
				{
					if((i + 2) >= contacts[0])
						throw new RuntimeException();
					
					if(canTouch(contacts[i + 2], ball)) 
					{
						applying++;
						result = i;
					}
				}
				
				timeStep = timeStep >> 1;
			}
			
			return result;
		}
		finally 
		{
			// Released in finally so a RuntimeException from the bounds check still frees both
			// vertices.
			if(path != Integer.MIN_VALUE)
				inUse[14][path] = false; 
			
			if(origin != Integer.MIN_VALUE)
				inUse[14][origin] = false; 
		}
	}

	
	/**
	 * Layout: presence flag, current entry, trayBalls, chuteBalls, chuteMoving, then nine flag bits only
	 * on lane 2. readState reads the same order, so Engine.currentLane must match at write and read
	 * time.
	 */
	public static final void writeState(DataOutputStream out) throws IOException
	{
		if(currentBall != Integer.MIN_VALUE)
		{
			out.writeBoolean(true);
			writeBall(currentBall, out);
		}
		else
			out.writeBoolean(false);
		
		writeBalls(trayBalls, out);
		writeBalls(chuteBalls, out);
		
		out.writeBoolean(chuteMoving);
		
		if(Engine.currentLane == 2)
		{
	        out.writeBoolean( (itemFlags[ findItem(11, 1) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 2) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 3) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 4) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 5) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 6) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 7) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 8) ] & 0x100) != 0 );
	        out.writeBoolean( (itemFlags[ findItem(11, 9) ] & 0x100) != 0 );
		}
	}

	
	/**
	 * Four vertices of three ints each (48 bytes), then one byte; write keeps only the low 8 bits
	 * of the flags.
	 */
	private static final void writeBall(int ball, DataOutputStream stream) throws IOException
	{
		int	v;
		stream.writeInt(vertexX[ v = sphereCentre[ballSphere[ball]] ]);
		stream.writeInt(vertexY[v]);
		stream.writeInt(vertexZ[v]);
		
		stream.writeInt(vertexX[ v = ballVelocity[ball] ]);
		stream.writeInt(vertexY[v]);
		stream.writeInt(vertexZ[v]);
		
		stream.writeInt(vertexX[ v = ballOrientation[ball] ]);
		stream.writeInt(vertexY[v]);
		stream.writeInt(vertexZ[v]);
		
		stream.writeInt(vertexX[ v = ballSpin[ball] ]);
		stream.writeInt(vertexY[v]);
		stream.writeInt(vertexZ[v]);

		stream.write(itemFlags[sphereItem[ballSphere[ball]]]);
	}

	
	private static final void writeBalls(int list[], DataOutputStream out) throws IOException
	{
		int len = (list == null ? 0 : list[0] - 2);
		// The count is a single byte, so only lists of up to 255 entries round-trip.
		out.write(len);
		
		for(int i = 0; i < len; i++) 
		{
			if((i + 2) >= list[0])
				throw new RuntimeException();
			
			writeBall(itemIndex[list[i + 2]], out);
		}
	}

	
	public static final void readState(DataInputStream din) throws IOException
	{
		// The current ball, the tray and the chute are dropped first so the stream rebuilds state from
		// nothing.
		freeBall(currentBall);
		clearTray();
		clearChute();
		
		if(din.readBoolean()) 
		{
			currentBall = newBall(zeroVertex, zeroVertex, unitZ, zeroVertex,
					ballRadius, 0);
			readBall(currentBall, din);
		}
		else
			currentBall = Integer.MIN_VALUE;
		
		trayBalls 	 = readBalls(trayBalls, din);
		chuteBalls = readBalls(chuteBalls, din);
		
		chuteMoving = din.readBoolean();
				
		if(Engine.currentLane == 2)
		{			
			int	ids[] = {
				      findItem(11, 1),
				      findItem(11, 2),
				      findItem(11, 3),
				      findItem(11, 4),
				      findItem(11, 5),
				      findItem(11, 6),
				      findItem(11, 7),
				      findItem(11, 8),
				      findItem(11, 9)
			};
			
	        for(int i = 0; i < ids.length; i++)
	        {
	        	// setFlag runs only when the stored bit differs from the current one.
	        	if(din.readBoolean())
	        		{ if((itemFlags[ids[i]] & 0x100) == 0) setShown(ids[i], true); } 
	        	else 
	        		{ if((itemFlags[ids[i]] & 0x100) != 0) setShown(ids[i], false); }
	        }	
		}
	}


	private static final void readBall(int ball, DataInputStream in) throws IOException
	{
		int	v;
		
		vertexX[ v = sphereCentre[ballSphere[ball]] ] = in.readInt();
		vertexY[v]							= in.readInt();
		vertexZ[v] 						= in.readInt();

		vertexX[ v = ballVelocity[ball]] 			= in.readInt();
		vertexY[v]							= in.readInt();
		vertexZ[v] 						= in.readInt();

		vertexX[ v = ballOrientation[ball] ] 				= in.readInt();
		vertexY[v]							= in.readInt();
		vertexZ[v] 						= in.readInt();

		vertexX[ v = ballSpin[ball]] 			= in.readInt();
		vertexY[v] 						= in.readInt();
		vertexZ[v] 						= in.readInt();

		// Only the low 8 bits come from the stream; higher bits such as 0x100 keep their current
		// value.
		itemFlags[sphereItem[ballSphere[ball]]] &= ~0xFF;
		itemFlags[sphereItem[ballSphere[ball]]] |= in.read(); // Should be 0-255
	}

	
	private static final int[] readBalls(int list[], DataInputStream in) throws IOException
	{
		int 	ball;
		int 	count = in.read();
		for(int i = 0; i < count; i++) 
		{
			readBall(ball = newBall(zeroVertex, zeroVertex, unitZ, zeroVertex, ballRadius, 0),
					in);
			// The list stores the item of each new ball; writeBalls reaches the ball again
			// through itemIndex.
			list = append(list, sphereItem[ballSphere[ball]]);
		}
		
		return list;
	}

	
	public static final void beginRecording()
	{
		recording = new ByteArrayOutputStream();
		recordHeader = new byte[12];
		eventBlock = new byte[45];
		eventBlockLength = 1;
		
		// The first header carries an empty block, since eventBlock[0] starts at 0 and eventBlockLength
		// at 1.
		writeRecord(sphereCentre[ballSphere[currentBall]], 0);
	}

	
	public static final byte[] endRecording()
	{
		if(recording != null)
		{
			byte[] rV = recording.toByteArray();
			
			try 
			{
				// Closing a ByteArrayOutputStream has no effect, so the IOException cannot arise.
				recording.close();
			}
			catch(IOException iox)
			{
				// ignored
			}
			
			recording = null;
	        recordHeader = null;
	        eventBlock = null;
			
			return rV;
		}
		else
			return null;
	}

	
	public static final void beginPlayback(byte[] buffer)
	{
      playback = new ByteArrayInputStream(buffer);
      // On a fresh stream reset returns to position 0, so it changes nothing here.
      playback.reset();
      // Header block
      recordHeader = new byte[12];
      // Read the first record
      readRecord();
      // Apply the first record
      replayEvents();
      // Read the next record
      readRecord();
	}


	/**
	 * Writes a 12-byte header of three 16-bit coordinates, a 16-bit code and a 32-bit vIdB, then
	 * the pending move block, and resets the block to a count of zero, so each header flushes the
	 * moves recorded before it.
	 */
	private static final void writeRecord(int position, int ticks)
	{
		try
		{
			// Each component keeps bits 4 to 19: 0x12345 gives 0x1234, sent big-endian as 0x12
			// then 0x34.
			int 	x		= ((vertexX[position] &	0xFFFF0) >> 4);
			int 	y		= ((vertexY[position] & 	0xFFFF0) >> 4);
			int 	z		= ((vertexZ[position] & 	0xFFFF0) >> 4);
			
			int 	angle	= ((ballAngle[currentBall] & 0xFFFF0) >> 4);
			
		    recordHeader[0] = (byte)(x >> 8);
		    recordHeader[1] = (byte)x;
		    recordHeader[2] = (byte)(y >> 8);
		    recordHeader[3] = (byte)y;
		    recordHeader[4] = (byte)(z >> 8);
		    recordHeader[5] = (byte)z;
		    recordHeader[6] = (byte)(angle >> 8);
		    recordHeader[7] = (byte)angle;
		    recordHeader[8] = (byte)(ticks >> 24);
		    recordHeader[9] = (byte)(ticks >> 16);
		    recordHeader[10] = (byte)(ticks >> 8);
		    recordHeader[11] = (byte)ticks;
		    recording.write(recordHeader);
		    recording.write(eventBlock, 0, eventBlockLength);
		    eventBlock[0] = 0;
		    eventBlockLength = 1;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}


	private static final void recordContact(int ball, int item, int normalVelocity, int contactPoint)
	{
		// Contacts of any ball other than currentBall are neither recorded nor applied here.
		if(ball != currentBall)
			return;
		
		if(recording != null)
		    {
		      // Each move: a zero byte, the move type, its code value, then two vertices as three
		      // 16-bit values each.
		      eventBlock[eventBlockLength] = 0;
		      eventBlock[(eventBlockLength + 1)] = (byte)itemType[item];
		      eventBlock[(eventBlockLength + 2)] = (byte)itemCode[item];
	
		      int	packed = ((vertexX[normalVelocity ] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 3)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 4)] = (byte)packed;
		      
		      packed = ((vertexY[normalVelocity] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 5)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 6)] = (byte)packed;
		      
		      packed = ((vertexZ[normalVelocity] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 7)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 8)] = (byte)packed;
		      
		      packed = ((vertexX[contactPoint] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 9)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 10)] = (byte)packed;
		      
		      packed = ((vertexY[contactPoint] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 11)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 12)] = (byte)packed;
		      
		      packed = ((vertexZ[contactPoint] & 0xFFFF0) >> 4);
		      eventBlock[(eventBlockLength + 13)] = (byte)(packed >> 8);
		      eventBlock[(eventBlockLength + 14)] = (byte)packed;
	
		      // 15 bytes per recorded move
		      eventBlockLength += 15;
		      // eventBlock[0] counts the moves in the current block.
		      eventBlock[0]++;
		    }
		
		Engine.onContact(item, normalVelocity, contactPoint);
	}


    private static final void recordGraze(int ball, int item)
    {
        // If the ball is not the current ball, return
        if (ball != currentBall)
        {
            return;
        }

        //If the data buffer is not null
        if (recording != null)
        {
           // Log the set point
            eventBlock[eventBlockLength] = 1;
            eventBlock[eventBlockLength + 1] = (byte)itemType[item];
            eventBlock[eventBlockLength + 2] = (byte)itemCode[item];
            eventBlockLength += 3;
            eventBlock[0]++;
        }
    }


    private static final void recordImpact(int ball, int item)
    {
        // If the ball is not the current ball, return
        if (ball != currentBall)
        {
            return;
        }

        //If the data buffer is not null
        if (recording != null)
        {
            // Log the data
            eventBlock[eventBlockLength] = 2;
            eventBlock[eventBlockLength + 1] = (byte)itemType[item];
            eventBlock[eventBlockLength + 2] = (byte)itemCode[item];
            eventBlockLength += 3;
            eventBlock[0]++;
        }
        Engine.onImpact(item);
    }


    private static final boolean readRecord()
    {
        //Try to read the next record
        try
        {
            // A read of zero or fewer bytes means the stream is exhausted, and advance stops
            // looping.
            if(playback.read(recordHeader) <= 0)
            {
                return false;
            }

            // The last record's end is this record's start
            setVertex(fromPosition, vertexX[toPosition], vertexY[toPosition], vertexZ[toPosition]);
            fromAngle = toAngle;

            int xb = ((recordHeader[0] & 0xFF) << 8) | (recordHeader[1] & 0xFF);
            int yb = ((recordHeader[2] & 0xFF) << 8) | (recordHeader[3] & 0xFF);
            int zb = ((recordHeader[4] & 0xFF) << 8) | (recordHeader[5] & 0xFF);
            int wb = ((recordHeader[6] & 0xFF) << 8) | (recordHeader[7] & 0xFF);
            // Bytes 8 to 11 are a big-endian 32-bit tick count. It is both the record's duration
            // and the divisor for the interpolation fraction.
            int ticks = ((recordHeader[8] & 0xFF) << 24) | ((recordHeader[9] & 0xFF) << 16) | ((recordHeader[10] & 0xFF) << 8) | (recordHeader[11] & 0xFF);
            recordTicks = ticks;
            // Sign-extend the 16-bit fields and scale them by 16
            vertexX[toPosition] = (xb << 4) | ((32768 & xb) != 0 ? -1 << 20 : 0);
            vertexY[toPosition] = (yb << 4) | ((32768 & yb) != 0 ? -1 << 20 : 0);
            vertexZ[toPosition] = (zb << 4) | ((32768 & zb) != 0 ? -1 << 20 : 0);
            toAngle = (wb << 4) | ((32768 & wb) != 0 ? -1 << 20 : 0);
            recordTicksLeft = ticks;
            recordTicksDone = 0;
            return true;

            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    private static final void replayEvents()
    {
        try
        {
            // Fourteen bytes is the largest payload, for kind 0.
            byte[] header = new byte[14];
            // Read the number of records
            playback.read(header, 0, 1);
            // The record count is one signed byte. 0x80 and above read as negative and run no
            // records.
            byte count = header[0];
            for (int i = 0; i < count; i++)
            {

                playback.read(header, 0, 1);
                byte kind = header[0];
                // Kinds 1, 2, 4 and 5 carry two bytes naming an item. Kind 0 carries two item bytes
                // and two 16-bit triples. Any other kind reads no payload, so the next byte is
                // taken as a kind.
                switch(kind)
                {
                    case 1:
                    {
                        // Kind 1 records are read only to skip their payload.
                        playback.read(header, 0, 2);
                        break;
                    }
                    case 2:
                    {
                        playback.read(header, 0, 2);
                        int item = findItem(header[0], header[1]);

                        Engine.onImpact(item);
                        break;
                    }
                    case 4:
                    {
                        playback.read(header, 0, 2);
                        int item = findItem(header[0], header[1]);
                        Engine.onRingEntered(itemIndex[item]);
                        break;
                    }
                    case 0:
                    {
                        playback.read(header, 0, 14);
                        byte type = header[0];
                        byte code = header[1];

                        int x1 = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
                        int y1 = (header[4] & 0xFF) << 8 | header[5] & 0xFF;
                        int z1 = (header[6] & 0xFF) << 8 | header[7] & 0xFF;
                        int normalVelocity = newVertex((x1 << 4) | ((32768 & x1) != 0 ? -1 << 20 : 0),
                                                   (y1 << 4) | ((32768 & y1) != 0 ? -1 << 20 : 0),
                                                   (z1 << 4) | ((32768 & z1) != 0 ? -1 << 20 : 0));

                        int x2 = (header[8] & 0xFF) << 8 | header[9] & 0xFF;
                        int y2 = (header[10] & 0xFF) << 8 | header[11] & 0xFF;
                        int z2 = (header[12] & 0xFF) << 8 | header[13] & 0xFF;
                        int contactPoint = newVertex((x2 << 4) | ((32768 & x2) != 0 ? -1 << 20 : 0),
                                                   (y2 << 4) | ((32768 & y2) != 0 ? -1 << 20 : 0),
                                                   (z2 << 4) | ((32768 & z2) != 0 ? -1 << 20 : 0));

                        int item = findItem(type, code);
                        Engine.onContact(item, normalVelocity, contactPoint);
                        int index = normalVelocity;
                        // Integer.MIN_VALUE from newVertex is not an index, so inUse[14] is only
                        // cleared for real vertices.
                        if(index != Integer.MIN_VALUE)
                        {
                            inUse[14][index] = false;
                        }
                            
                        index = contactPoint;
                        if(index != Integer.MIN_VALUE)
                        {
                            inUse[14][index] = false;
                        }
                        break;
                    }
                
                    case 5:
                    {
                        playback.read(header, 0, 2);
                        int item = findItem(header[0], header[1]);

                        Engine.onItemPassed(item);
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    public static final void advance(int ticks)
    {
        // Reads a new record only when the current one has no ticks left. If none can be read, the
        // loop ends with state unchanged.
        while(recordTicksLeft != 0 || readRecord())
        {
            // The record outlasts this step, so state is interpolated at recordTicksDone / recordTicks
            // of the way from fromAngle to toAngle. Example: 3 of 12 ticks gives fromAngle plus a
            // quarter of the difference.
            if(ticks < recordTicksLeft)
            {
                recordTicksDone += ticks;
                recordTicksLeft -= ticks;
                
                // Interpolate between the previous and the next record
                int path = differenceVertex(toPosition, fromPosition, scratch1);
                addVertex(fromPosition, scaledCopy(path, Engine.divide(recordTicksDone, recordTicks), scratch1), sphereCentre[ballSphere[currentBall]]);
                ballAngle[currentBall] = fromAngle + Engine.multiply(toAngle - fromAngle, Engine.divide(recordTicksDone, recordTicks));
                return;
            }
            // The step reaches or passes the record's end. The value snaps to toAngle and its
            // queued records are applied before the next header is read. When ticks equals
            // recordTicksLeft exactly, ticks becomes 0 and the loop stops here.
            ticks -= recordTicksLeft;
            ballAngle[currentBall] = toAngle;
            setVertex(sphereCentre[ballSphere[currentBall]], vertexX[toPosition], vertexY[toPosition], vertexZ[toPosition]);
            recordTicksLeft = 0;
            replayEvents();
            // Leftover ticks carry into the next record. Zero or fewer means this step is fully
            // spent.
            if(ticks <= 0)
            {
                break;
            }
            
        }
    }


    /**
     * Copies the centre of the current ball, sphereCentre[ballSphere[currentBall]], into target
     * and returns target.
     */
    public static final int copyBallCentre(int target)
    {
        int centre = sphereCentre[ballSphere[currentBall]];
        return setVertex(target, vertexX[centre], vertexY[centre], vertexZ[centre]);
    }


    public static final void pushChuteBalls()
    {
        // Lists keep their bound in element 0 and entries from index 2, so the count is [0] - 2. A
        // null list counts as empty.
        int ballCount = chuteBalls == null ? 0 : chuteBalls[0] - 2;
        // trayHeads must have at least 4 as its bound, since entry 3 is read next.
        if(3 >= trayHeads[0])
        {
            throw new RuntimeException();
        }
        int chute = trayHeads[3];
        differenceVertex(headStart[chute], headEnd[chute], scratch1);
        int i = 0;

        while(i < ballCount)
        {
            scaledCopy(scratch1, 3686, scratch1);
            if(i + 2 >= chuteBalls[0])
            {
                throw new RuntimeException();
            }
            int velocity = ballVelocity[itemIndex[chuteBalls[i + 2]]];
            setVertex(velocity, vertexX[scratch1], vertexY[scratch1], vertexZ[scratch1]);
            ++i;
        }

        chuteMoving = true;
    }


    /**
     * Bit i-1 of the result is set when pair (11, i) has flag 256, for i from 1 to 9. Example:
     * pairs 1 and 3 flagged give 0b101 = 5. The result never exceeds 511.
     */
    public static final int markerMask()
    {
        int mask = 0;
        int i = 1;
        while(i <= 9)
        {
            int marker = findItem(11, i);
            if((itemFlags[marker] & 256) != 0)
            {
                mask |= 1 << i - 1;
            }

            ++i;
        }

        return mask;
    }


    /**
     * Touches the same nine pairs that markerMask reads.
     */
    public static final void resetMarkerFlags()
    {
        int i = 1;

        while(i <= 9)
        {
            setFlag8(findItem(11, i), true);
            ++i;
        }
    }


    /**
     * Groups are drawn in a fixed order, so later groups paint over earlier ones. Within each
     * group only elements whose itemFlags carry 256 are drawn.
     */
    public static final void paint(Graphics g)
    {
        g.setColor(16776960);
        // Every list keeps its bound in [0] and entries from [2]. The bound check throws before
        // reading past it.
        int faceCount = faceList == null ? 0 : faceList[0] - 2;
        int i = 0;

        while(i < faceCount)
        {
            if(i + 2 >= faceList[0])
            {
                throw new RuntimeException();
            }

            int item = faceItem[faceList[i + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i;
        }

        g.setColor(11154227);
        int ringCount = ringList == null ? 0 : ringList[0] - 2;
        int i2 = 0;

        while(i2 < ringCount)
        {
            if(i2 + 2 >= ringList[0])
            {
                throw new RuntimeException();
            }

            int item = discItem[ringDisc[ringList[i2 + 2]]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i2;
        }

        g.setColor(16711680);
        int railCount = railList == null ? 0 : railList[0] - 2;
        int i3 = 0;

        while(i3 < railCount)
        {
            if(i3 + 2 >= railList[0])
            {
                throw new RuntimeException();
            }

            int item = headItem[railList[i3 + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i3;
        }

        g.setColor(8432383);
        int sphereCount = sphereList == null ? 0 : sphereList[0] - 2;
        int i4 = 0;

        while(i4 < sphereCount)
        {
            if(i4 + 2 >= sphereList[0])
            {
                throw new RuntimeException();
            }

            int item = sphereItem[sphereList[i4 + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i4;
        }

        g.setColor(3385856);
        int cylinderCount = cylinderList == null ? 0 : cylinderList[0] - 2;
        int i5 = 0;

        while(i5 < cylinderCount)
        {
            if(i5 + 2 >= cylinderList[0])
            {
                throw new RuntimeException();
            }

            int item = cylinderItem[cylinderList[i5 + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i5;
        }

        g.setColor(3385856);
        int coneCount = coneList == null ? 0 : coneList[0] - 2;
        int i6 = 0;

        while(i6 < coneCount)
        {
            if(i6 + 2 >= coneList[0])
            {
                throw new RuntimeException();
            }

            int item = coneItem[coneList[i6 + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i6;
        }

        g.setColor(3385856);
        int rootCount = rootList == null ? 0 : rootList[0] - 2;
        int i7 = 0;

        while(i7 < rootCount)
        {
            // rootCylinder has length 1, so every rootList entry must be 0.
            if(i7 + 2 >= rootList[0])
            {
                throw new RuntimeException();
            }

            int item = cylinderItem[rootCylinder[rootList[i7 + 2]]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i7;
        }

        g.setColor(16711935);
        int discCount = discList == null ? 0 : discList[0] - 2;
        int i8 = 0;

        while(i8 < discCount)
        {
            if(i8 + 2 >= discList[0])
            {
                throw new RuntimeException();
            }

            int item = discItem[discList[i8 + 2]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i8;
        }

        g.setColor(16711935);
        int tailCount = tailList == null ? 0 : tailList[0] - 2;
        int i9 = 0;

        while(i9 < tailCount)
        {
            // tailDisc has length 1, so every tailList entry must be 0.
            if(i9 + 2 >= tailList[0])
            {
                throw new RuntimeException();
            }

            int item = discItem[tailDisc[tailList[i9 + 2]]];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i9;
        }

        g.setColor(65280);
        int chuteFaceCount = chuteFaces == null ? 0 : chuteFaces[0] - 2;
        int i10 = 0;

        while(i10 < chuteFaceCount)
        {
            if(i10 + 2 >= chuteFaces[0])
            {
                throw new RuntimeException();
            }

            // chuteFaces entries are item ids themselves, with no mapping array.
            int item = chuteFaces[i10 + 2];
            if((itemFlags[item] & 256) != 0)
            {
                drawItem(item, g);
            }

            ++i10;
        }
    }


    /**
     * The cast to T is unchecked and erased, so any Throwable is rethrown unchanged without a
     * throws clause. The return type only lets callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    // Lists keep their used length in slot 0 and their growth step in slot 1.
    private static int[] newList(int capacity, int step)
    { if(capacity < 0) { throw new RuntimeException(); }
        int[] list;
        (list = new int[capacity + 2])[0] = 2;
        list[1] = 1;
        return list;
    }

    /**
     * When all slots are used, the array grows by list[1] entries. Callers must keep the returned
     * array, because it may be a new one.
     */
    private static int[] append(int[] list, int value)
    { int[] grown;
        if(list[0] == list.length)
        { grown = new int[list[1] + list.length];
            System.arraycopy(list, 0, grown, 0, list.length); list = grown; }
        list[list[0]++] = value;
        return list;
    }

    /**
     * Only indices from 2 up to the used length are searched; the header is never matched.
     */
    private static boolean contains(int[] list, int value)
    { for(int index = 2; index < list[0]; ++index)
        { if(list[index] == value) { return true; } }
        return false;
    }

    /**
     * Removes only the first match, shifting later entries down by one. Returns false and leaves
     * the list unchanged when the value is absent.
     */
    private static boolean remove(int[] list, int value)
    { for(int index = 2; index < list[0]; ++index)
        { if(list[index] == value)
                { if(index >= list[0])
                        { throw new RuntimeException(); }
                    System.arraycopy(list, index + 1, list, index, list.length - (index + 1));
                    --list[0]; return true; }
        }
        return false;
    }

    /**
     * Cuts the array to its used length, header included. The same array comes back when it is
     * already full, and the next append has to grow it.
     */
    private static int[] trimList(int[] list)
    { int[] trimmed;
        if(list[0] < list.length)
        { trimmed = new int[list[0]];
            System.arraycopy(list, 0, trimmed, 0, trimmed.length); list = trimmed; }
        return list;
    }

    // Polynomial approximation of the inverse sine; the sign of the input is restored at the end.
    private static int arcsin(int value)
    { boolean negative = false;
        if(value < 0) { negative = true; value = -value; }
        int root = Engine.sqrt(ONE - value);
        // arcsinCoefficients holds the four coefficients, highest order first, evaluated by Horner's
        // rule.
        int poly = Engine.multiply(arcsinCoefficients[0], value) + arcsinCoefficients[1];
        poly = Engine.multiply(poly, value) - arcsinCoefficients[2];
        poly = Engine.multiply(poly, value) + arcsinCoefficients[3];
        int result = HALF_PI - Engine.multiply(root, poly);
        if(negative) { result = -result; }
        return result;
    }

    // Reads a little-endian 32-bit integer.
    private static int readInt(InputStream stream) throws IOException
    { int byte0 = stream.read();
        int byte1 = stream.read();
        int byte2 = stream.read();
        int byte3 = stream.read();
        return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
    }

    private static void drawLine(Graphics graphics, int from, int to)
    { int delta = newVertex(0, 0, 0);
        int start = newVertex(0, 0, 0);
        int end = newVertex(0, 0, 0);
        project(from, start);
        project(to, end);
        // When only one end has a negative depth, that end is moved along the segment.
        if(vertexZ[start] >= 0 || vertexZ[end] >= 0)
        { if(vertexZ[start] < 0)
            { int diff = differenceVertex(end, start, delta);
                addVertex(end, scaledCopy(diff, Engine.divide(vertexZ[end], vertexZ[end] - vertexZ[start]), delta), start); }
            else if(vertexZ[end] < 0)
            { int diff = differenceVertex(start, end, delta);
                addVertex(start, scaledCopy(diff, Engine.divide(vertexZ[start], vertexZ[start] - vertexZ[end]), delta), end); }
        }
        // The right shift by 12 drops the fraction bits: a coordinate of 40960 lands on pixel 10.
        graphics.drawLine(vertexX[start] >> 12, vertexY[start] >> 12, vertexX[end] >> 12, vertexY[end] >> 12);
        // Releases the temporaries taken at the start so the vertex pool does not fill across
        // calls.
        if(end != Integer.MIN_VALUE) { inUse[14][end] = false; }
        if(start != Integer.MIN_VALUE) { inUse[14][start] = false; }
        if(delta != Integer.MIN_VALUE) { inUse[14][delta] = false; }
    }

    private static void drawCircleArc(Graphics graphics, int center, int axis, int radius, int startAngle, int endAngle, int reserved)
    { int offset = newVertex(ONE, 0, 0);
        int previous = newVertex(0, 0, 0);
        int current = newVertex(0, 0, 0);
        // Radius vector perpendicular to the axis.
        scaledCopy(normalize(differenceVertex(offset,
                scaledCopy(axis, dotProduct(offset, axis), scratch1), scratch1), scratch1),
            radius, offset);
        addVertex(center, offset, previous);
        int sweep;
        // A negative sweep is wrapped by adding TWO_PI before it is split into 8 equal
        // rotations.
        if((sweep = endAngle - startAngle) < 0) { sweep += TWO_PI; }
        int step = 8;
        step = -Engine.divide(sweep, step << 12);
        for(int segment = 0; segment < 8; ++segment)
        {
            rotateVertex(offset, axis, step, offset);
            addVertex(center, offset, current);
            drawLine(graphics, previous, current);
            // Copies the new point into previous so that the next segment starts where this one
            // ended.
            setVertex(previous, vertexX[current], vertexY[current], vertexZ[current]);
        }
        // Releases the three temporaries; every call must return its vertex slots or the 600-slot
        // pool runs out.
        if(offset != Integer.MIN_VALUE) { inUse[14][offset] = false; }
        if(previous != Integer.MIN_VALUE) { inUse[14][previous] = false; }
        if(current != Integer.MIN_VALUE) { inUse[14][current] = false; }
    }


    /**
     * Takes the lowest free slot and marks it used. Throws RuntimeException once all 600 slots are
     * taken.
     */
    public static final int newVertex(int x, int y, int z)
    { for(int slot = 0; slot < 600; ++slot)
        { if(!inUse[14][slot])
                { return setVertex(slot, x, y, z); } }
        throw new RuntimeException();
    }

    /**
     * Marks the slot used even if it was free, so writing into a released slot reserves it again.
     */
    private static int setVertex(int slot, int x, int y, int z)
    { inUse[14][slot] = true;
        vertexX[slot] = x;
        vertexY[slot] = y;
        vertexZ[slot] = z;
        return slot; }


    public static final int vertexLength(int vertex)
    { int x = vertexX[vertex];
        int y = vertexY[vertex];
        int z = vertexZ[vertex];
        return Engine.sqrt(Engine.multiply(x, x) + Engine.multiply(y, y) + Engine.multiply(z, z));
    }


    public static final int normalize(int source, int target)
    { int length = vertexLength(source);
        return setVertex(target,
            Engine.divide(vertexX[source], length),
            Engine.divide(vertexY[source], length),
            Engine.divide(vertexZ[source], length));
    }

    //Adds Vertexes
    public static final int addVertex(int first, int second, int target)
    { return setVertex(target, vertexX[first] + vertexX[second],
            vertexY[first] + vertexY[second], vertexZ[first] + vertexZ[second]);
    }

    /**
     * Allocates a new pool slot, which the caller has to release.
     */
    private static int subtractVertex(int first, int second)
    { return newVertex(vertexX[first] - vertexX[second], vertexY[first] - vertexY[second], vertexZ[first] - vertexZ[second]); }


    public static final int differenceVertex(int first, int second, int target)
    { return setVertex(target, vertexX[first] - vertexX[second], vertexY[first] - vertexY[second], vertexZ[first] - vertexZ[second]); }


    public static final int scaledCopy(int source, int factor, int target)
    { return setVertex(target,
            Engine.multiply(vertexX[source], factor),
            Engine.multiply(vertexY[source], factor),
            Engine.multiply(vertexZ[source], factor));
    }

    private static int dividedCopy(int source, int factor, int target)
    { return setVertex(target,
            Engine.divide(vertexX[source], factor),
            Engine.divide(vertexY[source], factor),
            Engine.divide(vertexZ[source], factor));
    }


    public static final int dotProduct(int first, int second)
    { return Engine.multiply(vertexX[first], vertexX[second]) + Engine.multiply(vertexY[first], vertexY[second]) + Engine.multiply(vertexZ[first], vertexZ[second]); }


    /**
     * Allocates a new pool slot, which the caller has to release.
     */
    private static int crossProduct(int first, int second)
    { return newVertex(Engine.multiply(vertexY[first], vertexZ[second])
            - Engine.multiply(vertexZ[first], vertexY[second]), Engine.multiply(vertexZ[first], vertexX[second]) - Engine.multiply(vertexX[first], vertexZ[second]), Engine.multiply(vertexX[first], vertexY[second]) - Engine.multiply(vertexY[first], vertexX[second])); }

    //Cross product of two vertexes, stored into the target vertex
    public static final int crossVertexOf(int first, int second, int target)
    { return setVertex(target, Engine.multiply(vertexY[first], vertexZ[second])
            - Engine.multiply(vertexZ[first], vertexY[second]), Engine.multiply(vertexZ[first], vertexX[second]) - Engine.multiply(vertexX[first], vertexZ[second]), Engine.multiply(vertexX[first], vertexY[second]) - Engine.multiply(vertexY[first], vertexX[second])); }


    // Rotates a vertex around a unit axis by the given angle (Rodrigues' rotation formula).
    private static int rotateVertex(int point, int axis, int radians, int target)
    { int turn = Engine.divide(radians, TWO_PI);
        // The sine is taken as the cosine of a quarter turn minus the angle.
        int sin = Engine.cos(Engine.quarterTurn - turn);
        int cos = Engine.cos(Engine.divide(radians, TWO_PI));
        int rest = ONE - cos;
        int ax = vertexX[axis];
        int ay = vertexY[axis];
        int az = vertexZ[axis];
        int px = vertexX[point];
        int py = vertexY[point];
        int pz = vertexZ[point];
        int x = Engine.multiply(cos + Engine.multiply(rest, Engine.multiply(ax, ax)), px)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ax, ay)) - Engine.multiply(sin, az), py)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ax, az)) + Engine.multiply(sin, ay), pz);
        int y = Engine.multiply(cos + Engine.multiply(rest, Engine.multiply(ay, ay)), py)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ax, ay)) + Engine.multiply(sin, az), px)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ay, az)) - Engine.multiply(sin, ax), pz);
        int z = Engine.multiply(cos + Engine.multiply(rest, Engine.multiply(az, az)), pz)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ax, az)) - Engine.multiply(sin, ay), px)
            + Engine.multiply(Engine.multiply(rest, Engine.multiply(ay, az)) + Engine.multiply(sin, ax), py);
        return setVertex(target, x, y, z);
    }


    /**
     * Takes the lowest free of 200 item slots. It starts with Integer.MIN_VALUE in itemMarker and
     * only bit 256 set in itemFlags. Throws RuntimeException once every slot is taken.
     */
    private static int newItem(int type, int index)
    { for(int slot = 0; slot < 200; ++slot)
        { if(!inUse[12][slot])
                { inUse[12][slot] = true; itemType[slot] = type; itemIndex[slot] = index; itemMarker[slot] = Integer.MIN_VALUE; itemFlags[slot] = 256; return slot; }
        } throw new RuntimeException(); }

    private static void setFlag8(int item, boolean on)
    { if(on) { itemFlags[item] |= 8; } else { itemFlags[item] &= ~8; } }

    private static void setFlag16(int item, boolean on)
    { if(on) { itemFlags[item] |= 16; } else { itemFlags[item] &= -17; } }

    private static void setFlag256(int item, boolean on)
    { if(on) { itemFlags[item] |= 256; } else { itemFlags[item] &= -257; } }
}
