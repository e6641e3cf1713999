import java.io.ByteArrayOutputStream;

// Body stepping over the shared vector tables: contact search and response, the queues
// of active and finished bodies, and the recording of moves.
// Vectors are handles into coeffA/coeffB/coeffC; flags[14] marks the handles in use.
public final class Geometry
{
	//
	// fields
	//
	static boolean [][] flags = {new boolean[10],new boolean[45],new boolean[75],new boolean[65],new boolean[10],new boolean[20],new boolean[1],new boolean[1],new boolean[10],new boolean[15],new boolean[10],new boolean[12],new boolean[200],new boolean[2],new boolean[600]};
	/**
	 * maxCoord is one in fixed point, so maxCoord minus a coefficient gives the fraction kept.
	 */
	public static final int maxCoord = Engine.FIXED_ONE;
	public static final int MAX_ITEMS = Engine.MAX_ITEMS;

	private static int minBound = -Engine.FIXED_ONE;
	public static final int MAX_SLOTS = Engine.MAX_SLOTS;
	private static int HALF_SLOTS = Engine.MAX_SLOTS >> 2;
	public static final int DOUBLE_SLOTS = Engine.MAX_SLOTS << 1;

	public static int [] coeffA = new int[600];
	public static int [] coeffB = new int[600];
	public static int [] coeffC = new int[600];
	/**
	 * Field initialisers run in textual order, so these newVertex calls come after coeffA, coeffB
	 * and coeffC are created.
	 */
	private static int nodeA = newVertex(0, 0, 0);
	private static int epsilonLow = newVertex(0, 0, 0);
	private static int epsilonMid = newVertex(0, 0, 0);
	private static int epsilonHigh = newVertex(0, 0, 0);
	private static int originV = newVertex(0, 0, 0);
	public static int [] codeValues = new int[200];
	public static int [] edgeTo = new int[200];
	static int [] edgeFlags = new int[200];
	public static int [] edgeCount = new int[200];
	private static int [] cellOwner = new int[200];
	private static int rootId = newVertex(0, 0, maxCoord);
	public static int [] bodyIndex = new int[10];
	private static int [] anchorVertex = new int[10];
	static int [] codeLengths = new int[10];
	private static int [] gainB = new int[10];
	private static int [] fourthVertex = new int[10];
	private static int [] edgeIndex = new int[45];
	private static int [] edgeLengthA = new int[45];
	private static int [] edgeP1 = new int[45];
	private static int [] edgeLengthB = new int[45];
	private static int [] edgeAngleA = new int[45];
	private static int [] groupTwoIds = new int[75];
	public static int [] groupThreeX = new int[75];
	public static int [] groupThreeY = new int[75];
	private static int [] distanceCodes = new int[65];
	private static int [] bodySlot = new int[10];
	public static int [] distanceBases = new int[20];
	private static int [] bodySlotB = new int[1];
	private static int [] bandIndex = new int[1];
	private static int [] groupNineIds = new int[10];
	static int [] groupTenIds = new int[15];
	static int [] jointOffset = new int[15];
	public static int [] jointRadius = new int[15];
	public static int [] clusterIndex = new int[10];
	private static int [] markerSlot = new int[12];
	private static int bitCount;
	static int currentId;
	private static int stateB;
	private static int [][]outputRows;
	private static int [][]outputBlocks;
	private static int [] sortedSymbols;
	private static int [] pending;
	static int currentSlot;
	private static int bitPos;
	private static int cachedValue;
	static int clipCount;
	static int computeWeight;
	private static int [] listO;
	private static int [] pathC;
	static int [] pathIndices;
	public static boolean finished;
	private static int gainBStatic;
	private static int gainC;
	private static int lastIndex;
	private static int firstMatch;
	static ByteArrayOutputStream dataBuffer;
	private static byte [] bodyBytes;
	private static int bodyLength;
	// Five coefficients for each pair of surface kinds, indexed kind*30 + surface*5.
	private static int [] costTable =
	{
		( 1 << 12 ) * 2,
		0xCCC,
		0x28,
		0,
		0xCC,
		( 1 << 12 ),
		( 1 << 11 ),
		0xCC,
		0,
		0x333,
		( 1 << 12 ),
		( 1 << 12 ),
		0,
		( 1 << 12 ),
		0,
		( 1 << 12 ),
		( 1 << 12 ),
		0x199,
		0,
		( 1 << 12 ),
		( 1 << 12 ),
		0xF33,
		0,
		0,
		0xCC,
		0x1333,
		0x999,
		0x7A,
		0,
		0x147
	};
	//
	// methods
	//

	// Casts a ray from the current body away from stateB and stores the nearest hit on a
	// flagged face in the given vector; returns that vector, or MIN_VALUE on no hit.
	public static final int findBest( int node
	)
	{
		int bodyPos = jointOffset[bodyIndex[currentSlot]];
		int nD = normalize(differenceVertex(bodyPos, stateB, originV), originV);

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
					int tVal = Engine.fixedDiv(q, r);
					int u = addVertex(bodyPos, scaledCopy(nD, tVal, epsilonLow), epsilonHigh);

					// Only hits ahead of the body and nearer than the best so far count. t starts
					// far out and only shrinks, so the nearest hit on a flagged face wins.
					if ( ( tVal > 0 ) && ( tVal < t ) )
					{
						int cD = differenceVertex(u, edgeP1[nI], epsilonLow);

						int sideA = differenceVertex(edgeLengthA[nI], edgeP1[nI], epsilonMid);
						int lenA = vertexLength(sideA);
						int eAX = dotProduct(cD, divideVertex(sideA, lenA, epsilonMid));

						int c6 = jointRadius[bodyIndex[currentSlot]];

						boolean inside;
						// The face bounds are widened by the body radius c6 on each side, so a
						// body touching past an edge still counts as inside.
						if ( eAX > -c6 && eAX <= lenA + c6 )
						{
							int sideB = differenceVertex(edgeLengthB[nI], edgeP1[nI], epsilonMid);
							int lenB = vertexLength(sideB);
							int eBX = dotProduct(cD, divideVertex(sideB, lenB, epsilonMid));
							inside = eBX > -c6 && eBX <= lenB + c6;
						}
						else
						{
							inside = false;
						}

						if ( inside )
						{
							t = tVal;
							setVertex(node, coeffA[u], coeffB[u], coeffC[u]);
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
		int step = Engine.fixedMul(bitPos, 8232);
		int reach = Engine.fixedMul(step, count);

		// reach grows with the number of finished bodies, so each new target lies one step further
		// from nG towards gn than the previous one.
		int target = addVertex(nG, scaledCopy(normalize(differenceVertex(gn, nG, epsilonLow), epsilonLow), reach, epsilonLow), epsilonLow);
		int found = locateBody(target, nodeA, rootId, nodeA, bitPos, 0);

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
			setVertex(bodyPos, coeffA[nG], coeffB[nG], coeffC[nG]);
			setVertex(anchorVertex[currentSlot], coeffA[nG], coeffB[nG], coeffC[nG]);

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
			int t = computeWeightOf(jointOffset[bodyIndex[cNodeID]]);

			return Engine.fixedDiv(t, cachedValue);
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
				max = bodySlotB.length;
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
					cIndex = bodySlot[bodySlotB[i]];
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
						k = bodySlotB.length;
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
								bodySlotB [ i ]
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
				int tu = gainB[n];
				int te = fourthVertex[n];
				int c6 = jointRadius[bodyIndex[n]];
				int gt = groupTenIds[bodyIndex[n]];
				int et = edgeFlags[gt] & 7;

				// Start position and anchor are copied before integrating, so both hold the
				// position from the start of the step.
				setVertex(startPos, coeffA[o], coeffB[o], coeffC[o]);
				setVertex(anchorVertex[n], coeffA[o], coeffB[o], coeffC[o]);

				// Integrate velocity, then position.
				addVertex(l, scaledCopy(addVertex(bitCount, currentId, epsilonLow), fl, epsilonLow), l);
				addVertex(o, scaledCopy(l, fl, epsilonLow), o);

				gainBStatic = fl;

				firstMatch = Integer.MIN_VALUE;
				boolean alt = false;
				boolean fUp = true;
				int last = Integer.MIN_VALUE;
				boolean cont;

				do
				{
					if ( pickJointPose(n, bs, alt, normal) != Integer.MIN_VALUE )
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
							reportContact(n, markerSlot[cellOwner[lastIndex]], epsilonLow, contactPoint);
						}
						else
						{
							reportContact(n, lastIndex, epsilonLow, contactPoint);
						}

						int speed = vertexLength(l);
						differenceVertex(l, scaledCopy(normal, r, epsilonLow), tangential);

						int tangentLen;
						if ( (tangentLen = vertexLength(tangential)) != 0 )
						{
							divideVertex(tangential, tangentLen, tangentDir);
							int bounce = maxCoord - costTable[row + 3];
							// The normal speed is reflected and cut by the bounce factor. The
							// tangential speed is then chosen so the overall speed stays as
							// before: in whole units, speed 5 with reflected r of 3 gives slide 4.
							r = -Engine.fixedMul(r, bounce);
							int speedSq = Engine.fixedMul(speed, speed);
							int rest;
							int slide;
							// If the reflected normal speed is not below the old speed, slide
							// becomes zero instead of the root of a negative value.
							if ( (rest = speedSq - Engine.fixedMul(r, r)) > 0 )
							{
								slide = Engine.fixedSqrt(rest);
							}
							else
							{
								slide = 0;
							}
							scaledCopy(tangentDir, slide, tangential);
						}
						else
						{
							setVertex(tangential, coeffA[nodeA], coeffB[nodeA], coeffC[nodeA]);
						}

						int depth;
						// A normal speed below the row threshold is a graze and leaves no normal
						// rebound. Anything above it is an impact.
						if ( (depth = r - costTable[row]) < 0 )
						{
							depth = 0;
							if ( cellOwner[lastIndex] != Integer.MIN_VALUE )
							{
								reportGraze(n, markerSlot[cellOwner[lastIndex]]);
							}
							else
							{
								reportGraze(n, lastIndex);
							}
						}
						else if ( cellOwner[lastIndex] != Integer.MIN_VALUE )
						{
							reportImpact(n, markerSlot[cellOwner[lastIndex]]);
						}
						else
						{
							reportImpact(n, lastIndex);
						}

						int keep = maxCoord - costTable[row + 1];
						scaledCopy(normal, Engine.fixedMul(depth, keep), normalPart);

						int spin;
						if ( (spin = vertexLength(te)) > 0 )
						{
							// minBound is minus one in fixed point, so damp points against the
							// spin axis.
							int damp = scaledCopy(normalize(te, epsilonLow), minBound, epsilonLow);
							// In contact, spin decays with gainC. In free flight, below, it decays
							// with gainBStatic, the step length.
							accumulate(tu, damp, Engine.fixedMul(spin, gainC), tu);
							updateAngle(n);
						}

						int grip = costTable[row + 4];
						scaledCopy(tangential, grip, friction);
						crossProduct(normal, te, spinPart);

						int spinLen;
						if ( (spinLen = vertexLength(spinPart)) > 0 )
						{
							int roll = Engine.fixedMul(Engine.fixedMul(c6, grip), spin);
							scaledCopy(spinPart, Engine.fixedDiv(roll, spinLen), spinPart);
						}

						// Spin is damped by grip only while the body spins.
						int spinKeep = spin > 0 ? maxCoord - Engine.fixedMul(2925, grip) : maxCoord;
						int torque = scaledCopy(crossProduct(friction, normal, epsilonLow), Engine.fixedDiv(2925, c6), epsilonLow);
						addVertex(scaledCopy(te, spinKeep, epsilonMid), torque, te);
						addVertex(differenceVertex(tangential, scaledCopy(friction, 1170, epsilonLow), epsilonLow), scaledCopy(spinPart, 1170, epsilonMid), tangential);
						scaledCopy(tangential, maxCoord - costTable[row + 2], tangential);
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
						addVertex(gm, scaledCopy(l, gainBStatic, epsilonLow), o);
						fUp = false;

						if ( dataBuffer != null && n == currentSlot )
						{
							recordVertex(gm, gainC);
						}
					}
					else
					{
						int spin;
						if ( (spin = vertexLength(te)) > 0 )
						{
							int damp = scaledCopy(normalize(te, epsilonLow), minBound, epsilonLow);
							accumulate(tu, damp, Engine.fixedMul(spin, gainBStatic), tu);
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
					recordVertex(o, gainBStatic);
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
}
