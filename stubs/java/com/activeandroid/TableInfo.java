// Part of the ActiveAndroid stand-in (ActiveAndroid: a small ORM over android.database.sqlite):
// the table of one Model class as its @Table/@Column annotations describe it. The table, its
// indexes and any column added since are created on first use.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TableInfo {
    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> infos = new HashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final Set<String> indexed = new HashSet<>();
    private SQLiteDatabase createdIn;

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = infos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            infos.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        name = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    String columnName = column.name().isEmpty() ? field.getName() : column.name();
                    field.setAccessible(true);
                    sqlType(field.getType());
                    columns.put(columnName, field);
                    if (column.index()) {
                        indexed.add(columnName);
                    }
                }
            }
        }
    }

    public String getTableName() {
        return name;
    }

    /**
     * The database, with this table made in it.
     */
    public synchronized SQLiteDatabase database() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // The table is made here on first use in each database; real ActiveAndroid creates the
        // tables of all its models when the database is first created.
        if (createdIn != db) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
            }
            db.execSQL(sql.append(')').toString());

            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            } finally {
                cursor.close();
            }
            // Columns missing from an existing table are added here; real ActiveAndroid leaves
            // that to the app's numbered migration scripts.
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                if (!existing.contains(column.getKey())) {
                    db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column.getKey() + " "
                            + sqlType(column.getValue().getType()));
                }
            }
            for (String column : indexed) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + name + "_" + column + " ON " + name + " (" + column + ")");
            }
            createdIn = db;
        }
        return db;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            Object value;
            try {
                value = column.getValue().get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = column.getKey();
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(key, ((Date) value).getTime());
            } else {
                Long id = ((Model) value).getId();
                if (id == null) {
                    values.putNull(key);
                } else {
                    values.put(key, id);
                }
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T fromCursor(Cursor cursor) {
        T model;
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = (T) constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                Field field = column.getValue();
                Class<?> t = field.getType();
                if (index < 0 || cursor.isNull(index)) {
                    if (index >= 0 && !t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == short.class || t == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == float.class || t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (t == Date.class) {
                    field.set(model, new Date(cursor.getLong(index)));
                } else {
                    field.set(model, Model.load(t.asSubclass(Model.class), cursor.getLong(index)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load a row of " + name, e);
        }
        return model;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class
                || t == Date.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        // Other field types throw here; real ActiveAndroid also stores enums as text, byte arrays
        // as blobs, and types that have a registered TypeSerializer.
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }
}
