/*
 * Registers files dropped into a processing folder: each run moves the files of tempFilePath into
 * filePath and inserts one TF_AEE_FILEINDB row per moved file on the route named by database. The
 * move marks a file as taken, so later runs no longer list it, and a failed insert moves it back
 * for another try. When the folder is listed as empty, the run instead purges this biz type's rows
 * in state '2' whose REMOVE_DATE is more than maxday days old. A missing folder, or a path that is
 * not a directory, does nothing.
 */
package com.valvalio.aee.app.crm.common.job;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfoInDbJob extends Job {

	private String tempFilePath = "";
	private String filePath = "";
	public String insertSQL = "INSERT INTO TF_AEE_FILEINDB "
			+ "(FILE_SEQUENCE,FILE_PATH,FILE_NAME,BIZ_TYPE,FILE_TYPE,DEAL_STATE,CREATE_DATE)"
			+ "VALUES(:FILE_SEQUENCE,:FILE_PATH,:FILE_NAME,:BIZ_TYPE,:FILE_TYPE,:DEAL_STATE,SYSDATE)";
	public String database = "";
	/**
	 * Builds the sequence as the current date in YYYYMMDD form followed by the next SEQ_FC_FILE_ID
	 * value; only the first row's FILE_SEQ is used.
	 */
	private String sequenceSQL = "SELECT TO_CHAR(SYSDATE,'YYYYMMDD')||SEQ_FC_FILE_ID.NEXTVAL FILE_SEQ FROM DUAL";
	private String biztype = "";
	private String maxday;
	private String deleteSQL = "DELETE FROM TF_AEE_FILEINDB "
			+ "WHERE DEAL_STATE='2' AND "
			+ "BIZ_TYPE=:BIZ_TYPE AND REMOVE_DATE<SYSDATE-TO_NUMBER(:MAX_DAY)";

	public void execute(IJobSession ctx) throws Exception {
		fileInDbUnderPath(tempFilePath, filePath, database);
	}

	/**
	 * 将处理路径下的文件移至存储路径，并将文件信息登记入库；处理路径为空时清理过期记录
	 * 
	 * @param tempFilePath
	 *            处理路径
	 * @param filePath
	 *            存储路径
	 * @param database
	 *            数据库
	 */
	public void fileInDbUnderPath(String tempFilePath, String filePath,
			String database) {
		// 文件夹对象
		File pathFile = new File(tempFilePath);
		// 如果处理路径不存在或不是文件夹，直接退出
		if (!pathFile.exists() || !pathFile.isDirectory()) {
			return;
		}
		// 待处理文件对象
		File[] files = pathFile.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {				
				String fileName = files[i].getName();
				// 需要结果文件对象
				File givenFile = new File(filePath, fileName);
				// 文件重命名表示已读取，重命名后文件将不存在于tempFilePath下，防止重复处理
				boolean renameResult = files[i].renameTo(givenFile);
				// 若重命名成功
				if (renameResult) {
					// Only moved files are registered; a file whose rename fails stays in the
					// processing folder and is tried again on the next run.
					try {
						Dao dao = new Dao();
						Map<String, String> params = new HashMap<String, String>();
						List<Map<String, String>> fileSeqs = dao
								.doDatabaseQueryByRoute(sequenceSQL, params,
										database);
						String DEAL_STATE = "0";
						// 待插入参数
						params.put("FILE_SEQUENCE", fileSeqs.get(0).get(
								"FILE_SEQ"));
						params.put("FILE_PATH", filePath);
						params.put("FILE_NAME", fileName);
						params.put("BIZ_TYPE", biztype);
						// FILE_TYPE is the name up to the first underscore, e.g. ORD_1.txt gives
						// ORD; a name without an underscore makes substring throw, and the catch
						// then moves the file back.
						params.put("FILE_TYPE", fileName.substring(0, fileName
								.indexOf("_")));
						params.put("DEAL_STATE", DEAL_STATE);
						// 执行插入
						dao.doDatabaseUpdateByRoute(insertSQL, params, database);
					} catch (Exception e) {
						log("one file in db Exception ! message is :"
								+ ExceptionUtils.getExceptionStack(e));
						// a file that fails to register goes back to the processing folder for the next run
						givenFile.renameTo(files[i]);
					}
				}
			}
		} else {
			delOldFile();
		}
	}

	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void delOldFile() {
		Dao dao = new Dao();
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("BIZ_TYPE", biztype);
			params.put("MAX_DAY", maxday);
			log(">>>>>>>>>>>>>>>>>>>>>biztype :" + biztype + " , maxday : "
					+ maxday + " , deleteSQL : " + deleteSQL);
			dao.doDatabaseUpdateByRoute(deleteSQL, params, database);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
