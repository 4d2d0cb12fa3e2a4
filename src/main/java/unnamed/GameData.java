/*
 * Holds the game's loaded data in static tables that the rest of the game reads and updates.
 * Images, sprites and fonts are keyed by name and keep the first entry stored under a name.
 * Animations, states and items are keyed by numeric id through FrameKey. The load methods read
 * these tables from DataInputStreams, and the save and restore pairs write and read state flags
 * and item counts in matching layouts. Item lookups check the loaded items first and then an item
 * cache kept in the "item" record, so loadItems must run before item counts are restored or items
 * are listed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData {

    /**
     * Lookups set the id of this shared key and then query a table, so no FrameKey is created per
     * lookup. Every put uses a new FrameKey instead, because storing this one would let the next
     * lookup change a stored key.
     */
    private static FrameKey lookupKey = new FrameKey();

    private static Hashtable images = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable fonts = new Hashtable();

    private static Hashtable animations = new Hashtable();
    /**
     * Keyed by state id; each value is a KeyedItem with a toggleable flag, an active flag and the
     * script records that toggleState returns.
     */
    private static Hashtable states = new Hashtable( 179 );

    private static Hashtable items = new Hashtable();
    /**
     * Items read back from the "item" record; getItem consults this table only when the items
     * table has no entry for the id.
     */
    private static Hashtable itemCache = new Hashtable();
    /**
     * adjustItemCount keeps an id here only while that item's count is at least 1.
     */
    private static Hashtable heldItems = new Hashtable();

    public static String[] effectImage;
    public static byte[] effectType;
    /**
     * For each effect index, row 0 holds width, height and then one value per frame, and row i + 1
     * holds frame i's bytes. Index 0 is never filled, because loadEffects starts at 1.
     */
    public static byte[][][] effectData;

    // 获取图像
    public static Bitmap getImage( String name ) {
        return ( Bitmap ) images.get( name );
    }

    // 读取图像
    public static void loadImage( String resource, String name ) {
        // The cache is keyed by name, so a later load of the same name is ignored even with a
        // different resource.
        if ( images.containsKey( name ) ) {
            return;
        }
        // The opened stream and index come back through GameUtil's static fields, so the Bitmap
        // must be built right after opening. The stream field is cleared afterwards to drop the
        // reference.
        GameUtil.openResource( resource, GameUtil.parseSuffixNumber( name ) );
        images.put( name, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex ) );
        GameUtil.resourceStream = null;
    }

    // 读取图像
    public static void loadImageSized( String resource, String name, int sliceW, int sliceH ) {
        if ( images.containsKey( name ) ) {
            return;
        }
        GameUtil.openResource( resource, GameUtil.parseSuffixNumber( name ) );
        // Same steps as loadImage, except that the Bitmap also gets a slice width and height.
        images.put( name, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex, sliceW, sliceH ) );
        GameUtil.resourceStream = null;
    }

    // 读取图像
    public static void loadImageWithLevel( String resource, String name, int level ) {
        if ( images.containsKey( name ) ) {
            return;
        }
        GameUtil.openResource( resource, GameUtil.parseSuffixNumber( name ) );
        // Same steps as loadImage, with a level passed to the Bitmap; loadEffects uses this with
        // the level it reads for each effect type.
        images.put( name, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex, level ) );
        GameUtil.resourceStream = null;
    }

    // 移除图像
    public static void removeImage( String name ) {
        images.remove( name );
    }
    
    // 获取精灵
    public static AnimationPattern getSprite( String name ) {
        return ( AnimationPattern ) sprites.get( name );
    }

    // 添加精灵
    public static void addSprite( String name, AnimationPattern sprite ) {
        // The first sprite stored under a name stays; later ones with that name are ignored.
        if ( sprites.containsKey( name ) ) {
            return;
        }
        sprites.put( name, sprite );
    }

    // 获取字体
    public static Font2 getFont( String name ) {
        return ( Font2 ) fonts.get( name );
    }

    // 添加字体
    public static void addFont( String name, Font2 font ) {
        if ( fonts.containsKey( name ) ) {
            return;
        }
        fonts.put( name, font );
    }

    // 获取动画
    public static Animation getAnimation( int idx ) {
        // Returns null when no animation has this index.
        lookupKey.id = idx;
        return ( Animation ) animations.get( lookupKey );
    }

    /**
     * Stream layout: an int count, then for each entry an int id, a name, an int array and three
     * short arrays. The table is cleared first, so a read error leaves it partly filled and is
     * rethrown as an unchecked RuntimeException.
     */
    public static void loadAnimations( DataInputStream in ) {
        animations.clear();
        try {
            int size = in.readInt();
            for ( int i = 0; i < size; ++i ) {
                int idx = in.readInt();
                String name = GameUtil.readString( in );
                int[] rle = GameUtil.readIntArray( in );
                short[] rect = GameUtil.readShortArray( in );
                short[] mountPoints = GameUtil.readShortArray( in );
                short[] boundingBoxes = GameUtil.readShortArray( in );
                animations.put( new FrameKey( idx ), new Animation( name, rle, rect, mountPoints, boundingBoxes ) );
            }
        } catch ( IOException ex ) {
            throw new RuntimeException();
        }
    }

    /**
     * Stream layout: an int count, then for each state an int id, the toggleable and active flags
     * and its script records.
     */
    public static void loadStates( DataInputStream in ) {
        states.clear();
        try {
            int size = in.readInt();
            for ( int i = 0; i < size; ++i ) {
                int id = in.readInt();
                FrameKey k = new FrameKey( id );
                boolean toggleable = in.readBoolean();
                boolean active = in.readBoolean();
                Object[] script = GameUtil.readRecords( in );
                KeyedItem state = new KeyedItem( id, toggleable, active, script );
                states.put( k, state );
            }
        } catch ( IOException ex ) {
            throw new RuntimeException();
        }
    }

    /**
     * Writes the count and then one id and active flag per state, in Hashtable order;
     * restoreStates looks each id up, so the order does not matter. A demo save writes only a
     * count of 0.
     */
    public static void saveStates( DataOutputStream out, boolean demo ) throws Exception {

        if ( demo ) {
            out.writeInt( 0 );
            return;
        }

        int size = states.size();
        out.writeInt( size );

        Enumeration e = states.elements();
        while ( e.hasMoreElements() ) {
            KeyedItem state = ( KeyedItem ) e.nextElement();
            out.writeInt( state.id );
            out.writeBoolean( state.active );
        }
    }

    /**
     * Unless packed, the saved count must equal the number of loaded states. Every saved id must
     * already be loaded, or state is null.
     */
    public static void restoreStates( DataInputStream in, boolean packed ) throws Exception {
        System.gc();
        int i, size = in.readInt();
        // Example: restoring a demo save, whose count is 0, while 40 states are loaded throws
        // unless packed is true.
        if ( packed == false && size != states.size() ) {
            throw new RuntimeException();
        }
        for ( i = 0; i < size; ++i ) {
            lookupKey.id = in.readInt();
            KeyedItem state = ( KeyedItem ) states.get( lookupKey );
            state.active = in.readBoolean();
        }
        System.gc();
    }

    /**
     * Toggleable states flip and return their script. A one-shot state that is off is switched on
     * and returns its script, and once it is on it returns null. Ids that are not loaded throw.
     */
    public static Object[] toggleState( int id ) {
        lookupKey.id = id;
        KeyedItem state = ( KeyedItem ) states.get( lookupKey );
        if ( state != null ) {
            if ( state.toggleable || state.active == false ) {
                if ( state.toggleable == false ) {
                    state.active = true;
                } else {
                    state.active = !state.active;
                }
                return state.values;
            } else {
                return null;
            }
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * An unknown id throws instead of returning false.
     */
    public static boolean isStateOn( int idx ) {
        lookupKey.id = idx;
        KeyedItem state = ( KeyedItem ) states.get( lookupKey );
        if ( state != null ) {
            return state.active;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Stream layout: int id, byte type, name, description, short price, then stats and effects as
     * short arrays.
     */
    public static GoodsItem readItem( DataInputStream in ) throws Exception {
        int id = in.readInt();
        byte type = in.readByte();
        String name = GameUtil.readString( in );
        String desc = GameUtil.readString( in );
        short price = in.readShort();
        short[] stats = GameUtil.readShortArray( in );
        short[] effects = GameUtil.readShortArray( in );
        return new GoodsItem( id, type, name, desc, price, stats, effects );
    }

    /**
     * Once the item table is filled, the item cache is reloaded from the stored record. Any
     * failure is rethrown as a RuntimeException.
     */
    public static void loadItems( DataInputStream in ) {
        try {
            items.clear();
            int size = in.readInt();
            for ( int i = 0; i < size; ++i ) {
                GoodsItem item = readItem( in );
                if ( item != null ) {
                    items.put( new FrameKey( item.id ), item );
                }
            }
            loadItemCache( null );
        } catch ( Exception ex ) {
            throw new RuntimeException();
        }
    }

    // 加载道具缓存
    private static void loadItemCache( DataInputStream in ) throws Exception {
        // This layout uses readUTF and readShorts, which match what saveItemCache writes, not the
        // readers used by readItem.
        itemCache.clear();
        if ( in == null ) {
            byte[] bytes = GameUtil.loadRecord( "item" );
            if ( bytes == null ) {
                return;
            }
            in = new DataInputStream( new ByteArrayInputStream( bytes ) );
        }
        int len = in.readInt();
        for ( int i = 0; i < len; ++i ) {
            int id = in.readInt();
            byte type = in.readByte();
            String name = in.readUTF();
            String desc = in.readUTF();
            short price = in.readShort();
            short[] stats = GameUtil.readShorts( in );
            short[] effects = GameUtil.readShorts( in );
            itemCache.put( new FrameKey( id ), new GoodsItem( id, type, name, desc, price, stats, effects ) );
        }
    }

    // 保存道具缓存
    public static void saveItemCache() throws Exception {
        // The buffer starts at 10240 bytes and grows as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( 10240 );
        DataOutputStream out = new DataOutputStream( buffer );
        short[] types = { 0, 1, 2, 3, 10, 11, 12, 13, 14, 30 };
        Vector held = new Vector();
        // Fills held with the keys of owned items whose type is in the list, and also sets each of
        // those items' listMode to 0.
        collectItemsByType( types, held, 0 );
        Enumeration e = itemCache.elements();
        Vector cached = new Vector();
        while ( e.hasMoreElements() ) {
            GoodsItem item = ( GoodsItem ) e.nextElement();
            lookupKey.id = item.id;
            // Cached items that no held key matches by id are left out of the saved record.
            if ( held.indexOf( lookupKey ) < 0 ) {
                continue;
            }
            cached.addElement( item );
        }
        out.writeInt( cached.size() );
        for ( int i = 0; i < cached.size(); ++i ) {
            GoodsItem item = ( GoodsItem ) cached.elementAt( i );
            out.writeInt( item.id );
            out.writeByte( item.type );
            out.writeUTF( item.name );
            out.writeUTF( item.description );
            out.writeShort( item.price );
            GameUtil.writeShorts( out, item.stats );
            GameUtil.writeShorts( out, item.effects );
        }
        byte[] bytes = buffer.toByteArray();
        GameUtil.saveRecord( "item", bytes, bytes.length );
    }

    // 缓存道具
    public static void cacheItem( GoodsItem item ) {
        // The first item cached for an id stays; later items with the same id are ignored.
        lookupKey.id = item.id;
        if ( itemCache.get( lookupKey ) == null ) {
            itemCache.put( new FrameKey( item.id ), item );
        }
    }

    // 获取道具
    public static GoodsItem getItem( int id ) {
        // Items from the loaded table take priority over cached ones, and the result is null when
        // neither table has the id.
        GoodsItem item;
        lookupKey.id = id;
        item = ( GoodsItem ) items.get( lookupKey );
        if ( item != null ) {
            return item;
        }
        item = ( GoodsItem ) itemCache.get( lookupKey );
        if ( item != null ) {
            return item;
        }
        return null;
    }

    // 收集道具
    public static void collectItems( short[] ids, Vector list, int listMode ) {
        // Ids of 0 or below are skipped. Every positive id must resolve to an item. Each listed
        // item gets the given listMode.
        list.removeAllElements();
        for ( int i = 0; i < ids.length; ++i ) {
            if ( ids[i] <= 0 ) {
                continue;
            }
            GoodsItem item = GameData.getItem( ids[i] );
            item.listMode = ( byte ) listMode;
            list.addElement( new FrameKey( ids[i] ) );
        }
    }

    // 调整拥有数
    public static void adjustItemCount( int id, int count ) {
        // heldItems marks ownership and its values are unused. The first positive add resets count
        // and status. Example: holding 2 and adjusting by -5 gives -3, which is clamped to 0 and
        // the item is dropped from heldItems.
        lookupKey.id = id;
        GoodsItem item = GameData.getItem( id );
        if ( heldItems.containsKey( lookupKey ) == false && count > 0 ) {
            item.count = 0;
            item.status = 0;
            heldItems.put( new FrameKey( id ), "" );
        }
        item.count += count;
        if ( item.count < 1 ) {
            item.count = 0;
            heldItems.remove( lookupKey );
        }
    }

    /**
     * Returns false for an item that is not held, even when count is 0.
     */
    public static boolean hasItemCount( int id, int count ) {
        lookupKey.id = id;
        if ( heldItems.containsKey( lookupKey ) ) {
            GoodsItem item = GameData.getItem( id );
            return item.count >= count;
        } else {
            return false;
        }
    }

    // 收集道具方式 by type
    public static void collectItemsByType( short[] types, Vector list, int listMode ) {
        // List order follows Hashtable key order, not id order. The break adds each held item at
        // most once, even when its type appears twice in types.
        list.removeAllElements();
        Enumeration e = heldItems.keys();
        while ( e.hasMoreElements() ) {
            FrameKey k = ( FrameKey ) e.nextElement();
            GoodsItem item = GameData.getItem( k.id );
            for ( int i = 0; i < types.length; ++i ) {
                if ( item.type == types[i] ) {
                    item.listMode = ( byte ) listMode;
                    list.addElement( k );
                    break;
                }
            }
        }
    }

    // 保存道具拥有数
    public static void saveItemCounts( DataOutputStream out ) throws Exception {
        // The first int is the number of loaded items, which loadItemCounts checks. Count and
        // status are written as single bytes and read back signed, so they round-trip only in -128
        // to 127.
        out.writeInt( items.size() );
        out.writeInt( heldItems.size() );
        Enumeration e = heldItems.keys();
        while ( e.hasMoreElements() ) {
            FrameKey k = ( FrameKey ) e.nextElement();
            GoodsItem item = GameData.getItem( k.id );
            out.writeInt( item.id );
            out.writeByte( item.count );
            out.writeByte( item.status );
        }
    }

    // 读取道具拥有数
    public static void loadItemCounts( DataInputStream in, boolean demo ) {
        System.gc();
        try {
            int size = in.readInt();
            // This check needs loadItems to have run first; without demo, a save taken with a
            // different item count is rejected.
            if ( demo == false && size != items.size() ) {
                throw new RuntimeException();
            }
            size = in.readInt();
            // Cleared only after the size check passes, so a rejected save leaves the held set
            // unchanged.
            heldItems.clear();
            for ( int i = 0; i < size; ++i ) {
                GoodsItem item = GameData.getItem( in.readInt() );
                item.count = in.readByte();
                item.status = in.readByte();
                heldItems.put( new FrameKey( item.id ), "" );
            }
        } catch ( Exception ex ) {
            throw new RuntimeException();
        }
        System.gc();

    }

    // 读取特效
    public static void loadEffects( DataInputStream in ) {
        // Stream layout: a short giving the highest type, then a short count of type and level
        // pairs, each loading an "effect_" image from /effect.bin. Next comes a short giving the
        // number of effects, and for each effect a short row count and rows of a short length
        // followed by that many bytes. Arrays are sized one more than the highest value read, so
        // ids index them directly; for example, a highest type of 3 gives entries 0 to 3.
        clearEffects();
        try {
            // 图形
            effectImage = new String[in.readShort() + 1];
            effectType = new byte[effectImage.length];
            short count = in.readShort();
            for ( int i = 0; i < count; ++i ) {
                byte type = in.readByte();
                byte level = in.readByte();
                String source = new StringBuffer( "effect_" ).append( type ).toString();
                effectType[type] = level;
                loadImageWithLevel( "/effect.bin", source, level );
                effectImage[type] = source;
            }
            // 数据
            effectData = new byte[in.readShort() + 1][][];
            for ( int i = 1; i < effectData.length; ++i ) {
                byte[][] list = new byte[in.readShort()][];
                for ( int j = 0; j < list.length; ++j ) {
                    int len = in.readShort();
                    // A length of 0 or below leaves the row null, and getEffectBytes returns null
                    // for it.
                    if ( len <= 0 ) continue;
                    list[j] = new byte[len];
                    for ( int k = 0; k < list[j].length; ++k ) {
                        list[j][k] = in.readByte();
                    }
                }
                effectData[i] = list;
            }
        } catch ( Exception ex ) {
            throw new RuntimeException();
        }
    }

    // 清除特效
    public static void clearEffects() {
        // Each effect image is removed by name, because loadImage ignores names already in the
        // table and a later loadEffects could not replace them otherwise.
        if ( effectImage != null ) {
            for ( int i = 0; i < effectImage.length; ++i ) {
                String path = effectImage[i];
                if ( path == null ) {
                    continue;
                }
                GameData.removeImage( path );
            }
            effectImage = null;
        }
        effectData = null;
        System.gc();
    }

    public static int getEffectWidth( int idx ) {
        return effectData[idx][0][0];
    }

    public static int getEffectHeight( int idx ) {
        return effectData[idx][0][1];
    }

    public static int getEffectFrameCount( int idx ) {
        // Example: row 0 of {24, 16, 5, 7, 9} gives width 24, height 16, three frames, and
        // getEffectValue with flag 1 returns 7.
        return effectData[idx][0].length - 2;
    }

    public static int getEffectValue( int idx, int flag ) {
        return effectData[idx][0][flag + 2];
    }

    public static byte[] getEffectBytes( int idx, int id ) {
        // Example: if frame 2's row is {0}, this returns row 1, the data of frame 0. Only one step
        // of redirection is followed.
        byte[] bytes = effectData[idx][id + 1];
        if ( bytes == null ) {
            return null;
        }
        // 单字节条目引用另一帧的数据
        if ( bytes.length == 1 ) {
            return effectData[idx][bytes[0] + 1];
        } else {
            return bytes;
        }
    }

    public static Bitmap getEffectImage( int idx ) {
        return getImage( effectImage[idx] );
    }
    
    // 清理数据
    public static void clearAll() {
        images.clear();
        sprites.clear();
        fonts.clear();
        items.clear();
        itemCache.clear();
        animations.clear();
        states.clear();
        heldItems.clear();
        clearEffects();
    }
}
