/*
 * Registers a Helpshift metadata callback that reads the captured map on each call, so later
 * changes to it show up, and returns a new map holding only the "hs-tags" list as a String array.
 */
package com.vallalix.helpshift;

import com.helpshift.HSCallable;
import com.helpshift.Helpshift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PGHSCallable {

    public static final String HS_TAGS = "hs-tags";

    public void registerMetadataCallback(final HashMap map) {
        // Register Callback
        Helpshift.setMetadataCallback(new HSCallable() {
            @Override
            public HashMap call() {
                HashMap result = new HashMap();
                // Without the key the callback returns an empty map; a value that is not an
                // ArrayList throws ClassCastException at the cast.
                if (map.containsKey(HS_TAGS)) {
                    // noinspection unchecked
                    List<String> tags = (ArrayList<String>)map.get(HS_TAGS);
                    result.put(HS_TAGS, tags.toArray(new String[tags.size()]));
                }
                return result;
            }
        });
    }

}
