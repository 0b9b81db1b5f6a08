/*
 * Loads first-call record files into TP_F_USER_FIRSTCALLTIME and tracks each file through its row
 * in TF_AEE_FILEINDB. execute takes either one index row packaged into the session or, without
 * one, queries up to 19 pending rows itself, and hands each file's name, directory and sequence to
 * doReadFileAndInsert. That method parses every line with the parser chosen from the file-name
 * prefix and routes it by serial number. It then inserts the line, or writes it to the history
 * table when the same number and user are already present. A fully read file is moved to
 * filePathNew and its index row set to '2' with the line count; a missing file sets it to '4'.
 */
package com.valvalio.aee.app.crm.fc.job;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.RouteUtil;
import com.valvalio.aee.app.crm.common.filedispatch.FileTypes;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 首次通信文件入库任务
 */
public class FirstCallDataInDb extends Job {
	private String selectSQL1 = "SELECT * FROM TF_AEE_FILEINDB WHERE DEAL_STATE = '0' and biz_type='firstcall' and rownum<20";

	private String insertSQL = "INSERT INTO TP_F_USER_FIRSTCALLTIME(SERIAL_NUMBER,USER_ID,START_DATE,START_TIME,OPEN_DATE,FILE_NO,RSRV_STR1,RSRV_STR2,RSRV_STR3,STATE,DEAL_DESC,DEAL_DATE)" +
			" VALUES(:SERIAL_NUMBER,:USER_ID,:START_DATE,:START_TIME,:OPEN_DATE,:FILE_NO,:RSRV_STR1,:RSRV_STR2,:RSRV_STR3,:STATE,:DEAL_DESC,SYSDATE)"; 

	// 解析完成的文件移动的目录
	private String filePathNew = "/ngboss/aee/aeeapp/file/fc/fcb";

	// 通过手机号码和用户标识判断是否已入库
	private String selectSQL = "SELECT * FROM TP_F_USER_FIRSTCALLTIME WHERE SERIAL_NUMBER=:SERIAL_NUMBER AND USER_ID=:USER_ID";

	/**
	 * Records already present in the live table go here with STATE '7' instead of being inserted a
	 * second time.
	 */
	private String insertHisSQL = "INSERT INTO TP_FH_USER_FIRSTCALLTIME(SERIAL_NUMBER,USER_ID,START_DATE,START_TIME,OPEN_DATE,FILE_NO,RSRV_STR1,RSRV_STR2,RSRV_STR3,STATE," +
			"DEAL_DESC,DEAL_DATE) VALUES(:SERIAL_NUMBER,:USER_ID,:START_DATE,:START_TIME,:OPEN_DATE,:FILE_NO,:RSRV_STR1,:RSRV_STR2,:RSRV_STR3,:STATE,:DEAL_DESC,SYSDATE)";
	
	// 文件入库后更新对应的记录
	private String fileInDbFinishSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE='2',REMOVE_DATE=SYSDATE,DATA_COUNT=:DATA_COUNT" +
			" WHERE FILE_SEQUENCE=:FILE_SEQUENCE";

	/**
	 * Route name used for every TF_AEE_FILEINDB statement in this job.
	 */
	private String databaseCen = "";

	private String fileNotFoundSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '4' WHERE FILE_SEQUENCE=:FILE_SEQUENCE";

	public void execute(IJobSession session) throws Exception {
		// a file row claimed by FirstCallDataInDbGenerator is read as it is
		if (session.getPackagedObject() instanceof Map) {
			Map<String, String> row = getDataMap((Map) session.getPackagedObject());
			doReadFileAndInsert(row.get("FILE_NAME"), row.get("FILE_PATH"), row.get("FILE_SEQUENCE"));
			return;
		}
		Dao dao = new Dao();
		Map<String, String> params = new HashMap();
		List<Map<String, String>> select_datas = dao
				.doDatabaseQueryByRoute(selectSQL1, params, databaseCen);

		// Files are handled one after another, and an exception escaping doReadFileAndInsert, such
		// as a failed finish update, stops the remaining files of this run.
		if (select_datas == null || select_datas.size() == 0)
			return;
		else {
			for (int i = 0; i < select_datas.size(); i++) {
				Map<String, String> datamap = select_datas.get(i);
				String fileName = datamap.get("FILE_NAME");
				String filePath = datamap.get("FILE_PATH");
				String fileSeq = datamap.get("FILE_SEQUENCE");
				doReadFileAndInsert(fileName,filePath,fileSeq);
			}
		}
	}

	/**
	 * Copies a raw map into a string map using toString on keys and values. Entries whose value is
	 * null are left out, so a missing FILE_NAME or FILE_PATH reaches the caller as null.
	 */
	protected Map<String, String> getDataMap(Map<Object, Object> reqdata) {
		Map<String, String> data = new HashMap<String, String>();
		Set<Object> set = reqdata.keySet();
		for (Object k : set) {
			String key = k.toString();
			Object value = reqdata.get(k);
			if (value != null) {
				data.put(key, value.toString());
			}
		}
		return data;
	}
	
	/**
	 * binarySearch needs this array sorted, and it is: 10086 sorts before 110, and 110 before 120,
	 * character by character. A new number must be inserted in sorted position.
	 */
	private static String[] calledPhones = {"10086","110","120"};
	
	//读文件并将一些信息保存到数据库,且移动完成文件到另外的目录
	public void doReadFileAndInsert(String fileName,String filePath,String fileSeq) throws Exception{
		// count is raised for every line read, including skipped special numbers, duplicates and
		// failed lines, so DATA_COUNT is the file's total line count.
		int count = 0;
		String fileFullName = filePath + "/";
		fileFullName += fileName;
		File file = new File(fileFullName);
		
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new FileReader(file));

			String tempString = null;
			while ((tempString = bufferReader.readLine()) != null) {
				try {
					count++;
					Map<String, String> fieldsValue = new HashMap<String, String>();
					String database = "";
					// The file type is the name up to two characters before the first underscore,
					// e.g. ABCD01_x.txt gives ABCD. A name without an underscore throws here, so
					// every line of that file is logged and skipped.
					String fileType = fileName.substring(0,fileName.indexOf("_")-2);
					String state = "0";
					String deal_desc = "indbsuccess";

					// The parser comes from FileTypes by that prefix; only parsers that set CALLED
					// take part in the special-number check below.
					fieldsValue = FileTypes.getFileTypeObject(fileType).strToMap(tempString);
					String called = fieldsValue.get("CALLED");
					if( called != null && called.equals("")==false ){
						int calledIndex = Arrays.binarySearch(calledPhones, called);
						if( calledIndex >= 0){
							//是特殊号，不用做首次通信了
							continue;
						}
					}
					// A routing failure does not skip the line: it still goes on to the lookup and
					// insert, with STATE '6' and the exception stack as DEAL_DESC.
					try {
						database = RouteUtil.getRouteBySn(fieldsValue.get("SERIAL_NUMBER"));
					} catch (Exception e) {
						state = "6";
						deal_desc = ExceptionUtils.getExceptionStack(e);
					}
					
					//以下业务用于限定重要信息长度
					int iBLimit = 500;
					// DEAL_DESC is cut to its first 500 bytes in the platform default encoding;
					// for example a 1,200-byte stack trace keeps bytes 0 to 499.
					byte[] bytes = deal_desc.getBytes();
					if( bytes.length > iBLimit){
						byte[] newbytes = new byte[iBLimit];
						for(int i=0; i<iBLimit; i++){
							newbytes[i] = bytes[i];
						}
						deal_desc = new String(newbytes);
					}

					// RSRV_STR1 stores the file type and FILE_NO the file name, replacing any such
					// keys the parser set.
					fieldsValue.put("RSRV_STR1", fileType);//区分文件类型
					fieldsValue.put("FILE_NO", fileName);
					fieldsValue.put("DEAL_DESC",deal_desc);
					
					Dao dao = new Dao();
					// A record counts as already received when the routed database has a row with
					// the same SERIAL_NUMBER and USER_ID.
					List<Map<String, String>> existsDatas = dao.doDatabaseQueryByRoute(selectSQL, fieldsValue, database);
					if(existsDatas != null && existsDatas.size()>0){
						state = "7";
						fieldsValue.put("STATE",state);
						fieldsValue.put("DEAL_DESC", "already recieve");
						dao.doDatabaseUpdateByRoute(insertHisSQL, fieldsValue, database);
						continue;
					}

					fieldsValue.put("STATE",state);

					//数据写入库中
					dao.doDatabaseUpdateByRoute(insertSQL, fieldsValue, database);
				}
				catch (Exception e) 
				{
					// A failure on one line is logged with the line text and does not stop the
					// rest of the file.
					log("bufferReader.readLine() one line has Exception , scape this line , fileName is : "+fileName+" , tempString is : "+tempString+" , message is : "+ExceptionUtils.getExceptionStack(e));
					e.printStackTrace();
				}
			}

			bufferReader.close();

			// The index row is finished only when the move succeeds. If the source is gone or
			// renameTo returns false, the row keeps its state and DATA_COUNT is not written.
			boolean moveResult = moveFile(filePath,filePathNew,fileName);//文件移动
			
			if( moveResult ){
				Dao dao = new Dao();
				Map<String, String> params = new HashMap();
				params.put("FILE_SEQUENCE", fileSeq);
				params.put("DATA_COUNT", (count+""));
				dao.doDatabaseUpdateByRoute(fileInDbFinishSQL, params, databaseCen);
			}
			
		} catch (FileNotFoundException e) {
			// A missing file is logged and its index row set to '4', so it is not selected again.
			log("file not found Exception ! message is :"+ExceptionUtils.getExceptionStack(e));
			Dao dao = new Dao();
			Map<String, String> params = new HashMap();
			params.put("FILE_SEQUENCE", fileSeq);
			dao.doDatabaseUpdateByRoute(fileNotFoundSQL, params, databaseCen);
		} catch (IOException e) {
			log("bufferReader.close() Exception ! message is :"+ExceptionUtils.getExceptionStack(e));
			// a line that fails to read leaves the loop above, so the file is released here
			if (bufferReader != null) {
				bufferReader.close();
			}
		}
	}
	
	//文件移至另外的目录
	public boolean moveFile(String filePath,String filePathNew,String fileName){
		// Moves by renameTo after deleting any same-named file in the target directory, so a later
		// file replaces an earlier one. It returns false when the source does not exist or the
		// rename fails.
		File file = null;
		File targetFile = null;
		boolean moveResult = false;
		
		file = new File(filePath,fileName);
		if( file.exists() ){
			targetFile = new File(filePathNew,fileName);
			if(targetFile.exists()){
				targetFile.delete();
			}
			moveResult = file.renameTo(targetFile);
			log(" end FirstCallDataInDb.moveFile , move file result : "+moveResult);
		}
		return moveResult;
	}
	
	/**
	 * A logging failure is printed to standard error instead of being thrown, so it does not
	 * interrupt file processing.
	 */
	public void log(String message)
	{
		try
		{
			AEEPlatform.getInstance().getLogger().info(message);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
