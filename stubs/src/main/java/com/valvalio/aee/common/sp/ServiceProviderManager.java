// Stand-in for the AEE platform's service provider registry; it holds "DataBaseConnection".
package com.valvalio.aee.common.sp;

import java.util.HashMap;
import java.util.Map;

public final class ServiceProviderManager {

	private static final ServiceProviderManager INSTANCE = new ServiceProviderManager();
	private final Map<String, IServiceProvider> providers = new HashMap<String, IServiceProvider>();

	private ServiceProviderManager() {
		providers.put("DataBaseConnection", new DataBaseConnectionProvider());
	}

	public static ServiceProviderManager getInstance() {
		return INSTANCE;
	}

	public IServiceProvider getServiceProvider(String name) {
		return providers.get(name);
	}
}
