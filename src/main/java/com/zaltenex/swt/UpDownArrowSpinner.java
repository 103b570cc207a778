package com.zaltenex.swt;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Helper class being KeyListener on top of Text-fields, allowing using up/down arrow keys to increase/decrease number.
 *
 */
public class UpDownArrowSpinner implements KeyListener {

	private final boolean allowNegative;

	public static void enable(Text txt, boolean allowNegative) {

		txt.addKeyListener(new UpDownArrowSpinner(allowNegative));
	}

	private UpDownArrowSpinner(boolean allowNegative) {
		this.allowNegative = allowNegative;
	}

	public void keyPressed(KeyEvent e) {

		boolean success = false;

		if (e.keyCode == SWT.ARROW_UP) {
			success = spin((Text) e.widget, 1);
		} else if (e.keyCode == SWT.ARROW_DOWN) {
			success = spin((Text) e.widget, -1);
		}

		if (success) {
			e.doit = false;
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	private boolean spin(Text txt, int spinSize) {
		String text = txt.getText();
		// Text containing a comma is not spun, so digit grouping is never misparsed.
		int pos = text.indexOf(',');
		if (pos >= 0) {
			return false; // Do not support grouping.
		}

		// Find first number
		int start = -1;
		int len = text.length();
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			// Only the first number in the text is changed; a minus sign counts as its start only
			// when negatives are allowed.
			if ((c >= '0' && c <= '9') || c == '.' || (allowNegative && c == '-')) {
				start = i;
				break;
			}
			i++;
		}

		// Did input has a number?
		if (start >= 0) {

			// Find end of number
			int stop = start + 1;
			while (stop < len) {
				char c = text.charAt(stop);
				if (c < '0' || c > '9') {
					if (c == '.') {
						// Got decimal point, continue
					} else {
						break;
					}
				}
				stop++;
			}

			try {
				double d = Double.parseDouble(text.substring(start, stop));

				double orig = d;
				d += spinSize;

				// When negatives are not allowed, the result is clamped at 0, so pressing down on
				// 0 changes nothing but still consumes the key.
				if (!allowNegative && (d < 0)) {
					d = 0;
				}

				if (d != orig) {
					// Format result

					String result;
					// Whole results print without a decimal part, so 2.0 becomes "2". Other
					// results are added in decimal, so 1.5 + 1 becomes "2.5".
					if (Math.floor(d) == (long) d) {
						// Is whole, don't add decimal part
						result = Long.toString((long) d);
					} else {
						result = new BigDecimal(text.substring(start, stop)).add(BigDecimal.valueOf(spinSize)).toPlainString();
					}

					result = text.substring(0, start) + result + text.substring(stop);

					// Is different, apply
					txt.setText(result);
					txt.setSelection(0, result.length());
				}

				// true consumes the arrow key even when the value did not change.
				return true;
			} catch (NumberFormatException e) {
			}
		}

		return false;
	}
}
