import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Geometry {

    static boolean[][] flags = {new boolean[10],
                                 new boolean[45],
                                 new boolean[75],
                                 new boolean[65],
                                 new boolean[10],
                                 new boolean[20],
                                 new boolean[1],
                                 new boolean[1],
                                 new boolean[10],
                                 new boolean[15],
                                 new boolean[10],
                                 new boolean[12],
                                 new boolean[200],
                                 new boolean[2],
                                 new boolean[600]};
    /**
     * Engine's limits are read once, when this class initializes.
     */
    public static final int MAX_ITEMS = Engine.maxItems;
    public static final int MAX_SLOTS = Engine.maxSlots;
    /**
     * Despite the name this is a quarter: >> 2 divides by 4, e.g. 40 gives 10.
     */
    private static int HALF_SLOTS = Engine.maxSlots >> 2;

    public static final int DOUBLE_SLOTS = Engine.maxSlots << 1;

    
    public static int[] coeffA = new int[600];
   
    public static int[] coeffB = new int[600];
    
    public static int[] coeffC = new int[600];

    /**
     * Static initializers run in text order, so flags and the coeff arrays already exist when this
     * newVertex call runs.
     */
    private static int epsilonLow = newVertex(0, 0, 0);
    public static int[] codeValues = new int[200];
    
    public static int[] edgeTo = new int[200];
    
    static int[] edgeFlags = new int[200];
    
    public static int[] edgeCount = new int[200];
    
    public static int[] bodyIndex = new int[10];
    
    static int[] codeLengths = new int[10];
    static int[] codeBits = new int[10];
    private static int[] edgeIndex = new int[45];
    
    private static int[] groupTwoIds = new int[75];
    
    public static int[] groupThreeX = new int[75];
    
    public static int[] groupThreeY = new int[75];
    
    private static int[] bodySlot = new int[10];
    
    public static int[] distanceBases = new int[20];
    
    private static int[] bodyIndexMap = new int[1];
    
    private static int[] armStart = new int[1];
   
    private static int[] bandIndex = new int[1];
   
    private static int[] groupNineIds = new int[10];
    
    static int[] groupTenIds = new int[15];
   
    static int[] jointOffset = new int[15];
    
    public static int[] clusterIndex = new int[10];
    
    static int currentId;
    
    private static int[] entryList;
    
    private static int[] listB;
    
    private static int[] leftList;
    
    private static int[] listE;
    
    private static int[] listF;
    
    private static int[] flagList;
    
    private static int[] listH;
   
    private static int[] listI;
   
    private static int[] listJ;
    
    static int currentSlot;
   
    private static int[] listO;
    
    private static int[] listP;
    
    static int[] pathIndices;
    
    public static boolean finished;
    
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
            setVertex(x, coeffA[slot], coeffB[slot], coeffC[slot]);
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
            coeffA[t] = v30;
            coeffB[t] = v32;
            coeffC[t] = v34;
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
                        int pair = pairIndex(header[0], header[1]);

                        Engine.applyEdge(pair);
                        break;
                    }
                    case 4:
                    {
                        inBuffer.read(header, 0, 2);
                        int pair = pairIndex(header[0], header[1]);
                        Engine.activateItem(edgeCount[pair]);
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

                        int pair = pairIndex(a, b);
                        Engine.setEdge(pair, newVertexA, newVertexB);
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
                        int pair = pairIndex(header[0], header[1]);

                        Engine.updateEdge(pair);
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
                addVertex(v21, scaledCopy(v11, Engine.fixedDiv(v22, v23), epsilonLow), jointOffset[bodyIndex[currentSlot]]);
                int[] v13 = codeBits;
                int g31 = currentSlot;
                int i6 = prevValue;
                int i8 = pendingTicks;
                int i10 = nextValue;
                int i11 = i8;
                int v14 = i6 + Engine.fixedMul(v12, Engine.fixedDiv(i8, i10));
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
            setVertex(g3, coeffA[g5], coeffB[g5], coeffC[g5]);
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
        return setVertex(v, coeffA[v3], coeffB[v3], coeffC[v3]);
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
            setVertex(v16, coeffA[g5], coeffB[g5], coeffC[g5]);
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
            int v2 = pairIndex(11, i);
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
            int v3 = pairIndex(11, i);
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
            // bodyIndexMap has length 1, so every listF entry must be 0.
            int[] v56 = bodyIndexMap;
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
}
