// Stand-in for the runtime library type com.galvedor.run.RuntimeBuilderSettings (no registry serves it).
package com.galvedor.run;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.security.CertificateHelper;
import com.galvedor.security.GenerateKeystore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * The settings of a runtime builder (iiziRun), read from its properties: "app_name",
 * "assets_folder", "app_company", "android_cert_release_password", and the Android code signing
 * key stores "android_cert_debug_p12" / "android_cert_release_p12".
 */
public class RuntimeBuilderSettings {
	/** The number of icon files a build makes from the app icon. */
	public static final int TOTAL_ICONS_COUNT = 23;

	private static final String DEBUG_ALIAS = "androiddebugkey";
	private static final String DEBUG_PASSWORD = "android";
	private static final String RELEASE_ALIAS = "release";

	private final RuntimeBuilderProps props;
	public final String app_name;

	public RuntimeBuilderSettings(RuntimeBuilderProps props) {
		this.props = props;
		this.app_name = props.getString("app_name", "");
	}

	public static String getAndroidDebugAlias() {
		return DEBUG_ALIAS;
	}

	public static String getAndroidReleaseAlias() {
		return RELEASE_ALIAS;
	}

	/** The Android SDK's well-known debug key store password. */
	public static String getAndroidDebugPassword() {
		return DEBUG_PASSWORD;
	}

	/** @return the release key store password of the settings, or null if none is set */
	public static String getAndroidReleasePassword(RuntimeBuilderProps settings) {
		String pwd = settings.getString("android_cert_release_password", "");
		return pwd.isEmpty() ? null : pwd;
	}

	/** The owner of the release certificate: the app name and the company of the settings. */
	public X500Principal getAndroidCertificateOwner() {
		return CertificateHelper.createX500Principal(app_name.isEmpty() ? "iiziApp" : app_name, null,
				props.getString("app_company", ""), null, null, null);
	}

	/**
	 * Makes the release key store (alias "release", valid 30 years as Google Play requires more than
	 * 25), sets it as the settings' "android_cert_release_p12" and, with an assets folder, writes it
	 * there as "android-release.p12".
	 *
	 * @return the file written, or null without an assets folder
	 */
	public static File generateAndroidReleaseKeyStore(RuntimeBuilderProps settings, X500Principal owner, File assets)
			throws IOException, GeneralSecurityException, PropException {
		String pwd = getAndroidReleasePassword(settings);
		if (pwd == null)
			throw new IOException("The Android release key store password is not set");
		KeyStore ks = GenerateKeystore.generateSelfSignedX509Certificate(owner, RELEASE_ALIAS, pwd.toCharArray(), 30 * 366);
		return keep(settings, "android_cert_release_p12", ks, pwd, "Android release code signing " + owner.getName(),
				assets == null ? null : new File(assets, "android-release.p12"));
	}

	/**
	 * Makes a debug key store (alias "androiddebugkey", password "android", CN=Android Debug), sets
	 * it as the settings' "android_cert_debug_p12" and, with an assets folder, writes it there as
	 * "android-debug.p12".
	 *
	 * @return the file written, or null without an assets folder
	 */
	public static File generateAndroidDebugKeyStore(RuntimeBuilderProps settings, File assets)
			throws IOException, GeneralSecurityException, PropException {
		KeyStore ks = GenerateKeystore.generateSelfSignedX509Certificate(new X500Principal("CN=Android Debug, O=Android, C=US"), DEBUG_ALIAS,
				DEBUG_PASSWORD.toCharArray(), 30 * 366);
		return keep(settings, "android_cert_debug_p12", ks, DEBUG_PASSWORD, "Android debug code signing",
				assets == null ? null : new File(assets, "android-debug.p12"));
	}

	private static File keep(RuntimeBuilderProps settings, String propName, KeyStore ks, String pwd, String description, File file)
			throws IOException, GeneralSecurityException, PropException {
		PKCS12IdentityProp prop = new PKCS12IdentityProp(Atom.get(propName));
		prop.setKeyStore(ks, pwd.toCharArray(), description);
		settings.setProp(prop);
		if (file == null)
			return null;
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, pwd.toCharArray());
		}
		return file;
	}

	/** Writes the settings' debug or release key store (its PKCS#12 bytes) to the file. */
	public static void writeAndroidKeyStore(RuntimeBuilderProps settings, File file, boolean release) throws IOException {
		byte[] data = settings.getPropValue(release ? "android_cert_release_p12" : "android_cert_debug_p12", byte[].class);
		if (data == null || data.length == 0)
			throw new IOException("The Android " + (release ? "release" : "debug") + " key store is not set");
		Files.write(file.toPath(), data);
	}

	/**
	 * Checks the settings.
	 *
	 * @param checkAssets check the assets folder
	 * @param checkTexts check that the text table holds the required texts
	 * @param projectDir the module project's directory
	 * @param requiredTextIDs the text IDs the builder needs
	 * @param errors receives the problems
	 */
	public void verify(boolean checkAssets, boolean checkTexts, File projectDir, Set<String> requiredTextIDs, ArrayList<BuilderError> errors) {
		if (app_name.trim().isEmpty())
			errors.add(new BuilderError(true, "app_name", "The app name is not set"));
		if (checkAssets) {
			String folder = props.getString("assets_folder", "");
			if (folder.isEmpty())
				errors.add(new BuilderError(true, "assets_folder", "The assets folder is not set"));
			else if (!new File(projectDir, folder).isDirectory())
				errors.add(new BuilderError(true, "assets_folder", "The assets folder \"" + folder + "\" does not exist"));
		}
		if (checkTexts && requiredTextIDs != null && !requiredTextIDs.isEmpty()
				&& props.getProp("app_textTable") == null)
			errors.add(new BuilderError(true, "app_textTable", "The text table with the " + requiredTextIDs.size() + " texts the builder needs is not set"));
	}
}
