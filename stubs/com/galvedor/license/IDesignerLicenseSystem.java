// Stand-in for the runtime library type com.galvedor.license.IDesignerLicenseSystem (no registry serves it).
package com.galvedor.license;

import com.galvedor.GenericCallback;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.SigninResult;

import java.util.Map;
import java.util.function.BiFunction;

import javax.security.auth.x500.X500Principal;

/**
 * The designer's licence system. Requests that go to the licence server return null when sent and
 * answer later through their callback, or return an error text at once.
 */
public interface IDesignerLicenseSystem {
	ValidateReply validate();

	boolean isConnected();

	boolean isTrialMode();

	void preOpen();

	void preClose();

	void addListener(ILicenseServerListener listener);

	void removeListener(ILicenseServerListener listener);

	void assignFeedBack(IUserInterfaceFeedback<?> feedBack);

	Map<String, String> getDetails();

	String getInstallationID();

	String getAppDeveloperID();

	String getDeveloperID();

	String getDeveloperGroupID();

	long[] getValidityPeriod();

	long getTrialStarted();

	long getTrialDuration();

	long getTrialExtension();

	ProfilePicture getProfilePicture();

	void setProfilePicture(ProfilePicture picture);

	void removeProfilePictures();

	void setRecoveryEmail(String email);

	void setCodeSigningPrincipal(X500Principal principal);

	void performOfflineRegistration(Map<String, String> details, IBasicUserInfoDetailNames requester);

	String verifyEmailTaken(String email, GenericCallback<Void, String> callback);

	String requestEmailVerification(String email, GenericCallback<Void, String> callback);

	String verifyEmailCode(String email, String code, GenericCallback<Void, String> callback);

	String signUp(String email, String password, Map<String, String> details, GenericCallback<Void, String> callback);

	String signIn(String email, String password, String newPassword, BiFunction<SigninResult, String, Void> callback);

	void signOut();

	String resetPassword(String email, GenericCallback<Void, String> callback);

	String completeRegistration(GenericCallback<Void, String> callback);

	String extendTrial(GenericCallback<Void, String> callback);

	String activate(GenericCallback<Void, String> callback);
}
