/*
 * Passes scroll-position events for a container view to a managed listener. After static
 * registration of three parameterless native callbacks, each of onTopReached, onMiddle and
 * onBottomReached simply calls its native counterpart. The constructor activates the managed peer
 * only for direct instances.
 */
package mono.com.bradavan.ui;

public class IContainerScrollViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ui.IContainerScrollViewListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// All three entries share the ()V signature and the invoker in the UI assembly; adding a
		// callback to the interface needs both a native declaration below and a new line here
		// before the closing empty string.
		__md_methods = 
			"n_onBottomReached:()V:GetOnBottomReachedHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"n_onMiddle:()V:GetOnMiddleHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"n_onTopReached:()V:GetOnTopReachedHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.UI.IContainerScrollViewListenerImplementor, BradavanUI", IContainerScrollViewListenerImplementor.class, __md_methods);
	}
	
	public IContainerScrollViewListenerImplementor ()
	{
		super ();
		if (getClass () == IContainerScrollViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.UI.IContainerScrollViewListenerImplementor, BradavanUI", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onBottomReached ()
	{
		n_onBottomReached ();
	}
	
	private native void n_onBottomReached ();
	

	public void onMiddle ()
	{
		n_onMiddle ();
	}
	
	private native void n_onMiddle ();
	

	public void onTopReached ()
	{
		n_onTopReached ();
	}
	
	private native void n_onTopReached ();
	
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
