/* Part of the ActiveAndroid stand-in: the table a Select or Delete works on. */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /** Select: every row of the table, oldest first. Delete: removes every row, returns null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.database(type);
        String table = ActiveAndroid.table(type).name();
        if (delete) {
            db.delete(table, null, null);
            return null;
        }
        List<T> result = new ArrayList<>();
        // Rows come sorted by the id column, while ActiveAndroid adds ORDER BY only when orderBy()
        // is called.
        try (Cursor cursor = db.query(table, null, null, null, null, null, ActiveAndroid.table(type).id())) {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model row = constructor.newInstance();
                row.loadFromCursor(cursor);
                result.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
