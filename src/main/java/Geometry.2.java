import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-size geometry pools. inUse[k][i] marks slot i of pool k as taken. Vertex handles (pool 14,
 * 600 slots) index coeffA/B/C, and edge handles (pool 12) index the 200-entry edge arrays.
 * Integer.MIN_VALUE marks an absent handle.
 */
public final class Geometry {
  // allocation flags of each pool
  static boolean[][] inUse = { new boolean[10], new boolean[45], new boolean[75], new boolean[65],
                            new boolean[10], new boolean[20], new boolean[1], new boolean[1],
                            new boolean[10], new boolean[15], new boolean[10], new boolean[12],
                            new boolean[200], new boolean[2], new boolean[600] };
  public static final int maxCoord   = Engine.ONE;
  public static final int MAX_ITEMS  = Engine.MAX_ITEMS;
  private static int minBound         = -Engine.ONE;
  public static final int MAX_SLOTS       = Engine.PI;
  private static int baseAngle        = Engine.PI >> 1;
  private static int HALF_SLOTS       = Engine.PI >> 2;
  public static final int DOUBLE_SLOTS    = Engine.PI << 1;
  public static int[] coeffA = new int[600];
  public static int[] coeffB = new int[600];
  public static int[] coeffC = new int[600];
  /**
   * Static fields initialise top to bottom, so the pools and coordinate arrays above must exist
   * before these newVertex calls run.
   */
  private static int nodeA     = newVertex(0, 0, 0);
  private static int epsilonLow= newVertex(0, 0, 0);
  private static int epsilonMid= newVertex(0, 0, 0);
  private static int epsilonHigh = newVertex(0, 0, 0);
  public static int[] codeValues = new int[200];
  public static int[] edgeTo = new int[200];
  static int[] edgeFlags = new int[200];
  public static int[] edgeCount = new int[200];
  private static int rootId    = newVertex(0, 0, maxCoord);
  public static int[] bodyIndex = new int[10];
  private static int[] anchorVertex = new int[10];
  static int[] codeLengths = new int[10];
  private static int[] idsB     = new int[10];
  private static int[] fourthVertex = new int[10];
  static int[] codeBits = new int[10];
  private static int[] edgeIndex = new int[45];
  private static int[] edgeLengthA = new int[45];
  private static int[] edgeP1   = new int[45];
  private static int[] edgeLengthB = new int[45];
  private static int[] edgeP3   = new int[45];
  private static int[] edgeAngleA = new int[45];
  private static int[][] edgeLinks = new int[45][];
  public static int[] groupThreeX = new int[75];
  public static int[] groupThreeY = new int[75];
  private static int[] distanceExtras = new int[65];
  private static int[] bodyA = new int[10];
  private static int[] bodyB = new int[10];
  private static int[] bodyLimit = new int[10];
  private static int[] bodyDist  = new int[10];
  public static int[] limbA   = new int[20];
  public static int[] heightE   = new int[20];
  public static int[] limbLength   = new int[20];
  private static int[] ringBody  = new int[1];
  private static int[] armStart   = new int[1];
  private static int[] armEnd   = new int[1];
  private static int[] bandIndex = new int[1];
  private static int[] bandWidth = new int[1];
  private static int[] bandHeight = new int[1];
  private static int[] partA    = new int[10];
  private static int[] angleI   = new int[10];
  private static int[] partC   = new int[10];
  private static int[] partD    = new int[10];
  private static int[] partE    = new int[10];
  static int[] groupTenIds = new int[15];
  static int[] jointOffset = new int[15];
  public static int[] jointRadius   = new int[15];
  public static int[] clusterIndex   = new int[10];
  static int[] frameTable  = new int[2];
  static int frameCursor = 0;
  static int[][] bgTile;
  static int bgClock;
  private static void drawElement(int p1, Graphics p2) {
    switch (edgeTo[p1]) {
    case 0:
      int tx = edgeCount[p1];
      int v12 = getVisibility(jointOffset[bodyIndex[tx]], epsilonLow);
      // Perspective scale: the current frameTable entry divided by the projected depth.
      int v13 = Engine.divFixed(frameTable[frameCursor], coeffC[v12]);
      int v14 = Engine.mulFixed(jointRadius[bodyIndex[tx]], v13);
      // Projected centre minus projected radius gives the top-left of the circle's box. The >> 12
      // converts to pixels, and v17 is the diameter.
      int v15 = (coeffA[v12] - v14) >> 12, v16 = (coeffB[v12] - v14) >> 12, v17 = (v14 << 1) >> 12;
      p2.setColor(0x002222);
      p2.fillArc(v15, v16, v17, v17, 0, 360);
      p2.setColor(0x90FF00);
      p2.drawArc(v15, v16, v17, v17, 0, 360);
      int nearPt = addVertex(jointOffset[bodyIndex[tx]], scaledCopy(idsB[tx], jointRadius[bodyIndex[tx]], epsilonLow), epsilonLow);
      p2.setColor(0x55FFFF);
      drawEdge(p2, jointOffset[bodyIndex[tx]], nearPt);
      break;
    case 1:
      int tr = edgeCount[p1];
      drawEdge(p2, edgeLengthA[tr], edgeP1[tr]);
      drawEdge(p2, edgeP1[tr], edgeLengthB[tr]);
      drawEdge(p2, edgeLengthB[tr], edgeP3[tr]);
      drawEdge(p2, edgeP3[tr], edgeLengthA[tr]);
      break;
    case 2:
      int tl = edgeCount[p1];
      drawEdge(p2, groupThreeX[tl], groupThreeY[tl]);
      break;
    case 3:
      int fc = edgeCount[p1];
      drawEdge(p2, distanceExtras[fc], distanceExtras[fc]);
      break;
    case 5:
      int ck = edgeCount[p1];
      drawLimb(ck, p2);
      break;
    case 4:
      int srb = edgeCount[p1];
      int sra = newVertex(maxCoord, 0, 0), srbv = newVertex(0, 0, 0), sr3 = newVertex(0, 0, 0);
      // The start radius is (maxCoord,0,0) with its part along the body axis removed, normalised,
      // then scaled by bodyDist. A unit axis parallel to x leaves a zero vector here.
      scaledCopy(scaleVertex(differenceVertex(sra, scaledCopy(bodyB[srb], dotProduct(sra, bodyB[srb]), epsilonLow), epsilonLow), epsilonLow), bodyDist[srb], sra);
      addVertex(bodyA[srb], sra, srbv);
      // full turn split into 8 steps
      int sra4 = Engine.divFixed(MAX_SLOTS << 1, 8 << 12);
      for (int sri = 0; sri < 8; sri++) {
        rotateVertex(sra, bodyB[srb], sra4, sra);
        addVertex(bodyA[srb], sra, sr3);
        drawEdge(p2, srbv, sr3);
        // The two endpoints use different scratch vertices because both arguments are built before
        // drawEdge runs. Sharing epsilonLow would draw a point to itself.
        drawEdge(p2, addVertex(srbv, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonLow), epsilonLow), addVertex(sr3, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonMid), epsilonMid));
        drawEdge(p2, sr3, addVertex(sr3, scaledCopy(bodyB[srb], bodyLimit[srb], epsilonLow), epsilonLow));
        // The end of this segment becomes the start of the next.
        setVertex(srbv, coeffA[sr3], coeffB[sr3], coeffC[sr3]);
      }
      // The temporary vertices go back to pool 14 on every draw; otherwise the 600-slot vertex
      // pool fills up over frames.
      if (sra != Integer.MIN_VALUE) inUse[14][sra] = false;
      if (srbv != Integer.MIN_VALUE) inUse[14][srbv] = false;
      if (sr3 != Integer.MIN_VALUE) inUse[14][sr3] = false;
      break;
    case 6:
      int rb = edgeCount[p1];
      int ra = newVertex(maxCoord, 0, 0), rbv = newVertex(0, 0, 0), r3 = newVertex(0, 0, 0);
      scaledCopy(scaleVertex(differenceVertex(ra, scaledCopy(bodyB[ringBody[rb]], dotProduct(ra, bodyB[ringBody[rb]]), epsilonLow), epsilonLow), epsilonLow), bodyDist[ringBody[rb]], ra);
      addVertex(bodyA[ringBody[rb]], ra, rbv);
      // arc from armStart to armEnd split into 8 steps, wrapped into one turn
      int r4 = armEnd[rb] - armStart[rb];
      // When the arc wraps (end before start), a full turn is added so the span stays positive
      // before it is split into 8 reversed steps. For example, start 1.5*PI and end 0.5*PI give a
      // span of PI and steps of -PI/8.
      if (r4 < 0) r4 += MAX_SLOTS << 1;
      r4 = -Engine.divFixed(r4, 8 << 12);
      for (int ri = 0; ri < 8; ri++) {
        rotateVertex(ra, bodyB[ringBody[rb]], r4, ra);
        addVertex(bodyA[ringBody[rb]], ra, r3);
        drawEdge(p2, rbv, r3);
        drawEdge(p2, addVertex(rbv, scaledCopy(bodyB[ringBody[rb]], bodyLimit[ringBody[rb]], epsilonLow), epsilonLow), addVertex(r3, scaledCopy(bodyB[ringBody[rb]], bodyLimit[ringBody[rb]], epsilonMid), epsilonMid));
        drawEdge(p2, r3, addVertex(r3, scaledCopy(bodyB[ringBody[rb]], bodyLimit[ringBody[rb]], epsilonLow), epsilonLow));
        setVertex(rbv, coeffA[r3], coeffB[r3], coeffC[r3]);
      }
      if (ra != Integer.MIN_VALUE) inUse[14][ra] = false;
      if (rbv != Integer.MIN_VALUE) inUse[14][rbv] = false;
      if (r3 != Integer.MIN_VALUE) inUse[14][r3] = false;
      break;
    case 7:
      int cr = edgeCount[p1];
      drawArc(p2, limbA[bandIndex[cr]], heightE[bandIndex[cr]], limbLength[bandIndex[cr]], bandWidth[cr], bandHeight[cr], 8);
      break;
    case 8:
      int crn = edgeCount[p1];
      int cra = newVertex(maxCoord, 0, 0), rcb = newVertex(0, 0, 0), r2c = newVertex(0, 0, 0), rc3 = newVertex(0, 0, 0), rd1 = newVertex(0, 0, 0), re1 = newVertex(0, 0, 0);
      // The far ring centre is partA moved along the axis by partC. re1 is both an input and the
      // output of the add.
      addVertex(partA[crn], scaledCopy(angleI[crn], partC[crn], re1), re1);
      scaleVertex(differenceVertex(cra, scaledCopy(angleI[crn], dotProduct(cra, angleI[crn]), epsilonLow), epsilonLow), cra);
      addVertex(partA[crn], scaledCopy(cra, partE[crn], epsilonLow), rcb);
      addVertex(re1, scaledCopy(cra, partD[crn], epsilonLow), rc3);
      int rc4 = Engine.divFixed(MAX_SLOTS << 1, 8 << 12);
      for (int rci = 0; rci < 8; rci++) {
        rotateVertex(cra, angleI[crn], rc4, cra);
        addVertex(partA[crn], scaledCopy(cra, partE[crn], epsilonLow), r2c);
        addVertex(re1, scaledCopy(cra, partD[crn], epsilonLow), rd1);
        drawEdge(p2, rcb, r2c);
        drawEdge(p2, rc3, rd1);
        drawEdge(p2, r2c, rd1);
        setVertex(rcb, coeffA[r2c], coeffB[r2c], coeffC[r2c]);
        setVertex(rc3, coeffA[rd1], coeffB[rd1], coeffC[rd1]);
      }
      if (re1 != Integer.MIN_VALUE) inUse[14][re1] = false;
      if (cra != Integer.MIN_VALUE) inUse[14][cra] = false;
      if (rcb != Integer.MIN_VALUE) inUse[14][rcb] = false;
      if (r2c != Integer.MIN_VALUE) inUse[14][r2c] = false;
      if (rc3 != Integer.MIN_VALUE) inUse[14][rc3] = false;
      if (rd1 != Integer.MIN_VALUE) inUse[14][rd1] = false;
      break;
    case 9:
      int gg = edgeCount[p1];
      int gv = getVisibility(jointOffset[gg], epsilonLow);
      int gw = Engine.divFixed(frameTable[frameCursor], coeffC[gv]);
      int gt = Engine.mulFixed(jointRadius[gg], gw);
      int rt3 = (coeffA[gv] - gt) >> 12, rt4 = (coeffB[gv] - gt) >> 12, rt5 = (gt << 1) >> 12;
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
    for (int u18 = 0; u18 < 10; u18++) if (!inUse[0][u18]) {
      int[] u19 = bodyIndex;
      int u20 = u18;
      for (int u21 = 0; u21 < 15; u21++) if (!inUse[9][u21]) {
        groupTenIds[u21] = newEdge(9, u21);
        jointOffset[u21] = newVertex(0, 0, 0);
        jointRadius[u21] = 0;
        inUse[9][u21] = true;
        u19[u20] = u21;
        int u22 = u21;
        anchorVertex[u18] = newVertex(0, 0, 0);
        // Type 0 makes drawElement draw this body as a circle, and edgeCount holds the body slot.
        edgeTo[groupTenIds[u22]] = 0;
        edgeCount[groupTenIds[u22]] = u18;
        setVertex(jointOffset[u22], coeffA[u12], coeffB[u12], coeffC[u12]);
        codeLengths[u18] = newVertex(coeffA[u13], coeffB[u13], coeffC[u13]);
        idsB[u18] = newVertex(coeffA[u14], coeffB[u14], coeffC[u14]);
        fourthVertex[u18] = newVertex(coeffA[u15], coeffB[u15], coeffC[u15]);
        jointRadius[u22] = u16;
        int u24 = groupTenIds[u22];
        // Clears the low three flag bits of the new joint's edge.
        edgeFlags[u24] &= ~7;
        inUse[0][u18] = true;
        return u18;
      }
      throw new RuntimeException();
    }
    throw new RuntimeException();
  }
  private static void releaseBody(int g) {
    int h;
    // Releasing MIN_VALUE or a free slot does nothing, so a double release is harmless.
    if (g == Integer.MIN_VALUE || !inUse[0][g]) return;
    freeJoint(bodyIndex[g]);
    if ((h = anchorVertex[g]) != Integer.MIN_VALUE) inUse[14][h] = false;
    if ((h = codeLengths[g]) != Integer.MIN_VALUE) inUse[14][h] = false;
    if ((h = idsB[g]) != Integer.MIN_VALUE) inUse[14][h] = false;
    if ((h = fourthVertex[g]) != Integer.MIN_VALUE) inUse[14][h] = false;
    inUse[0][g] = false;
  }
  private static void resetBody(int i2) {
    int i1 = jointOffset[bodyIndex[i2]];
    coeffA[i1] = 0;
    coeffB[i1] = 0;
    coeffC[i1] = 0;
    int i3 = codeLengths[i2];
    coeffA[i3] = 0;
    coeffB[i3] = 0;
    coeffC[i3] = 0;
    int i4 = rootId;
    int i5 = idsB[i2];
    // Orientation resets to rootId, which is (0, 0, maxCoord); position, codeLengths and
    // fourthVertex go to zero.
    setVertex(i5, coeffA[i4], coeffB[i4], coeffC[i4]);
    coeffA[i1 = fourthVertex[i2]] = 0;
    coeffB[i1] = 0;
    coeffC[i1] = 0;
  }
  private static final void updateAngle(int l) {
    int u1 = coeffB[idsB[l]];
    int u2 = coeffC[idsB[l]];
    int u3 = Engine.sqrt(Engine.mulFixed(u1, u1) + Engine.mulFixed(u2, u2));
    // With no y-z component no angle is formed, and codeBits keeps its old value.
    if (u3 > 0) {
      int u1s = Engine.divFixed(coeffB[idsB[l]], u3);
      codeBits[l] = baseAngle - getAngle(u1s);
      // The sign follows z, so directions mirrored in z get opposite angles.
      if (coeffC[idsB[l]] > 0) codeBits[l] = -codeBits[l];
    }
  }
  private static int readEdge(InputStream d) throws IOException {
    for (int e = 0; e < 45; e++) {
      if (!inUse[1][e]) {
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
        e3[e] = newVertex(coeffA[e11] + coeffA[e21], coeffB[e11] + coeffB[e21], coeffC[e11] + coeffC[e21]);
        differenceVertex(edgeLengthA[e], edgeP1[e], epsilonLow);
        differenceVertex(edgeLengthB[e], edgeP1[e], epsilonMid);
        int e31 = vertexLength(epsilonLow);
        int e4 = vertexLength(epsilonMid);
        int e5 = sideVertex(epsilonLow, epsilonMid, epsilonLow);
        int[] e6 = edgeAngleA;
        int e32 = Engine.mulFixed(e31, e4);
        int e7 = e5;
        // The side result is divided by the product of the two side lengths measured from edgeP1.
        e6[e] = newVertex(
          Engine.divFixed(coeffA[e7], e32),
          Engine.divFixed(coeffB[e7], e32),
          Engine.divFixed(coeffC[e7], e32)
        );
        inUse[1][e] = true;
        return e;
      }
    }
    throw new RuntimeException();
  }
  private static void releaseEdge(int p1) {
    int n;
    // Frees the edge handle from pool 12 and its five vertices from pool 14. A free or MIN_VALUE
    // slot is ignored.
    if (p1 == Integer.MIN_VALUE || !inUse[1][p1]) return;
    if ((n = edgeIndex[p1]) != Integer.MIN_VALUE) inUse[12][n] = false;
    if ((n = edgeLengthA[p1]) != Integer.MIN_VALUE) inUse[14][n] = false;
    if ((n = edgeP1[p1]) != Integer.MIN_VALUE) inUse[14][n] = false;
    if ((n = edgeLengthB[p1]) != Integer.MIN_VALUE) inUse[14][n] = false;
    if ((n = edgeP3[p1]) != Integer.MIN_VALUE) inUse[14][n] = false;
    if ((n = edgeAngleA[p1]) != Integer.MIN_VALUE) inUse[14][n] = false;
    edgeLinks[p1] = null;
    inUse[1][p1] = false;
  }
  private static final void buildLinks(int e, int p2[]) {
    // Element 0 holds the used length plus 2, and entries start at index 2.
    int k = p2 == null ? 0 : p2[0] - 2;
    edgeLinks[e] = createList(k, 1);
    for (int i = 0; i < k; i++) {
      if (i + 2 >= p2[0]) throw new RuntimeException();
      int j = p2[i + 2];
      int i2 = dotProduct(heightE[clusterIndex[j]], edgeAngleA[e]);
      i2 = maxCoord - Engine.mulFixed(i2, i2);
      int i1 = differenceVertex(limbA[clusterIndex[j]], edgeP1[e], epsilonLow);
      int i3 = dotProduct(i1, edgeAngleA[e]);
      int i4 = i3 < 0 ? -i3 : i3;
      // Keep only limbs whose axis is nearly parallel to the edge normal (1 minus the squared dot
      // below 16) and whose centre lies within 409 of the plane.
      if (!(i2 < 16 && i4 < 409)) continue;
      i1 = differenceVertex(i1, scaledCopy(edgeAngleA[e], i4, epsilonMid), epsilonLow);
      int i11 = differenceVertex(edgeLengthA[e], edgeP1[e], epsilonMid);
      int i12 = differenceVertex(edgeLengthB[e], edgeP1[e], epsilonHigh);
      int i30 = vertexLength(i11);
      int i31 = vertexLength(i12);
      i11 = slideVertex(i11, i30, epsilonMid);
      i12 = slideVertex(i12, i31, epsilonHigh);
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
        coeffA[edgeAngleA[e]],
        coeffB[edgeAngleA[e]],
        coeffC[edgeAngleA[e]]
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
        int step = scaledCopy(dir, Engine.divFixed(d2 - rs, dd), epsilonLow);
        hit = addVertex(anchorVertex[p2], step, epsilonLow);
      }
      int contact = differenceVertex(hit, scaledCopy(edgeAngleA[p1], rs, epsilonMid), epsilonMid);
      try {
        int n = edgeLinks[p1] == null ? 0 : edgeLinks[p1][0] - 2;
        for (int i = 0; i < n; i++) {
          int[] links = edgeLinks[p1];
          if (i + 2 >= links[0]) throw new RuntimeException();
          int link = links[i + 2];
          if (isNearLimb(link, contact)) return handleLinkContact(link, p2, p3, p4);
        }
      } finally {
        if (contact != Integer.MIN_VALUE) inUse[14][contact] = false;
      }
    }
    // The returned normal points to the side the anchor is on. At d2 == 0 the normal is reversed
    // through minBound.
    if (d2 > 0) {
      int nv = edgeAngleA[p1];
      return setVertex(p4, coeffA[nv], coeffB[nv], coeffC[nv]);
    }
    return scaledCopy(edgeAngleA[p1], minBound, p4);
  }
}
