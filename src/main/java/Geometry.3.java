import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Slot allocation and release for heads, bodies, limbs, roots, tails, parts, joints, clusters and markers,
// plus the reach and point queries built on them.
public final class Geometry {
   // Occupancy flags, one array per slot group.
   static boolean[][] moveFlags = {new boolean[10], new boolean[45], new boolean[75], new boolean[65], new boolean[10],
         new boolean[20], new boolean[1], new boolean[1], new boolean[10], new boolean[15], new boolean[10],
         new boolean[12], new boolean[200], new boolean[2], new boolean[600]};

   public final static int maxDepth = Engine.depthLimit, initState = Engine.initValue;
   private static int negMaxDepth = -Engine.depthLimit;
   public final static int blockSize = Engine.blockUnit;
   private static int HALF_SLOTS = Engine.blockUnit >> 2;
   public final static int doubleScoreLimit = Engine.blockUnit << 1;

   /**
    * The static initializers run in textual order, and the scratch vertices below call newVertex
    * during class setup, so these coordinate arrays and moveFlags must stay declared above them.
    * Each array has 600 entries, one per vertex flag in moveFlags[14].
    */
   public static int[] coeffA = new int[600], coeffB = new int[600], coeffC = new int[600];

   // Scratch vertices used by the queries below.
   private static int leftSlot = newVertex(0, 0, 0), midSlot = newVertex(0, 0, 0), halfScale = newVertex(0, 0, 0), topSlot = newVertex(0, 0, 0), bottomSlot = newVertex(0, 0, 0);

   /**
    * These edge arrays are indexed by edge slot; their size of 200 matches moveFlags[12].
    */
   public static int[] codeValues = new int[200], edgeTo = new int[200];
   static int[] edgeFlags = new int[200];
   public static int[] edgeCount = new int[200];
   private static int[] edgeMarker = new int[200];

   public static int[] bodyIndex = new int[10];
   private static int[] anchorVertex = new int[10];
   static int[] codeLengths = new int[10];
   static int[] codeBits = new int[10];

   private static int[] groupTwoIds = new int[75];
   public static int[] groupThreeX = new int[75], groupThreeY = new int[75];

   private static int[] bodySlot = new int[10], bodyA = new int[10], bodyB = new int[10], bodyLimit = new int[10], bodyDist = new int[10];

   public static int[] distanceBases = new int[20], limbA = new int[20], heightE = new int[20], limbLength = new int[20];

   private static int[] rootSlot = new int[1], radiusF = new int[1], armStart = new int[1], armEnd = new int[1], minF = new int[1], minG = new int[1], maxG = new int[1], bandIndex = new int[1], radiusH = new int[1], bandWidth = new int[1], bandHeight = new int[1], angleH = new int[1], minH = new int[1], maxH = new int[1];

   private static int[] afterSlots = new int[10], partA = new int[10], partC = new int[10], angleI = new int[10], partD = new int[10], partE = new int[10], edgeScaleI = new int[10], heightI = new int[10], offsetI = new int[10], limitHighI = new int[10], limitLowI = new int[10];

   static int[] groupTenIds = new int[15], jointOffset = new int[15];
   public static int[] jointRadius = new int[15];

   public static int[] clusterIndex = new int[10];
   private static int[] clusterCursor = new int[10];

   private static int[] markerSlot = new int[12];
   static int[] linkFirst = new int[2], linkSecond = new int[2];

   static int currentId;

   static int frameCursor;
   static int[][] edgeTable;

   public static boolean finished;

   private static int firstMatch;

   static ByteArrayOutputStream recordStream;

   /**
    * Record layout: header byte, flags byte, then two vertices of three ints each. Takes the
    * lowest free head slot, or throws when all 75 are in use.
    */
   private static int allocHead(InputStream f) throws IOException {
      int header = f.read(), flags = f.read();
      int ax = readInt(f), ay = readInt(f), az = readInt(f);
      int bx = readInt(f), by = readInt(f), bz = readInt(f);

      for (int i = 0; i < 75; i++) {
         if (!moveFlags[2][i]) {
            groupTwoIds[i] = newEdge(2, i);
            codeValues[groupTwoIds[i]] = header;
            groupThreeX[i] = newVertex(ax, ay, az);
            groupThreeY[i] = newVertex(bx, by, bz);
            moveFlags[2][i] = true;
            // & binds tighter than |, so this keeps the low byte of the stream flags and always
            // sets bit 8. A -1 from end of stream becomes 255.
            edgeFlags[groupTwoIds[i]] = flags & 255 | 256;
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
      if (aO == Integer.MIN_VALUE || !moveFlags[2][aO]) {
         return;
      }

      int aP;
      if ((aP = groupTwoIds[aO]) != Integer.MIN_VALUE) {
         moveFlags[12][aP] = false;
      }
      if ((aP = groupThreeX[aO]) != Integer.MIN_VALUE) {
         moveFlags[14][aP] = false;
      }
      if ((aP = groupThreeY[aO]) != Integer.MIN_VALUE) {
         moveFlags[14][aP] = false;
      }
      moveFlags[2][aO] = false;
   }

   private static int allocBody(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!moveFlags[4][i]) {
            bodySlot[i] = newEdge(4, i);
            codeValues[bodySlot[i]] = f.read();
            edgeFlags[bodySlot[i]] = f.read() & 255 | 256;
            bodyA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            bodyB[i] = newVertex(readInt(f), readInt(f), readInt(f));
            bodyLimit[i] = readInt(f);
            bodyDist[i] = readInt(f);
            moveFlags[4][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private static void releaseBody(int ac) {
      int aN;
      if (ac == Integer.MIN_VALUE || !moveFlags[4][ac]) {
         return;
      }

      if ((aN = bodySlot[ac]) != Integer.MIN_VALUE) {
         moveFlags[12][aN] = false;
      }
      if ((aN = bodyA[ac]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      if ((aN = bodyB[ac]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      moveFlags[4][ac] = false;
   }

   /**
    * Tests the segment from jointOffset[bodyIndex[i]] to anchorVertex[i] against the body.
    * midSlot, halfScale and topSlot are shared scratch, so no two of these queries can overlap.
    */
   private final static boolean bodyCanReach(int ac, int i) {
      if (!isRenderable(bodySlot[ac])) {
         return false;
      }

      int aC = differenceVertex(jointOffset[bodyIndex[i]], bodyA[ac], midSlot), q1 = dotProduct(aC, bodyB[ac]), aD = differenceVertex(anchorVertex[i], bodyA[ac], halfScale), q2 = dotProduct(aD, bodyB[ac]);
      // Both ends lie above bodyLimit, or both lie below 0, along the bodyB axis, so the segment
      // stays out of the body's span.
      if ((q2 > bodyLimit[ac] && q1 > bodyLimit[ac]) || (q2 < 0 && q1 < 0)) {
         return false;
      }

      // Each result overwrites the scratch slot it was built from, so aC and aD must be used
      // before their slots are reused.
      int aE = vertexLength(differenceVertex(aC, scaledCopy(bodyB[ac], q1, topSlot), midSlot)), aF = vertexLength(differenceVertex(aD, scaledCopy(bodyB[ac], q2, topSlot), halfScale));
      int diff = bodyDist[ac] - aE, diff2 = diff < 0 ? -diff : diff;
      // The body counts as reached when the first end lies within the joint radius of bodyDist, or
      // when the two ends sit on opposite sides of bodyDist.
      return diff2 < jointRadius[bodyIndex[i]] || (aE < bodyDist[ac] && aF > bodyDist[ac]) || (aE > bodyDist[ac] && aF < bodyDist[ac]);
   }

   private final static int pickJointPose(int ac, int i, int aG) {
      int aH = differenceVertex(jointOffset[bodyIndex[i]], bodyA[ac], midSlot), factor = dotProduct(aH, bodyB[ac]), aI = differenceVertex(aH, scaledCopy(bodyB[ac], factor, topSlot), midSlot), aJ = differenceVertex(anchorVertex[i], bodyA[ac], halfScale), aK = dotProduct(aJ, bodyB[ac]), aL = differenceVertex(aJ, scaledCopy(bodyB[ac], aK, topSlot), halfScale);
      int aM = vertexLength(aL);
      // Inside bodyDist the pose uses aI with a negated length. Otherwise it uses aL at its own
      // length.
      return aM < bodyDist[ac] ? polarVertex(aI, -vertexLength(aI), aG) : polarVertex(aL, aM, aG);
   }

   private static int allocLimb(InputStream f) throws IOException {
      for (int i = 0; i < 20; i++) {
         if (!moveFlags[5][i]) {
            distanceBases[i] = newEdge(5, i);
            codeValues[distanceBases[i]] = f.read();
            edgeFlags[distanceBases[i]] = f.read() & 255 | 256;
            limbA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            heightE[i] = newVertex(readInt(f), readInt(f), readInt(f));
            limbLength[i] = readInt(f);
            moveFlags[5][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private static void freeLimb(int pA) {
      if (pA == Integer.MIN_VALUE || !moveFlags[5][pA]) {
         return;
      }

      int aN;
      if ((aN = distanceBases[pA]) != Integer.MIN_VALUE) {
         moveFlags[12][aN] = false;
      }
      if ((aN = limbA[pA]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      if ((aN = heightE[pA]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      moveFlags[5][pA] = false;
   }

   /**
    * Like bodyCanReach, but against the limb circle of radius limbLength around the heightE axis.
    */
   private final static boolean limbCanReach(int pA, int i) {
      if (!isRenderable(distanceBases[pA])) {
         return false;
      }

      int aN = differenceVertex(jointOffset[bodyIndex[i]], limbA[pA], midSlot), q1 = dotProduct(aN, heightE[pA]), pX = differenceVertex(anchorVertex[i], limbA[pA], halfScale), q2 = dotProduct(pX, heightE[pA]);
      int aO = jointRadius[bodyIndex[i]];
      // Both ends are more than one joint radius to the same side of the limb plane.
      if ((q1 > aO && q2 > aO) || (q1 < -aO && q2 < -aO)) {
         return false;
      }

      int aP = vertexLength(differenceVertex(aN, scaledCopy(heightE[pA], q1, topSlot), topSlot));

      // A zero radial distance would be a divisor in the fixedDiv just below.
      if (aP == 0) {
         return false;
      }

      int factor = Engine.fixedDiv(limbLength[pA], aP),
         aR = vertexLength(differenceVertex(aN, scaledCopy(topSlot, factor, topSlot), topSlot));

      if (aR < aO) {
         return true;
      }

      int aS = vertexLength(differenceVertex(pX, scaledCopy(heightE[pA], q2, topSlot), topSlot)),
         aU = limbLength[pA] - aP,
         h2 = limbLength[pA] - aS;

      // A negative product means aU and h2 have opposite signs. One end is inside limbLength and
      // the other outside.
      if (Engine.fixedMul(aU, h2) < 0) {
         // The swept point crosses the limb's circle between the two positions.
         int f2 = Engine.fixedDiv(h2, aU - h2),
            aW = differenceVertex(jointOffset[bodyIndex[i]], anchorVertex[i], topSlot),
            aV = differenceVertex(addVertex(anchorVertex[i], scaledCopy(aW, f2, midSlot), midSlot), anchorVertex[i], midSlot),
            aX = scaledCopy(aV, dotProduct(aV, aW), halfScale),
            aY = dotProduct(aV, aV);

         // A zero-length aV leaves nothing to project onto.
         if (aY == 0) {
            return false;
         }

         polarVertex(aX, aY, aX);
         differenceVertex(aX, aV, aX);
         int dist2 = vertexLength(aX);
         int aZ;

         if (dist2 < aO && (aZ = Engine.fixedSqrt(Engine.fixedMul(aO, aO) - Engine.fixedMul(dist2, dist2))) > 0 && aZ < maxDepth) {
            return true;
         }
      }

      // Opposite signs mean the ends lie on opposite sides of the limb plane. hd interpolates the
      // radial gap at the crossing.
      if (Engine.fixedMul(q1, q2) < 0) {
         int hd;
         if (aU > h2) {
            int ratio = Engine.fixedDiv(q2, q2 - q1);
            hd = h2 + Engine.fixedMul(aU - h2, ratio < 0 ? -ratio : ratio);
         } else {
            int ratio = Engine.fixedDiv(q1, q2 - q1);
            hd = aU + Engine.fixedMul(h2 - aU, ratio < 0 ? -ratio : ratio);
         }

         if ((hd < 0 ? -hd : hd) < aO) {
            return true;
         }
      }

      return false;
   }

   private final static int limbPoint(int pA, int i, boolean aG, int y) {
      int aN = differenceVertex(jointOffset[bodyIndex[i]], limbA[pA], midSlot), q1 = dotProduct(aN, heightE[pA]), pX = differenceVertex(anchorVertex[i], limbA[pA], halfScale), q2 = dotProduct(pX, heightE[pA]),
         aO = differenceVertex(aN, scaledCopy(heightE[pA], q1, topSlot), topSlot),
         fb = Engine.fixedDiv(limbLength[pA], vertexLength(aO)),
         aP = differenceVertex(pX, scaledCopy(heightE[pA], q2, bottomSlot), bottomSlot),
         fc = Engine.fixedDiv(limbLength[pA], vertexLength(aP)),
         dif = Engine.fixedDiv(fb, fc);

      return aG ^ (fc > maxDepth && fb > maxDepth && dif < maxDepth && (fc >= maxDepth || fb >= maxDepth)) ? scaleVertex(differenceVertex(aN, scaledCopy(aO, fb, topSlot), midSlot), y) : scaleVertex(differenceVertex(pX, scaledCopy(aP, fc, bottomSlot), halfScale), y);
   }

   private final static void drawLimb(int pA, Graphics d) {
      // A start of 0 with a sweep of 360 << 12 (1474560) draws the whole circle.
      drawArc(d, limbA[pA], heightE[pA], limbLength[pA], 0, 360 << 12, 8);
   }

   /**
    * A root wraps a body. The body record is read first, then the root's vertex and two ints. Only
    * one root can exist; a second call throws before reading anything.
    */
   private static int allocRoot(InputStream f) throws IOException {
      for (int i = 0; i < 1; i++) {
         if (!moveFlags[6][0]) {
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
            minG[0] = maxDepth + Engine.signOf(Engine.fixedDiv(armStart[0], doubleScoreLimit));
            if (Engine.signOf(Engine.halfCircle - Engine.fixedDiv(armStart[0], doubleScoreLimit)) > 0) {
               minG[0] = -minG[0];
            }
            maxG[0] = maxDepth + Engine.signOf(Engine.fixedDiv(armEnd[0], doubleScoreLimit));
            if (Engine.signOf(Engine.halfCircle - Engine.fixedDiv(armEnd[0], doubleScoreLimit)) > 0) {
               maxG[0] = -maxG[0];
            }
            moveFlags[6][0] = true;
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
         if (!moveFlags[7][0]) {
            int limb = bandIndex[0] = allocLimb(f);
            edgeTo[distanceBases[limb]] = 7;
            edgeCount[distanceBases[limb]] = 0;
            radiusH[0] = newVertex(readInt(f), readInt(f), readInt(f));
            bandWidth[0] = readInt(f);
            bandHeight[0] = readInt(f);
            angleH[0] = crossProduct(heightE[limb], radiusH[0]);
            minH[0] = maxDepth + Engine.signOf(Engine.fixedDiv(bandWidth[0], doubleScoreLimit));
            if (Engine.signOf(Engine.halfCircle - Engine.fixedDiv(bandWidth[0], doubleScoreLimit)) > 0) {
               minH[0] = -minH[0];
            }
            maxH[0] = maxDepth + Engine.signOf(Engine.fixedDiv(bandHeight[0], doubleScoreLimit));
            if (Engine.signOf(Engine.halfCircle - Engine.fixedDiv(bandHeight[0], doubleScoreLimit)) > 0) {
               maxH[0] = -maxH[0];
            }
            moveFlags[7][0] = true;
            return 0;
         }
      }
      throw new RuntimeException();
   }

   private static int allocPart(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!moveFlags[8][i]) {
            afterSlots[i] = newEdge(8, i);
            codeValues[afterSlots[i]] = f.read();
            edgeFlags[afterSlots[i]] = f.read() & 255 | 256;
            partA[i] = newVertex(readInt(f), readInt(f), readInt(f));
            partC[i] = newVertex(readInt(f), readInt(f), readInt(f));
            angleI[i] = readInt(f);
            partD[i] = readInt(f);
            partE[i] = readInt(f);
            // partD must be nonzero, and partE / partD must not equal maxDepth, or a divisor here
            // is zero.
            int reach = Engine.fixedDiv(angleI[i], maxDepth - Engine.fixedDiv(partE[i], partD[i])),
               length = Engine.fixedSqrt(Engine.fixedMul(reach, reach) + Engine.fixedMul(partD[i], partD[i]));
            // heightI and offsetI are (reach, partD) scaled to unit length. For example, reach 3
            // and partD 4 give length 5, so the pair becomes 3/5 and 4/5.
            heightI[i] = Engine.fixedDiv(reach, length);
            offsetI[i] = Engine.fixedDiv(partD[i], length);
            limitHighI[i] = reach;
            // The span from limitLowI to limitHighI always equals angleI.
            limitLowI[i] = reach - angleI[i];
            edgeScaleI[i] = subtractVertex(partA[i], scaledCopy(partC[i], limitLowI[i], midSlot));
            moveFlags[8][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private static int allocJoint(InputStream f) throws IOException {
      for (int i = 0; i < 15; i++) {
         if (!moveFlags[9][i]) {
            groupTenIds[i] = newEdge(9, i);
            codeValues[groupTenIds[i]] = f.read();
            edgeFlags[groupTenIds[i]] = f.read() & 255 | 256;
            jointOffset[i] = newVertex(readInt(f), readInt(f), readInt(f));
            jointRadius[i] = readInt(f);
            moveFlags[9][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private static void freeJoint(int o) {
      if (o == Integer.MIN_VALUE || !moveFlags[9][o]) {
         return;
      }

      int aN;
      if ((aN = groupTenIds[o]) != Integer.MIN_VALUE) {
         moveFlags[12][aN] = false;
      }
      if ((aN = jointOffset[o]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      moveFlags[9][o] = false;
   }

   private final static boolean jointCanReach(int o, int i) {
      if (!isRenderable(groupTenIds[o])) {
         return false;
      }

      int pX = differenceVertex(jointOffset[o], jointOffset[bodyIndex[i]], midSlot);
      if (vertexLength(pX) < jointRadius[bodyIndex[i]] + jointRadius[o]) {
         return true;
      }

      int hX = differenceVertex(jointOffset[bodyIndex[i]], anchorVertex[i], midSlot),
         fm = vertexLength(hX);

      // A segment shorter than 4 is handled by the sphere overlap test alone.
      if (fm < 4) {
         return false;
      }

      hX = scaleVertex(hX, midSlot);

      int aP = differenceVertex(jointOffset[o], anchorVertex[i], halfScale),
         aQ = dotProduct(aP, hX);

      // Only a projection strictly inside the segment counts; the ends were covered above.
      if (aQ > 0 && aQ < fm) {
         int hV = differenceVertex(aP, scaledCopy(hX, dotProduct(aP, hX), midSlot), midSlot),
            fk = vertexLength(hV);

         if (fk < jointRadius[bodyIndex[i]] + jointRadius[o]) {
            return true;
         }
      }

      return false;
   }

   private final static int jointPoint(int o, int i, boolean aG, int y) {
      return aG ? scaleVertex(differenceVertex(jointOffset[bodyIndex[i]], jointOffset[o], midSlot), y) :
         scaleVertex(differenceVertex(anchorVertex[i], jointOffset[o], midSlot), y);
   }

   private static int allocCluster(InputStream f) throws IOException {
      for (int i = 0; i < 10; i++) {
         if (!moveFlags[10][i]) {
            clusterIndex[i] = allocLimb(f);
            edgeTo[distanceBases[clusterIndex[i]]] = 10;
            // edgeCount stores the cluster slot so the edge leads back to this cluster, not to the
            // limb.
            edgeCount[distanceBases[clusterIndex[i]]] = i;
            // Integer.MIN_VALUE marks a cursor that is not yet set.
            clusterCursor[i] = Integer.MIN_VALUE;
            moveFlags[10][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private final static boolean clusterWithin(int ar, int i, int fl) {
      int hU = differenceVertex(fl, limbA[clusterIndex[ar]], midSlot),
         hW = dotProduct(hU, heightE[clusterIndex[ar]]),
         hX = differenceVertex(jointOffset[bodyIndex[i]], limbA[clusterIndex[ar]], midSlot),
         hY = dotProduct(hX, heightE[clusterIndex[ar]]);

      // Zero counts as within, so a point lying on the plane still matches.
      return Engine.fixedMul(hY, hW) <= 0;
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
         if (!moveFlags[11][i]) {
            markerSlot[i] = newEdge(11, i);
            codeValues[markerSlot[i]] = f.read();
            // Flag 8 ends up set only if every component has it. Flag 16 ends up set if any
            // component has it. With zero components, flag 8 stays set and flag 16 stays clear.
            setFlag8(markerSlot[i], true);
            setFlag16(markerSlot[i], false);
            int componentCount = f.read();
            for (int j = 0; j < componentCount; j++) {
               int edge;
               if ((edge = edgeIndex(f.read(), f.read())) == Integer.MIN_VALUE) {
                  throw new RuntimeException();
               }
               // A component listed by two markers keeps the later marker.
               edgeMarker[edge] = i;
               if (((edgeFlags[edge] & 8) != 0) == false) {
                  setFlag8(markerSlot[i], false);
               }
               if (((edgeFlags[edge] & 16) != 0)) {
                  setFlag16(markerSlot[i], true);
               }
            }
            moveFlags[11][i] = true;
            return i;
         }
      }
      throw new RuntimeException();
   }

   private static void freeLink(int ai) {
      if (ai == Integer.MIN_VALUE || !moveFlags[13][ai]) {
         return;
      }

      int aN;
      if ((aN = linkFirst[ai]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      if ((aN = linkSecond[ai]) != Integer.MIN_VALUE) {
         moveFlags[14][aN] = false;
      }
      moveFlags[13][ai] = false;
   }

   /**
    * Overwrites the stored coordinates of the link's second vertex in place.
    */
   public final static void storeCoords(int ai, int x, int y, int z) {
      int s = linkSecond[ai];
      coeffA[s] = x;
      coeffB[s] = y;
      coeffC[s] = z;
   }

}
