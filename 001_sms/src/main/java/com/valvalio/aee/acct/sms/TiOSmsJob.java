/*
 * Moves SMS notice rows from a source database to a destination database, one pass per call to
 * execute. Subclasses supply the two database names and the five SQL texts, which initializeJob
 * caches in fields before execute uses them. execute reads the source rows and queues a
 * destination insert for each row whose RECV_OBJECT is non-empty and shorter than 13 characters.
 * It queues a history insert, a delete and an error-remark update on the source for every row. The
 * destination batch runs first, then the source history and delete batches, and the finally block
 * commits destination then source before closing all statements and connections.
 */
package com.valvalio.aee.acct.sms;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public abstract class TiOSmsJob extends Job{

	/**
	 * Shared provider from which execute obtains each JDBC connection by database name; the cast
	 * to Connection relies on the provider returning one for that name.
	 */
	protected IServiceProvider isp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");
	public final int count = 3000;
	private String database = "";
	private String destDatabase = "";
	private String sourceSql = "";
	private String insertDestSql = "";
	private String insertHisSql = "";
	private String deleteSourceSql = "";
	private String updateErrSql = "";
	

	/**
	 * Subclass hooks: initializeJob calls each once and stores the result, so a value that changes
	 * later has no effect on execute.
	 */
	public abstract String getSourceDatabase();

	public abstract String getDestDatabase(); 
	public abstract String getSourceSql();

	public abstract String getInsertDestSql();

	public abstract String getInsertHisSql();

	public abstract String getDeleteSourceSql();
	public abstract String getUpdateErrSql();

	@Override
	public void initializeJob(Map<String, String> params) {
		database = getSourceDatabase();
		destDatabase = getDestDatabase();
		sourceSql = getSourceSql();
		insertDestSql = getInsertDestSql();
		insertHisSql = getInsertHisSql();
		deleteSourceSql = getDeleteSourceSql();
		updateErrSql = getUpdateErrSql();
	}
	
	/**
	 * Closes a statement if present; a close failure is logged and swallowed so the caller can go
	 * on closing the remaining statements and connections.
	 */
	public void releaseStmt(PreparedByNameStatement preparedByNameStatement){
		if(preparedByNameStatement != null){
			try {
				preparedByNameStatement.close();
			} catch (SQLException e1) {
				error("preparedByNameStatement "+ preparedByNameStatement.toString() +" close failed");
			}
		}
	}

	/**
	 * Synchronized, so one instance never runs two passes at once over the same cached SQL fields
	 * and connections.
	 */
	public synchronized void execute(IJobSession ctx) throws Exception {
		Connection srcConn = null;
		Connection destConn = null;
		/* 从库 原始查询sql */
		PreparedByNameStatement srcQryStmt =null;
		/* 从库 更新发生错误原因 */
		PreparedByNameStatement srcUpdErrStmt = null;
		/* 从库 删除源数据 */
		PreparedByNameStatement srcDelStmt = null;
		/* 从库 记录历史数据 */
		PreparedByNameStatement srcInsertHisStmt =null;
		
		/* 目标库 目标库落库sql */
		PreparedByNameStatement destInsStmt= null;
		int batchNum = 0;
		
		
		
		try{
			/*源表所在库*/
			if(srcConn == null){
				srcConn = (Connection) isp.getService(database);
				// Auto-commit is turned off on both connections so nothing the batches do becomes
				// visible until the commits in the finally block.
				srcConn.setAutoCommit(false);
			}
	
			/*目标表所在库*/
			if(destConn == null){
				destConn = (Connection) isp.getService(destDatabase);
				destConn.setAutoCommit(false);
			}
			
			if(srcConn == null || destConn ==null){
				error("destdatabase "+destDatabase +" or database "+database +" is null , may dababase error ,get connection again");
				return;
			}
					
			/*从库 原始查询sql */
			 srcQryStmt = new PreparedByNameStatement(srcConn, sourceSql);
			 /*从库 更新发生错误原因 */
			 srcUpdErrStmt = new PreparedByNameStatement(srcConn, updateErrSql);
			 /* 从库 删除源数据 */
			 srcDelStmt = new PreparedByNameStatement(srcConn, deleteSourceSql);
			 /* 从库 记录历史数据 */
			 srcInsertHisStmt = new PreparedByNameStatement(srcConn, insertHisSql);
			 /*目标库 目标库落库sql */
			 destInsStmt = new PreparedByNameStatement(destConn, insertDestSql);

			ResultSet smsRs = srcQryStmt.executeQuery();
			System.out.println("smsRs.seze ==" +smsRs.getRow());

			while(smsRs.next()){
				try{
					String recvObject = smsRs.getString("RECV_OBJECT");
					// Only non-empty recipients under 13 characters go to the destination: an
					// 11-character value is queued, a 13-character one is not. batchNum counts
					// queued rows so an empty destination batch is never run. Rows that fail this
					// test are still archived and deleted below.
					if(!StringUtils.isEmpty(recvObject) && (recvObject.length()<13)){
						/* a:写目标库 */
						setDestInsStatmentParam(smsRs,destInsStmt);
						destInsStmt.addBatch();
						batchNum++;
					}
					
					/* b:源表更新剔除标记、删除数据，记历史 */
					
					setInsertHisStmtParam(smsRs,srcInsertHisStmt);
					setDelStmtParam(smsRs,srcDelStmt);
					setUpdErrStmtParam(smsRs,srcUpdErrStmt);
					// Each of the three source batches gets one entry per row in the same order,
					// so the history insert and the delete stay matched row by row.
					srcInsertHisStmt.addBatch();
					srcDelStmt.addBatch();
					srcUpdErrStmt.addBatch();
				
					
				}catch(Exception e){
					e.printStackTrace();
					// A row that fails while binding drops the queued history, delete and
					// destination entries, so nothing from this pass is copied or deleted. The
					// error-update batch is not cleared, so the executed batch holds the entries
					// added for earlier rows plus this row with the exception text as REMARK. The
					// return still passes through the finally block, which commits that update.
					srcDelStmt.clearBatch();
					srcInsertHisStmt.clearBatch();
					destInsStmt.clearBatch();
					
					setUpdErrStmtParam(smsRs,srcUpdErrStmt,e);
					srcUpdErrStmt.addBatch();
					srcUpdErrStmt.executeBatch();
					return ;
				}
			}
			/*先写目的库*/
			try{
				// The destination insert runs before any source change; if it fails the
				// destination is rolled back and the method returns before the history and delete
				// batches run, so the source rows stay in place for a later pass.
				if(batchNum >0 ){
					System.out.println("destInsStmt sql ==" +destInsStmt.getSql());
					destInsStmt.executeBatch();	
				}
			}catch(Exception e){
				e.printStackTrace();
				error(e.getMessage());
				if (destConn != null) {
					destConn.rollback();
				}
				return;
			}
			
			System.out.println(" srcInsertHisStmt sql ==" +srcInsertHisStmt.getSql());
			// The history insert runs before the delete so each row is archived before it is
			// removed; both only take effect with the source commit in the finally block.
			srcInsertHisStmt.executeBatch();
			srcDelStmt.executeBatch();
				
		}catch(Exception e){
			// Any other failure rolls back both connections, then runs the error-update batch,
			// which holds one entry per row read so far with that row's own REMARK; the finally
			// block then commits that update.
			e.printStackTrace();
			error(e.getMessage());
			if (destConn != null) {
				destConn.rollback();
			}
			if(srcConn !=null){
				srcConn.rollback();
			}
			error("srcconn rollback");
			if (srcUpdErrStmt != null) {
				srcUpdErrStmt.executeBatch();
			}
		}finally{
			/*最后提交*/
			try{
			if (destConn != null) {
				// The destination commits before the source, so source rows are deleted only once
				// their copies are committed.
				destConn.commit();
			}
			if (srcConn != null) {
				srcConn.commit();
			}
			}catch(SQLException e){
				// A close commits what is pending, so the source's archive and delete are rolled
				// back when a commit fails, and the statements and connections are still closed.
				if (srcConn != null) {
					srcConn.rollback();
				}
				throw e;
			}finally{
			/*关闭PreStatement */
				releaseStmt(srcQryStmt);
				releaseStmt(srcUpdErrStmt);
				releaseStmt(srcDelStmt);
				releaseStmt(srcInsertHisStmt);
				releaseStmt(destInsStmt);
			
			if (destConn != null) {
				/*释放数据库连接*/
				destConn.close();
				}
			if (srcConn != null) {
				/*释放数据库连接*/
				srcConn.close();
				}
			}
		}

	}
	
	/**
	 * 设置目标库落库参数
	 * @param smsRs
	 * @param destInsStmt
	 * @throws Exception
	 */
	public void setDestInsStatmentParam(ResultSet smsRs,PreparedByNameStatement destInsStmt) throws Exception{
		// Copies most columns from the current row but sets fixed values for BRAND_CODE,
		// SMS_NET_TAG, CHAN_ID, SEND_COUNT_CODE, RECV_ID, the two counts and the three DEAL_
		// fields other than DEAL_TIME; the cursor must be on a row.
		destInsStmt.setString("SMS_NOTICE_ID", smsRs.getString("SMS_NOTICE_ID"));
		destInsStmt.setString("PARTITION_ID", smsRs.getString("PARTITION_ID"));
		destInsStmt.setString("EPARCHY_CODE", smsRs.getString("EPARCHY_CODE"));
		destInsStmt.setString("BRAND_CODE", "ZZZZ");
		destInsStmt.setString("IN_MODE_CODE", smsRs.getString("IN_MODE_CODE"));
		destInsStmt.setString("SMS_NET_TAG", "0");
		destInsStmt.setString("CHAN_ID", "C003");
		destInsStmt.setString("SEND_OBJECT_CODE", smsRs.getString("SEND_OBJECT_CODE"));
		destInsStmt.setString("SEND_TIME_CODE", smsRs.getString("SEND_TIME_CODE"));
		destInsStmt.setString("SEND_COUNT_CODE", "1");
		destInsStmt.setString("RECV_OBJECT_TYPE", smsRs.getString("RECV_OBJECT_TYPE"));
		destInsStmt.setString("RECV_OBJECT", smsRs.getString("RECV_OBJECT"));
		destInsStmt.setString("RECV_ID", "00");
		
		destInsStmt.setString("SMS_TYPE_CODE", smsRs.getString("SMS_TYPE_CODE"));
		String smsKindCode = smsRs.getString("SMS_KIND_CODE");
		// A null or blank kind code, e.g. "  ", becomes "01"; any other value is passed through
		// untrimmed.
		if(smsKindCode ==null || smsKindCode.trim().length() ==0){
			smsKindCode = "01";
		}
		destInsStmt.setString("SMS_KIND_CODE", smsKindCode);
		destInsStmt.setString("NOTICE_CONTENT_TYPE", smsRs.getString("NOTICE_CONTENT_TYPE"));
		destInsStmt.setString("NOTICE_CONTENT", smsRs.getString("NOTICE_CONTENT"));
		destInsStmt.setString("REFERED_COUNT", "0");
		destInsStmt.setString("FORCE_REFER_COUNT", "1");
		destInsStmt.setString("FORCE_OBJECT", smsRs.getString("FORCE_OBJECT"));
		destInsStmt.setString("FORCE_START_TIME", smsRs.getString("FORCE_START_TIME"));
		destInsStmt.setString("FORCE_END_TIME", smsRs.getString("FORCE_END_TIME"));
		destInsStmt.setString("SMS_PRIORITY", smsRs.getString("SMS_PRIORITY"));
		destInsStmt.setString("REFER_TIME", smsRs.getString("REFER_TIME"));
		
		destInsStmt.setString("REFER_STAFF_ID", smsRs.getString("REFER_STAFF_ID"));
		destInsStmt.setString("REFER_DEPART_ID", smsRs.getString("REFER_DEPART_ID"));
		destInsStmt.setString("DEAL_TIME", smsRs.getString("DEAL_TIME"));
		destInsStmt.setString("DEAL_STAFFID", "UECMS000");
		destInsStmt.setString("DEAL_DEPARTID", "55869");
		destInsStmt.setString("DEAL_STATE", "15");
		
		destInsStmt.setString("REMARK", smsRs.getString("REMARK"));
		destInsStmt.setString("REVC1", smsRs.getString("REVC1"));
		destInsStmt.setString("REVC2", smsRs.getString("REVC2"));
		destInsStmt.setString("REVC3", smsRs.getString("REVC3"));
		destInsStmt.setString("REVC4", smsRs.getString("REVC4"));
		destInsStmt.setString("MONTH", smsRs.getString("MONTH"));
		destInsStmt.setString("ISSTAT", smsRs.getString("ISSTAT"));
		destInsStmt.setString("TIMEOUT", smsRs.getString("TIMEOUT"));
		
	}
	
	/**
	 * 设置历史表参数
	 * @param smsRs
	 * @param srcMoveStmt
	 * @throws Exception
	 */
	public void setInsertHisStmtParam(ResultSet smsRs,PreparedByNameStatement srcMoveStmt) throws Exception{
		// Binds the history row from the source row's own columns, including ID and
		// SMS_CHANNEL_CODE, which the destination insert does not use; REFERED_COUNT is the one
		// value fixed at "0".
		srcMoveStmt.setString("SMS_NOTICE_ID", smsRs.getString("SMS_NOTICE_ID"));
		srcMoveStmt.setString("EPARCHY_CODE", smsRs.getString("EPARCHY_CODE"));
		srcMoveStmt.setString("IN_MODE_CODE", smsRs.getString("IN_MODE_CODE"));
		srcMoveStmt.setString("SMS_CHANNEL_CODE", smsRs.getString("SMS_CHANNEL_CODE"));
		srcMoveStmt.setString("SEND_OBJECT_CODE", smsRs.getString("SEND_OBJECT_CODE"));
		srcMoveStmt.setString("SEND_TIME_CODE", smsRs.getString("SEND_TIME_CODE"));
		srcMoveStmt.setString("SEND_COUNT_CODE", smsRs.getString("SEND_COUNT_CODE"));
		srcMoveStmt.setString("RECV_OBJECT_TYPE", smsRs.getString("RECV_OBJECT_TYPE"));
		srcMoveStmt.setString("RECV_OBJECT", smsRs.getString("RECV_OBJECT"));
		srcMoveStmt.setString("ID", smsRs.getString("ID"));
		srcMoveStmt.setString("SMS_TYPE_CODE", smsRs.getString("SMS_TYPE_CODE"));
		srcMoveStmt.setString("SMS_KIND_CODE", smsRs.getString("SMS_KIND_CODE"));
		srcMoveStmt.setString("NOTICE_CONTENT_TYPE", smsRs.getString("NOTICE_CONTENT_TYPE"));
		srcMoveStmt.setString("NOTICE_CONTENT", smsRs.getString("NOTICE_CONTENT"));
		srcMoveStmt.setString("REFERED_COUNT", "0");
		srcMoveStmt.setString("FORCE_REFER_COUNT", smsRs.getString("FORCE_REFER_COUNT"));
		srcMoveStmt.setString("FORCE_OBJECT", smsRs.getString("FORCE_OBJECT"));
		srcMoveStmt.setString("FORCE_START_TIME", smsRs.getString("FORCE_START_TIME"));
		srcMoveStmt.setString("FORCE_END_TIME", smsRs.getString("FORCE_END_TIME"));
		srcMoveStmt.setString("SMS_PRIORITY", smsRs.getString("SMS_PRIORITY"));
		srcMoveStmt.setString("REFER_TIME", smsRs.getString("REFER_TIME"));
		
		srcMoveStmt.setString("REFER_STAFF_ID", smsRs.getString("REFER_STAFF_ID"));
		srcMoveStmt.setString("REFER_DEPART_ID", smsRs.getString("REFER_DEPART_ID"));
		srcMoveStmt.setString("DEAL_STAFFID", smsRs.getString("DEAL_STAFFID"));
		srcMoveStmt.setString("DEAL_DEPARTID", smsRs.getString("DEAL_DEPARTID"));
		srcMoveStmt.setString("DEAL_STATE", smsRs.getString("DEAL_STATE"));
		
		srcMoveStmt.setString("REMARK", smsRs.getString("REMARK"));
		srcMoveStmt.setString("REVC1", smsRs.getString("REVC1"));
		srcMoveStmt.setString("REVC2", smsRs.getString("REVC2"));
		srcMoveStmt.setString("REVC3", smsRs.getString("REVC3"));
		srcMoveStmt.setString("MONTH", smsRs.getString("MONTH"));
		srcMoveStmt.setString("ISSTAT", smsRs.getString("ISSTAT"));
		srcMoveStmt.setString("TIMEOUT", smsRs.getString("TIMEOUT"));
		
	}
	/**
	 * 设置删除源数据参数
	 * @param smsRs
	 * @param srcDelStmt
	 * @throws Exception
	 */
	public void setDelStmtParam(ResultSet smsRs,PreparedByNameStatement srcDelStmt) throws Exception{
		// Identifies the source row to delete by SMS_NOTICE_ID and MONTH, the same key pair the
		// error update uses.
		srcDelStmt.setString("SMS_NOTICE_ID", smsRs.getString("SMS_NOTICE_ID"));
		srcDelStmt.setString("MONTH", smsRs.getString("MONTH"));
		
	}
	/**
	 * 设置异常表参数
	 * @param smsRs
	 * @param srcUpdErrStmt
	 * @throws Exception
	 */
	public void setUpdErrStmtParam(ResultSet smsRs,PreparedByNameStatement srcUpdErrStmt) throws Exception{
		// Success-path form: REMARK keeps the row's own remark rather than any exception text.
		srcUpdErrStmt.setString("SMS_NOTICE_ID", smsRs.getString("SMS_NOTICE_ID"));
		srcUpdErrStmt.setString("MONTH", smsRs.getString("MONTH"));
		srcUpdErrStmt.setString("REMARK", smsRs.getString("REMARK"));
		
	}
	/**
	 * 设置异常表参数，REMARK 取异常信息前200个字符
	 * @param smsRs
	 * @param srcUpdErrStmt
	 * @param e 
	 * @throws Exception
	 */
	public void setUpdErrStmtParam(ResultSet smsRs,PreparedByNameStatement srcUpdErrStmt, Exception e) throws Exception{
		// Same SMS_NOTICE_ID and MONTH keys as the two-argument form; only REMARK differs.
		srcUpdErrStmt.setString("SMS_NOTICE_ID", smsRs.getString("SMS_NOTICE_ID"));
		srcUpdErrStmt.setString("MONTH", smsRs.getString("MONTH"));
		// The exception text (without a message, the exception itself) is cut to at most 200
		// characters, e.g. a 350-character message is stored as its first 200.
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		srcUpdErrStmt.setString("REMARK",message.substring(0, message.length()>200?200:message.length()));
		
	}
	
	@Override
	public boolean prepare(IJobSession ctx) throws Exception {
		// Stores the session in ctx and always accepts the job; execute receives its session as
		// its own argument.
		this.ctx = ctx;

		return true;
	}

	public void log(String message) {
		try {
			// A logger failure is printed to standard error instead of thrown, so log and error
			// can be called from catch and finally blocks without replacing the exception in
			// flight.
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void error(String message) {
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void report(String message){
		// Report messages go to the info log with a "report:" prefix that tells them apart from
		// other info lines.
		log("report:" + message);

	}
	
	/**
	 * Set only by prepare; execute works from its own session argument.
	 */
	IJobSession ctx = null;

}
