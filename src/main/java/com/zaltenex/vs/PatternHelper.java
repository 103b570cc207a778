/*
 * Drives a pattern combo box. It fills the drop-down with custom and built-in patterns for the
 * current value type, offers a menu of prompts that insert text at the selection, and keeps the
 * tooltip and error colours in step with a PatternProp. update is the entry point: it stores the
 * value type, refills the combo when the type changed, then derives the raw and resolved patterns
 * and any error text from the property. The menu is rebuilt from valueType each time it opens, so
 * it reflects the latest update.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.PatternManager;
import com.zaltenex.swt.IzCCombo;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.Value;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.PlainKString;

import org.eclipse.swt.graphics.Point;

public class PatternHelper
{
	private IzCCombo combo;
	private IzToolTip toolTip;
	private IzMenu menu;
	private String pattern;
	private String resolvedPattern;
	private String errorMessage;
	private Value.Type valueType = Value.Type.String;
	/**
	 * Type the combo was last filled for. Starting at null while valueType is String makes the
	 * first populateCombo fill the list.
	 */
	private Value.Type lastValueType = null;

	public PatternHelper(IzCCombo combo)
	{
		this.combo = combo;

		toolTip = new IzToolTip(combo);
		toolTip.setHideTimeout(false);
		toolTip.setUseSystem(false);

		menu = new IzMenu(combo);
		menu.setMenu(combo, false).addMenuListener(() -> {
			menu.clear();

			if (valueType == null)
			{
				new IzMenuItem(menu, "(Undefined value type)").setEnabled(false);
			}
			else
			{
				Value.Category category = valueType.category;

				if (category.prompts != null)
				{
					for (String prompt : category.prompts)
					{
						// "-" becomes a separator; entries that start with "\0" are skipped here,
						// and update appends such a first entry to the tooltip as HTML.
						if (prompt.equals("-"))
							menu.addSeparator();
						else if (!prompt.startsWith("\0"))
						{
							// The label shows a tab as a dash, but a click inserts only the part
							// before the tab, replacing the selection. For example, prompt
							// "yyyy\tyear" on text "ab" with selection 1..2 gives "ayyyy" with the
							// caret at 5.
							menu.add(prompt.replace("\t", "   \u2013  "), e -> {
								int pos1 = prompt.indexOf('\t');
								String replace = pos1 < 0 ? prompt : prompt.substring(0, pos1);
								String text = combo.getText();
								Point pt = combo.getSelection();
								// The selection ends can arrive in either order, so they are
								// normalised before slicing.
								int p1 = Math.min(pt.x, pt.y), p2 = Math.max(pt.x, pt.y);
								text = text.substring(0, p1) + replace + text.substring(p2);
								int p = p1 + replace.length();
								combo.setText(text);
								combo.setSelection(new Point(p, p));
							});
						}
					}
				}

				if (menu.getItemCount() == 0)
					new IzMenuItem(menu, "(Pattern prompting unavailable)").setEnabled(false);
			}
		});
	}

	public void populateCombo()
	{
		if (valueType == null)
		{
			// A null type clears the list only once, on the change from a non-null type.
			if (lastValueType != null)
			{
				lastValueType = null;
				combo.removeAll();
			}
		}
		else if (!valueType.equals(lastValueType))
		{
			combo.removeAll();
			lastValueType = valueType;
			String[][] custPatterns = PatternManager.getInstance().getCustomPatterns(valueType);

			for (String[] pd : custPatterns)
				combo.add(pd);

			Value.Category category = valueType.category;
			for (int ix = 0, pl = category.patterns.length; ix < pl; ++ix)
				combo.add(category.patterns[ix], category.patternDescriptions[ix]);
		}
	}

	public void update(PatternProp pp, Value.Type dvt, boolean updateText)
	{
		this.valueType = dvt;
		populateCombo();

		// These are cleared on each call so that nothing from a previous property carries over.
		resolvedPattern = null;
		pattern = null;
		errorMessage = null;

		String ts = null;
		if (pp != null)
		{
			PropError err = pp.getPropError();
			if (err != null)
			{
				for (IPropErrorItem ei : err.getAll())
				{
					// Messages are joined with newlines. A value error's input becomes the pattern
					// so that the rejected text can be shown.
					errorMessage = errorMessage == null ? ei.getMessage() : errorMessage + "\n" + ei.getMessage();
					if (ei instanceof PropErrorItemValue)
						pattern = ((PropErrorItemValue)ei).getInput();
				}
			}

			PlainKString pk = pp.getPlainKString();
			if (pk != null)
			{
				// When a PlainKString exists, its raw text replaces any pattern taken from an
				// error item.
				pattern = resolvedPattern = pk.getRawPLAINString();

				if (pk.isEmpty())
					ts = "(Empty pattern)";
				else
				{
					resolvedPattern = pk.getPLAINString(null);

					// The tooltip text depends on the result: empty after resolution, a single
					// line when resolution changes nothing, or raw and resolved on two lines.
					if (resolvedPattern.isEmpty())
						ts = "(Empty pattern after resolution)";
					else if (resolvedPattern.equals(pattern))
						ts = "Pattern: " + pattern;
					else
						ts = "Raw pattern:\t" + pattern + "\nResolved:\t" + resolvedPattern;
				}
			}
		}

		ApplicationUI appUI = ApplicationUI.getInstance();

		// Error text replaces any pattern description in the tooltip and switches the combo to
		// error colours.
		if (errorMessage != null)
		{
			ts = errorMessage;
			combo.setForeground(appUI.errorForeground);
			combo.setBackground(appUI.errorBackground);
		}
		else
		{
			combo.setForeground(appUI.entryFieldForeground);
			combo.setBackground(appUI.entryFieldBackground);
		}

		String tt = pattern != null ? pattern : "";
		// With updateText false the user's typed text is left alone; the equality check avoids a
		// setText that changes nothing.
		if (updateText && !combo.getText().equals(tt))
			combo.setText(tt);

		if (ts == null)
			ts = "(Undefined pattern)";

		// Only this part is escaped; the help HTML appended below goes in unescaped.
		ts = "<b><code>" + HTMLUtilities.escapeTagValueString(ts) + "</code></b>";

		if (valueType != null && valueType.category.prompts != null && valueType.category.prompts.length > 0 &&
			valueType.category.prompts[0].startsWith("\0"))
		{
			ts += "<style>p{margin-top:5px;margin-bottom:3px;}</style>" +
				"<div style='min-width:1000px;'><hr>" +
				valueType.category.prompts[0].substring(1) +
				"</div>";
		}

		toolTip.setHTMLText(ts);
	}

	public String getResolvedPattern()
	{
		return resolvedPattern;
	}

	public Value.Type getValueType()
	{
		return valueType;
	}
}
