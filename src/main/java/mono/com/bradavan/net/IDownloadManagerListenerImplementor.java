/*
 * Forwards download-manager events to a managed listener. The static initializer registers two
 * native callbacks against the invoker type, and the constructor activates the managed peer for a
 * direct instance. Each interface method hands its argument, a DownloadResponseInfo or an int
 * progress value, unchanged to the native side.
 */
package mono.com.bradavan.net;

public class IDownloadManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.net.IDownloadManagerListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// The text after the comma names the assembly holding the invoker, here the recognition
		// assembly even though the type sits in the net namespace; both parts must match where the
		// managed type lives for the handler lookup to succeed.
		__md_methods = 
			"n_onDownloadCompleted:(Lcom/bradavan/net/DownloadResponseInfo;)V:GetOnDownloadCompleted_Lcom_bradavan_net_DownloadResponseInfo_Handler:Com.Bradavan.Net.IDownloadManagerListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onDownloadProgress:(I)V:GetOnDownloadProgress_IHandler:Com.Bradavan.Net.IDownloadManagerListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition", IDownloadManagerListenerImplementor.class, __md_methods);
	}
	
	public IDownloadManagerListenerImplementor ()
	{
		super ();
		if (getClass () == IDownloadManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onDownloadCompleted (com.bradavan.net.DownloadResponseInfo p0)
	{
		n_onDownloadCompleted (p0);
	}
	
	private native void n_onDownloadCompleted (com.bradavan.net.DownloadResponseInfo p0);
	

	public void onDownloadProgress (int p0)
	{
		n_onDownloadProgress (p0);
	}
	
	private native void n_onDownloadProgress (int p0);
	
	private java.util.ArrayList refList;
	/**
	 * Keeps obj strongly reachable from this peer until monodroidClearReferences runs; the list
	 * itself is created on first use.
	 */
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
