// Stand-in for ActiveAndroid's Select (ActiveAndroid: a small ORM over android.database.sqlite):
// starts a query for the rows of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
