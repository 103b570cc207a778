/*
 * Edits a comma-separated list of language codes and acts as its own entry validator. create reads
 * a prompt option, adds a "more" menu with the prompt item and an item that fills in every
 * language of the module's application text table, and builds a description from that table's
 * default language and its derived tables. validate checks each code exists and, for more than one
 * code, that the list starts with the table's default language and that each further code is a
 * distinct derived language.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class LocalizedStringPropEditor extends StringPropEditor implements IEntryValidator {

	private String description;
	/**
	 * Becomes the default language followed by each derived language, for example "en,fr,de";
	 * stays null when the table gives no default language.
	 */
	private String defaultLanguages = null;

	private IzMenuItem addAllItem;
	private IzToolTip toolTip;

	@Override
	protected void create() {
		// Registering this editor as validator routes input through validate below.
		validator = this;
		createGridLayout(2, 0);

		String prompt = null;
		if (options != null) {
			for (String option : options) {
				// Options take the form prompt=text; the last one wins, and a missing or empty
				// prompt falls back to "Select languages".
				int p = option.indexOf('=');
				if (p > 0 && option.substring(0, p).equals("prompt")) {
					prompt = option.substring(p + 1);
				}
			}
		}
		if (prompt == null || prompt.isEmpty()) {
			prompt = "Select languages";
		}
		createMoreButton(prompt);

		IzMenu menu = createMoreIzMenu();
		menu.add(prompt, appUI.imageTranslate, e -> selectLanguages());

		addAllItem = new IzMenuItem(menu, "Add all application languages", appUI.imageAdd, e -> addAllLanguages());

		// Must follow the creation of addAllItem, since buildDescription may disable it.
		buildDescription();

		createText();

		// Created after buildDescription, so the setToolTipText call made there reaches a null
		// toolTip and is skipped by the guard.
		toolTip = new IzToolTip(text, false);
		updateTooltip();
	}

	@Override
	protected void setToolTipText(String tooltip) {
		if (tooltip == null) {
			tooltip = getToolTipText2();
		}
		if (toolTip != null) {
			toolTip.setText(tooltip, 0);
		}
	}

	private void addAllLanguages() {
		if (defaultLanguages != null) {
			setCurrentValue(defaultLanguages);
		}
	}

	private void selectLanguages() {
		String value = getCurrentInput();
		value = value != null ? value.trim() : "";
	}

	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] parentArray,
			String src, String[] editOptions) {
		// Null or blank input is accepted; empty tokens such as in "en,,fr" are ignored.
		if (src != null) {
			src = src.trim();
			if (!src.isEmpty()) {
				ArrayList<String> langs = new ArrayList<>();
				StringTokenizer tok = new StringTokenizer(src, ",");
				while (tok.hasMoreTokens()) {
					String lang = tok.nextToken().trim();
					if (!lang.isEmpty()) {
						if (!LanguageMatch.exists(lang)) {
							return "The language code \"" + lang + "\" is unknown";
						}
						langs.add(lang);
					}
				}
				// A single code only has to exist. With a default table "en" and derived "fr" and
				// "de", "en,fr,de" passes, "fr,en" fails on the first code, and "en,fr,fr" fails
				// as a duplicate.
				if (langs.size() > 1) {
					ModuleModel module = controller.getModuleModel();
					TextTable table = module.getSettings().getModuleApp().getTextTable();
					if (table == null) {
						return "The default application text table is not defined";
					}
					String language = table.getLanguageCode();
					if (language == null || language.isEmpty()) {
						return "The default application text table\ndoes not specify a language";
					}
					// The first code is removed here, so the loop below checks only the derived
					// languages.
					String defLang = langs.remove(0);
					if (!defLang.equals(language)) {
						return "The default application text table language \"" + language
								+ "\"\nshould be specified as the first language, not " + defLang;
					}

					HashSet<String> used = new HashSet<>();
					// Seeding with the default language makes repeating it later a duplicate too.
					used.add(language);
					HashSet<String> supported = new HashSet<>();
					for (TextTable other : table.getDerivedTextTables()) {
						language = other.getLanguageCode();
						if (language != null && !language.isEmpty()) {
							supported.add(language);
						}
					}
					// A list of several languages needs at least one derived table with a language
					// code.
					if (supported.isEmpty()) {
						return "The default application text table only specifies\na single default language, no derived languages";
					}
					for (String lang : langs) {
						if (!supported.contains(lang)) {
							return "The specified language \"" + lang + "\" (" + LanguageMatch.getDescription(lang)
									+ ") is not present\nin the derived default application text tables";
						}
						if (!used.add(lang)) {
							return "The language \"" + lang + "\" (" + LanguageMatch.getDescription(lang)
									+ ") is already specified.\nEach language can only be present once.";
						}
					}
				}
			}
		}
		return null;
	}

	private void buildDescription() {
		setToolTipText(defaultLanguages);
		String tt = "Comma separated String with supported languages,\nthe first language being the default language";
		boolean found = false;
		ModuleModel module = controller.getModuleModel();
		TextTable table = module.getSettings().getModuleApp().getTextTable();
		if (table != null) {
			String language = table.getLanguageCode();
			if (language != null && !language.isEmpty()) {
				found = true;
				defaultLanguages = language;
				String lname = LanguageMatch.getDescription(language);
				if (lname == null) {
					lname = "unknown";
				}
				tt += "\nDefault language \"" + language + "\": " + lname;
				boolean first = true;
				for (TextTable other : table.getDerivedTextTables()) {
					language = other.getLanguageCode();
					if (language != null && !language.isEmpty()) {
						if (first) {
							tt += ",\nderived and supported languages:";
							first = false;
						}
						lname = LanguageMatch.getDescription(language);
						if (lname == null) {
							lname = "unknown";
						}
						tt += "\n - " + language + ": " + lname;
						// Each derived language is appended in table order to the list used by the
						// "Add all" item.
						defaultLanguages += "," + language;
					}
				}
			}
		}
		if (!found) {
			tt += "\nNOTE: no languages found in the default application text table!";
		}
		description = tt;
		// Without a default language there is nothing to add, so the "Add all" item is disabled.
		if (defaultLanguages == null) {
			addAllItem.setEnabled(false);
		}
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] parentArray,
			String[] editOptions) {
		return description;
	}
}
