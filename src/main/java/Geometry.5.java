import java.io.ByteArrayInputStream;

/**
 * Fixed-point vertex pool, frame projection and slot bookkeeping.
 */
public final class Geometry {

    // ── slot tables ──────────────────────────────────────────
    /** Per pool: which slots are in use; pool 14 is the vertex pool. */
    static boolean[][]   flags                   = {
            new boolean[10], new boolean[45], new boolean[75], new boolean[65],
            new boolean[10], new boolean[20], new boolean[ 1], new boolean[ 1],
            new boolean[10], new boolean[15], new boolean[10], new boolean[12],
            new boolean[200], new boolean[2], new boolean[600]
    };

    // ── constants ────────────────────────────────────────────
    public static final int          maxCoord = Engine.angleLimit;

    public static final int          MAX_ITEMS = Engine.itemLimit;

    private static      int        minBound = -Engine.angleLimit;

    public static final int          MAX_SLOTS = Engine.angleScale;

    /**
     * One quarter of angleScale, for example 1024 gives 256 here and 2048 for DOUBLE_SLOTS.
     */
    private static      int        HALF_SLOTS = Engine.angleScale >> 2;

    public static final int          DOUBLE_SLOTS = Engine.angleScale << 1;

    // ── vertex pool (X, Y, Z components) ─────────────────────
    public static int[]           coeffA                 = new int[600];
    /**
     * All three must match the 600 flags of pool 14, since vertex ids index them directly.
     */
    public static int[]           coeffB                 = new int[600];
    public static int[]           coeffC                 = new int[600];
    /** Scratch vertices. */
    private static    int             nodeA               = newVertex(0, 0, 0);
    /**
     * These two call newVertex while the class initializes, so they must stay below flags and the
     * coefficient arrays, because Java runs static initializers in textual order.
     */
    private static    int             epsilonLow                   = newVertex(0, 0, 0);
    private static    int             epsilonMid                   = newVertex(0, 0, 0);

    // ── shape tables ─────────────────────────────────────────
    public static int[]           codeValues            = new int[200];
    /** Shape kind per node. */
    public static int[]           edgeTo              = new int[200];
    static int[]           edgeData              = new int[200];
    /** Shape index per node. */
    public static int[] edgeCount             = new int[200];
    public static int[]        bodyIndex             = new int[10];
    static  int[]        codeLengths           = new int[10];
    static  int[]        codeBits       = new int[10];
    private static    int[]       edgeLengthA       = new int[45];
    private static    int[]       edgeAngleA      = new int[45];
    private static    int[]       distanceCodes       = new int[65];
    private static    int[]       distanceExtras      = new int[65];
    private static    int[]       bodyA             = new int[10];
    private static    int[]       bodyB             = new int[10];
    private static    int[]       bodyLimit              = new int[10];
    private static    int[]       bodyDist            = new int[10];
    private static    int[] quadSlotA              = new int[1];
    private static    int[]       radiusF              = new int[1];
    private static    int[]       minF         = new int[1];
    private static    int[]       bandIndex        = new int[1];
    private static    int[] radiusH                 = new int[1];
    private static    int[]       angleH           = new int[1];
    private static    int[]      groupNineIds               = new int[10];
    private static    int[]       partA                 = new int[10];
    private static    int[]       angleI          = new int[10];
    private static    int[]       partC             = new int[10];
    private static    int[] partD              = new int[10];
    private static    int[] edgeScaleI        = new int[10];
    static    int[]      jointOffset            = new int[15];
    public  static    int[]        jointRadius                = new int[15];
    public  static    int[] clusterIndex           = new int[10];
    private static    int[]        clusterCursor                 = new int[10];
    private static    int[]       markerSlot              = new int[12];

    // ── frames ───────────────────────────────────────────────
    static    int[]      linkFirst          = new int[2];
    private static    int[]      paramP            = new int[2];
    private static    int[]      paramQ            = new int[2];
    private static    int[]      paramR            = new int[2];
    /**
     * Working camera position, the origin for projection and for the plane test in checkMove.
     */
    static    int[]      linkSecond      = new int[2];
    private static    int[]      histP            = new int[2];
    private static    int[]      histQ            = new int[2];
    private static    int[]      histR            = new int[2];
    /**
     * Numerator of the perspective divide for each frame.
     */
    static   int[]      frameTable          = new int[2];
    /** Per frame: 3×3 view axes. */
    private static  int[][][] coefMatrix                = new int[2][3][3];

    // ── transient state ──────────────────────────────────────
    private static    int              bitCount                   ;
    /**
     * Like bitCount, stateB, stateC, pointA, clipCount and endSample, this holds a pool 14 slot or
     * Integer.MIN_VALUE, and releaseAll frees it.
     */
    static    int       currentId        ;
    private static    int             stateB             ;
    private static    int             stateC            ;
    private static    int[]       sequenceA                     ;
    /**
     * May be Integer.MIN_VALUE after selectFrame picks an empty entry.
     */
    static    int            currentFrame;
    static    int[][]      edgeTable       ;
    /**
     * Each list keeps its end index in element 0 and its entries from index 2, so element 0 minus
     * 2 is the count, and 2 means empty.
     */
    private static    int[]       entryList                  ;
    private static    int[]       listB                  ;
    private static    int[]       distanceList            ;
    private static    int[]       leftList                ;
    private static    int[]       listE            ;
    private static    int[]       listF             ;
    private static    int[]       flagList                ;
    private static    int[]       listH           ;
    private static    int[]       listI       ;
    private static    int[]       listJ         ;
    private static    int[]       tailList           ;
    private static    int[][]    outputRows            ;
    private static    int[][]     outputBlocks            ;
    private static    int[]       sortedSymbols              ;
    private static    int[]       activeSymbols            ;
    private static    int[]       pending                ;
    static    int             currentSlot      ;
    private static    int             pointA              ;
    private static    int             cachedValue       ;
    static    int             clipCount         ;
    private static    int             startSample                ;
    private static    int             endSample                ;
    static int             angle         ;
    static    int             cursor                  ;
    private static    int[]       listO                   ;
    private static    int[]       listP                   ;
    private static ByteArrayInputStream inBuffer                ;
    private static    byte[]      headerBytes               ;
    private static      byte[]      bodyBytes               ;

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
        freeLink(currentFrame);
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
                        freeBody(quadSlotA[k]);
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
        releaseQueues();
        flushRecords();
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
        coeffA[linkSecond[currentFrame]] = coeffA[linkFirst[currentFrame]];
        coeffB[linkSecond[currentFrame]] = coeffB[linkFirst[currentFrame]];
        coeffC[linkSecond[currentFrame]] = coeffC[linkFirst[currentFrame]];
        histP[currentFrame] = paramP[currentFrame];
        histQ[currentFrame] = paramQ[currentFrame];
        histR[currentFrame] = paramR[currentFrame];
        releaseQueues();
        flushRecords();
        // A zero or negative count replays no steps.
        for (int i = 0; i < elapsedMs; i++) { advanceRecord(); }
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
        addVertex(pointA, scaledCopy(clipCount, Engine.mulFixed((startSample >> 1) - (jointRadius[bodyIndex[currentSlot]] + 4), scale), epsilonLow), jointOffset[bodyIndex[currentSlot]]);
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
        int t = Engine.divFixed(angle, DOUBLE_SLOTS);
        int direction_i = Engine.toUnit(t);
        int rounds = Engine.divFixed(angle, DOUBLE_SLOTS);
        int direction_j = Engine.toUnit(Engine.fullScale - rounds);
        // The result lands in the vertex codeLengths[currentSlot], scaled by cursor, and
        // epsilonLow and epsilonMid are overwritten.
        scaledCopy(addVertex(scaledCopy(endSample, direction_i, epsilonLow), scaledCopy(clipCount, direction_j, epsilonMid), epsilonLow), cursor, codeLengths[currentSlot]);
    }

    /**
     * Returns a scratch vertex at the remaining span along the direction for
     * the given angle, measured from the current joint.
     */
    public static final int measureOffset(int axis) {
        int direction_i = Engine.toUnit(Engine.divFixed(axis, DOUBLE_SLOTS));
        int direction_ii = Engine.divFixed(axis, DOUBLE_SLOTS);
        int t = Engine.toUnit(Engine.fullScale - direction_ii);
        addVertex(scaledCopy(endSample, direction_i, epsilonLow), scaledCopy(clipCount, t, epsilonMid), epsilonLow);
        scaleVertex(epsilonLow, epsilonLow);
        // Remaining span is spans minus progress past baseOffsets, for example span 100, base 20
        // and cursor 50 give 70.
        scaledCopy(epsilonLow, Schedule.spans[Engine.phaseIndex] - (cursor - Schedule.baseOffsets[Engine.phaseIndex]), epsilonLow);
        addVertex(jointOffset[bodyIndex[currentSlot]], epsilonLow, epsilonLow);
        // The caller receives the shared scratch vertex, so it must copy the result before calling
        // anything else that writes epsilonLow.
        return epsilonLow;
    }

    /** Lower angle limit from the joint's distance and the remaining span, capped at HALF_SLOTS. */
    public static final int negDepthLimit() {
        differenceVertex(differenceVertex(pointA, scaledCopy(clipCount, startSample >> 1, epsilonLow), epsilonLow), jointOffset[bodyIndex[currentSlot]], epsilonLow);
        int maxLen = vertexLength(epsilonLow);
        int available = Schedule.spans[Engine.phaseIndex] - (cursor - Schedule.baseOffsets[Engine.phaseIndex]);
        int max = maxCoord;
        // Only when the span exceeds the joint distance is the limit taken from the sine of their
        // ratio, otherwise maxCoord is used. Either way it is then capped.
        if (available > maxLen) { max = sine(Engine.divFixed(maxLen, available)); }
        if (max > HALF_SLOTS) { max = HALF_SLOTS; }
        return -max;
    }

    /** Upper angle limit from the joint's distance and the remaining span, capped at HALF_SLOTS. */
    public static final int upperBound() {
        // Measured from the opposite end to negDepthLimit, at pointA plus half of startSample
        // along clipCount instead of minus.
        differenceVertex(jointOffset[bodyIndex[currentSlot]], addVertex(pointA, scaledCopy(clipCount, startSample >> 1, epsilonLow), epsilonLow), epsilonLow);
        int maxLen = vertexLength(epsilonLow);
        int available = Schedule.spans[Engine.phaseIndex] - (cursor - Schedule.baseOffsets[Engine.phaseIndex]);
        int max = maxCoord;
        if (available > maxLen) { max = sine(Engine.divFixed(maxLen, available)); }
        return max > HALF_SLOTS ? HALF_SLOTS : max;
    }

    // =========================================================================
    // Projection
    // =========================================================================

    /** Makes the given frame current and derives its reference direction into stateC. */
    public static final void selectFrame(int frame) {
        // The frame index must be below the list count, otherwise this throws.
        if (2 + frame >= sequenceA[0]) { throw new RuntimeException(); }
        // currentFrame is assigned even when the entry is Integer.MIN_VALUE, and in that case
        // stateC is left as it was.
        if ((currentFrame = sequenceA[2 + frame]) != Integer.MIN_VALUE) {
            // Row 2 is the depth axis, the same row computeFrame uses for view depth.
            int[] items = coefMatrix[currentFrame][2];
            setVertex(epsilonLow, items[0], items[1], items[2]);
            if (Engine.phaseIndex == 0) {
                // Phase 0 needs at least one entry in leftList, and phase 1 needs one in listH.
                if (2 >= leftList[0]) { throw new RuntimeException(); }
                int socketEntryId = leftList[2 + 0];
                // Subtracts from the depth axis its component along the first body's axis, then
                // passes the result through scaleVertex into stateC.
                scaledCopy(bodyB[socketEntryId], dotProduct(epsilonLow, bodyB[socketEntryId]), stateC);
                differenceVertex(epsilonLow, stateC, stateC);
                scaleVertex(stateC, stateC);
            } else if (Engine.phaseIndex == 1) {
                if (2 >= listH[0]) { throw new RuntimeException(); }
                int socketEntryId = listH[2 + 0];
                scaledCopy(angleI[socketEntryId], dotProduct(epsilonLow, angleI[socketEntryId]), stateC);
                differenceVertex(epsilonLow, stateC, stateC);
                scaleVertex(stateC, stateC);
            } else {
                // Other phases copy the depth axis into stateC unchanged.
                setVertex(stateC, coeffA[epsilonLow], coeffB[epsilonLow], coeffC[epsilonLow]);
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
        int dx = coeffA[entryId] - coeffA[linkSecond[currentFrame]];
        int dy = coeffB[entryId] - coeffB[linkSecond[currentFrame]];
        int dz = coeffC[entryId] - coeffC[linkSecond[currentFrame]];
        int[][] axes = coefMatrix[currentFrame];
        int diff_i = Engine.mulFixed(dx, axes[0][0]) + Engine.mulFixed(dy, axes[0][1]) + Engine.mulFixed(dz, axes[0][2]);
        int diff_j = Engine.mulFixed(dx, axes[1][0]) + Engine.mulFixed(dy, axes[1][1]) + Engine.mulFixed(dz, axes[1][2]);
        int direction_i = Engine.mulFixed(dx, axes[2][0]) + Engine.mulFixed(dy, axes[2][1]) + Engine.mulFixed(dz, axes[2][2]);
        // The perspective factor is the frame's value divided by view depth, so nearer points
        // spread further from the screen offset.
        int w = Engine.divFixed(frameTable[currentFrame], direction_i);
        int direction_j = Engine.mulFixed(diff_i, w);
        int up = Engine.mulFixed(diff_j, w);
        // Screen X and Y get the constant offsets 88 << 12 and 110 << 12, while depth is stored
        // unscaled.
        coeffA[vOutId] = direction_j + (88 << 12);
        coeffB[vOutId] = up + (110 << 12);
        coeffC[vOutId] = direction_i;
        return vOutId;
    }

    /** Perspective factor of a vertex: the frame's value divided by its view depth. */
    private static int computeWeight(int entryId) {
        int dx = coeffA[entryId] - coeffA[linkSecond[currentFrame]];
        int dy = coeffB[entryId] - coeffB[linkSecond[currentFrame]];
        int dz = coeffC[entryId] - coeffC[linkSecond[currentFrame]];
        int[][] axes = coefMatrix[currentFrame];
        int direction_i = Engine.mulFixed(dx, axes[2][0]) + Engine.mulFixed(dy, axes[2][1]) + Engine.mulFixed(dz, axes[2][2]);
        return Engine.divFixed(frameTable[currentFrame], direction_i);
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
                int dir_j = dotProduct(differenceVertex(linkSecond[currentFrame], edgeLengthA[edgeCount[nodeId]], epsilonLow), edgeAngleA[edgeCount[nodeId]]);
                // A negative product means from and the camera lie on opposite sides of the plane,
                // and a point exactly on the plane counts as no contact.
                if (Engine.mulFixed(dir_i, dir_j) < 0) {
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
                // Shape 6 reaches the body tables through quadSlotA and has no facing test, so
                // only a strictly smaller radial length counts.
                diff = differenceVertex(from, bodyA[quadSlotA[socketEntryId]], epsilonLow);
                from2 = dotProduct(diff, bodyB[quadSlotA[socketEntryId]]);
                if ((from2 < 0 ? -from2 : from2) > bodyLimit[quadSlotA[socketEntryId]]) {
                    return 0;
                }
                scaledCopy(bodyB[quadSlotA[socketEntryId]], from2, epsilonMid);
                differenceVertex(diff, epsilonMid, epsilonLow);
                dir_ii = vertexLength(epsilonLow);
                if (dir_ii < bodyDist[quadSlotA[socketEntryId]]) {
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
        return Engine.divFixed(computeWeight(jointOffset[bodyIndex[currentSlot]]), cachedValue);
    }
}
