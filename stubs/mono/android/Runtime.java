// Stand-in for the Xamarin runtime's mono.android.Runtime (the runtime can't be had here): it
// records each peer's registration so that the peers in mono/ load and register without Mono.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
    private static final Map<String, Class<?>> registered = new HashMap<>();

    public static synchronized void register(String managedType, Class<?> javaType, String methods) {
        registered.put(managedType, javaType);
    }

    public static synchronized Class<?> registeredType(String managedType) {
        return registered.get(managedType);
    }
}
