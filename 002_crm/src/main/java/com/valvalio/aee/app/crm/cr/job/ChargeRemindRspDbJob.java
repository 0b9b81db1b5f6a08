/*
 * Job wrapper around FileLoaderChargeRemind. initializeJob fetches the response SQL map from
 * ChargeRemindRspGenerator, builds the loader from this job's settings and calls initiaPoolDo.
 * Each execute then calls createThreads, and finalizeJob calls finaPoolDo after the parent
 * finalizes. initializeJob must run first, since fa is null until then.
 */
package com.valvalio.aee.app.crm.cr.job;

import com.valvalio.aee.app.crm.cr.generator.ChargeRemindRspGenerator;
import com.valvalio.aee.app.crm.cr.loader.FileLoaderChargeRemind;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.util.Map;

public class ChargeRemindRspDbJob extends Job {

	
	FileLoaderChargeRemind fa;
	
	private Map<String, String> rspSQLs;
	
	private String database = "";
	private String sequenceDatabase = "";
	
	private String fileNameCommon="";
	/**
	 * Yields a yyyymmdd date, a dot, then the next SEQ_CR_FILE_ID value.
	 */
	private String sequenceSQL = "SELECT TO_CHAR(SYSDATE,'YYYYMMDD')||'.'||SEQ_CR_FILE_ID.NEXTVAL CR_SEQ FROM DUAL";
	private String tempFilePath = "";
	private String givenFilePathM = "";
	private String givenFilePathJ = "";





	@Override
	public void initializeJob(Map<String, String> m) {
		log("enter ChargeRemindRspDbJob.initialize ");
		rspSQLs = ChargeRemindRspGenerator.getRspSQLs();


		
		// The loader receives the current string values. Reassigning these fields later does not
		// reach it.
		fa = new FileLoaderChargeRemind(rspSQLs, database, sequenceDatabase, fileNameCommon, sequenceSQL, tempFilePath, givenFilePathM, givenFilePathJ );
		
		fa.initiaPoolDo();

	}

	public void execute(IJobSession ctx) throws Exception {
		fa.createThreads();
	}


	@Override
	public void finalizeJob() {
		super.finalizeJob();
		fa.finaPoolDo();
	}
	
	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
