import java.io.IOException;
import java.io.InputStream;

public final class Geometry {
	/**
	 * One row of slot-in-use flags per group; row sizes match the tables they guard, e.g. row 3
	 * with 65 distance slots and row 13 with the two frame slots.
	 */
	static boolean[][] moveFlags = new boolean[][] {
			new boolean[10],new boolean[45],
			new boolean[75],new boolean[65],
			new boolean[10],new boolean[20],
			new boolean[1],new boolean[1],
			new boolean[10],new boolean[15],
			new boolean[10],new boolean[12],
			new boolean[200],new boolean[2],
			new boolean[600]};

    public static final int MAX_ITEMS = Engine.sizeUnit;
    private static int negMaxDepth = -Engine.offsetUnit;    
    public static final int MAX_SLOTS = Engine.scaleUnit;
    /**
     * Non-negative shift, so a quarter rounded down; e.g. 4096 gives 1024.
     */
    private static int QUARTER_SLOTS = MAX_SLOTS >> 2;    
    /**
     * Twice MAX_SLOTS; e.g. 4096 gives 8192. It scales every angle before Engine.cos.
     */
    public static final int DOUBLE_SLOTS = MAX_SLOTS << 1;

    public static int[] coeffA = new int[600];
    public static int[] coeffB = new int[600];
    public static int[] coeffC = new int[600];

    public static int[] codeValues = new int[200];
    public static int[] edgeTo = new int[200];
    static int[] edgeFlags = new int[200];
    public static int[] edgeCount = new int[200];    
    private static int[] cellOwner = new int[200];    
    public static int[] bodyIndex = new int[10];
    static int[] codeLengths = new int[10];
    static int[] codeBits = new int[10];    
    private static int[] edgeIndex = new int[45];    
    private static int[][] edgeLinks = new int[45][];    

    private static int[] groupTwoIds = new int[75];

    private static int [] distanceCodes = new int[65];
    private static int [] distanceExtras = new int[65];

    private static int[] bodySlot = new int[10];
    public static int[] distanceBases = new int[20];

    private static int[] scratchIndex = new int[1];

    private static int[] bandIndex = new int[1];
    private static int[] groupNineIds = new int[10];    

    static int[] groupTenIds = new int[15];
    private static int[] markerSlot = new int[12];
    
    private static int[] prevA = new int[2];
    static int[]linkFirst = new int[2];
    private static int[] paramP = new int[2];
    private static int[]paramQ = new int[2];
    private static int[]paramR = new int[2];
    static int[] linkSecond = new int[2];
    private static int[]histP = new int[2];
    private static int[]histQ = new int[2];
    private static int[]histR = new int[2];
    static  int[] frameTable = new int[2];
    private static  int[][][] coefMatrix = new int[2][3][3];
    
    private static int bitCount;
    private static int stateB;
    private static int stateC;
    private static  int[]sequenceA;
    static int frameCursor;
    static  int[][]edgeTable;
    private static  int[]entryList;
    private static  int[]listB;
    private static  int[]distanceList;
    private static  int[]leftList;
    private static  int[]listE;
    private static  int[]listF;
    private static  int[]flagList;
    private static  int[]listH;
    private static  int[]listI;
    private static  int[]listJ;
    private static  int[]tailList;
    static int currentId;
    private static  int[][]outputRows;
    private static  int[][]outputBlocks;
    private static  int[]sortedSymbols;
    private static  int[]activeSymbols;
    private static  int[]pending;
    static int currentSlot;
    private static int pointA;
    private static int bitPos;
    static int clipCount;
    private static int startSample;
    private static int endSample;
    private static  int[]listO;
    private static  int[]listP;
    private static  int[]pathC;
    static  int[]pathIndices;

	public static final void decodeInto(int[] data, InputStream is) {
		try {
			frameCursor = Integer.MIN_VALUE;
			currentSlot = Integer.MIN_VALUE;
            // Header starts with a two-byte little-endian length that is skipped; e.g. bytes 0x10
            // 0x01 skip 272 bytes.
            is.skip(is.read() | is.read() << 8);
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
			// Each record takes the first free of the two slots flagged in moveFlags[13]; a third
			// record throws. data must hold at least count values, one per record.
			outer: for(int i = 0; i < count; i++) {
				int p = data[i];
				for(int i2 = 0; i2 < 2; i2++) {
					if(!moveFlags[13][i2]) {
						prevA[i2] = is.read();
						linkFirst[i2] = newVertex(readInt(is), readInt(is), readInt(is));
						paramP[i2] = readInt(is);
						paramQ[i2] = readInt(is);
						paramR[i2] = readInt(is);
						int half = readInt(is) >> 1;
						// Sine comes from cos(quarterTurn - x), so only Engine.cos is needed; both
						// terms use the same half angle.
						int sinHalf = Engine.cos(Engine.quarterTurn - Engine.mulFixed(half, DOUBLE_SLOTS));
						int cosHalf = Engine.cos(Engine.mulFixed(half, DOUBLE_SLOTS));
		                // p << 12 >> 1 equals p * 2048, e.g. p = 3 gives 6144, scaled by
		                // sin(half)·cos(half), which is half the sine of the full angle.
		                frameTable[i2] = Engine.mulFixed(p << 12 >> 1, Engine.mulFixed(sinHalf, cosHalf));
		                linkSecond[i2] = newVertex(coeffA[linkFirst[i2]], coeffB[linkFirst[i2]], coeffC[linkFirst[i2]]);
		                int P = paramP[i2];
		                int Q = paramQ[i2];
		                int R = paramR[i2];
		                histP[i2] = P;
		                histQ[i2] = Q;
		                histR[i2] = R;
		                int cosP = Engine.cos(Engine.mulFixed(P, DOUBLE_SLOTS));
		                int sinP = Engine.cos(Engine.quarterTurn - Engine.mulFixed(P, DOUBLE_SLOTS));
		                int cosQ = Engine.cos(Engine.mulFixed(Q, DOUBLE_SLOTS));
		                int sinQ = Engine.cos(Engine.quarterTurn - Engine.mulFixed(Q, DOUBLE_SLOTS));
		                int cosR = Engine.cos(Engine.mulFixed(R, DOUBLE_SLOTS));
		                int sinR = Engine.cos(Engine.quarterTurn - Engine.mulFixed(R, DOUBLE_SLOTS));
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
		                moveFlags[13][i2] = true;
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
					if(!moveFlags[3][i]) {
						distanceCodes[i] = newEdge(3, i);
						codeValues[distanceCodes[i]] = code;
						distanceExtras[i] = newVertex(x, y, z);
						moveFlags[3][i] = true;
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
				// listF stores only zeros; the slot used is taken from scratchIndex[0] as it
				// stands after allocRoot.
				edgeLinkList = appendIndex(edgeLinkList, bodySlot[scratchIndex[0]]);
				if((edgeFlags[bodySlot[scratchIndex[0]]] & (1 << 5)) != 0) activeSymbols = append(activeSymbols, bodySlot[scratchIndex[0]]);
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
				linkClusters(entryList[index], listJ);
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
}
