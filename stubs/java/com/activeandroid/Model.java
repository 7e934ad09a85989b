// Stand-in for ActiveAndroid's Model (ActiveAndroid: a small ORM over android.database.sqlite):
// one row of the table named by the subclass's @Table, its @Column fields being the columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row, or replaces it once it has an id.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.database();
        ContentValues values = info.toValues(this);
        if (mId != null) {
            values.put(TableInfo.ID, mId);
        }
        long id = db.insertWithOnConflict(info.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            throw new SQLException("Could not save a row of " + info.getTableName());
        }
        mId = id;
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            TableInfo info = TableInfo.of(getClass());
            info.database().delete(info.getTableName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
    }

    /**
     * The rows of the other table whose foreignKey column holds this row's id.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID + " = ?", id).executeSingle();
    }
}
