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
     * Shared lookup key whose id is overwritten before each lookup; stored keys are always fresh
     * FrameKey instances so this reuse never alters a table entry.
     */
    private static FrameKey _k = new FrameKey();

    private static Hashtable images = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable fonts = new Hashtable();

    private static Hashtable anis = new Hashtable();
    private static Hashtable states = new Hashtable( 179 );

    private static Hashtable items = new Hashtable();
    private static Hashtable itemSet = new Hashtable();
    private static Hashtable itemStack = new Hashtable();

    public static String[] effectImage;
    public static byte[] effectType;
    public static byte[][][] effectData;

    // 获取图像
    public static Bitmap getImage( String sourcePath ) {
        return ( Bitmap ) images.get( sourcePath );
    }

    // 读取图像
    public static void loadImage( String imageName, String filePath ) {
        // The cache is keyed by filePath, so a later load of the same path is ignored even with a
        // different imageName.
        if ( images.containsKey( filePath ) ) {
            return;
        }
        GameUtil.openResource( imageName, GameUtil.parseSuffixNumber( filePath ) );
        images.put( filePath, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex ) );
        // Drops the shared stream reference once the bitmap has been built from it.
        GameUtil.resourceStream = null;
    }

    // 读取图像
    public static void loadImageSized( String imageName, String filePath, int sliceW, int sliceH ) {
        if ( images.containsKey( filePath ) ) {
            return;
        }
        GameUtil.openResource( imageName, GameUtil.parseSuffixNumber( filePath ) );
        images.put( filePath, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex, sliceW, sliceH ) );
        GameUtil.resourceStream = null;
    }

    // 读取图像
    public static void loadImageWithLevel( String imageName, String filePath, int level ) {
        if ( images.containsKey( filePath ) ) {
            return;
        }
        GameUtil.openResource( imageName, GameUtil.parseSuffixNumber( filePath ) );
        images.put( filePath, new Bitmap( GameUtil.resourceStream, GameUtil.resourceIndex, level ) );
        GameUtil.resourceStream = null;
    }

    // 移除图像
    public static void removeImage( String filePath ) {
        images.remove( filePath );
    }
    
    // 获取精灵
    public static AnimationPattern getSprite( String filePath ) {
        return ( AnimationPattern ) sprites.get( filePath );
    }

    // 添加精灵
    public static void addSprite( String filePath, AnimationPattern sprite ) {
        // The first sprite registered for a path wins; later ones are ignored.
        if ( sprites.containsKey( filePath ) ) {
            return;
        }
        sprites.put( filePath, sprite );
    }

    // 获取字体
    public static Font2 getFont( String filePath ) {
        return ( Font2 ) fonts.get( filePath );
    }

    // 添加字体
    public static void addFont( String filePath, Font2 font ) {
        if ( fonts.containsKey( filePath ) ) {
            return;
        }
        fonts.put( filePath, font );
    }

    // 获取动画
    public static Animation getAnimation( int idx ) {
        _k.id = idx;
        return ( Animation ) anis.get( _k );
    }

    /**
     * Replaces all animations. Each entry is read in this order: id, name, int array, then three
     * short arrays. Any IOException becomes an unchecked RuntimeException.
     */
    public static void loadAnimations( DataInputStream ds ) {
        anis.clear();
        try {
            int size = ds.readInt();
            for ( int i = 0; i < size; ++i ) {
                int idx = ds.readInt();
                String name = GameUtil.readString( ds );
                int[] rle = GameUtil.readIntArray( ds );
                short[] rect = GameUtil.readShortArray( ds );
                short[] mnt = GameUtil.readShortArray( ds );
                short[] bb = GameUtil.readShortArray( ds );
                anis.put( new FrameKey( idx ), new Animation( name, rle, rect, mnt, bb ) );
            }
        } catch ( IOException ex ) {
            throw new RuntimeException();
        }
    }

    /**
     * Replaces all states. Each record is an id, two flags and a record array.
     */
    public static void loadStates( DataInputStream ds ) {
        states.clear();
        try {
            int size = ds.readInt();
            for ( int i = 0; i < size; ++i ) {
                int id = ds.readInt();
                FrameKey k = new FrameKey( id );
                boolean b1 = ds.readBoolean();
                boolean b2 = ds.readBoolean();
                Object[] bytes = GameUtil.readRecords( ds );
                KeyedItem ls = new KeyedItem( id, b1, b2, bytes );
                states.put( k, ls );
            }
        } catch ( IOException ex ) {
            throw new RuntimeException();
        }
    }

    /**
     * Only id and active are written, in hashtable order, so restore matches entries by id rather
     * than by position. Demo saves write an empty count.
     */
    public static void saveStates( DataOutputStream ds, boolean demo ) throws Exception {

        if ( demo ) {
            ds.writeInt( 0 );
            return;
        }

        int size = states.size();
        ds.writeInt( size );

        Enumeration es = states.elements();
        while ( es.hasMoreElements() ) {
            KeyedItem ls = ( KeyedItem ) es.nextElement();
            ds.writeInt( ls.id );
            ds.writeBoolean( ls.active );
        }
    }

    /**
     * Unless packed, the saved count must equal the number of loaded states. Every saved id must
     * already be loaded, or ls is null.
     */
    public static void restoreStates( DataInputStream ds, boolean packed ) throws Exception {
        System.gc();
        int i, size = ds.readInt();
        if ( packed == false && size != states.size() ) {
            throw new RuntimeException();
        }
        for ( i = 0; i < size; ++i ) {
            _k.id = ds.readInt();
            KeyedItem ls = ( KeyedItem ) states.get( _k );
            ls.active = ds.readBoolean();
        }
        System.gc();
    }

    /**
     * A toggleable state flips on each call and returns its data. Any other state turns on once
     * and returns data only that first time, then null. Unknown ids throw.
     */
    public static Object[] toggleState( int id ) {
        _k.id = id;
        KeyedItem ls = ( KeyedItem ) states.get( _k );
        if ( ls != null ) {
            if ( ls.selected || ls.active == false ) {
                if ( ls.selected == false ) {
                    ls.active = true;
                } else {
                    ls.active = !ls.active;
                }
                return ls.values;
            } else {
                return null;
            }
        } else {
            throw new RuntimeException();
        }
    }

    public static boolean isStateOn( int idx ) {
        _k.id = idx;
        KeyedItem ls = ( KeyedItem ) states.get( _k );
        if ( ls != null ) {
            return ls.active;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Resource item format: string fields go through GameUtil.readString and arrays through
     * readShortArray, unlike the cache record format below.
     */
    public static GoodsItem readItem( DataInputStream dis ) throws Exception {
        int id = dis.readInt();
        byte type = dis.readByte();
        String name = GameUtil.readString( dis );
        String desc = GameUtil.readString( dis );
        short price = dis.readShort();
        short[] ingredient = GameUtil.readShortArray( dis );
        short[] effect = GameUtil.readShortArray( dis );
        return new GoodsItem( id, type, name, desc, price, ingredient, effect );
    }

    public static void loadItems( DataInputStream ds ) {
        try {
            items.clear();
            int size = ds.readInt();
            for ( int i = 0; i < size; ++i ) {
                GoodsItem item = readItem( ds );
                if ( item != null ) {
                    items.put( new FrameKey( item.id ), item );
                }
            }
            // Rebuilds the item cache from the stored "item" record after the item table is
            // replaced.
            loadItemCache( null );
        } catch ( Exception ex ) {
            throw new RuntimeException();
        }
    }

    // 加载道具缓存
    private static void loadItemCache( DataInputStream dis ) throws Exception {
        itemSet.clear();
        if ( dis == null ) {
            byte[] bytes = GameUtil.loadRecord( "item" );
            if ( bytes == null ) {
                return;
            }
            dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
        }
        int len = dis.readInt();
        for ( int i = 0; i < len; ++i ) {
            int id = dis.readInt();
            byte type = dis.readByte();
            String name = dis.readUTF();
            String desc = dis.readUTF();
            short price = dis.readShort();
            short[] ingredient = GameUtil.readShorts( dis );
            short[] effect = GameUtil.readShorts( dis );
            itemSet.put( new FrameKey( id ), new GoodsItem( id, type, name, desc, price, ingredient, effect ) );
        }
    }

    // 保存道具缓存
    public static void saveItemCache() throws Exception {
        // 10240 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 10240 );
        DataOutputStream dos = new DataOutputStream( baos );
        // Index 0 is left at 0, so items of type 0 match too.
        short[] idList = new short[10];
        {
            idList[1] = 0x01; //1
            idList[2] = 0x02; //2
            idList[3] = 0x03; //3
            idList[4] = 0x0A; //A
            idList[5] = 0x0B; //B
            idList[6] = 0x0C; //C
            idList[7] = 0x0D; //D
            idList[8] = 0x0E; //E
            idList[9] = 0x1E; //1E
        }
        Vector v0 = new Vector();
        // Collects held items of the listed types and sets their listMode to 0 as a side effect.
        // Only cached items whose id is in that list are written.
        collectItemsByType( idList, v0, 0 );
        Enumeration es = itemSet.elements();
        Vector v1 = new Vector();
        while ( es.hasMoreElements() ) {
            GoodsItem item = ( GoodsItem ) es.nextElement();
            _k.id = item.id;
            if ( v0.indexOf( _k ) < 0 ) {
                continue;
            }
            v1.addElement( item );
        }
        dos.writeInt( v1.size() );
        for ( int i = 0; i < v1.size(); ++i ) {
            GoodsItem item = ( GoodsItem ) v1.elementAt( i );
            dos.writeInt( item.id );
            dos.writeByte( item.type );
            dos.writeUTF( item.name );
            dos.writeUTF( item.description );
            dos.writeShort( item.price );
            GameUtil.writeShorts( dos, item.stats );
            GameUtil.writeShorts( dos, item.effects );
        }
        byte[] bytes = baos.toByteArray();
        GameUtil.saveRecord( "item", bytes, bytes.length );
    }

    // 缓存道具
    public static void cacheItem( GoodsItem item ) {
        // The first cached item for an id is kept; the stored key is a new instance.
        _k.id = item.id;
        if ( itemSet.get( _k ) == null ) {
            itemSet.put( new FrameKey( item.id ), item );
        }
    }

    // 获取道具
    public static GoodsItem getItem( int id ) {
        // The item table is checked before the cache, so a loaded item hides a cached one with the
        // same id. Returns null when neither table has it.
        GoodsItem item;
        _k.id = id;
        item = ( GoodsItem ) items.get( _k );
        if ( item != null ) {
            return item;
        }
        item = ( GoodsItem ) itemSet.get( _k );
        if ( item != null ) {
            return item;
        }
        return null;
    }

    // 收集道具
    public static void collectItems( short[] ids, Vector v0, int type ) {
        // Ids of 0 or below are skipped. Every positive id must resolve to an item. Each listed
        // item gets listMode set to type.
        v0.removeAllElements();
        for ( int i = 0; i < ids.length; ++i ) {
            if ( ids[i] <= 0 ) {
                continue;
            }
            GoodsItem item = GameData.getItem( ids[i] );
            item.listMode = ( byte ) type;
            v0.addElement( new FrameKey( ids[i] ) );
        }
    }

    // 调整拥有数
    public static void adjustItemCount( int id, int count ) {
        // itemStack marks ownership and its values are unused. The first positive add resets count
        // and status. Example: holding 2 and adjusting by -5 gives -3, which is clamped to 0 and
        // the item is dropped from itemStack.
        _k.id = id;
        GoodsItem item = GameData.getItem( id );
        if ( itemStack.containsKey( _k ) == false && count > 0 ) {
            item.count = 0;
            item.status = 0;
            itemStack.put( new FrameKey( id ), "" );
        }
        item.count += count;
        if ( item.count < 1 ) {
            item.count = 0;
            itemStack.remove( _k );
        }
    }

    /**
     * Items that are not held always return false, even for a count of 0.
     */
    public static boolean hasItemCount( int id, int count ) {
        _k.id = id;
        if ( itemStack.containsKey( _k ) ) {
            GoodsItem item = GameData.getItem( id );
            return item.count >= count;
        } else {
            return false;
        }
    }

    // 收集道具方式 by type
    public static void collectItemsByType( short[] types, Vector v0, int flag ) {
        v0.removeAllElements();
        Enumeration es = itemStack.keys();
        while ( es.hasMoreElements() ) {
            FrameKey k = ( FrameKey ) es.nextElement();
            GoodsItem item = GameData.getItem( k.id );
            for ( int i = 0; i < types.length; ++i ) {
                if ( item.type == types[i] ) {
                    item.listMode = ( byte ) flag;
                    v0.addElement( k );
                    break;
                }
            }
        }
    }

    // 保存道具拥有数
    public static void saveItemCounts( DataOutputStream ds ) throws Exception {
        // items.size() is written as a consistency check for loading. count and status are written
        // as single bytes and read back signed, so a count must stay within 0..127 to survive a
        // save. For example, 200 would come back as -56.
        ds.writeInt( items.size() );
        ds.writeInt( itemStack.size() );
        Enumeration es = itemStack.keys();
        while ( es.hasMoreElements() ) {
            FrameKey k = ( FrameKey ) es.nextElement();
            GoodsItem item = GameData.getItem( k.id );
            ds.writeInt( item.id );
            ds.writeByte( item.count );
            ds.writeByte( item.status );
        }
    }

    // 读取道具拥有数
    public static void loadItemCounts( DataInputStream ds, boolean demo ) {
        // Outside demo mode, the saved item total must match the loaded item table. Ownership is
        // rebuilt from scratch, and every saved id must resolve.
        System.gc();
        try {
            int size = ds.readInt();
            if ( demo == false && size != items.size() ) {
                throw new RuntimeException();
            }
            size = ds.readInt();
            itemStack.clear();
            for ( int i = 0; i < size; ++i ) {
                GoodsItem item = GameData.getItem( ds.readInt() );
                item.count = ds.readByte();
                item.status = ds.readByte();
                itemStack.put( new FrameKey( item.id ), "" );
            }
        } catch ( Exception ex ) {
            throw new RuntimeException();
        }
        System.gc();

    }

    // 读取特效
    public static void loadEffects( DataInputStream ds ) {
        clearEffects();
        try {
            // 图形
            effectImage = new String[ds.readShort() + 1];
            effectType = new byte[effectImage.length];
            short count = ds.readShort();
            for ( int i = 0; i < count; ++i ) {
                byte type = ds.readByte();
                byte level = ds.readByte();
                String source = new StringBuffer( "effect_" ).append( type ).toString();
                effectType[type] = level;
                loadImageWithLevel( "/effect.bin", source, level );
                effectImage[type] = source;
            }
            // 数据
            effectData = new byte[ds.readShort() + 1][][];
            for ( int i = 1; i < effectData.length; ++i ) {
                byte[][] list = new byte[ds.readShort()][];
                for ( int j = 0; j < list.length; ++j ) {
                    int len = ds.readShort();
                    if ( len <= 0 ) continue;
                    list[j] = new byte[len];
                    for ( int k = 0; k < list[j].length; ++k ) {
                        list[j][k] = ds.readByte();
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
        // The effect images are also removed from the shared image cache.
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
        // A header of 7 bytes gives 5 frames.
        return effectData[idx][0].length - 2;
    }

    public static int getEffectValue( int idx, int flag ) {
        return effectData[idx][0][flag + 2];
    }

    public static byte[] getEffectBytes( int idx, int id ) {
        byte[] bytes = effectData[idx][id + 1];
        if ( bytes == null ) {
            return null;
        }
        // 单字节条目引用另一帧的数据
        if ( bytes.length == 1 ) {
            // The reference is followed only once. For example, the entry {2} returns frame 2,
            // stored at index 3.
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
        // Ownership and effects are reset too, so every lookup returns null until data is loaded
        // again.
        images.clear();
        sprites.clear();
        fonts.clear();
        items.clear();
        itemSet.clear();
        anis.clear();
        states.clear();
        itemStack.clear();
        clearEffects();
    }
}
