/*
 * Writes one business object per call to a database, through a connection looked up by name from
 * the "DataBaseConnection" service provider. insert and update share one write path and differ
 * only in the SQL text. The record must be a MapRecord: four run fields are added to it, and the
 * same four fill placeholders in the SQL. The statement's named parameters are then bound from the
 * record and the write is committed. onStart checks the configuration and that a connection can be
 * opened.
 */
package com.valvalio.aee.app.crm.alert.l;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBLoader extends AbstractLoader {
    /**
     * insertSQL
     */
    protected String insertSQL = "";

    /**
     * database
     */
    protected String database = "";


    /**
     * updateSQL
     */
    protected String updateSQL = "";
    private Logger log = Logger.getLogger(DBLoader.class);

    /**
     * Looked up when the loader is constructed; each getService(database) result is cast to a
     * java.sql.Connection.
     */
    protected IServiceProvider isp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");

    protected String operateDate = null;

    protected String operateMonth = null;

    protected String alertType = null;

    protected String alertStype = null;

    public boolean insert(IBusinessObject bo) {
        return write(bo, insertSQL);
    }

    /**
     * Does with updateSQL what insert does with insertSQL.
     */
    public boolean update(IBusinessObject bo) {
        return write(bo, updateSQL);
    }

    /**
     * Returns true only when the statement ran and was committed. Any exception is logged and
     * gives false, and a record that is not a MapRecord gives false without touching the database.
     * In CeqoflJob a false stops the remaining loaders for that object.
     */
    private boolean write(IBusinessObject bo, String sqlText) {
        boolean flag = false;

        // The four run fields are written into the record itself, replacing any entries under
        // those keys, so they can also be bound as named parameters.
        if (bo instanceof MapRecord) {
            Map<String, String> m = (MapRecord) bo;
            m.put("OPERATE_DATE", operateDate);
            m.put("OPERATE_MONTH", operateMonth);
            m.put("ALERT_TYPE", alertType);
            m.put("ALERT_STYPE", alertStype);
            Connection conn = null;
            try {
                PreparedByNameStatement stmt = null;
                // A fresh connection is taken for every record and closed in finally, whether or
                // not the write succeeded.
                conn = (Connection) isp.getService(database);

                Map<String, String> vars = new HashMap<String, String>();
                vars.put("OPERATE_DATE", operateDate);
                vars.put("OPERATE_MONTH", operateMonth);
                vars.put("ALERT_TYPE", alertType);
                vars.put("ALERT_STYPE", alertStype);
                // The four run values are substituted into the SQL text before it is prepared,
                // while the record's fields are bound as parameters.
                String sql = StrSubstitutor.replace(sqlText, vars);

                stmt = new PreparedByNameStatement(conn,
                        sql);
                stmt.setValueByMap(m);
                stmt.execute();
                // Each record is committed on its own, so a later failure leaves earlier records
                // written.
                conn.commit();
                stmt.close();
                flag = true;
            } catch (Exception e) {
                log.error(ExceptionUtils.getExceptionStack(e));
                flag = false;
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e1) {
                        log.error(ExceptionUtils.getExceptionStack(e1));
                    }
                }
            }

        }
        return flag;

    }

    /**
     * Start fails when database or insertSQL is null or empty, or when no connection comes back
     * for database; the test connection is closed at once.
     */
    public void onStart() throws Exception {
        super.onStart();
        if (database == null || database.equals("")) {
            throw new Exception("database \ufffd\ufffd\ufffd\ubc7b\ufffd\ufffd\ufffd\ufffd");
        } else if (insertSQL == null || insertSQL.equals("")) {
            throw new Exception("insertSQL \ufffd\ufffd\ufffd\ubc7b\ufffd\ufffd\ufffd\ufffd");
        }

        Connection conn = (Connection) isp.getService(database);
        if (conn == null) {
            throw new Exception("\ufffd\u07b7\ufffd\ufffd\ufffd\u0221" + database
                    + "\ufffd\ufffd\u077f\ufffd\ufffd\ufffd\ufffd\ufffd.");
        } else {
            conn.close();
        }
    }


}
