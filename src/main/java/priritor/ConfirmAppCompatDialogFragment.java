/*
 * Acts as the Java-side peer of a managed .NET dialog fragment type. The static initializer
 * registers the type with the Mono runtime when the class loads. Each constructor forwards to the
 * superclass, then asks the runtime to activate the matching managed instance. The reference list
 * keeps objects the runtime hands over reachable from this peer until they are cleared.
 */
package priritor;

public class ConfirmAppCompatDialogFragment
	extends priritor.AbstractAppCompatDialogFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The empty string registers no method overrides with the runtime.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Controls.UserDialogs.Maui.ConfirmAppCompatDialogFragment, Controls.UserDialogs.Maui", ConfirmAppCompatDialogFragment.class, __md_methods);
	}


	public ConfirmAppCompatDialogFragment ()
	{
		super ();
		// The class check skips activation when a subclass is being built, so only the
		// most-derived peer activates the managed object, and it does so once.
		if (getClass () == ConfirmAppCompatDialogFragment.class) {
			mono.android.TypeManager.Activate ("Controls.UserDialogs.Maui.ConfirmAppCompatDialogFragment, Controls.UserDialogs.Maui", "", this, new java.lang.Object[] {  });
		}
	}


	public ConfirmAppCompatDialogFragment (int p0)
	{
		super (p0);
		if (getClass () == ConfirmAppCompatDialogFragment.class) {
			// The signature string picks the managed constructor that takes one Int32, and p0 is
			// passed as its argument.
			mono.android.TypeManager.Activate ("Controls.UserDialogs.Maui.ConfirmAppCompatDialogFragment, Controls.UserDialogs.Maui", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0 });
		}
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never receives a reference allocates
		// none.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing leaves the list allocated but empty, which releases the held objects.
		if (refList != null)
			refList.clear ();
	}
}
