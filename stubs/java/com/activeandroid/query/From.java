// Stand-in for ActiveAndroid's From (ActiveAndroid: a small ORM over android.database.sqlite):
// builds the SQL of a Select or Delete; where() clauses are joined with AND and their values are
// bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String groupBy;
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        table = TableInfo.of(type);
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                arguments.add((Boolean) arg ? "1" : "0");
            } else if (arg instanceof Date) {
                arguments.add(String.valueOf(((Date) arg).getTime()));
            } else if (arg instanceof Model) {
                arguments.add(String.valueOf(((Model) arg).getId()));
            } else {
                arguments.add(String.valueOf(arg));
            }
        }
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(String limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The matching rows for a Select; for a Delete, deletes them and returns null.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            table.database().execSQL("DELETE FROM " + table.getTableName() + whereSql(), arguments.toArray());
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.getTableName()).append(whereSql());
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> rows = new ArrayList<>();
        Cursor cursor = table.database().rawQuery(sql.toString(), arguments.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                rows.add(table.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = table.database().rawQuery("SELECT COUNT(*) FROM " + table.getTableName() + whereSql(),
                arguments.toArray(new String[0]));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereSql() {
        return where.length() > 0 ? " WHERE " + where : "";
    }
}
