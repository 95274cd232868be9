/*
 * Loads and draws the resources of a MIDlet game in time-sliced steps. loadStep is called
 * repeatedly: the first call reads database entries from /db or /dbgame, and later calls work out
 * which images and objects the current context needs, then decode images, audio, data and extra
 * state a slice at a time. loadOutfits parses /outfits into outfit records that link animation
 * keys and frame lists to image indices and palettes, and drawOutfit uses these records to draw
 * animated sprites. All state is static, including one reusable dataBlob buffer and one dataStream
 * that the image and audio phases take turns using. loadOutfits must run before loadStep or
 * drawOutfit, because both index the arrays it allocates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {

	// Time budget in milliseconds for one loading slice
	static int frameRate=60;
	static AppTHQPiup instance;
	private static Graphics screenGraphics;

	private static int screenWidth;
	private static int screenHeight;
	private static int camY;
	private static int focusIndex;
	private static int cursorIndex;

	/**
	 * One slot for each object index 0 to 18; loadStep clears every slot that isObjectNeeded
	 * rejects.
	 */
	protected static final Object[] loadedObjects=new Object[19];

	private static Effect[] channels=new Effect[1];
	private static boolean audioReady;

	private static int[] optionValues={0,3,0};
	private static int[] defaultOptionValues={0,3,0};

	private static String[] stringTable=new String[253];
	private static final int[] recordIds=new int[253];
	static String currentText;

	// Loading progress: [0] total steps, [1] finished steps
	private static int[] loadProgress;

	/**
	 * Shared scratch buffer filled by readResource, readChunk and the image loader; pixelData can
	 * point to it, so any other read into it overwrites pixels kept for reuse within a group.
	 */
	private static byte[] dataBlob;
	/**
	 * Stays open across loading slices; the image phase closes and nulls it when done, so the
	 * audio phase can open /audio in its place.
	 */
	private static DataInputStream dataStream;

	private static int loadContext;
	/**
	 * Cursor through the image list while images load; the audio phase resets it to 0 when it
	 * opens its own stream.
	 */
	private static int loadIndex;
	private static int loadSubIndex;
	/**
	 * Copy of the extras from the last recomputation, compared element by element to detect a
	 * change.
	 */
	private static int[] loadExtras;

	private static boolean dataLoaded;
	private static boolean imagesLoaded;
	private static boolean audioLoaded;
	private static boolean extraLoaded;

	private static long lastLoadTime;
	private static boolean loadStarted;
	private static boolean reloadRequested;

	private static short[][] outfits;
	private static byte[][] imageInfo;
	private static byte[][] palettes;
	private static byte[][] paletteAlpha;

	private static Image[] images;
	/**
	 * Per-image mark: 1 when an outfit used by the current context references the image, otherwise
	 * 0.
	 */
	private static byte[] imageNeeded;
	private static int imageCount;

	/**
	 * True while no image of the current pixel group has read that group's pixel block, so the
	 * block must be skipped at the next group boundary.
	 */
	private static boolean groupUnread;
	private static byte[] pixelData;
	private static int pixelWidth;
	private static int pixelHeight;
	private static boolean pixelDataValid;

	private static short[][] valueTables;

	private static byte[][] textStyles;
	private static Font[] fonts;

	private static int counter;
	private static int menuDbCount;
	private static int gameDbCount;
	private static byte[][] dbEntries;
	private static byte[] dbEntryFlags;

	private static int[] rgbBuffer;
	private static int frameCount;
	private static boolean paused;
	private static int gameState;
	private static byte[] saveData;
	private static int bufferSize;
	private static int unlockedFlags;
	private static int pendingFlags;

	/**
	 * Fills dataBlob with a single read call and returns its count; exceptions are swallowed, so a
	 * resource that cannot be opened gives 0.
	 */
	private static int readResource(final String path) {
		int length=0;
		try {
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream(path));
			length=stream.read(dataBlob);
			stream.close();
		} catch(final Exception e) {
		}
		return length;
	}

	// Reads the chunk with the given index from a file of length-prefixed chunks into dataBlob
	private static int readChunk(final String path, final int index, final boolean unusedFlag) {
		// Each chunk is an unsigned-short length followed by that many bytes, and a zero length
		// ends the list. For index 2, chunks 0 and 1 are skipped and chunk 2 is read. Asking past
		// the end returns 0.
		int length=0;
		try {
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream(path));
			length=stream.readUnsignedShort();
			int chunk=0;
			while(length>0) {
				if(chunk==index) {
					stream.readFully(dataBlob, 0, length);
					break;
				}
				stream.skipBytes(length);
				length=stream.readUnsignedShort();
				chunk++;
			}
			stream.close();
			return length;
		} catch(final Exception e) {
		}
		return length;
	}

	private static int readBytes(final DataInputStream stream, final byte[] data, final int offset, final int length) throws IOException {
		stream.readFully(data, offset, length);
		return length;
	}

	private static boolean hasFlag(final int index, final int mask) {
		// With mask 0 this is always false, so loadStep in context 0 keeps only entries whose flag
		// byte is 0.
		if((getTableValue(8, index, 0)&mask)!=0) {
			return true;
		}
		return false;
	}

	// Runs one slice of resource loading; returns true once everything for the context is loaded
	private static final boolean loadStep(final int context, final int[] extras, final boolean unusedFlag, final boolean unusedFlag2) {
		// While channel 0 reports busy through update(true), nothing loads and the progress shows
		// 0 of 1.
		boolean blocked=false;
		for(int i=0; i<1; i++) {
			if(channels[0]!=null && channels[0].update(true)) {
				blocked=true;
				break;
			}
		}
		if(blocked) {
			loadProgress[0]=1;
			loadProgress[1]=0;
			return false;
		}
		final long now=Clock.now();
		// The first call only loads database entries and sets up the extra-load count; it returns
		// false, and the real work starts on the next call.
		if(!loadStarted) {
			lastLoadTime=now;
			final int count=context==0 ? menuDbCount : gameDbCount;
			final int base=context==0 ? 0 : menuDbCount;
			final String path=context==0 ? "/db" : "/dbgame";
			boolean fileRead=false;
			// Offset 4 skips the file header; the file is read only once a wanted entry turns out
			// to be missing, and then the offset catches up past the i earlier entries before
			// entry i is copied.
			int offset=4;
			for(int i=0; i<count; i++) {
				final boolean wanted=dbEntryFlags[i]==0 || hasFlag(dbEntryFlags[i], context);
				if(dbEntries[base+i]==null && wanted) {
					if(!fileRead) {
						readResource(path);
						fileRead=true;
						for(int j=0; j<i; j++) {
							offset+=getUnsignedShort(dataBlob, offset)+2;
						}
					}
					final int length=getUnsignedShort(dataBlob, offset);
					final byte[] entry=new byte[length];
					System.arraycopy(dataBlob, offset+2, entry, 0, length);
					dbEntries[base+i]=entry;
				} else if(!wanted) {
					dbEntries[base+i]=null;
				}
				// After the first read, every entry is stepped over, so offset always points to
				// entry i+1 when the next iteration starts.
				if(fileRead) {
					offset+=getUnsignedShort(dataBlob, offset)+2;
				}
			}
			int flagLoads=0;
			// Only the low 24 bits are pending requests; bit 0x1000000 is always unlocked and
			// counted.
			final int pending=pendingFlags&0xffffff;
			if(pending!=0) {
				unlockedFlags|=pending;
				flagLoads=countFlagLoads(pending);
			}
			final int baseFlag=0x1000000;
			unlockedFlags|=baseFlag;
			final int total=flagLoads+countFlagLoads(baseFlag);
			extraLoaded=total==0;
			if(!extraLoaded) {
				loadProgress[0]=total;
				loadProgress[1]=0;
			} else {
				loadProgress[0]=1;
				loadProgress[1]=0;
			}
			loadStarted=true;
			return false;
		}
		if(!reloadRequested && context==loadContext) {
			boolean changed;
			if(loadExtras==null && extras==null) {
				changed=false;
			} else {
				changed=true;
				if(loadExtras!=null && extras!=null && loadExtras.length==extras.length) {
					changed=false;
					for(int i=loadExtras.length-1; i>=0; i--) {
						if(loadExtras[i]!=extras[i]) {
							changed=true;
							break;
						}
					}
				}
			}
			// Unchanged context and extras: continue the current plan instead of recomputing it.
			if(!changed) {
				if(dataLoaded && imagesLoaded && audioLoaded && extraLoaded) {
					// Even when everything is already loaded, the result stays false until at
					// least 1000 ms have passed since loading started.
					if(now-lastLoadTime<1000L) {
						return false;
					}
					loadStarted=false;
					return true;
				}
				final int timeBudget=frameRate;
				boolean working;
				// Phases run in a fixed order, images then audio then data then extra, and the
				// loop always runs at least once. It keeps going until all phases are done or
				// frameRate milliseconds have passed since this call began.
				do {
					if(!imagesLoaded) {
						imagesLoaded=loadImages();
						working=true;
					} else if(!audioLoaded) {
						if(dataStream==null) {
							dataStream=new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
							loadSubIndex=0;
							loadIndex=0;
						}
						audioLoaded=loadAudioStep();
						working=true;
					} else if(!dataLoaded) {
						beginDataLoad();
						dataLoaded=loadDataStep();
						working=true;
					} else if(!extraLoaded) {
						extraLoaded=instance.loadGameDataStep();
						working=true;
					} else {
						working=false;
					}
				} while(working && Clock.now()-now<timeBudget);
				return false;
			}
		}
		// A new context, changed extras or an explicit reload request recomputes what must be
		// loaded; progress is then rebuilt as the remaining extra count plus missing images,
		// needed objects and pending data.
		reloadRequested=false;
		loadContext=context;
		if(extras!=null) {
			if(loadExtras==null || loadExtras.length!=extras.length) {
				loadExtras=new int[extras.length];
			}
			System.arraycopy(extras, 0, loadExtras, 0, extras.length);
		} else {
			loadExtras=null;
		}
		int pendingExtra;
		if(extraLoaded) {
			pendingExtra=0;
		} else {
			pendingExtra=loadProgress[0];
		}
		int missingImages=0;
		for(int i=0; i<imageCount; i++) {
			imageNeeded[i]=0;
		}
		// Mark every image used by an outfit of the current context or its extras
		for(int i=0; i<78; i++) {
			boolean used;
			if(outfits[i]!=null) {
				if(!hasFlag(getTableValue(6, i, 0), loadContext)) {
					used=false;
					if(loadExtras!=null) {
						for(int j=loadExtras.length-1; j>=0; j--) {
							if(loadExtras[j]==i) {
								used=true;
								break;
							}
						}
					}
				} else {
					used=true;
				}
			} else {
				used=false;
			}
			if(used) {
				final int frames=getFrameCount(i);
				final short[] outfit=outfits[i];
				for(int j=0; j<frames; j++) {
					imageNeeded[getFrameImage(outfit, j)]=1;
				}
			}
		}
		// Images that are no longer needed are released here; needed images already in memory are
		// kept and not counted again.
		for(int i=0; i<imageCount; i++) {
			if(imageNeeded[i]==0) {
				images[i]=null;
			} else if(images[i]==null) {
				missingImages++;
			}
		}
		// The image scan restarts from index 0 with the first group treated as unread.
		loadIndex=0;
		groupUnread=true;
		imagesLoaded=missingImages==0;
		int objectCount=0;
		for(int i=0; i<19; i++) {
			final boolean needed=isObjectNeeded(i);
			if(needed) {
				objectCount++;
			}
			if(!needed) {
				loadedObjects[i]=null;
				for(int j=0; j<1; j++) {
					// A channel still playing an object that was just released is stopped and
					// detached.
					if(channels[j]!=null && channels[j].getSource()!=null && channels[j].getSource().getIndex()==i) {
						channels[j].stop();
						channels[j].source=null;
					}
				}
			}
		}
		audioLoaded=objectCount==0;
		final int dataCount=countDataToLoad();
		dataLoaded=dataCount==0;
		loadProgress[0]=pendingExtra+missingImages+objectCount+dataCount;
		return false;
	}

	private static void drawOutfit(final Graphics graphics, final int outfit, final int x, final int y) {
		drawOutfit(graphics, outfit, x, y, 0);
	}

	private static int getOutfitWidth(final int outfit) {
		// Header short 5 is the frame width, read as unsigned.
		return outfits[outfit][5]&0xffff;
	}

	private static int getOutfitHeight(final int outfit) {
		return outfits[outfit][6]&0xffff;
	}

	private static Image getOutfitImage(final int outfit, final int frame) {
		final int image=getFrameImage(outfits[outfit], frame);
		return images[image];
	}

	private static void loadOutfits() {
		try {
			// Fixed at 78 slots to match the loop in loadStep; slots past the file's outfit count
			// stay null.
			outfits=new short[78][];
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			imageCount=stream.readUnsignedShort();
			imageInfo=new byte[imageCount][];
			imageNeeded=new byte[imageCount];
			images=new Image[imageCount];
			for(int i=0; i<imageCount; i++) {
				final byte[] info=new byte[5];
				// Only bytes 2 to 4 come from the file (mode, then a big-endian group number);
				// bytes 0 and 1 later receive the palette index from the header of an outfit that
				// uses the image.
				readBytes(stream, info, 2, 3);
				imageInfo[i]=info;
			}
			final int outfitCount=stream.readUnsignedShort();
			stream.readByte();
			for(int i=0; i<outfitCount; i++) {
				final byte[] header=new byte[14];
				readBytes(stream, header, 0, 14);
				final int keyCount=stream.readUnsignedShort();
				final byte[] keys=new byte[keyCount*4<<1];
				readBytes(stream, keys, 0, keyCount*4<<1);
				final int frames=stream.readUnsignedShort();
				final byte[] frameList=new byte[frames<<1];
				readBytes(stream, frameList, 0, frames<<1);
				// Layout: 7 header shorts, key count, 4 shorts per key, frame count, frame image indices
				final short[] outfit=new short[8+keyCount*4+1+frames];
				outfits[i]=outfit;
				for(int j=0; j<7; j++) {
					outfit[j]=getShort(header, j<<1);
				}
				outfit[7]=(short)keyCount;
				for(int j=0; j<keyCount*4; j++) {
					outfit[j+8]=getShort(keys, j<<1);
				}
				outfit[8+keyCount*4]=(short)frames;
				for(int j=0; j<frames; j++) {
					outfit[8+keyCount*4+1+j]=getShort(frameList, j<<1);
				}
				final int count=getFrameCount(i);
				for(int j=0; j<count; j++) {
					final int image=getFrameImage(outfit, j);
					imageInfo[image][0]=header[0];
					imageInfo[image][1]=header[1];
				}
			}
			final int paletteCount=stream.readUnsignedShort();
			palettes=new byte[paletteCount][];
			paletteAlpha=new byte[paletteCount][];
			for(int i=0; i<paletteCount; i++) {
				// Each palette entry takes 3 bytes; the alpha table is optional, and its slot
				// stays null when its length is 0.
				final int size=stream.readUnsignedShort()*3;
				final byte[] colors=new byte[size];
				readBytes(stream, colors, 0, size);
				palettes[i]=colors;
				final int alphaSize=stream.readUnsignedShort();
				if(alphaSize>0) {
					final byte[] alpha=new byte[alphaSize];
					readBytes(stream, alpha, 0, alphaSize);
					paletteAlpha[i]=alpha;
				}
			}
			stream.close();
			return;
		} catch(final Exception e) {
			return;
		}
	}

	private static boolean loadImages() {
		// Unneeded indices are stepped over quickly, but the loop stops after the first image it
		// actually decodes, so each call costs at most one decode.
		for(boolean loaded=false; loadIndex<imageCount && !loaded; loaded=loadNextImage()) {
		}
		if(loadIndex==imageCount) {
			try {
				dataStream.close();
			} catch(final Exception e) {
			}
			dataStream=null;
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded=false;
		try {
			if(dataStream==null) {
				dataStream=new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				dataStream.skipBytes(5);
			}
			final int group=getImageGroup(loadIndex);
			// Images in the same group share one pixel block (width, height, then width*height
			// bytes). At a group boundary, the previous block is skipped unless some image already
			// read it, which keeps the stream aligned with the next block.
			if(loadIndex!=0 && group!=getImageGroup(loadIndex-1)) {
				pixelDataValid=false;
				if(groupUnread) {
					// Skip the pixel data of a group that was not needed
					pixelWidth=dataStream.readUnsignedShort();
					pixelHeight=dataStream.readUnsignedShort();
					final int size=pixelWidth*pixelHeight;
					dataStream.skipBytes(size);
				}
				groupUnread=true;
			}
			final boolean reuse=hasLoadedInGroup(group, loadIndex);
			if(imageNeeded[loadIndex]==1 && images[loadIndex]==null) {
				groupUnread=false;
				final byte[] info=imageInfo[loadIndex];
				final int palette=(info[0]&0xff)<<8|info[1]&0xff;
				final int mode=info[2]&0xff;
				// An image whose group already has a loaded predecessor reuses the pixels in
				// pixelData instead of reading the block again.
				if(!reuse) {
					pixelWidth=dataStream.readUnsignedShort();
					pixelHeight=dataStream.readUnsignedShort();
					pixelDataValid=true;
					pixelData=dataBlob;
					readBytes(dataStream, pixelData, 0, pixelWidth*pixelHeight);
				}
				final boolean rotated=decodeImage(rgbBuffer, pixelData, pixelWidth, pixelHeight, palettes[palette], paletteAlpha[palette], mode);
				// When decodeImage reports a rotation, width and height are swapped for the RGB
				// image.
				final Image image=Image.createRGBImage(rgbBuffer, rotated ? pixelHeight : pixelWidth, rotated ? pixelWidth : pixelHeight, true);
				loadProgress[1]++;
				images[loadIndex]=image;
				loaded=true;
			}
		} catch(final Exception e) {
		}
		// The cursor always advances, even when decoding throws, so one bad image cannot stall
		// loading.
		loadIndex++;
		return loaded;
	}

	private static boolean hasLoadedInGroup(final int group, final int index) {
		// Walks back through consecutive images of the same group. Example: images 4, 5 and 6
		// share a group, and only 4 is loaded; asking for 6 checks 5, then 4, and returns true.
		if(pixelDataValid && index>0 && group==getImageGroup(index-1)) {
			if(images[index-1]!=null) {
				return true;
			}
			return hasLoadedInGroup(group, index-1);
		}
		return false;
	}

	private static int getImageGroup(final int index) {
		final byte[] info=imageInfo[index];
		return(info[3]&0xff)<<8|info[4]&0xff;
	}

	private static int getFrameCount(final int outfit) {
		return outfits[outfit][8+((outfits[outfit][7]&0xffff)<<2)];
	}

	private static final int getFrameImage(final short[] outfit, final int frame) {
		final int listStart=8+((outfit[7]&0xffff)<<2);
		// The frame number wraps modulo the frame count, so frame 5 of a 3-frame outfit picks
		// entry 2; the count must not be 0.
		return outfit[listStart+1+frame%outfit[listStart]];
	}

	private static void drawOutfit(final Graphics graphics, final int outfit, final int x, final int y, final int time) {
		final short[] data=outfits[outfit];
		int drawX=x+data[3];
		int drawY=y+data[4];
		final int frameWidth=data[5]&0xffff;
		final int frameHeight=data[6]&0xffff;
		final short anchor=data[1];
		final int keyCount=data[7]&0xffff;
		final short speed=data[2];
		// Bit 0x80 scales the low 7 bits by 10, so 0x85 gives 50 time units per key and 0x05 gives
		// 5.
		final int frameTime=(speed&0x80)!=0 ? (speed&0x7f)*10 : speed&0x7f;
		int frame=time;
		short transform=0;
		if(keyCount>0) {
			// Each key is 4 shorts: frame, transform, x offset, y offset. Example: time 120, frame
			// time 50 and 3 keys select key 120/50%3 = 2, at index 16.
			final int key=8+(time/frameTime%keyCount<<2);
			transform=data[key+1];
			drawX+=data[key+2];
			drawY+=data[key+3];
			frame=data[key+0]&0xffff;
		}
		// A single image larger than one frame is drawn as a sprite sheet
		boolean sheet=true;
		Image image=null;
		// The frame list length is the array length minus 8+4*keys+1, so only outfits with at most
		// four frame entries can be drawn as a sheet, and the sheet is always frame entry 0.
		if(data.length>(keyCount<<2)+13) {
			sheet=false;
		} else {
			image=images[getFrameImage(data, 0)];
			final int width=image.getWidth();
			final int height=image.getHeight();
			if(frameWidth==0 || frameHeight==0 || width<=frameWidth && height<=frameHeight || height<=frameWidth && width<=frameHeight) {
				sheet=false;
			}
		}
		if(sheet) {
			// Anchor bits follow the MIDP Graphics constants (8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2
			// VCENTER), turned into a top-left position because the region is drawn with anchor
			// 20, TOP|LEFT.
			if((anchor&8)>0) {
				drawX-=frameWidth;
			} else if((anchor&1)>0) {
				drawX-=frameWidth>>1;
			}
			if((anchor&0x20)>0) {
				drawY-=frameHeight;
			} else if((anchor&2)>0) {
				drawY-=frameHeight>>1;
			}
			final int width=image.getWidth();
			// At least one column. Example: a 96-pixel-wide sheet with 32-pixel frames has 3
			// columns, so frame 4 is taken from x=32, one frame height down.
			final int columns=(frameWidth>width ? frameWidth : width)/frameWidth;
			drawRegion(graphics, image, frame%columns*frameWidth, frame/columns*frameHeight, frameWidth, frameHeight, transform, drawX, drawY, 20);
			return;
		}
		final Image frameImage=images[getFrameImage(data, frame)];
		if(transform==0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, drawX, drawY, anchor);
	}

	private static void initTextStyle(final int index, final int color) {
		// Bytes 2 to 4 hold the red, green and blue parts of color; the other bytes are zero, and
		// the font is the default system, plain, medium font.
		final byte[] style=new byte[7];
		style[0]=0;
		style[1]=0;
		style[2]=(byte)(color>>16);
		style[3]=(byte)(color>>8);
		style[4]=(byte)color;
		style[5]=0;
		style[6]=0;
		textStyles[index]=style;
		fonts[index]=Font.getFont(0, 0, 0);
	}

	private static int drawString(final int style, final String text, final int x, final int y, final int anchor) {
		// Draws the whole text on the screen's Graphics and returns whatever drawSubstring
		// returns.
		return drawSubstring(style, screenGraphics, text, 0, text.length(), x, y, anchor);
	}
}
