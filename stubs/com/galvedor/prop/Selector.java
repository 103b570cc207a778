// Stand-in for the runtime library type com.galvedor.prop.Selector (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Objects;

import com.galvedor.event.GEvent;

/**
 * A selector: an expression over the client environment (its {@link Atom#TEXT} child, see
 * {@link SelectorExpression}). The Java classes and selectors the expression names are kept as
 * reference children ("$class.N", "$sel.N"), so that renames reach the selector.
 */
public class Selector extends PropCnr {

	private static final String CLASS_PREFIX = "$class.";
	private static final String SEL_PREFIX = "$sel.";

	private SelectorExpression expression;
	private String expressionText;

	public Selector() {
		super();
	}

	public Selector(Atom atom) {
		super(atom);
	}

	/**
	 * @param create true to get an expression even when no text is set.
	 * @return the expression of the text (not parsed yet), or null when there is no text and create is
	 *         false.
	 */
	public synchronized SelectorExpression getSelectorExpression(boolean create) {
		String text = getString(Atom.TEXT);
		if (text == null && !create) {
			return null;
		}
		String t = text != null ? text : "";
		if (expression == null || !Objects.equals(t, expressionText)) {
			expression = createSelectorExpression(t);
			expressionText = t;
		}
		return expression;
	}

	/**
	 * Renames the selector operands referring to oldName.
	 */
	public void refactorSelectorReference(String oldName, String newName) {
		SelectorExpression e = getSelectorExpression(true);
		setString(Atom.TEXT, e.getSelectorRefactoredExpression(oldName, newName));
	}

	protected SelectorExpression createSelectorExpression(String text) {
		return new SelectorExpression(text);
	}

	protected ClassReference createClassReference(Atom atom, String className) {
		return new ClassReference(atom, className);
	}

	protected SelectorReference createSelectorReference(Atom atom, String reference) {
		return new SelectorReference(atom, reference);
	}

	/**
	 * Keeps the reference children in step with the text.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		GProp<?> src = event.getEventTarget();
		if ((event.getEventID() == 1 || event.getEventID() == 2) && src != null && src.getParent() == this
			&& Atom.TEXT.equals(src.getPropAtom())) {
			updateReferences();
		}
	}

	private void updateReferences() {
		SelectorExpression e = createSelectorExpression(getString(Atom.TEXT, ""));
		if (!e.parse()) {
			return;
		}
		ArrayList<String> classes = new ArrayList<>();
		ArrayList<String> selectors = new ArrayList<>();
		for (SelectorExpression.TokenData t : e.tokens) {
			if (t.token == SelectorExpression.Token.JAVA_CLASS && !classes.contains(t.text)) {
				classes.add(t.text);
			}
			else if (t.token == SelectorExpression.Token.SELECTOR && !selectors.contains(t.text)) {
				selectors.add(t.text);
			}
		}
		sync(CLASS_PREFIX, classes, true);
		sync(SEL_PREFIX, selectors, false);
	}

	private void sync(String prefix, ArrayList<String> names, boolean classes) {
		int n = 0;
		for (; n < names.size(); n++) {
			Atom atom = Atom.get(prefix + n);
			GProp<?> p = getProp(atom);
			String name = names.get(n);
			if (p instanceof AbstractReference<?> r && name.equals(r.getString())) {
				continue;
			}
			if (p != null) {
				removeProp2(p);
			}
			addProp2(classes ? createClassReference(atom, name) : createSelectorReference(atom, name));
		}
		for (;; n++) {
			GProp<?> p = getProp(Atom.get(prefix + n));
			if (p == null) {
				break;
			}
			removeProp2(p);
		}
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public Selector clone() {
		try {
			Selector c = (Selector) super.clone();
			c.expression = null;
			c.expressionText = null;
			return c;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
