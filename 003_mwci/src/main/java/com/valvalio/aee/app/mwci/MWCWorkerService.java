/*
 * Exposes an MWCWorker to the platform as the service named MWCWorker. Its info method returns a
 * status snapshot as a string map, covering the worker's thread pool, its event generators and
 * global job statistics. Each call reads the worker's state afresh, and the service keeps nothing
 * of its own but the worker reference.
 */
package com.valvalio.aee.app.mwci;

import com.valvalio.aee.eventgenerator.BlockLoaderEventGenerator;
import com.valvalio.aee.eventgenerator.UnionBlockQueueEventGenerator;
import com.valvalio.aee.platform.annotation.PlatformServiceMethod;
import com.valvalio.aee.platform.service.AbstractPlatformService;
import com.valvalio.aee.platform.service.stat.StatManager;
import com.valvalio.aee.worker.EventDrivenThreadPoolWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * MWCWorker服务
 *
 */
public class MWCWorkerService extends AbstractPlatformService {

	private MWCWorker mwcWorker = null;

	public MWCWorkerService(MWCWorker mwcWorker) {
		this.mwcWorker = mwcWorker;
	}

	public String getServiceDescription() {
		return "Specical Service for MWC Worker";
	}

	public String getServiceName() {
		return "MWCWorker";
	}
	
	/**
	 * 获取信息
	 * @return
	 */
	@PlatformServiceMethod
	public Map<String,String> info() 
	{
		Map<String,String> result = new HashMap<String,String>();
		
		EventDrivenThreadPoolWorker worker = this.mwcWorker.getEventDrivenThreadPoolWorker();
		
		result.put("CLIENT_THREAD",worker.getCoreThreadSizeInfo());
		result.put("CLIENT_ACTIVE_THREAD",worker.getActiveThreadSizeInfo());
		result.put("CLIENT_TEMP_QUEUESIZE",worker.getQueueSizeInfo());
		
		// The cast assumes the worker's generator is a UnionBlockQueueEventGenerator. Any other
		// type throws ClassCastException out of info.
		UnionBlockQueueEventGenerator generator = (UnionBlockQueueEventGenerator)worker.getEventGenerator();
		
		result.put("GENERATOR_GATEWAY_ACTIVE_SIZE",Integer.toString(generator.getQueue().size()));
		result.put("GENERATOR_GATEWAY_MAX_SIZE",Integer.toString(generator.getQueueSize()));
		
		Map<String,BlockLoaderEventGenerator> subGenerators = generator.getAllSubGenerator();
		// Writes two keys for each sub-generator, named after its map key. For example, a
		// sub-generator keyed A gives GENERATOR_A_MAX_SIZE and GENERATOR_A_ACTIVE_SIZE.
		for(Map.Entry<String,BlockLoaderEventGenerator> entry : subGenerators.entrySet())
		{
			result.put("GENERATOR_" + entry.getKey() + "_" + "MAX_SIZE", Integer.toString(entry.getValue().getQueueSize()));
			result.put("GENERATOR_" + entry.getKey() + "_" + "ACTIVE_SIZE",Integer.toString(entry.getValue().getQueue().size()));
		}
		
		result.put("ALL_JOB_EXECUTE_COUNT",Long.toString(StatManager.getCounter("jobcallcnt").getTotalCount()));
		result.put("ALL_JOB_EXECUTE_TIME",Long.toString(StatManager.getTimer("jobcallavgtime").getValue()));
		
		// The code 0 is always set, since a failure earlier in info throws before reaching this
		// line.
		result.put("AEE_RESULT_CODE","0");
		result.put("AEE_RESULT_INFO","MWCWorker.info ok!");
		return result;
	}
}
