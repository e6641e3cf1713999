import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Geometry {
	
	static boolean			flags[][] = new boolean[][] {
			 				new boolean[10],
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
			 				new boolean[600]	// 14 vertex slots in use
			 			};

	public static final int				maxCoord		= Engine.COORD_LIMIT;
	public static final int				MAX_ITEMS		= Engine.ITEM_LIMIT;
	private static int					minBound 		= -Engine.COORD_LIMIT;
	public static final int				MAX_SLOTS		= Engine.SLOT_LIMIT;

	private static int					HALF_SLOTS 		= Engine.SLOT_LIMIT >> 2;
	public static final int				DOUBLE_SLOTS 	= Engine.SLOT_LIMIT << 1;
	/**
	 * Parallel x, y and z components per vertex slot, sized like flags[14].
	 */
	public static int					coeffA[]		= new int[600];
	public static int					coeffB[]		= new int[600];
	public static int					coeffC[] 		= new int[600];
	/**
	 * Static fields initialise in textual order, so these newVertex calls must stay below flags
	 * and the coefficient arrays.
	 */
	private static int					nodeA 			= newVertex(0, 0, 0);
	private static int					epsilonLow		= newVertex(0, 0, 0);
	private static int					epsilonMid		= newVertex(0, 0, 0);
	public static int[]					codeValues			= new int[200];
	public static int[]					edgeTo				= new int[200];
	static int							edgeFlags[]			= new int[200];
	public static int					edgeCount[]			= new int[200];
	private static int					cellOwner[]			= new int[200];
	private static int					rootId 				= newVertex(0, 0, maxCoord);
	public static int					bodyIndex[]			= new int[10];
	static int[]						groupTenIds			= new int[15];
	static int[]						jointOffset			= new int[15];
	private static int					anchorVertex[]		= new int[10];
	static int							codeLengths[]		= new int[10];
	private static int					idsB[]				= new int[10];
	private static int					fourthVertex[]		= new int[10];
	static int							codeBits[]			= new int[10];
	public static int[]					groupThreeX			= new int[75];
	public static int[]					groupThreeY			= new int[75];
	private static int[]				distanceExtras		= new int[65];
	private static int[]				singleIds			= new int[1];
	private static int[]				bandIndex			= new int[1];
	private static int[]				angleI				= new int[10];
	private static int[]				edgeScaleI			= new int[10];
	private static int[]				heightI				= new int[10];
	private static int[]				offsetI				= new int[10];
	private static int[]				markerSlot			= new int[12];
	private static int[][][]			matrices			= new int[2][3][3];
	private static int					lastIndex;
	static int							currentId;
	private static int					pending[];
	static int							currentSlot;
	private static int 					bitPos;
	static int							cursor;
	private static int[]				pathC;
	static int[]						pathIndices;
	public static boolean				finished;
	private static int					moveList[]			= newList(0, 1);
	private static int 					gainB;
	private static int 					gainC;
	// Archive stuff
	static ByteArrayOutputStream		dataBuffer;
	private static ByteArrayInputStream inBuffer;
	private static byte[]				headerBytes;
	private static byte[]				bodyBytes;
	private static int					bodyLength;
	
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
			setVertex(keepSlot, coeffA[anchor], coeffB[anchor], coeffC[anchor]);
			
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
						rV = resolveContact(edgeCount[candidateId], bIdx, flag, limit);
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
						rV = pickJointPose(singleIds[ edgeCount[candidateId] ], bIdx, limit);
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
						int reach	= Engine.clampValue(Engine.scoreOf(along, offsetI[id]), heightI[id]);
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
							scaledCopy(rV, minBound, rV);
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
					setVertex(excludeSlot, coeffA[anchor], coeffB[anchor], coeffC[anchor]);
					setVertex(anchor, coeffA[keepSlot], coeffB[keepSlot], coeffC[keepSlot]);
					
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
	
					setVertex(anchor, coeffA[excludeSlot], coeffB[excludeSlot], coeffC[excludeSlot]);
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
		int		pointerVersion	= newDifferenceVertex(targetPos, version_1);
		int		positionC		= newVertex( coeffA[version_1], coeffB[version_1], coeffC[version_1] );
		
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
							Engine.clampValue(lastResults, length), epsilonLow), version_1); 
					lastResults += x2;
					
					addVertex(positionC, scaledCopy( pointerVersion, 
							Engine.clampValue(lastResults, length), epsilonLow), targetPos); 
					gainC  += gainStep;
					gainB 	= gainB - gainStep;
					
					if(x2 < 41) 
					{
						lastResults += x2;
						
						addVertex(positionC, scaledCopy( pointerVersion, 
								Engine.clampValue(lastResults, length), epsilonLow), targetPos); 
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
							Engine.clampValue(lastResults, length), epsilonLow), targetPos);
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
	 * in phase 2. readState reads the same order, so Engine.phase must match at write and read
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
		
		if(Engine.phase == 2)
		{
	        out.writeBoolean( (edgeFlags[ entryAt(11, 1) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 2) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 3) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 4) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 5) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 6) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 7) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 8) ] & 0x100) != 0 );
	        out.writeBoolean( (edgeFlags[ entryAt(11, 9) ] & 0x100) != 0 );
		}
	}
	
	/**
	 * Four vertices of three ints each (48 bytes), then one byte; write keeps only the low 8 bits
	 * of the flags.
	 */
	private static final void writeEntry(int bIdx, DataOutputStream stream) throws IOException
	{
		int	nodS;
		stream.writeInt(coeffA[ nodS = jointOffset[bodyIndex[bIdx]] ]);
		stream.writeInt(coeffB[nodS]);
		stream.writeInt(coeffC[nodS]);
		
		stream.writeInt(coeffA[ nodS = codeLengths[bIdx] ]);
		stream.writeInt(coeffB[nodS]);
		stream.writeInt(coeffC[nodS]);
		
		stream.writeInt(coeffA[ nodS = idsB[bIdx] ]);
		stream.writeInt(coeffB[nodS]);
		stream.writeInt(coeffC[nodS]);
		
		stream.writeInt(coeffA[ nodS = fourthVertex[bIdx] ]);
		stream.writeInt(coeffB[nodS]);
		stream.writeInt(coeffC[nodS]);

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
		clearMoves();
		resetLinks();
		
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
				
		if(Engine.phase == 2)
		{			
			int	ids[] = {
				      entryAt(11, 1),
				      entryAt(11, 2),
				      entryAt(11, 3),
				      entryAt(11, 4),
				      entryAt(11, 5),
				      entryAt(11, 6),
				      entryAt(11, 7),
				      entryAt(11, 8),
				      entryAt(11, 9)
			};
			
	        for(int i = 0; i < ids.length; i++)
	        {
	        	// setFlag runs only when the stored bit differs from the current one.
	        	if(din.readBoolean())
	        		{ if((edgeFlags[ids[i]] & 0x100) == 0) setFlag(ids[i], true); } 
	        	else 
	        		{ if((edgeFlags[ids[i]] & 0x100) != 0) setFlag(ids[i], false); }
	        }	
		}
	}

	private static final void readEntry(int slot, DataInputStream in) throws IOException
	{
		int	cI;
		
		coeffA[ cI = jointOffset[bodyIndex[slot]] ] = in.readInt();
		coeffB[cI]							= in.readInt();
		coeffC[cI] 						= in.readInt();

		coeffA[ cI = codeLengths[slot]] 			= in.readInt();
		coeffB[cI]							= in.readInt();
		coeffC[cI] 						= in.readInt();

		coeffA[ cI = idsB[slot] ] 				= in.readInt();
		coeffB[cI]							= in.readInt();
		coeffC[cI] 						= in.readInt();

		coeffA[ cI = fourthVertex[slot]] 			= in.readInt();
		coeffB[cI] 						= in.readInt();
		coeffC[cI] 						= in.readInt();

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
			int 	x		= ((coeffA[vIdA] &	0xFFFF0) >> 4);
			int 	y		= ((coeffB[vIdA] & 	0xFFFF0) >> 4);
			int 	z		= ((coeffC[vIdA] & 	0xFFFF0) >> 4);
			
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
	
		      int	packed = ((coeffA[vId_1 ] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 3)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 4)] = (byte)packed;
		      
		      packed = ((coeffB[vId_1] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 5)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 6)] = (byte)packed;
		      
		      packed = ((coeffC[vId_1] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 7)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 8)] = (byte)packed;
		      
		      packed = ((coeffA[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 9)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 10)] = (byte)packed;
		      
		      packed = ((coeffB[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 11)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 12)] = (byte)packed;
		      
		      packed = ((coeffC[vId_2] & 0xFFFF0) >> 4);
		      bodyBytes[(bodyLength + 13)] = (byte)(packed >> 8);
		      bodyBytes[(bodyLength + 14)] = (byte)packed;
	
		      // 15 bytes per recorded move
		      bodyLength += 15;
		      // bodyBytes[0] counts the moves in the current block.
		      bodyBytes[0]++;
		    }
		
		Engine.applyMove(moveId, vId_1, vId_2);
	}
}
