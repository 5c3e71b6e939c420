package app.core;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseRefCache {

    // Reuses the wrapper stored in the holder while it still wraps the same database.
    public static f3.c_2 getOrCreateCache(s7.c_2 refHolder, SQLiteDatabase db) {
        f3.c_2 currentValue = (f3.c_2) refHolder.U;
        // Uses equals, so a holder pointing at a different database gets a new wrapper, which
        // replaces the stored one.
        if (currentValue != null && currentValue.T.equals(db)) {
            return currentValue;
        }
        f3.c_2 newValue = new f3.c_2(db);
        refHolder.U = newValue;
        return newValue;
    }
}
