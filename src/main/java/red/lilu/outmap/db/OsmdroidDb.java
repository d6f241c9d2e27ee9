package red.lilu.outmap.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database in the file at absolutePath, laid out as an osmdroid offline archive (.sqlite).
 */
@Database(entities = {OsmdroidTiles.class}, version = 1, exportSchema = false)
public abstract class OsmdroidDb extends RoomDatabase {
    public abstract OsmdroidTilesDao tilesDao();

    public static OsmdroidDb getDb(Context context, String absolutePath) {
        // 不用WAL日志，瓦片直接写进这个文件，osmdroid只读打开时就能看到
        return Room.databaseBuilder(context, OsmdroidDb.class, absolutePath)
                .setJournalMode(JournalMode.TRUNCATE)
                .build();
    }
}
