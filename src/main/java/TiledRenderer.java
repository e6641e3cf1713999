import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile Map Renderer
 */
public final class TiledRenderer extends TileMap
{
	public static int[] xCoords;
	public static int[] yCoords;
	static Image pendingImage;
	private static int pendingTransform;
	private static int pendingSrcY;
	private static int pendingRun;
	private static int pendingWidth;
	private static int pendingDstY;
	private static int pendingDstX;
	private static boolean regionPending = false;
	static int[] buffer;

	/**
	 * Pieces whose image is not loaded are skipped, and each piece's queued rows are drawn before
	 * the next piece starts.
	 */
	public final void renderTiles( int[] yCoords, int[] xCoords, Graphics g, int frame, int origP1, int origP2, int flipMode )
	{
		int tileCount = getPieceCount( frame );
		for ( int t = 0; t < tileCount; t++ )
		{
			int lastPixelY = -1;
			Image sHandle = getImage( getPieceImageIndex( frame, t ), getPieceImageVariant( frame, t ) );
			if ( sHandle != null )
			{
				int tileTransform = getPieceTransform( frame, t ) & 7;
				int tx = origP1 + getPieceX( frame, t );
				int ty = origP2 + getPieceY( frame, t );
				int tWidth = getPieceWidth( frame, t );
				int tHeight = getPieceHeight( frame, t );
				// Flip bit 1 mirrors horizontally around origP1, bit 2 vertically around origP2,
				// and bit 4 swaps the axes along with width and height.
				if ( ( flipMode & 1 ) > 0 )
				{
					tileTransform = TileMap.hFlipTransforms[ tileTransform ];
					// The mirror keeps the piece's span in place: with origP1 20, tx 25 and width
					// 10, the new tx is 5, covering 5 to 15.
					tx = ( origP1 << 1 ) - tx - tWidth;
				}
				if ( ( flipMode & 2 ) > 0 )
				{
					tileTransform = TileMap.vFlipTransforms[ tileTransform ];
					ty = ( origP2 << 1 ) - ty - tHeight;
				}
				if ( ( flipMode & 4 ) > 0 )
				{
					tileTransform = TileMap.hFlipTransforms[ tileTransform ];
					int swap = tx;
					tx = ty;
					ty = swap;
					swap = tHeight;
					tHeight = tWidth;
					tWidth = swap;
				}
				int tileBottomPixel = ty + tHeight;
				// Consecutive entries form edges, so at least two entries are needed for anything
				// to be drawn.
				int yCoordsLength = yCoords.length - 1;
				for ( int t2 = 0; t2 < yCoordsLength; t2++ )
				{
					int yCoords_1 = yCoords[ t2 ];
					int yCoords_2 = yCoords[ t2 + 1 ];
					int xCoords_1 = xCoords[ t2 ];
					int xCoords_2 = xCoords[ t2 + 1 ];
					int yFixed_1 = Geometry.vertexY[ yCoords_1 ];
					int yFixed_2 = Geometry.vertexY[ yCoords_2 ];
					// Values in Geometry.vertexX/vertexY are fixed point with 12 fraction bits; edges entirely
					// above or below the piece are skipped.
					if ( tileBottomPixel > yFixed_1 >> 12 && ty < yFixed_2 >> 12 )
					{
						int iLeftDx = Geometry.vertexX[ xCoords_1 ] - Geometry.vertexX[ yCoords_1 ];
						int iRightDx = Geometry.vertexX[ xCoords_2 ] - Geometry.vertexX[ yCoords_2 ];
						int iLeftDy = Geometry.vertexY[ yCoords_2 ] - Geometry.vertexY[ yCoords_1 ];
						int iRightDy = Geometry.vertexY[ xCoords_2 ] - Geometry.vertexY[ xCoords_1 ];
						int edgeStep = Engine.divide( iLeftDy, iRightDy );
						int xLeftDy = iRightDx - iLeftDx;
						int yRightDy = Geometry.vertexY[ xCoords_2 ] - Geometry.vertexY[ xCoords_1 ];
						int tempYCounter = Geometry.vertexY[ xCoords_1 ];
						int iXLeftCounter = Geometry.vertexY[ yCoords_1 ];
						while ( tempYCounter < Geometry.vertexY[ xCoords_2 ] )
						{
							int iXLeftInt = iXLeftCounter >> 12;
							if ( iXLeftInt >= tileBottomPixel )
							{
								break;
							}
							int iWidthInt = iXLeftCounter >> 12;
							if ( iWidthInt >= ty )
							{
								int iDeltaYInverse = tempYCounter - Geometry.vertexY[ xCoords_1 ];
								int iWidthFixed = Engine.multiply( xLeftDy, iDeltaYInverse );
								int tempX = ( iLeftDx + Engine.divide( iWidthFixed, yRightDy ) ) >> 12;
								int snapY = tempYCounter >> 12;
								// Only one row is queued per screen row, even across edges,
								// because lastPixelY is kept for the whole piece.
								if ( snapY != lastPixelY )
								{
									lastPixelY = snapY;
									
									int iTransform = TileMap.drawTransforms[ tileTransform ];
									
									flushRegion( g, sHandle, ( iXLeftCounter >> 12 ) - ty, tWidth, iTransform, tx + tempX, snapY );
								}
							}
							tempYCounter += Geometry.ONE;
							iXLeftCounter += edgeStep;
						}
					}
				}
				// The last queued run must be drawn here, or it would be drawn later with the next
				// piece's image still pending.
				if ( regionPending )
				{
					g.drawRegion( pendingImage, 0, pendingSrcY, pendingWidth, pendingRun, pendingTransform, pendingDstX, pendingDstY, 0 );
					regionPending = false;
				}
			}
		}
	}

	// queues a one pixel high image row, merging it with the pending one when they are adjacent
	private void flushRegion( Graphics canvas, Image image, int srcY, int tWidth, int transform, int dx, int dy )
	{
		// After the pending run is drawn, the loop starts a new run with the incoming row.
		do
		{
			if ( !regionPending )
			{
				pendingImage = image;
				pendingSrcY = srcY;
				pendingTransform = transform;
				pendingDstX = dx;
				pendingDstY = dy;
				pendingWidth = tWidth;
				pendingRun = 1;
				regionPending = true;
				return;
			}
			// A row is merged only when it continues the run on the same image, with source and
			// destination both one row lower at the same x.
			if ( image == pendingImage && srcY == pendingSrcY + pendingRun && dx == pendingDstX && dy == pendingDstY + pendingRun)
			{
				pendingRun++;
				return;
			}
			canvas.drawRegion( pendingImage, 0, pendingSrcY, pendingWidth, pendingRun, pendingTransform, pendingDstX, pendingDstY, 0 );
			regionPending = false;
		}
		while ( true );
	}

	public static final void drawAnimation( Graphics g, Animator a )
	{
		int seqIndex = a.sequenceIndex;
		int frameIndex = a.frameIndex;
		TiledRenderer rh; 
		// A map that is not a TiledRenderer throws ClassCastException, and a missing map throws
		// NullPointerException.
		if ( (rh = ( ( TiledRenderer ) a.tileMap )) == null) {
			throw null;
		}
		if ( seqIndex >= 0 )
		{
			if (!a.isDone())
			{
				int flipMode = ( ( TiledRenderer ) a.tileMap ).getFrameFlags( seqIndex, frameIndex );
				TiledRenderer rh2 = ( ( TiledRenderer ) a.tileMap );
				int frame = rh2.getFrameId( seqIndex, frameIndex );
				int offsetX = rh2.getFrameX( seqIndex, frameIndex );
				int offsetY = rh2.getFrameY( seqIndex, frameIndex );
				// xCoords is passed as renderTiles' yCoords parameter and yCoords as its xCoords
				// parameter, so the arguments are swapped on purpose.
				rh2.renderTiles( xCoords, yCoords, g, frame, a.originX + offsetX, a.originY + offsetY, flipMode );
			}
		}
	}

	public final void renderToBuffer( Graphics g, int frame)
	{
		if (buffer == null)
		{
			// The buffer is 58 ints wide and 132 rows high, so the box must be at most 58 by 132.
			buffer = new int[7656];
		}
		int[] tileVertexRenderOrder = yCoords;
		int[] tileVertexXCoords = new int[4];
		// The bounding box of the vertices in yCoords sets where the image is drawn and its size.
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for ( int i = 0; i < tileVertexRenderOrder.length; i++ )
		{
			int tileXFixed = Geometry.vertexX[ tileVertexRenderOrder[ i ] ];
			int tileXInt = tileXFixed >> 12;
			int tileYFixed = Geometry.vertexY[ tileVertexRenderOrder[ i ] ];
			int tileYInt = tileYFixed >> 12;
			if ( tileXInt < left )
			{
				left = tileXInt;
			}
			if ( tileXInt > right )
			{
				right = tileXInt;
			}
			if ( tileYInt < top )
			{
				top = tileYInt;
			}
			if ( tileYInt > bottom )
			{
				bottom = tileYInt;
			}

		}
		tileVertexXCoords[0] = left;
		tileVertexXCoords[1] = top;
		tileVertexXCoords[2] = right - left + 1;
		tileVertexXCoords[3] = bottom - top + 1;
		int[] whereDrawn = tileVertexXCoords;
		int[] sourceRaster = imageData[0][frame];
		int sourceWidth = getImageWidth( frame );
		int sourceHeight = getImageHeight( frame );
		int[] destRaster = buffer;
		int destWidth = whereDrawn[2];
		int destHeight = whereDrawn[3];

		// scale the source image into the buffer, which holds 58 ints per row
		int rowStep = sourceHeight / destHeight * sourceWidth;
		int rowRemainder = sourceHeight % destHeight;
		int rowError = 0;
		int sourceRowStart = 0;
		int lastRowStart = -1;
		int xStep = sourceWidth / destWidth;
		int xRemainder = sourceWidth % destWidth;
		// When stretching, the last column is copied after the loop so that sourceIndex + 1 never
		// passes the row end.
		int copyWidth = destWidth > sourceWidth ? destWidth - 1 : destWidth;
		int blendStart = destWidth > sourceWidth ? destWidth - 3 * (destWidth - sourceWidth) / 2 : destWidth + (destWidth - sourceWidth);
		for ( int row = 0; row < destHeight; row++ )
		{
			int destOffset = row * 58;
			if ( sourceRowStart == lastRowStart )
			{
				// same source row as the previous one, repeat it
				System.arraycopy( destRaster, destOffset - 58, destRaster, destOffset, destWidth );
			}
			else
			{
				int xError = 0;
				int sourceIndex = sourceRowStart;
				for ( int col = 0; col < copyWidth; col++ )
				{
					if ( xError >= blendStart )
					{
						int pixel1 = sourceRaster[ sourceIndex ];
						int pixel2 = sourceRaster[ sourceIndex + 1 ];
						// average of the two neighbouring pixels
						destRaster[ destOffset + col ] = (((pixel1 ^ pixel2) & 0xfefefe) >> 1) + (pixel1 & pixel2);
					}
					else
					{
						destRaster[ destOffset + col ] = sourceRaster[ sourceIndex ];
					}
					sourceIndex += xStep;
					xError += xRemainder;
					if ( xError >= destWidth )
					{
						xError -= destWidth;
						++sourceIndex;
					}
				}
				if ( copyWidth != destWidth )
				{
					destRaster[ destOffset + copyWidth ] = sourceRaster[ sourceIndex ];
				}
				lastRowStart = sourceRowStart;
			}
			sourceRowStart += rowStep;
			rowError += rowRemainder;
			if ( rowError >= destHeight )
			{
				rowError -= destHeight;
				sourceRowStart += sourceWidth;
			}
		}
		g.drawRGB(buffer, 0, 58, whereDrawn[0], whereDrawn[1], whereDrawn[2], whereDrawn[3], true);
	}
}
