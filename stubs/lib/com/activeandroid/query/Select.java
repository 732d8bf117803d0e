/* Part of the ActiveAndroid stand-in: new Select().from(C).execute() lists C's rows. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
