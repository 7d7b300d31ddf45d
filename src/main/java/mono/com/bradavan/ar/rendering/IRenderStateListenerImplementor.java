/*
 * Routes the single render-ready callback from Java into a managed renderer listener. Registration
 * at class load binds n_onCameraRenderReady, and construction activates the managed peer.
 * onCameraRenderReady takes no arguments and just invokes the native method.
 */
package mono.com.bradavan.ar.rendering;

public class IRenderStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.rendering.IRenderStateListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// The signature ()V marks a method with no parameters returning void; the trailing empty
		// string ends the table after the last newline.
		__md_methods = 
			"n_onCameraRenderReady:()V:GetOnCameraRenderReadyHandler:Com.Bradavan.AR.Rendering.IRenderStateListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Rendering.IRenderStateListenerImplementor, Com.Bradavan.AR.Rendering", IRenderStateListenerImplementor.class, __md_methods);
	}
	
	public IRenderStateListenerImplementor ()
	{
		super ();
		if (getClass () == IRenderStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Rendering.IRenderStateListenerImplementor, Com.Bradavan.AR.Rendering", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onCameraRenderReady ()
	{
		n_onCameraRenderReady ();
	}
	
	private native void n_onCameraRenderReady ();
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
