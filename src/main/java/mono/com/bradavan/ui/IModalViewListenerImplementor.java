/*
 * Bridges modal-view events to a managed listener. The class initializer registers four native
 * callbacks, and the constructor activates the managed peer when the object is exactly this class.
 * Each interface method forwards its arguments (an extension flag, nothing, an arbitrary Object,
 * or an Object with a RelativeLayout) to the matching native method.
 */
package mono.com.bradavan.ui;

public class IModalViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ui.IModalViewListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// n_onShow's signature (Ljava/lang/Object;Landroid/widget/RelativeLayout;)V fixes its
		// parameters to an Object then a RelativeLayout; the extentionChanged entry must keep that
		// exact spelling across the method, the native declaration and the handler name.
		__md_methods = 
			"n_extentionChanged:(Z)V:GetExtentionChanged_ZHandler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onClose:()V:GetOnCloseHandler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onCloseBeforeOpening:(Ljava/lang/Object;)V:GetOnCloseBeforeOpening_Ljava_lang_Object_Handler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onShow:(Ljava/lang/Object;Landroid/widget/RelativeLayout;)V:GetOnShow_Ljava_lang_Object_Landroid_widget_RelativeLayout_Handler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.UI.IModalViewListenerImplementor, BradavanUI", IModalViewListenerImplementor.class, __md_methods);
	}
	
	public IModalViewListenerImplementor ()
	{
		super ();
		if (getClass () == IModalViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.UI.IModalViewListenerImplementor, BradavanUI", "", this, new java.lang.Object[] {  });
	}
	
	
	public void extentionChanged (boolean p0)
	{
		n_extentionChanged (p0);
	}
	
	private native void n_extentionChanged (boolean p0);
	

	public void onClose ()
	{
		n_onClose ();
	}
	
	private native void n_onClose ();
	

	public void onCloseBeforeOpening (java.lang.Object p0)
	{
		n_onCloseBeforeOpening (p0);
	}
	
	private native void n_onCloseBeforeOpening (java.lang.Object p0);
	

	/**
	 * Both arguments reach the native side exactly as passed, null included, since nothing is
	 * checked here.
	 */
	public void onShow (java.lang.Object p0, android.widget.RelativeLayout p1)
	{
		n_onShow (p0, p1);
	}
	
	private native void n_onShow (java.lang.Object p0, android.widget.RelativeLayout p1);
	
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
