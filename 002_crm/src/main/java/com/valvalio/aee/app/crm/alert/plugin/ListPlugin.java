/*
 * Lets several worker plugins act as one by relaying before, after and onException to each plugin
 * in the order they were added. An exception thrown by one plugin's before or after stops the
 * loop, so later plugins in the list are not called for that step.
 */
package com.valvalio.aee.app.crm.alert.plugin;

import com.valvalio.aee.core.IJob;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.IWorkerPlugin;

import java.util.ArrayList;
import java.util.List;

public class ListPlugin implements IWorkerPlugin {

	protected List<IWorkerPlugin> list = new ArrayList<IWorkerPlugin>();

	public void addPlugin(IWorkerPlugin plugin) {
		list.add(plugin);
	}

	public void addAllPlugin(List<IWorkerPlugin> plugins) {
		list.addAll(plugins);
	}

	/**
	 * Returns the live list, so changes made through it change who receives later callbacks.
	 */
	public List<IWorkerPlugin> getPlugins() {
		return list;
	}

	public void after(IJob.JOB_STEP s, IJobSession ctx) throws Exception {
		for (IWorkerPlugin plugin : list) {
			plugin.after(s, ctx);
		}
	}

	public void before(IJob.JOB_STEP s, IJobSession ctx) throws Exception {
		for (IWorkerPlugin plugin : list) {
			plugin.before(s, ctx);
		}
	}

	public void onException(IJobSession ctx, Exception e) {
		for (IWorkerPlugin plugin : list) {
			plugin.onException(ctx, e);
		}
	}
	
}
