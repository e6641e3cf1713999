import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Shared lookup tables and state, the fixed-point vector helpers, the line drawing routines
// and the list and flag helpers.
public final class Scene
{ private static int[] offsetTable;
    static boolean[][] flags;
    public static final int maxCoord;
    public static final int MAX_ITEMS;
    private static int minBound;
    public static final int MAX_SLOTS;
    private static int baseAngle;
    private static int HALF_SLOTS;
    public static final int DOUBLE_SLOTS;
    public static int[] coeffA;
    public static int[] coeffB;
    public static int[] coeffC;
    private static int nodeA;
    private static int epsilonLow;
    private static int epsilonMid;
    private static int epsilonHigh;
    private static int originV;
    public static int[] codeValues;
    public static int[] edgeTo;
    public static int[] edgeCount;
    private static int[] cellOwner;
    private static int rootId;
    public static int[] bodyIndex;
    private static int[] anchorVertex;
    static int[] codeLengths;
    private static int[] idsB;
    private static int[] fourthVertex;
    static int[] codeBits;
    private static int[] edgeIndex;
    private static int[] edgeLengthA;
    private static int[] edgeP1;
    private static int[] edgeLengthB;
    private static int[] edgeP3;
    private static int[] edgeAngleA;
    private static int[][] edgeLinks;
    private static int[] groupTwoIds;
    public static int[] groupThreeX;
    public static int[] groupThreeY;
    private static int[] distanceCodes;
    private static int[] distanceExtras;
    private static int[] bodySlot;
    private static int[] bodyA;
    private static int[] bodyB;
    private static int[] bodyLimit;
    private static int[] bodyDist;
    public static int[] distanceBases;
    public static int[] limbA;
    public static int[] heightE;
    public static int[] limbLength;
    private static int[] edgeSpan;
    private static int[] radiusF;
    private static int[] armStart;
    private static int[] armEnd;
    private static int[] minF;
    private static int[] minG;
    private static int[] maxG;
    private static int[] bandIndex;
    private static int[] radiusH;
    private static int[] bandWidth;
    private static int[] bandHeight;
    private static int[] angleH;
    private static int[] minH;
    private static int[] maxH;
    private static int[] groupNineIds;
    private static int[] partA;
    private static int[] angleI;
    private static int[] partC;
    private static int[] partD;
    private static int[] partE;
    private static int[] edgeScaleI;
    private static int[] heightI;
    private static int[] offsetI;
    private static int[] limitHighI;
    private static int[] limitLowI;
    static int[] groupTenIds;
    static int[] jointOffset;
    public static int[] jointRadius;
    public static int[] clusterIndex;
    private static int[] clusterCursor;
    private static int[] markerSlot;
    private static int[] prevA;
    static int[] linkFirst;
    private static int[] paramP;
    private static int[] paramQ;
    private static int[] paramR;
    static int[] linkSecond;
    private static int[] histP;
    private static int[] histQ;
    private static int[] histR;
    static int[] frameTable;
    private static int[][][] coefMatrix;
    private static int bitCount;
    static int currentId;
    private static int stateB;
    private static int stateC;
    private static int[] sequenceA;
    static int frameCursor;
    static int[][] edgeTable;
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
    private static int lastPoint;
    static int clipCount;
    private static int startSample;
    private static int endSample;
    static int weightCursor;
    static int cursor;
    private static int[] listO;
    private static int[] listP;
    private static int[] pathC;
    static int[] pathIndices;
    public static boolean finished;
    private static int[] moveList;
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
    private static int curX;
    private static int curSlot;
    private static int prevValue;
    private static int curValue;
    private static int[] sineTable;

    static
    {
        offsetTable = new int[] {-76, 304, 868, 6433};
        // Rows 12 and 14 are the in-use marks for the 200-entry edge arrays and the 600-entry
        // vertex arrays. Vertex slots are only handed out while a row-14 entry is false.
        flags = new boolean[][] {new boolean[10], new boolean[45], new boolean[75], new boolean[65], new boolean[10], new boolean[20], new boolean[1], new boolean[1], new boolean[10], new boolean[15], new boolean[10], new boolean[12], new boolean[200], new boolean[2], new boolean[600]};
        maxCoord = Engine.unit;
        MAX_ITEMS = Engine.halfUnit;
        minBound = -Engine.unit;
        MAX_SLOTS = Engine.fullTurn;
        // Half, a quarter and twice a full turn respectively.
        baseAngle = Engine.fullTurn >> 1;
        HALF_SLOTS = Engine.fullTurn >> 2;
        DOUBLE_SLOTS = Engine.fullTurn << 1;
        // The coordinate arrays and the flags table must exist before the first newVertex call
        // below. Moving these allocations after it fails at class initialisation.
        coeffA = new int[600];
        coeffB = new int[600];
        coeffC = new int[600];
        nodeA = newVertex(0, 0, 0);
        epsilonLow = newVertex(0, 0, 0);
        epsilonMid = newVertex(0, 0, 0);
        epsilonHigh = newVertex(0, 0, 0);
        originV = newVertex(0, 0, 0);
        codeValues = new int[200];
        edgeTo = new int[200];
        edgeFlags = new int[200];
        edgeCount = new int[200];
        cellOwner = new int[200];
        // Reading a static field through a null-typed expression never dereferences it, so this
        // yields maxCoord without a NullPointerException. maxCoord is assigned earlier in this
        // block, so the value is already set here.
        rootId = newVertex(0, 0, ((Scene) null).maxCoord);
        bodyIndex = new int[10];
        anchorVertex = new int[10];
        codeLengths = new int[10];
        idsB = new int[10];
        fourthVertex = new int[10];
        codeBits = new int[10];
        edgeIndex = new int[45];
        edgeLengthA = new int[45];
        edgeP1 = new int[45];
        edgeLengthB = new int[45];
        edgeP3 = new int[45];
        edgeAngleA = new int[45];
        edgeLinks = new int[45][];
        groupTwoIds = new int[75];
        groupThreeX = new int[75];
        groupThreeY = new int[75];
        distanceCodes = new int[65];
        distanceExtras = new int[65];
        bodySlot = new int[10];
        bodyA = new int[10];
        bodyB = new int[10];
        bodyLimit = new int[10];
        bodyDist = new int[10];
        distanceBases = new int[20];
        limbA = new int[20];
        heightE = new int[20];
        limbLength = new int[20];
        edgeSpan = new int[1];
        radiusF = new int[1];
        armStart = new int[1];
        armEnd = new int[1];
        minF = new int[1];
        minG = new int[1];
        maxG = new int[1];
        bandIndex = new int[1];
        radiusH = new int[1];
        bandWidth = new int[1];
        bandHeight = new int[1];
        angleH = new int[1];
        minH = new int[1];
        maxH = new int[1];
        groupNineIds = new int[10];
        partA = new int[10];
        angleI = new int[10];
        partC = new int[10];
        partD = new int[10];
        partE = new int[10];
        edgeScaleI = new int[10];
        heightI = new int[10];
        offsetI = new int[10];
        limitHighI = new int[10];
        limitLowI = new int[10];
        groupTenIds = new int[15];
        jointOffset = new int[15];
        jointRadius = new int[15];
        clusterIndex = new int[10];
        clusterCursor = new int[10];
        markerSlot = new int[12];
        prevA = new int[2];
        linkFirst = new int[2];
        paramP = new int[2];
        paramQ = new int[2];
        paramR = new int[2];
        linkSecond = new int[2];
        histP = new int[2];
        histQ = new int[2];
        histR = new int[2];
        frameTable = new int[2];
        coefMatrix = new int[2][3][3];
        // An empty list: only the two header slots.
        moveList = newList(0, 1);
        curX = newVertex(0, 0, 0);
        curSlot = newVertex(0, 0, 0);
        prevValue = newVertex(0, 0, 0);
        curValue = newVertex(0, 0, 0);
        sineTable = new int[] {8192, 3276, 40, 0, 204, 4096, 2048, 204, 0, 819, 4096, 4096, 0, 4096, 0, 4096, 4096, 409, 0, 4096, 4096, 3891, 0, 0, 204, 4915, 2457, 122, 0, 327};
    }

    /**
     * The static block above assigns this field before its declaration, which Java allows. Giving
     * this declaration an initializer would run after the block and overwrite the 200-entry array.
     */
    static int[] edgeFlags;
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
        int root = Engine.sqrtFixed(maxCoord - value);
        // offsetTable holds the four coefficients, highest order first, evaluated by Horner's
        // rule.
        int poly = Engine.multiply(offsetTable[0], value) + offsetTable[1];
        poly = Engine.multiply(poly, value) - offsetTable[2];
        poly = Engine.multiply(poly, value) + offsetTable[3];
        int result = baseAngle - Engine.multiply(root, poly);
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
        projectVertex(from, start);
        projectVertex(to, end);
        // When only one end has a negative depth, that end is moved along the segment.
        if(coeffC[start] >= 0 || coeffC[end] >= 0)
        { if(coeffC[start] < 0)
            { int diff = differenceVertex(end, start, delta);
                addVertex(end, scaledCopy(diff, Engine.mulRound(coeffC[end], coeffC[end] - coeffC[start]), delta), start); }
            else if(coeffC[end] < 0)
            { int diff = differenceVertex(start, end, delta);
                addVertex(start, scaledCopy(diff, Engine.mulRound(coeffC[start], coeffC[start] - coeffC[end]), delta), end); }
        }
        // The right shift by 12 drops the fraction bits: a coordinate of 40960 lands on pixel 10.
        graphics.drawLine(coeffA[start] >> 12, coeffB[start] >> 12, coeffA[end] >> 12, coeffB[end] >> 12);
        // Releases the temporaries taken at the start so the vertex pool does not fill across
        // calls.
        if(end != Integer.MIN_VALUE) { flags[14][end] = false; }
        if(start != Integer.MIN_VALUE) { flags[14][start] = false; }
        if(delta != Integer.MIN_VALUE) { flags[14][delta] = false; }
    }
    private static void draw(Graphics graphics, int center, int axis, int radius, int startAngle, int endAngle, int reserved)
    { int offset = newVertex(maxCoord, 0, 0);
        int previous = newVertex(0, 0, 0);
        int current = newVertex(0, 0, 0);
        // Radius vector perpendicular to the axis.
        scaledCopy(scaleVertex(differenceVertex(offset,
                scaledCopy(axis, dotProduct(offset, axis), epsilonLow), epsilonLow), epsilonLow),
            radius, offset);
        addVertex(center, offset, previous);
        int sweep;
        // A negative sweep is wrapped by adding MAX_SLOTS << 1 before it is split into 8 equal
        // rotations.
        if((sweep = endAngle - startAngle) < 0) { sweep += MAX_SLOTS << 1; }
        int step = 8;
        step = -Engine.mulRound(sweep, step << 12);
        for(int segment = 0; segment < 8; ++segment)
        {
            blendVertex(offset, axis, step, offset);
            addVertex(center, offset, current);
            drawLine(graphics, previous, current);
            // Copies the new point into previous so that the next segment starts where this one
            // ended.
            setVertex(previous, coeffA[current], coeffB[current], coeffC[current]);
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
        coeffA[slot] = x;
        coeffB[slot] = y;
        coeffC[slot] = z;
        return slot; }

    public static final int vertexLength(int vertex)
    { int x = coeffA[vertex];
        int y = coeffB[vertex];
        int z = coeffC[vertex];
        return Engine.sqrtFixed(Engine.multiply(x, x) + Engine.multiply(y, y) + Engine.multiply(z, z));
    }

    public static final int scaleVertex(int source, int target)
    { int length = vertexLength(source);
        return setVertex(target,
            Engine.mulRound(coeffA[source], length),
            Engine.mulRound(coeffB[source], length),
            Engine.mulRound(coeffC[source], length));
    }
    //Adds Vertexes
    public static final int addVertex(int first, int second, int target)
    { return setVertex(target, coeffA[first] + coeffA[second],
            coeffB[first] + coeffB[second], coeffC[first] + coeffC[second]);
    }
    /**
     * Allocates a new pool slot, which the caller has to release.
     */
    private static int subtractVertex(int first, int second)
    { return newVertex(coeffA[first] - coeffA[second], coeffB[first] - coeffB[second], coeffC[first] - coeffC[second]); }

    public static final int differenceVertex(int first, int second, int target)
    { return setVertex(target, coeffA[first] - coeffA[second], coeffB[first] - coeffB[second], coeffC[first] - coeffC[second]); }

    public static final int scaledCopy(int source, int factor, int target)
    { return setVertex(target,
            Engine.multiply(coeffA[source], factor),
            Engine.multiply(coeffB[source], factor),
            Engine.multiply(coeffC[source], factor));
    }
    private static int productCopy(int source, int factor, int target)
    { return setVertex(target,
            Engine.mulRound(coeffA[source], factor),
            Engine.mulRound(coeffB[source], factor),
            Engine.mulRound(coeffC[source], factor));
    }

    public static final int dotProduct(int first, int second)
    { return Engine.multiply(coeffA[first], coeffA[second]) + Engine.multiply(coeffB[first], coeffB[second]) + Engine.multiply(coeffC[first], coeffC[second]); }

    /**
     * Allocates a new pool slot, which the caller has to release.
     */
    private static int crossProduct(int first, int second)
    { return newVertex(Engine.multiply(coeffB[first], coeffC[second])
            - Engine.multiply(coeffC[first], coeffB[second]), Engine.multiply(coeffC[first], coeffA[second]) - Engine.multiply(coeffA[first], coeffC[second]), Engine.multiply(coeffA[first], coeffB[second]) - Engine.multiply(coeffB[first], coeffA[second])); }
    //Cross product of two vertexes, stored into the target vertex
    public static final int crossVertexOf(int first, int second, int target)
    { return setVertex(target, Engine.multiply(coeffB[first], coeffC[second])
            - Engine.multiply(coeffC[first], coeffB[second]), Engine.multiply(coeffC[first], coeffA[second]) - Engine.multiply(coeffA[first], coeffC[second]), Engine.multiply(coeffA[first], coeffB[second]) - Engine.multiply(coeffB[first], coeffA[second])); }

    // Rotates a vertex around a unit axis by the given angle (Rodrigues' rotation formula).
    private static int blendVertex(int point, int axis, int angle, int target)
    { int turn = Engine.mulRound(angle, DOUBLE_SLOTS);
        // The sine is taken as the cosine of a quarter turn minus the angle.
        int sin = Engine.cosine(Engine.quarterTurn - turn);
        int cos = Engine.cosine(Engine.mulRound(angle, DOUBLE_SLOTS));
        int rest = maxCoord - cos;
        int ax = coeffA[axis];
        int ay = coeffB[axis];
        int az = coeffC[axis];
        int px = coeffA[point];
        int py = coeffB[point];
        int pz = coeffC[point];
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
