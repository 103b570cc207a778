package com.zaltenex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

public class EditorStyleRange {

	private static StyleRange[] styleCache;

	private static int[] lightColors = new int[] {
		// Color: B00000 RGB: 176 0 0
		0xB00000,
		// Color: 646464 RGB: 100 100 100
		0x646464,
		// Color: 7F0055 RGB: 127 0 85
		0x7F0055,
		// Color: 3F7F7D RGB: 63 127 125
		0x3F7F7D,
		// Color: 0000C0 RGB: 0 0 192
		0x0000C0,
		// Color: 2A00FF RGB: 42 0 255
		0x2a00ff,
		// Color: 000000 RGB: 0 0 0
		0x000000,
		// Color: 660066 RGB: 102 0 102
		0x660066,
		// Color: 000000 RGB: 0 0 0
		0x000000,
		// Color: 3F5FBF RGB: 63 95 191
		0x3F5FBF,
		// Color: ff0000 RGB: 255 0 0
		0xff0000
	};

	private static int[] darkColors = new int[] {
		// Color: B00000 RGB: 176 0 0
		0xB00000,
		// Color: 70AD47 RGB: 112 173 71
		0x70AD47,
		// Color: C8BDFF RGB: 200 189 255
		0xC8BDFF,
		// Color: 3F7F7D RGB: 63 127 125
		0x3F7F7D,
		// Color: 91A3DB RGB: 145 163 219
		0x91A3DB,
		// Color: FFC000 RGB: 255 192 0
		0xFFC000,
		// Color: ffffff RGB: 255 255 255
		0xffffff,
		// Color: FFA417 RGB: 255 164 23
		0xFFA417,
		// Color: F2F2F2 RGB: 242 242 242
		0xF2F2F2,
		// Color: 91A3DB RGB: 145 163 219
		0x91A3DB,
		// Color: ff0000 RGB: 255 0 0
		0xff0000
	};

	public static final int SR_ERROR = 0;
	public static final int SR_TAGSYMBOL = 1;
	public static final int SR_KEYWORD = 2;
	public static final int SR_COLON_EQUALS = 3;
	public static final int SR_VARIABLE = 4;
	public static final int SR_STRING = 5;
	public static final int SR_NOT = 6;
	public static final int SR_OPERATOR = 7;
	public static final int SR_PARENTHESIS = 8;
	public static final int SR_TEXT = 9;

	// Font styles for SR_TAGSYMBOL..SR_TEXT, indexed by style - 1
	private static int[] fontStyles = new int[] {
		SWT.NORMAL, // SR_TAGSYMBOL
		SWT.BOLD, // SR_KEYWORD
		SWT.NORMAL, // SR_COLON_EQUALS
		SWT.BOLD, // SR_VARIABLE
		SWT.NORMAL, // SR_STRING
		SWT.BOLD, // SR_NOT
		SWT.BOLD, // SR_OPERATOR
		SWT.NORMAL, // SR_PARENTHESIS
		SWT.NORMAL, // SR_TEXT
	};

	private static void buildStyles(ApplicationUI ui) {
		if (styleCache != null)
			return;

		int[] colors = ui.getTheme() == ApplicationUI.Theme.LIGHT ? lightColors : darkColors;

		// Entries 1..9 take their colour from the same index and their font style from
		// fontStyles[n - 1]; SR_ERROR is built separately below.
		styleCache = new StyleRange[SR_TEXT + 1];
		for (int n = SR_TAGSYMBOL; n <= SR_TEXT; n++) {
			styleCache[n] = new StyleRange(0, 0, ui.getColor(colors[n]), null, fontStyles[n - 1]);
		}

		TextStyle underlined = new TextStyle();
		underlined.underline = true;
		underlined.underlineStyle = SWT.UNDERLINE_ERROR;
		// Index 10 of the colour arrays is used only as the underline colour for errors.
		underlined.underlineColor = ui.getColor(colors[10]);
		StyleRange sr_error = new StyleRange(underlined);
		sr_error.fontStyle = SWT.BOLD;
		sr_error.foreground = ui.getColor(colors[SR_ERROR]);
		styleCache[SR_ERROR] = sr_error;

		// The listener is registered once; on a theme change it clears the cache and rebuilds it,
		// but only if the cache had already been built.
		if (themeListener == null) {
			themeListener = ui1 -> {
				if (styleCache != null) {
					styleCache = null;
					buildStyles(ui1);
				}
			};
			ApplicationUI.addThemeListener(themeListener);
		}
	}

	private static IThemeListener themeListener;

	public static StyleRange createStyleRange(int nStyle) {
		if (styleCache == null) {
			buildStyles(ApplicationUI.getInstance());
		}
		// A clone is returned so callers can set start and length without changing the cached
		// range; nStyle must be in 0..SR_TEXT.
		return (StyleRange) styleCache[nStyle].clone();
	}
	
} // class EditorStyleRange
