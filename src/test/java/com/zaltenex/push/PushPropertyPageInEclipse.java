/*
 * Exercises the push settings property page of a module project inside a running workbench, and
 * the VAPID key generator its key editor uses. Both page tests use the one shared project from
 * ModuleProjectFixture, so each must leave it without .iiziPush. The first test creates the file
 * and then deletes it through the page; the second writes junk and removes it in a finally block.
 * Dialogs the page opens are answered by answerDialogs, armed before the UI call that opens them,
 * because ModuleProjectFixture.ui blocks the test thread until that call returns.
 */
package com.zaltenex.push;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import com.galvedor.push.VAPIDKeys;
import com.zaltenex.Activator;
import com.zaltenex.push.prop.EditorPushProps;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** The push settings page of a module project, and the VAPID keys its key editor generates. */
class PushPropertyPageInEclipse
{
	/** Enabling push and pressing OK writes .iiziPush; disabling (confirmed) and OK deletes it. */
	@Test
	void enablingWritesAndDisablingDeletesSettings() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile file = project.getFile(".iiziPush");
		// ModuleProjectFixture.project reuses the project for the whole run, so a test that leaves
		// .iiziPush behind makes this assertion fail.
		assertFalse(file.exists());
		PushPropertyPage page = new PushPropertyPage();
		PreferenceDialog dialog = ModuleProjectFixture.showPage(page, project);
		try {
			// The button is read by reflection, so this name must match the page's private field
			// or field throws NoSuchFieldException.
			Button enable = ModuleProjectFixture.field(page, "enableButton", Button.class);
			assertTrue(ModuleProjectFixture.ui(() -> {
				// In SWT, setSelection alone sends no Selection event, so notifyListeners makes
				// the page's listener react as it would to a click.
				enable.setSelection(true);
				enable.notifyListeners(SWT.Selection, null);
				// Click and OK run in one UI-thread call; true means the page accepted OK.
				return page.performOk();
			}));
		} finally {
			// Closing in finally keeps a failed assertion from leaving the dialog open over later
			// tests.
			ModuleProjectFixture.run(dialog::close);
		}
		assertTrue(file.exists());
		// Loading the file back as EditorPushProps checks that its content parses as push
		// settings, not just that the file exists.
		assertInstanceOf(EditorPushProps.class, Activator.loadPropertiesFile(file));

		// A new page instance has to take its enabled state from the file written above.
		PushPropertyPage loaded = new PushPropertyPage();
		dialog = ModuleProjectFixture.showPage(loaded, project);
		List<String> seen = new ArrayList<>();
		try {
			Button enable = ModuleProjectFixture.field(loaded, "enableButton", Button.class);
			assertTrue(ModuleProjectFixture.ui(enable::getSelection), "loaded as enabled");
			// This is armed before the click because the confirmation opens inside the ui call
			// below and would otherwise block it. For 20 seconds, each dialog with this title gets
			// OK pressed and its title added to seen.
			ModuleProjectFixture.answerDialogs("Disable Push Notification for the app", "OK", seen, 20);
			assertTrue(ModuleProjectFixture.ui(() -> {
				enable.setSelection(false);
				enable.notifyListeners(SWT.Selection, null);
				return loaded.performOk();
			}));
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}
		assertFalse(seen.isEmpty(), "disabling asks to confirm");
		assertFalse(file.exists());
	}

	/** An unreadable .iiziPush locks the page's checkbox, and OK then keeps the file as it is. */
	@Test
	void unreadableSettingsSurviveOk() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile file = project.getFile(".iiziPush");
		// The bytes are kept to compare byte for byte after OK.
		byte[] junk = "not push settings".getBytes(StandardCharsets.UTF_8);
		file.create(new ByteArrayInputStream(junk), true, null);
		try {
			List<String> seen = new ArrayList<>();
			// This is armed before showPage because the load error shows while the page is being
			// created.
			ModuleProjectFixture.answerDialogs("Push Notification settings file error", "OK", seen, 20);
			PushPropertyPage page = new PushPropertyPage();
			PreferenceDialog dialog = ModuleProjectFixture.showPage(page, project);
			try {
				Button enable = ModuleProjectFixture.field(page, "enableButton", Button.class);
				// The failed load disables the checkbox (isEnabled) rather than only clearing it.
				assertFalse(ModuleProjectFixture.ui(enable::isEnabled), "locked after the failed load");
				assertTrue(ModuleProjectFixture.ui(page::performOk));
			} finally {
				ModuleProjectFixture.run(dialog::close);
			}
			assertFalse(seen.isEmpty(), "the failed load is shown");
			assertTrue(file.exists(), "OK kept the unreadable file");
			try (InputStream in = file.getContents(true)) {
				// Identical bytes show that OK neither rewrote nor deleted the file.
				assertArrayEquals(junk, in.readAllBytes());
			}
		} finally {
			// This removes the junk even if an assertion failed, since the other tests expect the
			// shared project to have no .iiziPush.
			if (file.exists()) {
				file.delete(true, null);
			}
		}
	}

	/** The generated VAPID keys are a P-256 pair: what the private key signs, the public key verifies. */
	@Test
	void generatedVapidKeysFormAKeyPair() throws Exception
	{
		// keys[0] is the public point and keys[1] the private scalar, both base64url without
		// padding as decoded here.
		String[] keys = VAPIDKeys.generateKeys();
		byte[] point = Base64.getUrlDecoder().decode(keys[0]);
		byte[] scalar = Base64.getUrlDecoder().decode(keys[1]);
		// 65 bytes starting with 4 is the uncompressed point encoding: one 0x04 byte, then 32
		// bytes of X, then 32 bytes of Y.
		assertEquals(65, point.length);
		assertEquals(4, point[0]);
		assertEquals(32, scalar.length);
		// Both key specs take their domain from the JDK's named curve secp256r1 (P-256).
		AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
		params.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
		KeyFactory kf = KeyFactory.getInstance("EC");
		// Bytes 1 to 32 are X and 33 to 64 are Y. Signum 1 reads each as unsigned, so a high first
		// byte does not give a negative coordinate.
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
		Signature sign = Signature.getInstance("SHA256withECDSA");
		sign.initSign(kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, scalar), spec)));
		byte[] data = "push".getBytes(StandardCharsets.UTF_8);
		sign.update(data);
		byte[] signature = sign.sign();
		Signature verify = Signature.getInstance("SHA256withECDSA");
		verify.initVerify(kf.generatePublic(new ECPublicKeySpec(w, spec)));
		verify.update(data);
		// The signature verifies only if the point is the scalar times the generator, meaning the
		// two halves belong together.
		assertTrue(verify.verify(signature));
		// A second call yielding another private key shows the keys are freshly generated.
		assertNotEquals(keys[1], VAPIDKeys.generateKeys()[1]);
	}
}
