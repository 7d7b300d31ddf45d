// Stand-in for the Xamarin runtime's mono.android.TypeManager (the runtime can't be had here):
// there is no managed side to activate, so Activate only checks that the peer was registered.
package mono.android;

public class TypeManager {
    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
        if (Runtime.registeredType(typeName) == null) {
            throw new IllegalStateException("peer not registered: " + typeName);
        }
    }
}
