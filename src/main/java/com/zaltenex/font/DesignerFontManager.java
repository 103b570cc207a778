/*
 * Sends font file data to a client through a transaction sender, choosing the file format from the
 * client's parsed user agent. It remembers which font identifications it has already sent, so each
 * one goes out at most once for the life of this manager. installFont looks up a family's font
 * files in the current module and hands them to installFonts, which packs every new font into one
 * combined transaction and sends it in a single call. When a font fails, it is logged and its ID
 * is forgotten, so a later request can try it again.
 */
package com.zaltenex.font;

import com.zaltenex.project.ModuleModel;
import com.galvedor.ILog;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.font.BrowserFontFormat;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;

import java.util.HashSet;
import java.util.List;

public class DesignerFontManager {

	/**
	 * Identifications that were sent or are being sent. Every read and write happens inside
	 * synchronized (installedIds), so concurrent calls never send the same font twice.
	 */
	private final HashSet<String> installedIds = new HashSet<>();
	private final ITransactionSender sender;
	private ModuleModel module;

	public DesignerFontManager(ModuleModel module, ITransactionSender sender) {
		this.module = module;
		this.sender = sender;
	}

	/** Installs all font files requested that have not yet been installed.
	 *
	 * @param fontFilesList - font files
	 * @param envProps - client environment properties
	 * @return whether success
	 */
	public boolean installFonts(final List<FontFiles> fontFilesList, EnvProps envProps) {
		if (fontFilesList.isEmpty()) {
			return true;
		}

		BrowserFontFormat serverFormat;
		try {
			serverFormat = BrowserFontFormat.fromParsedUserAgent(envProps.getParsedUserAgent());
		} catch (Exception e) {
			ILog.WARNING(getClass(), "Failed getting parsed user agent: " + e.getMessage());
			// If the user agent cannot be parsed, the generic OTHER format is used instead of
			// failing the whole install.
			serverFormat = BrowserFontFormat.OTHER;
		}

		StringBuilder buffer = new StringBuilder();
		SendTransaction sendTransaction = null;
		int errorCount = 0;

		synchronized (installedIds) {
			for (FontFiles files : fontFilesList)
			{
				String error;
				String fontIdentification = files.getFontIdentification();

				// add() reserves the ID before the file is looked up. An ID that is already
				// present returns false and is skipped silently, so it counts as success and adds
				// nothing to errorCount.
				if (installedIds.add(fontIdentification)) {
					try {
						FontFile fontFile = files.getFontFile(serverFormat);
						if (fontFile != null) {
							SendTransaction transaction = new SendTransaction();
							// font file data tag
							transaction.appendByte(7);
							fontFile.appendFontData(transaction);
							// Later fonts are appended to the first transaction, so all fonts
							// travel in one send instead of one send per font.
							if (sendTransaction == null)
								sendTransaction = transaction;
							else
								sendTransaction.append(transaction);
							// Success skips the cleanup below, so the ID stays reserved as
							// installed.
							continue;
						}
						error = "file not found";
					} catch (Throwable t) {
						error = "Exception " + t.getMessage();
						ILog.SEVERE(getClass(), "Failed retrieving font file with ID " + fontIdentification, t);
					}

					// Releasing the reservation on a missing file or an exception lets a later
					// call retry this font.
					installedIds.remove(fontIdentification);

					errorCount += 1;
					buffer.append("\n" + " - " + files.getReferencePropName() + "\", font ID \"" + fontIdentification + "\": " + error);
				}
			}
		}

		// The send happens after the synchronized block, so a slow transport does not hold the
		// lock.
		if (sendTransaction != null)
			sender.sendTransaction(sendTransaction);

		if (errorCount > 0) {
			String userAgent;
			try {
				userAgent = envProps.getParsedUserAgent().toString();
			} catch (Throwable t) {
				userAgent = "Error " + t.getMessage();
			}

			ILog.WARNING(getClass(),
					"Failed installing " + errorCount + " font file resources requested for browser " + serverFormat + ", " + userAgent + " :" + buffer);
		}

		// True when every font was either sent now or already installed before.
		return errorCount == 0;
	}

	/** Installs font family.
	 *
	 * @param fontFamily - font family name
	 * @param envProps - client environment properties
	 * @return whether success
	 */
	public boolean installFont(String fontFamily, EnvProps envProps) {
		// if standard font, then nothing to do
		if (FontFiles.isStandardFontFamily(fontFamily)) {
			return true;
		}
		// Without a module there is no installed-fonts map to look in, so a non-standard family
		// cannot be installed.
		if (module == null) {
			return false;
		}

		// install font family
		List<FontFiles> fontFilesList = module.getInstalledFontsMap().get(fontFamily);
		// A family that is unknown to the module, or has no files, is treated as success rather
		// than failure.
		return (fontFilesList == null || fontFilesList.isEmpty()) ? true : installFonts(fontFilesList, envProps);
	}

	public void setModule(ModuleModel module) {
		this.module = module;
	}
}
