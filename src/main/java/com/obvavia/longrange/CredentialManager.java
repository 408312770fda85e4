package com.obvavia.longrange;

import com.obvavia.Application;
import com.obvavia.CppRuntime;
import com.obvavia.runtime.PrivateMenuStore;

import java.util.ArrayList;
import java.util.List;

/** Looks up the stored credentials; the credential handles it gives out are released by dispose. */
public class CredentialManager {

	public enum CredentialType {
		CREDENTIAL_TYPE_UNDEFINED,
		CREDENTIAL_TYPE_IBMI
	}

	private final List<Long> mCredentials = new ArrayList<>();

	/** The credential with that key or public identifier, or 0. */
	public long getCredentialByKeyOrPublicIdentifier(String keyOrPublicIdentifier) {
		return keep(PrivateMenuStore.credential(keyOrPublicIdentifier));
	}

	/** A new credential of that type; it is stored when NVCredential.setParams is called. */
	public long newCredential(CredentialType type) {
		return keep(PrivateMenuStore.newCredential(type.name()));
	}

	/** The keys of the stored credentials of that type (of all types for CREDENTIAL_TYPE_UNDEFINED). */
	public String[] getCredentialKeys(CredentialType type) {
		return PrivateMenuStore.credentialKeys(type == CredentialType.CREDENTIAL_TYPE_UNDEFINED ? null : type.name());
	}

	private long keep(long credential) {
		if (credential != 0)
			mCredentials.add(credential);
		return credential;
	}

	/** The title of the credential with that key, or the text telling that no credential is used. */
	public static String getCredentialTitle(CredentialManager mgr, String key) {
		long credential = (mgr == null || key == null || key.length() == 0 ? 0 : mgr.getCredentialByKeyOrPublicIdentifier(key));
		if (credential == 0)
			return Application.getAppContext().getString(R.string.main_credentialselector_text_notusingcredential);
		String[] params = NVCredential.getParams(credential);
		return (params[0].length() > 0 ? params[0] : params[1]);
	}

	public void dispose() {
		for (long credential : mCredentials)
			CppRuntime.releaseObject(credential);
		mCredentials.clear();
	}
}
