// Stand-in for the runtime library type com.galvedor.license.RefusingLicenseSystem (no registry serves it).
package com.galvedor.license;

import com.galvedor.GenericCallback;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.SigninResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.security.auth.x500.X500Principal;

/**
 * PLAIN STAND-IN for the licence system: there is no licence server, so it always refuses. No
 * licence is ever valid, it is never connected, sign-up, sign-in and every other server request
 * are refused at once, and no key or registration is accepted. The details the user enters are
 * only kept in memory for the pages that show them.
 */
public class RefusingLicenseSystem implements IDesignerLicenseSystem {
	private static final String REFUSED = "The license server is not available: this installation has no license system";

	private final CopyOnWriteArrayList<ILicenseServerListener> listeners = new CopyOnWriteArrayList<>();
	private final HashMap<String, String> details = new HashMap<>();
	private ProfilePicture profilePicture;

	@Override
	public ValidateReply validate() {
		return ValidateReply.NOT_REGISTERED;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isTrialMode() {
		return false;
	}

	@Override
	public void preOpen() {
	}

	@Override
	public void preClose() {
	}

	@Override
	public void addListener(ILicenseServerListener listener) {
		listeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(ILicenseServerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void assignFeedBack(IUserInterfaceFeedback<?> feedBack) {
	}

	@Override
	public synchronized Map<String, String> getDetails() {
		return new HashMap<>(details);
	}

	@Override
	public String getInstallationID() {
		return HardwareIdentication.HOST.getIdentification().substring(0, 16);
	}

	@Override
	public String getAppDeveloperID() {
		return null;
	}

	@Override
	public String getDeveloperID() {
		return null;
	}

	@Override
	public String getDeveloperGroupID() {
		return null;
	}

	@Override
	public long[] getValidityPeriod() {
		return new long[] { 0, 0 };
	}

	@Override
	public long getTrialStarted() {
		return 0;
	}

	@Override
	public long getTrialDuration() {
		return 0;
	}

	@Override
	public long getTrialExtension() {
		return 0;
	}

	@Override
	public synchronized ProfilePicture getProfilePicture() {
		return profilePicture;
	}

	@Override
	public synchronized void setProfilePicture(ProfilePicture picture) {
		profilePicture = picture;
	}

	@Override
	public synchronized void removeProfilePictures() {
		profilePicture = null;
	}

	@Override
	public synchronized void setRecoveryEmail(String email) {
		if (email == null)
			details.remove("IZS-AdditionalEmail");
		else
			details.put("IZS-AdditionalEmail", email);
	}

	@Override
	public void setCodeSigningPrincipal(X500Principal principal) {
	}

	/** The details are kept; the registration itself is never accepted. */
	@Override
	public synchronized void performOfflineRegistration(Map<String, String> newDetails, IBasicUserInfoDetailNames requester) {
		details.clear();
		details.putAll(newDetails);
	}

	@Override
	public String verifyEmailTaken(String email, GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String requestEmailVerification(String email, GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String verifyEmailCode(String email, String code, GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String signUp(String email, String password, Map<String, String> signUpDetails, GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String signIn(String email, String password, String newPassword, BiFunction<SigninResult, String, Void> callback) {
		return REFUSED;
	}

	@Override
	public void signOut() {
	}

	@Override
	public String resetPassword(String email, GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String completeRegistration(GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String extendTrial(GenericCallback<Void, String> callback) {
		return REFUSED;
	}

	@Override
	public String activate(GenericCallback<Void, String> callback) {
		return REFUSED;
	}
}
