/*
 * Polls a database for up to 1000 rows of the configured selectSQL per generate call and returns
 * them as an array of column maps. Before returning, it marks each row through updateSQL on the
 * same connection and then commits. generate first retries init every ten seconds until selectSQL
 * and database are set. Each call borrows a new connection from the DataBaseConnection service
 * provider, shares it with updateStatus through the conn field, and closes it at the end. The
 * result is null when no rows come back or when any step fails.
 */
package com.valvalio.aee.app.crm.common;

import com.valvalio.aee.common.conf.MapTools;
import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.common.stringobject.StringMapConverter;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.EventGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BaseGenerator extends EventGenerator {
    Logger log = Logger.getLogger(this.getClass());
    /**
     * Name passed to the DataBaseConnection provider to get a connection; init requires it.
     */
    public String database = null;
    public String selectSQL = "";
    /**
     * Named bind values held as one string, converted by StringMapConverter in init; an empty
     * string means no binds.
     */
    public String sqlParam = "";
    /**
     * Named-parameter statement run once per fetched row, with that row's columns as bind values;
     * an empty string skips the update.
     */
    public String updateSQL = "";
    /**
     * When not blank, replaces the default "select t.* from" in front of the wrapped query.
     */
    public String prefixSQL = "";
    /**
     * Trimmed and appended after selectSQL inside the parentheses of the wrapped query.
     */
    public String clusteSQL = "";

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }


    public String getSelectSQL() {
        return selectSQL;
    }

    public void setSelectSQL(String selectSQL) {
        this.selectSQL = selectSQL;
    }

    public String getSqlParam() {
        return sqlParam;
    }

    public void setSqlParam(String sqlParam) {
        this.sqlParam = sqlParam;
    }

    public String getUpdateSQL() {
        return updateSQL;
    }

    public void setUpdateSQL(String updateSQL) {
        this.updateSQL = updateSQL;
    }

    /**
     * Set only once init passes; generate blocks until then.
     */
    private boolean isInit = false;

    private Map<String, String> mapSqlParam = null;

    /**
     * Holds the connection for the length of one generate call so updateStatus can use it; it is
     * reset to null after closing.
     */
    private Connection conn = null;

    /**
     * Throws when selectSQL or database is empty; generate logs the message and retries.
     */
    public void init() throws Exception {
        if (sqlParam != null && sqlParam.length() > 0) {
            mapSqlParam = new StringMapConverter().wrapFromString(sqlParam);
        }

        if (selectSQL == null || selectSQL.length() == 0) {
            throw new Exception("必须指定selectSQL");
        }
        if (database == null || database.length() == 0) {
            throw new Exception("必须指定database");
        }
        isInit = true;
    }

    //更新记录状态
    public void updateStatus(Map<String, String> m) throws Exception {
        if (updateSQL != null && updateSQL.length() > 0) {
            if (log.isDebugEnabled()) {
                log.debug(updateSQL);
                log.debug(MapTools.mapToString(m));
            }
            // Runs on the current generate call's connection without committing; generate commits
            // once after all rows.
            PreparedByNameStatement stmt = new PreparedByNameStatement(conn, updateSQL);
            try{
                stmt.setValueByMap(m);
                stmt.execute();
            }finally {
                if (stmt != null) stmt.close();
            }            
        }
    }

    /**
     * Row cap for one call, applied through rownum in the outer query.
     */
    private final int nownum = 1000;

    public Object[] generate() {
        // The calling thread waits here until init succeeds; an interrupt only cuts a 10-second
        // sleep short.
        while (!isInit) {
            try {
                init();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            if (!isInit) {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                }
            }
        }
        Object[] returnval = null;

        // With prefixSQL blank, selectSQL "select * from a" and clusteSQL empty, the text becomes
        // "select t.* from(select * from a ) t where rownum <= 1000".
        StringBuilder querySql = new StringBuilder("");
        if (prefixSQL == null || prefixSQL.trim().length() == 0)
            querySql.append("select t.* from");
        else
            querySql.append(prefixSQL);
        querySql.append("(");
        querySql.append(selectSQL).append(" ").append(clusteSQL.trim());
        querySql.append(") t");
        querySql.append(" where rownum <= " + nownum);

        IServiceProvider sp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");
        if (sp == null) {
            log.error("can not get ServiceProvider.");
            return null;
        }
        log.debug("start database conn.....");
        // A new connection is requested on every call, and the finally block closes it.
        conn = (Connection) sp.getService(database);
        log.debug("end database conn.....");
        if (conn == null) {
            log.error("database:" + database + " can not get connection");
            return null;
        }

        PreparedByNameStatement stmt = null;

        try {
            stmt = new PreparedByNameStatement(conn, querySql.toString());
            if (log.isDebugEnabled()) {
                log.debug(querySql.toString());
            }
            // Bind values come only from sqlParam, so every call uses the same ones.
            if (mapSqlParam != null && mapSqlParam.size() > 0)
                stmt.setValueByMap(mapSqlParam);
            ResultSet rs = stmt.executeQuery();

            List<Map<String, String>> list = ResultSetTool.rs2ListMap(rs);
            if (list.size() > 0) {
                // If one row's update fails, it is logged and skipped, and the others still reach
                // the commit.
                for (Map<String, String> m : list) {
                    try {
                        updateStatus(m);
                    } catch (Exception e) {
                       log.error("---------------------updateStatus error:\n" + ExceptionUtils.getExceptionStack(e));
                    }
                }
                // If the commit throws, returnval stays null and the fetched rows are not
                // returned.
                conn.commit();//提交所有更新
                // Each element is a Map from column name to string value.
                returnval = list.toArray(new Map[0]);
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getExceptionStack(e));
        } finally {
            // Errors from closing the statement or connection are ignored.
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (SQLException ez) {
            }
        }
        return returnval;
    }
}
