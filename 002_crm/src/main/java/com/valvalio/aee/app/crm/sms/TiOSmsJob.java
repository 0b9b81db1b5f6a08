/*
 * Moves pending SMS notices in batches from TI_O_SMS on a source database into the
 * TD_BOSS_SEND_WAIT send queue on a destination database. Each pass tags eligible rows with
 * DEAL_STATE 6 and REVC4 'AA', reads them, and inserts each into the destination. On success it
 * commits the destination, marks the rows 16, copies them to TI_OH_SMS and deletes them. On
 * failure it rolls the destination back and marks the rows 7 with the error text. initializeJob
 * must build the SQL before execute runs, and sendSms repeats passes until one tags nothing.
 */
package com.valvalio.aee.app.crm.sms;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.worker.DaemonWorker;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class TiOSmsJob extends Job {
	public String database="crm42";
	public String destDatabase="qdzzzdb1";
	
	/**
	 * Upper bound for a pass: updateSql uses ROWNUM < count, so 1000 tags at most 999 rows. The
	 * value is copied into the SQL text by initializeJob, so changing it afterwards has no effect.
	 */
	public int count=1000;
	/**
	 * Bound as :VALID_DAYS; rows whose REFER_TIME is older than SYSDATE minus this many days are
	 * never tagged, so they are never sent.
	 */
	public String validDays="3";
	
	public String updateSql="";
	public String updateTmpSql="";
	public String updateErrSql="";
	public String querySql="";
	public String moveSql="";
	public String delSql="";
	public String insertSql="";
	
    /**
     * Set only inside the synchronized block of execute and cleared in its finally, so a call that
     * sees true returns at once instead of waiting.
     */
    boolean isRunning = false;
    
    //定义服务提供者
	protected IServiceProvider isp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");

    
	@Override
	public void initializeJob(Map<String, String> m) {
		// Eligible rows are unsent (state 0, 15 or null), due, non-empty and recent. The EXISTS on
		// DUAL only tests the outer row's REFER_TIME. The REVC4 'AA' mark is what every later
		// statement filters on.
		updateSql="UPDATE TI_O_SMS SET DEAL_STATE='6',REVC4='AA' WHERE (DEAL_STATE='0' OR DEAL_STATE = '15' OR DEAL_STATE IS NULL) " +
				"AND REFER_TIME < SYSDATE  " +
				"AND NOTICE_CONTENT IS NOT NULL " +
				"AND EXISTS (SELECT 1 FROM DUAL WHERE REFER_TIME > SYSDATE - :VALID_DAYS) " +
				"AND ROWNUM < "+count;
		
		//标识更新临时表
		updateTmpSql="update TI_O_SMS set DEAL_STATE='16' where DEAL_STATE='6' AND REVC4='AA'";
		
		//标识状态为异常
		updateErrSql="update TI_O_SMS set DEAL_STATE='7',REVC4=:REVC4 where DEAL_STATE='6' AND REVC4='AA'";
		
		// Reads back the tagged rows in SMS_NOTICE_ID order. A null FORCE_OBJECT becomes 10086,
		// and FORCE_START_TIME is turned into text with the same mask that insertSql uses to parse
		// it back.
		querySql="SELECT SMS_NOTICE_ID,EPARCHY_CODE,IN_MODE_CODE,CHAN_ID,SEND_OBJECT_CODE,TO_CHAR(REFER_TIME,'YYYYMMDDHH24MISS') " +
				"REFER_TIME,SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE," +
				"NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT,FORCE_REFER_COUNT,NVL(FORCE_OBJECT,'10086') FORCE_OBJECT," +
				"to_char(FORCE_START_TIME,'yyyy-mm-dd hh24:mi:ss') FORCE_START_TIME,FORCE_END_TIME,SMS_PRIORITY,SYSDATE,REFER_STAFF_ID,REFER_DEPART_ID,DEAL_TIME," +
				"DEAL_STAFFID,DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4,MONTH FROM TI_O_SMS where DEAL_STATE='6' AND REVC4='AA'  " +
				"ORDER BY SMS_NOTICE_ID ";
		
		// Has no column list, so the selected columns must match TI_OH_SMS column order; SYSDATE
		// is written in place of DEAL_TIME.
		moveSql="INSERT INTO TI_OH_SMS SELECT SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,CHAN_ID,SMS_NET_TAG,SEND_OBJECT_CODE,SEND_TIME_CODE," +
				"SEND_COUNT_CODE,RECV_OBJECT_TYPE,RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT,FORCE_REFER_COUNT," +
				"FORCE_OBJECT,FORCE_START_TIME,FORCE_END_TIME,SMS_PRIORITY,REFER_TIME,REFER_STAFF_ID,REFER_DEPART_ID,SYSDATE,DEAL_STAFFID," +
				"DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4,MONTH,DAY FROM TI_O_SMS where DEAL_STATE='16' AND REVC4='AA'";
		
		
		// Deletes exactly the state 16 'AA' set that moveSql has just copied.
		delSql="DELETE TI_O_SMS where DEAL_STATE='16' AND REVC4='AA'";
		
		// ID is the timestamp to milliseconds followed by the next SEQ_COMM value padded to 8
		// digits, so sequence 42 ends in 00000042. A null content type becomes '0' and a null
		// start time becomes SYSDATE.
		insertSql="INSERT INTO TD_BOSS_SEND_WAIT(ID,MOBILE,SERVICENUM,SMS,BUSIID,SMS_TYPE,SMS_URL,REG_DELIV,STARTTIME,EPARCHY_CODE,IN_MODE_CODE,SMS_NOTICE_ID) " +
				"VALUES(to_char(systimestamp, 'YYYYMMDDHH24MISSFF3')||LPAD(SEQ_COMM.NEXTVAL,8,'0'),:RECV_OBJECT,:FORCE_OBJECT,:NOTICE_CONTENT," +
				":SMS_TYPE_CODE,NVL(:NOTICE_CONTENT_TYPE,'0'),null,'0',NVL(to_date(:FORCE_START_TIME,'yyyy-mm-dd hh24:mi:ss'),SYSDATE),:EPARCHY_CODE,:IN_MODE_CODE,:SMS_NOTICE_ID)";
	}
	
	/**
	 * 释放sql执行对象
	 * @param preparedByNameStatement
	 */
	public void releaseStmt(PreparedByNameStatement preparedByNameStatement) {
		// Close failures are logged, not thrown, so the finally in sendSms still reaches every
		// statement and both connections.
		if (null != preparedByNameStatement) {
			try {
				preparedByNameStatement.close();
			} catch (SQLException e) {
				this.error("preparedByNameStatement "
						+ preparedByNameStatement.toString() + " close failed");
			}
		}
	}

	public void execute(IJobSession ctx) throws Exception{
		// Calls that pass this check run one after another through the monitor on this instance.
		if( false == isRunning){
			synchronized(this){
				isRunning = true;
				try {
					sendSms(ctx);
				} finally {
					isRunning = false;
				}
			}
		}else{
			return;
		}
	}
	
	public void sendSms(IJobSession ctx) throws SQLException{
		Connection srcConn = null;
		Connection destConn = null;
		PreparedByNameStatement srcUpdSqlStmt = null;
		PreparedByNameStatement srcQryStmt = null;
		PreparedByNameStatement srcUpdErrStmt = null;
		PreparedByNameStatement srcUpdTmpStmt= null;
		PreparedByNameStatement srcDelStmt = null;
		PreparedByNameStatement srcMoveStmt= null;
		PreparedByNameStatement destInsStmt = null;
		
        // The loop ends when the worker stops, a connection cannot be obtained or a pass takes no
        // rows. An exception rolls back both connections, and the next pass opens new ones.
        while(true)
        {
        	Worker w = ctx.getWorker();
        	// Checked at the top of each pass, so a stop request takes effect only between
        	// batches.
        	if (w instanceof DaemonWorker && ((DaemonWorker) w).getState() == DaemonWorker.STATE_STOP) {
        		break;
        	}
        	// Stays empty unless an insert throws; it then holds the truncated error that replaces
        	// 'AA' in REVC4.
        	String errorinfo = "";
		    // Reset each pass; an exception before step 1 leaves it at 0, which ends the loop
		    // below.
		    int taggedCount = 0;
		    try
		    {
			    if(null == srcConn)
				{
					log("........................ src database :" + database);
					// Fetched again each pass because the finally block closes the connections and
					// sets them to null.
					srcConn = (Connection)isp.getService(database);
				}
			    if(null ==destConn)
				{
					log("........................ dest database :" + destDatabase);
					destConn = (Connection)isp.getService(destDatabase);
				}
			    if(null == srcConn)
			    {
			    	this.error("srcconn  is null , may dababase error ,get connection again");
			    	break;
			    }
			    if(null ==destConn)
			    {
			    	this.error("destConn is null , may dababase error ,get connection again");
			    	
			    	break;
			    }
			    // Recreated each pass because they are bound to the connections just obtained.
			    srcUpdSqlStmt = new PreparedByNameStatement(srcConn, updateSql);
			    srcQryStmt = new PreparedByNameStatement(srcConn, querySql);
			    srcUpdErrStmt = new PreparedByNameStatement(srcConn, updateErrSql);
			    srcUpdTmpStmt = new PreparedByNameStatement(srcConn, updateTmpSql);			    
			    srcDelStmt = new PreparedByNameStatement(srcConn, delSql);
			    srcMoveStmt = new PreparedByNameStatement(srcConn, moveSql);
			    destInsStmt = new PreparedByNameStatement(destConn, insertSql);
			    
			    // 查询到的数据 
			    int iSelSum = 0;
			    // 实际插入的数据 
			    int iDestInsSum = 0;
			    
			    // 实际备份到TI_OH_SMS的数据
			    int iBackupSum = 0;
			    
			    //每次插入的数据 
			    int iDestIncIns=0;
			    
			    //如果这次需要跑，就先挑出符合条件的数据
			    srcUpdSqlStmt.setString("VALID_DAYS", validDays);
		    	taggedCount = srcUpdSqlStmt.executeUpdate();
		    	// The tag is committed at once. Rows left at state 6 with 'AA' by a failed pass
		    	// are read again by the next pass's query, which does not tell them apart from new
		    	// tags.
		    	srcConn.commit();
		    	log("----- step1 : update " + taggedCount + " records sync_state to 6");
		    	
			    if (0 < taggedCount) {		    
				    srcQryStmt.setValueByMap(null);
				    boolean isOk = true;
					ResultSet rs = srcQryStmt.executeQuery();
					if (rs.next()) // 查到数据
					{
						do {
							iSelSum++;							
							
							String recvobject=rs.getString("RECV_OBJECT");
							String forceobject=rs.getString("FORCE_OBJECT");
							String noticecontent=rs.getString("NOTICE_CONTENT");
							String smstypecode=rs.getString("SMS_TYPE_CODE");
							String forcestarttime=rs.getString("FORCE_START_TIME");
							String eparchycode=rs.getString("EPARCHY_CODE");
							String inmodecode=rs.getString("IN_MODE_CODE");
							String smsnoticeid=rs.getString("SMS_NOTICE_ID");
							String noticecontenttype=rs.getString("NOTICE_CONTENT_TYPE");
							
							destInsStmt.setString("RECV_OBJECT", recvobject);
							destInsStmt.setString("FORCE_OBJECT",forceobject);
							destInsStmt.setString("NOTICE_CONTENT", noticecontent);
							destInsStmt.setString("SMS_TYPE_CODE", smstypecode);
							destInsStmt.setString("FORCE_START_TIME", forcestarttime);
							destInsStmt.setString("EPARCHY_CODE", eparchycode);
							destInsStmt.setString("IN_MODE_CODE", inmodecode);
							destInsStmt.setString("SMS_NOTICE_ID", smsnoticeid);
							destInsStmt.setString("NOTICE_CONTENT_TYPE", noticecontenttype);
							
							// The first failing insert stops the loop. Inserts already made on
							// destConn stay uncommitted and are rolled back in the else branch.
							try {
								iDestIncIns = destInsStmt.executeUpdate();
							} catch (Exception e) {
								isOk = false;
								errorinfo = getDbStrByStr("insert target data error!" + getErrorInfo(e), imaxErrLen);
								log(getDbStrByStr("insert target data error!" + getErrorInfo(e), imaxErrLen));
								break;
							}
							
							iDestInsSum += iDestIncIns;
						} while (rs.next());
					}
					
					// Zero rows inserted without any error also takes the else branch, marking the
					// tagged rows 7.
					if (isOk && 0 < iDestInsSum)
					{
						//提交本次任务
						destConn.commit();
						log("----- step2 : commited destdatabase "+iDestInsSum+" records");
						log("commited destdatabase:" +destDatabase);
						
						// Marking 16 after the destination commit takes the rows out of querySql,
						// so they are not sent again even if the move or delete fails later.
						int c = srcUpdTmpStmt.executeUpdate();
						
						srcConn.commit();
						log("----- step3 : update " + c + " records sync_state to 16 ");
						
						log("commited srcconn updtmp");
						
						//备份数据到TI_OH_SMS
						iBackupSum = srcMoveStmt.executeUpdate();
						
						srcConn.commit();
						log("----- step4 : insert " + iBackupSum + " records ti_o_sms ");
						
						//删除数据
						int delCount = srcDelStmt.executeUpdate();
						
						srcConn.commit();
						log("----- step5 : delete "+delCount+" records of ti_o_sms ");
					}
					else
					{
						destConn.rollback();
						log("rollback destdatabase:" + destDatabase);
						//更新源数据状态为异常
						srcUpdErrStmt.setString("REVC4", errorinfo);
						srcUpdErrStmt.executeUpdate();
						srcConn.commit();
					}
					report("get " + iSelSum
							+ " records, insert into destdatabse " + iDestInsSum +" records, backup " + iBackupSum + " records");				
			    }
		    } catch(Exception e) {
	            // Rollback discards only uncommitted work; steps already committed on either
	            // database stay.
	            e.printStackTrace();
	            error(e.getMessage());
	            
	            if (destConn != null)
				{
	            	destConn.rollback();
				}
	            error("destconn rollback");
				if (srcConn != null)
				{
					srcConn.rollback();
				}
				error("srcconn rollback");
			}
			finally{
				releaseStmt(srcUpdSqlStmt);
				releaseStmt(srcQryStmt);
				releaseStmt(srcUpdErrStmt);
				releaseStmt(srcDelStmt);
				releaseStmt(srcMoveStmt);
				releaseStmt(destInsStmt);
				releaseStmt(srcUpdTmpStmt);
				//释放数据库连接
				if(destConn!= null){
					destConn.close();
					destConn=null;
				}
				if(srcConn != null){
					srcConn.close();
					srcConn = null;
				}
			}				
			// nothing taken (none left, or the pass failed): end the run, the worker calls again
			if (0 == taggedCount) {
				break;
			}
        }		
	}
    @Override
    public boolean prepare(IJobSession ctx) throws Exception {
        // Stores the session; sendSms works from the session passed to execute.
        this.ctx = ctx;
        
		return true;
	}
	/**
	 * Logging failures are printed and swallowed so they never abort a pass.
	 */
	public void log(String message){
		try{
			AEEPlatform.getInstance().getLogger().info(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void error(String message){
		try{
			AEEPlatform.getInstance().getLogger().error(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void report(String message){
		log("report:" + message);
	}
	/**
	 * Falls back from the stack trace to the exception message to "no msg", so the result is never
	 * null or blank.
	 */
	public String getErrorInfo(Exception e) {
        String errInfo = ExceptionUtils.getExceptionStack(e);
        if (null == errInfo || null != errInfo && 0 == errInfo.trim().length())
        {
            errInfo = e.getMessage();
        }

        if (null == errInfo || null != errInfo && 0 == errInfo.trim().length())
        {
            errInfo = "no msg";
        }
        return errInfo;
    }
	
	/**
	 * 截取指定长度字符串
	 * 
	 * @param str
	 * @param len
	 * @return
	 */
	public String getDbStrByStr(String str, int len) {
		// Keeps the last len bytes, not the first, in the platform default charset. For 250 bytes
		// and len = 200, bytes 50 to 249 are kept.
		String dbStr = str;
		byte[] bytes = str.getBytes();
		if (bytes.length > len) {
			byte newbytes[] = new byte[len];
			// Counting i down from len copies the tail in order: i = len fills newbytes[0] from
			// bytes[bytes.length - len].
			for (int i = len; i > 0; i--)
				newbytes[len - i] = bytes[bytes.length - i];
			dbStr = new String(newbytes);
		}

		return dbStr;
	}
	IJobSession ctx = null;
	/**
	 * Byte limit for error text written to REVC4 and the log; getDbStrByStr keeps the last 200
	 * bytes.
	 */
	int imaxErrLen = 200;
}
