package com.zaltenex.translate;

import com.galvedor.translate.ITranslator;

import org.eclipse.swt.widgets.Shell;

/**
 * A translation service.
 */
public interface IEditorTranslator extends ITranslator {
    /**
     * Configure the translators specific settings.
     *
     * @param parent The parent window.
     *
     * @return true if configuration succeeded, else false
     */
    boolean configure( Shell parent );
}
