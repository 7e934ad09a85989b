// Stand-in for ActiveAndroid's Delete (ActiveAndroid: a small ORM over android.database.sqlite):
// starts a deletion of the rows of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
