import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class Geometry {

    private static int[] offsetTable = {-76, 304, 868, 6433};
    // allocation flags of each pool
    static boolean[][] flags = { new boolean[10], new boolean[45], new boolean[75], new boolean[65], new boolean[10], new boolean[20], new boolean[1], new boolean[1], new boolean[10], new boolean[15], new boolean[10], new boolean[12], new boolean[200], new boolean[2], new boolean[600] };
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
    private static int nodeA = newVertex(0, 0, 0);
    // Scratch vectors that the vector helpers write their results into
    private static int epsilonLow = newVertex(0, 0, 0);
    private static int epsilonMid = newVertex(0, 0, 0);
    private static int epsilonHigh = newVertex(0, 0, 0);
    private static int originV = newVertex(0, 0, 0);
    public static int[] codeValues = new int[200];
    public static int[] edgeTo = new int[200];
    static int[] edgeFlags = new int[200];
    public static int[] edgeCount = new int[200];
    private static int[] cellOwner = new int[200];
    private static int rootId = newVertex(0, 0, ONE);
    public static int[] bodyIndex = new int[10];
    private static int[] anchorVertex = new int[10];
    static int[] codeLengths = new int[10];
    private static int[] idsB = new int[10];
    private static int[] fourthVertex = new int[10];
    static int[] codeBits = new int[10];
    private static int[] edgeIndex = new int[45];
    private static int[] edgeLengthA = new int[45];
    private static int[] edgeP1 = new int[45];
    private static int[] edgeLengthB = new int[45];
    private static int[] edgeP3 = new int[45];
    private static int[] edgeAngleA = new int[45];
    private static int[][] edgeLinks = new int[45][];
    private static int[] groupTwoIds = new int[75];
    public static int[] groupThreeX = new int[75];
    public static int[] groupThreeY = new int[75];
    private static int[] distanceCodes = new int[65];
    private static int[] distanceExtras = new int[65];
    private static int[] bodySlot = new int[10];
    private static int[] bodyA = new int[10];
    private static int[] bodyB = new int[10];
    private static int[] bodyLimit = new int[10];
    private static int[] bodyDist = new int[10];
    public static int[] distanceBases = new int[20];
    public static int[] limbA = new int[20];
    public static int[] heightE = new int[20];
    public static int[] limbLength = new int[20];
    private static int[] rootSlot = new int[1];
    private static int[] radiusF = new int[1];
    private static int[] armStart = new int[1];
    private static int[] armEnd = new int[1];
    private static int[] minF = new int[1];
    private static int[] minG = new int[1];
    private static int[] maxG = new int[1];
    private static int[] bandIndex = new int[1];
    private static int[] radiusH = new int[1];
    private static int[] bandWidth = new int[1];
    private static int[] bandHeight = new int[1];
    private static int[] angleH = new int[1];
    private static int[] minH = new int[1];
    private static int[] maxH = new int[1];
    private static int[] groupNineIds = new int[10];
    private static int[] partA = new int[10];
    private static int[] angleI = new int[10];
    private static int[] partC = new int[10];
    private static int[] partD = new int[10];
    private static int[] partE = new int[10];
    private static int[] edgeScaleI = new int[10];
    private static int[] heightI = new int[10];
    private static int[] offsetI = new int[10];
    private static int[] limitHighI = new int[10];
    private static int[] limitLowI = new int[10];
    static int[] groupTenIds = new int[15];
    static int[] jointOffset = new int[15];
    public static int[] jointRadius = new int[15];
    public static int[] clusterIndex = new int[10];
    private static int[] clusterCursor = new int[10];
    private static int[] markerSlot = new int[12];
    private static int[] prevA = new int[2];
    static int[] linkFirst = new int[2];
    private static int[] paramP = new int[2];
    private static int[] paramQ = new int[2];
    private static int[] paramR = new int[2];
    static int[] linkSecond = new int[2];
    private static int[] histP = new int[2];
    private static int[] histQ = new int[2];
    private static int[] histR = new int[2];
    static int[] frameTable = new int[2];
    private static int[][][] coefMatrix = new int[2][3][3];
    private static int bitCount;
    static int currentId;
    private static int stateB;
    private static int stateC;
    private static int[] sequenceA;
    static int frameCursor = 0;
    static int[][] edgeTable;
    static int bgClock;
    private static int[] entryList;
    private static int[] listB;
    private static int[] distanceList;
    private static int[] leftList;
    private static int[] listE;
    private static int[] listF;
    private static int[] flagList;
    private static int[] listH;
    private static int[] listI;
    private static int[] listJ;
    private static int[] tailList;
    private static int[][] outputRows;
    private static int[][] outputBlocks;
    private static int[] sortedSymbols;
    private static int[] activeSymbols;
    private static int[] pending;
    static int currentSlot;
    private static int pointA;
    private static int bitPos;
    private static int cachedValue;
    static int clipCount;
    private static int startSample;
    private static int endSample;
    static int angle;
    static int cursor;
    private static int[] listO;
    private static int[] listP;
    private static int[] pathC;
    static int[] pathIndices;
    public static boolean finished;
    private static int[] moveList = newList(0, 1);
    private static int gainB;
    private static int gainC;
    private static int lastIndex;
    private static int firstMatch;
    static ByteArrayOutputStream dataBuffer;
    private static ByteArrayInputStream inBuffer;
    private static byte[] headerBytes;
    private static byte[] bodyBytes;
    private static int pendingTicks;
    private static int remainingTicks;
    private static int nextValue;
    private static int bodyLength;
    /**
     * These are set up once at class load. readNextRecord writes into curX and reads the
     * coefficients at curSlot.
     */
    private static int curX = newVertex(0, 0, 0);
    private static int curSlot = newVertex(0, 0, 0);
    private static int prevValue = newVertex(0, 0, 0);
    private static int curValue = newVertex(0, 0, 0);
    // Five coefficients for each pair of surface kinds, indexed kind*30 + surface*5.
    private static int[] costTable = { ONE * 2, 0xCCC, 0x28, 0, 0xCC, ONE, HALF, 0xCC, 0, 0x333, ONE, ONE, 0, ONE, 0, ONE, ONE, 0x199, 0, ONE, ONE, 0xF33, 0, 0, 0xCC, 0x1333, 0x999, 0x7A, 0, 0x147 };


    // Tests whether the rule at ruleIndex applies to the given node; the rule's type selects the shape test.
    private static boolean evaluateRule(final int ruleIndex, final int constraintNodeIndex) {
        // edgeTo holds the rule type and edgeCount the index into that type's tables. Type 11
        // never applies; any other unlisted type falls through to the final isRenderable call.
        switch (edgeTo[ruleIndex]) {
            case 0: {
                final int bodyIndexInConstraint = edgeCount[ruleIndex];
                final int constraintNode = constraintNodeIndex;
                final int circleIndex = bodyIndexInConstraint;
                // A rule that refers to the tested node itself never applies.
                if (bodyIndexInConstraint == constraintNode) {
                    return false;
                }
                return jointCanReach(bodyIndex[circleIndex], constraintNode);
            }
            case 1: {
                final int rightAngleBodyIndexInConstraint = edgeCount[ruleIndex];
                final int someNodeIndex = constraintNodeIndex;
                final int squareIndex = rightAngleBodyIndexInConstraint;
                if (!isRenderable(edgeIndex[squareIndex])) {
                    return false;
                }
                // dist is measured from the joint position and dist2 from the anchor vertex, both
                // along edgeAngleA from edgeP1. The swept path runs from the anchor to the joint.
                final int dist = dotProduct(differenceVertex(jointOffset[bodyIndex[someNodeIndex]], edgeP1[squareIndex], epsilonLow), edgeAngleA[squareIndex]);
                final int dist2 = dotProduct(differenceVertex(anchorVertex[someNodeIndex], edgeP1[squareIndex], epsilonLow), edgeAngleA[squareIndex]);

                int radius = jointRadius[bodyIndex[someNodeIndex]];
                // Hit candidates are an endpoint within radius of the plane, or endpoints on
                // opposite sides so the path crosses it (product negative).
                if (dist < radius && dist > -radius || dist2 < radius && dist2 > -radius || Engine.multiply(dist2, dist) < 0) {
                    int signedRadius = radius;
                    if (dist2 < 0) {
                        signedRadius = -radius;
                    }
                    int vertexIndex;
                    // When dist2 == dist, factor2 would be zero, so the anchor is used instead of
                    // dividing.
                    if (dist2 <= radius && dist2 >= -radius || dist2 == dist) {
                        vertexIndex = anchorVertex[someNodeIndex];
                    } else {
                        final int elen = differenceVertex(jointOffset[bodyIndex[someNodeIndex]], anchorVertex[someNodeIndex], epsilonLow);
                        final int factor1 = dist2 - signedRadius;
                        final int factor2 = dist2 - dist;
                        // r is the fraction of the path from anchor to joint at which the sphere
                        // first touches the plane. For example, dist2=10, dist=-6 and radius=2
                        // give (10-2)/(10+6) = 8/16, which is half-way.
                        final int r = Engine.divide(factor1, factor2);
                        // A fraction outside 0..ONE lies outside the path, so there is no
                        // contact.
                        if (r < 0 || r > Geometry.ONE) {
                            return false;
                        }
                        final int scaledElen = scaledCopy(elen, r, epsilonLow);
                        vertexIndex = addVertex(anchorVertex[someNodeIndex], scaledElen, epsilonLow);
                    }

                    final int P2MPI = differenceVertex(vertexIndex, edgeP1[squareIndex], epsilonMid);
                    final int inter1 = dotProduct(edgeAngleA[squareIndex], P2MPI);
                    final int iInter = scaledCopy(edgeAngleA[squareIndex], inter1, epsilonMid);
                    // This removes the component along edgeAngleA, leaving the contact point in
                    // the plane.
                    final int i = differenceVertex(vertexIndex, iInter, epsilonHigh);
                    final int iMPI = differenceVertex(i, edgeP1[squareIndex], epsilonLow);
                    final int edgeA = differenceVertex(edgeLengthA[squareIndex], edgeP1[squareIndex], epsilonMid);
                    final int iMPIL1 = vertexLength(edgeA);
                    final int iLength = dotProduct(iMPI, productCopy(edgeA, iMPIL1, epsilonMid));
                    final int edgeB = differenceVertex(edgeLengthB[squareIndex], edgeP1[squareIndex], epsilonMid);
                    final int iMPIL2 = vertexLength(edgeB);
                    final int i2Length = dotProduct(iMPI, productCopy(edgeB, iMPIL2, epsilonMid));
                    // The point must fall within the span of both edges from edgeP1 to count as
                    // inside the face.
                    if (iLength > 0 && iLength <= iMPIL1 && i2Length > 0 && i2Length <= iMPIL2) {
                        if (edgeLinks[squareIndex] != null) {
                            // Entry 0 holds the used length and cluster ids start at index 2, so
                            // length is the number of cluster ids.
                            final int length = edgeLinks[squareIndex] == null ? 0 : edgeLinks[squareIndex][0] - 2;
                            for (int w = 0; w < length; ++w) {
                                if (w + 2 >= edgeLinks[squareIndex][0]) {
                                    throw new RuntimeException();
                                }
                                final int linkedCluster = edgeLinks[squareIndex][w + 2];

                                // The first linked cluster whose ring contains the point decides
                                // the result. If none does, the face hit stands.
                                if (isNearLimb(linkedCluster, i)) {
                                    return tryClaimCluster(linkedCluster, someNodeIndex);
                                }
                            }
                        }

                        return true;
                    }
                }
                return false;
            }
            case 2: {
                final int rightAngleBodyIndexInConstraint2 = edgeCount[ruleIndex];
                final int someNodeIndex2 = constraintNodeIndex;
                final int squareIndex2 = rightAngleBodyIndexInConstraint2;
                if (!isRenderable(groupTwoIds[squareIndex2])) {
                    return false;
                }

                final int lineToCentre = differenceVertex(groupThreeY[squareIndex2], groupThreeX[squareIndex2], epsilonLow);
                int lineToCentreLength = vertexLength(lineToCentre);
                final int unitLineToCentreVertex = productCopy(lineToCentre, lineToCentreLength, epsilonLow);
                final int centreToCircle = differenceVertex(jointOffset[bodyIndex[someNodeIndex2]], groupThreeX[squareIndex2], epsilonMid);
                int n = dotProduct(centreToCircle, unitLineToCentreVertex);
                // Only positions whose projection lies between the segment's two vertices are
                // tested.
                if (n < 0 || n > lineToCentreLength) {
                    return false;
                }
                final int componentPerp = vertexLength(differenceVertex(scaledCopy(unitLineToCentreVertex, n, epsilonLow), centreToCircle, epsilonLow));
                // The joint already lies within radius of the segment's line.
                if (componentPerp < jointRadius[bodyIndex[someNodeIndex2]]) {
                    return true;
                }
                final int SDGTTC = vertexLength(differenceVertex(jointOffset[bodyIndex[someNodeIndex2]], anchorVertex[someNodeIndex2], epsilonLow));
                // This branch runs only if the joint moved away from its anchor and the line lies
                // within the movement length plus radius.
                if (SDGTTC != 0 && componentPerp <= SDGTTC + jointRadius[bodyIndex[someNodeIndex2]]) {
                    final int LX1X2 = vertexX[groupThreeX[squareIndex2]];
                    final int LY1Y2 = vertexY[groupThreeX[squareIndex2]];
                    final int LZ1Z2 = vertexZ[groupThreeX[squareIndex2]];
                    final int JX3X4 = vertexX[groupThreeY[squareIndex2]];
                    final int JY3Y4 = vertexY[groupThreeY[squareIndex2]];
                    final int JZ3Z4 = vertexZ[groupThreeY[squareIndex2]];
                    final int KX5X6 = vertexX[anchorVertex[someNodeIndex2]];
                    final int KY5Y6 = vertexY[anchorVertex[someNodeIndex2]];
                    final int KZ5Z6 = vertexZ[anchorVertex[someNodeIndex2]];
                    final int MX7X8 = vertexX[jointOffset[bodyIndex[someNodeIndex2]]];
                    final int MY7Y8 = vertexY[jointOffset[bodyIndex[someNodeIndex2]]];
                    final int MZ7Z8 = vertexZ[jointOffset[bodyIndex[someNodeIndex2]]];
                    final int K31 = JX3X4 - LX1X2;
                    final int K32 = JY3Y4 - LY1Y2;
                    final int K33 = JZ3Z4 - LZ1Z2;
                    final int R1 = Engine.multiply(K31, K31) + Engine.multiply(K32, K32) + Engine.multiply(K33, K33);
                    final int K41 = MX7X8 - KX5X6;
                    final int K42 = MY7Y8 - KY5Y6;
                    final int K43 = MZ7Z8 - KZ5Z6;
                    final int cross = Engine.multiply(K31, K41) + Engine.multiply(K32, K42) + Engine.multiply(K33, K43);
                    final int IN = -cross;
                    final int negR2 = -(Engine.multiply(K41, K41) + Engine.multiply(K42, K42) + Engine.multiply(K43, K43));
                    final int K21 = KX5X6 - LX1X2;
                    final int K22 = KY5Y6 - LY1Y2;
                    final int K23 = KZ5Z6 - LZ1Z2;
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
                        final int X13 = LX1X2 + Engine.multiply(s, K31);
                        final int Y13 = LY1Y2 + Engine.multiply(s, K32);
                        final int Z13 = LZ1Z2 + Engine.multiply(s, K33);
                        final int X14 = KX5X6 + Engine.multiply(t, K41);
                        final int Y14 = KY5Y6 + Engine.multiply(t, K42);
                        final int Z14 = KZ5Z6 + Engine.multiply(t, K43);
                        final int dX = X14 - X13;
                        final int dY = Y14 - Y13;
                        final int dZ = Z14 - Z13;
                        final int L13L14 = Engine.sqrt(Engine.multiply(dX, dX) + Engine.multiply(dY, dY) + Engine.multiply(dZ, dZ));
                        if (L13L14 < jointRadius[bodyIndex[someNodeIndex2]]) {
                            return true;
                        }
                    }
                }
                return false;
            }
            case 3: {
                final int rightAngleBodyIndexInConstraint3 = edgeCount[ruleIndex];
                final int constraintNodeIndex2 = constraintNodeIndex;
                final int circleIndex2 = rightAngleBodyIndexInConstraint3;
                if (!isRenderable(distanceCodes[circleIndex2])) {
                    return false;
                }

                final int nodeCoord = vertexLength(differenceVertex(distanceExtras[circleIndex2], jointOffset[bodyIndex[constraintNodeIndex2]], epsilonLow));
                // The current position already overlaps the point.
                if (nodeCoord < jointRadius[bodyIndex[constraintNodeIndex2]]) {
                    return true;
                }
                final int bodyToCentre = differenceVertex(jointOffset[bodyIndex[constraintNodeIndex2]], anchorVertex[constraintNodeIndex2], epsilonLow);
                final int bodyCoord = vertexLength(bodyToCentre);
                // Movements shorter than 4 are not swept, so near-zero lengths are never divided
                // by.
                if (bodyCoord < 4) {
                    return false;
                }
                final int rightAngleBodyPointCentreCoordMultiple = scaleVertex(bodyToCentre, epsilonLow);
                final int node2Point = differenceVertex(distanceExtras[circleIndex2], anchorVertex[constraintNodeIndex2], epsilonMid);
                final int distanceAlongRight = dotProduct(node2Point, rightAngleBodyPointCentreCoordMultiple);
                // The point must project strictly between anchor and joint along the movement.
                if (distanceAlongRight <= 0 || distanceAlongRight >= bodyCoord) {
                    return false;
                }
                final int multiple = dotProduct(node2Point, rightAngleBodyPointCentreCoordMultiple);
                final int offsetNode2PointCoords = scaledCopy(rightAngleBodyPointCentreCoordMultiple, multiple, epsilonLow);
                final int node2PointLineVect = differenceVertex(node2Point, offsetNode2PointCoords, epsilonLow);
                final int node2PointLineVectLength = vertexLength(node2PointLineVect);
                if (node2PointLineVectLength < jointRadius[bodyIndex[constraintNodeIndex2]]) {
                    return true;
                }
                return false;
            }
            case 4:
                return bodyCanReach(edgeCount[ruleIndex], constraintNodeIndex);
            case 5:
                return limbCanReach(edgeCount[ruleIndex], constraintNodeIndex);
            case 6: {
                final int limbIndexInConstraint = edgeCount[ruleIndex];
                final int someNodeIndex3 = constraintNodeIndex;
                final int bodyAIndex = limbIndexInConstraint;
                // The body test for the referenced body must pass first, then the limb's own shape
                // is checked.
                if (!bodyCanReach(rootSlot[bodyAIndex], someNodeIndex3)) {
                    return false;
                }

                final int node3Offset = differenceVertex(jointOffset[bodyIndex[someNodeIndex3]], bodyA[rootSlot[bodyAIndex]], epsilonLow);
                final int dist3 = dotProduct(node3Offset, bodyB[rootSlot[bodyAIndex]]);
                final int node4Offset = differenceVertex(anchorVertex[someNodeIndex3], bodyA[rootSlot[bodyAIndex]], epsilonMid);
                final int dist4 = dotProduct(node4Offset, bodyB[rootSlot[bodyAIndex]]);
                final int limit2 = bodyLimit[rootSlot[bodyAIndex]];
                // At least one endpoint must be at or below the limit and at least one at or above
                // zero along bodyB.
                if ((dist4 <= limit2 || dist3 <= limit2) && (dist4 >= 0 || dist3 >= 0)) {
                    final int node3PP1 = differenceVertex(node3Offset, scaledCopy(bodyB[rootSlot[bodyAIndex]], dist3, epsilonHigh), epsilonLow);
                    final int node4PP1 = differenceVertex(node4Offset, scaledCopy(bodyB[rootSlot[bodyAIndex]], dist4, epsilonHigh), epsilonMid);
                    final int node4PP1M = vertexLength(node4PP1);
                    final int node3PP1M = vertexLength(node3PP1);
                    final int limbLength = bodyDist[rootSlot[bodyAIndex]];
                    // Hit if the joint is within radius of the surface at distance bodyDist, or
                    // the endpoints lie on opposite sides of it.
                    if (Math.abs(limbLength - node3PP1M) < jointRadius[bodyIndex[someNodeIndex3]] || (node4PP1M < limbLength && node3PP1M > limbLength) || (node4PP1M > limbLength && node3PP1M < limbLength)) {
                        final int node4ProjectionOnF3F4Line = Geometry.ONE + Engine.divide(dotProduct(node4PP1, radiusF[bodyAIndex]), node4PP1M);
                        final int node4LineOfMuViewAngle = (dotProduct(node4PP1, minF[bodyAIndex]) < 0) ? (-node4ProjectionOnF3F4Line) : node4ProjectionOnF3F4Line;
                        final int node3ProjectionOnF3F4Line = Geometry.ONE + Engine.divide(dotProduct(node3PP1, radiusF[bodyAIndex]), node3PP1M);
                        final int node3LineOfMuViewAngle = (dotProduct(node3PP1, minF[bodyAIndex]) < 0) ? (-node3ProjectionOnF3F4Line) : node3ProjectionOnF3F4Line;
                        // When maxG < minG the accepted band wraps. With minG=5 and maxG=-5, a
                        // value of 7 is accepted and 0 is rejected. When maxG >= minG, only the
                        // open interval counts.
                        if ((node4LineOfMuViewAngle > minG[bodyAIndex] && node4LineOfMuViewAngle < maxG[bodyAIndex]) || (node3LineOfMuViewAngle > minG[bodyAIndex] && node3LineOfMuViewAngle < maxG[bodyAIndex]) || (maxG[bodyAIndex] < minG[bodyAIndex] && (node4LineOfMuViewAngle < maxG[bodyAIndex] || node4LineOfMuViewAngle > minG[bodyAIndex])) || (maxG[bodyAIndex] < minG[bodyAIndex] && (node3LineOfMuViewAngle < maxG[bodyAIndex] || node3LineOfMuViewAngle > minG[bodyAIndex]))) {
                            return true;
                        }
                    }
                }

                return false;
            }
            case 7: {
                final int limbIndexInConstraint2 = edgeCount[ruleIndex];
                final int someNodeIndex4 = constraintNodeIndex;
                final int qObjIndex = limbIndexInConstraint2;
                boolean b = false;
                if (limbCanReach(bandIndex[qObjIndex], someNodeIndex4)) {
                    final int circleOffset = differenceVertex(jointOffset[bodyIndex[someNodeIndex4]], limbA[bandIndex[qObjIndex]], epsilonLow);
                    final int distanceCircleCentreAboveLimbPlane = dotProduct(circleOffset, heightE[bandIndex[qObjIndex]]);
                    final int j = jointRadius[bodyIndex[someNodeIndex4]];
                    // A joint farther than its radius from the plane cannot touch.
                    if (distanceCircleCentreAboveLimbPlane > j || distanceCircleCentreAboveLimbPlane < -j) {
                        return false;
                    }
                    final int L1S = scaledCopy(heightE[bandIndex[qObjIndex]], distanceCircleCentreAboveLimbPlane, epsilonMid);
                    final int L1PS = vertexLength(differenceVertex(circleOffset, L1S, epsilonMid));
                    final int newRb = limbLength[bandIndex[qObjIndex]];
                    final int TcP1 = scaledCopy(L1S, Engine.divide(newRb, L1PS), epsilonHigh);
                    final int minDistFromL1MidPlane = vertexLength(differenceVertex(circleOffset, TcP1, epsilonLow));
                    // The current position touches, but the angular check below can still clear b.
                    if (minDistFromL1MidPlane < j) {
                        b = true;
                    }
                    final int node4Offset = differenceVertex(anchorVertex[someNodeIndex4], limbA[bandIndex[qObjIndex]], epsilonLow);
                    final int distanceNode4CentreAboveLimbPlane = dotProduct(node4Offset, heightE[bandIndex[qObjIndex]]);
                    final int liSTb = Engine.multiply(distanceCircleCentreAboveLimbPlane, distanceNode4CentreAboveLimbPlane);
                    // The result goes into TcP1's storage. TcP1 has already been consumed at the
                    // line above, so reusing it is safe for this sequence.
                    final int TbP2 = scaledCopy(heightE[bandIndex[qObjIndex]], distanceNode4CentreAboveLimbPlane, TcP1);
                    // The result is written into TbP2's own storage, so from here TbP2 holds the
                    // in-plane part of node4Offset. The return value is not needed.
                    differenceVertex(node4Offset, TbP2, TbP2);
                    final int node4PBM = vertexLength(TbP2);
                    if (liSTb < 0) {
                        final int deltaDist = limbLength[bandIndex[qObjIndex]] - L1PS;
                        final int deltaDist2 = limbLength[bandIndex[qObjIndex]] - node4PBM;
                        int minDist2;
                        if (deltaDist > deltaDist2) {
                            // The heights have opposite signs, so the path crosses the plane. The
                            // radial gap at the crossing is interpolated by the height fraction.
                            // For example, gaps 8 and 4 with heights 3 and -1 give 4 + 4*(1/4) =
                            // 5.
                            minDist2 = deltaDist2 + Engine.multiply(deltaDist - deltaDist2, Math.abs(Engine.divide(distanceNode4CentreAboveLimbPlane, distanceNode4CentreAboveLimbPlane - distanceCircleCentreAboveLimbPlane)));
                        } else {
                            minDist2 = deltaDist + Engine.multiply(deltaDist2 - deltaDist, Math.abs(Engine.divide(distanceCircleCentreAboveLimbPlane, distanceNode4CentreAboveLimbPlane - distanceCircleCentreAboveLimbPlane)));
                        }
                        if (Math.abs(minDist2) < j) {
                            b = true;
                        }
                    }

                    if (b) {
                        final int d2L2ViewAngleProjection = Geometry.ONE + Engine.divide(dotProduct(TbP2, radiusH[qObjIndex]), node4PBM);
                        final int d2L2ViewAngle = (dotProduct(TbP2, angleH[qObjIndex]) < 0) ? (-d2L2ViewAngleProjection) : d2L2ViewAngleProjection;
                        final int node3ViewAngleProjection = Geometry.ONE + Engine.divide(dotProduct(L1S, radiusH[qObjIndex]), L1PS);
                        final int node3ViewAngle = (dotProduct(L1S, angleH[qObjIndex]) < 0) ? (-node3ViewAngleProjection) : node3ViewAngleProjection;
                        b = (d2L2ViewAngle > minH[qObjIndex] && d2L2ViewAngle < maxH[qObjIndex]) || (node3ViewAngle > minH[qObjIndex] && node3ViewAngle < maxH[qObjIndex]) || (maxH[qObjIndex] < minH[qObjIndex] && (d2L2ViewAngle < maxH[qObjIndex] || d2L2ViewAngle > minH[qObjIndex])) || (maxH[qObjIndex] < minH[qObjIndex] && (node3ViewAngle < maxH[qObjIndex] || node3ViewAngle > minH[qObjIndex]));
                    }
                }

                return b;
            }
            case 8: {
                final int rightAngleBodyIndexInConstraint4 = edgeCount[ruleIndex];
                final int constraintNodeIndex3 = constraintNodeIndex;
                final int squareIndex3 = rightAngleBodyIndexInConstraint4;
                if (!isRenderable(groupNineIds[squareIndex3])) {
                    return false;
                }

                // This local shadows the field, which is why the field is qualified with the class
                // name here.
                final int jointRadius = Geometry.jointRadius[bodyIndex[constraintNodeIndex3]];

                final int node2Offset = differenceVertex(anchorVertex[constraintNodeIndex3], edgeScaleI[squareIndex3], epsilonLow);
                final int node2PointProjOnVect = dotProduct(node2Offset, angleI[squareIndex3]);
                final int centreOffset = differenceVertex(jointOffset[bodyIndex[constraintNodeIndex3]], edgeScaleI[squareIndex3], epsilonMid);
                final int centreCoordProjOnVect = dotProduct(centreOffset, angleI[squareIndex3]);

                // Both endpoints beyond the same limit by more than the radius means no contact.
                if ((centreCoordProjOnVect > limitHighI[squareIndex3] + jointRadius && node2PointProjOnVect > limitHighI[squareIndex3] + jointRadius) || (centreCoordProjOnVect < limitLowI[squareIndex3] - jointRadius && node2PointProjOnVect < limitLowI[squareIndex3] - jointRadius)) {
                    return false;
                }

                final int node2Projection = differenceVertex(node2Offset, scaledCopy(angleI[squareIndex3], node2PointProjOnVect, epsilonHigh), epsilonLow);
                final int node2PLength = vertexLength(node2Projection);
                final int node2OnPlane = Engine.multiply(node2PointProjOnVect, offsetI[squareIndex3]);
                final int node2PlaneHeight = Engine.divide(node2OnPlane, heightI[squareIndex3]);
                final int centreProjection = differenceVertex(centreOffset, scaledCopy(angleI[squareIndex3], centreCoordProjOnVect, epsilonHigh), epsilonMid);
                final int centreVectLength = vertexLength(centreProjection);
                final int centreOnPlane = Engine.multiply(centreCoordProjOnVect, offsetI[squareIndex3]);
                final int centrePlaneHeight = Engine.divide(centreOnPlane, heightI[squareIndex3]);
                final boolean node2PointAboveFacet = node2PLength > node2PlaneHeight;
                final boolean centreAboveFacet = centreVectLength > centrePlaneHeight;
                final int lineMaxHeight = Engine.multiply(centreVectLength - centrePlaneHeight, heightI[squareIndex3]);
                final int nodePlaneSeparation = centreCoordProjOnVect + Engine.multiply(lineMaxHeight, offsetI[squareIndex3]);
                final int signedHeight = centreAboveFacet ? lineMaxHeight : (-lineMaxHeight);

                if (nodePlaneSeparation > limitHighI[squareIndex3] || nodePlaneSeparation < limitLowI[squareIndex3]) {
                    return false;
                }
                // Hit if the endpoints are on opposite sides of the surface, or the signed height
                // is under the radius.
                return (node2PointAboveFacet ^ centreAboveFacet) || signedHeight < jointRadius;
            }
            case 9:
                return jointCanReach(edgeCount[ruleIndex], constraintNodeIndex);
            case 10:
                return tryClaimCluster(edgeCount[ruleIndex], constraintNodeIndex);
            case 11:
                return false;
        }
        // Note that the rule index itself is passed here, not its edgeCount operand.
        return isRenderable(ruleIndex);
    }

  private static void drawElement(int p1, Graphics p2) {
    switch (edgeTo[p1]) {
    case 0:
      int tx = edgeCount[p1];
      int v12 = computeFrame(jointOffset[bodyIndex[tx]], epsilonLow);
      // Perspective scale: the current frameTable entry divided by the projected depth.
      int v13 = Engine.divide(frameTable[frameCursor], vertexZ[v12]);
      int v14 = Engine.multiply(jointRadius[bodyIndex[tx]], v13);
      // Projected centre minus projected radius gives the top-left of the circle's box. The >> 12
      // converts to pixels, and v17 is the diameter.
      int v15 = (vertexX[v12] - v14) >> 12, v16 = (vertexY[v12] - v14) >> 12, v17 = (v14 << 1) >> 12;
      p2.setColor(0x002222);
      p2.fillArc(v15, v16, v17, v17, 0, 360);
      p2.setColor(0x90FF00);
      p2.drawArc(v15, v16, v17, v17, 0, 360);
      int nearPt = addVertex(jointOffset[bodyIndex[tx]], scaledCopy(idsB[tx], jointRadius[bodyIndex[tx]], epsilonLow), epsilonLow);
      p2.setColor(0x55FFFF);
      drawLine(p2, jointOffset[bodyIndex[tx]], nearPt);
      break;
    case 1:
      int tr = edgeCount[p1];
      drawLine(p2, edgeLengthA[tr], edgeP1[tr]);
      drawLine(p2, edgeP1[tr], edgeLengthB[tr]);
      drawLine(p2, edgeLengthB[tr], edgeP3[tr]);
      drawLine(p2, edgeP3[tr], edgeLengthA[tr]);
      break;
    case 2:
      int tl = edgeCount[p1];
      drawLine(p2, groupThreeX[tl], groupThreeY[tl]);
      break;
    case 3:
      int fc = edgeCount[p1];
      drawLine(p2, distanceExtras[fc], distanceExtras[fc]);
      break;
    case 5:
      int ck = edgeCount[p1];
      drawLimb(ck, p2);
      break;
    case 4:
      int srb = edgeCount[p1];
      int sra = newVertex(ONE, 0, 0), srbv = newVertex(0, 0, 0), sr3 = newVertex(0, 0, 0);
      // The start radius is (ONE,0,0) with its part along the body axis removed, normalised,
      // then scaled by bodyDist. A unit axis parallel to x leaves a zero vector here.
      scaledCopy(scaleVertex(differenceVertex(sra, scaledCopy(bodyB[srb], dotProduct(sra, bodyB[srb]), epsilonLow), epsilonLow), epsilonLow), bodyDist[srb], sra);
      addVertex(bodyA[srb], sra, srbv);
      // full turn split into 8 steps
      int sra4 = Engine.divide(TWO_PI, 8 << 12);
      for (int sri = 0; sri < 8; sri++) {
        blendVertex(sra, bodyB[srb], sra4, sra);
        addVertex(bodyA[srb], sra, sr3);
        drawLine(p2, srbv, sr3);
        // The two endpoints use different scratch vertices because both arguments are built before
        // drawEdge runs. Sharing epsilonLow would draw a point to itself.
        drawLine(p2, addVertex(srbv, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonLow), epsilonLow), addVertex(sr3, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonMid), epsilonMid));
        drawLine(p2, sr3, addVertex(sr3, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonLow), epsilonLow));
        // The end of this segment becomes the start of the next.
        setVertex(srbv, vertexX[sr3], vertexY[sr3], vertexZ[sr3]);
      }
      // The temporary vertices go back to pool 14 on every draw; otherwise the 600-slot vertex
      // pool fills up over frames.
      if (sra != Integer.MIN_VALUE) flags[14][sra] = false;
      if (srbv != Integer.MIN_VALUE) flags[14][srbv] = false;
      if (sr3 != Integer.MIN_VALUE) flags[14][sr3] = false;
      break;
    case 6:
      int rb = edgeCount[p1];
      int ra = newVertex(ONE, 0, 0), rbv = newVertex(0, 0, 0), r3 = newVertex(0, 0, 0);
      scaledCopy(scaleVertex(differenceVertex(ra, scaledCopy(bodyB[rootSlot[rb]], dotProduct(ra, bodyB[rootSlot[rb]]), epsilonLow), epsilonLow), epsilonLow), bodyDist[rootSlot[rb]], ra);
      addVertex(bodyA[rootSlot[rb]], ra, rbv);
      // arc from armStart to armEnd split into 8 steps, wrapped into one turn
      int r4 = armEnd[rb] - armStart[rb];
      // When the arc wraps (end before start), a full turn is added so the span stays positive
      // before it is split into 8 reversed steps. For example, start 1.5*PI and end 0.5*PI give a
      // span of PI and steps of -PI/8.
      if (r4 < 0) r4 += TWO_PI;
      r4 = -Engine.divide(r4, 8 << 12);
      for (int ri = 0; ri < 8; ri++) {
        blendVertex(ra, bodyB[rootSlot[rb]], r4, ra);
        addVertex(bodyA[rootSlot[rb]], ra, r3);
        drawLine(p2, rbv, r3);
        drawLine(p2, addVertex(rbv, scaledCopy(bodyB[rootSlot[rb]], bodyLimit[rootSlot[rb]], epsilonLow), epsilonLow), addVertex(r3, scaledCopy(bodyB[rootSlot[rb]], bodyLimit[rootSlot[rb]], epsilonMid), epsilonMid));
        drawLine(p2, r3, addVertex(r3, scaledCopy(bodyB[rootSlot[rb]], bodyLimit[rootSlot[rb]], epsilonLow), epsilonLow));
        setVertex(rbv, vertexX[r3], vertexY[r3], vertexZ[r3]);
      }
      if (ra != Integer.MIN_VALUE) flags[14][ra] = false;
      if (rbv != Integer.MIN_VALUE) flags[14][rbv] = false;
      if (r3 != Integer.MIN_VALUE) flags[14][r3] = false;
      break;
    case 7:
      int cr = edgeCount[p1];
      draw(p2, limbA[bandIndex[cr]], heightE[bandIndex[cr]], limbLength[bandIndex[cr]], bandWidth[cr], bandHeight[cr], 8);
      break;
    case 8:
      int crn = edgeCount[p1];
      int cra = newVertex(ONE, 0, 0), rcb = newVertex(0, 0, 0), r2c = newVertex(0, 0, 0), rc3 = newVertex(0, 0, 0), rd1 = newVertex(0, 0, 0), re1 = newVertex(0, 0, 0);
      // The far ring centre is partA moved along the axis by partC. re1 is both an input and the
      // output of the add.
      addVertex(partA[crn], scaledCopy(angleI[crn], partC[crn], re1), re1);
      scaleVertex(differenceVertex(cra, scaledCopy(angleI[crn], dotProduct(cra, angleI[crn]), epsilonLow), epsilonLow), cra);
      addVertex(partA[crn], scaledCopy(cra, partE[crn], epsilonLow), rcb);
      addVertex(re1, scaledCopy(cra, partD[crn], epsilonLow), rc3);
      int rc4 = Engine.divide(TWO_PI, 8 << 12);
      for (int rci = 0; rci < 8; rci++) {
        blendVertex(cra, angleI[crn], rc4, cra);
        addVertex(partA[crn], scaledCopy(cra, partE[crn], epsilonLow), r2c);
        addVertex(re1, scaledCopy(cra, partD[crn], epsilonLow), rd1);
        drawLine(p2, rcb, r2c);
        drawLine(p2, rc3, rd1);
        drawLine(p2, r2c, rd1);
        setVertex(rcb, vertexX[r2c], vertexY[r2c], vertexZ[r2c]);
        setVertex(rc3, vertexX[rd1], vertexY[rd1], vertexZ[rd1]);
      }
      if (re1 != Integer.MIN_VALUE) flags[14][re1] = false;
      if (cra != Integer.MIN_VALUE) flags[14][cra] = false;
      if (rcb != Integer.MIN_VALUE) flags[14][rcb] = false;
      if (r2c != Integer.MIN_VALUE) flags[14][r2c] = false;
      if (rc3 != Integer.MIN_VALUE) flags[14][rc3] = false;
      if (rd1 != Integer.MIN_VALUE) flags[14][rd1] = false;
      break;
    case 9:
      int gg = edgeCount[p1];
      int gv = computeFrame(jointOffset[gg], epsilonLow);
      int gw = Engine.divide(frameTable[frameCursor], vertexZ[gv]);
      int gt = Engine.multiply(jointRadius[gg], gw);
      int rt3 = (vertexX[gv] - gt) >> 12, rt4 = (vertexY[gv] - gt) >> 12, rt5 = (gt << 1) >> 12;
      p2.drawArc(rt3, rt4, rt5, rt5, 0, 360);
      break;
    case 10:
      drawLimb(clusterIndex[edgeCount[p1]], p2);
      break;
    // Type 11 draws nothing.
    case 11:
      break;
    }
  }

  private static final boolean isRenderable(int p1) {
    // Drawn only when loaded (0x100) and either 0x8 is clear or 0x10 overrides it.
    if (((edgeFlags[p1] & 0x100) != 0) && (((edgeFlags[p1] & 0x8) == 0) || ((edgeFlags[p1] & 0x10) != 0))) return true;
    return false;
  }

  private static int allocateBody(int u12, int u13, int u14, int u15, int u16, int u17) {
    // Takes the first free body slot and the first free joint slot, and throws if either pool is
    // full. Vertices u12..u15 are copied by coordinates, so the caller keeps its own.
    for (int u18 = 0; u18 < 10; u18++) if (!flags[0][u18]) {
      int[] u19 = bodyIndex;
      int u20 = u18;
      for (int u21 = 0; u21 < 15; u21++) if (!flags[9][u21]) {
        groupTenIds[u21] = newEdge(9, u21);
        jointOffset[u21] = newVertex(0, 0, 0);
        jointRadius[u21] = 0;
        flags[9][u21] = true;
        u19[u20] = u21;
        int u22 = u21;
        anchorVertex[u18] = newVertex(0, 0, 0);
        // Type 0 makes drawElement draw this body as a circle, and edgeCount holds the body slot.
        edgeTo[groupTenIds[u22]] = 0;
        edgeCount[groupTenIds[u22]] = u18;
        setVertex(jointOffset[u22], vertexX[u12], vertexY[u12], vertexZ[u12]);
        codeLengths[u18] = newVertex(vertexX[u13], vertexY[u13], vertexZ[u13]);
        idsB[u18] = newVertex(vertexX[u14], vertexY[u14], vertexZ[u14]);
        fourthVertex[u18] = newVertex(vertexX[u15], vertexY[u15], vertexZ[u15]);
        jointRadius[u22] = u16;
        int u24 = groupTenIds[u22];
        // Clears the low three flag bits of the new joint's edge.
        edgeFlags[u24] &= ~7;
        flags[0][u18] = true;
        return u18;
      }
      throw new RuntimeException();
    }
    throw new RuntimeException();
  }

  private static void releaseBody(int g) {
    int h;
    // Releasing MIN_VALUE or a free slot does nothing, so a double release is harmless.
    if (g == Integer.MIN_VALUE || !flags[0][g]) return;
    freeJoint(bodyIndex[g]);
    if ((h = anchorVertex[g]) != Integer.MIN_VALUE) flags[14][h] = false;
    if ((h = codeLengths[g]) != Integer.MIN_VALUE) flags[14][h] = false;
    if ((h = idsB[g]) != Integer.MIN_VALUE) flags[14][h] = false;
    if ((h = fourthVertex[g]) != Integer.MIN_VALUE) flags[14][h] = false;
    flags[0][g] = false;
  }

  private static void resetBody(int i2) {
    int i1 = jointOffset[bodyIndex[i2]];
    vertexX[i1] = 0;
    vertexY[i1] = 0;
    vertexZ[i1] = 0;
    int i3 = codeLengths[i2];
    vertexX[i3] = 0;
    vertexY[i3] = 0;
    vertexZ[i3] = 0;
    int i4 = rootId;
    int i5 = idsB[i2];
    // Orientation resets to rootId, which is (0, 0, ONE); position, codeLengths and
    // fourthVertex go to zero.
    setVertex(i5, vertexX[i4], vertexY[i4], vertexZ[i4]);
    vertexX[i1 = fourthVertex[i2]] = 0;
    vertexY[i1] = 0;
    vertexZ[i1] = 0;
  }

  private static final void updateAngle(int l) {
    int u1 = vertexY[idsB[l]];
    int u2 = vertexZ[idsB[l]];
    int u3 = Engine.sqrt(Engine.multiply(u1, u1) + Engine.multiply(u2, u2));
    // With no y-z component no angle is formed, and codeBits keeps its old value.
    if (u3 > 0) {
      int u1s = Engine.divide(vertexY[idsB[l]], u3);
      codeBits[l] = HALF_PI - sine(u1s);
      // The sign follows z, so directions mirrored in z get opposite angles.
      if (vertexZ[idsB[l]] > 0) codeBits[l] = -codeBits[l];
    }
  }

  private static int readEdge(InputStream d) throws IOException {
    for (int e = 0; e < 45; e++) {
      if (!flags[1][e]) {
        edgeIndex[e] = newEdge(1, e);
        int e1 = edgeIndex[e];
        codeValues[e1] = d.read();
        e1 = edgeIndex[e];
        int e2 = d.read();
        // Bit 0x100 marks an edge as loaded, and isRenderable requires it. The & 0xFF keeps only
        // the stream byte, so end of stream (-1) becomes 0xFF.
        edgeFlags[e1] = (e2 & 0xFF) | 0x100;
        // Java evaluates arguments left to right, so each corner is read from the stream as x, y,
        // z.
        edgeLengthA[e] = newVertex(readInt(d), readInt(d), readInt(d));
        edgeP1[e] = newVertex(readInt(d), readInt(d), readInt(d));
        edgeLengthB[e] = newVertex(readInt(d), readInt(d), readInt(d));
        int[] e3 = edgeP3;
        int e11 = differenceVertex(edgeLengthB[e], edgeP1[e], epsilonLow);
        int e21 = edgeLengthA[e];
        // The fourth corner completes the parallelogram: edgeLengthA plus (edgeLengthB minus
        // edgeP1).
        e3[e] = newVertex(vertexX[e11] + vertexX[e21], vertexY[e11] + vertexY[e21], vertexZ[e11] + vertexZ[e21]);
        differenceVertex(edgeLengthA[e], edgeP1[e], epsilonLow);
        differenceVertex(edgeLengthB[e], edgeP1[e], epsilonMid);
        int e31 = vertexLength(epsilonLow);
        int e4 = vertexLength(epsilonMid);
        int e5 = crossVertexOf(epsilonLow, epsilonMid, epsilonLow);
        int[] e6 = edgeAngleA;
        int e32 = Engine.multiply(e31, e4);
        int e7 = e5;
        // The side result is divided by the product of the two side lengths measured from edgeP1.
        e6[e] = newVertex(
          Engine.divide(vertexX[e7], e32),
          Engine.divide(vertexY[e7], e32),
          Engine.divide(vertexZ[e7], e32)
        );
        flags[1][e] = true;
        return e;
      }
    }
    throw new RuntimeException();
  }

  private static void releaseEdge(int p1) {
    int n;
    // Frees the edge handle from pool 12 and its five vertices from pool 14. A free or MIN_VALUE
    // slot is ignored.
    if (p1 == Integer.MIN_VALUE || !flags[1][p1]) return;
    if ((n = edgeIndex[p1]) != Integer.MIN_VALUE) flags[12][n] = false;
    if ((n = edgeLengthA[p1]) != Integer.MIN_VALUE) flags[14][n] = false;
    if ((n = edgeP1[p1]) != Integer.MIN_VALUE) flags[14][n] = false;
    if ((n = edgeLengthB[p1]) != Integer.MIN_VALUE) flags[14][n] = false;
    if ((n = edgeP3[p1]) != Integer.MIN_VALUE) flags[14][n] = false;
    if ((n = edgeAngleA[p1]) != Integer.MIN_VALUE) flags[14][n] = false;
    edgeLinks[p1] = null;
    flags[1][p1] = false;
  }

  private static final void buildLinks(int e, int p2[]) {
    // Element 0 holds the used length plus 2, and entries start at index 2.
    int k = p2 == null ? 0 : p2[0] - 2;
    edgeLinks[e] = newList(k, 1);
    for (int i = 0; i < k; i++) {
      if (i + 2 >= p2[0]) throw new RuntimeException();
      int j = p2[i + 2];
      int i2 = dotProduct(heightE[clusterIndex[j]], edgeAngleA[e]);
      i2 = ONE - Engine.multiply(i2, i2);
      int i1 = differenceVertex(limbA[clusterIndex[j]], edgeP1[e], epsilonLow);
      int i3 = dotProduct(i1, edgeAngleA[e]);
      int i4 = i3;
      // Keep only limbs whose axis is nearly parallel to the edge normal (1 minus the squared dot
      // below 16) and whose centre lies within 409 of the plane.
      if (!(i2 < 16 && (i4 < 0 ? -i4 : i4) < 409)) continue;
      i1 = differenceVertex(i1, scaledCopy(edgeAngleA[e], i4, epsilonMid), epsilonLow);
      int i11 = differenceVertex(edgeLengthA[e], edgeP1[e], epsilonMid);
      int i12 = differenceVertex(edgeLengthB[e], edgeP1[e], epsilonHigh);
      int i30 = vertexLength(i11);
      int i31 = vertexLength(i12);
      i11 = productCopy(i11, i30, epsilonMid);
      i12 = productCopy(i12, i31, epsilonHigh);
      i3 = dotProduct(i1, i11);
      i2 = dotProduct(i1, i12);
      // Along both sides, the projected centre must lie past edgeP1 and no farther than that
      // side's length, i.e. inside the parallelogram.
      if (!(i3 > 0 && i3 <= i30 && i2 > 0 && i2 <= i31)) continue;
      edgeLinks[e] = append(edgeLinks[e], j);
      // Accepted limbs are changed in place: the axis is set to the edge normal and the centre is
      // moved along the normal by the plane distance.
      setVertex(
        heightE[clusterIndex[j]],
        vertexX[edgeAngleA[e]],
        vertexY[edgeAngleA[e]],
        vertexZ[edgeAngleA[e]]
      );
      differenceVertex(
        limbA[clusterIndex[j]],
        scaledCopy(edgeAngleA[e], i4, epsilonLow),
        limbA[clusterIndex[j]]
      );
    }
    edgeLinks[e] = trimList(edgeLinks[e]);
    // An empty list is stored as null, which collideWithEdge uses to skip the link checks.
    if ((edgeLinks[e] == null ? 0 : edgeLinks[e][0] - 2) == 0) edgeLinks[e] = null;
  }

  private static final boolean isNearLimb(int p1, int p2) {
    // The test is strict: a point at exactly limbLength does not count.
    if (vertexLength(differenceVertex(p2, limbA[clusterIndex[p1]], epsilonLow)) < limbLength[clusterIndex[p1]]) return true;
    return false;
  }

  private static final int collideWithEdge(int p1, int p2, boolean p3, int p4) {
    int d1 = dotProduct(differenceVertex(jointOffset[bodyIndex[p2]], edgeP1[p1], epsilonLow), edgeAngleA[p1]);
    int d2 = dotProduct(differenceVertex(anchorVertex[p2], edgeP1[p1], epsilonLow), edgeAngleA[p1]);
    int r = jointRadius[bodyIndex[p2]];
    if (edgeLinks[p1] != null) {
      int rs = r;
      // rs is the radius signed toward the anchor's side of the plane.
      if (d2 < 0) rs = -r;
      int dd;
      int hit;
      // dd is assigned only when the radius test fails, and that is the only case in which the
      // else branch reads it. A move of 4 or less along the normal skips the division.
      if (d2 <= r && d2 >= -r || ((dd = d2 - d1) < 0 ? -dd : dd) <= 4) {
        hit = anchorVertex[p2];
      } else {
        // point along the joint's movement where it touches the edge plane
        int dir = differenceVertex(jointOffset[bodyIndex[p2]], anchorVertex[p2], epsilonLow);
        // Fraction of the anchor-to-joint move at which the plane distance falls from d2 to rs.
        // For example, d2 = 10, d1 = -6, rs = 4 gives 6/16 = 0.375.
        int step = scaledCopy(dir, Engine.divide(d2 - rs, dd), epsilonLow);
        hit = addVertex(anchorVertex[p2], step, epsilonLow);
      }
      int contact = subtractVertex(hit, scaledCopy(edgeAngleA[p1], rs, epsilonMid));
      try {
        int n = edgeLinks[p1] == null ? 0 : edgeLinks[p1][0] - 2;
        for (int i = 0; i < n; i++) {
          int[] links = edgeLinks[p1];
          if (i + 2 >= links[0]) throw new RuntimeException();
          int link = links[i + 2];
          if (isNearLimb(link, contact)) return clusterPoint(link, p2, p3, p4);
        }
      } finally {
        if (contact != Integer.MIN_VALUE) flags[14][contact] = false;
      }
    }
    // The returned normal points to the side the anchor is on. At d2 == 0 the normal is reversed
    // through MINUS_ONE.
    if (d2 > 0) {
      int nv = edgeAngleA[p1];
      return setVertex(p4, vertexX[nv], vertexY[nv], vertexZ[nv]);
    }
    return scaledCopy(edgeAngleA[p1], MINUS_ONE, p4);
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
         if (!flags[2][i]) {
            groupTwoIds[i] = newEdge(2, i);
            codeValues[groupTwoIds[i]] = header;
            groupThreeX[i] = newVertex(ax, ay, az);
            groupThreeY[i] = newVertex(bx, by, bz);
            flags[2][i] = true;
            // & binds tighter than |, so this keeps the low byte of the stream flags and always
            // sets bit 8. A -1 from end of stream becomes 255.
            edgeFlags[groupTwoIds[i]] = info & 255 | 256;
            return i;
         }
      }
      throw new RuntimeException();
   }


   /**
    * Integer.MIN_VALUE is the "no slot" value. Freeing an empty or already free head does nothing,
    * so a double release is harmless. The owned edge and vertex slots are released before the
    * head's own flag.
    */
   private static void freeHead(int aO) {
      if (aO == Integer.MIN_VALUE || !flags[2][aO]) {
         return;
      }

      int aP;
      if ((aP = groupTwoIds[aO]) != Integer.MIN_VALUE) {
         flags[12][aP] = false;
      }
      if ((aP = groupThreeX[aO]) != Integer.MIN_VALUE) {
         flags[14][aP] = false;
      }
      if ((aP = groupThreeY[aO]) != Integer.MIN_VALUE) {
         flags[14][aP] = false;
      }
      flags[2][aO] = false;
   }


   private static int allocBody(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!flags[4][i]) {
            bodySlot[i] = newEdge(4, i);
            codeValues[bodySlot[i]] = f.read();
            edgeFlags[bodySlot[i]] = f.read() & 255 | 256;
            bodyA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            bodyB[i] = newVertex(readInt(f), readInt(f), readInt(f));
            bodyLimit[i] = readInt(f);
            bodyDist[i] = readInt(f);
            flags[4][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeBody(int ac) {
      int aN;
      if (ac == Integer.MIN_VALUE || !flags[4][ac]) {
         return;
      }

      if ((aN = bodySlot[ac]) != Integer.MIN_VALUE) {
         flags[12][aN] = false;
      }
      if ((aN = bodyA[ac]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      if ((aN = bodyB[ac]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      flags[4][ac] = false;
   }


   /**
    * Tests the segment from jointOffset[bodyIndex[i]] to anchorVertex[i] against the body.
    * epsilonLow, epsilonMid and epsilonHigh are shared scratch, so no two of these queries can overlap.
    */
   private final static boolean bodyCanReach(int ac, int i) {
      if (!isRenderable(bodySlot[ac])) {
         return false;
      }

      int aC = differenceVertex(jointOffset[bodyIndex[i]], bodyA[ac], epsilonLow), q1 = dotProduct(aC, bodyB[ac]), aD = differenceVertex(anchorVertex[i], bodyA[ac], epsilonMid), q2 = dotProduct(aD, bodyB[ac]);
      // Both ends lie above bodyLimit, or both lie below 0, along the bodyB axis, so the segment
      // stays out of the body's span.
      if ((q2 > bodyLimit[ac] && q1 > bodyLimit[ac]) || (q2 < 0 && q1 < 0)) {
         return false;
      }

      // Each result overwrites the scratch slot it was built from, so aC and aD must be used
      // before their slots are reused.
      int aE = vertexLength(differenceVertex(aC, scaledCopy(bodyB[ac], q1, epsilonHigh), epsilonLow)), aF = vertexLength(differenceVertex(aD, scaledCopy(bodyB[ac], q2, epsilonHigh), epsilonMid));
      int diff = bodyDist[ac] - aE, diff2 = diff < 0 ? -diff : diff;
      // The body counts as reached when the first end lies within the joint radius of bodyDist, or
      // when the two ends sit on opposite sides of bodyDist.
      return diff2 < jointRadius[bodyIndex[i]] || (aE < bodyDist[ac] && aF > bodyDist[ac]) || (aE > bodyDist[ac] && aF < bodyDist[ac]);
   }


   private final static int pickJointPose(int ac, int i, int aG) {
      int aH = differenceVertex(jointOffset[bodyIndex[i]], bodyA[ac], epsilonLow), factor = dotProduct(aH, bodyB[ac]), aI = differenceVertex(aH, scaledCopy(bodyB[ac], factor, epsilonHigh), epsilonLow), aJ = differenceVertex(anchorVertex[i], bodyA[ac], epsilonMid), aK = dotProduct(aJ, bodyB[ac]), aL = differenceVertex(aJ, scaledCopy(bodyB[ac], aK, epsilonHigh), epsilonMid);
      int aM = vertexLength(aL);
      // Inside bodyDist the pose uses aI with a negated length. Otherwise it uses aL at its own
      // length.
      return aM < bodyDist[ac] ? productCopy(aI, -vertexLength(aI), aG) : productCopy(aL, aM, aG);
   }


   private static int allocLimb(InputStream f) throws IOException {
      for (int i = 0; i < 20; i++) {
         if (!flags[5][i]) {
            distanceBases[i] = newEdge(5, i);
            codeValues[distanceBases[i]] = f.read();
            edgeFlags[distanceBases[i]] = f.read() & 255 | 256;
            limbA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            heightE[i] = newVertex(readInt(f), readInt(f), readInt(f));
            limbLength[i] = readInt(f);
            flags[5][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeLimb(int pA) {
      if (pA == Integer.MIN_VALUE || !flags[5][pA]) {
         return;
      }

      int aN;
      if ((aN = distanceBases[pA]) != Integer.MIN_VALUE) {
         flags[12][aN] = false;
      }
      if ((aN = limbA[pA]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      if ((aN = heightE[pA]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      flags[5][pA] = false;
   }


   /**
    * Like bodyCanReach, but against the limb circle of radius limbLength around the heightE axis.
    */
   private final static boolean limbCanReach(int pA, int i) {
      if (!isRenderable(distanceBases[pA])) {
         return false;
      }

      int aN = differenceVertex(jointOffset[bodyIndex[i]], limbA[pA], epsilonLow), q1 = dotProduct(aN, heightE[pA]), pX = differenceVertex(anchorVertex[i], limbA[pA], epsilonMid), q2 = dotProduct(pX, heightE[pA]);
      int aO = jointRadius[bodyIndex[i]];
      // Both ends are more than one joint radius to the same side of the limb plane.
      if ((q1 > aO && q2 > aO) || (q1 < -aO && q2 < -aO)) {
         return false;
      }

      int aP = vertexLength(differenceVertex(aN, scaledCopy(heightE[pA], q1, epsilonHigh), epsilonHigh));

      // A zero radial distance would be a divisor in the fixedDiv just below.
      if (aP == 0) {
         return false;
      }

      int factor = Engine.divide(limbLength[pA], aP),
         aR = vertexLength(differenceVertex(aN, scaledCopy(epsilonHigh, factor, epsilonHigh), epsilonHigh));

      if (aR < aO) {
         return true;
      }

      int aS = vertexLength(differenceVertex(pX, scaledCopy(heightE[pA], q2, epsilonHigh), epsilonHigh)),
         aU = limbLength[pA] - aP,
         h2 = limbLength[pA] - aS;

      // A negative product means aU and h2 have opposite signs. One end is inside limbLength and
      // the other outside.
      if (Engine.multiply(aU, h2) < 0) {
         // The swept point crosses the limb's circle between the two positions.
         int f2 = Engine.divide(h2, aU - h2),
            aW = differenceVertex(jointOffset[bodyIndex[i]], anchorVertex[i], epsilonHigh),
            aV = differenceVertex(addVertex(anchorVertex[i], scaledCopy(aW, f2, epsilonLow), epsilonLow), anchorVertex[i], epsilonLow),
            aX = scaledCopy(aV, dotProduct(aV, aW), epsilonMid),
            aY = dotProduct(aV, aV);

         // A zero-length aV leaves nothing to project onto.
         if (aY == 0) {
            return false;
         }

         productCopy(aX, aY, aX);
         differenceVertex(aX, aV, aX);
         int dist2 = vertexLength(aX);
         int aZ;

         if (dist2 < aO && (aZ = Engine.sqrt(Engine.multiply(aO, aO) - Engine.multiply(dist2, dist2))) > 0 && aZ < ONE) {
            return true;
         }
      }

      // Opposite signs mean the ends lie on opposite sides of the limb plane. hd interpolates the
      // radial gap at the crossing.
      if (Engine.multiply(q1, q2) < 0) {
         int hd;
         if (aU > h2) {
            int ratio = Engine.divide(q2, q2 - q1);
            hd = h2 + Engine.multiply(aU - h2, ratio < 0 ? -ratio : ratio);
         } else {
            int ratio = Engine.divide(q1, q2 - q1);
            hd = aU + Engine.multiply(h2 - aU, ratio < 0 ? -ratio : ratio);
         }

         if ((hd < 0 ? -hd : hd) < aO) {
            return true;
         }
      }

      return false;
   }


   private final static int limbPoint(int pA, int i, boolean aG, int y) {
      int aN = differenceVertex(jointOffset[bodyIndex[i]], limbA[pA], epsilonLow), q1 = dotProduct(aN, heightE[pA]), pX = differenceVertex(anchorVertex[i], limbA[pA], epsilonMid), q2 = dotProduct(pX, heightE[pA]),
         aO = differenceVertex(aN, scaledCopy(heightE[pA], q1, epsilonHigh), epsilonHigh),
         fb = Engine.divide(limbLength[pA], vertexLength(aO)),
         aP = differenceVertex(pX, scaledCopy(heightE[pA], q2, originV), originV),
         fc = Engine.divide(limbLength[pA], vertexLength(aP)),
         dif = Engine.divide(fb, fc);

      return aG ^ (fc > ONE && fb > ONE && dif < ONE && (fc >= ONE || fb >= ONE)) ? scaleVertex(differenceVertex(aN, scaledCopy(aO, fb, epsilonHigh), epsilonLow), y) : scaleVertex(differenceVertex(pX, scaledCopy(aP, fc, originV), epsilonMid), y);
   }


   private final static void drawLimb(int pA, Graphics d) {
      // A start of 0 with a sweep of 360 << 12 (1474560) draws the whole circle.
      draw(d, limbA[pA], heightE[pA], limbLength[pA], 0, 360 << 12, 8);
   }


   /**
    * A root wraps a body. The body record is read first, then the root's vertex and two ints. Only
    * one root can exist; a second call throws before reading anything.
    */
   private static int allocRoot(InputStream f) throws IOException {
      for (int i = 0; i < 1; i++) {
         if (!flags[6][0]) {
            int body = rootSlot[0] = allocBody(f);
            // edgeTo and edgeCount map the body's edge back to its owner: group 6, slot 0.
            edgeTo[bodySlot[body]] = 6;
            edgeCount[bodySlot[body]] = 0;
            radiusF[0] = newVertex(readInt(f), readInt(f), readInt(f));
            armStart[0] = readInt(f);
            armEnd[0] = readInt(f);
            minF[0] = crossProduct(bodyB[body], radiusF[0]);
            // The sign of this offset is flipped when the arm value lies below halfCircle. maxG is
            // built the same way.
            minG[0] = ONE + Engine.cos(Engine.divide(armStart[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(armStart[0], TWO_PI)) > 0) {
               minG[0] = -minG[0];
            }
            maxG[0] = ONE + Engine.cos(Engine.divide(armEnd[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(armEnd[0], TWO_PI)) > 0) {
               maxG[0] = -maxG[0];
            }
            flags[6][0] = true;
            return 0;
         }
      }
      throw new RuntimeException();
   }


   /**
    * Same as allocRoot, but wraps a limb and is tagged as group 7.
    */
   private static int allocTail(InputStream f) throws IOException {
      for (int i = 0; i < 1; i++) {
         if (!flags[7][0]) {
            int limb = bandIndex[0] = allocLimb(f);
            edgeTo[distanceBases[limb]] = 7;
            edgeCount[distanceBases[limb]] = 0;
            radiusH[0] = newVertex(readInt(f), readInt(f), readInt(f));
            bandWidth[0] = readInt(f);
            bandHeight[0] = readInt(f);
            angleH[0] = crossProduct(heightE[limb], radiusH[0]);
            minH[0] = ONE + Engine.cos(Engine.divide(bandWidth[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(bandWidth[0], TWO_PI)) > 0) {
               minH[0] = -minH[0];
            }
            maxH[0] = ONE + Engine.cos(Engine.divide(bandHeight[0], TWO_PI));
            if (Engine.cos(Engine.quarterTurn - Engine.divide(bandHeight[0], TWO_PI)) > 0) {
               maxH[0] = -maxH[0];
            }
            flags[7][0] = true;
            return 0;
         }
      }
      throw new RuntimeException();
   }


   private static int allocPart(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!flags[8][i]) {
            groupNineIds[i] = newEdge(8, i);
            codeValues[groupNineIds[i]] = f.read();
            edgeFlags[groupNineIds[i]] = f.read() & 255 | 256;
            partA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            angleI[i] = newVertex(readInt(f), readInt(f), readInt(f));
            partC[i] = readInt(f);
            partD[i] = readInt(f);
            partE[i] = readInt(f);
            // partD must be nonzero, and partE / partD must not equal ONE, or a divisor here
            // is zero.
            int reach = Engine.divide(partC[i], ONE - Engine.divide(partE[i], partD[i])),
               length = Engine.sqrt(Engine.multiply(reach, reach) + Engine.multiply(partD[i], partD[i]));
            // heightI and offsetI are (reach, partD) scaled to unit length. For example, reach 3
            // and partD 4 give length 5, so the pair becomes 3/5 and 4/5.
            heightI[i] = Engine.divide(reach, length);
            offsetI[i] = Engine.divide(partD[i], length);
            limitHighI[i] = reach;
            // The span from limitLowI to limitHighI always equals partC.
            limitLowI[i] = reach - partC[i];
            edgeScaleI[i] = subtractVertex(partA[i], scaledCopy(angleI[i], limitLowI[i], epsilonLow));
            flags[8][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static int allocJoint(InputStream f) throws IOException {
      for (int i = 0; i < 15; i++) {
         if (!flags[9][i]) {
            groupTenIds[i] = newEdge(9, i);
            codeValues[groupTenIds[i]] = f.read();
            edgeFlags[groupTenIds[i]] = f.read() & 255 | 256;
            jointOffset[i] = newVertex(readInt(f), readInt(f), readInt(f));
            jointRadius[i] = readInt(f);
            flags[9][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeJoint(int o) {
      if (o == Integer.MIN_VALUE || !flags[9][o]) {
         return;
      }

      int aN;
      if ((aN = groupTenIds[o]) != Integer.MIN_VALUE) {
         flags[12][aN] = false;
      }
      if ((aN = jointOffset[o]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      flags[9][o] = false;
   }


   private final static boolean jointCanReach(int o, int i) {
      if (!isRenderable(groupTenIds[o])) {
         return false;
      }

      int pX = differenceVertex(jointOffset[o], jointOffset[bodyIndex[i]], epsilonLow);
      if (vertexLength(pX) < jointRadius[bodyIndex[i]] + jointRadius[o]) {
         return true;
      }

      int hX = differenceVertex(jointOffset[bodyIndex[i]], anchorVertex[i], epsilonLow),
         fm = vertexLength(hX);

      // A segment shorter than 4 is handled by the sphere overlap test alone.
      if (fm < 4) {
         return false;
      }

      hX = scaleVertex(hX, epsilonLow);

      int aP = differenceVertex(jointOffset[o], anchorVertex[i], epsilonMid),
         aQ = dotProduct(aP, hX);

      // Only a projection strictly inside the segment counts; the ends were covered above.
      if (aQ > 0 && aQ < fm) {
         int hV = differenceVertex(aP, scaledCopy(hX, dotProduct(aP, hX), epsilonLow), epsilonLow),
            fk = vertexLength(hV);

         if (fk < jointRadius[bodyIndex[i]] + jointRadius[o]) {
            return true;
         }
      }

      return false;
   }


   private final static int jointPoint(int o, int i, boolean aG, int y) {
      return aG ? scaleVertex(differenceVertex(jointOffset[bodyIndex[i]], jointOffset[o], epsilonLow), y) :
         scaleVertex(differenceVertex(anchorVertex[i], jointOffset[o], epsilonLow), y);
   }


   private static int allocCluster(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!flags[10][i]) {
            clusterIndex[i] = allocLimb(f);
            edgeTo[distanceBases[clusterIndex[i]]] = 10;
            // edgeCount stores the cluster slot so the edge leads back to this cluster, not to the
            // limb.
            edgeCount[distanceBases[clusterIndex[i]]] = i;
            // Integer.MIN_VALUE marks a cursor that is not yet set.
            clusterCursor[i] = Integer.MIN_VALUE;
            flags[10][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private final static boolean clusterWithin(int ar, int i, int fl) {
      int hU = differenceVertex(fl, limbA[clusterIndex[ar]], epsilonLow),
         hW = dotProduct(hU, heightE[clusterIndex[ar]]),
         hX = differenceVertex(jointOffset[bodyIndex[i]], limbA[clusterIndex[ar]], epsilonLow),
         hY = dotProduct(hX, heightE[clusterIndex[ar]]);

      // Zero counts as within, so a point lying on the plane still matches.
      return Engine.multiply(hY, hW) <= 0;
   }


   private final static boolean tryClaimCluster(int ar, int i) {
      // Only the first qualifying cluster is recorded. Callers must reset firstMatch to
      // Integer.MIN_VALUE before a new scan. The reach result is returned whether or not a match
      // was recorded.
      if (firstMatch == Integer.MIN_VALUE && clusterWithin(ar, i, anchorVertex[i])) {
         firstMatch = ar;
      }

      return limbCanReach(clusterIndex[ar], i);
   }


   private final static int clusterPoint(int ar, int i, boolean aG, int y) {
      return limbPoint(clusterIndex[ar], i, aG, y);
   }


   /**
    * Record layout: code byte, a component count, then one (group, slot) byte pair per component.
    * An unknown pair throws.
    */
   private static int allocMarker(InputStream f) throws IOException {
      for (int i = 0; i < 12; i++) {
         if (!flags[11][i]) {
            markerSlot[i] = newEdge(11, i);
            codeValues[markerSlot[i]] = f.read();
            // Flag 8 ends up set only if every component has it. Flag 16 ends up set if any
            // component has it. With zero components, flag 8 stays set and flag 16 stays clear.
            setFlag8(markerSlot[i], true);
            setFlag16(markerSlot[i], false);
            int componentCount = f.read();
            for (int j = 0; j < componentCount; j++) {
               int edge;
               if ((edge = findSlot(f.read(), f.read())) == Integer.MIN_VALUE) {
                  throw new RuntimeException();
               }
               // A component listed by two markers keeps the later marker.
               cellOwner[edge] = i;
               if (((edgeFlags[edge] & 8) != 0) == false) {
                  setFlag8(markerSlot[i], false);
               }
               if (((edgeFlags[edge] & 16) != 0)) {
                  setFlag16(markerSlot[i], true);
               }
            }
            flags[11][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }


   private static void freeLink(int ai) {
      if (ai == Integer.MIN_VALUE || !flags[13][ai]) {
         return;
      }

      int aN;
      if ((aN = linkFirst[ai]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      if ((aN = linkSecond[ai]) != Integer.MIN_VALUE) {
         flags[14][aN] = false;
      }
      flags[13][ai] = false;
   }


   /**
    * Overwrites the stored coordinates of the link's second vertex in place.
    */
   public final static void storeCoords(int ai, int x, int y, int z) {
      int s = linkSecond[ai];
      vertexX[s] = x;
      vertexY[s] = y;
      vertexZ[s] = z;
   }


	public static final void decodeInto(int[] data, InputStream is) {
		try {
			frameCursor = Integer.MIN_VALUE;
			currentSlot = Integer.MIN_VALUE;
            // Header starts with a two-byte little-endian length that is skipped; e.g. bytes 0x10
            // 0x01 skip 272 bytes.
            new DataInputStream(is).skipBytes(is.read() | is.read() << 8);
            bitCount = newVertex(readInt(is), readInt(is), readInt(is));
            stateB = newVertex(readInt(is), readInt(is), readInt(is));
            pointA = newVertex(readInt(is), readInt(is), readInt(is));
            bitPos = readInt(is);
            // clipCount is created first so startSample takes its length before both vectors are
            // scaled.
            startSample = vertexLength(clipCount = newVertex(readInt(is), readInt(is), readInt(is)));
            scaleVertex(clipCount, clipCount);
            scaleVertex(endSample = newVertex(readInt(is), readInt(is), readInt(is)), endSample);
            int count;
            listO = newList(count = is.read(), 1);
            for(int i = 0; i < count; i++) listO = append(listO, allocHead(is));
            listP = newList(count = is.read(), 1);
            for(int i = 0; i < count; i++) listP = append(listP, edgeIndex[readEdge(is)]);
            sequenceA = newList(count = is.read(), 1);
			// Each record takes the first free of the two slots flagged in flags[13]; a third
			// record throws. data must hold at least count values, one per record.
			outer: for(int i = 0; i < count; i++) {
				int p = data[i];
				for(int i2 = 0; i2 < 2; i2++) {
					if(!flags[13][i2]) {
						prevA[i2] = is.read();
						linkFirst[i2] = newVertex(readInt(is), readInt(is), readInt(is));
						paramP[i2] = readInt(is);
						paramQ[i2] = readInt(is);
						paramR[i2] = readInt(is);
						int half = readInt(is) >> 1;
						// Sine comes from cos(quarterTurn - x), so only Engine.cos is needed; both
						// terms use the same half angle.
						int sinHalf = Engine.cos(Engine.quarterTurn - Engine.divide(half, TWO_PI));
						int cosHalf = Engine.cos(Engine.divide(half, TWO_PI));
		                // p << 12 >> 1 equals p * 2048, e.g. p = 3 gives 6144, scaled by
		                // sin(half)·cos(half), which is half the sine of the full angle.
		                frameTable[i2] = Engine.divide(p << 12 >> 1, Engine.divide(sinHalf, cosHalf));
		                linkSecond[i2] = newVertex(vertexX[linkFirst[i2]], vertexY[linkFirst[i2]], vertexZ[linkFirst[i2]]);
		                int P = paramP[i2];
		                int Q = paramQ[i2];
		                int R = paramR[i2];
		                histP[i2] = P;
		                histQ[i2] = Q;
		                histR[i2] = R;
		                int cosP = Engine.cos(Engine.divide(P, TWO_PI));
		                int sinP = Engine.cos(Engine.quarterTurn - Engine.divide(P, TWO_PI));
		                int cosQ = Engine.cos(Engine.divide(Q, TWO_PI));
		                int sinQ = Engine.cos(Engine.quarterTurn - Engine.divide(Q, TWO_PI));
		                int cosR = Engine.cos(Engine.divide(R, TWO_PI));
		                int sinR = Engine.cos(Engine.quarterTurn - Engine.divide(R, TWO_PI));
		                // rotation matrix built from the three angles
		                int[][] matrix = coefMatrix[i2];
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
		                flags[13][i2] = true;
		                sequenceA = append(sequenceA, i2);
		    			continue outer;
		                }
					}
				throw new RuntimeException();
			}
			edgeTable = new int[is.read()][];
			for(int l = edgeTable.length, i = 0; i < l; i++) {
				int[] list = newList(count = is.read(), 1);
				for(int i2 = 0; i2 < count; i2++)
					list = append(list, newVertex(readInt(is), readInt(is), readInt(is)));
				edgeTable[i] = list;
			}
			// Capacity 200 matches the size of the edge tables that edgeLinkList indexes.
			int[] edgeLinkList = newList(200, 1);
			activeSymbols = newList(15, 1);
			entryList = newList(count = is.read(), 1);
			sortedSymbols = newList(count, 1);
			for(int i = 0; i < count; i++) {
				int edge = readEdge(is);
				entryList = append(entryList, edge);
				edgeLinkList = appendIndex(edgeLinkList, edgeIndex[edge]);
				// Bit 5 collects the edgeIndex value, while bit 6 collects the raw edge as read.
				if((edgeFlags[edgeIndex[edge]] & (1 << 5)) != 0) activeSymbols = append(activeSymbols, edgeIndex[edge]);
				if((edgeFlags[edgeIndex[edge]] & (1 << 6)) != 0) sortedSymbols = append(sortedSymbols, edge);
			}
			// Trimmed after filling so its length reflects only the flagged edges.
			sortedSymbols = trimList(sortedSymbols);
			listB = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int head = allocHead(is);
				listB = append(listB, head);
				edgeLinkList = appendIndex(edgeLinkList, groupTwoIds[head]);
			}
			distanceList = newList(count = is.read(), 1);
			outerDistance: for(int i2 = 0; i2 < count; i2++) {
				int code = is.read();
				int info = is.read();
				int x = readInt(is);
				int y = readInt(is);
				int z = readInt(is);
				// Claims the first free of the 65 distance slots; when all are taken the loop
				// throws.
				for(int i = 0; i < 65; i++) {
					if(!flags[3][i]) {
						distanceCodes[i] = newEdge(3, i);
						codeValues[distanceCodes[i]] = code;
						distanceExtras[i] = newVertex(x, y, z);
						flags[3][i] = true;
						// Only the low byte of info is kept, and bit 8 is always set on these
						// entries.
						edgeFlags[distanceCodes[i]] = info & 0xff | 0x100;
						distanceList = append(distanceList, i);
						edgeLinkList = appendIndex(edgeLinkList, distanceCodes[i]);
						continue outerDistance;
					}
				}
				throw new RuntimeException();
			}
			leftList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int body = allocBody(is);
				leftList = append(leftList, body);
				edgeLinkList = appendIndex(edgeLinkList, bodySlot[body]);
				if((edgeFlags[bodySlot[body]] & (1 << 5)) != 0) activeSymbols = append(activeSymbols, bodySlot[body]);
			}
			listE = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int limb = allocLimb(is);
				listE = append(listE, limb);
				edgeLinkList = appendIndex(edgeLinkList, distanceBases[limb]);
			}
			listF = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				allocRoot(is);
				listF = append(listF, 0);
				// listF stores only zeros; the slot used is taken from rootSlot[0] as it
				// stands after allocRoot.
				edgeLinkList = appendIndex(edgeLinkList, bodySlot[rootSlot[0]]);
				if((edgeFlags[bodySlot[rootSlot[0]]] & (1 << 5)) != 0) activeSymbols = append(activeSymbols, bodySlot[rootSlot[0]]);
			}
			flagList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				allocTail(is);
				flagList = append(flagList, 0);
				// flagList stores only zeros; the slot comes from bandIndex[0] as it stands after
				// allocTail.
				edgeLinkList = appendIndex(edgeLinkList, distanceBases[bandIndex[0]]);
			}
			listH = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int part = allocPart(is);
				listH = append(listH, part);
				edgeLinkList = appendIndex(edgeLinkList, groupNineIds[part]);
				if((edgeFlags[groupNineIds[part]] & (1 << 5)) != 0) activeSymbols = append(activeSymbols, groupNineIds[part]);
			}
			listI = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) {
				int joint = allocJoint(is);
				listI = append(listI, joint);
				edgeLinkList = appendIndex(edgeLinkList, groupTenIds[joint]);
			}
			listJ = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) listJ = append(listJ, allocCluster(is));
			// Entries are visited from position 2 up to entryList[0], so element 0 is the end
			// bound; e.g. entryList[0] = 5 visits 2, 3 and 4. A null list gives zero passes.
			int dynSrcMax = entryList==null ? 0:entryList[0]-2;
			for(int i = 0; i < dynSrcMax; i++) {
				int index = i + 2;
				if(index >= entryList[0]) throw new RuntimeException();
				buildLinks(entryList[index], listJ);
			}
			tailList = newList(count = is.read(), 1);
			for(int i = 0; i < count; i++) tailList = append(tailList, allocMarker(is));
			outputRows = new int[][] {trimList(edgeLinkList)};
	        activeSymbols = trimList(activeSymbols);
	        pathC = newList(10, 1);
	        pathIndices = newList(10, 1);
	        outputBlocks = new int[][] {listP, pathIndices};
	        currentId = newVertex(0, 0, 0);
	        stateC = newVertex(0, 0, 0);
	        pending = newList(0, 1);
	        return;
		} catch (IOException e) {e.printStackTrace();}}

    
    // entries flagged 0x8 but not 0x10 are only added when their owner's marker carries 0x10
    static final private int[] appendIndex(int[]list, int index) {
        if((edgeFlags[index] & (1 << 4)) == 0 && (edgeFlags[index] & (1 << 3)) != 0) {
        	// An owner of Integer.MIN_VALUE means none, so such an entry is left out.
        	if(cellOwner[index] == Integer.MIN_VALUE) return list;
        	int marker = markerSlot[cellOwner[index]];
    		if((edgeFlags[marker] & (1 << 4)) == 0) return list;}
    		list = append(list, index);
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
        if ((low = bitCount) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = currentId) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = stateB) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = stateC) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = pointA) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = clipCount) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        if ((low = endSample) != Integer.MIN_VALUE) { flags[ 14][low] = false; }
        releaseBody(currentSlot);
        freeLink(frameCursor);
        // Walks at most 200 entries of each list and of edgeTable, so entries beyond index 199
        // stay flagged.
        for (int i = 0; i < 200; i++) {
            if (i < (entryList == null ? 0 : (entryList[0] - 2))) { releaseEdge(entryList[2 + i]); }
            if (i < (listB == null ? 0 : (listB[0] - 2))) { freeHead(listB[2 + i]); }
            if (i < (distanceList == null ? 0 : (distanceList[0] - 2))) {
                int k = distanceList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    // Nested slots are freed only while the owning slot is still flagged, so a
                    // slot listed twice is not released twice.
                    if (flags[ 3][k]) {
                        int a = distanceCodes[k];
                        if (a != Integer.MIN_VALUE) { flags[ 12][a] = false; }
                        int b = distanceExtras[k];
                        if (b != Integer.MIN_VALUE) { flags[ 14][b] = false; }
                        flags[ 3][k] = false;
                    }
                }
            }
            if (i < (leftList == null ? 0 : (leftList[0] - 2))) { freeBody(leftList[2 + i]); }
            if (i < (listE == null ? 0 : (listE[0] - 2))) { freeLimb(listE[2 + i]); }
            if (i < (listF == null ? 0 : (listF[0] - 2))) {
                int k = listF[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (flags[ 6][k]) {
                        freeBody(rootSlot[k]);
                        int a = radiusF[k];
                        if (a != Integer.MIN_VALUE) { flags[ 14][a] = false; }
                        int b = minF[k];
                        if (b != Integer.MIN_VALUE) { flags[ 14][b] = false; }
                        flags[ 6][k] = false;
                    }
                }
            }
            if (i < (flagList == null ? 0 : (flagList[0] - 2))) {
                int k = flagList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (flags[ 7][k]) {
                        freeLimb(bandIndex[k]);
                        int a = radiusH[k];
                        if (a != Integer.MIN_VALUE) { flags[ 14][a] = false; }
                        int b = angleH[k];
                        if (b != Integer.MIN_VALUE) { flags[ 14][b] = false; }
                        flags[ 7][k] = false;
                    }
                }
            }
            if (i < (listH == null ? 0 : (listH[0] - 2))) {
                int k = listH[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (flags[ 8][k]) {
                        int a = groupNineIds[k];
                        if (a != Integer.MIN_VALUE) { flags[ 12][a] = false; }
                        a = partA[k];
                        if (a != Integer.MIN_VALUE) { flags[ 14][a] = false; }
                        a = angleI[k];
                        if (a != Integer.MIN_VALUE) { flags[ 14][a] = false; }
                        a = edgeScaleI[k];
                        if (a != Integer.MIN_VALUE) { flags[ 14][a] = false; }
                        flags[ 8][k] = false;
                    }
                }
            }
            if (i < (listI == null ? 0 : (listI[0] - 2))) { freeJoint(listI[2 + i]); }
            if (i < (listJ == null ? 0 : (listJ[0] - 2))) {
                int k = listJ[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (flags[ 10][k]) {
                        freeLimb(clusterIndex[k]);
                        releaseEdge(clusterCursor[k]);
                        flags[ 10][k] = false;
                    }
                }
            }
            if (i < (tailList == null ? 0 : (tailList[0] - 2))) {
                int k = tailList[2 + i];
                if (k != Integer.MIN_VALUE) {
                    if (flags[ 11][k]) {
                        int a = markerSlot[k];
                        if (a != Integer.MIN_VALUE) { flags[ 12][a] = false; }
                        flags[ 11][k] = false;
                    }
                }
            }
            if (i < (sequenceA == null ? 0 : (sequenceA[0] - 2))) { freeLink(sequenceA[2 + i]); }
            if (i < (listO == null ? 0 : (listO[0] - 2))) { freeHead(listO[2 + i]); }
            // listP holds node ids, so the shape index of each node is released, not the node
            // itself.
            if (i < (listP == null ? 0 : (listP[0] - 2))) { releaseEdge(edgeCount[listP[2 + i]]); }
            if (edgeTable != null) {
                if (i < edgeTable.length) {
                    int a = (edgeTable[i] == null ? 0 : (edgeTable[i][0] - 2));
                    for (int j = 0; j < a; j++) {
                        int k = edgeTable[i][2 + j];
                        if (k != Integer.MIN_VALUE) { flags[ 14][k] = false; }
                    }
                }
            }
        }
        // Queues and records are flushed only after every pooled slot above has been cleared.
        releaseDone();
        clearActive();
        entryList = null;
        listB = null;
        distanceList = null;
        leftList = null;
        listF = null;
        flagList = null;
        listH = null;
        listI = null;
        listJ = null;
        tailList = null;
        sequenceA = null;
        listO = null;
        listP = null;
        edgeTable = null;
        outputRows = null;
        outputBlocks = null;
        sortedSymbols = null;
        activeSymbols = null;
        pending = null;
    }


    // =========================================================================
    // Frame
    // =========================================================================

    /**
     * Resets to the first frame, restores its saved state and then advances
     * the given number of steps.
     */
    public static final void advanceSteps(int elapsedMs) {
        // The current body is released and marked empty before the frame is rebuilt, so no slot is
        // held twice.
        releaseBody(currentSlot);
        currentSlot = Integer.MIN_VALUE;
        // Setting the end index to 2 empties the pending list without freeing anything.
        pending[ 0] = 2;
        selectFrame(0);
        // The working camera position is restored from the saved one before queues are flushed and
        // steps replayed.
        vertexX[linkSecond[frameCursor]] = vertexX[linkFirst[frameCursor]];
        vertexY[linkSecond[frameCursor]] = vertexY[linkFirst[frameCursor]];
        vertexZ[linkSecond[frameCursor]] = vertexZ[linkFirst[frameCursor]];
        histP[frameCursor] = paramP[frameCursor];
        histQ[frameCursor] = paramQ[frameCursor];
        histR[frameCursor] = paramR[frameCursor];
        releaseDone();
        clearActive();
        // A zero or negative count replays no steps.
        for (int i = 0; i < elapsedMs; i++) { enqueueNext(); }
    }


    /**
     * Resets the current body and its angle and caches its starting weight.
     */
    public static final void beginFrame() {
        resetBody(currentSlot);
        // With scale 0 the offset is zero, so the joint sits exactly at pointA before its weight
        // is cached.
        stepAngle(0);
        cursor = 0;
        angle = 0;
        // This must follow stepAngle, because the cached weight is the baseline that currentValue
        // divides by.
        cachedValue = computeWeight(jointOffset[bodyIndex[currentSlot]]);
    }


    /**
     * Places the current joint at pointA, offset along clipCount by the given scale.
     */
    public static final void stepAngle(int scale) {
        // The offset is half of startSample minus the joint radius plus 4, for example 40 and 6
        // give 20 - 10 = 10, then it is scaled in fixed point.
        addVertex(pointA, scaledCopy(clipCount, Engine.multiply((startSample >> 1) - (jointRadius[bodyIndex[currentSlot]] + 4), scale), epsilonLow), jointOffset[bodyIndex[currentSlot]]);
    }


    // =========================================================================
    // Body state
    // =========================================================================

    /**
     * Writes the direction for the current angle, scaled by the cursor,
     * into the current body's slot.
     */
    public static final void placeBody() {
        // t and rounds compute the same quotient. The second direction uses its complement from
        // fullScale.
        int t = Engine.divide(angle, TWO_PI);
        int direction_i = Engine.cos(t);
        int rounds = Engine.divide(angle, TWO_PI);
        int direction_j = Engine.cos(Engine.quarterTurn - rounds);
        // The result lands in the vertex codeLengths[currentSlot], scaled by cursor, and
        // epsilonLow and epsilonMid are overwritten.
        scaledCopy(addVertex(scaledCopy(endSample, direction_i, epsilonLow), scaledCopy(clipCount, direction_j, epsilonMid), epsilonLow), cursor, codeLengths[currentSlot]);
    }


    /**
     * Returns a scratch vertex at the remaining span along the direction for
     * the given angle, measured from the current joint.
     */
    public static final int measureOffset(int axis) {
        int direction_i = Engine.cos(Engine.divide(axis, TWO_PI));
        int direction_ii = Engine.divide(axis, TWO_PI);
        int t = Engine.cos(Engine.quarterTurn - direction_ii);
        addVertex(scaledCopy(endSample, direction_i, epsilonLow), scaledCopy(clipCount, t, epsilonMid), epsilonLow);
        scaleVertex(epsilonLow, epsilonLow);
        // Remaining span is spans minus progress past baseOffsets, for example span 100, base 20
        // and cursor 50 give 70.
        scaledCopy(epsilonLow, Schedule.spans[Engine.currentLane] - (cursor - Schedule.baseOffsets[Engine.currentLane]), epsilonLow);
        addVertex(jointOffset[bodyIndex[currentSlot]], epsilonLow, epsilonLow);
        // The caller receives the shared scratch vertex, so it must copy the result before calling
        // anything else that writes epsilonLow.
        return epsilonLow;
    }


    /** Lower angle limit from the joint's distance and the remaining span, capped at QUARTER_PI. */
    public static final int negDepthLimit() {
        differenceVertex(differenceVertex(pointA, scaledCopy(clipCount, startSample >> 1, epsilonLow), epsilonLow), jointOffset[bodyIndex[currentSlot]], epsilonLow);
        int maxLen = vertexLength(epsilonLow);
        int available = Schedule.spans[Engine.currentLane] - (cursor - Schedule.baseOffsets[Engine.currentLane]);
        int max = ONE;
        // Only when the span exceeds the joint distance is the limit taken from the sine of their
        // ratio, otherwise ONE is used. Either way it is then capped.
        if (available > maxLen) { max = sine(Engine.divide(maxLen, available)); }
        if (max > QUARTER_PI) { max = QUARTER_PI; }
        return -max;
    }


    /** Upper angle limit from the joint's distance and the remaining span, capped at QUARTER_PI. */
    public static final int upperBound() {
        // Measured from the opposite end to negDepthLimit, at pointA plus half of startSample
        // along clipCount instead of minus.
        differenceVertex(jointOffset[bodyIndex[currentSlot]], addVertex(pointA, scaledCopy(clipCount, startSample >> 1, epsilonLow), epsilonLow), epsilonLow);
        int maxLen = vertexLength(epsilonLow);
        int available = Schedule.spans[Engine.currentLane] - (cursor - Schedule.baseOffsets[Engine.currentLane]);
        int max = ONE;
        if (available > maxLen) { max = sine(Engine.divide(maxLen, available)); }
        return max > QUARTER_PI ? QUARTER_PI : max;
    }


    // =========================================================================
    // Projection
    // =========================================================================

    /** Makes the given frame current and derives its reference direction into stateC. */
    public static final void selectFrame(int frame) {
        // The frame index must be below the list count, otherwise this throws.
        if (2 + frame >= sequenceA[0]) { throw new RuntimeException(); }
        // frameCursor is assigned even when the entry is Integer.MIN_VALUE, and in that case
        // stateC is left as it was.
        if ((frameCursor = sequenceA[2 + frame]) != Integer.MIN_VALUE) {
            // Row 2 is the depth axis, the same row computeFrame uses for view depth.
            int[] items = coefMatrix[frameCursor][2];
            setVertex(epsilonLow, items[0], items[1], items[2]);
            if (Engine.currentLane == 0) {
                // Lane 0 needs at least one entry in leftList, and lane 1 needs one in listH.
                if (2 >= leftList[0]) { throw new RuntimeException(); }
                int socketEntryId = leftList[2 + 0];
                // Subtracts from the depth axis its component along the first body's axis, then
                // passes the result through scaleVertex into stateC.
                scaledCopy(bodyB[socketEntryId], dotProduct(epsilonLow, bodyB[socketEntryId]), stateC);
                differenceVertex(epsilonLow, stateC, stateC);
                scaleVertex(stateC, stateC);
            } else if (Engine.currentLane == 1) {
                if (2 >= listH[0]) { throw new RuntimeException(); }
                int socketEntryId = listH[2 + 0];
                scaledCopy(angleI[socketEntryId], dotProduct(epsilonLow, angleI[socketEntryId]), stateC);
                differenceVertex(epsilonLow, stateC, stateC);
                scaleVertex(stateC, stateC);
            } else {
                // Other lanes copy the depth axis into stateC unchanged.
                setVertex(stateC, vertexX[epsilonLow], vertexY[epsilonLow], vertexZ[epsilonLow]);
            }
        }
    }


    /** Projects an entry of the given edge table row into vertex eA2. */
    public static final int computePoint(int bodyIndex, int eA1, int eA2) {
        // The parameter bodyIndex shadows the static bodyIndex array, so here it selects an
        // edgeTable row, not a body entry.
        int[] row = edgeTable[bodyIndex];
        if (eA1 + 2 >= row[0]) { throw new RuntimeException(); }
        return computeFrame(row[eA1 + 2], eA2);
    }


    /**
     * Transforms a vertex into the current frame's view axes and projects it
     * to the screen, storing screen X, Y and depth in vOutId.
     */
    public static final int computeFrame(int entryId, int vOutId) {
        int dx = vertexX[entryId] - vertexX[linkSecond[frameCursor]];
        int dy = vertexY[entryId] - vertexY[linkSecond[frameCursor]];
        int dz = vertexZ[entryId] - vertexZ[linkSecond[frameCursor]];
        int[][] axes = coefMatrix[frameCursor];
        int diff_i = Engine.multiply(dx, axes[0][0]) + Engine.multiply(dy, axes[0][1]) + Engine.multiply(dz, axes[0][2]);
        int diff_j = Engine.multiply(dx, axes[1][0]) + Engine.multiply(dy, axes[1][1]) + Engine.multiply(dz, axes[1][2]);
        int direction_i = Engine.multiply(dx, axes[2][0]) + Engine.multiply(dy, axes[2][1]) + Engine.multiply(dz, axes[2][2]);
        // The perspective factor is the frame's value divided by view depth, so nearer points
        // spread further from the screen offset.
        int w = Engine.divide(frameTable[frameCursor], direction_i);
        int direction_j = Engine.multiply(diff_i, w);
        int up = Engine.multiply(diff_j, w);
        // Screen X and Y get the constant offsets 88 << 12 and 110 << 12, while depth is stored
        // unscaled.
        vertexX[vOutId] = direction_j + (88 << 12);
        vertexY[vOutId] = up + (110 << 12);
        vertexZ[vOutId] = direction_i;
        return vOutId;
    }


    /** Perspective factor of a vertex: the frame's value divided by its view depth. */
    private static int computeWeight(int entryId) {
        int dx = vertexX[entryId] - vertexX[linkSecond[frameCursor]];
        int dy = vertexY[entryId] - vertexY[linkSecond[frameCursor]];
        int dz = vertexZ[entryId] - vertexZ[linkSecond[frameCursor]];
        int[][] axes = coefMatrix[frameCursor];
        int direction_i = Engine.multiply(dx, axes[2][0]) + Engine.multiply(dy, axes[2][1]) + Engine.multiply(dz, axes[2][2]);
        return Engine.divide(frameTable[frameCursor], direction_i);
    }


    /**
     * Tests vertex {@code from} against the shape of the active node at the
     * given index; returns 0 when there is no contact.
     */
    public static final int checkMove(int index_i, int from) {
        if (2 + index_i >= activeSymbols[0]) { throw new RuntimeException(); }
        int nodeId = activeSymbols[2 + index_i];
        switch (edgeTo[nodeId]) {
            case 1:
                int dir_i = dotProduct(differenceVertex(from, edgeLengthA[edgeCount[nodeId]], epsilonLow), edgeAngleA[edgeCount[nodeId]]);
                int dir_j = dotProduct(differenceVertex(linkSecond[frameCursor], edgeLengthA[edgeCount[nodeId]], epsilonLow), edgeAngleA[edgeCount[nodeId]]);
                // A negative product means from and the camera lie on opposite sides of the plane,
                // and a point exactly on the plane counts as no contact.
                if (Engine.multiply(dir_i, dir_j) < 0) {
                    return 1;
                } else {
                    return 0;
                }
            case 4:
                int socketEntryId = edgeCount[nodeId];
                int diff = differenceVertex(from, bodyA[socketEntryId], epsilonLow);
                int from2 = dotProduct(diff, bodyB[socketEntryId]);
                // Points past the axial limit in either direction are rejected before any radial
                // test.
                if ((from2 < 0 ? -from2 : from2) > bodyLimit[socketEntryId]) {
                    return 0;
                }
                scaledCopy(bodyB[socketEntryId], from2, epsilonMid);
                differenceVertex(diff, epsilonMid, epsilonLow);
                int dir_ii = dotProduct(epsilonLow, stateC);
                int len = vertexLength(epsilonLow);
                if (dir_ii >= 0 || len <= bodyDist[socketEntryId]) {
                    // A result of 1 means strictly inside the radius. A result of 2 means on the
                    // radius, or outside it while facing along stateC.
                    return len < bodyDist[socketEntryId] ? 1 : 2;
                } else {
                    return 0;
                }
            case 6:
                socketEntryId = edgeCount[nodeId];
                // Shape 6 reaches the body tables through rootSlot and has no facing test, so
                // only a strictly smaller radial length counts.
                diff = differenceVertex(from, bodyA[rootSlot[socketEntryId]], epsilonLow);
                from2 = dotProduct(diff, bodyB[rootSlot[socketEntryId]]);
                if ((from2 < 0 ? -from2 : from2) > bodyLimit[rootSlot[socketEntryId]]) {
                    return 0;
                }
                scaledCopy(bodyB[rootSlot[socketEntryId]], from2, epsilonMid);
                differenceVertex(diff, epsilonMid, epsilonLow);
                dir_ii = vertexLength(epsilonLow);
                if (dir_ii < bodyDist[rootSlot[socketEntryId]]) {
                    return 1;
                }
                return 0;
            case 8:
                socketEntryId = edgeCount[nodeId];
                diff = differenceVertex(from, partA[socketEntryId], epsilonLow);
                from2 = dotProduct(diff, angleI[socketEntryId]);
                if ((from2 < 0 ? -from2 : from2) > partC[socketEntryId]) {
                    return 0;
                }
                scaledCopy(angleI[socketEntryId], from2, epsilonMid);
                differenceVertex(diff, epsilonMid, epsilonLow);
                dir_ii = dotProduct(epsilonLow, stateC);
                len = vertexLength(epsilonLow);
                // Contact is refused only when the point both faces against stateC and lies beyond
                // partD.
                if (dir_ii < 0 && len > partD[socketEntryId]) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                return 0;
        }
    }


    /** Current weight of the body's joint relative to the weight cached at frame start. */
    public static final int currentValue() {
        // Right after beginFrame this is the weight divided by itself.
        return Engine.divide(computeWeight(jointOffset[bodyIndex[currentSlot]]), cachedValue);
    }

	//
	// methods
	//

	// Casts a ray from the current body away from stateB and stores the nearest hit on a
	// flagged face in the given vector; returns that vector, or MIN_VALUE on no hit.
	public static final int findBest( int node
	)
	{
		int bodyPos = jointOffset[bodyIndex[currentSlot]];
		int nD = scaleVertex(differenceVertex(bodyPos, stateB, originV), originV);

		int ret = Integer.MIN_VALUE;
		int t = (100 << 12);

		// Lists keep their end position in slot 0 and their entries from slot 2 on, so the size is
		// element 0 minus 2. A null list counts as empty.
		int count = (sortedSymbols == null) ? 0 : (sortedSymbols[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= sortedSymbols[0]) { throw new RuntimeException(); }
			int nI = sortedSymbols[pos];

			int nE = edgeIndex[nI];
			if ((edgeFlags[nE] & 256) != 0)
			{
				// epsilonLow, epsilonMid and epsilonHigh are shared scratch vectors that each
				// helper call overwrites. A result must be used or copied (as u into node) before
				// the next call writes the same handle.
				int q = dotProduct(differenceVertex(edgeLengthA[nI], bodyPos, epsilonLow), edgeAngleA[nI]);
				int r = dotProduct(nD, edgeAngleA[nI]);

				if (r != 0)
				{
					int tVal = Engine.divide(q, r);
					int u = addVertex(bodyPos, scaledCopy(nD, tVal, epsilonLow), epsilonHigh);

					// Only hits ahead of the body and nearer than the best so far count. t starts
					// far out and only shrinks, so the nearest hit on a flagged face wins.
					if ( ( tVal > 0 ) && ( tVal < t ) )
					{
						int cD = differenceVertex(u, edgeP1[nI], epsilonLow);

						int sideA = differenceVertex(edgeLengthA[nI], edgeP1[nI], epsilonMid);
						int lenA = vertexLength(sideA);
						int eAX = dotProduct(cD, productCopy(sideA, lenA, epsilonMid));

						int c6 = jointRadius[bodyIndex[currentSlot]];

						boolean inside;
						// The face bounds are widened by the body radius c6 on each side, so a
						// body touching past an edge still counts as inside.
						if ( eAX > -c6 && eAX <= lenA + c6 )
						{
							int sideB = differenceVertex(edgeLengthB[nI], edgeP1[nI], epsilonMid);
							int lenB = vertexLength(sideB);
							int eBX = dotProduct(cD, productCopy(sideB, lenB, epsilonMid));
							inside = eBX > -c6 && eBX <= lenB + c6;
						}
						else
						{
							inside = false;
						}

						if ( inside )
						{
							t = tVal;
							setVertex(node, vertexX[u], vertexY[u], vertexZ[u]);
							ret = node;
						}
					}
				}
			}
		}

		return ret;
	}


	public static final void releaseDone
	(
	)
	{
		int count = (pathC == null) ? 0 : (pathC[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= pathC[0]) { throw new RuntimeException(); }
			releaseBody(edgeCount[pathC[pos]]);
		}
		// Setting the end marker back to 2 empties the list but keeps its array.
		if (pathC != null) { pathC[0] = 2; }
	}


	public static final void enqueueNext
	(
	)
	{
		if (2 >= listO[0]) { throw new RuntimeException(); }
		int nD = listO[2];

		int nG = groupThreeX[nD];
		int gn = groupThreeY[nD];

		int count = (pathC == null) ? 0 : (pathC[0] - 2);
		int step = Engine.multiply(bitPos, 8232);
		int reach = Engine.multiply(step, count);

		// reach grows with the number of finished bodies, so each new target lies one step further
		// from nG towards gn than the previous one.
		int target = addVertex(nG, scaledCopy(scaleVertex(differenceVertex(gn, nG, epsilonLow), epsilonLow), reach, epsilonLow), epsilonLow);
		int found = allocateBody(target, nodeA, rootId, nodeA, bitPos, 0);

		pathC = append(pathC, groupTenIds[bodyIndex[found]]);
	}


	public static final void popDone
	(
	)
	{
		if ( ((pathC == null) ? 0 : (pathC[0] - 2)) > 0 )
		{
			if (2 >= pathC[0]) { throw new RuntimeException(); }
			int nod = pathC[2];

			// The oldest entry (slot 2) leaves the finished list and becomes the current body.
			remove(pathC, nod);

			currentSlot = edgeCount[nod];
			return;
		}
		// MIN_VALUE means no current body; doneCount and commitCurrent test for it.
		currentSlot = Integer.MIN_VALUE;
	}


	// Always yields the first finished body.
	public static final int doneNode
	(
		int nD
	)
	{
		// nD is not read. An empty list yields MIN_VALUE.
		if ( 0 < ((pathC == null) ? 0 : (pathC[0] - 2)) )
		{
			if (2 >= pathC[0]) { throw new RuntimeException(); }
			return edgeCount[pathC[2]];
		}
		return Integer.MIN_VALUE;
	}


	public static final int doneCount
	(
	)
	{
		// The current body, if any, counts as one more.
		return ((pathC == null) ? 0 : (pathC[0] - 2)) + ((currentSlot != Integer.MIN_VALUE) ? 1 : 0);
	}


	private static void clearActive
	(
	)
	{
		int count = (pathIndices == null) ? 0 : (pathIndices[0] - 2);
		for (int idx = 0; idx < count; idx++)
		{
			int pos = idx + 2;
			if (pos >= pathIndices[0]) { throw new RuntimeException(); }
			releaseBody(edgeCount[pathIndices[pos]]);
		}
		if (pathIndices != null) { pathIndices[0] = 2; }
		finished = false;
	}


	public static final void commitCurrent
	(
	)
	{
		if ( currentSlot != Integer.MIN_VALUE )
		{
			// listO needs at least two entries. The second gives the start position nG and the
			// point gn behind it.
			if (3 >= listO[0]) { throw new RuntimeException(); }
			int nI = listO[3];

			int nG = groupThreeX[nI];
			int gn = groupThreeY[nI];

			resetBody(currentSlot);

			int bodyPos = jointOffset[bodyIndex[currentSlot]];
			setVertex(bodyPos, vertexX[nG], vertexY[nG], vertexZ[nG]);
			setVertex(anchorVertex[currentSlot], vertexX[nG], vertexY[nG], vertexZ[nG]);

			// The start velocity is nG minus gn, written straight into the body's velocity vector.
			differenceVertex(nG, gn, codeLengths[currentSlot]);

			pathIndices = append(pathIndices, groupTenIds[bodyIndex[currentSlot]]);

			// Setting finished makes refreshDirty step the active bodies. Clearing currentSlot
			// stops a second commit of the same body.
			finished = true;
			currentSlot = Integer.MIN_VALUE;
		}
	}


	public static final int activeNode
	(
		int index
	)
	{
		// An index past the end of the active list yields MIN_VALUE.
		if ( index < ((pathIndices == null) ? 0 : (pathIndices[0] - 2)) )
		{
			int pos = index + 2;
			if (pos >= pathIndices[0]) { throw new RuntimeException(); }
			return edgeCount[pathIndices[pos]];
		}
		return Integer.MIN_VALUE;
	}


	public static final int activeValue
	(
		int index
	)
	{
		int cNodeID;

		if ((cNodeID = activeNode(index)) != Integer.MIN_VALUE)
		{
			int t = computeWeight(jointOffset[bodyIndex[cNodeID]]);

			return Engine.divide(t, cachedValue);
		}

		// With no body at that index, the value is 0.
		return 0;
	}


	public static final int findSlot
	(
		int cat, int codeWC
	)
	{
		int max = 0;

		switch (cat)
		{
			case 0:
			{
				max = bodyIndex.length;
			}
			break;
			case 1:
			{
				max = edgeIndex.length;
			}
			break;
			case 2:
			{
				max = groupTwoIds.length;
			}
			break;
			case 3:
			{
				max = distanceCodes.length;
			}
			break;
			case 4:
			{
				max = bodySlot.length;
			}
			break;
			case 5:
			{
				max = distanceBases.length;
			}
			break;
			case 6:
			{
				max = rootSlot.length;
			}
			break;
			case 7:
			{
				max = bandIndex.length;
			}
			break;
			case 8:
			{
				max = groupNineIds.length;
			}
			break;
			case 9:
			{
				max = groupTenIds.length;
			}
			break;
			case 10:
			{
				max = clusterIndex.length;
			}
			break;
			case 11:
			{
				max = markerSlot.length;
			}
			break;
		}

		int cIndex = Integer.MIN_VALUE;
		// An unknown category leaves max at 0 and returns MIN_VALUE. Categories 6, 7 and 10 reach
		// their items through an extra index table, and the first item whose code equals codeWC
		// wins.
		for (int i = 0; i < max; i++)
		{
			switch (cat)
			{
				case 0:
				{
					cIndex = groupTenIds[bodyIndex[i]];
				}
				break;
				case 1:
				{
					cIndex = edgeIndex[i];
				}
				break;
				case 2:
				{
					cIndex = groupTwoIds[i];
				}
				break;
				case 3:
				{
					cIndex = distanceCodes[i];
				}
				break;
				case 4:
				{
					cIndex = bodySlot[i];
				}
				break;
				case 5:
				{
					cIndex = distanceBases[i];
				}
				break;
				case 6:
				{
					cIndex = bodySlot[rootSlot[i]];
				}
				break;
				case 7:
				{
					cIndex = distanceBases[bandIndex[i]];
				}
				break;
				case 8:
				{
					cIndex = groupNineIds[i];
				}
				break;
				case 9:
				{
					cIndex = groupTenIds[i];
				}
				break;
				case 10:
				{
					cIndex = distanceBases[clusterIndex[i]];
				}
				break;
				case 11:
				{
					cIndex = markerSlot[i];
				}
				break;
			}

			if ( codeValues [ cIndex ] == codeWC )
			{
				return cIndex;
			}
		}

		return Integer.MIN_VALUE;
	}


	public static final void markSubtree
	(
		int n, boolean f
	)
	{
		// Flag the item itself.

		setFlag256(n, f);

		// Also flag the items that belong to it.
		if ( edgeTo [ n ] == 11 )
		{
			// j stops at 10, so markerSlot items are never flagged here.
			for ( int j = 0 ; j < 11 ; j++ )
			{
				int k = 0;

				switch ( j )
				{
					case 0 :
					{
						k = bodyIndex.length;
					}
					break;
					case 1 :
					{
						k = edgeIndex.length;
					}
					break;
					case 2 :
					{
						k = groupTwoIds.length;
					}
					break;
					case 3 :
					{
						k = distanceCodes.length;
					}
					break;
					case 4 :
					{
						k = bodySlot.length;
					}
					break;
					case 5 :
					{
						k = distanceBases.length;
					}
					break;
					case 6 :
					{
						k = rootSlot.length;
					}
					break;
					case 7 :
					{
						k = bandIndex.length;
					}
					break;
					case 8 :
					{
						k = groupNineIds.length;
					}
					break;
					case 9 :
					{
						k = groupTenIds.length;
					}
					break;
					case 10 :
					{
						k = clusterIndex.length;
					}
					break;
					case 11 :
					{
						k = markerSlot.length;
					}
					break;
				}

				for ( int i = 0 ; i < k ; i++ )
				{
					int itemID = Integer.MIN_VALUE;

					switch ( j )
					{
						case 0 :
						{
							itemID = groupTenIds
							[
								bodyIndex [ i ]
							]
							;
						}
						break;
						case 1 :
						{
							itemID = edgeIndex
							[
								i
							]
							;
						}
						break;
						case 2 :
						{
							itemID = groupTwoIds
							[
								i
							]
							;
						}
						break;
						case 3 :
						{
							itemID = distanceCodes
							[
								i
							]
							;
						}
						break;
						case 4 :
						{
							itemID = bodySlot
							[
								i
							]
							;
						}
						break;
						case 5 :
						{
							itemID = distanceBases
							[
								i
							]
							;
						}
						break;
						case 6 :
						{
							itemID = bodySlot
							[
								rootSlot [ i ]
							]
							;
						}
						break;
						case 7 :
						{
							itemID = distanceBases
							[
								bandIndex [ i ]
							]
							;
						}
						break;
						case 8 :
						{
							itemID = groupNineIds
							[
								i
							]
							;
						}
						break;
						case 9 :
						{
							itemID = groupTenIds
							[
								i
							]
							;
						}
						break;
						case 10 :
						{
							itemID = distanceBases
							[
								clusterIndex [ i ]
							]
							;
						}
						break;
					}

					// Only items whose owner matches edgeCount[n] are flagged.
					if ( cellOwner [ itemID ] == edgeCount [ n ] )
					{
						if ( itemID != Integer.MIN_VALUE ) { setFlag256(itemID, f); }
					}
				}
			}
		}
	}


	public static final void applyCurrent
	(
		int ignored
	)
	{
		// The current body steps against outputRows, while active bodies step against
		// outputBlocks.
		relaxNode(currentSlot, outputRows, 545);
	}


	public static final void refreshDirty
	(
		int ignored
	)
	{
		if ( finished )
		{
			finished = false;

			int count = (pathIndices == null) ? 0 : (pathIndices[0] - 2);
			for (int idx = 0; idx < count; idx++)
			{
				int pos = idx + 2;
				if (pos >= pathIndices[0]) { throw new RuntimeException(); }
				int i = edgeCount[pathIndices[pos]];

				// Bodies that still move get another step.
				if ( vertexLength(codeLengths[i]) > 409 )
				{
					relaxNode(i, outputBlocks, 545);
					finished = true;
				}
			}
		}
	}


	// Advances body n by the time step fl and resolves its contacts against bs.
	private static final void relaxNode
	(
		int n,
		int[] [] bs,
		int fl
	)
	{
		if ( (n != Integer.MIN_VALUE) && (bs != null) )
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
				int o = jointOffset[bodyIndex[n]];
				int l = codeLengths[n];
				int gm = anchorVertex[n];
				int tu = idsB[n];
				int te = fourthVertex[n];
				int c6 = jointRadius[bodyIndex[n]];
				int gt = groupTenIds[bodyIndex[n]];
				int et = edgeFlags[gt] & 7;

				// Start position and anchor are copied before integrating, so both hold the
				// position from the start of the step.
				setVertex(startPos, vertexX[o], vertexY[o], vertexZ[o]);
				setVertex(anchorVertex[n], vertexX[o], vertexY[o], vertexZ[o]);

				// Integrate velocity, then position.
				addVertex(l, scaledCopy(addVertex(bitCount, currentId, epsilonLow), fl, epsilonLow), l);
				addVertex(o, scaledCopy(l, fl, epsilonLow), o);

				gainB = fl;

				firstMatch = Integer.MIN_VALUE;
				boolean alt = false;
				boolean fUp = true;
				int last = Integer.MIN_VALUE;
				boolean cont;

				do
				{
					if ( bestScore(n, bs, alt, normal) != Integer.MIN_VALUE )
					{
						cont = true;

						int m = edgeFlags[lastIndex] & 7;
						// Each contact pair has five costTable entries. +0 is the impact
						// threshold, +1 the normal loss, +2 the tangential loss, +3 the bounce
						// loss and +4 the grip.
						int row = et * 6 * 5 + m * 5;

						// contactPoint is the body centre moved back by the radius along the
						// normal.
						scaledCopy(normal, c6, contactPoint);
						differenceVertex(o, contactPoint, contactPoint);

						int r = dotProduct(l, normal);
						scaledCopy(normal, r, epsilonLow);

						// A face owned by a cell is reported as that cell's marker item, not as
						// the face itself.
						if ( cellOwner[lastIndex] != Integer.MIN_VALUE )
						{
							recordMove(n, markerSlot[cellOwner[lastIndex]], epsilonLow, contactPoint);
						}
						else
						{
							recordMove(n, lastIndex, epsilonLow, contactPoint);
						}

						int speed = vertexLength(l);
						differenceVertex(l, scaledCopy(normal, r, epsilonLow), tangential);
						int bounce = ONE - costTable[row + 3];
						// The normal speed is reflected and cut by the bounce factor, head-on too.
						r = -Engine.multiply(r, bounce);

						int tangentLen;
						if ( (tangentLen = vertexLength(tangential)) != 0 )
						{
							productCopy(tangential, tangentLen, tangentDir);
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
							setVertex(tangential, vertexX[nodeA], vertexY[nodeA], vertexZ[nodeA]);
						}

						int depth;
						// A normal speed below the row threshold is a graze and leaves no normal
						// rebound. Anything above it is an impact.
						if ( (depth = r - costTable[row]) < 0 )
						{
							depth = 0;
							if ( cellOwner[lastIndex] != Integer.MIN_VALUE )
							{
								logSetPoint(n, markerSlot[cellOwner[lastIndex]]);
							}
							else
							{
								logSetPoint(n, lastIndex);
							}
						}
						else if ( cellOwner[lastIndex] != Integer.MIN_VALUE )
						{
							logAndApply(n, markerSlot[cellOwner[lastIndex]]);
						}
						else
						{
							logAndApply(n, lastIndex);
						}

						int keep = ONE - costTable[row + 1];
						scaledCopy(normal, Engine.multiply(depth, keep), normalPart);

						int spin;
						if ( (spin = vertexLength(te)) > 0 )
						{
							// MINUS_ONE is minus one in fixed point, so damp points against the
							// spin axis.
							int damp = scaledCopy(scaleVertex(te, epsilonLow), MINUS_ONE, epsilonLow);
							// In contact, spin decays with gainC. In free flight, below, it decays
							// with gainB, the step length.
							blendVertex(tu, damp, Engine.multiply(spin, gainC), tu);
							updateAngle(n);
						}

						int grip = costTable[row + 4];
						scaledCopy(tangential, grip, friction);
						crossVertexOf(normal, te, spinPart);

						int spinLen;
						if ( (spinLen = vertexLength(spinPart)) > 0 )
						{
							int roll = Engine.multiply(Engine.multiply(c6, grip), spin);
							scaledCopy(spinPart, Engine.divide(roll, spinLen), spinPart);
						}

						// Spin is damped by grip only while the body spins.
						int spinKeep = spin > 0 ? ONE - Engine.multiply(2925, grip) : ONE;
						int torque = scaledCopy(crossVertexOf(friction, normal, epsilonLow), Engine.divide(2925, c6), epsilonLow);
						addVertex(scaledCopy(te, spinKeep, epsilonMid), torque, te);
						addVertex(differenceVertex(tangential, scaledCopy(friction, 1170, epsilonLow), epsilonLow), scaledCopy(spinPart, 1170, epsilonMid), tangential);
						scaledCopy(tangential, ONE - costTable[row + 2], tangential);
						addVertex(normalPart, tangential, l);

						// Hitting the same face twice in a row pushes the body off it.
						if ( last == lastIndex )
						{
							addVertex(l, scaledCopy(normal, 409, epsilonLow), l);
							// alt flips on each repeat hit of the same face and is cleared when a
							// different face is hit.
							alt = !alt;
						}
						else
						{
							alt = false;
						}

						// gm moves 4 along the normal on each contact, and the position is rebuilt
						// from gm and the new velocity.
						addVertex(gm, scaledCopy(normal, 4, epsilonLow), gm);
						last = lastIndex;
						addVertex(gm, scaledCopy(l, gainB, epsilonLow), o);
						fUp = false;

						if ( dataBuffer != null && n == currentSlot )
						{
							writeRecordHeader(gm, gainC);
						}
					}
					else
					{
						int spin;
						if ( (spin = vertexLength(te)) > 0 )
						{
							int damp = scaledCopy(scaleVertex(te, epsilonLow), MINUS_ONE, epsilonLow);
							blendVertex(tu, damp, Engine.multiply(spin, gainB), tu);
							updateAngle(n);
						}
						last = Integer.MIN_VALUE;
						cont = false;
					}
				}
				while ( cont );

				// fUp stays true only when no contact happened during the step. The recorded byte
				// 3 marks that.
				if ( fUp )
				{
					if ( n == currentSlot && dataBuffer != null )
					{
						// In bodyBytes, record 3 is one byte. Records 4 and 5 are three bytes,
						// with the item's edgeTo and codeValues cut to a byte. bodyBytes[0] counts
						// the records.
						bodyBytes[bodyLength] = 3;
						bodyLength++;
						bodyBytes[0]++;
					}
				}

				if ( firstMatch != Integer.MIN_VALUE )
				{
					if ( clusterWithin(firstMatch, n, startPos) )
					{
						int qg = firstMatch;
						if ( n == currentSlot )
						{
							if ( dataBuffer != null )
							{
								bodyBytes[bodyLength] = 4;
								bodyBytes[bodyLength + 1] = (byte) edgeTo[distanceBases[clusterIndex[qg]]];
								bodyBytes[bodyLength + 2] = (byte) codeValues[distanceBases[clusterIndex[qg]]];
								bodyLength += 3;
								bodyBytes[0]++;
							}
							// The cluster item is removed only for the current body.
							Engine.onNodeRemoved(qg);
						}
					}
					firstMatch = Integer.MIN_VALUE;
				}

				int count = (pending == null) ? 0 : (pending[0] - 2);
				for (int idx = 0; idx < count; idx++)
				{
					int pos = idx + 2;
					if (pos >= pending[0]) { throw new RuntimeException(); }
					int qg = pending[pos];

					if ( dataBuffer != null )
					{
						bodyBytes[bodyLength] = 5;
						bodyBytes[bodyLength + 1] = (byte) edgeTo[qg];
						bodyBytes[bodyLength + 2] = (byte) codeValues[qg];
						bodyLength += 3;
						bodyBytes[0]++;
					}

					Engine.onPendingDone(qg);
				}

				// The pending list is emptied after every relaxation, so each entry is reported
				// once.
				pending[0] = 2;

				if ( dataBuffer != null && n == currentSlot )
				{
					writeRecordHeader(o, gainB);
				}
			}
			finally
			{
				// Every handle taken by newVertex above must be released here, or its slot in
				// flags[14] stays marked. A MIN_VALUE handle is skipped.
				if (startPos != Integer.MIN_VALUE) { flags[14][startPos] = false; }
				if (normal != Integer.MIN_VALUE) { flags[14][normal] = false; }
				if (tangentDir != Integer.MIN_VALUE) { flags[14][tangentDir] = false; }
				if (spare != Integer.MIN_VALUE) { flags[14][spare] = false; }
				if (contactPoint != Integer.MIN_VALUE) { flags[14][contactPoint] = false; }
				if (normalPart != Integer.MIN_VALUE) { flags[14][normalPart] = false; }
				if (tangential != Integer.MIN_VALUE) { flags[14][tangential] = false; }
				if (friction != Integer.MIN_VALUE) { flags[14][friction] = false; }
				if (spinPart != Integer.MIN_VALUE) { flags[14][spinPart] = false; }
			}
		}
	}

	
	/**
	 * Lists keep their end in element 0: items sit at indexes 2 up to list[0]-1, so a list[0] of 2
	 * means empty. Returns Integer.MIN_VALUE when no move is chosen or its type is unknown, and -1
	 * on any exception.
	 */
	private static final int bestScore(int bIdx, int listsStore[][], boolean flag, int limit)
	{
		// Empty the move list
		moveList[0]				= 2;
		int 	candidates[]	= newList(0, 1);
		int		candidateId;
		int		keepSlot		= newVertex(0, 0, 0);
		int		excludeSlot		= newVertex(0, 0, 0);
		try
		{
			int		anchor		= anchorVertex[bIdx];
			// Remember where the anchor started
			setVertex(keepSlot, vertexX[anchor], vertexY[anchor], vertexZ[anchor]);
			
			for(int i = 0; i < listsStore.length; i++)
			{
				for(int j = 0, len1 = (listsStore[i] == null) ? 0 : listsStore[i][0] - 2; j < len1; j++)
				{
					if((j + 2) >= listsStore[i][0])
						throw new RuntimeException();
					
					// Applicable candidates with edgeFlags bit 8 are held back and tested after
					// the move; all others compete in moveList.
					if(evaluateRule(candidateId = listsStore[i][j + 2], bIdx))
						if((edgeFlags[candidateId] & 8) != 0)
							candidates = append(candidates, candidateId);
						else
							moveList = append(moveList, candidateId);
				}
			}
			
			int 	rV	= Integer.MIN_VALUE;
			
			if((moveList == null ? 0 : moveList[0] - 2) > 0)
			{
				int		bestPos		= findBestIndex(bIdx) + 2;
				if(bestPos >= moveList[0])
					throw new RuntimeException();
				candidateId = moveList[bestPos];
				
				switch(edgeTo[candidateId]) 
				{
					// Labels 00 to 07 are octal literals with the same values as 0 to 7; 8 and 9
					// must be written in decimal, since 08 and 09 do not compile.
					case 00:
						rV = jointPoint(bodyIndex[ edgeCount[candidateId] ], bIdx, flag, limit);
						break;
		
					case 01:
						rV = collideWithEdge(edgeCount[candidateId], bIdx, flag, limit);
						break;
		
					case 02:
					{
						int id		= edgeCount[candidateId];
						// epsilonLow and epsilonMid are scratch vertices shared by every case;
						// limit receives the result.
						int axis	= scaleVertex(differenceVertex(groupThreeY[id], groupThreeX[id], epsilonLow), epsilonLow);
						int offset	= differenceVertex(anchorVertex[bIdx], groupThreeX[id], epsilonMid);
						rV = scaleVertex(differenceVertex(offset, scaledCopy(axis, dotProduct(offset, axis), epsilonLow), epsilonLow), limit);
						break;
					}
		
					case 03:
						rV = scaleVertex(differenceVertex( anchorVertex[bIdx], distanceExtras[edgeCount[candidateId]], epsilonLow), limit);
						break;
		
					case 04:
						rV = pickJointPose(edgeCount[candidateId], bIdx, limit);
						break;
		
					case 05:
						rV = limbPoint(edgeCount[candidateId], bIdx, flag, limit);
						break;
		
					case 06:
						rV = pickJointPose(rootSlot[ edgeCount[candidateId] ], bIdx, limit);
						break;
		
					case 07:
						rV = limbPoint(bandIndex[ edgeCount[candidateId] ], bIdx, flag, limit);
						break;
		
					case 8:
					{
						int id		= edgeCount[candidateId];
						int rel		= differenceVertex(anchorVertex[bIdx], edgeScaleI[id], epsilonLow);
						int along	= dotProduct(rel, angleI[id]);
						int radial	= differenceVertex(rel, scaledCopy(angleI[id], along, epsilonMid), epsilonLow);
						int dist	= vertexLength(radial);
						int reach	= Engine.divide(Engine.multiply(along, offsetI[id]), heightI[id]);
						rV = scaledCopy(angleI[id], -offsetI[id], limit);
						
						if(dist > reach)
						{
							int dir = scaleVertex(radial, epsilonLow);
							scaledCopy(dir, heightI[id], dir);
							addVertex(rV, dir, rV);
						}
						else
						{
							int jointRel	= differenceVertex(jointOffset[bodyIndex[bIdx]], edgeScaleI[id], epsilonLow);
							int jointAlong	= dotProduct(jointRel, angleI[id]);
							int dir = scaleVertex(differenceVertex(jointRel, scaledCopy(angleI[id], jointAlong, epsilonMid), epsilonLow), epsilonLow);
							scaledCopy(dir, heightI[id], dir);
							addVertex(rV, dir, rV);
							scaledCopy(rV, MINUS_ONE, rV);
						}
						break;
					}
						
					case 9:
						rV = jointPoint(edgeCount[candidateId], bIdx, flag, limit);
						break;
		
					case 10:
						rV = clusterPoint(edgeCount[candidateId], bIdx, flag, limit);
						break;
		
					// Any unknown edgeTo value falls through to case 11 and yields
					// Integer.MIN_VALUE, the same result as choosing no move.
					default:
					case 11:
						rV = Integer.MIN_VALUE;
						break;
				}
				
				// lastIndex records the chosen move even when its type produced Integer.MIN_VALUE.
				lastIndex = candidateId;
				
				// Queue the owning marker if it carries bit 0x10, otherwise the candidate itself;
				// contains keeps pending free of duplicates.
				int owner = (cellOwner[candidateId] != Integer.MIN_VALUE) ? markerSlot[cellOwner[candidateId]] : Integer.MIN_VALUE;
				if(owner != Integer.MIN_VALUE
						&& (edgeFlags[owner] & 0x10) != 0
						&& !contains(pending, owner))
					pending = append(pending, owner);
				
				else if ((edgeFlags[candidateId] & 0x10) != 0
						&& !contains(pending, candidateId))
					pending = append(pending, candidateId);
				
				for(int i = 0, len1 = (candidates == null ? 0 : candidates[0] - 2); i < len1; i++)
				{
					if((i + 2) >= candidates[0])
						throw new RuntimeException();
					
					int cId = candidates[i + 2];
					
					// Test the candidate from the starting anchor position, then restore the anchor
					setVertex(excludeSlot, vertexX[anchor], vertexY[anchor], vertexZ[anchor]);
					setVertex(anchor, vertexX[keepSlot], vertexY[keepSlot], vertexZ[keepSlot]);
					
					if(evaluateRule(cId, bIdx))
					{
						owner = (cellOwner[cId] != Integer.MIN_VALUE) ? markerSlot[cellOwner[cId]] : Integer.MIN_VALUE;
						if(owner != Integer.MIN_VALUE
								&& (edgeFlags[owner] & 0x10) != 0
								&& !contains(pending, owner))
							pending = append(pending, owner);
						else if ((edgeFlags[cId] & 0x10) != 0
								&& !contains(pending, cId))
							pending = append(pending, cId);
					}
	
					setVertex(anchor, vertexX[excludeSlot], vertexY[excludeSlot], vertexZ[excludeSlot]);
				}
			}
			else 
			{
				// No move chosen: queue the flagged candidates without testing them
				for(int i = 0, len1 = (candidates == null ? 0 : candidates[0] - 2); i < len1; i++)
				{
					if((i + 2) >= candidates[0])
						throw new RuntimeException();
					
					int cId = candidates[i + 2];
					int owner = (cellOwner[cId] != Integer.MIN_VALUE) ? markerSlot[cellOwner[cId]] : Integer.MIN_VALUE;
					if(owner != Integer.MIN_VALUE
					&& (edgeFlags[owner] & 0x10) != 0 
					&& !contains(pending, owner))
						pending = append(pending, owner);
					else if ((edgeFlags[cId] & 0x10) != 0 
							&& !contains(pending, cId))
						pending = append(pending, cId);
				}
			}
			
			// Clearing a slot in flags[14] hands a newVertex scratch vertex back; the catch block
			// repeats this so a failure does not hold slots.
			if(keepSlot != Integer.MIN_VALUE)
				flags[14][keepSlot] = false;
			if(excludeSlot != Integer.MIN_VALUE)
				flags[14][excludeSlot] = false;
			
			return rV;
		}
		catch(Exception ex) 
		{			
			if(keepSlot != Integer.MIN_VALUE)
				flags[14][keepSlot] = false;
			
			if(excludeSlot != Integer.MIN_VALUE)
				flags[14][excludeSlot] = false;
			
			return -1;
		}
	}

	
	// Bisects the anchor along the way to the joint until a single move applies
	private static final int findBestIndex(int bIdx)
	{
		int 	testsCount		= (moveList == null ? 0 : moveList[0] - 2);
		int		rV 				= 0;
		int 	targetPos 		= jointOffset[bodyIndex[bIdx]];
		int 	version_1 		= anchorVertex[bIdx];
		int		pointerVersion	= subtractVertex(targetPos, version_1);
		int		positionC		= newVertex( vertexX[version_1], vertexY[version_1], vertexZ[version_1] );
		
		try 
		{
			int		length			= vertexLength(pointerVersion);
			int 	lastResults 	= length;
			int		x2				= length;
			int 	gainStep		= gainB;
			
			// gainC starts from zero on every call, while gainB carries across calls and loses
			// each step that is added to gainC.
			gainC = 0;
			
			// With exactly one move in moveList and a length below 409, the loop never runs and
			// index 0 is returned. Each pass halves x2: a length of 4096 gives 2048, 1024, 512,
			// 256, 128, 64, 32, so the x2 < 41 exits come by the seventh pass.
			while(x2 >= 409 || testsCount != 1) 
			{
				x2 >>= 1;
				
				// No move applied at the last probe, so the anchor steps forward to lastResults
				// and the joint target is pushed a further x2 along the pointer.
				if(testsCount == 0) 
				{
					addVertex(positionC, scaledCopy( pointerVersion, 
							Engine.divide(lastResults, length), epsilonLow), version_1); 
					lastResults += x2;
					
					addVertex(positionC, scaledCopy( pointerVersion, 
							Engine.divide(lastResults, length), epsilonLow), targetPos); 
					gainC  += gainStep;
					gainB 	= gainB - gainStep;
					
					if(x2 < 41) 
					{
						lastResults += x2;
						
						addVertex(positionC, scaledCopy( pointerVersion, 
								Engine.divide(lastResults, length), epsilonLow), targetPos); 
						gainC += gainStep >> 1;
						
						return rV;
					}
				}
				else if (x2 < 41) 
				{
					return rV;
				}
				else 
				{
					// More than one move applies, or the step is still large, so the joint target
					// is pulled back by x2.
					lastResults -= x2;
					
					addVertex(positionC, scaledCopy( pointerVersion, 
							Engine.divide(lastResults, length), epsilonLow), targetPos);
				}
				
				// rV ends as the last applying index, counted from the first item at moveList[2];
				// the caller adds 2.
				testsCount = 0;
				for(int i = 0, len = (moveList == null ? 0 : moveList[0] - 2); i < len; i++) 
				{
					if((i + 2) >= moveList[0])
						throw new RuntimeException();
					
					if(evaluateRule(moveList[i + 2], bIdx)) 
					{
						testsCount++;
						rV = i;
					}
				}
				
				gainStep = gainStep >> 1;
			}
			
			return rV;
		}
		finally 
		{
			// Released in finally so a RuntimeException from the bounds check still frees both
			// vertices.
			if(pointerVersion != Integer.MIN_VALUE)
				flags[14][pointerVersion] = false; 
			
			if(positionC != Integer.MIN_VALUE)
				flags[14][positionC] = false; 
		}
	}

	
	/**
	 * Layout: presence flag, current entry, pathC, pathIndices, finished, then nine flag bits only
	 * on lane 2. readState reads the same order, so Engine.currentLane must match at write and read
	 * time.
	 */
	public static final void writeState(DataOutputStream out) throws IOException
	{
		if(currentSlot != Integer.MIN_VALUE)
		{
			out.writeBoolean(true);
			writeEntry(currentSlot, out);
		}
		else
			out.writeBoolean(false);
		
		writeList(pathC, out);
		writeList(pathIndices, out);
		
		out.writeBoolean(finished);
		
		if(Engine.currentLane == 2)
		{
	        out.writeBoolean( (edgeFlags[ findSlot(11, 1) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 2) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 3) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 4) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 5) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 6) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 7) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 8) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ findSlot(11, 9) ] & 0x100) != 0 );
		}
	}

	
	/**
	 * Four vertices of three ints each (48 bytes), then one byte; write keeps only the low 8 bits
	 * of the flags.
	 */
	private static final void writeEntry(int bIdx, DataOutputStream stream) throws IOException
	{
		int	nodS;
		stream.writeInt(vertexX[ nodS = jointOffset[bodyIndex[bIdx]] ]);
		stream.writeInt(vertexY[nodS]);
		stream.writeInt(vertexZ[nodS]);
		
		stream.writeInt(vertexX[ nodS = codeLengths[bIdx] ]);
		stream.writeInt(vertexY[nodS]);
		stream.writeInt(vertexZ[nodS]);
		
		stream.writeInt(vertexX[ nodS = idsB[bIdx] ]);
		stream.writeInt(vertexY[nodS]);
		stream.writeInt(vertexZ[nodS]);
		
		stream.writeInt(vertexX[ nodS = fourthVertex[bIdx] ]);
		stream.writeInt(vertexY[nodS]);
		stream.writeInt(vertexZ[nodS]);

		stream.write(edgeFlags[groupTenIds[bodyIndex[bIdx]]]);
	}

	
	private static final void writeList(int list[], DataOutputStream out) throws IOException
	{
		int len = (list == null ? 0 : list[0] - 2);
		// The count is a single byte, so only lists of up to 255 entries round-trip.
		out.write(len);
		
		for(int i = 0; i < len; i++) 
		{
			if((i + 2) >= list[0])
				throw new RuntimeException();
			
			writeEntry(edgeCount[list[i + 2]], out);
		}
	}

	
	public static final void readState(DataInputStream din) throws IOException
	{
		// The existing body, moves and links are dropped first so the stream rebuilds state from
		// nothing.
		releaseBody(currentSlot);
		releaseDone();
		clearActive();
		
		if(din.readBoolean()) 
		{
			currentSlot = allocateBody(nodeA, nodeA, rootId, nodeA,
					bitPos, 0);
			readEntry(currentSlot, din);
		}
		else
			currentSlot = Integer.MIN_VALUE;
		
		pathC 	 = readList(pathC, din);
		pathIndices = readList(pathIndices, din);
		
		finished = din.readBoolean();
				
		if(Engine.currentLane == 2)
		{			
			int	ids[] = {
				      findSlot(11, 1),
				      findSlot(11, 2),
				      findSlot(11, 3),
				      findSlot(11, 4),
				      findSlot(11, 5),
				      findSlot(11, 6),
				      findSlot(11, 7),
				      findSlot(11, 8),
				      findSlot(11, 9)
			};
			
	        for(int i = 0; i < ids.length; i++)
	        {
	        	// setFlag runs only when the stored bit differs from the current one.
	        	if(din.readBoolean())
	        		{ if((edgeFlags[ids[i]] & 0x100) == 0) markSubtree(ids[i], true); } 
	        	else 
	        		{ if((edgeFlags[ids[i]] & 0x100) != 0) markSubtree(ids[i], false); }
	        }	
		}
	}


	private static final void readEntry(int slot, DataInputStream in) throws IOException
	{
		int	cI;
		
		vertexX[ cI = jointOffset[bodyIndex[slot]] ] = in.readInt();
		vertexY[cI]							= in.readInt();
		vertexZ[cI] 						= in.readInt();

		vertexX[ cI = codeLengths[slot]] 			= in.readInt();
		vertexY[cI]							= in.readInt();
		vertexZ[cI] 						= in.readInt();

		vertexX[ cI = idsB[slot] ] 				= in.readInt();
		vertexY[cI]							= in.readInt();
		vertexZ[cI] 						= in.readInt();

		vertexX[ cI = fourthVertex[slot]] 			= in.readInt();
		vertexY[cI] 						= in.readInt();
		vertexZ[cI] 						= in.readInt();

		// Only the low 8 bits come from the stream; higher bits such as 0x100 keep their current
		// value.
		edgeFlags[groupTenIds[bodyIndex[slot]]] &= ~0xFF;
		edgeFlags[groupTenIds[bodyIndex[slot]]] |= in.read(); // Should be 0-255
	}

	
	private static final int[] readList(int list[], DataInputStream in) throws IOException
	{
		int 	slot;
		int 	count = in.read();
		for(int i = 0; i < count; i++) 
		{
			readEntry(slot = allocateBody(nodeA, nodeA, rootId, nodeA, bitPos, 0),
					in);
			// The list stores the group id of each new body; writeList reaches the body again
			// through edgeCount.
			list = append(list, groupTenIds[bodyIndex[slot]]);
		}
		
		return list;
	}

	
	public static final void beginRecording()
	{
		dataBuffer = new ByteArrayOutputStream();
		headerBytes = new byte[12];
		bodyBytes = new byte[45];
		bodyLength = 1;
		
		// The first header carries an empty block, since bodyBytes[0] starts at 0 and bodyLength
		// at 1.
		writeRecordHeader(jointOffset[bodyIndex[currentSlot]], 0);
	}

	
	public static final byte[] endRecording()
	{
		if(dataBuffer != null)
		{
			byte[] rV = dataBuffer.toByteArray();
			
			try 
			{
				// Closing a ByteArrayOutputStream has no effect, so the IOException cannot arise.
				dataBuffer.close();
			}
			catch(IOException iox)
			{
				// ignored
			}
			
			dataBuffer = null;
	        headerBytes = null;
	        bodyBytes = null;
			
			return rV;
		}
		else
			return null;
	}

	
	public static final void beginPlayback(byte[] buffer)
	{
      inBuffer = new ByteArrayInputStream(buffer);
      // On a fresh stream reset returns to position 0, so it changes nothing here.
      inBuffer.reset();
      // Header block
      headerBytes = new byte[12];
      // Read the first record
      readNextRecord();
      // Apply the first record
      applyRecords();
      // Read the next record
      readNextRecord();
	}


	/**
	 * Writes a 12-byte header of three 16-bit coordinates, a 16-bit code and a 32-bit vIdB, then
	 * the pending move block, and resets the block to a count of zero, so each header flushes the
	 * moves recorded before it.
	 */
	private static final void writeRecordHeader(int vIdA, int vIdB)
	{
		try
		{
			// Each component keeps bits 4 to 19: 0x12345 gives 0x1234, sent big-endian as 0x12
			// then 0x34.
			int 	x		= ((vertexX[vIdA] &	0xFFFF0) >> 4);
			int 	y		= ((vertexY[vIdA] & 	0xFFFF0) >> 4);
			int 	z		= ((vertexZ[vIdA] & 	0xFFFF0) >> 4);
			
			int 	code	= ((codeBits[currentSlot] & 0xFFFF0) >> 4);
			
		    headerBytes[0] = (byte)(x >> 8);
		    headerBytes[1] = (byte)x;
		    headerBytes[2] = (byte)(y >> 8);
		    headerBytes[3] = (byte)y;
		    headerBytes[4] = (byte)(z >> 8);
		    headerBytes[5] = (byte)z;
		    headerBytes[6] = (byte)(code >> 8);
		    headerBytes[7] = (byte)code;
		    headerBytes[8] = (byte)(vIdB >> 24);
		    headerBytes[9] = (byte)(vIdB >> 16);
		    headerBytes[10] = (byte)(vIdB >> 8);
		    headerBytes[11] = (byte)vIdB;
		    dataBuffer.write(headerBytes);
		    dataBuffer.write(bodyBytes, 0, bodyLength);
		    bodyBytes[0] = 0;
		    bodyLength = 1;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}


	private static final void recordMove(int bIdx, int moveId, int vId_1, int vId_2)
	{
		// Moves for any body other than currentSlot are neither recorded nor applied here.
		if(bIdx != currentSlot)
			return;
		
		if(dataBuffer != null)
		    {
		      // Each move: a zero byte, the move type, its code value, then two vertices as three
		      // 16-bit values each.
		      bodyBytes[bodyLength] = 0;
		      bodyBytes[(bodyLength + 1)] = (byte)edgeTo[moveId];
		      bodyBytes[(bodyLength + 2)] = (byte)codeValues[moveId];
	
		      int	packed = ((vertexX[vId_1 ] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 3)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 4)] = (byte)packed;
		      
		      packed = ((vertexY[vId_1] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 5)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 6)] = (byte)packed;
		      
		      packed = ((vertexZ[vId_1] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 7)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 8)] = (byte)packed;
		      
		      packed = ((vertexX[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 9)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 10)] = (byte)packed;
		      
		      packed = ((vertexY[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 11)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 12)] = (byte)packed;
		      
		      packed = ((vertexZ[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 13)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 14)] = (byte)packed;
	
		      // 15 bytes per recorded move
		      bodyLength += 15;
		      // bodyBytes[0] counts the moves in the current block.
		      bodyBytes[0]++;
		    }
		
		Engine.applyMove(moveId, vId_1, vId_2);
	}


    private static final void logSetPoint(int slot, int index)
    {
        // If the slot is not the current slot, return
        if (slot != currentSlot)
        {
            return;
        }

        //If the data buffer is not null
        if (dataBuffer != null)
        {
           // Log the set point
            bodyBytes[bodyLength] = 1;
            bodyBytes[bodyLength + 1] = (byte)edgeTo[index];
            bodyBytes[bodyLength + 2] = (byte)codeValues[index];
            bodyLength += 3;
            bodyBytes[0]++;
        }
    }


    private static final void logAndApply(int slot, int index)
    {
        // If the slot is not the current slot, return
        if (slot != currentSlot)
        {
            return;
        }

        //If the data buffer is not null
        if (dataBuffer != null)
        {
            // Log the data
            bodyBytes[bodyLength] = 2;
            bodyBytes[bodyLength + 1] = (byte)edgeTo[index];
            bodyBytes[bodyLength + 2] = (byte)codeValues[index];
            bodyLength += 3;
            bodyBytes[0]++;
        }
        Engine.applyEdge(index);
    }


    private static final boolean readNextRecord()
    {
        //Try to read the next record
        try
        {
            // A read of zero or fewer bytes means the stream is exhausted, and advance stops
            // looping.
            if(inBuffer.read(headerBytes) <= 0)
            {
                return false;
            }

            //Copy the data of the current slot
            int slot = curSlot;
            int x = curX;
            setVertex(x, vertexX[slot], vertexY[slot], vertexZ[slot]);
            prevValue = curValue;

            int xb = ((headerBytes[0] & 0xFF) << 8) | (headerBytes[1] & 0xFF);
            int yb = ((headerBytes[2] & 0xFF) << 8) | (headerBytes[3] & 0xFF);
            int zb = ((headerBytes[4] & 0xFF) << 8) | (headerBytes[5] & 0xFF);
            int wb = ((headerBytes[6] & 0xFF) << 8) | (headerBytes[7] & 0xFF);
            // Bytes 8 to 11 are a big-endian 32-bit tick count. It is both the record's duration
            // and the divisor for the interpolation fraction.
            int v25 = ((headerBytes[8] & 0xFF) << 24) | ((headerBytes[9] & 0xFF) << 16) | ((headerBytes[10] & 0xFF) << 8) | (headerBytes[11] & 0xFF);
            nextValue = v25;
            // Sign-extend the 16-bit fields and scale them by 16
            int v26 = (xb << 4) | ((32768 & xb) != 0 ? -1 << 20 : 0);
            int v27 = (yb << 4) | ((32768 & yb) != 0 ? -1 << 20 : 0);
            int v28 = (zb << 4) | ((32768 & zb) != 0 ? -1 << 20 : 0);

            int target = curSlot;
            int v34 = v28;
            int v32 = v27;
            int v30 = v26;
            int t = target;
            vertexX[t] = v30;
            vertexY[t] = v32;
            vertexZ[t] = v34;
            curValue = (wb << 4) | ((32768 & wb) != 0 ? -1 << 20 : 0);
            remainingTicks = v25;
            pendingTicks = 0;
            return true;

            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    private static final void applyRecords()
    {
        try
        {
            // Fourteen bytes is the largest payload, for kind 0.
            byte[] header = new byte[14];
            // Read the number of records
            inBuffer.read(header, 0, 1);
            // The record count is one signed byte. 0x80 and above read as negative and run no
            // records.
            byte count = header[0];
            for (int i = 0; i < count; i++)
            {

                inBuffer.read(header, 0, 1);
                byte kind = header[0];
                // Kinds 1, 2, 4 and 5 carry two bytes naming a pair. Kind 0 carries two pair bytes
                // and two 16-bit triples. Any other kind reads no payload, so the next byte is
                // taken as a kind.
                switch(kind)
                {
                    case 1:
                    {
                        // Kind 1 records are read only to skip their payload.
                        inBuffer.read(header, 0, 2);
                        break;
                    }
                    case 2:
                    {
                        inBuffer.read(header, 0, 2);
                        int pair = findSlot(header[0], header[1]);

                        Engine.applyEdge(pair);
                        break;
                    }
                    case 4:
                    {
                        inBuffer.read(header, 0, 2);
                        int pair = findSlot(header[0], header[1]);
                        Engine.onNodeRemoved(edgeCount[pair]);
                        break;
                    }
                    case 0:
                    {
                        inBuffer.read(header, 0, 14);
                        byte a = header[0];
                        byte b = header[1];

                        int x1 = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
                        int y1 = (header[4] & 0xFF) << 8 | header[5] & 0xFF;
                        int z1 = (header[6] & 0xFF) << 8 | header[7] & 0xFF;
                        int newVertexA = newVertex((x1 << 4) | ((32768 & x1) != 0 ? -1 << 20 : 0),
                                                   (y1 << 4) | ((32768 & y1) != 0 ? -1 << 20 : 0),
                                                   (z1 << 4) | ((32768 & z1) != 0 ? -1 << 20 : 0));

                        int x2 = (header[8] & 0xFF) << 8 | header[9] & 0xFF;
                        int y2 = (header[10] & 0xFF) << 8 | header[11] & 0xFF;
                        int z2 = (header[12] & 0xFF) << 8 | header[13] & 0xFF;
                        int newVertexB = newVertex((x2 << 4) | ((32768 & x2) != 0 ? -1 << 20 : 0),
                                                   (y2 << 4) | ((32768 & y2) != 0 ? -1 << 20 : 0),
                                                   (z2 << 4) | ((32768 & z2) != 0 ? -1 << 20 : 0));

                        int pair = findSlot(a, b);
                        Engine.applyMove(pair, newVertexA, newVertexB);
                        int index = newVertexA;
                        // Integer.MIN_VALUE from newVertex is not an index, so flags[14] is only
                        // cleared for real vertices.
                        if(index != Integer.MIN_VALUE)
                        {
                            flags[14][index] = false;
                        }
                            
                        index = newVertexB;
                        if(index != Integer.MIN_VALUE)
                        {
                            flags[14][index] = false;
                        }
                        break;
                    }
                
                    case 5:
                    {
                        inBuffer.read(header, 0, 2);
                        int pair = findSlot(header[0], header[1]);

                        Engine.onPendingDone(pair);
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



    public static final void advance(int npts)
    {
        // Reads a new record only when the current one has no ticks left. If none can be read, the
        // loop ends with state unchanged.
        while(remainingTicks != 0 || readNextRecord())
        {
            // The record outlasts this step, so state is interpolated at pendingTicks / nextValue
            // of the way from prevValue to curValue. Example: 3 of 12 ticks gives prevValue plus a
            // quarter of the difference.
            if(npts < remainingTicks)
            {
                pendingTicks += npts;
                remainingTicks -= npts;
                
                // Interpolate between the previous and the next record
                int v11 = differenceVertex(curSlot, curX, epsilonLow);
                int v12 = curValue - prevValue;
                int v21 = curX;
                int v22 = pendingTicks;
                int v23 = nextValue;
                int v24 = v22;
                addVertex(v21, scaledCopy(v11, Engine.divide(v22, v23), epsilonLow), jointOffset[bodyIndex[currentSlot]]);
                int[] v13 = codeBits;
                int g31 = currentSlot;
                int i6 = prevValue;
                int i8 = pendingTicks;
                int i10 = nextValue;
                int i11 = i8;
                int v14 = i6 + Engine.multiply(v12, Engine.divide(i8, i10));
                v13[g31] = v14;
                return;
            }
            // The step reaches or passes the record's end. The value snaps to curValue and its
            // queued records are applied before the next header is read. When npts equals
            // remainingTicks exactly, npts becomes 0 and the loop stops here.
            npts -= remainingTicks;
            codeBits[currentSlot ]= curValue;
            int g1 = curSlot;
            int g3 = jointOffset[bodyIndex[currentSlot]];
            int g5 = g1;
            setVertex(g3, vertexX[g5], vertexY[g5], vertexZ[g5]);
            remainingTicks = 0;
            applyRecords();
            // Leftover ticks carry into the next record. Zero or fewer means this step is fully
            // spent.
            if(npts <= 0)
            {
                break;
            }
            
        }
    }


    /**
     * Takes coefficients from the slot at jointOffset[bodyIndex[currentSlot]] and returns
     * setVertex's result for v.
     */
    public static final int projectValue(int v)
    {
        int v3 = jointOffset[bodyIndex[currentSlot]];
        return setVertex(v, vertexX[v3], vertexY[v3], vertexZ[v3]);
    }


    public static final void refreshAll()
    {
        int[] v7 = pathIndices;
        // Lists keep their bound in element 0 and entries from index 2, so the count is [0] - 2. A
        // null list counts as empty.
        int pathLength = v7 == null ? 0 : v7[0] - 2;
        int[] v8 = listO;
        // listO must have at least 4 as its bound, since entry 3 is read next.
        if(3 >= v8[0])
        {
            throw new RuntimeException();
        }
        int v9 = v8[3];
        int v10 = differenceVertex(groupThreeX[v9], groupThreeY[v9], epsilonLow);
        int i = 0;

        while(i < pathLength)
        {
            scaledCopy(epsilonLow, 3686, epsilonLow);
            int v11 = epsilonLow;
            int[] v12 = codeLengths;
            int[] v13 = edgeCount;
            int[] v14 = pathIndices;
            int v15 = i + 2;
            if(v15 >= v14[0])
            {
                throw new RuntimeException();
            }
            int v16 = v12[v13[v14[v15]]];
            int g5 = v11;
            setVertex(v16, vertexX[g5], vertexY[g5], vertexZ[g5]);
            ++i;
        }

        finished = true;
    }


    /**
     * Bit i-1 of the result is set when pair (11, i) has flag 256, for i from 1 to 9. Example:
     * pairs 1 and 3 flagged give 0b101 = 5. The result never exceeds 511.
     */
    public static final int collectFlagMask()
    {
        int mask = 0;
        int i = 1;
        while(i <= 9)
        {
            int v2 = findSlot(11, i);
            boolean v3 = (edgeFlags[v2] & 256) != 0;
            if(v3)
            {
                mask |= 1 << i - 1;
            }

            ++i;
        }

        return mask;
    }


    /**
     * Touches the same nine pairs that collectFlagMask reads.
     */
    public static final void resetFlags()
    {
        int i = 1;

        while(i <= 9)
        {
            int v3 = findSlot(11, i);
            boolean v2 = true;
            setFlag8(v3, v2);
            ++i;
        }
    }


    /**
     * Groups are drawn in a fixed order, so later groups paint over earlier ones. Within each
     * group only elements whose edgeFlags carry 256 are drawn.
     */
    public static final void paint(Graphics g)
    {
        g.setColor(16776960);
        // Every list keeps its bound in [0] and entries from [2]. The bound check throws before
        // reading past it.
        int[] v3 = entryList;
        int v4 = v3 == null ? 0 : v3[0] - 2;
        int i = 0;

        while(i < v4)
        {
            int[] v5 = edgeIndex;
            int[] v6 = entryList;
            int[] v7 = v6;
            int v8 =  ((i) + 2);
            if(v8 >= v7[0])
            {
                throw new RuntimeException();
            }

            int v9 = v5[v7[v8]];
            int v10 = v9;
            boolean v11 = (edgeFlags[v9] & 256) != 0;
            if(v11)
            {
                drawElement(v10, g);
            }

            ++i;
        }

        g.setColor(11154227);
        int[] v12 = listJ;
        int v13 = v12 == null ? 0 : v12[0] - 2;
        int i2 = 0;

        while(i2 < v13)
        {
            int[] v14 = distanceBases;
            int[] v15 = clusterIndex;
            int[] v16 = listJ;
            int v17 = i2 + 2;
            if(v17 >= v16[0])
            {
                throw new RuntimeException();
            }

            int v18 = v14[v15[v16[v17]]];
            int v19 = v18;
            boolean v20 = (edgeFlags[v18] & 256) != 0;
            if(v20)
            {
                drawElement(v19, g);
            }

            ++i2;
        }

        g.setColor(16711680);
        int[] v21 = listB;
        int v22 = v21 == null ? 0 : v21[0] - 2;
        int i3 = 0;

        while(i3 < v22)
        {
            int[] v23 = groupTwoIds;
            int[] v24 = listB;
            int v25 = i3 + 2;
            if(v25 >= v24[0])
            {
                throw new RuntimeException();
            }

            int v26 = v23[v24[v25]];
            int v27 = v26;
            boolean v28 = (edgeFlags[v26] & 256) != 0;
            if(v28)
            {
                drawElement(v27, g);
            }

            ++i3;
        }

        g.setColor(8432383);
        int[] v29 = listI;
        int v30 = v29 == null ? 0 : v29[0] - 2;
        int i4 = 0;

        while(i4 < v30)
        {
            int[] v31 = groupTenIds;
            int[] v32 = listI;
            int v33 = i4 + 2;
            if(v33 >= v32[0])
            {
                throw new RuntimeException();
            }

            int v34 = v31[v32[v33]];
            int v35 = v34;
            boolean v36 = (edgeFlags[v34] & 256) != 0;
            if(v36)
            {
                drawElement(v35, g);
            }

            ++i4;
        }

        g.setColor(3385856);
        int[] v37 = leftList;
        int v38 = v37 == null ? 0 : v37[0] - 2;
        int i5 = 0;

        while(i5 < v38)
        {
            int[] v39 = bodySlot;
            int[] v40 = leftList;
            int v41 = i5 + 2;
            if(v41 >= v40[0])
            {
                throw new RuntimeException();
            }

            int v42 = v39[v40[v41]];
            int v43 = v42;
            boolean v44 = (edgeFlags[v42] & 256) != 0;
            if(v44)
            {
                drawElement(v43, g);
            }

            ++i5;
        }

        g.setColor(3385856);
        int[] v45 = listH;
        int v46 = v45 == null ? 0 : v45[0] - 2;
        int i6 = 0;

        while(i6 < v46)
        {
            int[] v47 = groupNineIds;
            int[] v48 = listH;
            int v49 = i6 + 2;
            if(v49 >= v48[0])
            {
                throw new RuntimeException();
            }

            int v50 = v47[v48[v49]];
            int v51 = v50;
            boolean v52 = (edgeFlags[v50] & 256) != 0;
            if(v52)
            {
                drawElement(v51, g);
            }

            ++i6;
        }

        g.setColor(3385856);
        int[] v53 = listF;
        int v54 = v53 == null ? 0 : v53[0] - 2;
        int i7 = 0;

        while(i7 < v54)
        {
            int[] v55 = bodySlot;
            // rootSlot has length 1, so every listF entry must be 0.
            int[] v56 = rootSlot;
            int[] v57 = listF;
            int v58 = i7 + 2;
            if(v58 >= v57[0])
            {
                throw new RuntimeException();
            }

            int v59 = v55[v56[v57[v58]]];
            int v60 = v59;
            boolean v61 = (edgeFlags[v59] & 256) != 0;
            if(v61)
            {
                drawElement(v60, g);
            }

            ++i7;
        }

        g.setColor(16711935);
        int[] v62 = listE;
        int v63 = v62 == null ? 0 : v62[0] - 2;
        int i8 = 0;

        while(i8 < v63)
        {
            int[] v64 = distanceBases;
            int[] v65 = listE;
            int v66 = i8 + 2;
            if(v66 >= v65[0])
            {
                throw new RuntimeException();
            }

            int v67 = v64[v65[v66]];
            int v68 = v67;
            boolean v69 = (edgeFlags[v67] & 256) != 0;
            if(v69)
            {
                drawElement(v68, g);
            }

            ++i8;
        }

        g.setColor(16711935);
        int[] v70 = flagList;
        int v71 = v70 == null ? 0 : v70[0] - 2;
        int i9 = 0;

        while(i9 < v71)
        {
            int[] v72 = distanceBases;
            // bandIndex has length 1, so every flagList entry must be 0.
            int[] v73 = bandIndex;
            int[] v74 = flagList;
            int v75 = i9 + 2;
            if(v75 >= v74[0])
            {
                throw new RuntimeException();
            }

            int v76 = v72[v73[v74[v75]]];
            int v77 = v76;
            boolean v78 = (edgeFlags[v76] & 256) != 0;
            if(v78)
            {
                drawElement(v77, g);
            }

            ++i9;
        }

        g.setColor(65280);
        int[] v79 = listP;
        int v80 = v79 == null ? 0 : v79[0] - 2;
        int i10 = 0;

        while(i10 < v80)
        {
            int[] v81 = listP;
            int v82 = i10 + 2;
            if(v82 >= v81[0])
            {
                throw new RuntimeException();
            }

            // listP entries are edge indices themselves, with no mapping array.
            int v83 = v81[v82];
            int v84 = v83;
            boolean v85 = (edgeFlags[v83] & 256) != 0;
            if(v85)
            {
                drawElement(v84, g);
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
    private static int sine(int value)
    { boolean negative = false;
        if(value < 0) { negative = true; value = -value; }
        int root = Engine.sqrt(ONE - value);
        // offsetTable holds the four coefficients, highest order first, evaluated by Horner's
        // rule.
        int poly = Engine.multiply(offsetTable[0], value) + offsetTable[1];
        poly = Engine.multiply(poly, value) - offsetTable[2];
        poly = Engine.multiply(poly, value) + offsetTable[3];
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
        computeFrame(from, start);
        computeFrame(to, end);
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
        if(end != Integer.MIN_VALUE) { flags[14][end] = false; }
        if(start != Integer.MIN_VALUE) { flags[14][start] = false; }
        if(delta != Integer.MIN_VALUE) { flags[14][delta] = false; }
    }

    private static void draw(Graphics graphics, int center, int axis, int radius, int startAngle, int endAngle, int reserved)
    { int offset = newVertex(ONE, 0, 0);
        int previous = newVertex(0, 0, 0);
        int current = newVertex(0, 0, 0);
        // Radius vector perpendicular to the axis.
        scaledCopy(scaleVertex(differenceVertex(offset,
                scaledCopy(axis, dotProduct(offset, axis), epsilonLow), epsilonLow), epsilonLow),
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
            blendVertex(offset, axis, step, offset);
            addVertex(center, offset, current);
            drawLine(graphics, previous, current);
            // Copies the new point into previous so that the next segment starts where this one
            // ended.
            setVertex(previous, vertexX[current], vertexY[current], vertexZ[current]);
        }
        // Releases the three temporaries; every call must return its vertex slots or the 600-slot
        // pool runs out.
        if(offset != Integer.MIN_VALUE) { flags[14][offset] = false; }
        if(previous != Integer.MIN_VALUE) { flags[14][previous] = false; }
        if(current != Integer.MIN_VALUE) { flags[14][current] = false; }
    }


    /**
     * Takes the lowest free slot and marks it used. Throws RuntimeException once all 600 slots are
     * taken.
     */
    public static final int newVertex(int x, int y, int z)
    { for(int slot = 0; slot < 600; ++slot)
        { if(!flags[14][slot])
                { return setVertex(slot, x, y, z); } }
        throw new RuntimeException();
    }

    /**
     * Marks the slot used even if it was free, so writing into a released slot reserves it again.
     */
    private static int setVertex(int slot, int x, int y, int z)
    { flags[14][slot] = true;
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


    public static final int scaleVertex(int source, int target)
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

    private static int productCopy(int source, int factor, int target)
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
    private static int blendVertex(int point, int axis, int angle, int target)
    { int turn = Engine.divide(angle, TWO_PI);
        // The sine is taken as the cosine of a quarter turn minus the angle.
        int sin = Engine.cos(Engine.quarterTurn - turn);
        int cos = Engine.cos(Engine.divide(angle, TWO_PI));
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
     * Takes the lowest free of 200 edge slots. It starts with Integer.MIN_VALUE in cellOwner and
     * only bit 256 set in edgeFlags. Throws RuntimeException once every slot is taken.
     */
    private static int newEdge(int target, int count)
    { for(int slot = 0; slot < 200; ++slot)
        { if(!flags[12][slot])
                { flags[12][slot] = true; edgeTo[slot] = target; edgeCount[slot] = count; cellOwner[slot] = Integer.MIN_VALUE; edgeFlags[slot] = 256; return slot; }
        } throw new RuntimeException(); }

    private static void setFlag8(int edge, boolean on)
    { if(on) { edgeFlags[edge] |= 8; } else { edgeFlags[edge] &= ~8; } }

    private static void setFlag16(int edge, boolean on)
    { if(on) { edgeFlags[edge] |= 16; } else { edgeFlags[edge] &= -17; } }

    private static void setFlag256(int edge, boolean on)
    { if(on) { edgeFlags[edge] |= 256; } else { edgeFlags[edge] &= -257; } }
}
