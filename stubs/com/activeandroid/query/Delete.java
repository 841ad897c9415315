// Stand-in for ActiveAndroid's Delete (com.activeandroid.query), which no registry serves: starts a
// delete of the rows of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
