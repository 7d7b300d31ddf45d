/*
 * Connects the download progress listener interface to its managed implementation. The class
 * initializer registers three native callbacks and the constructor activates the managed peer.
 * onDownloadComplete, onError and onProgressUpdate each forward their arguments unchanged to the
 * native method of the same name with an n_ prefix.
 */
package mono.com.bradavan.ar.recognition.data;

public class IProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.recognition.data.IProgressListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// Each line pairs a native method with its JNI signature, so (DILjava/lang/String;)V
		// requires n_onProgressUpdate to keep taking a double, an int and a String in that order
		// and to return void.
		__md_methods = 
			"n_onDownloadComplete:(ILjava/lang/String;)V:GetOnDownloadComplete_ILjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onError:(ILjava/lang/String;Ljava/lang/String;)V:GetOnError_ILjava_lang_String_Ljava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressUpdate:(DILjava/lang/String;)V:GetOnProgressUpdate_DILjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Recognition.Data.IProgressListenerImplementor, Com.Bradavan.AR.Recognition", IProgressListenerImplementor.class, __md_methods);
	}
	
	public IProgressListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, since getClass then returns the subclass rather than this class.
		if (getClass () == IProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Recognition.Data.IProgressListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onDownloadComplete (int p0, java.lang.String p1)
	{
		n_onDownloadComplete (p0, p1);
	}
	
	private native void n_onDownloadComplete (int p0, java.lang.String p1);
	

	public void onError (int p0, java.lang.String p1, java.lang.String p2)
	{
		n_onError (p0, p1, p2);
	}
	
	private native void n_onError (int p0, java.lang.String p1, java.lang.String p2);
	

	public void onProgressUpdate (double p0, int p1, java.lang.String p2)
	{
		n_onProgressUpdate (p0, p1, p2);
	}
	
	private native void n_onProgressUpdate (double p0, int p1, java.lang.String p2);
	
	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates, so adding the same object twice holds it twice
	 * until the list is cleared.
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
