/*
 * Moves rows from a source database to a destination database in repeated batches, with subclasses
 * supplying every SQL statement, each built from one row map. Each loop pass selects a capped
 * batch, marks it through getUpdTmpSQL, inserts it into destDatabase, moves it to history with
 * getMovHisSQL and deletes it with getDelSQL. Each step uses its own connection, taken from the
 * DataBaseConnection service provider and closed with free. A failed batch insert or move falls
 * back to row-by-row work through dbAction and reDbAction, which record failures via
 * getDBActionErrSQL. The loop runs until the session's DaemonWorker reports STATE_STOP, sleeping
 * one second whenever a connection is missing or no rows come back.
 */
package com.valvalio.aee.app.crm.common.job;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.worker.DaemonWorker;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TableDataMoveJob extends Job {

	/**
	 * Source route name; checkCond stops execute before the loop when this or destDatabase is
	 * blank.
	 */
	public String database = "";
	public String destDatabase = "uec";
	/**
	 * Only the exact value NO makes dbAction and reDbAction skip DBACTION_DEL statements, so by
	 * default the row-by-row fallbacks delete nothing; the batch delete of step 3 runs regardless.
	 */
	public String delonerr = DBACTION_ERRDEL_NO;
	public String querySQL = "";
	public String count = "100";
	private int maxCount = 500;
	// 当前是否有任务线程运行
	boolean isRunning = false;
	/**
	 * Attempt count for reDbAction, parsed on each use; with one-second pauses, the default of 60
	 * retries a delete for about a minute.
	 */
	String repeatDelTimes = "60";

	public abstract String getQuerySQL();

	/**
	 * Each SQL builder receives one row as produced by getData4RSet: upper-cased column names
	 * mapped to string values.
	 */
	public abstract String getInsSQL(Map<String, String> dataMap);

	public abstract String getDelSQL(Map<String, String> dataMap);

	public abstract String getMovHisSQL(Map<String, String> dataMap);

	public abstract String getUpdTmpSQL(Map<String, String> dataMap);

	/**
	 * Gets the row and the failure text from dbAction, e.g. Action:INS TARGET followed by the SQL
	 * error message, and returns SQL that is run on the source database.
	 */
	public abstract String getDBActionErrSQL(Map<String, String> dataMap,
			String errMsg);

	/**
	 * The DBACTION_ names label log lines and error texts; DBACTION_OK is the value dbAction
	 * returns on success.
	 */
	public static String DBACTION_UPDSERR = "SRC UPD ERR4MOVE";

	public static String DBACTION_UPDDERR = "SRC UPD ERR4INS";

	public static String DBACTION_MOVEHIS = "SRC MOVE";

	public static String DBACTION_DEL = "SRC DEL";

	public static String DBACTION_INS = "INS TARGET";

	public static String DBACTION_OK = "OK";

	public static String DBACTION_ERRDEL_YES = "YES";

	public static String DBACTION_ERRDEL_NO = "NO";

	/**
	 * Resolves a route name to a Connection; every step takes its own and closes it with free
	 * before the next step.
	 */
	protected IServiceProvider isp = ServiceProviderManager.getInstance()
			.getServiceProvider("DataBaseConnection");

	public void execute(IJobSession session) throws Exception {
		// 保证任务不被重复执行
		if (false == isRunning) {

			// A call that sees isRunning true returns at once; the monitor makes runs on one
			// instance take turns, and the finally clears the flag when the loop ends or throws.
			synchronized (this) {
				isRunning = true;
				try {
				if (checkCond()) {

				while (true) {
					Worker w = session.getWorker();
					// The loop ends only here, when the worker is a DaemonWorker in STATE_STOP, or
					// when an exception escapes.
					if (w instanceof DaemonWorker && ((DaemonWorker) w).getState() == DaemonWorker.STATE_STOP) {
						break;
					}

					// ----------------------step 1 >>> select data --------
					Connection srcQryConn = (Connection) isp.getService(database);
					if (isEmpty(srcQryConn)) {
						logerr("select data error, lost connection:"
								+ database + ",next loop");
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					PreparedByNameStatement srcQryStmt = null;
					ArrayList<HashMap<String, String>> dataMaps;
					try {
						// The whole result set is copied into maps before the finally closes the
						// statement and the connection.
						srcQryStmt = new PreparedByNameStatement(
								srcQryConn, getChangedQuerySQL());
						ResultSet rs = srcQryStmt.executeQuery();

						dataMaps = getDatas4RSet(rs);
						loginfo("select data size:" + dataMaps.size());
					} finally {
						free(srcQryStmt);
						free(srcQryConn);
					}

					if (isEmpty(dataMaps)) {
						AEEPlatform.getInstance().getLogger()
								.info("no data found, sleep 1 seconds");
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						// --------------step 1.1 update temp data
						Connection srcUpdConn = (Connection) isp
								.getService(database);
						if (isEmpty(srcUpdConn)) {
							logerr("update temp data error, lost connection:"
									+ database + ",next loop");
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// With auto-commit off, the marking updates of the batch commit together
						// or roll back together.
						srcUpdConn.setAutoCommit(false);
						Statement srcUpdStmt = srcUpdConn.createStatement();
						for (HashMap<String, String> dataMap : dataMaps) {
							srcUpdStmt.addBatch(getUpdTmpSQL(dataMap));
						}

						try {
							long start = System.currentTimeMillis();
							int[] sqls = srcUpdStmt.executeBatch();
							loginfo("batch finish update temp data,"
									+ sqls.length + " sqls, used "
									+ (System.currentTimeMillis() - start)
									+ " mill second");
							srcUpdConn.commit();

						} catch (BatchUpdateException bue) {
							srcUpdConn.rollback();
							logerr("update temp data error, reason:"
									+ bue.getMessage() + ",next loop");
							continue;
						} finally {
							free(srcUpdStmt);
							free(srcUpdConn);

						}
						// ---------------step 2 >>> insert into dest db , when
						// error change to single model
						Connection dconn = (Connection) isp
								.getService(destDatabase);
						if (isEmpty(dconn)) {
							logerr("insert dest data error, lost connection:"
									+ destDatabase + ",next loop");
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						dconn.setAutoCommit(false);
						Statement dstmt = dconn.createStatement();
						for (HashMap<String, String> dataMap : dataMaps) {
							dstmt.addBatch(getInsSQL(dataMap));
						}
						// 用于环节2.2 判断
						boolean isDieFound = false;
						// isDieFound records that the batch insert failed; the fallback sets
						// isDieResolved true when it completes, so the check below skips the batch
						// move and delete for that pass.
						boolean isDieResolved = true;

						try {
							long start = System.currentTimeMillis();
							int[] sqls = dstmt.executeBatch();
							loginfo("batch finish inserted " + destDatabase
									+ "," + sqls.length + " sqls, used "
									+ (System.currentTimeMillis() - start)
									+ " mill second");
							dconn.commit();

						} catch (BatchUpdateException bue) {
							dconn.rollback();
							logerr("insert dest db by batch model failed , begin to insert by single model");
							isDieFound = true;
							isDieResolved = false;
							// Per row: insert, record any insert error, move the row to history
							// whatever the insert result was, then delete it with retries.
							for (HashMap<String, String> dataMap : dataMaps) {
								String insResult = dbAction(destDatabase,
										getInsSQL(dataMap), DBACTION_INS);
								if (false == DBACTION_OK.equals(insResult)) {
									isDieResolved = true;
									dbAction(database, getDBActionErrSQL(dataMap, insResult),
											DBACTION_UPDDERR);
								}
								String moveResult = dbAction(database,
										getMovHisSQL(dataMap), DBACTION_MOVEHIS);
								if (false == DBACTION_OK.equals(moveResult)) {
									dbAction(database, getDBActionErrSQL(dataMap, moveResult),
											DBACTION_UPDDERR);
								}
								reDbAction(database, getDelSQL(dataMap),
										DBACTION_DEL, Integer.parseInt(repeatDelTimes));
							}
							isDieResolved = true;
						} finally {
							free(dstmt);
							free(dconn);
						}

						// The rows were already handled one by one, so steps 2.2 and 3 are
						// skipped.
						if (isDieFound && isDieResolved) {
							loginfo(" batch insert dest db faild , already inserted by single record model ");
							continue;
						}

						// step 2.2 >>> move to his
						Connection srcMoveConn = (Connection) isp
								.getService(database);
						if (isEmpty(srcMoveConn)) {
							logerr("move data error, lost connection:"
									+ database + ",next loop");
							// The inserted destination rows stay committed; this batch is neither
							// moved nor deleted in this pass.
							continue;
						}
						srcMoveConn.setAutoCommit(false);
						Statement srcMoveStmt = srcMoveConn.createStatement();
						for (HashMap<String, String> dataMap : dataMaps) {
							srcMoveStmt.addBatch(getMovHisSQL(dataMap));
						}
						try {
							long start = System.currentTimeMillis();
							int[] movesqls = srcMoveStmt.executeBatch();
							loginfo("batch finish moved " + movesqls.length
									+ " sqls, used "
									+ (System.currentTimeMillis() - start)
									+ " mill second");
							srcMoveConn.commit();

						} catch (BatchUpdateException bue) {
							srcMoveConn.rollback();
							logerr("batch move error, change to single move model ");
							// The per-row fallback moves and deletes each row, and step 3 still
							// sends the batch delete afterwards.
							for (HashMap<String, String> dataMap : dataMaps) {
								String moveResult = dbAction(database,
										getMovHisSQL(dataMap), DBACTION_MOVEHIS);
								if (false == DBACTION_OK.equals(moveResult)) {
									dbAction(database, getDBActionErrSQL(dataMap, moveResult),
											DBACTION_UPDDERR);
								}
								reDbAction(database, getDelSQL(dataMap),
										DBACTION_DEL, Integer.parseInt(repeatDelTimes));
							}
						} finally {
							free(srcMoveStmt);
							free(srcMoveConn);
						}

						// step 3 >>> delete
						Connection srcDeleConn = (Connection) isp
								.getService(database);
						if (isEmpty(srcDeleConn)) {
							logerr("delete data error, lost connection:"
									+ database + ",next loop");
							continue;
						}
						srcDeleConn.setAutoCommit(false);
						Statement srcDeleStmt = srcDeleConn.createStatement();
						boolean bRetryOk = false;
						// Allows up to 300 delete attempts, one second apart; clearBatch before
						// rebuilding keeps exactly one delete per row in each attempt.
						int iRetryTimesMax = 300;
						int iRetryTimes = iRetryTimesMax;
						try {
						for (; (false == bRetryOk) && (iRetryTimes > 0); iRetryTimes--) {
							srcDeleStmt.clearBatch();
							for (HashMap<String, String> dataMap : dataMaps) {
								srcDeleStmt.addBatch(getDelSQL(dataMap));
							}
							try {
								long start = System.currentTimeMillis();
								int[] delsqls = srcDeleStmt.executeBatch();
								loginfo("batch finish delete " + delsqls.length
										+ " sqls, used "
										+ (System.currentTimeMillis() - start)
										+ " mill second");
								bRetryOk = true;
							} catch (BatchUpdateException bue2) {
								bRetryOk = false;
								loginfo("retry for delete times left "
										+ iRetryTimes);
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// When every attempt fails, the deletes are rolled back and the thread
						// sleeps 1000 × 300 = 300000 ms, five minutes, before the next pass.
						if (false == bRetryOk) {
							srcDeleConn.rollback();
							AEEPlatform.getInstance().getLogger().info(
									"batch delete " + iRetryTimesMax
											+ " times, current thread sleep for "
											+ iRetryTimesMax + " seconds ");
							try {
								Thread.sleep(1000 * iRetryTimesMax);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							srcDeleConn.commit();
						}
						} finally {
						free(srcDeleStmt);
						free(srcDeleConn);
						}
					}
				}// while end
				}
				} finally {
				isRunning = false;
				}
			}// synchronized end
		}
	}

	/**
	 * 校验必填字段
	 */
	boolean checkCond() throws Exception {

		if (null == database || database.trim().length() == 0) {
			AEEPlatform.getInstance().getLogger()
					.info("srcDbName is null, please check it");
			return false;
		}
		if (null == destDatabase || destDatabase.trim().length() == 0) {
			AEEPlatform.getInstance().getLogger()
					.info("desDbName is null, please check it");
			return false;
		}
		return true;
	}

	/**
	 * Close errors are logged, not thrown, so cleanup in a finally never replaces the real
	 * outcome.
	 */
	public void free(Statement statement) {
		if (null != statement) {
			try {
				statement.close();
			} catch (SQLException e) {
				AEEPlatform.getInstance().getLogger()
						.error(
								"statement " + statement.toString()
										+ " close failed");
			}
		}

	}

	public void free(Connection connection) {
		if (null != connection) {
			try {
				connection.close();
			} catch (SQLException e) {
				AEEPlatform.getInstance().getLogger()
						.error(
								"connection " + connection.toString()
										+ " close failed");
			}
		}
	}

	/**
	 * 获取ResultSet中的数据 放入list中
	 * 
	 * @param rs
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getDatas4RSet(ResultSet rs) {
		// On an SQLException while reading, the error is logged and the rows read so far are
		// returned, possibly none.
		HashMap<String, String> m;
		ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();

		try {
			if (rs.next()) {
				do {
					m = getData4RSet(rs);
					al.add(m);
				} while (rs.next());
			}
		} catch (SQLException sqle) {
			AEEPlatform
					.getInstance()
					.getLogger()
					.error(
							" get3SqlList error, message is "
									+ sqle.getMessage());
		}
		return al;
	}

	/**
	 * 获取一行数据，放入hashmap返回
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public HashMap<String, String> getData4RSet(ResultSet rs)
			throws SQLException {
		HashMap m = new HashMap();

		ResultSetMetaData rsmd = rs.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Keys are upper-cased column names; a repeated name keeps the last column's value.
			String name = rsmd.getColumnName(i).toUpperCase();
			String value = null;
			if (rsmd.getColumnType(i) == Types.DATE) {

				Date date = rs.getDate(i);
				if (date == null) {
					// SQL NULL in DATE, TIMESTAMP and NUMERIC columns becomes the string null,
					// while other types map to a Java null.
					value = "null";
				} else {
					value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(date);
				}

			} else if (rsmd.getColumnType(i) == Types.TIMESTAMP) {

				// The timestamp is read by the upper-cased label rather than by index i.
				Timestamp timestamp = rs.getTimestamp(name);
				if (timestamp == null) {
					value = "null";
				} else {
					value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(timestamp);
				}

			} else if (rsmd.getColumnType(i) == Types.NUMERIC) {

				String num = rs.getString(i);
				if (num == null) {
					value = "null";
				} else {
					value = num;
				}

			} else {
				value = rs.getString(i);
			}
			m.put(name, value);
		}

		return m;

	}

	public String getChangedQuerySQL() {

		// ROWNUM < n returns at most n-1 rows: a count of 100 gives 99, and a count of 800 is
		// capped to 500, giving 499; a non-numeric count throws NumberFormatException.
		return "SELECT * FROM (" + getQuerySQL() + ") WHERE ROWNUM < "
				+ ((Integer.parseInt(count) > maxCount) ? maxCount : count);
	}

	/**
	 * 在指定库上单条执行SQL，成功返回DBACTION_OK，失败返回错误信息
	 * 
	 * @param db
	 * @param sql
	 * @param actionName
	 * @throws Exception
	 */
	public String dbAction(String db, String sql, String actionName)
			throws Exception {
		// Blank SQL counts as success without touching the database.
		if ((null == sql) || (0 == sql.trim().length())) {
			return DBACTION_OK;
		}

		if (DBACTION_DEL.equals(actionName)) {
			if (DBACTION_ERRDEL_NO.equals(delonerr)) {
				return DBACTION_OK;
			}
		}
		// A missing connection throws instead of returning an error text, and the exception passes
		// through reDbAction and out of execute.
		Connection conn = (Connection) isp.getService(db);
		Statement statment = null;
		if (conn == null) {
			throw new Exception("Action:" + actionName
					+ ",null connetion of " + db);
		}
		// Auto-commit is on, so each single statement commits by itself.
		conn.setAutoCommit(true);
		try {

			long start = System.currentTimeMillis();
			statment = conn.createStatement();
			statment.executeUpdate(sql);
			loginfo("Action:" + actionName + " OK,cost:"
					+ (System.currentTimeMillis() - start));
			return DBACTION_OK;
		} catch (SQLException sqle) {
			logerr("Action:" + actionName + ",SQL:" + sql);
			// Failures return Action:<name>:<message> instead of throwing, and callers compare
			// this result against DBACTION_OK.
			return "Action:" + actionName + ":" + sqle.getMessage();

		} finally {
			free(statment);
			free(conn);
		}

	}

	public void reDbAction(String db, String sql, String actionName,
			int repeatCount) throws Exception {

		if (DBACTION_DEL.equals(actionName)) {
			if (DBACTION_ERRDEL_NO.equals(delonerr)) {
				return;
			}
		}
		// Calls dbAction up to repeatCount times with a one-second pause after each failure; after
		// the last failure it returns without reporting it.
		int innerTimes = repeatCount;
		while (innerTimes > 0) {
			if (DBACTION_OK.equals(dbAction(db, sql, actionName))) {
				return;

			}
			innerTimes = innerTimes - 1;

			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	private void loginfo(String msg) {
		AEEPlatform.getInstance().getLogger().info(msg);
	}

	private void logerr(String msg) {
		AEEPlatform.getInstance().getLogger().error(msg);
	}

	private boolean isEmpty(Connection connection) {
		// A null or closed connection counts as empty; if isClosed itself fails, the error is
		// logged and the connection is treated as usable.
		if (null == connection) {
			return true;
		} else {
			try {
				if (connection.isClosed() == false) {
					return false;
				} else {
					return true;
				}
			} catch (SQLException e) {
				logerr(e.getMessage());
				return false;
			}
		}
	}

	private boolean isEmpty(List list) {
		if (null == list) {
			return true;
		}
		if (0 == list.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the last len bytes of the platform-default encoding: "abcdef" with len 4 copies
	 * bytes[2..5] and gives "cdef"; shorter strings come back unchanged.
	 */
	public String getDbStrByLen(String str, int len) {
		String dbStr = str;
		byte[] bytes = dbStr.getBytes();
		if (bytes.length > len) {
			byte[] newbytes = new byte[len];

			for (int i = len; i > 0; i--) {
				newbytes[len - i] = bytes[bytes.length - i];
			}
			dbStr = new String(newbytes);
		}
		return dbStr;
	}

}
