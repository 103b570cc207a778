/*
 * Builds the form of a wizard page that creates one text table file per language and then creates
 * those files. The constructor lays out a base-name field, a comma-separated language field, a
 * language selector with an Add button, and a link that opens the translation engine settings.
 * Each edit reruns validateLanguages, which rebuilds the shared languages list that both
 * validators and createTextFiles read. createTextFiles runs off the UI thread: the first language
 * gets sample strings, machine-translated from English when needed, and later languages get tables
 * that derive from it. It records the files it creates, which openInParallel and getCreatedFiles
 * later use, so it must run before them.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.FileExtension;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.selector.LanguageCodeComposite;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.translate.EditorTranslationEngine;
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTableReference;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.translate.ITranslationEngine;
import com.galvedor.translate.TranslationEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

//
// Comprises the GUI for the New Text Tables With Language Wizard
//
public class NewTextTablesWithLanguageComposite extends Composite {
    private final ApplicationUI appUI = ApplicationUI.getInstance();
    private final ValidatorManager validatorManager;
    /**
     * Folder where the table files go; the base-name check against existing files is skipped while
     * it is null.
     */
    private IFolder textFolder;
    private final Text baseNameText;
    /**
     * Raw contents of the base-name field, kept in step by its Modify listener.
     */
    private String baseName;
    private final Text languagesText;
    private final ControlValidator languagesValidator;
    private final Button addButton;
    private final LanguageCodeComposite languageCodeComposite;
    /**
     * Parsed language codes, cleared and refilled by every validateLanguages call; index 0 is the
     * base language.
     */
    private final ArrayList<String> languages = new ArrayList<String>();
    /**
     * File of the base-language table, set by the first createTextFiles pass.
     */
    private IFile firstFile;
    /**
     * Project-style paths of the derived tables, in language order, used to open and list them
     * after creation.
     */
    private final ArrayList<String> otherFilePaths = new ArrayList<String>();
    /**
     * Number of translation requests that have finished or could not start; createTextFiles waits
     * until it reaches the string count.
     */
    private int pendingTranslations;

    /**
     * Returns ten demo strings, plain and HTML; if building any of them throws, it logs the
     * failure and returns only the first plain string.
     */
    private static final KString[] getSampleStrings() {
        try {
            return new KString[] {
                    KString.newPlainKString("Text tables can contain plain strings and HTML text"),
                    new KString(KString.Type.HTML,
                            "<b>Heading text</b><p>The HTML text is fully supported <i>without JavaScript</i> events."),
                    new KString(KString.Type.HTML,
                            "<b>Texts</b> can also contain <u>SVG</u> tags, used for examples for <i>logos</i>"),
                    KString.newPlainKString("Options"),
                    KString.newPlainKString("Next"),
                    KString.newPlainKString("View my location"),
                    KString.newPlainKString("Name"),
                    KString.newPlainKString("Address"),
                    KString.newPlainKString("Zip code"),
                    KString.newPlainKString("Country") };
        } catch (KStringException e) {
            ILog.SEVERE(NewTextTablesWithLanguageComposite.class, "Failed creating the strings", e);
            return new KString[] {
                    KString.newPlainKString("Text tables can contain plain strings and HTML text") };
        }
    }

    /**
     * Pads single digits to two places, so 3 gives "id03" and 12 gives "id12", while 100 gives
     * "id100".
     */
    private static final Atom getIdAtom(int i) {
        String s = Integer.toString(i);
        if (s.length() == 1) {
            s = "0" + s;
        }
        return Atom.get("id" + s);
    }

    public NewTextTablesWithLanguageComposite(final Composite parent, final ModuleModel moduleModel, final int marginLeft,
            final int marginRight, final int marginTop, final int marginBottom, final ValidatorManager validatorManager, final int textFill,
            final String baseName) {
        super(parent, SWT.NONE);
        // The final validatorManager field is not yet assigned here, so this call only sets
        // textFolder and runs no validation.
        setModuleModel(moduleModel);
        this.validatorManager = validatorManager;

        final GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginLeft = marginLeft;
        gridLayout.marginRight = marginRight;
        gridLayout.marginTop = marginTop;
        gridLayout.marginBottom = marginBottom;
        gridLayout.horizontalSpacing = this.appUI.cx(15);
        this.setLayout(gridLayout);

        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gridData.widthHint = textFill;
        final Link link = new Link(this, SWT.NONE);
        link.setLayoutData(gridData);
        link.setText(
                "The Base name is used for the text table files to create.\n\n" +
                        "In Languages, the first language specified is the source (also called base language), and the others are derived tables. It is recommended to use English (en) as the source language because automatic translation performs best.\n\n" +
                        "<a href=\"xl\">Click here to configure the translation engines</a>.\n\n" +
                        "Please note that the engines are by default configured for a trial period.");

        // After the engines are configured, the languages are revalidated, since the set of
        // languages they can translate may have changed.
        link.addListener(SWT.Selection, event -> {
            EditorTranslationEngine.configure(this.getShell());
            this.validateLanguages();
        });

        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        int verticalIndent = this.appUI.s10();
        gridData.verticalIndent = verticalIndent;
        final Label baseNameLabel = new Label(this, SWT.NONE);
        baseNameLabel.setText("Base name:");
        baseNameLabel.setLayoutData(gridData);

        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.verticalIndent = verticalIndent;
        this.baseNameText = new Text(this, SWT.BORDER | SWT.SINGLE);
        this.baseNameText.setLayoutData(gridData);
        this.baseNameText.setFocus();

        // Keeps baseName current and refreshes the language messages whenever the base name
        // changes.
        this.baseNameText.addListener(SWT.Modify, event -> {
            this.baseName = this.baseNameText.getText();
            this.validateLanguages();
        });

        // Fails when the name is not a valid atom name, when the language list has an error, or
        // when a table for any listed language already exists.
        validatorManager.newValidator(baseNameText, "Base name", true).setValidatorCallback((v, s) -> {
            String error = Atom.validateName(s, false);
            if (error != null) {
                v.setErrorMessage("Base name " + error);
                return false;
            }
            // Rebuilds the languages list first, so the existence check below sees the current
            // codes.
            String msg = this.validateLanguages();

            for (final String lang : this.languages) {
                if (this.textFolder != null) {
                    // For base name "labels" and language "fr", this checks for "labels-fr" plus
                    // the text file extension in the text folder.
                    final IFile textFile = this.textFolder.getFile(s + "-" + lang + FileExtension.TEXT.extension);

                    if (textFile.getLocation().toFile().exists()) {
                        v.setErrorMessage("Text file '" + textFile.getName() + "' already exists");
                        return false;
                    }
                }
            }

            // Only errors and the missing-language message fail here; translation warnings still
            // pass.
            if (msg == null) {
                return true;
            }

            return false;

        });

        final Label languageLabel = new Label(this, SWT.NONE);
        languageLabel.setText("Languages:");

        this.languagesText = new Text(this, SWT.BORDER | SWT.SINGLE);
        this.languagesText.setMessage("Comma separated list of languages, base language first");
        this.languagesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        this.languagesValidator = validatorManager.newValidator(this.languagesText, "Languages", false);
        // Passes only when validateLanguages returns no error or required message.
        this.languagesValidator.setValidatorCallback((v, s) -> {
            if (this.validateLanguages() == null) {
                return true;
            }
            return false;
        });

        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gridData.verticalIndent = verticalIndent;
        Label h = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        h.setLayoutData(gridData);

        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gridData.verticalIndent = verticalIndent;
        gridData.heightHint = this.appUI.cy(350);
        this.languageCodeComposite = new LanguageCodeComposite(this, 0, 0, 0, false);
        this.languageCodeComposite.setLayoutData(gridData);
        // The callback revalidates on each selector change, which refreshes whether Add is
        // enabled.
        this.languageCodeComposite.setLanguageCode(null, () -> {
            this.validateLanguages();
        });
        this.languageCodeComposite.addValidator(validatorManager, false);

        gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
        gridData.widthHint = this.appUI.cx(80);
        gridData.verticalIndent = verticalIndent;
        this.addButton = new Button(this, SWT.PUSH);
        this.addButton.setLayoutData(gridData);
        this.addButton.setText("Add");
        // Appends the selected code to the list and rewrites the field as a ", "-joined list, for
        // example "en, fr".
        this.addButton.addListener(SWT.Selection, event -> {
            final String language = this.languageCodeComposite.getLanguageCode();
            if (this.languageCodeComposite.isLanguageValid(language)) {
                // Rebuilds the list from the current field text first, so the new code is appended
                // to what the user has typed.
                this.validateLanguages();
                this.languages.add(language);
                this.languagesText.setText(String.join(", ", languages.toArray(new String[languages.size()])));
            }
        });

        // Set last because setText fires the Modify listener, and validateLanguages needs the
        // language field, selector and Add button to exist.
        if (baseName != null) {
            this.baseNameText.setText(baseName);
        }
    }

    /**
     * Puts the cursor on the first field that still needs input.
     */
    public void setInitialFocus() {
        if (this.baseNameText.getText().isEmpty()) {
            this.baseNameText.setFocus();
        } else {
            this.languagesText.setFocus();
        }
    }

    /**
     * A null model leaves the current folder as it is.
     */
    void setModuleModel(final ModuleModel moduleModel) {
        if (moduleModel != null) {
            this.textFolder = moduleModel.getTextTableModuleFolder().getDirectory();
            if (this.validatorManager != null) {
                this.validatorManager.validate();
            }
        }
    }

    /**
     * Parses the language field, stores the codes in languages, and sets the message on the
     * language validator; it returns the error text, or the required text, or null.
     */
    private String validateLanguages() {
        String validation = null;
        String warning = null;
        String required = null;

        final StringBuilder sb = new StringBuilder();

        this.languages.clear();
        // Commas, semicolons and spaces all separate codes, so "en, fr;de" yields en, fr and de,
        // and empty pieces are skipped.
        StringTokenizer st = new StringTokenizer(this.languagesText.getText(), ",; ");

        while (st.hasMoreTokens()) {
            String language = st.nextToken();

            // An invalid code is reported but still enters the list; only the duplicate check
            // below keeps a code out.
            if (!this.languageCodeComposite.isLanguageValid(language)) {
                String message = "Invalid language '" + language + "'";

                if (validation == null) {
                    validation = message;
                } else {
                    validation += "\n" + message;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(message);
            }

            // A repeated code is reported and not added again, so "en,fr,en" leaves en and fr.
            if (this.languages.contains(language)) {
                String message = "Duplicate language '" + language + "'";
                if (validation == null) {
                    validation = message;
                } else {
                    validation += "\n" + message;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(message);
            } else {
                this.languages.add(language);

                String description = LanguageMatch.getDescription(language);
                if (description != null) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(description);
                }
            }
        }

        // The tooltip lists every error, plus the description of each code that has one.
        this.languagesText.setToolTipText(sb.toString());

        // Translation support is only checked once every code is valid and unique.
        if (this.languages.isEmpty()) {
            required = "At least one language is required";
        } else if (validation == null) {
            // Make sure the languages can be translated automatically
            final ITranslationEngine xlateEngine = TranslationEngine.getInstance();
            final String baseLang = this.languages.get(0);

            // An unsupported base language is only a warning, so the files can still be created.
            if (!xlateEngine.isLanguageHandled(baseLang)) {
                warning = "Base language '" + baseLang + "' is not handled by the translation engine";
            }

            final int n = languages.size();
            // Index 0 is the base, so only the derived languages are checked as translation
            // targets.
            for (int i = 1; i < n; i++) {
                final String lang = this.languages.get(i);

                if (!xlateEngine.canTranslate(baseLang, lang)) {
                    String fromDescription = LanguageMatch.getDescription(baseLang);
                    String fromFull = fromDescription != null ? fromDescription + " (" + baseLang + ")" : baseLang;

                    String toDescription = LanguageMatch.getDescription(lang);
                    String toFull = toDescription != null ? toDescription + " (" + lang + ")" : lang;

                    String message = "Cannot translate automatically from '" + fromFull + "' to '" + toFull + "'";

                    if (warning == null) {
                        warning = message;
                    } else {
                        warning += "\n" + message;
                    }
                }
            }
        }

        // Only one message is shown, chosen in this order: error, then warning, then required.
        if (validation != null) {
            this.languagesValidator.setErrorMessage(validation);
        } else if (warning != null) {
            this.languagesValidator.setWarningMessage(warning);
        } else if (required != null) {
            this.languagesValidator.setRequiredMessage(required);
        }

        final String currentLanguage = this.languageCodeComposite.getLanguageCode();
        // Add is enabled only for a valid selector code that is not already listed.
        this.addButton.setEnabled(this.languageCodeComposite.isLanguageValid(currentLanguage) && !this.languages.contains(currentLanguage));

        // Warnings are not returned, so a non-null result always means the list is not acceptable.
        return validation != null ? validation : required;
    }

    /**
     * Builds one table per validated language and writes them all in a single resource creation; a
     * non-null summary from that step becomes a CoreException.
     */
    public void createTextFiles(final ModuleModel moduleModel, final Map<Atom, KString> strings, IProgressMonitor monitor)
            throws CoreException {
        this.textFolder = moduleModel.getTextTableModuleFolder().getDirectory();
        // Taken on the UI thread, where validation rebuilds the live list, so this thread iterates
        // the validated languages.
        final ArrayList<String> languages = new ArrayList<String>();
        getDisplay().syncExec(() -> languages.addAll(this.languages));
        IProgressMonitor subMonitor = SubMonitor.convert(monitor);
        // One unit of work per language, plus one more.
        subMonitor.beginTask("Creating text tables", languages.size() + 1);

        try {
            // Gives a prefix of the form "<project>:/<text folder>/", which becomes the stored
            // path of each table.
            String path = moduleModel.getProject().getName() + ":/" + Folder.TEXT.folderName + "/";

            String base = null;

            int size = languages.size();
            int i = 0;
            String[] names = new String[size];
            GProp[] texts = new GProp[size];

            boolean first = true;

            for (final String language : languages) {
                EditorTextTable table = new EditorTextTable(Atom.DATA_CONTAINER);

                table.setString(Atom.LANG, language);

                final String description = LanguageMatch.getDescription(language);
                if (description != null) {
                    table.setString(Atom.DESCR, description);
                }
                table.setBool("$mustDefine", true);

                // The first table is marked as the translation source, and each later one as a
                // verified translation target.
                if (first) {
                    first = false;
                    table.setBool("$autoXlateFrom", true);
                } else {
                    table.setBool("$autoXlateTo", true);
                    table.setBool("$verify", true);
                }

                String filename = this.baseName + "-" + language;
                String filePath = path + filename;

                // Only the first language's table gets strings; base then holds its path for the
                // derived tables.
                if (base == null) {
                    base = filePath;

                    final LinkedHashMap<Atom, KString> strings2 = new LinkedHashMap<Atom, KString>();

                    int idCount = 0;
                    for (KString sampleString : getSampleStrings()) {
                        strings2.put(getIdAtom(++idCount), sampleString);
                    }

                    // Caller strings come after the samples and replace any sample with the same
                    // id.
                    if (strings != null) {
                        strings2.putAll(strings);
                    }

                    int stringCount = strings2.size();

                    // The strings are English, so any other base language gets a translated copy
                    // first.
                    if (!language.equals("en")) {
                        this.pendingTranslations = 0;
                        Object notifier = new Object();

                        // The lock is held while requests are sent; wait() releases it so
                        // callbacks on other threads can count.
                        synchronized (notifier) {
                            final ITranslationEngine xlateEngine = TranslationEngine.getInstance();
                            for (final Map.Entry<Atom, KString> s : strings2.entrySet()) {
                                final Atom key = s.getKey();
                                final KString value = s.getValue();

                                // The callback runs once per finished request, and a failed
                                // translation keeps the English value.
                                if (!xlateEngine.translate(value, "en", language, (t) -> {
                                    if (t.success) {
                                        KString translated = null;

                                        try {
                                            if (value.isHTML()) {
                                                // HTML input is rebuilt as HTML; when that throws,
                                                // or the input is plain, the translation becomes a
                                                // plain string.
                                                translated = new KString(KString.Type.HTML, t.translatedText, true);
                                            }

                                        } catch (KStringException e) {
                                            // Same as the plain string path
                                        }
                                        // The key is already present, so put only replaces the
                                        // value and keeps the insertion order.
                                        strings2.put(key, translated != null ? translated : KString.newPlainKString(t.translatedText));
                                    }

                                    synchronized (notifier) {
                                        this.pendingTranslations++;
                                        notifier.notifyAll();
                                    }
                                })) {
                                    // A request that could not be sent is counted at once, so the
                                    // wait below does not stall on it.
                                    this.pendingTranslations++;
                                    notifier.notifyAll();
                                }
                            }

                            // The 20-second limit rechecks the count, and an interrupt is ignored,
                            // so the loop ends only when every string is counted.
                            while (this.pendingTranslations < stringCount) {
                                try {
                                    notifier.wait(20000L);
                                } catch (InterruptedException e) {
                                    // OK
                                }
                            }
                        }
                    }

                    for (Map.Entry<Atom, KString> s : strings2.entrySet()) {
                        table.addProp2((IGProp) new KStringProp(s.getKey(), s.getValue()));
                    }
                } else {
                    // A derived table holds no strings of its own, only a reference to the base
                    // table's path.
                    table.addProp2((IGProp) new TextTableReference(Atom.DERIVES, base));
                }

                final FilePropCnr textFile = new FilePropCnr();
                textFile.addProp2(table);

                texts[i] = textFile;
                names[i] = filename;
                i++;

                // Only the first table is kept as a file; the others are kept by path.
                if (this.firstFile == null) {
                    this.firstFile = this.textFolder.getFile(filename + FileExtension.TEXT.extension);
                } else {
                    this.otherFilePaths.add(filePath);
                }
            }

            // Writes all tables together, with names[i] as the file name for texts[i].
            final String summary = CreateResourcesFromProperties.createResources(null, "Create text tables",
                    moduleModel.getTextTableModuleFolder().getContainer().getDesigner(),
                    texts, names, false);

            if (summary != null) {
                throw new CoreException(Activator.createErrorStatus(summary));
            }
        } finally {
            subMonitor.done();
        }
    }

    /**
     * Gives the base table's name, for example "labels-en"; at least one language must be listed.
     */
    public String getBaseName() {
        return this.baseName + "-" + this.languages.get(0);
    }

    /**
     * Opens the base table and, when it is a text table editor, adds each derived table beside it,
     * then starts translation from the base; update() repaints after each step.
     */
    public void openInParallel(final Display display, final Shell shell) {
        if (PropHelper.doOpen(this.firstFile) instanceof TextTableEditor textTableEditor) {
            final Composite parentComposite = textTableEditor.getPartComposite();
            parentComposite.update();

            for (final String otherFile : this.otherFilePaths) {
                textTableEditor.openInParallel(otherFile);
                parentComposite.update();
            }

            textTableEditor.translateFromThis(display, shell);
            parentComposite.update();
        }
    }

    /**
     * Turns each stored path back into a file, so "proj:/text/labels-fr" becomes "labels-fr" plus
     * the extension in the text folder.
     */
    public IFile[] getCreatedFiles() {
        final int nFiles = this.otherFilePaths.size() + 1;
        final IFile[] createdFiles = new IFile[nFiles];
        createdFiles[0] = this.firstFile;

        for (int i = 1; i < nFiles; i++) {
            // The stored paths are project references; only the file name lies in the text folder
            final String otherPath = this.otherFilePaths.get(i - 1);
            createdFiles[i] = this.textFolder.getFile(otherPath.substring(otherPath.lastIndexOf('/') + 1) + FileExtension.TEXT.extension);
        }

        return createdFiles;
    }

}
