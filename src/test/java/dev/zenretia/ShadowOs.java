/*
 * Stand-in for the process environment in tests: under Robolectric Os.setenv has no effect and Os.getenv reads
 * null, so this shadow keeps them in a map.
 */
package dev.zenretia;

import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
    private static final Map<String, String> environment = new HashMap<>();

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !environment.containsKey(name)) {
            environment.put(name, value);
        }
    }

    @Implementation
    protected static String getenv(String name) {
        return environment.get(name);
    }
}
