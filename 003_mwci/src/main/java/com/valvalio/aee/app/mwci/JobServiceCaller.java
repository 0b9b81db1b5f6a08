/*
 * Runs a job described inline by the service URI. After ${...} substitution, the text must be an
 * XML job element, which is built into a Job and run once on a new OnceWorker with arg as its
 * input. Every failure in substitution, parsing, building or running is passed to
 * AEEExceptionProcessor and not rethrown.
 */
package com.valvalio.aee.app.mwci;

import com.valvalio.aee.AEEExceptionProcessor;
import com.valvalio.aee.common.conf.MapTools;
import com.valvalio.aee.common.conf.util.XMLInputStreamParser;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.worker.OnceWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务调用的JOB，如果配置为这个ServiceCaller，则会生成一个新的ONCEWORKER，将配置中的SVCURI当做JOB来使用
 *
 */
public class JobServiceCaller extends AbstractServiceCaller {
	/**
	 * 调用服务
	 */
	@Override
	public void callService(String svcUri,Object arg) {
		OnceWorker worker = new OnceWorker();
		try {
			Job job = createJob(svcUri,arg);
			worker.setJob(job);
			worker.runJob(arg);
		} catch(Exception e) {
			AEEExceptionProcessor.process(e);
		}
	}

	private Job createJob(String rawUri,Object arg) throws Exception {
		String svcUri = rawUri;
		if(svcUri.indexOf("${") >= 0) {
			Map<String,String> vars = new HashMap<String,String>();
			@SuppressWarnings("unchecked")
			Map<String,String> argMap = (Map<String,String>)arg;
			vars.putAll(this.param);
			// Added after param, so arg wins on a shared key, and its values go in unencoded. A
			// null arg fails here and ends in the catch of callService.
			vars.putAll(argMap);
			svcUri = StrSubstitutor.replace(svcUri,vars);
		}
		if(svcUri.startsWith("<job")) 
		{
			//是一个JOB配置
			Map<String,String> props = XMLInputStreamParser.parseString(svcUri);
			String jobClass = props.get("job");
			return ObjectBuilder.build(Job.class,jobClass,MapTools.getSub(props,"job"));
		}
		throw new Exception("SVCURI not a valid job configuration");
	}
}
