// Stand-in for the Xamarin runtime's mono.android.IGCUserPeer (the runtime can't be had here):
// the interface each Java peer in mono/ implements so that the managed side can keep references.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);
    void monodroidClearReferences();
}
