/*
 * Shared helpers for a 176×220 MIDP game: reading length-prefixed UTF-8 tables from resource
 * streams, drawing numbers, marked-up text, boxes and bars, saving small records in RMS, keeping a
 * game clock and sending SMS. Text data flows from readString into parseTable, which uses
 * findSeparators twice, once for rows and once for fields, and readRecords, readQueue,
 * readShortArray and readIntArray are built on that. Static scratch storage (buffer, splitIndexes,
 * fieldIndexes, digitBuffer) is reused by every call, so each result must be taken before the next
 * call of the same kind. Most drawing helpers finish by widening the clip back to the whole
 * 176×220 screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameUtil {
	/**
	 * Two off-screen images of screen size, each paired with the Graphics at the same index in
	 * screenGraphics.
	 */
	public static Image[] buffers = {Image.createImage(176, 220), Image.createImage(176, 220)};
	public static Graphics[] screenGraphics = {buffers[0].getGraphics(), buffers[1].getGraphics()};
	/**
	 * Scratch space for readString; a string longer than its 15360 bytes makes readFully throw, so
	 * readString returns null.
	 */
	public static byte[] buffer;
	public static DataInputStream resourceStream;
	public static int resourceIndex;
	private static Random random;
	/**
	 * Separator positions of the rows found by the latest parseTable call; overwritten by each
	 * call.
	 */
	private static IntList splitIndexes;
	private static IntList fieldIndexes;
	/**
	 * Digits of the number being drawn, least significant first, with an optional sign code at the
	 * end.
	 */
	private static byte[] digitBuffer;
	/**
	 * Wall-clock millis at the last setGameTime; getGameTime measures elapsed time from here.
	 */
	private static long startTime;
	private static long baseTime;
	/**
	 * Marks the ASCII letters and digits.
	 */
	private static boolean[] validChars;
	private GameUtil() {
	}
    static {  

        // Both off-screen Graphics get the same font so text looks the same whichever buffer is
        // drawn into.
        screenGraphics[0].setFont(ConstantTable.font);
		screenGraphics[1].setFont(ConstantTable.font);      
        buffer = new byte[15360];
        random = new Random(System.currentTimeMillis());
        splitIndexes = new IntList(99);
        fieldIndexes = new IntList(99);
        digitBuffer = new byte[9];
        validChars = new boolean[256];
        int chCode;
        for (chCode = ('a'); chCode <= ('z'); chCode++) {
            validChars[chCode] = true;
        }
        for (chCode = ('A'); chCode <= ('Z'); chCode++) {
            validChars[chCode] = true;
        }
        for (chCode = ('0'); chCode <= ('9'); chCode++) {
            validChars[chCode] = true;
        }  
    } 
    
  
    /**
     * Math.abs keeps the remainder non-negative, so the result lies in 0..range-1; range must be
     * positive.
     */
    public static int nextRandom(int range) {
		return Math.abs(random.nextInt()) % range;
	}    
 
    /**
     * Fills places with from-1, each separator position, then until, so consecutive entries bound
     * one segment; returns the number of segments, which is places.size - 1. Quotes toggle the
     * inside-quotes state only when sep is a space, so row separators are never protected by
     * quotes. Example for "1 \"x y\" 2": places becomes [-1, 1, 7, 9] and the result is 3.
     */
    private static int findSeparators(String text, char sep, int from, int until,
			IntList places) {
		int pos;
		boolean outsideQuotes = true;
		places.clear();
		places.add(from - 1);
		for (pos = from; pos < until; pos++) {
			char ch = text.charAt(pos);
			if (sep == ' ' && ch == '"') {
				outsideQuotes = !outsideQuotes;
			}
			if (outsideQuotes && ch == sep) {
				places.add(pos);
			}
		}
		places.add(until);
		return places.size - 1;
	}
    
    public static Object[] parseTable(String s, char rowSeparator, char fieldSeparator) {
    	// One is subtracted because rows end in a separator: "a b;c d;" gives positions [-1, 3, 7,
    	// 8] and three segments, and the empty one after the last ';' is dropped, leaving two
    	// rows.
    	int rowCount = findSeparators(s, rowSeparator, 0, s.length(), splitIndexes) - 1;
    	Object[] rows = new Object[rowCount];
    	for (int row = 0; row < rowCount; row++) {
    		// Fields run from just after one row separator up to the next one, so the ';' is never
    		// part of a field.
    		int fieldCount = findSeparators(s, fieldSeparator, splitIndexes.get(row) + 1, 
    				splitIndexes.get(row + 1), fieldIndexes);
    		String[] fields = new String[fieldCount];
    		for (int field = 0; field < fieldCount; field++) {
    			int begin = (fieldIndexes.get(field) + 1);
    			// One leading and one trailing quote are stripped, so "\"x y\"" yields x y with
    			// its inner space kept; a field of length zero would read the neighbouring
    			// separator here.
    			if (s.charAt(begin) == '"') {
    				begin++;		
    			}
    			int end = fieldIndexes.get(field + 1);
    			if (s.charAt(end - 1) == '"') {
    				end--;
    			}
    			fields[field] = s.substring(begin, end);
    		}
    		rows[row] = fields;
    	} return rows;
    }  
    
    /**
     * The first byte is the length; 0 means null, and 255 means a 16-bit length follows. Any read
     * or decoding failure also yields null.
     */
    public static String readString(DataInputStream in) {
        try {
                int len;
                if ((len = in.readUnsignedByte()) <= 0) {
                    return null;
                } else { 
                    // A length byte of 255 is followed by a little-endian 16-bit length
                    if (len == 255) {
                        len = in.readUnsignedShort();
                        // Swaps the two bytes read big-endian: bytes 0x10 0x02 read as 0x1002
                        // become 0x0210, which is 528.
                        len = len >> 8 | (len & 0xff) << 8;
                    }
                    in.readFully(buffer, 0, len);
                    return new String(buffer, 0, len, "UTF-8");
                } 
             
        } catch (Exception e) {
        } 
          return null;
    } 
   
    /**
     * Yields the rows of a ';'-terminated, space-separated table, each a String[]; null when the
     * string is missing or empty.
     */
    public static Object[] readRecords(DataInputStream in) {
        String recs;
        if ((recs = readString(in)) != null && recs.length() > 0) {
            return parseTable(recs, ';', ' ');
        } else {
            return null;
        }
    }
    
    public static Queue readQueue(DataInputStream in) {
    	String recs;
        if ((recs = readString(in)) != null && recs.length() > 0) {
            Object[] rows = parseTable(recs, ';', ' ');
            return new Queue(rows);
        } else {
            return null;
        }
    }
    
    /**
     * Only the first row is used; each field is parsed as an int and cut to 16 bits, and a field
     * that is not a number makes parseInt throw.
     */
    public static short[] readShortArray(DataInputStream in) {
        short[] values = null;
        Object[] records;
        if ((records = readRecords(in)) != null) {
            String[] fields = (String[])records[0];
            values = new short[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = (short) Integer.parseInt(fields[i]);
            }
        } return values;
    } 
    
    public static int[] readIntArray(DataInputStream in) {
        int[] values = null;
        Object[] records;
        if ((records = readRecords(in)) != null) {
            String[] fields = (String[]) records[0];
            values = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = Integer.parseInt(fields[i]);
            }
        } return values;
    }
    
    /**
     * With idx -1 the parent path is opened as is; otherwise a numbered file under a folder
     * derived from parent is opened. Both cases reset resourceIndex to -1.
     */
    public static void openResource(String parent, int idx) {
    	if (idx == -1) {
    		resourceStream = new DataInputStream(GameUtil.class.getResourceAsStream(parent));
    		resourceIndex = -1;
    	} else {
    		parent = resourcePath(parent, idx);
    		resourceStream = new DataInputStream(GameUtil.class.getResourceAsStream(parent));
    		resourceIndex = -1;
    	}
    }

	/**
	 * Keeps the part of parent before its first '.', appends "/idx" and picks an extension from
	 * the name: "mapdata.bin" with 3 gives "mapdata/3.map". Parent must contain a '.', or indexOf
	 * returns -1 and substring throws.
	 */
	private static String resourcePath(String parent, int idx) {
		StringBuffer path = new StringBuffer(79);
		path.append(parent.substring(0, parent.indexOf(".")));
		path.append('/').append(idx);
		if (parent.indexOf("mapdata") > -1) {
			path.append(".map");
		} else if (parent.indexOf("scene") > -1) {
			path.append(".sce");
		} else {
			path.append(".png");
		}
		return path.toString();
	}

	
    
    /**
     * Reads digits from end-1 backwards, multiplying the place value by ten each step; only a
     * leading '-' is recognised and other characters are not checked. Example "-12" from 0 to 3:
     * begin moves to 1, result 2·1 + 1·10 = 12, returned as -12.
     */
    public static int parseIntRange(String value, int begin, int end) {
    	boolean negative = false;
    	if (value.charAt(begin) == '-') {
			negative = true;    			
    		begin++;
		}
    	int result = 0;
    	for (int place = 1; end-- > begin; place = place * 10) {
			result = result + (value.charAt(end) - '0') * place; 
		}
        return negative ? -result : result;
    }
    
    /**
     * Characters above 0x100 count as full-width glyphs of 16 px; the rest use the 8 px bitmap
     * cells.
     */
    private static int charWidth(char ch) {
    	if (ch > 0x100) {
    		return 16;
    	} else {
	        return 8;
    	}
    }

   
    /**
     * Matches the advance drawText uses, so the markup characters '|', '(' and ')' add no width. A
     * null text measures 0.
     */
    public static int textWidth(String text) {
        if (text == null) {
            return 0;
        } else {
            int textWidthPx = 0;
            for (int i = 0; i < text.length(); i++) {
            	char ch;
            	switch (ch = text.charAt(i)) {
            	 case '|': case '(': case ')': {
             		// Markup character, compute no width
             		break;
             	 }
             	 default: {
             		 textWidthPx += charWidth(ch);
             	 }
             } 
            } 
            return textWidthPx;
        }
    }

    
    public static void drawNumber(int val, boolean showSign, int align, Graphics target, 
    		int left, int top) {

		Bitmap sheetAscii = GameData.getImage("ascii");
        if (sheetAscii == null) {
            return;
        }
        // Zero counts as not positive, so with showSign it gets the same sign code as a negative
        // number.
        boolean positive = val > 0;
        int absVal = Math.abs(val);
        int digits = 0;
        // Decompose number into digits
        if (absVal != 0) {
        	while (absVal > 0) {
        		digitBuffer[digits++] = (byte)(absVal % 10);
        		absVal = absVal / 10;
        	}
        } else {        	
        	digitBuffer[digits++] = 0;
        }
        // Additional char to show positive or negative if necessary
        if (showSign) {
        	// Sign codes 10 and 11 go last in the buffer, so they are drawn first, to the left of
        	// the digits.
        	digitBuffer[digits++] = (byte)(positive ? 10 : 11);
        }
        int drawLeft = left;
        // Align 1 centres on left and align 2 right-aligns, at 8 px per glyph: three glyphs
        // centred on 100 start at 100 - 24/2 = 88.
        if (align == 1) {
        	drawLeft = left - 8 * digits / 2;
        } else if (align == 2) {
        	drawLeft = left - 8 * digits;
        }
        // Render digits backwards to show in right order from left to right
        for (int i = digits - 1; i >= 0; i--) {
        	// Adding 15 maps digit d to the frame drawText uses for the character '0' + d, because
        	// the ascii sheet frames start at code 33.
        	sheetAscii.drawFrame(target, digitBuffer[i] + 15, drawLeft, top + 1);
        	drawLeft += 8;
        }
        // Reset clip
        target.setClip(0, 0, 176, 220);
	} 
    
    /**
     * Like drawNumber, but the digit value is the frame index and the step is the sprite's frame
     * width; no sign is drawn.
     */
    public static void drawNumberWithSprite(int val, int align, Bitmap sprite,
    		Graphics target, int drawLeft, int drawTop) {
    	// No +/- mark is drawn with sprites
    	int i, digits = 0;
        int absVal = Math.abs(val);
        if (absVal != 0) {
        	while (absVal > 0) {
        		digitBuffer[digits++] = (byte)(absVal % 10);
        		absVal /= 10;
        	}
        } else {        	
        	digitBuffer[digits++] = 0;
        }
        int spriteWidth = sprite.getFrameWidth(), drawX = drawLeft;
        if (align == 1) {
        	drawX = drawLeft - spriteWidth * digits / 2;
        } else if (align == 2) {
        	drawX = drawLeft - spriteWidth * digits;
        }
        for (i = digits - 1; i >= 0; i--) {
        	sprite.drawFrame(target, digitBuffer[i], drawX, drawTop);
        	drawX += spriteWidth;
        }
        // Reset clip
        target.setClip(0, 0, 176, 220);
    }
    
    /**
     * Lays out text inside width pixels, breaking at '|' or when the next glyph would pass the
     * right edge; '(' and ')' switch between the highlight colour and white. Only lines startLine
     * to startLine+maxLines-1 are drawn, and earlier lines do not move drawTop, so drawing begins
     * at the given top. Returns the total number of lines laid out, drawn or not.
     */
    public static int drawText(String text, int width, int startLine, int maxLines, 
    		Graphics target, int drawLeft, int drawTop) {
		Bitmap sheetAscii = GameData.getImage("ascii");
        int drawX = drawLeft, lineCount = 0;
        // A width or maxLines of 0 means no limit, taken as 999.
        if (width == 0) {
        	width = 999;
        } if (maxLines == 0) {
        	maxLines = 999;
        } 
        target.setColor(0xFFFFFF);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '(':
            	target.setColor(0xFFF082);
            	break;
            case ')':
            	target.setColor(0xFFFFFF);
            	break;
            case '|':
            	{
                // Break in lines and reset width when encountered special separator character
                drawX = drawLeft;
                // drawTop moves down only for lines at or after startLine, so skipped lines take
                // no space.
                if (lineCount >= startLine) {
                	drawTop += 18;
                } lineCount++;
                break;
            	}
            default:   // General character, print with or without breaking lines or space
            {
            	if (drawX + charWidth(ch) > (drawLeft + width)) {
            		drawX = drawLeft;
			        if (lineCount >= startLine) {
			        		drawTop += 18;
			        } lineCount++;
                }
                // Spaces are never drawn but still advance drawX by 8.
                if (lineCount >= startLine && lineCount <= startLine + maxLines - 1) {
	                switch (ch) {
	                case ' ':
	                	break;
	                default:
	                	if (ch > 0xFF) {
		                	// drawChar is limited by the current clip, so the clip is widened to
		                	// the whole screen before a full-width glyph is drawn with the font.
		                	target.setClip(0, 0, 176, 220);
	                		target.drawChar(ch, drawX, drawTop, 0);
	                    } else {
	                        // Sheet frame 0 is the character with code 33, so 'A' (65) is frame
	                        // 32.
	                        sheetAscii.drawFrame(target, ch - 33, drawX, drawTop + 1);
	                    } 
	                }
                }
                drawX += charWidth(ch);
            	} 
            }
        } target.setClip(0, 0, 176, 220);
        return lineCount + 1; // Line count is zero-based
    }
    
    /**
     * Rebuilds items from parallel arrays; descriptions and listModes may be null, giving "" and
     * -1, but when present they must be at least as long as names.
     */
    public static void fillItems(Vector items, String[] names, String[] descriptions, int[] listModes) {
		items.removeAllElements();
		for (int i = 0; i < names.length; i++) {
			GoodsItem item = new GoodsItem(0, (byte)0, names[i], descriptions == null ? "" : descriptions[i], (short)0, null, null);
			item.listMode = (byte)(listModes == null ? -1 : listModes[i]);
			items.addElement(item);
		} 
	}   
    
    public static int sign(int n) {
    	if (n > 0) {
    		return 1;
    	} else if (n < 0) {
    		return -1;
    	} else {
    		return 0;
    	}
    }
    
    public static int parseSuffixNumber(String value) {
    	int index;
    	if ((index = value.indexOf('_', 0)) < 0) {
    		return -1;
    	} else {
    		return parseIntRange(value, index + 1, value.length());
    	}
    }
    
    /**
     * Cost grows quadratically: level 1 gives 30, level 3 gives 10·3·2 + 30 = 90.
     */
    public static int levelCost(int level) {
        return 10 * level * (level - 1) + 30;
    }
    
    public static int clamp(int n, int max) {
    	if (n < 0) {
    		return 0;
    	} else if (n > max) {
    		return max;
    	} else {
    		return n;
    	}
	}
    
    /**
     * The four corner pixels are left out of the outline, which rounds the box corners; the fill
     * covers the inside in the current colour.
     */
    public static void drawBox(Graphics target, int left, int top, int width, int height) {
    	int right  = left + width;
    	int bottom = top  + height;
    	target.drawLine(left + 1 , top    , right - 1 , top   ); // Top
    	target.drawLine(left + 1 , bottom , right - 1 , bottom); // Bottom
    	target.drawLine(left     , top + 1, left      , bottom - 1); // Left
    	target.drawLine(right    , top + 1, right     , bottom - 1); // Right
    	target.fillRect(left + 1 , top + 1, width - 1, height - 1); // Background
    } 

    /**
     * Fills the area grown by spacing on every side, then draws two outlines one and two pixels
     * further out in different colours.
     */
    public static void drawPanel(Graphics target, int left, int top, int width, int height, int spacing) {
    	int doubled = spacing * 2;
        target.setColor(0x490C23);
        target.fillRect(left - spacing, top - spacing, width + doubled, height + doubled);
        target.setColor(0x746F45);
        target.drawRect(left - spacing - 1, top - spacing - 1, width + doubled + 1, height + doubled + 1);
        target.setColor(0xC87039);
        target.drawRect(left - spacing - 2, top - spacing - 2, width + doubled + 3, height + doubled + 3);
    } 

	/**
	 * Frames 0 to 3 of the border sheet are the top-left, top-right, bottom-left and bottom-right
	 * corners, placed margin+2 px outside the box and pulled inward by their own size on the right
	 * and bottom edges.
	 */
	public static void drawFrame(Graphics target, int left, int top, int width, int height,
			int margin) {
		Bitmap frame = GameData.getImage("border");
		int fw = frame.getFrameWidth(), fh = frame.getFrameHeight();

			frame.drawFrame(target, 0, left - margin - 2, top - margin - 2);
			frame.drawFrame(target, 1, left + width + margin + 2 - fw, top - margin - 2);
			frame.drawFrame(target, 2, left - margin - 2, top + height + 2 + margin - fh);
			frame.drawFrame(target, 3, left + width+ margin + 2 - fw, top + height + 2 + margin - fh);

		target.setClip(0, 0, 176, 220);
	}   
	
	public static void drawBar(GameCharacter member, boolean health, 
			boolean showNumbers, boolean hideMax, Graphics target, int left, int top, int width,
			int height) {
		// max starts at 1 so the fill width can still be divided out when member is null; the bar
		// is then drawn empty.
		int max = 1, current = 0;
		int backColor = 0, fillColor = 0;

		if (health) {
			if (member != null) {
				current = member.getStat(3, 0);
				max = member.getStat(2, 3);				
			}
			backColor = 0xFF0000; fillColor = 0xFFFFAD; 
		} else {
			if (member != null) {
				current = member.getStat(5, 0);
				max = member.getStat(4, 3);
			}
			backColor = 0x4545AE; fillColor = 0x28C6D1;
		} int yShift = 0;
		
		if (showNumbers) {
			
			Bitmap iconStateNum = GameData.getImage("statenum");
			Bitmap iconFlag   = GameData.getImage("flag");
			if (health) {
				iconFlag.drawFrame(target, 2, left - 2, top);
			} else {
				iconFlag.drawFrame(target, 3, left - 2, top);
			} 
			drawNumberWithSprite(current, 0, iconStateNum, target, left + 8, top);
			if (!hideMax) {
				iconStateNum.drawFrame(target, 10, left + 29, top);
				drawNumberWithSprite(max, 0, iconStateNum, target, left + 33, top);
			} yShift += 7; 
		}
			
		target.setClip(0, 0, 176, 220);
		// Draw empty frame and background
		target.setColor(0x370606);
        target.drawRect(left - 1, top + yShift, width + 1, height + 1); 
        target.setColor(backColor);
        target.fillRect(left, top + yShift + 1, width, height);
	     
		// Draw colored progress
        target.setColor(fillColor);
        int fillWidth = 0;
		if (member != null) {
			fillWidth = current * width / max;
			// A non-zero value always shows at least one pixel: current 5, max 200, width 30 gives
			// 150/200 = 0, raised to 1.
			if (fillWidth < 1 && current != 0) {
				fillWidth = 1;
			} 
		} 
        target.fillRect(left, top + yShift + 1, fillWidth, height);
	} 
	
	/**
	 * Only items whose type is 10 to 19 get stars. stats[2] holds the rank: its ones digit is the
	 * number of stars and its tens digit the frame used, so rank 23 draws three stars of frame 2,
	 * going left from left.
	 */
	public static void drawStars(GoodsItem item, Graphics target, int left, int top) {
		byte type = item.type;
		if (type < 10 || type >= 20) {
			return;
		} short rank = item.stats[2];
		Bitmap star = GameData.getImage("star");
		int i, starWidth = star.getFrameWidth();
		for (i = 1; i <= rank % 10; i++) {
			star.drawFrame(target, rank / 10, left - i * (starWidth + 2), top + 3);
		} 
		target.setClip(0, 0, 176, 220);
	}   
	
	private static boolean deleteStore(String id) {
    	try {
			RecordStore.deleteRecordStore(id);
    	} catch (Exception e) {
    		return false;
    	} return true;
    }
	
	/**
	 * The store is deleted first, so the data becomes its only record, with ID 1, which loadRecord
	 * reads back; returns false if opening or adding fails.
	 */
	public static boolean saveRecord(String id, byte[] data, int count) {
    	deleteStore(id);
    	RecordStore store = null;
    	try {
	    	store = RecordStore.openRecordStore(id, true);
	    	store.addRecord(data, 0, count);
    	} catch (Exception e) {
    		return false;
    	} finally {
    		try {
    			// An exception from close, including when the store never opened, is ignored.
    			store.closeRecordStore();
    		} catch (Exception eX) {
    		}
    	} return true;
    }
	
	/**
	 * Returns record 1 of the named store, or null if the store or record does not exist.
	 */
	public static byte[] loadRecord(String id) {
		byte[] data = null;
		RecordStore store = null;
    	try {
		store = RecordStore.openRecordStore(id, false);
		data = store.getRecord(1);
    	} catch (Exception e) {
			data = null;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception eX) {
			}
		} return data;
    }
	
	public static void setGameTime(long newBaseTime) {
		baseTime = newBaseTime;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Game time is baseTime plus the time elapsed since setGameTime, so it keeps running across a
	 * saved and restored baseTime.
	 */
	public static long getGameTime() {
		return System.currentTimeMillis() - startTime + baseTime;
	}

	/**
	 * A length of -1 stands for a null array; readShorts reads this format back, giving null for
	 * any negative length.
	 */
	public static void writeShorts(DataOutputStream out, short[] values) throws Exception {
	    if (values == null) {
	    	out.writeInt(-1);
	    } else {
	    	out.writeInt(values.length);
	    	for (int i = 0; i < values.length; i++) {
	    		out.writeShort(values[i]);
	    	}
	    }
	}

	public static short[] readShorts(DataInputStream in) throws Exception {
	    int length = in.readInt();
	    short[] values = null;
	    if (length < 0) {
	    	values = null;
	    } else {
	    	values = new short[length];
	    	for (int i = 0; i < values.length; i++) {
	    		values[i] = in.readShort();
	    	}
	    }
		return values;
	}
	
	public static void writeInts(DataOutputStream out, int[] values) throws Exception {
	    if (values == null) {
	    	out.writeInt(-1);
	    } else {
	    	out.writeInt(values.length);
	    	for (int i = 0; i < values.length; i++) {
	    		out.writeInt(values[i]);
	    	}
	    }
	}

	public static int[] readInts(DataInputStream in) throws Exception {
	    int length = in.readInt();
	    int[] values = null;
	    if (length < 0) {
	    	values = null;
	    } else {
	    	values = new int[length];
	    	for (int i = 0; i < values.length; i++) {
	    		values[i] = in.readInt();
	    	}
	    }
		return values;
	}
	
	/**
	 * destNumber serves both as the connection string and as the message address. The same message
	 * is sent repeat times; repeat 0 sends nothing and still returns true.
	 */
	public static boolean sendSms(String destNumber, String text, int repeat) {
		MessageConnection conn = null;
		try {
	        conn = (MessageConnection) Connector.open(destNumber);
	        TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
	        message.setAddress(destNumber);
	        message.setPayloadText(text);	       
	        int i;
            for (i = 0; i < repeat; i++) {
		          conn.send(message);
		    }
	        return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				conn.close();
			} catch (Exception eX) {
			}
		}
	}
	
	/**
	 * Stores the name as a writeUTF string, the only record of the "member" store.
	 */
	public static void saveName(String name) {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(64);
		DataOutputStream output = new DataOutputStream(bytesOut);
		try {
			output.writeUTF(name);
		} catch (Exception e) {
		} byte[] data = bytesOut.toByteArray();
		saveRecord("member", data, data.length);	
	}
	
	/**
	 * A missing store gives null data, which makes the stream creation throw, so "" is returned.
	 */
	public static String loadName() {
		byte[] data = loadRecord("member");
		try {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bytesIn);
			return input.readUTF();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Only the low byte of n is kept.
	 */
	public static void saveVerify(int n) {
		byte[] data = new byte[] { (byte)n };
		saveRecord("verify", data, data.length);	
	}

	public static int loadVerify() {
		byte[] data = loadRecord("verify");
		if (data == null) {
			return 0;
		} return data[0];
	}
 
}
