public final class Geometry {

    public static final int maxCoord = Engine.MAX_COORD;
    public static final int MAX_ITEMS = Engine.MAX_ITEMS;
    public static final int MAX_SLOTS = Engine.MAX_SLOTS;
    private static int HALF_SLOTS = Engine.MAX_SLOTS >> 2;
    public static final int DOUBLE_SLOTS = Engine.MAX_SLOTS << 1;
    /**
     * coeffA, coeffB and coeffC hold the three coordinates of each vertex. A vertex handle is an
     * index into these arrays, with room for 600 entries.
     */
    public static int[] coeffA = new int[600];
    public static int[] coeffB = new int[600];
    public static int[] coeffC = new int[600];
    // Scratch vectors that the vector helpers write their results into
    private static int epsilonLow = newVertex(0, 0, 0);
    private static int epsilonMid = newVertex(0, 0, 0);
    private static int epsilonHigh = newVertex(0, 0, 0);
    public static int[] edgeTo = new int[200];
    public static int[] edgeCount = new int[200];
    public static int[] bodyIndex = new int[10];
    private static int[] anchorVertex = new int[10];
    private static int[] edgeIndex = new int[45];
    private static int[] edgeLengthA = new int[45];
    private static int[] edgeP1 = new int[45];
    private static int[] edgeLengthB = new int[45];
    private static int[] edgeAngleA = new int[45];
    private static int[][] edgeLinks = new int[45][];
    private static int[] groupTwoIds = new int[75];
    public static int[] groupThreeX = new int[75];
    public static int[] groupThreeY = new int[75];
    private static int[] distanceCodes = new int[65];
    private static int[] distanceExtras = new int[65];
    private static int[] bodyA = new int[10];
    private static int[] bodyB = new int[10];
    private static int[] bodyLimit = new int[10];
    private static int[] bodyDist = new int[10];
    public static int[] limbA = new int[20];
    public static int[] heightE = new int[20];
    public static int[] limbLength = new int[20];
    private static int[] limbRef = new int[1];
    private static int[] radiusF = new int[1];
    private static int[] minF = new int[1];
    private static int[] minG = new int[1];
    private static int[] maxG = new int[1];
    private static int[] bandIndex = new int[1];
    private static int[] radiusH = new int[1];
    private static int[] angleH = new int[1];
    private static int[] minH = new int[1];
    private static int[] maxH = new int[1];
    private static int[] groupNineIds = new int[10];
    private static int[] angleI = new int[10];
    private static int[] edgeScaleI = new int[10];
    private static int[] heightI = new int[10];
    private static int[] offsetI = new int[10];
    private static int[] limitHighI = new int[10];
    private static int[] limitLowI = new int[10];
    static int[] jointOffset = new int[15];
    public static int[] jointRadius = new int[15];
    private static int[][][] coefMatrix = new int[2][3][3];
    static int frameCursor;
    static int[][] edgeTable;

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
                        // A fraction outside 0..maxCoord lies outside the path, so there is no
                        // contact.
                        if (r < 0 || r > Geometry.maxCoord) {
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
                    final int iLength = dotProduct(iMPI, crossOffset(edgeA, iMPIL1, epsilonMid));
                    final int edgeB = differenceVertex(edgeLengthB[squareIndex], edgeP1[squareIndex], epsilonMid);
                    final int iMPIL2 = vertexLength(edgeB);
                    final int i2Length = dotProduct(iMPI, crossOffset(edgeB, iMPIL2, epsilonMid));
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
                                if (isWithinRing(linkedCluster, i)) {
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
                final int unitLineToCentreVertex = crossOffset(lineToCentre, lineToCentreLength, epsilonLow);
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
                    final int LX1X2 = coeffA[groupThreeX[squareIndex2]];
                    final int LY1Y2 = coeffB[groupThreeX[squareIndex2]];
                    final int LZ1Z2 = coeffC[groupThreeX[squareIndex2]];
                    final int JX3X4 = coeffA[groupThreeY[squareIndex2]];
                    final int JY3Y4 = coeffB[groupThreeY[squareIndex2]];
                    final int JZ3Z4 = coeffC[groupThreeY[squareIndex2]];
                    final int KX5X6 = coeffA[anchorVertex[someNodeIndex2]];
                    final int KY5Y6 = coeffB[anchorVertex[someNodeIndex2]];
                    final int KZ5Z6 = coeffC[anchorVertex[someNodeIndex2]];
                    final int MX7X8 = coeffA[jointOffset[bodyIndex[someNodeIndex2]]];
                    final int MY7Y8 = coeffB[jointOffset[bodyIndex[someNodeIndex2]]];
                    final int MZ7Z8 = coeffC[jointOffset[bodyIndex[someNodeIndex2]]];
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
                        // 0..maxCoord.
                        if (s > Geometry.maxCoord || t > Geometry.maxCoord || s < 0 || t < 0) {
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
                if (!bodyCanReach(limbRef[bodyAIndex], someNodeIndex3)) {
                    return false;
                }

                final int node3Offset = differenceVertex(jointOffset[bodyIndex[someNodeIndex3]], bodyA[limbRef[bodyAIndex]], epsilonLow);
                final int dist3 = dotProduct(node3Offset, bodyB[limbRef[bodyAIndex]]);
                final int node4Offset = differenceVertex(anchorVertex[someNodeIndex3], bodyA[limbRef[bodyAIndex]], epsilonMid);
                final int dist4 = dotProduct(node4Offset, bodyB[limbRef[bodyAIndex]]);
                final int limit2 = bodyLimit[limbRef[bodyAIndex]];
                // At least one endpoint must be at or below the limit and at least one at or above
                // zero along bodyB.
                if ((dist4 <= limit2 || dist3 <= limit2) && (dist4 >= 0 || dist3 >= 0)) {
                    final int node3PP1 = differenceVertex(node3Offset, scaledCopy(bodyB[limbRef[bodyAIndex]], dist3, epsilonHigh), epsilonLow);
                    final int node4PP1 = differenceVertex(node4Offset, scaledCopy(bodyB[limbRef[bodyAIndex]], dist4, epsilonHigh), epsilonMid);
                    final int node4PP1M = vertexLength(node4PP1);
                    final int node3PP1M = vertexLength(node3PP1);
                    final int limbLength = bodyDist[limbRef[bodyAIndex]];
                    // Hit if the joint is within radius of the surface at distance bodyDist, or
                    // the endpoints lie on opposite sides of it.
                    if (Math.abs(limbLength - node3PP1M) < jointRadius[bodyIndex[someNodeIndex3]] || (node4PP1M < limbLength && node3PP1M > limbLength) || (node4PP1M > limbLength && node3PP1M < limbLength)) {
                        final int node4ProjectionOnF3F4Line = Geometry.maxCoord + Engine.divide(dotProduct(node4PP1, radiusF[bodyAIndex]), node4PP1M);
                        final int node4LineOfMuViewAngle = (dotProduct(node4PP1, minF[bodyAIndex]) < 0) ? (-node4ProjectionOnF3F4Line) : node4ProjectionOnF3F4Line;
                        final int node3ProjectionOnF3F4Line = Geometry.maxCoord + Engine.divide(dotProduct(node3PP1, radiusF[bodyAIndex]), node3PP1M);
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
                        final int d2L2ViewAngleProjection = Geometry.maxCoord + Engine.divide(dotProduct(TbP2, radiusH[qObjIndex]), node4PBM);
                        final int d2L2ViewAngle = (dotProduct(TbP2, angleH[qObjIndex]) < 0) ? (-d2L2ViewAngleProjection) : d2L2ViewAngleProjection;
                        final int node3ViewAngleProjection = Geometry.maxCoord + Engine.divide(dotProduct(L1S, radiusH[qObjIndex]), L1PS);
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
}
