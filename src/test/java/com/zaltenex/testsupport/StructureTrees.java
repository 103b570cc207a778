package com.zaltenex.testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

import com.galvedor.prop.PropCnr;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.PropertyEditor;

/**
 * The structure tree of an editor, view, wizard page or dialog (a CommonViewer of the explorer's
 * navigator content): that it shows items, and what selecting one shows in the property sheet.
 */
public final class StructureTrees
{
	private StructureTrees()
	{
	}

	/** The viewer in the owner's field of that name, once its tree shows items (asserted). */
	public static StructuredViewer shown(Object owner, String field) throws Exception
	{
		StructuredViewer viewer = ModuleProjectFixture.field(owner, field, StructuredViewer.class);
		// The control is cast to Tree, so only tree viewers fit. The count is read on the UI
		// thread for up to 10 s.
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> ((Tree)viewer.getControl()).getItemCount() > 0), 10_000),
				"the structure tree of " + owner.getClass().getSimpleName() + " is empty");
		return viewer;
	}

	/**
	 * Selects the element in the viewer (shown and revealed, as a click does) and returns what the
	 * owner's property sheet then edits, once it edits something.
	 */
	public static PropCnr[] select(Object owner, StructuredViewer viewer, Object element) throws Exception
	{
		ModuleProjectFixture.run(() -> viewer.setSelection(new StructuredSelection(element), true));
		PropertyEditor sheet = ModuleProjectFixture.field(owner, "propertyEditor", PropertyEditor.class);
		PropCnr[][] edited = new PropCnr[1][];
		// The assignment keeps the last array read. On timeout it is returned as it is: null or
		// empty.
		ModuleProjectFixture.waitFor(() -> (edited[0] = ModuleProjectFixture.ui(sheet::getEditedProperties)) != null && edited[0].length > 0, 10_000);
		return edited[0];
	}

	/** The first property editor under the composite (a property sheet) that passes the test, or null. */
	public static BaseEditor<?, ?> find(Composite parent, Predicate<BaseEditor<?, ?>> test)
	{
		for (Control c : parent.getChildren()) {
			BaseEditor<?, ?> e = BaseEditor.getBaseEditor(c);
			// && binds tighter than ||. A control that has an editor failing the test is still
			// searched into, and the nested result is reused through e.
			if (e != null && test.test(e) || c instanceof Composite cc && (e = find(cc, test)) != null) {
				return e;
			}
		}
		return null;
	}
}
