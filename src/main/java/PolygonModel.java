/*
 * Holds a polygon mesh made of untransformed vertex positions, faces stored as lists of vertex
 * indices, and a pending translation, rotation, scale and shear that is applied lazily. The
 * setters only record parameters, classify how much of the transform is needed and set
 * pendingUpdate. project and commitTransform then call applyTransform, which rebuilds the working
 * vertices from the originals, applies rotate, scale, shear and translate, and recomputes bounds,
 * face normals and lighting. Models are built empty, from a binary array, from a text-encoded
 * resource, or by merging, copying or splitting other models. A static packGlyph also draws font
 * characters into a shared glyph buffer.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class PolygonModel {
	/**
	 * When true, allocate skips the view and projection arrays. split builds its pieces this way
	 * and sizes those arrays once at the end with allocateProjectionArrays, after every vertex is
	 * known.
	 */
	private boolean noProjection;
	/**
	 * When true, setLight, setLighting, setLightPosition and computeLighting return early.
	 * Together with noFaceBounds it also stops computeNormals and the allocation of the normal
	 * arrays.
	 */
	private boolean unlit;
	/**
	 * setLighting and setLightPosition set this to 256 - 4 * ambient, so ambient 32 gives 128.
	 * merge and split copy it, but computeLighting never reads it.
	 */
	int lightAmbient;
	/**
	 * Working X after the pending transform, refilled from originalX by each applyTransform
	 * update. With sharedBuffers it is the same array as originalX.
	 */
	private int[] vertexX;
	/**
	 * Each static field ending in Count is raised by one method on every call, and nothing in this
	 * class reads them.
	 */
	static int shearCount;
	/**
	 * viewY, viewZ and viewX hold the camera-space coordinates that project writes, one entry per
	 * vertex.
	 */
	int[] viewY;
	static int vertexFlagCount;
	/**
	 * When true, allocate makes the working vertex arrays the same objects as the original arrays.
	 * applyTransform's restore copy then changes nothing, and the transform is written straight
	 * into the originals.
	 */
	private boolean sharedBuffers;
	static int rotateCount;
	/**
	 * Screen-space Y from project: (y << viewShift) / z for vertices at or beyond nearZ, otherwise
	 * y << viewShift with no divide.
	 */
	int[] projectY;
	/**
	 * Lower Y edge of the view volume. project compares maxY against it, while the other five
	 * edges come from FarClip, NearClip, ClipBounds and ClipOrigin.
	 */
	static int frustumMinY;
	static int setLightPositionCount;
	private int maxX;
	int[] viewZ;
	private int shearZY;
	static int[] scratchTable;
	/**
	 * When true, allocate leaves the six per-face bound arrays unallocated and computeBounds does
	 * not fill them.
	 */
	private boolean noFaceBounds;
	/**
	 * After computeBounds, this is the largest X, Y or Z span of any single face, not of the whole
	 * model. A face spanning 40 in X and 90 in Z lifts it to at least 90.
	 */
	private int maxExtent;
	private int lightZ;
	/**
	 * Rounded length of the light vector, recomputed by every light setter. computeLighting
	 * multiplies it by lightIntensity to form its divisor.
	 */
	private int lightMagnitude;
	static int createCopyCount;
	private int minZ;
	private int[] faceMaxY;
	/**
	 * Per-face lists of integer labels. The index constructor gives face n the list {n}, the
	 * binary loader gives every face {0}, the text loader reads them from the file, and merge
	 * copies them or adds a prefix.
	 */
	private int[][] faceLabels;
	static int applyTransformCount;
	private int shearXY;
	static int allocateProjectionCount;
	/**
	 * Number of vertex slots allocated. addVertex and findOrAddVertex return -1 once vertexCount
	 * reaches it.
	 */
	private int vertexCapacity;
	/**
	 * Per-vertex light from computeLighting. It is written only for vertices used by at least one
	 * face whose intensity equals noColor.
	 */
	int[] vertexShade;
	private int maxZ;
	private int lightY;
	/**
	 * Per-face texture value from the loaders. The binary loader turns a stored 32767 into
	 * noColor.
	 */
	int[] faceTexture;
	private int[] faceMaxX;
	static int setRotationCount;
	private int rotationX;
	static int copyCount;
	static int truncateCount;
	/**
	 * Set by project: false when the bounding box misses the view volume, and in that case no
	 * vertex is projected.
	 */
	boolean isVisible;
	private int translateX;
	private int rotationY;
	boolean hasAlpha;
	private int shearXZ;
	static int projectCount;
	private int[] faceNormalX;
	private int[] faceNormalZ;
	private int scaleZ;
	/**
	 * computeNormals sets every entry to -1 each time it runs, and merge and copyFaceTo copy the
	 * values across.
	 */
	int[] facePriority;
	private int[] vertexZ;
	/**
	 * Corner count of each face, equal to the length of that face's faceVertices entry.
	 */
	int[] faceVertexCount;
	private int maxY;
	private int rotationZ;
	/**
	 * faceFlags and faceOrder are allocated only when faceDataShared is false. copyFaceTo copies
	 * faceOrder only when neither model shares face data.
	 */
	byte[] faceFlags;
	static int setTranslationCount;
	int[] faceOrder;
	static int setLightingCount;
	// 1: transform has to be applied again, 2: restore the original vertices
	int pendingUpdate;
	static int allocateCount;
	private int[] faceMaxZ;

	/**
	 * Keeps only the low eight bits of each angle, so 260 becomes 4, then classifies the transform
	 * and marks the model for update. Vertices move only at the next applyTransform.
	 */
	final void setRotation(int angleY, int angleZ, int check, int angleX) {
		try {
			rotationZ = 0xff & angleZ;
			setRotationCount++;
			rotationY = 0xff & angleY;
			rotationX = angleX & 0xff;
			classifyTransform((byte) -122);
			// The divisor (check - 21) / 48 is zero for any check from -26 to 68, and the modulo
			// then throws ArithmeticException, which is wrapped like any other RuntimeException.
			int guard = -87 % ((check - 21) / 48);
			pendingUpdate = 1;
			return;
		} catch (RuntimeException ex) {
			// FileBuffer.wrapException gets the exception plus a text naming the method tag and
			// argument values, and every method in this class throws what it returns.
			throw FileBuffer.wrapException(ex,
					"jb.O(" + angleY + ',' + angleZ + ',' + check + ',' + angleX + ')');
		}
	}

	/**
	 * Builds a one-source merge of this model with the given sharing and lighting flags, then
	 * copies labelIndex. merge commits this model's pending transform first, so afterwards this
	 * model's originals hold its transformed positions and its transform is reset. The copy gets
	 * no faceLabels, and its hasAlpha stays false.
	 */
	final PolygonModel createCopy(byte check, boolean shared, boolean faceShared, boolean noBounds, boolean noLighting) {
		try {
			createCopyCount++;
			PolygonModel[] sources = new PolygonModel[1];
			// (17 - check) / 58 is zero for check from -40 to 74, and the division then throws
			// ArithmeticException.
			int guard = -49 / ((17 - check) / 58);
			sources[0] = this;
			PolygonModel result = new PolygonModel(sources, 1, shared, noBounds, noLighting, faceShared);
			result.labelIndex = labelIndex;
			return result;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.G(" + check + ',' + shared + ',' + faceShared + ',' + noBounds + ',' + noLighting + ')');
		}
	}

	// Reads three encoded characters as one number, skipping line breaks; 123456 stands for the no-colour value.
	private final int readEncodedInt(int check, byte[] data) {
		int clientFlag = client.clientFlag;
		try {
			readCount++;
			int lineCheck;
			if (clientFlag != 0) {
				lineCheck = 0;
			} else {
				lineCheck = 1;
			}
			// readOffset is a field, so each call carries on where the previous one stopped in the
			// same array. A carriage return or line feed only advances it by one, and lineCheck
			// sends the loop back to test the next byte.
			while (true) {
				if (lineCheck != 0) {
					if (~data[readOffset] != -11 && data[readOffset] != 13) {
						if (check != 8840) {
							faceMinZ = null;
						}
						// Each of the three bytes passes through Tables.reverseLookup, the results
						// are weighted 4096, 64 and 1, and 131072 is subtracted. Lookups of 32, 1
						// and 2 give 131072 + 64 + 2 - 131072 = 66, and the offset moves on by
						// three.
						int value = Tables.reverseLookup[data[readOffset++] & 0xff] * 4096
								- (-(Tables.reverseLookup[0xff & data[readOffset++]] * 64)
										- Tables.reverseLookup[data[readOffset++] & 0xff])
								- 131072;
						if (value == 123456) {
							value = noColor;
						}
						return value;
					}
					lineCheck = 0;
					continue;
				}
				readOffset++;
				lineCheck = 1;
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.L(" + check + ',' + (data != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Does nothing unless check is 26862. For each face it finds the low and high X, Y and Z among
	 * the face's corners in the working arrays, stores them per face unless noFaceBounds is set,
	 * and folds them into the model box and maxExtent. The bounds start at plus and minus 999999,
	 * so a model with no faces ends with each minimum above its maximum and fails project's box
	 * test.
	 */
	private final void computeBounds(int check) {
		int clientFlag = client.clientFlag;
		try {
			computeBoundsCount++;
			if (check != 26862) {
				return;
			}
			maxZ = -999999;
			maxY = -999999;
			maxX = -999999;
			maxExtent = -999999;
			minZ = 999999;
			minY = 999999;
			minX = 999999;
			int face = 0;
			int faceCheck;
			if (clientFlag != 0) {
				faceCheck = 0;
			} else {
				faceCheck = 1;
			}
			faces: while (true) {
				if (faceCheck == 0) {
					// Corners come from faceVertices, so the box covers only vertices that some
					// face uses.
					int[] vertices = faceVertices[face];
					int first = vertices[0];
					int count = faceVertexCount[face];
					int lowZ;
					int highZ = lowZ = vertexZ[first];
					int lowY;
					int highY = lowY = vertexY[first];
					int lowX;
					int highX = lowX = vertexX[first];
					int index = 0;
					int vertexCheck;
					if (clientFlag != 0) {
						vertexCheck = 0;
					} else {
						vertexCheck = 1;
					}
					while (true) {
						if (vertexCheck != 0) {
							if (~index <= ~count) {
								if (!noFaceBounds) {
									faceMinX[face] = lowX;
									faceMaxX[face] = highX;
									faceMinY[face] = lowY;
									faceMaxY[face] = highY;
									faceMinZ[face] = lowZ;
									faceMaxZ[face] = highZ;
								}
								// ~a < ~b means a > b. This step and the two below raise maxExtent
								// to whichever of the face's three spans is larger.
								if (~(highX + -lowX) < ~maxExtent) {
									maxExtent = highX - lowX;
								}
								if (maxExtent < highY - lowY) {
									maxExtent = -lowY + highY;
								}
								if (highZ - lowZ > maxExtent) {
									maxExtent = -lowZ + highZ;
								}
								if (minY > lowY) {
									minY = lowY;
								}
								if (maxZ < highZ) {
									maxZ = highZ;
								}
								if (minZ > lowZ) {
									minZ = lowZ;
								}
								if (lowX < minX) {
									minX = lowX;
								}
								if (highX > maxX) {
									maxX = highX;
								}
								if (maxY < highY) {
									maxY = highY;
								}
								face++;
								faceCheck = 1;
								continue faces;
							}
							vertexCheck = 0;
							continue;
						}
						// Each corner widens the face's range on every axis. A corner below the
						// current low on Z or Y cannot also be above the high, so that second test
						// is skipped.
						int vertex = vertices[index];
						if (vertexX[vertex] >= lowX) {
							if (~highX > ~vertexX[vertex]) {
								highX = vertexX[vertex];
								if (clientFlag != 0) {
									lowX = vertexX[vertex];
								}
							}
						} else {
							lowX = vertexX[vertex];
						}
						zRange: {
							if (~vertexZ[vertex] > ~lowZ) {
								lowZ = vertexZ[vertex];
								if (clientFlag == 0) {
									break zRange;
								}
							}
							if (highZ < vertexZ[vertex]) {
								highZ = vertexZ[vertex];
							}
						}
						yRange: {
							if (~lowY < ~vertexY[vertex]) {
								lowY = vertexY[vertex];
								if (clientFlag == 0) {
									break yRange;
								}
							}
							if (~highY > ~vertexY[vertex]) {
								highY = vertexY[vertex];
							}
						}
						index++;
						vertexCheck = 1;
					}
				}
				if (face >= faceCount) {
					return;
				}
				faceCheck = 0;
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.P(" + check + ')');
		}
	}

	/**
	 * First brings the working vertices up to date, then tests the model box against the view
	 * volume. When the two overlap, it moves each vertex into camera space and projects it. Angles
	 * index Tables.fineSinTable, with each cosine read 1024 entries past its sine, and an angle of
	 * 0 skips that rotation. The rotations run in the order roll, yaw, pitch.
	 */
	final void project(int nearZ, int cameraX, int pitch, int roll, int cameraZ, int cameraY, int yaw, int check,
			int viewShift) {
		int clientFlag = client.clientFlag;
		try {
			projectCount++;
			applyTransform(false);
			// ~a <= ~b means a >= b. The test passes when minZ is at most the far edge and maxZ at
			// least the near edge, and likewise for X and Y, so any overlap of the two boxes
			// counts as visible.
			if (~FarClip.frustumMaxZ <= ~minZ && ~NearClip.frustumMinZ >= ~maxZ && ~minX >= ~ClipBounds.frustumMaxX
					&& ~maxX <= ~ClipOrigin.frustumMinX && ~ClipBounds.frustumMaxY <= ~minY && maxY >= frustumMinY) {
				isVisible = true;
				int sinRoll = 0;
				if (check > -47) {
					originalX = null;
				}
				int cosRoll = 0;
				int sinPitch = 0;
				int cosPitch = 0;
				int sinYaw = 0;
				if (~roll != -1) {
					cosRoll = Tables.fineSinTable[roll - -1024];
					sinRoll = Tables.fineSinTable[roll];
				}
				int cosYaw = 0;
				if (~pitch != -1) {
					cosPitch = Tables.fineSinTable[1024 + pitch];
					sinPitch = Tables.fineSinTable[pitch];
				}
				if (~yaw != -1) {
					sinYaw = Tables.fineSinTable[yaw];
					cosYaw = Tables.fineSinTable[yaw + 1024];
				}
				int vertex = 0;
				int vertexCheck;
				if (clientFlag != 0) {
					vertexCheck = 0;
				} else {
					vertexCheck = 1;
				}
				while (true) {
					if (vertexCheck != 0) {
						if (~vertex <= ~vertexCount) {
							return;
						}
						vertexCheck = 0;
					} else {
						// The camera offset is subtracted first, so every rotation turns about the
						// camera position.
						int x = vertexX[vertex] + -cameraX;
						int y = vertexY[vertex] + -cameraY;
						if (roll != 0) {
							// Java uses only the low five bits of an int shift count, so this
							// shift and every other shift in this method move by 15, scaling the
							// sine products back down.
							int rotated = y * sinRoll - -(cosRoll * x) >> 547951247;
							y = cosRoll * y - x * sinRoll >> -985808369;
							x = rotated;
						}
						int z = vertexZ[vertex] - cameraZ;
						if (~yaw != -1) {
							int rotated = cosYaw * x + sinYaw * z >> -476559825;
							z = cosYaw * z + -(sinYaw * x) >> -820265393;
							x = rotated;
						}
						if (~pitch != -1) {
							int rotated = -(z * sinPitch) + y * cosPitch >> -2084841233;
							z = cosPitch * z + sinPitch * y >> -128030833;
							y = rotated;
						}
						// Vertices nearer than nearZ keep their shifted view value without the
						// divide, and a positive nearZ also keeps a zero z from being divided by.
						// With viewShift 9, x 100 and z 400, the result is (100 << 9) / 400 =
						// 51200 / 400 = 128.
						if (~z <= ~nearZ) {
							projectX[vertex] = (x << viewShift) / z;
							if (clientFlag != 0) {
								projectX[vertex] = x << viewShift;
							}
						} else {
							projectX[vertex] = x << viewShift;
						}
						if (nearZ > z) {
							projectY[vertex] = y << viewShift;
							if (clientFlag != 0) {
								projectY[vertex] = (y << viewShift) / z;
							}
						} else {
							projectY[vertex] = (y << viewShift) / z;
						}
						// The camera-space values are stored for every vertex, including those
						// left undivided.
						viewX[vertex] = x;
						viewY[vertex] = y;
						viewZ[vertex] = z;
						vertex++;
						vertexCheck = 1;
					}
				}
			}
			isVisible = false;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.I(" + nearZ + ',' + cameraX + ',' + pitch + ',' + roll + ',' + cameraZ + ',' + cameraY + ','
							+ yaw + ',' + check + ',' + viewShift + ')');
		}
	}

	/**
	 * Multiplies each working coordinate by its factor over 256, because these shift counts keep
	 * only their low five bits and come to 8. A factor of 256 leaves a value unchanged, 512 turns
	 * 10 into 20 and 128 turns 10 into 5. It returns at once unless check is -113, and the counter
	 * counts only finished passes.
	 */
	private final void scale(int factorY, int factorX, int factorZ, byte check) {
		int clientFlag = client.clientFlag;
		try {
			if (check != -113) {
				return;
			}
			int vertex = 0;
			int vertexCheck;
			if (clientFlag != 0) {
				vertexCheck = 0;
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (~vertex <= ~vertexCount) {
						scaleCount++;
						return;
					}
					vertexCheck = 0;
				} else {
					vertexX[vertex] = factorX * vertexX[vertex] >> -1464460824;
					vertexY[vertex] = factorY * vertexY[vertex] >> 1160414408;
					vertexZ[vertex] = vertexZ[vertex] * factorZ >> -1174190008;
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.N(" + factorY + ',' + factorX + ',' + factorZ + ',' + check + ')');
		}
	}

	/**
	 * Sets vertexCount to 0 and faceCount to faces without touching any array, so later addVertex
	 * calls overwrite slots starting at index 0.
	 */
	final void resetCounts(int faces) {
		try {
			vertexCount = 0;
			faceCount = faces;
			clearCount++;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.R(" + faces + ')');
		}
	}

	/**
	 * Replaces the stored offsets instead of adding to them, as translateBy does, and marks the
	 * model for update. resetAlpha also clears hasAlpha.
	 */
	final void setTranslation(int x, boolean resetAlpha, int z, int y) {
		try {
			translateZ = z;
			setTranslationCount++;
			if (resetAlpha) {
				hasAlpha = false;
			}
			translateX = x;
			translateY = y;
			classifyTransform((byte) -126);
			pendingUpdate = 1;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.AA(" + x + ',' + resetAlpha + ',' + z + ',' + y + ')');
		}
	}

	/**
	 * Bakes the transform into the originals, then makes two passes over the faces. A face belongs
	 * to the grid cell of its corner average: piecesPerRow * (sumZ / (pieceDepth * count)) + sumX
	 * / (pieceWidth * count). For three corners with an X sum of 900, a Z sum of 1500, width 100,
	 * depth 200 and four pieces per row, the cell is 4 * 2 + 3 = 11. Every face's cell must lie
	 * between 0 and pieceCount - 1, or the array access throws.
	 */
	final PolygonModel[] split(int unusedFirst, int check, int unusedThird, int pieceCount, int pieceDepth,
			int piecesPerRow, int vertexCapacityLimit, int pieceWidth, boolean sharedFaceData) {
		int clientFlag = client.clientFlag;
		try {
			splitCount++;
			// Committing first means the originalX and originalZ sums below see the positions the
			// model currently shows.
			commitTransform(0);
			int[] vertexCapacities = new int[pieceCount];
			int[] faceCounts = new int[pieceCount];
			if (check <= 110) {
				scratchTable = null;
			}
			int clearIndex = 0;
			int clearCheck;
			if (clientFlag != 0) {
				clearCheck = 0;
			} else {
				clearCheck = 1;
			}
			while (true) {
				if (clearCheck != 0) {
					if (pieceCount <= clearIndex) {
						int countFace = 0;
						int countCheck;
						if (clientFlag != 0) {
							countCheck = 0;
						} else {
							countCheck = 1;
						}
						while (true) {
							if (countCheck != 0) {
								if (~faceCount >= ~countFace) {
									PolygonModel[] pieces = new PolygonModel[pieceCount];
									int pieceIndex = 0;
									int pieceCheck;
									if (clientFlag != 0) {
										pieceCheck = 0;
									} else {
										pieceCheck = 1;
									}
									while (true) {
										if (pieceCheck != 0) {
											if (pieceIndex >= pieceCount) {
												int copyFace = 0;
												int copyCheck;
												if (clientFlag != 0) {
													copyCheck = 0;
												} else {
													copyCheck = 1;
												}
												while (true) {
													if (copyCheck != 0) {
														if (~faceCount >= ~copyFace) {
															int finishIndex = 0;
															int finishCheck;
															if (clientFlag != 0) {
																finishCheck = 0;
															} else {
																finishCheck = 1;
															}
															while (true) {
																if (finishCheck != 0) {
																	if (finishIndex >= pieceCount) {
																		return pieces;
																	}
																	finishCheck = 0;
																	continue;
																}
																// The pieces were built without projection arrays,
																// so those arrays are sized now to each piece's
																// final vertexCount. A check of -124 is below -108,
																// so no normals are computed here.
																pieces[finishIndex].allocateProjectionArrays(-124);
																finishIndex++;
																finishCheck = 1;
															}
														}
														copyCheck = 0;
														continue;
													}
													// The copy pass repeats the counting formula
													// exactly, so each face lands in the piece that was
													// sized for it.
													int copySumX = 0;
													int copySumZ = 0;
													int copyCornerCount = faceVertexCount[copyFace];
													int[] copyVertices = faceVertices[copyFace];
													int copyCorner = 0;
													int copyCornerCheck;
													if (clientFlag != 0) {
														copyCornerCheck = 0;
													} else {
														copyCornerCheck = 1;
													}
													while (true) {
														if (copyCornerCheck != 0) {
															if (copyCorner >= copyCornerCount) {
																copyFaceTo(copyCornerCount, copyFace,
																		pieces[copySumX / (copyCornerCount * pieceWidth)
																				+ piecesPerRow * (copySumZ / (pieceDepth * copyCornerCount))],
																		copyVertices, 0);
																copyFace++;
																copyCheck = 1;
																break;
															}
															copyCornerCheck = 0;
															continue;
														}
														copySumX += originalX[copyVertices[copyCorner]];
														copySumZ += originalZ[copyVertices[copyCorner]];
														copyCorner++;
														copyCornerCheck = 1;
													}
												}
											}
											pieceCheck = 0;
											continue;
										}
										// Every piece gets at least vertexCapacityLimit vertex
										// slots. Pieces are built with shared buffers, no face
										// bounds, no lighting and no projection arrays, and they
										// take this model's lightIntensity and lightAmbient.
										if (~vertexCapacities[pieceIndex] < ~vertexCapacityLimit) {
											vertexCapacities[pieceIndex] = vertexCapacityLimit;
										}
										pieces[pieceIndex] = new PolygonModel(vertexCapacities[pieceIndex], faceCounts[pieceIndex],
												true, true, true, sharedFaceData, true);
										pieces[pieceIndex].lightIntensity = lightIntensity;
										pieces[pieceIndex].lightAmbient = lightAmbient;
										pieceIndex++;
										pieceCheck = 1;
									}
								}
								countCheck = 0;
								continue;
							}
							// Counting pass: each face adds its corner count to its cell's vertex
							// capacity and adds one to its face count. The vertex figure is an
							// upper bound, because the copy pass merges equal positions.
							int sumX = 0;
							int sumZ = 0;
							int count = faceVertexCount[countFace];
							int[] vertices = faceVertices[countFace];
							int corner = 0;
							int cornerCheck;
							if (clientFlag != 0) {
								cornerCheck = 0;
							} else {
								cornerCheck = 1;
							}
							while (true) {
								if (cornerCheck != 0) {
									if (~count >= ~corner) {
										int piece = piecesPerRow * (sumZ / (pieceDepth * count)) + sumX / (pieceWidth * count);
										vertexCapacities[piece] += count;
										faceCounts[piece]++;
										countFace++;
										countCheck = 1;
										break;
									}
									cornerCheck = 0;
									continue;
								}
								sumZ += originalZ[vertices[corner]];
								sumX += originalX[vertices[corner]];
								corner++;
								cornerCheck = 1;
							}
						}
					}
					clearCheck = 0;
					continue;
				}
				vertexCapacities[clearIndex] = 0;
				faceCounts[clearIndex] = 0;
				clearIndex++;
				clearCheck = 1;
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.DA(" + unusedFirst + ',' + check + ',' + unusedThird + ',' + pieceCount + ',' + pieceDepth + ','
							+ piecesPerRow + ',' + vertexCapacityLimit + ',' + pieceWidth + ',' + sharedFaceData + ')');
		}
	}

	// Draws one character, crops it to its lit pixels and appends header and pixels to the glyph buffer.
	static final boolean packGlyph(Font font, boolean recurse, char character, FontMetrics metrics, int flagIndex,
			GameApplet applet, int glyphIndex, boolean bold) {
		int clientFlag = client.clientFlag;
		try {
			glyphCount++;
			// advance keeps the metric width for the header, while charWidth, the width of the
			// drawn cell, may grow by one for bold.
			int charWidth = metrics.charWidth(character);
			int advance = charWidth;
			// For bold, '/' is drawn only once and never widened, because the flag is cleared
			// before the width test. A fixed set of characters, including 'f', 'x' and 'W', gains
			// one pixel so the second drawing at x + 1 still fits.
			if (bold) {
				try {
					if (character == '/') {
						bold = false;
					}
					if (character == 'f' || ~character == -117 || ~character == -120 || ~character == -119
							|| ~character == -108 || character == 'x' || ~character == -122 || ~character == -66
							|| ~character == -87 || character == 'W') {
						charWidth++;
					}
				} catch (Exception ignored) {}
			}
			int maxAscent = metrics.getMaxAscent();
			// The cell spans the maximum ascent plus the maximum descent, and the glyph's baseline
			// sits at maxAscent, so every character shares one vertical frame.
			int cellHeight = metrics.getMaxAscent() - -metrics.getMaxDescent();
			int height = metrics.getHeight();
			Image image = applet.createImage(charWidth, cellHeight);
			// A null image here, or an interrupted grab below, returns false before anything is
			// written to the glyph buffer.
			if (image == null) {
				return false;
			}
			Graphics graphics = image.getGraphics();
			graphics.setColor(Color.black);
			graphics.fillRect(0, 0, charWidth, cellHeight);
			graphics.setColor(Color.white);
			graphics.setFont(font);
			graphics.drawString(String.valueOf(character), 0, maxAscent);
			if (bold) {
				graphics.drawString(String.valueOf(character), 1, maxAscent);
			}
			int[] pixels = new int[cellHeight * charWidth];
			// Grabbing with scan width charWidth puts pixel (column, row) at pixels[row *
			// charWidth + column].
			PixelGrabber grabber = new PixelGrabber(image, 0, 0, charWidth, cellHeight, pixels, 0, charWidth);
			try {
				grabber.grabPixels();
			} catch (InterruptedException interrupted) {
				return false;
			}
			image.flush();
			// The four scans below crop the cell to its lit rows and columns, treating any nonzero
			// low 24 bits as lit. If no pixel is lit, as for a space, the crop stays the full
			// cell.
			int left = 0;
			int top = 0;
			int right = charWidth;
			int bottom = cellHeight;
			int row = 0;
			int rowCheck;
			if (clientFlag != 0) {
				rowCheck = 0;
			} else {
				rowCheck = 1;
			}
			// Scans rows downward and stops at the first row holding any lit pixel. top stays 0
			// when no row is lit.
			topScan: while (true) {
				if (rowCheck == 0) {
					int column = 0;
					int columnCheck;
					if (clientFlag != 0) {
						columnCheck = 0;
					} else {
						columnCheck = 1;
					}
					while (true) {
						if (columnCheck != 0) {
							if (charWidth <= column) {
								row++;
								rowCheck = 1;
								continue topScan;
							}
							columnCheck = 0;
							continue;
						}
						if (~(pixels[charWidth * row + column] & 0xffffff) != -1) {
							top = row;
							if (clientFlag == 0) {
								break;
							}
						}
						column++;
						columnCheck = 1;
					}
				} else if (row < cellHeight) {
					rowCheck = 0;
					continue;
				}
				break;
			}
			int leftColumn = 0;
			int leftCheck;
			if (clientFlag != 0) {
				leftCheck = 0;
			} else {
				leftCheck = 1;
			}
			// Scans columns from the left in the same way to find left.
			leftScan: while (true) {
				if (leftCheck == 0) {
					int leftRow = 0;
					int leftRowCheck;
					if (clientFlag != 0) {
						leftRowCheck = 0;
					} else {
						leftRowCheck = 1;
					}
					while (true) {
						if (leftRowCheck != 0) {
							if (~cellHeight >= ~leftRow) {
								leftColumn++;
								leftCheck = 1;
								continue leftScan;
							}
							leftRowCheck = 0;
							continue;
						}
						if (~(0xffffff & pixels[leftColumn - -(leftRow * charWidth)]) != -1) {
							left = leftColumn;
							if (clientFlag == 0) {
								break;
							}
						}
						leftRow++;
						leftRowCheck = 1;
					}
				} else if (leftColumn < charWidth) {
					leftCheck = 0;
					continue;
				}
				break;
			}
			int bottomRow = cellHeight - 1;
			int bottomCheck;
			if (clientFlag != 0) {
				bottomCheck = 0;
			} else {
				bottomCheck = 1;
			}
			// Scans rows from the bottom up, so bottom becomes one past the last lit row and
			// bottom - top is the crop height.
			bottomScan: while (true) {
				if (bottomCheck == 0) {
					int bottomColumn = 0;
					int bottomColumnCheck;
					if (clientFlag != 0) {
						bottomColumnCheck = 0;
					} else {
						bottomColumnCheck = 1;
					}
					while (true) {
						if (bottomColumnCheck != 0) {
							if (charWidth <= bottomColumn) {
								bottomRow--;
								bottomCheck = 1;
								continue bottomScan;
							}
							bottomColumnCheck = 0;
							continue;
						}
						if (~(0xffffff & pixels[bottomColumn - -(bottomRow * charWidth)]) != -1) {
							bottom = 1 + bottomRow;
							if (clientFlag == 0) {
								break;
							}
						}
						bottomColumn++;
						bottomColumnCheck = 1;
					}
				} else if (bottomRow >= 0) {
					bottomCheck = 0;
					continue;
				}
				break;
			}
			if (recurse) {
				packGlyph(null, false, '}', null, -23, null, 76, true);
			}
			int rightColumn = charWidth - 1;
			int rightCheck;
			if (clientFlag != 0) {
				rightCheck = 0;
			} else {
				rightCheck = 1;
			}
			// Scans columns from the right, so right becomes one past the last lit column.
			rightScan: while (true) {
				if (rightCheck == 0) {
					int rightRow = 0;
					int rightRowCheck;
					if (clientFlag != 0) {
						rightRowCheck = 0;
					} else {
						rightRowCheck = 1;
					}
					while (true) {
						if (rightRowCheck != 0) {
							if (~rightRow <= ~cellHeight) {
								rightColumn--;
								rightCheck = 1;
								continue rightScan;
							}
							rightRowCheck = 0;
							continue;
						}
						if (~(pixels[charWidth * rightRow + rightColumn] & 0xffffff) != -1) {
							right = rightColumn + 1;
							if (clientFlag == 0) {
								break;
							}
						}
						rightRow++;
						rightRowCheck = 1;
					}
				} else if (~rightColumn <= -1) {
					rightCheck = 0;
					continue;
				}
				break;
			}
			// Nine header bytes per glyph. Bytes 0 to 2 come from Util.glyphDataSize, where this glyph's
			// pixels will start: divided by 16384, by 128, and whole, the last two passed through
			// Bits.and. Then come cropped width, cropped height, left offset, rows from
			// cropped top to baseline, advance and line height. Each is cast to a signed byte, so
			// values above 127 read back negative unless masked.
			HuffmanCodec.scratchBuffer[glyphIndex * 9] = (byte) (Util.glyphDataSize / 16384);
			// Taking Bits.and as a bitwise mask, a glyphDataSize of 20000 is stored as 1, 28 and
			// 32, because 1 * 16384 + 28 * 128 + 32 = 20000.
			HuffmanCodec.scratchBuffer[glyphIndex * 9 + 1] = (byte) Bits.and(127, Util.glyphDataSize / 128);
			HuffmanCodec.scratchBuffer[2 + glyphIndex * 9] = (byte) Bits.and(127, Util.glyphDataSize);
			HuffmanCodec.scratchBuffer[glyphIndex * 9 - -3] = (byte) (right + -left);
			HuffmanCodec.scratchBuffer[4 + 9 * glyphIndex] = (byte) (bottom + -top);
			HuffmanCodec.scratchBuffer[glyphIndex * 9 - -5] = (byte) left;
			HuffmanCodec.scratchBuffer[6 + glyphIndex * 9] = (byte) (-top + maxAscent);
			HuffmanCodec.scratchBuffer[glyphIndex * 9 + 7] = (byte) advance;
			HuffmanCodec.scratchBuffer[8 + 9 * glyphIndex] = (byte) height;
			// Copy pass: appends the cropped rows from top to bottom, each from left to right, so
			// a 5 by 7 crop adds 35 bytes.
			int copyRow = top;
			int copyRowCheck;
			if (clientFlag != 0) {
				copyRowCheck = 0;
			} else {
				copyRowCheck = 1;
			}
			while (true) {
				if (copyRowCheck != 0) {
					if (bottom <= copyRow) {
						return true;
					}
					copyRowCheck = 0;
					continue;
				}
				int copyColumn = left;
				int copyColumnCheck;
				if (clientFlag != 0) {
					copyColumnCheck = 0;
				} else {
					copyColumnCheck = 1;
				}
				while (true) {
					if (copyColumnCheck != 0) {
						if (right <= copyColumn) {
							copyRow++;
							copyRowCheck = 1;
							break;
						}
						copyColumnCheck = 0;
						continue;
					}
					// The glyph is white on black, so the low byte alone gives coverage from 0 to
					// 255. Pixels are appended row by row, advancing Util.glyphDataSize by width * height
					// in all.
					int shade = pixels[copyColumn - -(copyRow * charWidth)] & 0xff;
					// ~shade < -31 means shade > 30, so any shade from 31 to 229 sets
					// GameApplet.flaggedPages[flagIndex]. Dark pixels and nearly full ones leave
					// the flag unchanged.
					if (~shade < -31 && shade < 230) {
						GameApplet.flaggedPages[flagIndex] = true;
					}
					HuffmanCodec.scratchBuffer[Util.glyphDataSize++] = (byte) shade;
					copyColumn++;
					copyColumnCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.D(" + (font != null ? "{...}" : "null") + ',' + recurse + ',' + character + ','
							+ (metrics != null ? "{...}" : "null") + ',' + flagIndex + ','
							+ (applet != null ? "{...}" : "null") + ',' + glyphIndex + ',' + bold + ')');
		}
	}

	// 0: nothing, 1: translation, 2: rotation, 3: scaling, 4: shearing; each stage includes the lower ones
	private final void classifyTransform(byte check) {
		try {
			classifyCount++;
			// ~v == -257 means v == 256, and 256 is the identity for the shear and scale factors.
			// The tests run from the most general stage down, so scaleX 512 with zero rotation
			// still gives state 3 and applyTransform calls rotate, which skips zero angles.
			if (~shearXY == -257 && ~shearZY == -257 && shearXZ == 256 && ~shearYZ == -257 && ~shearZX == -257
					&& shearYX == 256) {
				if (scaleX == 256 && ~scaleY == -257 && scaleZ == 256) {
					if (rotationX == 0 && ~rotationY == -1 && rotationZ == 0) {
						if (translateX == 0 && ~translateY == -1 && translateZ == 0) {
							transformState = 0;
							if (check > -121) {
								return;
							}
							return;
						}
						transformState = 1;
						return;
					}
					transformState = 2;
					return;
				}
				transformState = 3;
				return;
			}
			transformState = 4;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.BA(" + check + ')');
		}
	}

	/**
	 * The working vertices are rebuilt from the originals on every update, so transforms never
	 * pile up and the stored angles and offsets describe an absolute pose. With pendingUpdate at
	 * 0, the only thing done is to raise the counter.
	 */
	private final void applyTransform(boolean adjustLight) {
		int clientFlag = client.clientFlag;
		try {
			pending: {
				if (pendingUpdate == 2) {
					pendingUpdate = 0;
					int vertex = 0;
					int vertexCheck;
					if (clientFlag != 0) {
						vertexCheck = 0;
					} else {
						vertexCheck = 1;
					}
					while (true) {
						if (vertexCheck != 0) {
							if (vertex >= vertexCount) {
								minZ = -9999999;
								minY = -9999999;
								minX = -9999999;
								maxZ = 9999999;
								maxY = 9999999;
								maxX = 9999999;
								maxExtent = 9999999;
								if (clientFlag != 0) {
									break;
								}
								break pending;
							}
							vertexCheck = 0;
						} else {
							vertexX[vertex] = originalX[vertex];
							vertexY[vertex] = originalY[vertex];
							vertexZ[vertex] = originalZ[vertex];
							vertex++;
							vertexCheck = 1;
						}
					}
				}
				if (pendingUpdate == 1) {
					pendingUpdate = 0;
					int vertex = 0;
					int vertexCheck;
					if (clientFlag != 0) {
						vertexCheck = 0;
					} else {
						vertexCheck = 1;
					}
					while (true) {
						if (vertexCheck != 0) {
							if (vertexCount <= vertex) {
								// Rotation runs at state 2 or above, scale at 3, shear at 4 and
								// translation at 1 or above. The order is rotate, scale, shear,
								// translate, so offsets are never rotated or scaled. computeBounds
								// acts only with 26862, and computeNormals ends by relighting, so
								// every update also relights the model.
								if (~transformState <= -3) {
									rotate(rotationY, rotationX, -125, rotationZ);
								}
								if (~transformState <= -4) {
									scale(scaleY, scaleX, scaleZ, (byte) -113);
								}
								if (~transformState <= -5) {
									shear((byte) -104, shearZY, shearZX, shearYX, shearXY, shearXZ, shearYZ);
								}
								if (~transformState <= -2) {
									translate((byte) -19, translateY, translateX, translateZ);
								}
								computeBounds(26862);
								computeNormals(29);
								break;
							}
							vertexCheck = 0;
						} else {
							vertexX[vertex] = originalX[vertex];
							vertexY[vertex] = originalY[vertex];
							vertexZ[vertex] = originalZ[vertex];
							vertex++;
							vertexCheck = 1;
						}
					}
				}
			}
			applyTransformCount++;
			if (!adjustLight) {
				return;
			}
			lightX = 20;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.A(" + adjustLight + ')');
		}
	}

	/**
	 * Adds up the sources' vertex and face counts, allocates once, then copies every source's
	 * faces. Each source has its own transform committed first, which changes that source, and its
	 * light settings are then copied, so the last source's lighting wins. Corners pass through
	 * findOrAddVertex, so equal positions across sources share one vertex. The method ends by
	 * setting pendingUpdate to 1.
	 */
	private final void merge(boolean copyLabels, boolean valid, int count, PolygonModel[] sources) {
		int clientFlag = client.clientFlag;
		try {
			mergeCount++;
			if (!valid) {
				maxZ = 106;
			}
			int totalFaces = 0;
			int totalVertices = 0;
			int sourceIndex = 0;
			int sumCheck;
			if (clientFlag != 0) {
				sumCheck = 0;
			} else {
				sumCheck = 1;
			}
			while (true) {
				if (sumCheck != 0) {
					if (sourceIndex >= count) {
						// allocate resets both counts to 0, so addFace and findOrAddVertex fill
						// this model from index 0, and capacity equals the summed totals, so
						// neither returns -1 here.
						allocate((byte) -86, totalVertices, totalFaces);
						if (copyLabels) {
							faceLabels = new int[totalFaces][];
						}
						int modelIndex = 0;
						int modelCheck;
						if (clientFlag != 0) {
							modelCheck = 0;
						} else {
							modelCheck = 1;
						}
						models: while (true) {
							if (modelCheck == 0) {
								PolygonModel source = sources[modelIndex];
								// Committing makes the source's originals hold its displayed
								// positions, and those originals are what is copied below.
								source.commitTransform(0);
								lightY = source.lightY;
								lightZ = source.lightZ;
								lightX = source.lightX;
								lightMagnitude = source.lightMagnitude;
								lightAmbient = source.lightAmbient;
								lightIntensity = source.lightIntensity;
								int face = 0;
								int faceCheck;
								if (clientFlag != 0) {
									faceCheck = 0;
								} else {
									faceCheck = 1;
								}
								while (true) {
									if (faceCheck != 0) {
										if (~face <= ~source.faceCount) {
											modelIndex++;
											modelCheck = 1;
											continue models;
										}
										faceCheck = 0;
										continue;
									}
									// Corner indices are remapped into this model, because each
									// source numbers its vertices from 0.
									int[] mapped = new int[source.faceVertexCount[face]];
									int[] sourceVertices = source.faceVertices[face];
									int corner = 0;
									int cornerCheck;
									if (clientFlag != 0) {
										cornerCheck = 0;
									} else {
										cornerCheck = 1;
									}
									while (true) {
										if (cornerCheck != 0) {
											if (source.faceVertexCount[face] <= corner) {
												int newFace = addFace(source.faceTexture[face], mapped, (byte) -119,
														source.faceVertexCount[face], source.faceTexInfo[face]);
												faceIntensity[newFace] = source.faceIntensity[face];
												facePriority[newFace] = source.facePriority[face];
												faceGroup[newFace] = source.faceGroup[face];
												labels: {
													if (copyLabels) {
														// With one source, each face's labels are copied
														// unchanged. With several, each list gains the
														// source's index in front, so label {5} from source
														// 2 becomes {2, 5}.
														if (count <= 1) {
															faceLabels[newFace] = new int[source.faceLabels[face].length];
															int label = 0;
															int labelCheck;
															if (clientFlag != 0) {
																labelCheck = 0;
															} else {
																labelCheck = 1;
															}
															while (true) {
																if (labelCheck != 0) {
																	if (~source.faceLabels[face].length >= ~label) {
																		if (clientFlag != 0) {
																			break;
																		}
																		break labels;
																	}
																	labelCheck = 0;
																} else {
																	faceLabels[newFace][label] = source.faceLabels[face][label];
																	label++;
																	labelCheck = 1;
																}
															}
														}
														faceLabels[newFace] = new int[source.faceLabels[face].length - -1];
														faceLabels[newFace][0] = modelIndex;
														int label = 0;
														int labelCheck;
														if (clientFlag != 0) {
															labelCheck = 0;
														} else {
															labelCheck = 1;
														}
														while (true) {
															if (labelCheck != 0) {
																if (label >= source.faceLabels[face].length) {
																	break;
																}
																labelCheck = 0;
															} else {
																faceLabels[newFace][1 + label] = source.faceLabels[face][label];
																label++;
																labelCheck = 1;
															}
														}
													}
												}
												face++;
												faceCheck = 1;
												break;
											}
											cornerCheck = 0;
											continue;
										}
										mapped[corner] = findOrAddVertex(source.originalX[sourceVertices[corner]], 12627,
												source.originalY[sourceVertices[corner]],
												source.originalZ[sourceVertices[corner]]);
										corner++;
										cornerCheck = 1;
									}
								}
							}
							if (count <= modelIndex) {
								pendingUpdate = 1;
								return;
							}
							modelCheck = 0;
						}
					}
					sumCheck = 0;
				} else {
					totalVertices += sources[sourceIndex].vertexCount;
					totalFaces += sources[sourceIndex].faceCount;
					sourceIndex++;
					sumCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.H(" + copyLabels + ',' + valid + ',' + count + ',' + (sources != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Each nonzero factor adds factor / 256 of one working coordinate to another, because the
	 * shift counts come to 8. The order is X from Y, Z from Y, X from Z, Y from Z, Z from X, Y
	 * from X. Each step uses values already changed by the steps before it, so reordering them
	 * changes the result. A factor of 128 with Y at 10 adds 5 to X.
	 */
	private final void shear(byte check, int zByY, int zByX, int yByX, int xByY, int xByZ, int yByZ) {
		int clientFlag = client.clientFlag;
		try {
			shearCount++;
			if (check != -104) {
				projectY = null;
			}
			int vertex = 0;
			int vertexCheck;
			if (clientFlag != 0) {
				vertexCheck = 0;
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (~vertexCount >= ~vertex) {
						return;
					}
					vertexCheck = 0;
				} else {
					if (~xByY != -1) {
						vertexX[vertex] += vertexY[vertex] * xByY >> -148535736;
					}
					if (zByY != 0) {
						vertexZ[vertex] += zByY * vertexY[vertex] >> 1167976904;
					}
					if (xByZ != 0) {
						vertexX[vertex] += xByZ * vertexZ[vertex] >> -1907962072;
					}
					if (yByZ != 0) {
						vertexY[vertex] += vertexZ[vertex] * yByZ >> -1294159992;
					}
					if (~zByX != -1) {
						vertexZ[vertex] += vertexX[vertex] * zByX >> 1422691624;
					}
					if (yByX != 0) {
						vertexY[vertex] += vertexX[vertex] * yByX >> 123247464;
					}
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.CA(" + check + ',' + zByY + ',' + zByX + ',' + yByX + ',' + xByY + ',' + xByZ + ',' + yByZ
							+ ')');
		}
	}

	/**
	 * Adds the offsets to every working vertex. applyTransform calls it last, so the offsets are
	 * not rotated, scaled or sheared.
	 */
	private final void translate(byte check, int offsetY, int offsetX, int offsetZ) {
		int clientFlag = client.clientFlag;
		try {
			int vertex = 0;
			int vertexCheck;
			if (clientFlag != 0) {
				vertexCheck = 0;
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (vertex >= vertexCount) {
						translateCount++;
						if (check >= -9) {
							addFace(-19, null, (byte) 71, 1, 82);
							return;
						}
						return;
					}
					vertexCheck = 0;
				} else {
					vertexX[vertex] += offsetX;
					vertexY[vertex] += offsetY;
					vertexZ[vertex] += offsetZ;
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.K(" + check + ',' + offsetY + ',' + offsetX + ',' + offsetZ + ')');
		}
	}

	/**
	 * Stores only the low eight bits of value, as a signed byte. copyFaceTo carries these flags
	 * into split pieces.
	 */
	final void setVertexFlag(int value, int vertex, boolean valid) {
		try {
			vertexFlags[vertex] = (byte) value;
			if (!valid) {
				addVertex(91, -119, -87, 70);
			}
			vertexFlagCount++;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.EA(" + value + ',' + vertex + ',' + valid + ')');
		}
	}

	/**
	 * Replaces the light direction and relights at once, keeping lightIntensity and lightAmbient,
	 * and leaves unlit models alone. The sum of squares is int arithmetic and must stay below
	 * 2^31.
	 */
	final void setLight(int x, int z, int check, int y) {
		try {
			setLightCount++;
			if (unlit) {
				return;
			}
			this.lightZ = z;
			this.lightX = x;
			lightY = y;
			// (-2 - check) / 50 is zero for check from -51 to 47, and the modulo then throws
			// ArithmeticException.
			int guard = -72 % ((-2 - check) / 50);
			lightMagnitude = (int) Math.sqrt(z * z + y * y + x * x);
			computeLighting((byte) -74);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.S(" + x + ',' + z + ',' + check + ',' + y + ')');
		}
	}

	static int reservedCount = 0;
	static int computeBoundsCount;
	int[] faceGroup;
	boolean faceDataShared;
	private int lightX;
	int labelIndex;
	static int translateCount;
	/**
	 * Per-face light value, or noColor for faces shaded per vertex through vertexShade.
	 * computeLighting overwrites every entry that is not noColor.
	 */
	int[] faceIntensity;
	int unusedOffset;
	int[] projectX;
	static int splitCount;
	private int[] faceMinX;

	/**
	 * Drops the last faces and vertices by lowering the counts, clamped at 0. The arrays are not
	 * shrunk, and later adds reuse the dropped slots.
	 */
	final void truncate(int faces, int vertices, boolean valid) {
		try {
			truncateCount++;
			faceCount -= faces;
			if (!valid) {
				rotateBy(-82, -119, -90, 45);
			}
			vertexCount -= vertices;
			if (~faceCount > -1) {
				faceCount = 0;
			}
			if (vertexCount >= 0) {
				return;
			}
			vertexCount = 0;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.IA(" + faces + ',' + vertices + ',' + valid + ')');
		}
	}

	/**
	 * Appends to the originals only and returns the new index, or -1 when full. Unlike
	 * findOrAddVertex it does not look for an equal vertex, and the working arrays pick it up only
	 * when applyTransform next refills them.
	 */
	final int addVertex(int x, int y, int check, int z) {
		try {
			addVertexCount++;
			if (vertexCapacity <= vertexCount) {
				return -1;
			}
			if (check != -1) {
				allocateProjectionArrays(14);
			}
			originalX[vertexCount] = x;
			originalY[vertexCount] = y;
			originalZ[vertexCount] = z;
			return vertexCount++;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.C(" + x + ',' + y + ',' + check + ',' + z + ')');
		}
	}

	/**
	 * The divisor is lightIntensity * lightMagnitude >> 8, since the shift count comes to 8, so
	 * the defaults give 512 * 256 >> 8 = 512. Faces not marked noColor get the dot product of
	 * their normal with the light, divided by that. Faces marked noColor add their normals to
	 * their corners instead. A product below 256, for example from a zero light vector, makes the
	 * divisor 0 and throws ArithmeticException.
	 */
	private final void computeLighting(byte check) {
		int clientFlag = client.clientFlag;
		try {
			lightingCount++;
			if (this.unlit) {
				return;
			}
			int divisor = lightIntensity * lightMagnitude >> 1584130952;
			int face = 0;
			int faceCheck;
			if (clientFlag != 0) {
				faceCheck = 0;
			} else {
				faceCheck = 1;
			}
			while (true) {
				if (faceCheck != 0) {
					if (~face <= ~faceCount) {
						int guard = -127 % ((59 - check) / 52);
						int[] sumX = new int[vertexCount];
						int[] sumY = new int[vertexCount];
						int[] sumZ = new int[vertexCount];
						int[] counts = new int[vertexCount];
						int vertex = 0;
						int clearCheck;
						if (clientFlag != 0) {
							clearCheck = 0;
						} else {
							clearCheck = 1;
						}
						while (true) {
							if (clearCheck != 0) {
								if (vertex >= vertexCount) {
									int shadeFace = 0;
									int shadeFaceCheck;
									if (clientFlag != 0) {
										shadeFaceCheck = 0;
									} else {
										shadeFaceCheck = 1;
									}
									while (true) {
										if (shadeFaceCheck != 0) {
											if (faceCount <= shadeFace) {
												int shadeVertex = 0;
												int shadeCheck;
												if (clientFlag != 0) {
													shadeCheck = 0;
												} else {
													shadeCheck = 1;
												}
												while (true) {
													if (shadeCheck != 0) {
														if (~vertexCount >= ~shadeVertex) {
															return;
														}
														shadeCheck = 0;
													} else {
														// Each shaded vertex gets the dot product of its
														// summed normal over count * divisor, which is the
														// average. Vertices used by no noColor face keep
														// their previous shade, since they are skipped
														// rather than divided by zero.
														if (counts[shadeVertex] > 0) {
															vertexShade[shadeVertex] = (lightX * sumX[shadeVertex]
																	+ (lightY * sumY[shadeVertex] - -(lightZ * sumZ[shadeVertex])))
																	/ (counts[shadeVertex] * divisor);
														}
														shadeVertex++;
														shadeCheck = 1;
													}
												}
											}
											shadeFaceCheck = 0;
										} else {
											// ~a == ~b is a == b, so only faces marked noColor add
											// to the vertex sums.
											if (~noColor == ~faceIntensity[shadeFace]) {
												int corner = 0;
												int cornerCheck;
												if (clientFlag != 0) {
													cornerCheck = 0;
												} else {
													cornerCheck = 1;
												}
												while (true) {
													if (cornerCheck != 0) {
														if (~faceVertexCount[shadeFace] >= ~corner) {
															break;
														}
														cornerCheck = 0;
													} else {
														int vertexIndex = faceVertices[shadeFace][corner];
														sumX[vertexIndex] += faceNormalX[shadeFace];
														sumY[vertexIndex] += faceNormalY[shadeFace];
														sumZ[vertexIndex] += faceNormalZ[shadeFace];
														counts[vertexIndex]++;
														corner++;
														cornerCheck = 1;
													}
												}
											}
											shadeFace++;
											shadeFaceCheck = 1;
										}
									}
								}
								clearCheck = 0;
							} else {
								sumX[vertex] = 0;
								sumY[vertex] = 0;
								sumZ[vertex] = 0;
								counts[vertex] = 0;
								vertex++;
								clearCheck = 1;
							}
						}
					}
					faceCheck = 0;
				} else {
					// With normal (256, 0, 0) and the default light X of 180, the face gets 256 *
					// 180 / 512 = 90.
					if (faceIntensity[face] != noColor) {
						faceIntensity[face] = (faceNormalX[face] * lightX + lightY * faceNormalY[face]
								- -(lightZ * faceNormalZ[face])) / divisor;
					}
					face++;
					faceCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.HA(" + check + ')');
		}
	}

	/**
	 * Copies rotation and translation from source, but not scale or shear, and marks this model
	 * for update. (-77 - check) / 32 is zero for check from -108 to -46, and the modulo then
	 * throws.
	 */
	final void copyTransform(int check, PolygonModel source) {
		try {
			rotationX = source.rotationX;
			int guard = -109 % ((-77 - check) / 32);
			rotationY = source.rotationY;
			translateZ = source.translateZ;
			rotationZ = source.rotationZ;
			translateY = source.translateY;
			translateX = source.translateX;
			copyTransformCount++;
			classifyTransform((byte) -125);
			pendingUpdate = 1;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.FA(" + check + ',' + (source != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Computes each face's normal as the cross product of the two edges from corner 0 to corners 1
	 * and 2, so every face needs at least three corners. Components are halved until each lies
	 * between -8192 and 8192, which keeps the sum of squares and 65536 * component inside an int.
	 * The normal is then scaled to a length of about 256, and the method relights.
	 */
	private final void computeNormals(int check) {
		int clientFlag = client.clientFlag;
		try {
			normalCount++;
			if (unlit && noFaceBounds) {
				return;
			}
			int face = 0;
			int faceCheck;
			if (clientFlag != 0) {
				faceCheck = 0;
			} else {
				faceCheck = 1;
			}
			faces: while (true) {
				if (faceCheck == 0) {
					int[] vertices = faceVertices[face];
					int baseX = vertexX[vertices[0]];
					int baseY = vertexY[vertices[0]];
					int baseZ = vertexZ[vertices[0]];
					int edge1X = vertexX[vertices[1]] - baseX;
					int edge1Y = -baseY + vertexY[vertices[1]];
					int edge1Z = vertexZ[vertices[1]] - baseZ;
					int edge2X = -baseX + vertexX[vertices[2]];
					int edge2Y = vertexY[vertices[2]] - baseY;
					int edge2Z = -baseZ + vertexZ[vertices[2]];
					int normalX = -(edge2Y * edge1Z) + edge2Z * edge1Y;
					int normalY = edge2X * edge1Z + -(edge1X * edge2Z);
					int normalZ = edge2Y * edge1X - edge2X * edge1Y;
					int reduceCheck;
					if (clientFlag != 0) {
						reduceCheck = 0;
					} else {
						reduceCheck = 1;
					}
					while (true) {
						if (reduceCheck != 0) {
							if (normalX <= 8192 && normalY <= 8192 && normalZ <= 8192 && normalX >= -8192
									&& ~normalY <= 8191 && ~normalZ <= 8191) {
								// Edges (100, 0, 0) and (0, 100, 0) give (0, 0, 10000), which is
								// halved to (0, 0, 5000). The length is 256 * 5000 = 1280000, and
								// Z becomes 5000 * 65535 / 1280000 = 255. A degenerate face keeps
								// a zero normal, because its length is forced to 1.
								int length = (int) (256.0
										* Math.sqrt(normalZ * normalZ + normalY * normalY + normalX * normalX));
								if (length <= 0) {
									length = 1;
								}
								faceNormalX[face] = 65536 * normalX / length;
								faceNormalY[face] = normalY * 65536 / length;
								faceNormalZ[face] = normalZ * 65535 / length;
								facePriority[face] = -1;
								face++;
								faceCheck = 1;
								continue faces;
							}
							reduceCheck = 0;
							continue;
						}
						normalX >>= 1;
						normalY >>= 1;
						normalZ >>= 1;
						reduceCheck = 1;
					}
				}
				if (faceCount <= face) {
					int guard = 69 % ((check - -52) / 63);
					computeLighting((byte) 126);
					return;
				}
				faceCheck = 0;
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.F(" + check + ')');
		}
	}

	/**
	 * Allocates every per-face and per-vertex array for the given capacities and resets the
	 * counts, and the transform to identity, so earlier geometry is discarded. Flags set before
	 * the call decide what is skipped: faceDataShared drops faceOrder and faceFlags, noFaceBounds
	 * drops the face bounds, and unlit with noFaceBounds drops the normals. faceLabels is left
	 * untouched.
	 */
	private final void allocate(byte check, int vertices, int faces) {
		try {
			faceGroup = new int[faces];
			faceTexInfo = new int[faces];
			originalX = new int[vertices];
			faceIntensity = new int[faces];
			facePriority = new int[faces];
			vertexShade = new int[vertices];
			vertexFlags = new byte[vertices];
			faceVertexCount = new int[faces];
			originalZ = new int[vertices];
			allocateCount++;
			faceTexture = new int[faces];
			if (!faceDataShared) {
				faceOrder = new int[faces];
				faceFlags = new byte[faces];
			}
			faceVertices = new int[faces][];
			// Models built with noProjection get no view or projection arrays.
			if ((noProjection ? 0 : 1) != 0) {
				projectY = new int[vertices];
				viewZ = new int[vertices];
				viewX = new int[vertices];
				viewY = new int[vertices];
				projectX = new int[vertices];
			}
			originalY = new int[vertices];
			// Separate working arrays let the originals survive transforms. Shared ones save
			// memory, but then the transform writes into the originals.
			if (!sharedBuffers) {
				vertexZ = new int[vertices];
				vertexY = new int[vertices];
				vertexX = new int[vertices];
				if (client.clientFlag != 0) {
					vertexY = originalY;
					vertexZ = originalZ;
					vertexX = originalX;
				}
			} else {
				vertexY = originalY;
				vertexZ = originalZ;
				vertexX = originalX;
			}
			vertexCount = 0;
			translateZ = 0;
			translateY = 0;
			translateX = 0;
			rotationZ = 0;
			rotationY = 0;
			rotationX = 0;
			if (!noFaceBounds) {
				faceMinX = new int[faces];
				faceMinY = new int[faces];
				faceMaxX = new int[faces];
				faceMaxZ = new int[faces];
				faceMaxY = new int[faces];
				faceMinZ = new int[faces];
			}
			if (!this.unlit || (noFaceBounds ? 0 : 1) == 1) {
				faceNormalY = new int[faces];
				faceNormalX = new int[faces];
				faceNormalZ = new int[faces];
			}
			if (check >= -19) {
				unusedOffset = -52;
			}
			faceCapacity = faces;
			vertexCapacity = vertices;
			faceCount = 0;
			shearYX = 256;
			shearZX = 256;
			shearYZ = 256;
			shearXZ = 256;
			shearZY = 256;
			shearXY = 256;
			scaleZ = 256;
			scaleY = 256;
			scaleX = 256;
			transformState = 0;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.J(" + check + ',' + vertices + ',' + faces + ')');
		}
	}

	/**
	 * Adds the deltas to the stored offsets and marks the model for update. (check + 45) / 63 is
	 * zero for check from -107 to 17, and the division then throws.
	 */
	final void translateBy(byte check, int deltaX, int deltaZ, int deltaY) {
		try {
			translateZ += deltaZ;
			translateY += deltaY;
			translateByCount++;
			translateX += deltaX;
			int guard = -101 / ((check - -45) / 63);
			classifyTransform((byte) -126);
			pendingUpdate = 1;
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.Q(" + check + ',' + deltaX + ',' + deltaZ + ',' + deltaY + ')');
		}
	}

	/**
	 * Copies one face into target. Each corner from start up to count is mapped through
	 * target.findOrAddVertex using this model's original positions, and its vertexShade and
	 * vertexFlags are carried along. Entries of mapped below start stay 0. The target needs free
	 * vertex and face slots, since a -1 index from a full target makes the following writes throw.
	 */
	private final void copyFaceTo(int count, int face, PolygonModel target, int[] vertices, int start) {
		int clientFlag = client.clientFlag;
		try {
			copyFaceCount++;
			int[] mapped = new int[count];
			int corner = start;
			int cornerCheck;
			if (clientFlag != 0) {
				cornerCheck = 0;
			} else {
				cornerCheck = 1;
			}
			while (true) {
				if (cornerCheck != 0) {
					if (count <= corner) {
						int newFace = target.addFace(faceTexture[face], mapped, (byte) -97, count, faceTexInfo[face]);
						if (!target.faceDataShared && !faceDataShared) {
							target.faceOrder[newFace] = faceOrder[face];
						}
						target.faceIntensity[newFace] = faceIntensity[face];
						target.facePriority[newFace] = facePriority[face];
						target.faceGroup[newFace] = faceGroup[face];
						return;
					}
					cornerCheck = 0;
				} else {
					int vertex = mapped[corner] = target.findOrAddVertex(originalX[vertices[corner]], 12627,
							originalY[vertices[corner]], originalZ[vertices[corner]]);
					target.vertexShade[vertex] = vertexShade[vertices[corner]];
					target.vertexFlags[vertex] = vertexFlags[vertices[corner]];
					corner++;
					cornerCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.V(" + count + ',' + face + ',' + (target != null ? "{...}" : "null") + ','
							+ (vertices != null ? "{...}" : "null") + ',' + start + ')');
		}
	}

	/**
	 * lightIntensity = 128 + 16 * (64 - intensity), which equals 1152 - 16 * intensity, so
	 * intensity 40 gives 512, the constructor default. Both scalars are set even on unlit models.
	 * The light vector changes, and relighting happens, only when check is -58.
	 */
	final void setLighting(int y, byte check, int z, int intensity, int ambient, int x) {
		try {
			setLightingCount++;
			lightAmbient = -(4 * ambient) + 256;
			lightIntensity = 128 + 16 * (64 + -intensity);
			if (this.unlit) {
				return;
			}
			if (check != -58) {
				return;
			}
			lightY = y;
			this.lightX = x;
			this.lightZ = z;
			lightMagnitude = (int) Math.sqrt(z * z + (y * y + x * x));
			computeLighting((byte) -1);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.U(" + y + ',' + check + ',' + z + ',' + intensity + ',' + ambient + ',' + x + ')');
		}
	}

	/**
	 * Adds to each stored angle and keeps the low eight bits, so 250 plus 10 gives 4, then marks
	 * the model for update. Only a check of -22380 returns right after that.
	 */
	final void rotateBy(int deltaZ, int deltaX, int check, int deltaY) {
		try {
			rotateByCount++;
			rotationX = deltaX + rotationX & 0xff;
			rotationY = rotationY - -deltaY & 0xff;
			rotationZ = deltaZ + rotationZ & 0xff;
			classifyTransform((byte) -123);
			pendingUpdate = 1;
			if (check == -22380) {
				return;
			}
			allocate((byte) -92, -88, -52);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.W(" + deltaZ + ',' + deltaX + ',' + check + ',' + deltaY + ')');
		}
	}

	/**
	 * Rotates the working vertices about Z in the X-Y plane, then about X in the Y-Z plane, then
	 * about Y in the X-Z plane. Cosines are read 256 entries past the sines in Tables.sinTable,
	 * every shift count comes to 15, and zero angles are skipped.
	 */
	private final void rotate(int angleY, int angleX, int check, int angleZ) {
		int clientFlag = client.clientFlag;
		try {
			rotateCount++;
			int vertex = 0;
			int vertexCheck;
			if (check >= -17) {
				vertexFlags = null;
				if (clientFlag != 0) {
					vertexCheck = 0;
				} else {
					vertexCheck = 1;
				}
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (~vertexCount >= ~vertex) {
						return;
					}
					vertexCheck = 0;
				} else {
					if (angleZ != 0) {
						int sin = Tables.sinTable[angleZ];
						int cos = Tables.sinTable[256 + angleZ];
						int rotated = vertexX[vertex] * cos + sin * vertexY[vertex] >> 1970602031;
						vertexY[vertex] = -(sin * vertexX[vertex]) + vertexY[vertex] * cos >> -1353029425;
						vertexX[vertex] = rotated;
					}
					if (~angleX != -1) {
						int cos = Tables.sinTable[angleX + 256];
						int sin = Tables.sinTable[angleX];
						int rotated = -(sin * vertexZ[vertex]) + vertexY[vertex] * cos >> 48714543;
						vertexZ[vertex] = vertexY[vertex] * sin - -(vertexZ[vertex] * cos) >> -49603217;
						vertexY[vertex] = rotated;
					}
					if (angleY != 0) {
						int sin = Tables.sinTable[angleY];
						int cos = Tables.sinTable[angleY - -256];
						int rotated = vertexZ[vertex] * sin - -(cos * vertexX[vertex]) >> 1838823311;
						vertexZ[vertex] = vertexZ[vertex] * cos + -(sin * vertexX[vertex]) >> 1843880879;
						vertexX[vertex] = rotated;
					}
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.E(" + angleY + ',' + angleX + ',' + check + ',' + angleZ + ')');
		}
	}

	/**
	 * Sets ambient and intensity the same way as setLighting. When apply is true and the model is
	 * lit, it first resets every face: noColor for per-vertex shading when unlitFaces is set, 0
	 * otherwise. It then stores the light and relights. Intensity 72 makes lightIntensity 1152 -
	 * 1152 = 0, which gives computeLighting a zero divisor.
	 */
	final void setLightPosition(boolean apply, int intensity, int x, int ambient, int y, boolean unlitFaces, int z) {
		int clientFlag = client.clientFlag;
		try {
			setLightPositionCount++;
			lightAmbient = -(4 * ambient) + 256;
			lightIntensity = 1152 - 16 * intensity;
			if (unlit) {
				return;
			}
			int face = 0;
			if (!apply) {
				return;
			}
			for (; ~face > ~faceCount; face++) {
				if (unlitFaces) {
					faceIntensity[face] = noColor;
					if (clientFlag == 0) {
						continue;
					}
				}
				faceIntensity[face] = 0;
			}
			lightY = y;
			this.lightZ = z;
			this.lightX = x;
			lightMagnitude = (int) Math.sqrt(y * y + (x * x - -(z * z)));
			computeLighting((byte) 118);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.T(" + apply + ',' + intensity + ',' + x + ',' + ambient + ',' + y + ',' + unlitFaces + ',' + z
							+ ')');
		}
	}

	// Makes the current transformed vertices the new originals and clears the transform.
	private final void commitTransform(int state) {
		int clientFlag = client.clientFlag;
		try {
			commitCount++;
			// The working vertices are brought up to date first, so the copy below takes the final
			// pose and pendingUpdate is 0 afterwards. transformState is then set to state without
			// being recomputed, so callers pass 0 to match the identity parameters set alongside
			// it.
			applyTransform(false);
			int vertex = 0;
			int vertexCheck;
			if (clientFlag != 0) {
				vertexCheck = 0;
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (~vertexCount >= ~vertex) {
						transformState = state;
						rotationZ = 0;
						rotationY = 0;
						rotationX = 0;
						shearYX = 256;
						shearZX = 256;
						shearYZ = 256;
						shearXZ = 256;
						shearZY = 256;
						shearXY = 256;
						translateZ = 0;
						translateY = 0;
						translateX = 0;
						scaleZ = 256;
						scaleY = 256;
						scaleX = 256;
						return;
					}
					vertexCheck = 0;
				} else {
					originalX[vertex] = vertexX[vertex];
					originalY[vertex] = vertexY[vertex];
					originalZ[vertex] = vertexZ[vertex];
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.GA(" + state + ')');
		}
	}

	static int itemSpriteCount = 0;
	private int[] faceMinY;
	private int scaleX;
	int faceCount;
	private int lightIntensity;
	static int translateByCount;
	/**
	 * Value 12345678, meaning no colour. In faceIntensity it marks faces shaded per vertex, and
	 * both loaders write it in place of their encoded no-colour values for textures and texInfo.
	 */
	private int noColor;
	static int glyphCount;
	static int addVertexCount;
	private int[] vertexY;
	static int commitCount;
	/**
	 * Number of face slots allocated. addFace returns -1 once faceCount reaches it.
	 */
	private int faceCapacity;
	private int shearZX;
	static int mergeCount;
	byte[] vertexFlags;
	static int copyTransformCount;
	private int[] faceMinZ;
	private int shearYX;
	static int copyFaceCount;
	static int addFaceCount;
	private int shearYZ;
	static int classifyCount;
	boolean skipNormals;
	private int minX;
	static int findVertexCount;
	private int[] originalY;
	static int[] spareTable;
	private int minY;
	/**
	 * Number of vertices in use. Every per-vertex loop stops here, not at the array length.
	 */
	int vertexCount;
	/**
	 * Per-face arrays of vertex indices. addFace stores the caller's array itself.
	 */
	int[][] faceVertices;
	private int scaleY;
	private int[] faceNormalY;
	/**
	 * Untransformed positions. Every applyTransform update starts from them, and merge, split and
	 * findOrAddVertex read these rather than the working arrays.
	 */
	int[] originalX;
	/**
	 * Stage from 0 to 4 set by classifyTransform and read by applyTransform. commitTransform and
	 * allocate set it directly.
	 */
	private int transformState;
	static int rotateByCount;
	int[] viewX;

	/**
	 * A one-source merge that copies labels, so each face keeps its labels unchanged, followed by
	 * copying hasAlpha and labelIndex. Like createCopy, it commits this model's pending transform.
	 */
	final PolygonModel copy(byte check) {
		try {
			if (check != 16) {
				minZ = 21;
			}
			copyCount++;
			PolygonModel[] sources = new PolygonModel[1];
			sources[0] = this;
			PolygonModel result = new PolygonModel(sources, 1);
			result.hasAlpha = hasAlpha;
			result.labelIndex = labelIndex;
			return result;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.B(" + check + ')');
		}
	}

	/**
	 * Searches the originals in order for a vertex equal on all three coordinates. If none
	 * matches, it appends one, returning the index, or -1 when full. Each call takes one pass over
	 * the current vertices, so adding n distinct vertices costs about n * n / 2 comparisons.
	 * Matching uses untransformed positions.
	 */
	final int findOrAddVertex(int x, int check, int y, int z) {
		int clientFlag = client.clientFlag;
		try {
			findVertexCount++;
			int vertex = 0;
			int vertexCheck;
			if (check != 12627) {
				allocateProjectionArrays(-66);
				if (clientFlag != 0) {
					vertexCheck = 0;
				} else {
					vertexCheck = 1;
				}
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (vertexCount <= vertex) {
						if (vertexCapacity <= vertexCount) {
							return -1;
						}
						originalX[vertexCount] = x;
						originalY[vertexCount] = y;
						originalZ[vertexCount] = z;
						return vertexCount++;
					}
					vertexCheck = 0;
					continue;
				}
				if (x == originalX[vertex] && y == originalY[vertex] && ~z == ~originalZ[vertex]) {
					return vertex;
				}
				vertex++;
				vertexCheck = 1;
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.JA(" + x + ',' + check + ',' + y + ',' + z + ')');
		}
	}

	/**
	 * Replaces the five view and projection arrays with new ones sized to the current vertexCount,
	 * dropping earlier values. A check above -109 also recomputes normals and lighting.
	 */
	private final void allocateProjectionArrays(int check) {
		try {
			viewX = new int[vertexCount];
			viewY = new int[vertexCount];
			projectX = new int[vertexCount];
			viewZ = new int[vertexCount];
			allocateProjectionCount++;
			if (check > -109) {
				computeNormals(87);
			}
			projectY = new int[vertexCount];
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.KA(" + check + ')');
		}
	}

	/**
	 * Stores the given vertex array itself, so later writes by the caller change the face. Returns
	 * the new index and marks the model for update, or -1 once faceCapacity is reached. Callers in
	 * this class that need a real face pass a check of -75 or lower.
	 */
	final int addFace(int texture, int[] vertices, byte check, int count, int texInfo) {
		try {
			addFaceCount++;
			if (faceCount >= faceCapacity) {
				return -1;
			}
			faceVertexCount[faceCount] = count;
			faceVertices[faceCount] = vertices;
			faceTexture[faceCount] = texture;
			faceTexInfo[faceCount] = texInfo;
			if (check > -75) {
				return 65;
			}
			pendingUpdate = 1;
			return faceCount++;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.M(" + texture + ',' + (vertices != null ? "{...}" : "null") + ',' + check + ',' + count + ','
							+ texInfo + ')');
		}
	}

	/**
	 * Sets the defaults shared by every constructor. The light is (180, 155, 95), whose length,
	 * the square root of 65450, rounds to the preset lightMagnitude of 256. lightIntensity starts
	 * at 512, noColor at 12345678, and pendingUpdate at 1, so the first project runs a full
	 * update. After allocating, face n is labelled {n}.
	 */
	PolygonModel(int vertices, int faces) {
		int clientFlag = client.clientFlag;
		lightY = 155;
		isVisible = true;
		noProjection = false;
		lightMagnitude = 256;
		lightZ = 95;
		unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		noFaceBounds = false;
		sharedBuffers = false;
		try {
			allocate((byte) -74, vertices, faces);
			faceLabels = new int[faces][1];
			int face = 0;
			int faceCheck;
			if (clientFlag != 0) {
				faceCheck = 0;
			} else {
				faceCheck = 1;
			}
			while (true) {
				if (faceCheck != 0) {
					if (~face <= ~faces) {
						return;
					}
					faceCheck = 0;
				} else {
					faceLabels[face][0] = face;
					face++;
					faceCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.<init>(" + vertices + ',' + faces + ')');
		}
	}

	static int reservedSeed = 114;
	static int clearCount;
	static int setLightCount;
	int[] originalZ;
	private int translateY;
	int[] faceTexInfo;
	private int translateZ;
	static int scaleCount;
	static int lightingCount;
	static int normalCount;
	static int readCount;
	/**
	 * Read cursor for readEncodedInt. The path constructor resets it to 0 before the header and
	 * again before the body.
	 */
	private int readOffset;

	/**
	 * The flags are copied in before allocate reads them, and faceLabels stays null.
	 */
	PolygonModel(int vertices, int faces, boolean shared, boolean noBounds, boolean noLighting, boolean sharedFaceData,
			boolean noProjection) {
		lightY = 155;
		isVisible = true;
		this.noProjection = false;
		lightMagnitude = 256;
		lightZ = 95;
		this.unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		this.noFaceBounds = false;
		this.sharedBuffers = false;
		try {
			faceDataShared = sharedFaceData;
			this.unlit = noLighting;
			this.noFaceBounds = noBounds;
			this.sharedBuffers = shared;
			this.noProjection = noProjection;
			allocate((byte) -56, vertices, faces);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.<init>(" + vertices + ',' + faces + ',' + shared + ',' + noBounds + ',' + noLighting + ','
							+ sharedFaceData + ',' + noProjection + ')');
		}
	}

	/**
	 * Reads a binary model starting at offset: two unsigned 16-bit counts, then all X values, all
	 * Y values and all Z values as signed 16-bit numbers, one corner-count byte per face, a signed
	 * 16-bit texture and texInfo per face, one flag byte per face, and finally the corner indices.
	 * With 10 vertices and 4 faces, the indices begin 4 + 60 + 4 + 8 + 8 + 4 = 88 bytes after
	 * offset.
	 */
	PolygonModel(byte[] data, int offset, boolean ignored) {
		int clientFlag = client.clientFlag;
		lightY = 155;
		isVisible = true;
		this.noProjection = false;
		lightMagnitude = 256;
		lightZ = 95;
		unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		noFaceBounds = false;
		sharedBuffers = false;
		try {
			int vertexTotal = ByteBuffer.readUnsignedShort(data, offset, true);
			offset += 2;
			int faceTotal = ByteBuffer.readUnsignedShort(data, offset, true);
			allocate((byte) -35, vertexTotal, faceTotal);
			offset += 2;
			faceLabels = new int[faceTotal][1];
			int xIndex = 0;
			int xCheck;
			if (clientFlag != 0) {
				xCheck = 0;
			} else {
				xCheck = 1;
			}
			while (true) {
				if (xCheck != 0) {
					if (~vertexTotal >= ~xIndex) {
						int yIndex = 0;
						int yCheck;
						if (clientFlag != 0) {
							yCheck = 0;
						} else {
							yCheck = 1;
						}
						while (true) {
							if (yCheck != 0) {
								if (vertexTotal <= yIndex) {
									int zIndex = 0;
									int zCheck;
									if (clientFlag != 0) {
										zCheck = 0;
									} else {
										zCheck = 1;
									}
									while (true) {
										if (zCheck != 0) {
											if (zIndex >= vertexTotal) {
												// vertexCount is set directly, with no merging of
												// equal positions, so the file's indices map one to
												// one onto stored vertices.
												vertexCount = vertexTotal;
												int countIndex = 0;
												int countCheck;
												if (clientFlag != 0) {
													countCheck = 0;
												} else {
													countCheck = 1;
												}
												while (true) {
													if (countCheck != 0) {
														if (~faceTotal >= ~countIndex) {
															int textureIndex = 0;
															int textureCheck;
															if (clientFlag != 0) {
																textureCheck = 0;
															} else {
																textureCheck = 1;
															}
															while (true) {
																if (textureCheck != 0) {
																	if (textureIndex >= faceTotal) {
																		int texInfoIndex = 0;
																		int texInfoCheck;
																		if (clientFlag != 0) {
																			texInfoCheck = 0;
																		} else {
																			texInfoCheck = 1;
																		}
																		while (true) {
																			if (texInfoCheck != 0) {
																				if (faceTotal <= texInfoIndex) {
																					int flagIndex = 0;
																					int flagCheck;
																					if (clientFlag != 0) {
																						flagCheck = 0;
																					} else {
																						flagCheck = 1;
																					}
																					while (true) {
																						if (flagCheck != 0) {
																							if (~flagIndex <= ~faceTotal) {
																								int face = 0;
																								int faceCheck;
																								if (clientFlag != 0) {
																									faceCheck = 0;
																								} else {
																									faceCheck = 1;
																								}
																								faces: while (true) {
																									if (faceCheck == 0) {
																										faceVertices[face] = new int[faceVertexCount[face]];
																										int corner = 0;
																										int cornerCheck;
																										if (clientFlag != 0) {
																											cornerCheck = 0;
																										} else {
																											cornerCheck = 1;
																										}
																										while (true) {
																											if (cornerCheck != 0) {
																												if (~corner <= ~faceVertexCount[face]) {
																													face++;
																													faceCheck = 1;
																													continue faces;
																												}
																												cornerCheck = 0;
																												continue;
																											}
																											// Indices take two bytes when the model has 256 or
																											// more vertices and one byte otherwise. One byte is
																											// enough for every vertex of a smaller model.
																											if (vertexTotal >= 256) {
																												faceVertices[face][corner] = ByteBuffer.readUnsignedShort(data, offset, true);
																												offset += 2;
																												if (clientFlag != 0) {
																													faceVertices[face][corner] = Bits.and(255, data[offset++]);
																												}
																											} else {
																												faceVertices[face][corner] = Bits.and(255, data[offset++]);
																											}
																											corner++;
																											cornerCheck = 1;
																										}
																									}
																									if (faceTotal <= face) {
																										pendingUpdate = 1;
																										faceCount = faceTotal;
																										return;
																									}
																									faceCheck = 0;
																								}
																							}
																							flagCheck = 0;
																						} else {
																							// A nonzero flag byte marks the face noColor, which
																							// computeLighting shades per vertex, and zero gives
																							// a flat value of 0.
																							if (~(data[offset++] & 0xff) != -1) {
																								faceIntensity[flagIndex] = noColor;
																								if (clientFlag != 0) {
																									faceIntensity[flagIndex] = 0;
																								}
																							} else {
																								faceIntensity[flagIndex] = 0;
																							}
																							flagIndex++;
																							flagCheck = 1;
																						}
																					}
																				}
																				texInfoCheck = 0;
																			} else {
																				faceTexInfo[texInfoIndex] = ShortReader.getSignedShort(data, 95, offset);
																				offset += 2;
																				// ~v == -32768 means v == 32767, the stored value
																				// that becomes noColor.
																				if (~faceTexInfo[texInfoIndex] == -32768) {
																					faceTexInfo[texInfoIndex] = noColor;
																				}
																				texInfoIndex++;
																				texInfoCheck = 1;
																			}
																		}
																	}
																	textureCheck = 0;
																} else {
																	faceTexture[textureIndex] = ShortReader.getSignedShort(data, 95, offset);
																	offset += 2;
																	if (~faceTexture[textureIndex] == -32768) {
																		faceTexture[textureIndex] = noColor;
																	}
																	textureIndex++;
																	textureCheck = 1;
																}
															}
														}
														countCheck = 0;
													} else {
														faceVertexCount[countIndex] = Bits.and(data[offset++], 255);
														countIndex++;
														countCheck = 1;
													}
												}
											}
											zCheck = 0;
										} else {
											originalZ[zIndex] = ShortReader.getSignedShort(data, 95, offset);
											offset += 2;
											zIndex++;
											zCheck = 1;
										}
									}
								}
								yCheck = 0;
							} else {
								originalY[yIndex] = ShortReader.getSignedShort(data, 95, offset);
								offset += 2;
								yIndex++;
								yCheck = 1;
							}
						}
					}
					xCheck = 0;
				} else {
					originalX[xIndex] = ShortReader.getSignedShort(data, 95, offset);
					offset += 2;
					xIndex++;
					xCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.<init>(" + (data != null ? "{...}" : "null") + ',' + offset + ',' + ignored + ')');
		}
	}

	/**
	 * Reads a text-encoded model from a resource. A three-character header gives the body length,
	 * the body is read in full, and readEncodedInt then decodes it. On any IOException, a short
	 * file included, the model keeps zero counts and allocates no arrays.
	 */
	PolygonModel(String path) {
		int clientFlag = client.clientFlag;
		lightY = 155;
		isVisible = true;
		this.noProjection = false;
		lightMagnitude = 256;
		this.lightZ = 95;
		unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		noFaceBounds = false;
		sharedBuffers = false;
		try {
			byte[] data;
			// The stream is closed on every path, a failed read included.
			try (InputStream stream = ColourMaker.openResource(path, 127);
					DataInputStream input = new DataInputStream(stream)) {
				byte[] header = new byte[3];
				int headerRead = 0;
				readOffset = 0;
				int headerCheck;
				if (clientFlag != 0) {
					headerCheck = 0;
				} else {
					headerCheck = 1;
				}
				while (true) {
					if (headerCheck != 0) {
						if (headerRead >= 3) {
							// The header is decoded from its own small array, so readOffset is
							// reset before the header and again after it, ready for the body.
							int length = readEncodedInt(8840, header);
							readOffset = 0;
							int bodyRead = 0;
							data = new byte[length];
							int bodyCheck;
							if (clientFlag != 0) {
								bodyCheck = 0;
							} else {
								bodyCheck = 1;
							}
							while (true) {
								if (bodyCheck != 0) {
									if (length <= bodyRead) {
										break;
									}
									bodyCheck = 0;
								} else {
									// read may return fewer bytes than asked for, so this loops
									// until length bytes have arrived. A file that ends first is a
									// read failure.
									int got = input.read(data, bodyRead, length + -bodyRead);
									if (got < 0) {
										throw new EOFException();
									}
									bodyRead += got;
									bodyCheck = 1;
								}
							}
							break;
						}
						headerCheck = 0;
					} else {
						// read may also return fewer than three header bytes, so this loops until
						// all three have arrived, and a file that ends first throws EOFException.
						int got = input.read(header, headerRead, -headerRead + 3);
						if (got < 0) {
							throw new EOFException();
						}
						headerRead += got;
						headerCheck = 1;
					}
				}
			} catch (IOException ioException) {
				// No allocate has run on this path, so every array stays null, and only the zero
				// counts keep the count-bounded loops away from them.
				faceCount = 0;
				vertexCount = 0;
				return;
			}
			// Body layout: vertex and face totals, three values per vertex, then per face its
			// corner count, texture, texInfo, label count, lightIntensity, lightAmbient and a
			// shading flag, followed by its corner indices and labels.
			int vertexTotal = readEncodedInt(8840, data);
			int faceTotal = readEncodedInt(8840, data);
			allocate((byte) -44, vertexTotal, faceTotal);
			faceLabels = new int[faceTotal][];
			int vertex = 0;
			int vertexCheck;
			if (clientFlag != 0) {
				vertexCheck = 0;
			} else {
				vertexCheck = 1;
			}
			while (true) {
				if (vertexCheck != 0) {
					if (vertexTotal <= vertex) {
						int face = 0;
						int faceCheck;
						if (clientFlag != 0) {
							faceCheck = 0;
						} else {
							faceCheck = 1;
						}
						faces: while (true) {
							if (faceCheck == 0) {
								int count = readEncodedInt(8840, data);
								int texture = readEncodedInt(8840, data);
								int texInfo = readEncodedInt(8840, data);
								int labelCount = readEncodedInt(8840, data);
								// Every face overwrites lightIntensity and lightAmbient, so the
								// values from the last face remain.
								lightIntensity = readEncodedInt(8840, data);
								lightAmbient = readEncodedInt(8840, data);
								int flag = readEncodedInt(8840, data);
								int[] vertices = new int[count];
								int corner = 0;
								int cornerCheck;
								if (clientFlag != 0) {
									cornerCheck = 0;
								} else {
									cornerCheck = 1;
								}
								while (true) {
									if (cornerCheck != 0) {
										if (~count >= ~corner) {
											int[] labels = new int[labelCount];
											int label = 0;
											int labelCheck;
											if (clientFlag != 0) {
												labelCheck = 0;
											} else {
												labelCheck = 1;
											}
											while (true) {
												if (labelCheck != 0) {
													if (labelCount <= label) {
														int newFace = addFace(texture, vertices, (byte) -115, count, texInfo);
														faceLabels[face] = labels;
														if (~flag != -1) {
															faceIntensity[newFace] = noColor;
															if (clientFlag != 0) {
																faceIntensity[newFace] = 0;
															}
														} else {
															faceIntensity[newFace] = 0;
														}
														face++;
														faceCheck = 1;
														continue faces;
													}
													labelCheck = 0;
													continue;
												}
												labels[label] = readEncodedInt(8840, data);
												label++;
												labelCheck = 1;
											}
										}
										cornerCheck = 0;
										continue;
									}
									vertices[corner] = readEncodedInt(8840, data);
									corner++;
									cornerCheck = 1;
								}
							}
							if (~face <= ~faceTotal) {
								pendingUpdate = 1;
								return;
							}
							faceCheck = 0;
						}
					}
					vertexCheck = 0;
				} else {
					// Java evaluates arguments left to right, so the three reads arrive as X, Y,
					// Z. Equal positions are stored only once, so vertexCount can end below
					// vertexTotal, and the file's indices line up only when the file repeats no
					// position.
					findOrAddVertex(readEncodedInt(8840, data), 12627, readEncodedInt(8840, data),
							readEncodedInt(8840, data));
					vertex++;
					vertexCheck = 1;
				}
			}
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex, "jb.<init>(" + (path != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Merge constructor that does not copy labels. The flags are set before merge's allocate reads
	 * them.
	 */
	private PolygonModel(PolygonModel[] sources, int count, boolean shared, boolean noBounds, boolean noLighting,
			boolean sharedFaceData) {
		lightY = 155;
		isVisible = true;
		noProjection = false;
		lightMagnitude = 256;
		lightZ = 95;
		this.unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		this.noFaceBounds = false;
		this.sharedBuffers = false;
		try {
			this.sharedBuffers = shared;
			faceDataShared = sharedFaceData;
			this.noFaceBounds = noBounds;
			this.unlit = noLighting;
			merge(false, true, count, sources);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.<init>(" + (sources != null ? "{...}" : "null") + ',' + count + ',' + shared + ',' + noBounds
							+ ',' + noLighting + ',' + sharedFaceData + ')');
		}
	}

	/**
	 * Merge constructor that copies labels. With one source, as copy uses it, each face keeps its
	 * labels unchanged, while several sources get the source index in front.
	 */
	private PolygonModel(PolygonModel[] sources, int count) {
		lightY = 155;
		isVisible = true;
		noProjection = false;
		lightMagnitude = 256;
		lightZ = 95;
		unlit = false;
		lightX = 180;
		noColor = 12345678;
		pendingUpdate = 1;
		lightAmbient = 32;
		unusedOffset = -1;
		maxExtent = 12345678;
		lightIntensity = 512;
		hasAlpha = false;
		skipNormals = false;
		faceDataShared = false;
		labelIndex = 0;
		noFaceBounds = false;
		sharedBuffers = false;
		try {
			merge(true, true, count, sources);
			return;
		} catch (RuntimeException ex) {
			throw FileBuffer.wrapException(ex,
					"jb.<init>(" + (sources != null ? "{...}" : "null") + ',' + count + ')');
		}
	}
}
