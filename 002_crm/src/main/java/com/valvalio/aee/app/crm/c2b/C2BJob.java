/*
 * Moves pending records, in batches, from CRM-side tables into sorted flat files that are
 * published to an office directory, and archives the synchronization log rows those records came
 * from. Each pass of execute works on one batch: selIntoTmp marks sequences of ti_b_synchinfo in
 * ti_b_synchinfo_tmp, and generateSubFile runs one ConfThread per td_b_crmtobilling config row,
 * writing that batch's rows to a per-config .TMP file and backing up and deleting the source rows.
 * Then mergerFiles appends those files to the database's USORT file, backupData moves the batch's
 * log rows to ti_bh_synchinfo, and deltmpdata clears the batch. Whenever isNeedUpLoad finds USORT
 * large or old enough, sortFile and moveFiles turn it into a named .CTBII file, copied to the
 * backup directory and moved to the office directory. initializeJob must run first, because it
 * loads the configs, sizes the thread pool and sets the directory fields the loop uses.
 */
package com.valvalio.aee.app.crm.c2b;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.common.util.DateFormatUtils;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.core.Worker;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.aee.platform.AEERuntimeException;
import com.valvalio.aee.worker.DaemonWorker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CRM到计费数据同步程序
 */
public class C2BJob extends Job {

    /**
     * One task per config row. run writes the current batch's rows, as selected by this row's
     * query, into the row's own .TMP file. If no other row shares its table, it also backs up and
     * deletes those source rows. It counts down the shared latch after catching any exception from
     * that work, so the main thread's await is released.
     */
    class ConfThread implements Runnable {

        ConfTable confTable  = null;
        CountDownLatch countDownLatch = null;
        /**
         * Shared with the job's lastSyncSubCount, so all threads add into one running total that
         * is reset on publication.
         */
        AtomicLong recCount = null;
        
        String syncId   = null;
        String moveMode = "0";
        String sqlDefine = null;
        String backSQL = null;
        String tableName = null;
        String sqlMode = null;
        /**
         * Extra WHERE condition, appended with "and" only in sql mode 2.
         */
        String sqlCond = "";
        
        String threadName = null;
        Connection conn = null;
        public ConfThread(ConfTable ct,CountDownLatch cdl, AtomicLong al) {
            confTable = ct;
            this.syncId = ct.getSync_id();
            this.tableName = ct.getC_table();
            this.sqlDefine = ct.getSql_define();
            this.backSQL = ct.getBack_sql1();
            String backSql2   = ct.getBack_sql2();
            // back_sql2 is appended to back_sql1 directly, with no separator, so the two columns
            // read as one text.
            if (null != backSql2 && 0 < backSql2.trim().length()) {
                this.backSQL += backSql2; 
            }            
            this.sqlMode = ct.getSql_mode();
            this.sqlCond = ct.sql_cond;
            // Used as a log prefix; e.g. database db1, table tf_a and sync id 3 give T_db1_tf_a_3.
            this.threadName = "T_"+database+"_"+ct.getC_table()+"_"+syncId;
            this.countDownLatch = cdl;
            this.recCount = al;
        }
        
        /**
         * 备份日志，并删除CRM表中已同步的数据
         * @return
         * @throws Exception
         */
        private int backAndMoveData() throws Exception {
            Dao dao = new Dao();
            // Deletes only the table rows whose (sync_sequence, sync_day) pair is in the current
            // tmp batch. sync_day holds a day of the month, so the filter keeps today's and
            // yesterday's day numbers: on 1 March that is days 1 and 28 or 29.
            String  delsql = "delete from " 
                 + this.tableName 
                 + " s "
                 + "where (s.sync_sequence,s.sync_day) in "
                 + " (select t.sync_sequence, t.sync_day from ti_b_synchinfo_tmp t where "
                 + " t.sync_day in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd'))))";
            try {
                // The backup SQL and the delete are joined with ';' and sent as one call, with the
                // backup first so the rows are copied before they are removed. A failure is
                // rethrown with both statements in the message.
                return dao.doDatabaseUpdateByRoute(this.backSQL+";"+delsql, null, database);
            } catch (Exception e) {
                throw new Exception("backup and move data error, backsql:" + this.backSQL + ",delsql:" + delsql);
            }                      
        }
        
        /**
         * Mode '1' takes sql_define as the whole query. Mode '2' uses sql_define as the select
         * list of a join to the tmp batch, followed by sql_cond. Any other value, null included,
         * builds the same join without sql_cond.
         */
        private String getselsql(){
            if("1".equalsIgnoreCase(this.sqlMode)){
                return this.sqlDefine;
            }
            
            StringBuilder sql=new StringBuilder();
            if("2".equalsIgnoreCase(this.sqlMode)){
                sql.append("select ")
                    .append(this.sqlDefine);

                sql.append(" from ")
                   .append("ti_b_synchinfo_tmp t,")
                   .append(this.tableName)
                   .append(" b");
                
                // The join to ti_b_synchinfo_tmp limits the read to the current batch; t and b are
                // the aliases that sql_define and sql_cond must use.
                sql.append(" where t.sync_sequence = b.sync_sequence");
                sql.append(" and t.sync_day = b.sync_day");                   
                sql.append(" and t.sync_day in ")
                   .append("(to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd')))")
                   .append( " and " ).append(this.sqlCond);
            }else{
                sql.append("select ")
                .append(this.sqlDefine);

                sql.append(" from ")
                .append("ti_b_synchinfo_tmp t,")
                .append(this.tableName)
                .append(" b");
                
                sql.append(" where t.sync_sequence = b.sync_sequence");
                sql.append(" and t.sync_day = b.sync_day");                   
                sql.append(" and t.sync_day in ")
                .append("(to_number(to_char(sysdate-1,'dd')),to_number(to_char(sysdate,'dd')))");
            }
            return sql.toString();
        }
        
        /**
         * 生成文件程序
         */
        @Override
        public void run() {
            // Status codes in threadMap: i loaded, g submitted, r running, e finished, w finished
            // with an error.
            setThreadStatusInMap(this.confTable, "r");
            
            String errmsg = "";
            File file = null;
            // The name is the database plus the mconf key (table + sync id), so each config row
            // has its own file and no two threads append to the same one.
            String filename = getTmpFileName(this.syncId,this.tableName);
            try {
                    
                    file = new File(tempFilePath+File.separator+filename);
                    // After the first batch the file already exists, emptied by mergerFiles, so it
                    // is created only on first use.
                    if(false == file.exists()){
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            throw new IOException("new [" + tempFilePath+File.separator+filename +"] error");
                        }
                    }

                   /**
                    * 从数据库取到记录，写文件
                    */
                   writefile(file);
                   
           } catch (Exception e) {
                   errmsg = e.getMessage();
                   error(threadName+ "error :" + errmsg);
           }
           /**
            * 递减计数器
            */
          countDownLatch.countDown();
          setThreadStatusInMap(this.confTable, "e");
          log(threadName+" countDown, left threads num = "+countDownLatch.getCount());
          // The rethrown exception ends this task in the pool; the main thread, already counted
          // down, gets it from the task's Future and stops the loop before any delete.
          if(0 < errmsg.trim().length()){
              setThreadStatusInMap(this.confTable, "w");
              error(threadName+" RuntimeException");
              throw new RuntimeException(errmsg);
          }
        }

        /**
         * Runs the built query and appends each returned string to the file, then adds the count
         * to the shared total. Only for a table with a single config row does it back up and
         * delete the source rows here. With several rows for one table, that delete waits for
         * generateSubFile, because deleting early would hide the batch from the table's other
         * threads.
         */
        private boolean writefile(File file) throws Exception {
            boolean fileok = true;
            Dao dao = new Dao();
            BufferedWriter bw = null;
            
            /**
             * 1.拼写sql
             */
            String sql = getselsql();
            
            /**
             * 2.调用doDbQueryForCTB 执行取数据
             * 这里条件判断sql的正确性
             */
            List<String> lines;
            try {
                // If the query fails, nothing of this batch is written for this config, and the
                // SQL text goes into the error.
                lines = dao.doDbQueryForCTB(sql, null, database);
            } catch (Exception e) {
                throw new Exception(threadName+" get data is error sql or db connection, sql is:" + sql);
            }
            /**
             * 3.写文件，异常，关闭文件，抛出异常
             */  
            int isize = lines.size();
            log(threadName+ " get " + isize + " records");
            // With zero rows no writer is opened, but the backup and delete below still run.
            if (isize > 0) {
                recCount.addAndGet(isize);
                try {
                                      
                                // Append mode keeps any lines that mergerFiles has not yet copied
                                // ahead of this batch.
                                bw = new BufferedWriter(new FileWriter(file,true));
                                for (String line : lines) {
                                    // Strings are written back to back; no separator is added
                                    // here.
                                    bw.write(line);
                                }
                                bw.flush();
                                bw.close();
                                // Clearing bw tells the catch block that the stream is already
                                // closed.
                                bw = null;
                } catch (IOException ioe) {
                    if(null != bw){
                        try { bw.close(); } catch (IOException e) { /* the write error below is reported */ }
                    }
                    throw new IOException(threadName+" write file error, " + file.getName());
                }
            }
            // inscount is the number of config rows that share this C_TABLE, set in loadConfs; 1
            // means only this thread reads the table.
            if(1 >= confTable.getInscount()){
                log(threadName+" write ok");
                int c = backAndMoveData();
                log(threadName+" backup "+c+" records");
            }
            return fileok;
        }
    }

    /**
     * Set by prepare; execute works with its own parameter.
     */
    IJobSession ctx = null;
    /**
     * Route name for every data-side Dao call, and the prefix of every directory and work file
     * name; checkConf requires it to be non-blank.
     */
    String database = null;
    /**
     * Route used only to read the config table.
     */
    String confdatabase = "cen1";
    String basePath = "/ngboss/aee/crm2bill";
    /**
     * Bound for rownum in insTmp: rownum < 1000 takes at most 999 sequences per batch.
     */
    int fetchSize = 1000;
    /**
     * Upper limit on pool threads, applied in getInitThreadNum.
     */
    int maxThreadNum = 5;
    /**
     * USORT size in megabytes at which a file is published: 4 means 4 × 1024 × 1024 = 4,194,304
     * bytes.
     */
    int maxFileSize = 4;
    /**
     * Seconds since the last publication after which a non-empty USORT is published whatever its
     * size.
     */
    int timeout = 30;
    /**
     * Days a .CTBII file stays in the backup directory; 7 gives 604,800,000 ms in delOldFile.
     */
    int oldFileLeftDays = 7;

    
    /**
     * Start of the timeout window; set at construction and reset each time isNeedUpLoad returns
     * true.
     */
    Calendar lastPatchTime   = Calendar.getInstance();
    
    /**
     * These three paths are filled by checkAndCreateDirectory and are empty strings until then.
     */
    String officeFilePath = "";
    String tempFilePath = "";
    String bakFilePath = "";
    
    ExecutorService executorService = null;
    
    /**
     * Config rows keyed by C_TABLE + SYNC_ID; a later row with the same key replaces an earlier
     * one.
     */
    HashMap<String, ConfTable> mconf = new HashMap<String, ConfTable>();

    /**
     * SQL 定义
     */
    String delTmp = "delete from ti_b_synchinfo_tmp t "
                  + "where t.sync_day "
                  + "in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd')))";


    
    /**
     * Only config rows with state '1' are loaded, once, at initialization.
     */
    String selConf = "select * from td_b_crmtobilling where state = '1'";

    
    /**
     * Removes the batch's rows from ti_b_synchinfo; backupData runs it after insHSync in the same
     * call, so the rows are copied first.
     */
    String delSync = "delete from ti_b_synchinfo s "
                   + "where (s.sync_sequence,s.sync_day) in "
                   + " (select t.sync_sequence, t.sync_day from ti_b_synchinfo_tmp t where "
                   + "t.sync_day in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd'))))";
    
    //将ti_b_synchinfo中数据移到历史表ti_bh_synchinfo
    String insHSync ="insert into ti_bh_synchinfo(sync_month,sync_sequence,sync_type,trade_id,state," +
                      "sync_time,result_info,update_time,remark,rsrv_str1,rsrv_str2,rsrv_str3,sync_day)" +
                     " select to_char(sysdate,'mm')," +
                     "t.sync_sequence,t.sync_type,t.trade_id,t.state,t.sync_time," +  
                     "t.result_info,sysdate,t.remark,t.rsrv_str1,t.rsrv_str2,:rsrv_str3,t.sync_day from ti_b_synchinfo t " +
                     "where (t.sync_sequence,t.sync_day) in (select tmp.sync_sequence," +
                     "tmp.sync_day from ti_b_synchinfo_tmp tmp where " +
                     "tmp.sync_day in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd'))) )";
    
    //查询tmp表中是否已有数据
    String selTmpCnt = "select count(1) cnt from ti_b_synchinfo_tmp " +
    		"where sync_day in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd'))) and rownum<2";           

    //将数据存入到tmp中
    String insTmp = "";
    
    /**
     * Report fields: the last published file and its time, plus loop counters since the last
     * publication.
     */
    private String lastFileName = "";
    private String lastFileTime = "";
    /**
     * Passes that found a batch since the last publication.
     */
    private long lastLoopCount = 0;
    /**
     * Passes that found no batch.
     */
    private long lastNullLoopCount = 0;
    private long lastSyncCount = 0;
    /**
     * Name of the file being built. It is fixed at the first batch, so backupData stamps every
     * batch of one file with the same name, and it is cleared after publication.
     */
    private String  currFileName = null;
    AtomicLong lastSyncSubCount = new AtomicLong(0);
    /**
     * Status per config keyed by B_TABLE + SYNC_ID; the main thread and worker threads both write
     * it, hence a concurrent map.
     */
    ConcurrentHashMap threadMap = new ConcurrentHashMap();
    
    /**
     * 备份数据
     * 备份ti_b_synchinfo到ti_bh_synchinfo
     * @throws Exception
     */
    private int backupData(String dfilename) throws Exception {
        // Copies the batch's log rows into ti_bh_synchinfo, with sync_month set to the current
        // month and rsrv_str3 set to the target file name, then deletes them from ti_b_synchinfo.
        // The count returned by the Dao call feeds lastSyncCount.
        log("begin backup data");
        Dao dao = new Dao();
        /**
         * rsrv_str3 记录正式文件名
         */
        HashMap<String, String> m = new HashMap<String, String>();
        
        m.put("rsrv_str3", dfilename);
        int ic = 0;
        try {
        	ic = dao.doDatabaseUpdateByRoute(insHSync+";"+delSync, m, database);
		} catch (SQLIntegrityConstraintViolationException e) {
			// If a key of this batch is already in the history table, e.g. when a batch is read
			// again after a failed pass, the insert is retried skipping those rows. The clause
			// joins insHSync's WHERE, whose outer alias is t.
			String insHSyncNotBH = insHSync + " and not exists " +
					"(select 1 from ti_bh_synchinfo bh " +
					"where t.sync_day = bh.sync_day and t.sync_sequence = bh.sync_sequence)";
			ic = dao.doDatabaseUpdateByRoute(insHSyncNotBH+";"+delSync, m, database);
		}
        
        log("end backup data");
        return ic;
    }
    
    /**
     * 校验basepath，并创建正式文件、临时文件、备份文件目录
     * @throws Exception
     */
    private void checkAndCreateDirectory() throws Exception {
        // basePath must already exist as a directory; only the three subdirectories below it are
        // created.
        File fbasepath = new File(basePath);
        if (false == fbasepath.exists() || false == fbasepath.isDirectory()) {
            throw new Exception("basepath" + fbasepath
                    + " is not a valid directory or is a valid file");
        }
        //校验并创建正式文件目录
        officeFilePath = basePath + File.separator + database + "office";
        // Subdirectory names are the database name plus office, temp or tempbak, so several
        // databases can share one basePath. A plain file at such a path is deleted and replaced by
        // a directory.
        File fofficefilepath = new File(officeFilePath);
        if(false == fofficefilepath.exists()){
            fofficefilepath.mkdirs();
        }else if(fofficefilepath.exists() && fofficefilepath.isFile()){
            fofficefilepath.delete();
            fofficefilepath.mkdirs();
        }
        //校验并创建临时文件目录
        tempFilePath = basePath + File.separator + database + "temp";
        File ftempfilepath = new File(tempFilePath);
        if(false == ftempfilepath.exists()){
            ftempfilepath.mkdirs();
        }else if(ftempfilepath.exists() && ftempfilepath.isFile()){
            ftempfilepath.delete();
            ftempfilepath.mkdirs();
        }
        //校验并创建正式文件备份目录
        bakFilePath = basePath + File.separator + database + "tempbak";
        File fbakfilepath = new File(bakFilePath);
        if(false == fbakfilepath.exists()){
            fbakfilepath.mkdirs();
        }else if(fbakfilepath.exists() && fbakfilepath.isFile()){
            fbakfilepath.delete();
            fbakfilepath.mkdirs();
        }
        log("filepath as flower, officefilepath:"+officeFilePath+",tempfilepath:"+tempFilePath+",bakfilepath:"+bakFilePath);
    }
    
    /**
     * 检查配置：库名称不能为空，basepath配置后不能为空值
     * @throws Exception
     */
    private void checkConf() throws Exception {
        // Called before checkAndCreateDirectory, so the three path lines log empty values.
        log("/**************************** params ************************************/");
        log("database        : " +database);
        log("basepath        : " +basePath);
        log("fetchsize       : " +fetchSize);
        log("maxthreadnum    : " +maxThreadNum);
        log("maxfilesize     : " +maxFileSize);
        log("timeout         : " +timeout);
        log("oldfileleftdays : " +oldFileLeftDays);
        log("officefilepath  : " +officeFilePath);
        log("tempfilepath    : " +tempFilePath);
        log("bakfilepath     : " +bakFilePath);
        log("/************************************************************************/");
        if (null == database || 0 == database.trim().length()) {
            throw new Exception("database hostid can not be null");
        }
        // A null basePath passes this check; only a configured but blank value is rejected.
        if(null != basePath && 0 == basePath.trim().length()){
            throw new Exception("basepath confed , but null value");
        }
    }
    
    /**
     * 删除过期文件（备份目录中的文件）
     */
    private void delOldFile() {
        // A missing backup directory is logged and the cleanup is skipped.
        File bakdir = new File(bakFilePath);
        if(false == bakdir.exists() || false == bakdir.isDirectory()){
            error(bakFilePath+" not exists or not a directory");
            return;
        }
        File[] oldfiles = bakdir.listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(final File bakdir, final String filename) {
                // Any file whose name does not end in .CTBII is selected for deletion at once,
                // whatever its age.
                if(false == filename.endsWith(".CTBII")){
                    log("got del file [" + filename + "] , error file name");
                    return true;
                }
                File file = new File(bakdir.getAbsoluteFile() + File.separator + filename);
                long lastModified = file.lastModified();
                // Age comes from the last-modified time: with 7 days, a file is deleted once it is
                // more than 604,800,000 ms old.
                if(System.currentTimeMillis() - lastModified > oldFileLeftDays * 86400 * 1000L){
                    return true;
                }
                return false;
            }
        });
        for(File oldfile : oldfiles){
            oldfile.delete();
            log("del file [" + oldfile.getName() + "]");
        }
    }
    
    /**
     * 删除临时表TI_B_SYNCHINFO_TMP
     * @throws Exception
     */
    private int deltmpdata() throws Exception {
        log("begin delete tmp");
        Dao dao = new Dao();
        // Clears the tmp rows for today's and yesterday's day numbers, which ends the batch so
        // that the next selIntoTmp inserts a new one.
        int cnt = dao.doDatabaseUpdateByRoute(delTmp, null, database);
        log("end delete tmp");
        return cnt;
    }

    /**
     * 记录错误日志
     * @param message
     */
    private void error(String message) {
        // Falls back to printing the stack trace if the platform logger cannot be reached.
        try {
            AEEPlatform.getInstance().getLogger().error(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 执行LINUX 命令
     * @param command
     * @return
     */
    private String executeCommand(File appendTo, String... command) throws IOException {
        // Runs the command directly, without a shell, optionally appending its standard output to
        // a file, and waits for it to finish. exitCode stays -1 when the start or the wait fails,
        // which then counts as a failure.
        List<String> list = Arrays.asList(command);
        int exitCode = -1;
        try {
            ProcessBuilder pb = new ProcessBuilder(list);
            if(null != appendTo){
                // Redirect.appendTo creates the file if needed and writes at its end, which is how
                // cat builds USORT.
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(appendTo));
            }
            Process p = pb.start();
            exitCode = p.waitFor();
        } catch (InterruptedException e) {
            error("executeCommand:" + list + ExceptionUtils.getExceptionStack(e));
        } catch (IOException e) {
            error("executeCommand:" + list + ExceptionUtils.getExceptionStack(e));
        }
        log("exec cmd :" + list + " the result is "+exitCode);
        // A failed command stops the caller before it empties, overwrites or publishes a file.
        if(0 != exitCode){
            throw new IOException("executeCommand:" + list + " the result is " + exitCode);
        }
        // Output is not captured; the returned string is always empty.
        return "";
    }
    
    /**
     * 主流程，循环流程：
     *         将ti_b_synchinfo中数据写入TMP表 --> 子线程按配置取出数据写临时文件, 并备份、删除CRM表中相应数据
     *         --> 合并临时文件 --> 备份ti_b_synchinfo中相应数据到ti_bh_synchinfo --> 删除tmp表中相应数据
     *         --> 文件达到大小或超时后排序并发布正式文件
     *         tmp表中无数据时清理过期备份文件并结束本次执行
     * @param ctx
     * @throws Exception
     */
    public void execute(final IJobSession ctx) throws Exception {
       
        // Each pass handles one batch. The loop ends when the daemon worker is stopped or a pass
        // finds no batch, so one execute call drains the pending rows and then returns.
        while (true) {
            Worker w = ctx.getWorker();
            if (w instanceof DaemonWorker) {
                if (((DaemonWorker) w).getState() == DaemonWorker.STATE_STOP) {
                    break;
                }
            }
            /**
             * 将ti_b_synchinfo中的数据取入tmp表
             */
           int icount = selIntoTmp();
           // Idle pass: clean old backups, publish whatever USORT holds if the timeout has passed,
           // then leave the loop.
           if(0 == icount){
               lastNullLoopCount++;
               delOldFile();
               if(isNeedUpLoad()){
                   if(currFileName == null ){
                       currFileName = getNextOfficeFileName();
                   }
                   // sortFile must run before moveFiles, which publishes the SORT file that
                   // sortFile writes.
                   sortFile();
                   moveFiles(currFileName);
                   
                   //正式文件已经是刚产生时，所有循环信息清0
                   lastNullLoopCount = 0;
                   lastLoopCount = 0;
                   lastSyncCount = 0;
                   lastSyncSubCount.set(0);
                   
                   //缓存最后一次生成的文件名称和时间
                   lastFileName = currFileName;
                   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                   lastFileTime = sdf.format(Calendar.getInstance().getTime());
                   currFileName = null;
               }
               break;
           }
           lastLoopCount++;
           /**
            * 开动N个子线程去读ti_b_synchinfo_tmp
            * 
            */
           generateSubFile();
           // Merging starts only after generateSubFile has waited for every thread of the batch,
           // so USORT receives complete sub files.
           mergerFiles();
           if(currFileName == null ){
               currFileName = getNextOfficeFileName();
           }
           // The name is chosen before backupData so that the history rows record the file their
           // data goes into.
           lastSyncCount+=backupData(currFileName);
           // The tmp rows are removed only after the files, source rows and log rows are handled;
           // an exception earlier leaves the batch in place for the next pass.
           deltmpdata();
           // Publication is checked after each batch, so one file can collect many batches until
           // maxFileSize or the timeout is reached.
           if(isNeedUpLoad()){
               sortFile();
               moveFiles(currFileName);
               
               //正式文件已经是刚产生时，所有循环信息清0               
               lastNullLoopCount = 0;
               lastLoopCount = 0;
               lastSyncCount = 0;
               lastSyncSubCount.set(0);
               
               //缓存最后一次生成的文件名称和时间
               lastFileName = currFileName;
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               lastFileTime = sdf.format(Calendar.getInstance().getTime());
               currFileName = null;
           }
        }

    }

    @Override
    public void finalizeJob() {
        log("i try to stop the executorService");
        if(executorService!=null){
            // shutdown lets queued and running tasks complete but accepts no new ones, and it does
            // not wait for them.
            executorService.shutdown();
        }
    }
    
    /**
    * 生成子线程同时写文件，等待子线程结束 
    * @throws Exception
    */
   private void generateSubFile() throws Exception {
       
       // One count per config row, matching the number of tasks submitted below.
       CountDownLatch latch = new CountDownLatch(mconf.size());
       log("begin to start "+mconf.size()+" threads");
       
       Iterator<String> it = mconf.keySet().iterator();
       ArrayList<String> multictabls = new ArrayList<String>();
       ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
       int i = 0;
       while(it.hasNext()){
           
           ConfTable ct = mconf.get(it.next());
           // Tables with several config rows are collected for the backup and delete that run
           // after all threads finish.
           if(1 < ct.getInscount()){
               multictabls.add(ct.getC_table());
           }
           ConfThread confThread = new ConfThread(ct,latch,lastSyncSubCount);
           log("starting thread " + (++i) + " : "+confThread.threadName);
           setThreadStatusInMap(ct,"g");
           // Tasks beyond the pool size wait in the executor's queue; the latch still waits for
           // all of them.
           futures.add(executorService.submit(confThread));
       }       
       try {
           log("waiting all sub threads");
           // If the wait is interrupted, the Future.get calls below still block until each task
           // ends.
           latch.await();
           log("all sub threads finished");
       } catch (InterruptedException e) {
           error("main thread InterruptedException");
       }
       // A failed thread ends this loop here, before the deletes: the batch is read again next run.
       for(Future<?> future : futures){
           future.get();
       }
       /**
        * 删除多线程中未备份的日志
        */
       Dao dao = new Dao();
       // Runs for each collected entry, after every reader of the batch has finished.
       for(String multictabl : multictabls){
           
           StringBuilder sb = new StringBuilder(250);
           sb.append("delete from ")
             .append(multictabl)
             .append(" s ")
             .append("where (s.sync_sequence,s.sync_day) in ")
             .append("(select t.sync_sequence, t.sync_day from " +
                     "ti_b_synchinfo_tmp t " +
                     "where t.sync_day in (to_number(to_char(sysdate - 1, 'dd')), to_number(to_char(sysdate, 'dd'))))");
           try {
               // Backup SQL is taken from a config row of this table, and runs in the same call
               // just before the delete.
               int c =dao.doDatabaseUpdateByRoute(getBackSqlFromMconf(multictabl)+";"+sb.toString(), null, database);
               log(multictabl+" in main thread backup "+c+" records");
           } catch (Exception e) {
                error(e.getMessage());
                throw e;
           }          
       }
   }
   
   /**
    * Returns back_sql1 plus back_sql2 of the first config row found for the table. HashMap order
    * decides which row when several share the table, and an empty string is returned when none
    * matches.
    */
   private String getBackSqlFromMconf(String mctable){
       
       if(null == mconf || 0 >= mconf.size()){
           return "";
       }
       Iterator<String> it = mconf.keySet().iterator();
       while(it.hasNext()){
           String key = it.next();
           if(mctable.equals(mconf.get(key).getC_table())){
               ConfTable ct = mconf.get(key);
               String backsql = ct.getBack_sql1();
               String backSql2 = ct.getBack_sql2();
               if(null != backSql2 && 0 < backSql2.trim().length()){
                   backsql += backSql2;
               }
               return backsql;  
           }
       }
       return "";
   }

    /**
     * Pool size is the smaller of maxThreadNum and the number of config rows, or 1 when
     * maxThreadNum is 0 or less: 5 with 3 rows gives 3, and 5 with 8 rows gives 5. With no config
     * rows it returns 0, which Executors.newFixedThreadPool rejects, so initialization fails.
     */
    private  int getInitThreadNum(){
        if(maxThreadNum > mconf.size()){
            return mconf.size();
        }else{
            return (maxThreadNum <= 0)?1:maxThreadNum;
        }
    }
    
    /**
     * Builds hostId_yyyyMMddHHmmss_seq.CTBII; the six-digit sequence separates names made within
     * the same second.
     */
    private String getNextOfficeFileName(){
    	String fileName = DateFormatUtils.format(new Date(),"yyyyMMddHHmmss");
    	
        return BizUtil.getHostId(database) +"_" + fileName + "_" + getNextSeq() + ".CTBII";
    }
    
    private String getNextSeq(){
        /**
         * 文件名 hostid + seqfile
         * 内容为上次使用的6位序号，如 275801
         */
        try {
            // The sequence file sits in the temp directory, named from the host id plus seqfile,
            // and holds the last number used.
            String filepath = tempFilePath+File.separator+BizUtil.getHostId(database)+"seqfile";
            File seqfile = new File(filepath);
            if(false == seqfile.exists()){
                log(filepath + " not exists, new file generated, office file seq is 000000");
                seqfile.createNewFile();
                /** 文件刚被创建，内容为空，直接写入初始化值 */
                return initSeqFile(seqfile);
            }
            /** 
             * 文件存在，提取首行内容，并转换成整数值 
             */
            BufferedReader br = new BufferedReader(new FileReader(seqfile));
            String  fline = br.readLine();
            br.close();
            if(null == fline
                || 0 == fline.trim().length()
                || 6 < fline.length()	){
            	/** 文件存在但是内容为空，或首行内容长度大于6，直接重置，从000000开始 */
            	log(filepath + " content is null or first line of file length more than 6, first line : " +fline+ ", office file seq is 000000");
            	return initSeqFile(seqfile);
            }
            int iseq = 0;
            try{
                 // A non-numeric line, e.g. 12a, also resets the counter to 000000.
                 iseq = Integer.parseInt(fline);
                 log("now seq is : " + iseq);
            }catch(Exception e){
                 log("format seq error ,return 000000");
                 return initSeqFile(seqfile);
            }
            
            /**
             * 调整当前seq，写入文件
             */            
            if(iseq >= 999999){
                iseq = 0;
            }else{
                iseq++;
            }
            
            BufferedWriter bw = new BufferedWriter(new FileWriter(seqfile,false));
            bw.write(int2string6(iseq));
            bw.flush();
            bw.close();
            return iseq == 0?"000000":int2string6(iseq);
        } catch (IOException e) {
            // An I/O error returns 000000 without updating the file.
            e.printStackTrace();
            return "000000";
        }
    }
    
    /**
     * 获取上次执行状况报表信息(对应查询维护平台的服务状态详细动态属性)
     * @return
     */
    public Map<String, String> getReportInfo() {
        // Snapshot of the loop counters as strings; publishing a file resets them.
        Map<String, String> reportMap = new HashMap<String, String>();
        reportMap.put("last_file_name", lastFileName);
        reportMap.put("last_file_time", lastFileTime);
        reportMap.put("last_loop_count", String.valueOf(lastLoopCount));
        reportMap.put("last_null_loop_count", String.valueOf(lastNullLoopCount));
        reportMap.put("last_sync_count", String.valueOf(lastSyncCount));
        reportMap.put("last_sync_sub_count", String.valueOf(lastSyncSubCount.get()));
        return reportMap;
    }
    
    public String getTmpFileName(String syncid,String ctable) {
        // e.g. database db1, table tf_x and sync id 7 give db1tf_x7.TMP.
        return database + ctable + syncid+".TMP";
    }

    /**
     * 初始化需要读取的数据，包括表定义，线程池，各项配置参数
     */
    @Override
    public void initializeJob(Map<String, String> m) {
        try {      
            
            // Built from the fetchSize in effect at initialization. rownum is applied outside the
            // subquery ordered by sync_sequence, so the lowest sequences are taken first;
            // sync_type and state are stored as '0'.
            this.insTmp="insert into ti_b_synchinfo_tmp(sync_sequence,sync_day,sync_type,state) " +
            		"select b.sync_sequence,b.sync_day," +
            		"'0','0' from (select s.sync_sequence,s.sync_day from ti_b_synchinfo s " +
            		"where s.sync_day in (to_number(to_char(sysdate-1,'dd')),to_number(to_char(sysdate,'dd'))) order by s.sync_sequence) b where rownum < " + 
            		fetchSize;
            // Order matters: the pool size needs the loaded config. Any exception here stops the
            // job before it runs.
            loadConfs();        //生成表定义
            initServicePool();  //初始化线程池
            checkConf();        //校验参数
            checkAndCreateDirectory(); //创建目录
            loadService();      //注册上告服务       
        } catch (Exception e) {
         throw new AEERuntimeException("initialize job error: " + e.getMessage(), e);
        }        
    }
    
    /**
     * Overwrites the file with 000000 and returns that value.
     */
    public String initSeqFile(File file) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(file,false));
        String initseq = "000000";
        bw.write(initseq);
        bw.flush();
        bw.close();
        
        return initseq;
    }
    
    private void initServicePool(){
        executorService = Executors.newFixedThreadPool(getInitThreadNum());
    }
    
    /**
     * Left-pads with zeros to six characters: 42 gives 000042, and a value of six or more digits
     * is returned unchanged.
     */
    private String int2string6(int iv) {
	    String sbuf = String.valueOf(iv);
	    char[] chars = sbuf.toCharArray();
	    char[] c = { '0', '0', '0', '0', '0', '0'};
	    if (chars.length < 6) {
	      for (int i = 0; i < chars.length; i++) {
	        c[6 - chars.length + i] = chars[i];
	      }
	      return new String(c);
	    } else {
	      return sbuf;
	    }
  	}

    /**
     * 正式文件是否需要发布
     * @return
     */
    boolean isNeedUpLoad(){
    	// Publishes when USORT reaches maxFileSize megabytes, or when it is non-empty and at least
    	// timeout seconds have passed since the last publication; either case restarts the timeout
    	// window. A missing USORT never triggers publication.
    	File usfile = new File(tempFilePath+File.separator+database+".USORT");
        Calendar now = Calendar.getInstance();
        if(usfile.exists()){
            if((maxFileSize * 1024 * 1024) <= usfile.length()){
                log("office file judge ok: maxfilssize:" + maxFileSize + " M ,cur file size :"+usfile.length());
                lastPatchTime = now;
                return true;
            }
            // Example: with timeout 30, 31 s since the last publication and a 10-byte USORT, this
            // returns true.
            long lastspans = (now.getTimeInMillis() - lastPatchTime.getTimeInMillis())/1000;
            long filesize = usfile.length();
            if(lastspans >= timeout && 0 < filesize){
                log("office judge ok: lastspans :"+lastspans+", timeout:"+timeout+", "+usfile.getName()+" size "+filesize);
                lastPatchTime = now;
                return true;
            }
        }
        return false;
    }

    /**
     *  读入配置表td_b_crmtobilling
     * @throws Exception
     */
    private void loadConfs() throws Exception{
        // Works in two passes. The first counts config rows per C_TABLE; the second builds each
        // ConfTable with that count as inscount. For example, two rows for one table with sync ids
        // 1 and 2 both get inscount 2.
        Dao dao = new Dao();
        List<Map<String, String>> lconf = dao.doDatabaseQueryByRoute(selConf, null, confdatabase);
        HashMap<String, String> tableRowCounts = new HashMap<String, String>();
        for(Map<String, String> lm : lconf){
            String ctable = lm.get("C_TABLE");
            if(tableRowCounts.containsKey(ctable)){
                int c = Integer.parseInt(tableRowCounts.get(ctable));
                tableRowCounts.put(ctable, String.valueOf(++c));
            }else{
                tableRowCounts.put(ctable, "1");
            }
        }
        for(Map<String, String> map : lconf){
            
            ConfTable ct = new ConfTable();
            ct.setB_table(map.get("B_TABLE"));
            String ctable = map.get("C_TABLE");
            ct.setC_table(ctable);
            ct.setSync_id(map.get("SYNC_ID"));
            ct.setSql_define(map.get("SQL_DEFINE"));
            ct.setRsrv_str1(map.get("RSRV_STR1"));
            ct.setRsrv_str2(map.get("RSRV_STR2"));
            ct.setRsrv_str3(map.get("RSRV_STR3"));
            ct.setRsrv_str4(map.get("RSRV_STR4"));
            ct.setRsrv_str5(map.get("RSRV_STR5"));
            ct.setRsrv_str6(map.get("RSRV_STR6"));
            ct.setStart_date(map.get("START_DATE"));
            ct.setEnd_date(map.get("END_DATE"));
            ct.setRemark(map.get("REMARK"));
            ct.setState(map.get("STATE"));
            ct.setSql_mode(map.get("SQL_MODE"));
            ct.setBack_table(map.get("BACK_TABLE"));
            ct.setSql_cond(map.get("SQL_COND"));
            ct.setBack_sql1(map.get("BACK_SQL1"));
            ct.setBack_sql2(map.get("BACK_SQL2"));
            String syncId = map.get("SYNC_ID");
            ct.setInscount(Integer.parseInt(tableRowCounts.get(ctable)));
            mconf.put(ctable+syncId, ct);
            setThreadStatusInMap(ct, "i");
            log(">>>> conf "+ctable+syncId+
            		"\nc_table:"+ct.getC_table()+
            		"\nsync_id:"+ct.getSync_id()+
            		"\nsql_mode:"+ct.getSql_mode()+
            		"\nback_sql1:"+ct.getBack_sql1()+
            		"\nback_sql2:"+ct.getBack_sql2()+
            		"\nsql_cond:"+ct.getSql_cond());
        }
        log("load conf :"+mconf.size()+" records");
    }
    
    public void loadService(){
        // Failures to register or start the service are printed and not rethrown, so the job still
        // initializes.
        C2BService service = new C2BService(this);
        try {
            AEEPlatform.getInstance().installService(service);
            service.start();
        } catch (AEERuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }
    
    /**
     * 记录日志
     * @param message
     */
    public void log(String message) {
        try {
            AEEPlatform.getInstance().getLogger().info(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 合并子文件到未排序文件，并清空子文件
     * @throws IOException
     */
    private void mergerFiles() throws IOException {
        // For each config row, appends its .TMP file to USORT with cat, then empties it with
        // truncate. Because executeCommand throws on a non-zero exit, a file is emptied only after
        // its copy has succeeded.
        String usortfile = tempFilePath+File.separator+database+".USORT";
        log("unix merge file begin");
        String filename = null;
        if(null != mconf)
        {
            Iterator<String> it = mconf.keySet().iterator();
            while(it.hasNext()){         
                ConfTable ct = mconf.get(it.next());
                filename = tempFilePath+File.separator+getTmpFileName(ct.getSync_id(), ct.getC_table());
                executeCommand(new File(usortfile), "cat", filename);
                executeCommand(null, "truncate", "-s", "0", filename);
            }
        }
        log("unix merge file end");
    }
    
    /**
     * 复制排序后的文件到备份目录，并移动到正式文件目录
     * @param dfilename
     * @return
     * @throws IOException 
     */
    int moveFiles(String dfilename) throws IOException {
        log("unix move file begin");
        // The copy into the backup directory under the final name comes first; if it fails, the
        // move into the office directory does not run.
        String[] cpcmd = { "cp", tempFilePath + File.separator    //排序后的文件
                                              + database + ".SORT",      //文件名
                                              bakFilePath        //写到备份文件的目录
                                              + File.separator
                                              + dfilename };             //文件名
        executeCommand(null, cpcmd);
        
        String[] mvcmd = { "mv", tempFilePath + File.separator
                                                + database + ".SORT",
                                                officeFilePath+File.separator
                                                + dfilename };
        executeCommand(null, mvcmd);
        log("unix move file end");
        return 0;
    }
    
    /**
     * 初始化仅需加上ctx
     */
    @Override
    public boolean prepare(final IJobSession ctx) throws Exception {
        // Only stores the session; all setup is done in initializeJob.
        this.ctx = ctx;
        return true;
    }
    
    /**
     * 按sync_sequence顺序取ti_b_synchinfo中数据（不足fetchSize条）存入tmp表，tmp表已有数据时直接返回
     * @throws Exception
     */
    int selIntoTmp() throws Exception {
        log("begin get records into tmp");
        Dao dao = new Dao();
        
        // selTmpCnt stops at one row, so CNT is 0 or 1; a 1 means an unfinished batch remains, and
        // no new rows are added.
        List<Map<String, String>> cntRows = dao.doDatabaseQueryByRoute(selTmpCnt, null, database);
        
        if(cntRows != null && cntRows.size() == 1){
            
            Map<String, String> cntRow = cntRows.get(0);
            String vCnt = cntRow.get("CNT");
            if(vCnt !=null){
                int icount = Integer.parseInt(vCnt);
                if(icount > 0){
                    log("there are already over "+icount+" records into tmp");
                    return icount;
                }
            }
        }
        
        // Otherwise takes the next batch and returns the number of rows inserted: 0 when
        // ti_b_synchinfo has nothing for today's or yesterday's day number.
        int cnt = dao.doDatabaseUpdateByRoute(insTmp, null, database);
        log("get " + cnt	+ " records into tmp");
        return cnt;
    }

    /**
     * 排序去重USORT文件，生成SORT文件
     * @throws Exception
     */
    void sortFile() throws Exception {
        log("unix sort file begin");
        // sort -u orders the lines and drops exact duplicates, such as rows written twice when a
        // tmp batch was processed again. A SORT file left by a failed copy or move is sorted in.
        String sortfile = tempFilePath + File.separator + database + ".SORT";
        String[] cmd = { "sort", "-u", "-o", sortfile,
                                     tempFilePath+File.separator
                                     + database + ".USORT",
                                     new File(sortfile).exists() ? sortfile : "/dev/null" };
        executeCommand(null, cmd);

        // 清除掉USORT文件
        String[] trunccmd = { "truncate", "-s", "0", tempFilePath
                                                    + File.separator
                                                    + database + ".USORT" };
        // USORT is emptied only after the sort has succeeded, because a failed sort throws before
        // this point.
        executeCommand(null, trunccmd);
        log("unix sort file end");
    }
    /**
     * Keyed by B_TABLE + SYNC_ID, unlike mconf, which uses C_TABLE + SYNC_ID.
     */
    void setThreadStatusInMap(ConfTable ct,String desc) {
        threadMap.put(ct.getB_table()+ct.getSync_id(), desc);        
    }
    
    public Map<String,String> getSubThreadsInfo(){
        Map<String,String> reportMap = new HashMap<String,String>();
        // The whole status map is reported as one string under threadInfos.
        reportMap.put("threadInfos", threadMap.toString());
        return reportMap;
    }
}
