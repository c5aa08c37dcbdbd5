/*
 * Checks that the Helpshift metadata callback registered by PGHSCallable rereads the tags list
 * from the given map on every call and returns it as a String array. The callback is read back
 * through reflection because the Helpshift stub offers only a setter.
 */
package com.vallalix.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.helpshift.HSCallable;
import com.helpshift.Helpshift;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PGHSCallableTest {
    /** The callback that Helpshift calls each time it files a conversation. */
    private static HSCallable registered() throws ReflectiveOperationException {
        Field callback = Helpshift.class.getDeclaredField("sMetadataCallback");
        // The field is private, so get would throw IllegalAccessException without this; get(null)
        // works because the field is static.
        callback.setAccessible(true);
        return (HSCallable) callback.get(null);
    }

    @Test
    public void everyCallHandsHelpshiftTheTagsThenInTheMap() throws Exception {
        HashMap<String, Object> metadata = new HashMap<>();
        // Copied into an ArrayList because List.of is immutable and the add below would throw.
        List<String> tags = new ArrayList<>(List.of("vip", "guild-leader"));
        metadata.put(PGHSCallable.HS_TAGS, tags);
        new PGHSCallable().registerMetadataCallback(metadata);

        assertArrayEquals(new String[] {"vip", "guild-leader"}, (String[]) registered().call().get(PGHSCallable.HS_TAGS));
        tags.add("whale");
        // Seeing "whale" shows that the callback reads the live list on each call, not a snapshot
        // taken at registration.
        assertArrayEquals(new String[] {"vip", "guild-leader", "whale"}, (String[]) registered().call().get(PGHSCallable.HS_TAGS));
        metadata.remove(PGHSCallable.HS_TAGS);
        // With the tags key gone, the callback returns a map with no entries.
        assertTrue(registered().call().isEmpty());
    }
}
