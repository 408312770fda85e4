package com.obvavia.longrange;

import com.obvavia.Application;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.PrivateMenuStore;
import com.obvavia.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The runtime's credentials: their values and the hosts they serve. */
public class NVCredential {

	/** Whether the credential serves the host (a host name or a URL); if not and notifyUser, the user is told. */
	public static boolean verifyHostMatch(long credential, String host, boolean notifyUser) {
		boolean match = PrivateMenuStore.verifyHostMatch(credential, host);
		if (!match && notifyUser)
			UIUtil.showError(Application.getAppContext().getString(R.string.main_credential_error_hostmismatch,
					getParams(credential)[0], PrivateMenuStore.hostName(host)));
		return match;
	}

	/** {title, user, password, hosts (one a line)}. */
	public static String[] getParams(long credential) {
		Map<String, Object> model = NativeRuntime.model(credential);
		return new String[] {(String)model.get("title"), (String)model.get("user"), (String)model.get("password"),
				String.join("\n", PrivateMenuStore.hosts(credential))};
	}

	/** Stores {title, user, password, hosts (one a line)} in the credential; returns its key. */
	public static String setParams(long credential, String[] params) {
		Map<String, Object> model = NativeRuntime.model(credential);
		model.put("title", params[0]);
		model.put("user", params[1]);
		model.put("password", params[2]);
		List<String> hosts = new ArrayList<>();
		for (String host : params[3].split("\n")) {
			if (host.trim().length() > 0 && !hosts.contains(host.trim()))
				hosts.add(host.trim());
		}
		model.put("hosts", hosts);
		return PrivateMenuStore.saveCredential(credential);
	}
}
