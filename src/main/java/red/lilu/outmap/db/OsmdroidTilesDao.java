/*
 * Inserts one tile row; a row with the same key and provider is replaced.
 */
package red.lilu.outmap.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface OsmdroidTilesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(OsmdroidTiles tiles);
}
