/* Part of the ActiveAndroid stand-in: a stored row. Its own fields are transient, so Gson skips them. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public abstract class Model {
    private transient Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when it was saved or loaded before; returns the row id. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.database(getClass());
        String table = ActiveAndroid.table(getClass()).name();
        String idColumn = ActiveAndroid.table(getClass()).id();
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                put(values, field.getAnnotation(com.activeandroid.annotation.Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // When no row has this id, for example after a Delete, this inserts a new row and replaces
        // mId, whereas ActiveAndroid only updates whenever mId is set.
        if (mId != null && db.update(table, values, idColumn + " = ?", new String[]{mId.toString()}) > 0) {
            return mId;
        }
        mId = db.insert(table, null, values);
        return mId;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Enum) {
            values.put(key, ((Enum<?>) value).name());
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            values.put(key, value.toString());
        }
    }

    /** Fills this object from the cursor's current row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(ActiveAndroid.table(getClass()).id()));
        for (Field field : ActiveAndroid.columns(getClass())) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(com.activeandroid.annotation.Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(index));
            } else if (type == double.class || type == Double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (type.isEnum()) {
                field.set(this, Enum.valueOf((Class) type, cursor.getString(index)));
            } else {
                field.set(this, cursor.getString(index));
            }
        }
    }
}
