/*
 * Builds one instance of each listener peer class. It then checks that the runtime maps two "Type,
 * Assembly" names to exactly the classes just loaded.
 */
package mono;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The Java peers of the Xamarin listeners load, register with the runtime and activate.
 */
public class PeersTest {
    @Test
    public void peersRegisterAndActivate() {
        Object[] peers = {
                new mono.com.bradavan.net.IDownloadManagerListenerImplementor(),
                new mono.com.bradavan.ar.recognition.data.IProgressListenerImplementor(),
                new mono.com.bradavan.ar.recognition.data.IMarkerProgressListenerImplementor(),
                new mono.com.bradavan.ar.rendering.IRenderStateListenerImplementor(),
                new mono.com.bradavan.ui.IModalViewListenerImplementor(),
                new mono.com.bradavan.ui.IContainerScrollViewListenerImplementor(),
        };
        // assertSame needs the very class object, not an equal name, so the registration must
        // point at the loaded peer class.
        assertSame(peers[0].getClass(), mono.android.Runtime.registeredType(
                "Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition"));
        assertSame(peers[4].getClass(), mono.android.Runtime.registeredType(
                "Com.Bradavan.UI.IModalViewListenerImplementor, BradavanUI"));
    }
}
