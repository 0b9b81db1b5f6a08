/*
 * Loads charge-remind text files listed in TF_AEE_FILEINDB into TI_F_USER_CHARGEREMIND, one insert
 * per line. execute first reprocesses files still in DEAL_STATE '1' from an earlier run, then
 * claims at most one pending file ('0' to '1') and processes the rows then in state '1'.
 * doReadFileAndInsert parses each line by the file-name prefix, routes the insert by serial number
 * and counts outcomes. It then calls moveFile, and only a successful move lets it mark the index
 * row finished. A file that is not found is marked state '4' and is not read.
 */
package com.valvalio.aee.app.crm.cr.job;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.RouteUtil;
import com.valvalio.aee.app.crm.common.filedispatch.FileTypes;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargeRemindDataInDb extends Job {

	/**
	 * State '1' means claimed but not finished, so this query returns both leftovers and the file
	 * just claimed by updateSQL.
	 */
	String selectSQL = "SELECT * FROM TF_AEE_FILEINDB WHERE DEAL_STATE = '1' and biz_type='chargeremind'";

	/**
	 * rownum<2 claims at most one pending file per run and stamps the claim time in RSRV_STR1.
	 */
	String updateSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '1', RSRV_STR1 = to_char(sysdate,'yyyymmddhh24miss') WHERE DEAL_STATE = '0' and biz_type='chargeremind' and rownum<2";

	/**
	 * State '4' takes a missing file out of the '1' set, so later runs stop retrying it.
	 */
	String fileNotFoundSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '4' WHERE FILE_SEQUENCE=:FILE_SEQUENCE";

	/**
	 * The VALUES list is positional, so its order must match the columns of
	 * TI_F_USER_CHARGEREMIND. A null OPER_CODE is stored as 0.
	 */
	private String insertSQL = "INSERT INTO TI_F_USER_CHARGEREMIND VALUES(:TRADE_ID,:SERIAL_NUMBER,:RSRV_STR1,:SP_CODE,:SERVICE_CODE,NVL(:OPER_CODE,0),:START_DATE,:START_TIME,:FEE,:ACT_MODE,:INST_ID,:RSRV_STR6,:RSRV_STR7,:RSRV_STR8,:RSRV_STR9,:RSRV_STR10)";

	/**
	 * Directory that moveFile renames each processed file into.
	 */
	private String filePathNew = "";

	/**
	 * Sets state '2' and records DATA_COUNT (inserts), RSRV_STR2 (parse failures), RSRV_STR3
	 * (history repeats) and RSRV_STR4 (attempt count).
	 */
	private String fileInDbFinishSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE='2',REMOVE_DATE=SYSDATE,DATA_COUNT=:DATA_COUNT,RSRV_STR2=:RSRV_STR2,RSRV_STR3=:RSRV_STR3,RSRV_STR4=:RSRV_STR4 WHERE FILE_SEQUENCE=:FILE_SEQUENCE";


	/**
	 * Route passed for every TF_AEE_FILEINDB statement. Line inserts use their own
	 * per-serial-number route.
	 */
	private String databaseCen = "";

	/**
	 * Builds the history key by putting the current four-digit year after the first character of
	 * TRADE_ID and matches ACCEPT_MONTH to characters 2-3. For TRADE_ID 'A1234', the key is 'A',
	 * then the year, then '1234', and ACCEPT_MONTH must be 12.
	 */
	private String checkHisSQL = "SELECT * FROM TP_FH_USER_CHARGEREMIND WHERE TRADE_ID=SUBSTR(:TRADE_ID,0,1)||TO_CHAR(SYSDATE,'YYYY')||SUBSTR(:TRADE_ID,2,LENGTH(:TRADE_ID)) AND ACCEPT_MONTH=TO_NUMBER(SUBSTR(:TRADE_ID,2,2))";

	public void execute(IJobSession ctx) throws Exception {

		Dao dao = new Dao();
		String fileName = null;
		String filePath = null;
		String fileSeq = null;
		List<Map<String, String>> lefts = null;
		List<String> leftSeqs = new ArrayList<String>();
		// files left in state '1' from an earlier run are processed again first
		lefts = dao.doDatabaseQueryByRoute(selectSQL, null, databaseCen);
		if (null != lefts && lefts.size() > 0) {
			for (int i = 0; i < lefts.size(); i++) {
				fileName = lefts.get(i).get("FILE_NAME");
				filePath = lefts.get(i).get("FILE_PATH");
				fileSeq = lefts.get(i).get("FILE_SEQUENCE");
				String RSRV_STR4 = lefts.get(i).get("RSRV_STR4");
				// A missing attempt count starts at "0", so the first processing records 1.
				if (null == RSRV_STR4) {
					RSRV_STR4 = "0";
				}
				// Leftover files run with leftFlag "1", which turns on the history duplicate check
				// for each line.
				doReadFileAndInsert(fileName, filePath, fileSeq, "1", RSRV_STR4);
				leftSeqs.add(fileSeq);
			}
		}

		// If nothing was claimed, the run ends here, even when leftovers were just processed.
		int upcounts = dao.doDatabaseUpdateByRoute(updateSQL, null, databaseCen);
		if (upcounts == 0) {
			return;
		}

		// Re-reads state '1' rows. This includes the newly claimed file and any leftover whose
		// move failed, which therefore stayed in '1'.
		List<Map<String, String>> datamap = dao.doDatabaseQueryByRoute(selectSQL, null, databaseCen);
		if (null != datamap && datamap.size() != 0) {
			for (int i = 0; i < datamap.size(); i++) {

				fileName = datamap.get(i).get("FILE_NAME");
				filePath = datamap.get(i).get("FILE_PATH");
				fileSeq = datamap.get(i).get("FILE_SEQUENCE");
				// a left file that was read above and is still in state '1' is not read again
				if (leftSeqs.contains(fileSeq)) {
					continue;
				}
				String RSRV_STR4 = datamap.get(i).get("RSRV_STR4");
				if (null == RSRV_STR4) {
					RSRV_STR4 = "0";
				}

				// Fresh files use leftFlag "0", so their lines are inserted without the history
				// check.
				doReadFileAndInsert(fileName, filePath, fileSeq, "0", RSRV_STR4);
			}
		} else {
			log("selectSQL get no data ");
		}
	}

	/**
	 * Reads the file line by line, inserts each line on its routed database and then moves the
	 * file. The index row is finished only if the move succeeds. RSRV_STR4 is the previous attempt
	 * count.
	 */
	public void doReadFileAndInsert(String fileName, String filePath, String fileSeq, String leftFlag, String RSRV_STR4)
			throws Exception {

		int success_count = 0;
		int exception_count = 0;
		int repeat_count = 0;

		log("enter ChargeRemindDataInDb.doReadFileAndInsert , filePath : " + filePath + " , fileName : " + fileName
				+ " , leftFlag : " + leftFlag);

		File file = new File(filePath, fileName);

		// A missing file is marked '4' and the method returns before any reading, moving or finish
		// update.
		if (file == null || !file.exists()) {
			error(filePath + fileName + " file not found !");
			Dao dao = new Dao();
			Map<String, String> notFoundParams = new HashMap<String, String>();
			notFoundParams.put("FILE_SEQUENCE", fileSeq);
			dao.doDatabaseUpdateByRoute(fileNotFoundSQL, notFoundParams, databaseCen);
			return;
		}
		
		try {
			// Increments the attempt count, e.g. "2" becomes "3". A non-numeric value is logged
			// and written back unchanged.
			int deal_count = Integer.parseInt(RSRV_STR4);
			deal_count = deal_count + 1;
			RSRV_STR4 = String.valueOf(deal_count);
		} catch (Exception e) {
			log("deal_count parse exception , RSRV_STR4 is : " + RSRV_STR4 + " , because of : " + ExceptionUtils.getExceptionStack(e));
		}

		// FileReader decodes with the platform default charset.
		BufferedReader bufferReader = new BufferedReader(new FileReader(file));
		String tempString = null;
		// The type is the text before the first underscore, e.g. "CR_001.txt" gives "CR". A name
		// with no underscore makes substring throw, so no line is read.
		String fileType = fileName.substring(0, fileName.indexOf("_"));

		Dao dao = new Dao();
		while ((tempString = bufferReader.readLine()) != null) {

			log("ChargeRemindDataInDb.doReadFileAndInsert.tempString : " + tempString);

			// If parsing fails below, the map stays empty and database stays "". The line is still
			// inserted with only RSRV_STR9 and RSRV_STR10 set.
			Map<String, String> fieldsValue = new HashMap<String, String>();
			String database = "";
			String deal_desc = "indbsuccess";
			try {
				fieldsValue = FileTypes.getFileTypeObject(fileType).strToMap(tempString);
				database = RouteUtil.getRouteBySn(fieldsValue.get("SERIAL_NUMBER"));
				log("ChargeRemindDataInDb.doReadFileAndInsert.database : " + database + " , SERIAL_NUMBER : " + fieldsValue.get("SERIAL_NUMBER") + ""
						+ fieldsValue.get(""));
			} catch (Exception e) {
				log("one line to map exception , string is : " + tempString + " , because of : " + ExceptionUtils.getExceptionStack(e));
				deal_desc = ExceptionUtils.getExceptionStack(e);
				exception_count++;
			}

			// cut the description down to the first 2000 bytes
			int iBLimit = 2000;
			// The limit counts bytes in the default charset, not characters.
			byte[] bytes = deal_desc.getBytes();
			if (bytes.length > iBLimit) {
				byte[] newbytes = new byte[(iBLimit)];
				for (int i = 0; i < iBLimit; i++) {
					newbytes[i] = bytes[i];
				}
				deal_desc = new String(newbytes);
			}

			// RSRV_STR9 keeps the source file name. RSRV_STR10 holds "indbsuccess" or the parse
			// error stack.
			fieldsValue.put("RSRV_STR9", fileName);
			fieldsValue.put("RSRV_STR10", deal_desc);

			// reprocessed files skip lines already present in the history table
			boolean insertFlag = true;
			if ("1".equals(leftFlag)) {
				// The history lookup runs on the line's own routed database, using its TRADE_ID.
				List<Map<String, String>> chargeremindInfos = dao.doDatabaseQueryByRoute(checkHisSQL, fieldsValue, database);
				if (null != chargeremindInfos && chargeremindInfos.size() > 0) {
					insertFlag = false;
					repeat_count++;
				} else {
					insertFlag = true;
				}
			}

			if (insertFlag) {
				dao.doDatabaseUpdateByRoute(insertSQL, fieldsValue, database);
				// Counts every insert issued, including lines whose parsing failed.
				success_count++;
			}
			log("ChargeRemindDataInDb.doReadFileAndInsert.insertFlag : " + insertFlag);
		}

		bufferReader.close();

		// If the move fails, the row stays in '1' and is reprocessed next run as a leftover. Its
		// lines are then inserted again unless found in history.
		boolean moveResult = moveFile(filePath, filePathNew, fileName);
		if (moveResult) {

			Map<String, String> params = new HashMap<String, String>();
			params.put("FILE_SEQUENCE", fileSeq);
			params.put("DATA_COUNT", success_count + "");
			params.put("RSRV_STR2", exception_count + "");
			params.put("RSRV_STR3", repeat_count + "");
			params.put("RSRV_STR4", RSRV_STR4);

			log("ChargeRemindDataInDb.doReadFileAndInsert.success_count : " + success_count + " , exception_count : " + exception_count
					+ " , repeat_count : " + repeat_count + " , deal_count : " + RSRV_STR4);

			dao.doDatabaseUpdateByRoute(fileInDbFinishSQL, params, databaseCen);
		}

	}

	/**
	 * Replaces any file of the same name in the target directory. It returns false if the source
	 * is gone or the rename fails.
	 */
	public boolean moveFile(String filePath, String filePathNew, String fileName) {

		log("enter ChargeRemindDataInDb.moveFile , fileFullName : " + filePath + " , filePathNew : " + filePathNew + " , fileName : " + fileName);

		File file = null;
		File targetFile = null;
		boolean moveResult = false;
		file = new File(filePath, fileName);
		if (file.exists()) {
			targetFile = new File(filePathNew, fileName);
			if (targetFile.exists()) {
				targetFile.delete();
			}
			moveResult = file.renameTo(targetFile);
			log(" end ChargeRemindDataInDb.moveFile , move file result : " + moveResult);
		}
		return moveResult;
	}

	/**
	 * Failures of the platform logger are printed rather than thrown, so logging never stops the
	 * job.
	 */
	private void error(String message) {
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
