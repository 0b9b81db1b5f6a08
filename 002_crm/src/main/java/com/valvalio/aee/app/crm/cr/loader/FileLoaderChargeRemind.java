/*
 * Produces charge-remind result files in batch. createThreads tags database rows with a new
 * sequence-based file name for each configured slice and hands each tagged slice to a pooled
 * FileOperate task. That task writes the rows' FEE_FLAG values to a temp file, keeps a copy, moves
 * the file into the monthly or real-name drop directory and marks the rows finished. All SQL texts
 * come from the rspSQLs map, keyed by name and slice index. initiaPoolDo must build the pool
 * before createThreads submits work, and finaPoolDo or shutdown ends it.
 */
package com.valvalio.aee.app.crm.cr.loader;

import com.valvalio.aee.platform.AEEPlatform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 基于Batch模式的文件发送处理专用Loader
 * 支持成员处使用
 */
public class FileLoaderChargeRemind
{
    /**
     * Keyed SQL and settings: THREADNUM, INSERTDELETESQL, UPDATEFINISHSQL, and per-slice
     * UPDATESQLn and SELECTSQLn, where n runs from 1 to THREADNUM.
     */
    private Map<String, String> rspSQLs;                //交易及费用标志SQL
    
    /**
     * 默认通行数据库
     */
    private String database = "";
    //序列数据库
    private String sequenceDatabase;
    
    /**
     * 文件名前缀
     */
    private String fileNameCommon = "";
    
    /**
     * 获取文件名序列SQL
     */
    private String sequenceSQL = "";
    
    /**
     * 临时文件存放路径
     */
    private String tempFilePath = "";
    
    /**
     * 月返报文件放置路径
     */
    private String givenFilePathM = "";
    
    /**
     * 接触实名返报文件放置路径
     */
    private String givenFilePathJ = "";
    
    /**
     * 备份文件保留天数
     */
    int oldFileLeftDays = 60;
    
    /**
     * constructor :
     * @param givenFilePathJ 
     * @param givenFilePathM 
     * @param tempFilePath 
     * 
     */
    public FileLoaderChargeRemind(Map<String, String> rspSQLs, String database,
            String sequenceDatabase, String fileNameCommon,
            String sequenceSQL, String tempFilePath,
            String givenFilePathM, String givenFilePathJ)
    {
        super();
        
        this.rspSQLs = rspSQLs;
        this.database = database;
        this.sequenceDatabase = sequenceDatabase;
        this.fileNameCommon = fileNameCommon;
        this.sequenceSQL = sequenceSQL;
        this.tempFilePath = tempFilePath;
        this.givenFilePathM = givenFilePathM;
        this.givenFilePathJ = givenFilePathJ;
    }
    
    /**
     * function  : 将结果文件按发送方拆分，为每个规定的发送方启动一个线程
     * 
     */
    @SuppressWarnings("unchecked")
    public boolean createThreads() throws Exception
    {
        log("enter FileLoaderChargeRemind.createThreads ");
        // Purges stale files from tempFilePath before this run writes its own temp and copy files
        // there.
        delOldFile();
        // THREADNUM sets how many numbered UPDATESQL/SELECTSQL pairs are processed, not the pool
        // size; a missing or non-numeric value makes parseInt throw, and then no slice is
        // processed.
        int threadNum = Integer.parseInt(rspSQLs.get("THREADNUM")); // 配置文中的线程数
        String updatefinishSQL = rspSQLs.get("UPDATEFINISHSQL"); // 配置文中更新完成标志SQL
        com.valvalio.aee.app.crm.common.Dao dao = new com.valvalio.aee.app.crm.common.Dao();
        String insertdeleteSQL = rspSQLs.get("INSERTDELETESQL");
        // Runs once, with no parameters, before the per-slice loop.
        dao.doDatabaseUpdateByRoute(insertdeleteSQL, null, database); // 写入删除用数据
        for (int i = 1; i <= threadNum; i++)
        {
            String updateSQL = rspSQLs.get("UPDATESQL" + i); // 配置文中更新CFR文件标识SQL
            Map<String, String> params = new HashMap<String, String>();
            
            log("sequenceSQL:" + sequenceSQL + " , sequenceDatabase : " + sequenceDatabase);
            // Each slice draws its own sequence value, so every file name in a run is distinct;
            // the query must return at least one row with a CR_SEQ column.
            List<Map<String, String>> rsrv_str10s = dao.doDatabaseQueryByRoute(sequenceSQL, params, sequenceDatabase);
            String RSRV_STR10 = rsrv_str10s.get(0).get("CR_SEQ");
            // For example, fileNameCommon "CFR01" and CR_SEQ "0007" give "CFR010007"; delOldFile
            // keeps a temp-dir file only if its name starts with CFR.
            String fileName = fileNameCommon + RSRV_STR10;
            
            params.clear();
            params.put("RSRV_STR10", fileName);
            log("updateSQL:" + updateSQL + " , database : " + database + " , fileName : " + fileName);
            // Tags this slice's rows with the file name; SELECTSQLn and UPDATEFINISHSQL later find
            // the rows by the same RSRV_STR10 value.
            int updateFlag = dao.doDatabaseUpdateByRoute(updateSQL, params, database);
            // A slice that tagged no rows gets no task and no file, even though its sequence value
            // has been used.
            if (updateFlag > 0)
            {
                String selectSQL = rspSQLs.get("SELECTSQL" + i); // 配置文中数据提取SQL
                // 为fileOperate线程池生成线程
                if (i < 6)
                {
                    // Needs tpe built by initiaPoolDo; the true returned afterwards only means
                    // tasks were submitted, not that files were written.
                    tpe.execute(new FileOperate(givenFilePathM, fileName, selectSQL, updatefinishSQL));
                }
                else
                {
                    tpe.execute(new FileOperate(givenFilePathJ, fileName, selectSQL, updatefinishSQL));
                }
                
            }
        }
        return true;
    }
    
    /**
     * function  : 将信息以错误方式写入日志
     * @param message
     * 
     */
    private void error(String message)
    {
        // Exceptions from the platform logger are printed and swallowed, so a logging failure
        // never stops file processing.
        try
        {
            AEEPlatform.getInstance().getLogger().error(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * function  : 删除过期文件
     * 
     */
    private void delOldFile()
    {
        File bakdir = new File(tempFilePath);
        // A missing temp directory is only logged, and createThreads goes on.
        if (false == bakdir.exists() || false == bakdir.isDirectory())
        {
            error(tempFilePath + " not exists or not a directory");
        }
        else
        {
            File[] oldfiles = bakdir.listFiles(new FilenameFilter()
            {
                
                // Returns true for files to delete: any name not starting with CFR, whatever its
                // age, or a CFR file last modified more than oldFileLeftDays ago.
                public boolean accept(File bakdir, String filename)
                {
                    // 非CFR开头的文件，或最后修改时间距当前时间超过保留天数的文件，视为过期文件
                    if (false == filename.startsWith("CFR"))
                    {
                        log("got del file [" + filename + "] , error file name");
                        return true;
                    }
                    File file = new File(bakdir.getAbsoluteFile() + File.separator + filename);
                    long lastModified = file.lastModified();
                    // The 1000L makes the product long: 60 days is 5,184,000 seconds, and times
                    // 1000 that is 5,184,000,000 ms, past the int maximum.
                    if (System.currentTimeMillis() - lastModified > FileLoaderChargeRemind.this.oldFileLeftDays * 24 * 60 * 60
                            * 1000L)
                    {
                        return true;
                    }
                    return false;
                }
            });
            for (File oldfile : oldfiles)
            {
                oldfile.delete();
                log("del file [" + oldfile.getName() + "]");
            }
        }
    }
    
    /**
     * 自定义内部类FileOperate：调用doRspTradeAndFeeFlag向具体文件填充交易是否成功及费用标志
     * 
     */
    class FileOperate implements Runnable
    {
        private String givenFilePath = null;
        
        private String fileName = null;
        
        private String selectSQL = null;
        
        private String updatefinishSQL = null;
        
        /**
         * Captures one slice's target directory, file name and SQL, so the pooled task does not
         * depend on the loop in createThreads.
         */
        public FileOperate(String givenFilePath, String fileName, String selectSQL, String updatefinishSQL)
        {
            this.givenFilePath = givenFilePath;
            this.fileName = fileName;
            this.selectSQL = selectSQL;
            this.updatefinishSQL = updatefinishSQL;
        }
        
        public void run()
        {
            log("enter FileOperate.run , fileOperate thread start ! fileName : " + fileName);
            // Runs on a pool thread; doRspTradeAndFeeFlag swallows its own exceptions, so the pool
            // never sees a task fail.
            doRspTradeAndFeeFlag(givenFilePath, fileName, selectSQL, updatefinishSQL);
        }
    }
    
    /**
     * function  : 将交易是否成功及费用标志写入具体文件
     * @param givenFilePath
     * @param fileName
     * @param selectSQL 
     * @param updatefinishSQL 
     * 
     */
    @SuppressWarnings("unchecked")
    public void doRspTradeAndFeeFlag(String givenFilePath, String fileName, String selectSQL, String updatefinishSQL)
    {
        try
        {
            // Each call creates its own Dao instance.
            com.valvalio.aee.app.crm.common.Dao dao = new com.valvalio.aee.app.crm.common.Dao();
            Map<String, String> params = new HashMap<String, String>();
            params.clear();
            params.put("RSRV_STR10", fileName);
            
            System.out.println("selectSQL : " + selectSQL + " , database : " + database + " , fileName : " + fileName);
            // Selects the rows tagged with this file name; a null or empty result writes no file
            // and leaves the rows unfinished.
            List<Map<String, String>> selectResults = dao.doDatabaseQueryByRoute(selectSQL, params, database);
            if (null != selectResults && selectResults.size() > 0)
            {
                // 新建临时文件
                File rspTempFile = new File(tempFilePath, fileName + "_temp");
                // A leftover temp file of the same name is replaced.
                if ((rspTempFile != null) && (rspTempFile.exists()))
                {
                    rspTempFile.delete();
                }
                rspTempFile.createNewFile();
                OutputStream fileOutputStream = new FileOutputStream(rspTempFile);
                // The writer uses the platform default charset; each row contributes its FEE_FLAG
                // value and a line separator.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                // 写入临时文件
                for (int i = 0; i < selectResults.size(); i++)
                {
                    // 写入一行
                    writer.write(selectResults.get(i).get("FEE_FLAG"));
                    writer.newLine();
                }
                if (writer != null)
                {
                    writer.flush();
                    writer.close();
                }
                // The temp file is duplicated line by line into tempFilePath/fileName, which stays
                // behind as a local copy after the temp file is moved away.
                if (rspTempFile.exists())
                {
                    // 新建文件
                    File rspCopyFile = new File(tempFilePath, fileName);
                    if ((rspCopyFile != null) && (rspCopyFile.exists()))
                    {
                        rspCopyFile.delete();
                    }
                    rspCopyFile.createNewFile();
                    // 读写临时文件
                    BufferedReader bufferReader = new BufferedReader(new FileReader(rspTempFile));
                    BufferedWriter bufferWiter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                            rspCopyFile)));
                    String tempString = null;
                    while ((tempString = bufferReader.readLine()) != null)
                    {
                        bufferWiter.write(tempString);
                        bufferWiter.newLine();
                    }
                    // 释放资源
                    if (bufferReader != null)
                    {
                        bufferReader.close();
                    }
                    if (bufferWiter != null)
                    {
                        bufferWiter.flush();
                        bufferWiter.close();
                    }
                    // 正式给定路径下文件
                    final File rspFile = new File(givenFilePath, fileName);
                    
                    // The temp file itself is moved into the drop directory; when renameTo returns
                    // false, the rows stay unmarked and only a log line records it.
                    boolean renameResult = rspTempFile.renameTo(rspFile);
                    if (renameResult)
                    {
                        params.clear();
                        params.put("RSRV_STR10", fileName);
                        // Only a successful move marks the rows finished, through UPDATEFINISHSQL
                        // with the same RSRV_STR10 key.
                        dao.doDatabaseUpdateByRoute(updatefinishSQL, params, database);
                        log(">>>>>>>>>>>>>>>>>>>>>rename file success , fileName is : " + fileName);
                    }
                    else
                    {
                        log(">>>>>>>>>>>>>>>>>>>>>rename file error , fileName is : " + fileName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any I/O or database failure is printed and swallowed; the rows stay tagged but not
            // finished.
            e.printStackTrace();
        }
    }
    
    /****************************** * 线程池处理 ***********************************************/
    
    private ThreadPoolExecutor tpe = null;
    
    /**
     * 定义： 队列大小
     */
    private int queueSize = 20;
    
    /**
     * 定义： 核心线程池大小
     */
    private int corePoolSize = 10;
    
    /**
     * 定义： 最大线程池大小
     */
    private int maxPoolSize = 20;
    
    /**
     * 定义：是否使用无缓冲的同步队列
     */
    private boolean blockQueue = false;
    
    /**
     * 定义：线程池名
     */
    protected String name = null;
    
    // 定义：是否启用线程池处理消息队列
    private boolean isConcurrent = true;
    
    /**
     * function : 构造线程池
     * 
     * @param pks
     */
    @SuppressWarnings("boxing")
    private synchronized void buildPool(String pks)
    {
        BlockingQueue<Runnable> q = null;
        
        // blockQueue selects a direct hand-off queue with no capacity; otherwise up to queueSize
        // tasks wait for a free thread.
        if (blockQueue)
        {// 无队列
            q = new SynchronousQueue<Runnable>();
        }
        else
        {
            q = new ArrayBlockingQueue<Runnable>(queueSize);
        }
        
        // queueSize is also passed as the keep-alive time, so threads above corePoolSize end after
        // that many idle seconds.
        tpe = new ThreadPoolExecutor(corePoolSize, // core size
                maxPoolSize, // max size
                queueSize, // idle timeout
                TimeUnit.SECONDS, q, // queue没有容纳的外部请求处理
                new RejectedExecutionHandler()
                {
                    // Instead of dropping work when no thread or queue slot is free, the
                    // submitting thread blocks in put until the task is accepted, so createThreads
                    // waits rather than losing a slice.
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                    {
                        try
                        {
                            executor.getQueue().put(r);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }) {
            // 活动处理后
            protected void afterExecute(Runnable r, Throwable t)
            {
                super.afterExecute(r, t);
            }
            
            // 扩展处理活动前
            protected void beforeExecute(Thread t, Runnable r)
            {
                super.beforeExecute(t, r);
            }
        };
        
        // Threads are placed in a group called name and numbered from _T0 in creation order.
        tpe.setThreadFactory(new ThreadFactory()
        {
            private ThreadGroup tg = new ThreadGroup(name);
            
            private int starts = 0;
            
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(tg, r);
                t.setName(name + "_T" + Integer.toString(starts++));
                return t;
            }
        });
        
        // Starts all corePoolSize threads now rather than on first submission.
        tpe.prestartAllCoreThreads();
    }
    
    /**
     * 重新设置线程池的大小
     * 
     * @param cnt
     */
    @SuppressWarnings("boxing")
    public void setThreadCount(int cnt)
    {
        // Zero or negative counts fall back to 10.
        if (cnt <= 0)
            cnt = 10;
        this.corePoolSize = cnt;
        if (tpe != null)
        {
            int currcnt = tpe.getPoolSize();
            // The order keeps core at or below maximum at every step: shrinking lowers core first,
            // growing raises maximum first. Both end at cnt, which fixes the pool size.
            if (currcnt >= cnt)
            { // 当前线程池中的数 大于设置的个数
                tpe.setCorePoolSize(cnt);
                tpe.setMaximumPoolSize(cnt);
            }
            else
            {
                tpe.setMaximumPoolSize(cnt);
                tpe.setCorePoolSize(cnt);
                tpe.prestartAllCoreThreads();// 预先启动所有核心线程
            }
            
        }
    }
    
    public void shutdown()
    {
        // Assumes the pool has been built; unlike finaPoolDo, it leaves tpe set.
        this.tpe.shutdown();
    }
    
    /**
     * function : 初始化线程池环境
     * 
     */
    public void initiaPoolDo()
    {
        // Double-checked under the instance lock, so concurrent callers build at most one pool;
        // when isConcurrent is false, no pool is built.
        if (isConcurrent && tpe == null)
        {
            synchronized (this)
            {
                if (tpe == null)
                {
                    buildPool("AAA");
                }
            }
        }
    }
    
    /**
     * function : 释放线程池环境
     * 
     */
    public void finaPoolDo()
    {
        if (tpe != null)
        {
            tpe.shutdown();
        }
        // Clearing tpe lets a later initiaPoolDo build a new pool, while shutdown still lets
        // submitted tasks finish.
        tpe = null;
    }
    
    /**
     * function  : 将信息以info级别写入日志
     * @param message
     * 
     */
    public void log(String message)
    {
        try
        {
            AEEPlatform.getInstance().getLogger().info(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
