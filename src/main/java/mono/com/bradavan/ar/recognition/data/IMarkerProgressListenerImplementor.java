/*
 * Bridges the marker-progress listener interface to a managed implementation in the Mono runtime.
 * Loading the class registers a table of native methods, and constructing an instance activates
 * its managed peer. Each interface callback passes its arguments straight to a matching native
 * method. The reference list lets the runtime keep Java objects reachable from this peer until it
 * clears them.
 */
package mono.com.bradavan.ar.recognition.data;

public class IMarkerProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.recognition.data.IMarkerProgressListener
{
	public static final String __md_methods;
	// Binds the native callbacks to their managed handlers
	static {
		// Each line holds four colon-separated fields: the native method name, its JNI signature,
		// the handler getter, and the invoker type with its assembly. For example,
		// (ZLjava/lang/String;)V matches n_onComplete(boolean, String) returning void, so a
		// changed parameter list must change both the native declaration and this string.
		__md_methods = 
			"n_onComplete:(ZLjava/lang/String;)V:GetOnComplete_ZLjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressChange:(DLcom/bradavan/ar/recognition/data/models/Marker;)V:GetOnProgressChange_DLcom_bradavan_ar_recognition_data_models_Marker_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressError:(Ljava/lang/String;Lcom/bradavan/ar/recognition/data/IMarkerProgressListener$Ref;)V:GetOnProgressError_Ljava_lang_String_Lcom_bradavan_ar_recognition_data_IMarkerProgressListener_Ref_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition", IMarkerProgressListenerImplementor.class, __md_methods);
	}
	
	public IMarkerProgressListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here; for a subclass
		// getClass returns the subclass, the check fails and this constructor activates nothing.
		if (getClass () == IMarkerProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onComplete (boolean p0, java.lang.String p1)
	{
		n_onComplete (p0, p1);
	}
	
	private native void n_onComplete (boolean p0, java.lang.String p1);
	

	public void onProgressChange (double p0, com.bradavan.ar.recognition.data.models.Marker p1)
	{
		n_onProgressChange (p0, p1);
	}
	
	private native void n_onProgressChange (double p0, com.bradavan.ar.recognition.data.models.Marker p1);
	

	public void onProgressError (java.lang.String p0, com.bradavan.ar.recognition.data.IMarkerProgressListener.Ref p1)
	{
		n_onProgressError (p0, p1);
	}
	
	private native void n_onProgressError (java.lang.String p0, com.bradavan.ar.recognition.data.IMarkerProgressListener.Ref p1);
	
	/**
	 * Created lazily on the first added reference; objects in it stay strongly reachable for as
	 * long as this peer is.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing drops the held objects but keeps the list for reuse; if no reference was ever
		// added this does nothing.
		if (refList != null)
			refList.clear ();
	}
}
