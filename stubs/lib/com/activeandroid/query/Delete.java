/* Part of the ActiveAndroid stand-in: new Delete().from(C).execute() empties C's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
