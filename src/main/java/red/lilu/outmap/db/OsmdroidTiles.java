package red.lilu.outmap.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * One tile row of the table osmdroid's offline archive reader (DatabaseFileArchive) looks up:
 * tiles(key, provider, tile), key and provider together unique.
 */
@Entity(tableName = "tiles", primaryKeys = {"key", "provider"})
public class OsmdroidTiles {
    @ColumnInfo(name = "key")
    public long index;

    @NonNull
    @ColumnInfo(name = "provider")
    public String provider;

    @ColumnInfo(name = "tile", typeAffinity = ColumnInfo.BLOB)
    public byte[] tile;

    public OsmdroidTiles(long index, @NonNull String provider, byte[] tile) {
        this.index = index;
        this.provider = provider;
        this.tile = tile;
    }
}
