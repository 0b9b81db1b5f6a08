/*
 * Builds batch export files of pending orders and reports each order's outcome back to several
 * databases. createThreads claims one batch per iteration under a new file ID and hands each
 * claimed batch to a thread pool, which initiaPoolDo must have built first. Each worker selects
 * the batch rows, calls a remote service per row, writes the returned text into a temporary zip,
 * and records success or failure for each row. When at least one row was written, addNumToZipFile
 * rewrites the zip with a date-and-count header. The result is then moved to the output directory,
 * and trade tables on each listed route are updated.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.app.crm.common.RouteUtil;
import com.valvalio.aee.app.crm.common.TradeLogUtil;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.JobSession;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileLoaderGenter  {
    /**
     * Paths and SQL statements are fixed at construction and only read afterwards by all workers;
     * most statements run on the route held in database, the trade updates on per-order routes.
     */
    private String fileTempPath = "" ;
    private String filePath = "";
    private String fileName = "";
    private String sequenceSQL = "";
    private String callService = "";
    private String updateSQL = "";
    private String fileFinishSQL = "";

    private String database = "";
    private String selectSQL = "";
    private String preprocessSQL = "";
    private String errorSQL = "";
	private String finishSQL = "";

	private String updateTradeFSQL = "";
    private String updateTradePSQL = "";
    private String errorTradeSQL = "";

    /**
     * This is how many file IDs one createThreads call tries to claim, not the pool size, which
     * setThreadCount sets; it is parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    private String threadCount = "10";

    public FileLoaderGenter(String fileTempPath,
	String filePath, String fileName, String sequenceSQL, String callService, 
	String updateSQL, String fileFinishSQL, String database, String selectSQL, 
	String preprocessSQL, String errorSQL, String finishSQL, String threadCount,
	String updateTradeFSQL, String updateTradePSQL, String errorTradeSQL ) {
        this.fileTempPath = fileTempPath;
        this.filePath = filePath;
        this.fileName = fileName;
        this.sequenceSQL = sequenceSQL;
        this.callService = callService;
        this.updateSQL = updateSQL;
        this.fileFinishSQL = fileFinishSQL;
        this.database = database;
        this.selectSQL = selectSQL;
        this.preprocessSQL = preprocessSQL;
        this.errorSQL = errorSQL;
		this.finishSQL = finishSQL;
		this.threadCount = threadCount;
		this.updateTradeFSQL = updateTradeFSQL;
		this.updateTradePSQL = updateTradePSQL;
		this.errorTradeSQL = errorTradeSQL;
    }
    /**
     * Runs one claim round per threadCount, each with its own Dao; tpe must already be built by
     * initiaPoolDo. Returns true whenever no exception escapes, whether or not any batch was
     * claimed.
     */
    public boolean createThreads() throws Exception {
        
		log("enter FileLoaderGenter.createThreads ");
		int threadCountNum = Integer.parseInt(threadCount);
		for( int i = 0 ; i < threadCountNum ; i++) {
			Dao dao = new Dao() ;
			Map<String, String> params = new HashMap<String, String>() ;
			// 获取序列  
			List<Map<String, String>> sequences = dao.doDatabaseQueryByRoute(sequenceSQL, params, database);
			// Only the PF_FILE_ID column of the first sequence row is read; an empty result throws
			// IndexOutOfBoundsException out of createThreads.
			String trueSeq = sequences.get(0).get("PF_FILE_ID");
			String seqFive = trueSeq;
			// Left-pads shorter sequences with zeros to five characters, e.g. 42 becomes 00042;
			// values of five or more characters are kept unchanged.
			if ( trueSeq!=null && !"".equals(trueSeq) && trueSeq.length() < 5 ) {
				StringBuffer addStr = new StringBuffer();
				for( int k = 0 ; k < (5 - trueSeq.length()) ; k++) {
					addStr.append("0");
				}
				seqFive = addStr+seqFive;
			}
			
			String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//时分秒
			// The file ID is fileName, then the 14-digit timestamp, then the padded sequence; the
			// same dateStr is later written into the zip header.
			String fileNameNew = fileName + dateStr;
			fileNameNew = fileNameNew + seqFive;
		
			// 预处理表
			params.clear();
			params.put("FILE_ID",fileNameNew);
			// preprocessSQL tags pending rows with this FILE_ID; a worker is only submitted when
			// at least one row was tagged, so its select by FILE_ID has rows to find.
			int updateNums = dao.doDatabaseUpdateByRoute(preprocessSQL, params, database);
			if( updateNums > 0) {
				// May block here when the queue is full, because the rejection handler waits to
				// put the task into the queue.
				tpe.execute(new FileOperate(fileNameNew,dateStr));
			}					
		}
		
		
		return true;
	}

	/**
	 * Carries one file ID and its timestamp into a pool thread; the work itself is done by
	 * doGrenterFileCreate on the outer instance.
	 */
	class FileOperate implements Runnable {
		private String fileNameNew = null;
		private String dateStr = null ;
		public FileOperate(String fileNameNew, String dateStr) {
			this.fileNameNew = fileNameNew;
			this.dateStr = dateStr;
		}
		@Override
		public void run() {
			log("enter FileOperate.run , fileOperate thread start ! updateSQL : "+preprocessSQL );
			
			// 查询数据  // 反馈状态数据
			doGrenterFileCreate(fileNameNew,dateStr);
		}
	}

	    /**
	     * Every Exception below is caught and logged, so none leaves a worker; row updates already
	     * made stay in place. count holds only rows actually written into the zip.
	     */
	    public void doGrenterFileCreate(String fileNameNew,String dateStr) {
    	File createFile = null ;
		int count = 0 ;
		try {
			Dao dao = new Dao() ;
			Map<String, String> params = new HashMap<String, String>() ;
			// Collects one entry per processed row as orderId;acceptMonth;dbsrcnames;result;route,
			// with result 0 and route 0 on success or 3 and the row's direct route on failure, for
			// trade updates done only after delivery.
			List<String> orderids_routes = new ArrayList<String>();

			params.clear();
			params.put("FILE_ID",fileNameNew);
			List<Map<String, String>> needDealDatas = dao.doDatabaseQueryByRoute(selectSQL, params, database);
			
			// With no selected rows nothing is written and no temp file is created.
			if (needDealDatas!=null && needDealDatas.size()>0) {
				// 生成zip临时文件
				createFile = new File(fileTempPath,fileNameNew + "_temp" +".zip");
				if(createFile!=null && createFile.exists()) {
					createFile.delete() ;
				}
				createFile.createNewFile() ;
				
				boolean loadResult = true ;
				
				String resMsg = "SUCCESS";
				FileOutputStream fileOutputStream = new FileOutputStream(createFile);
				ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream); 
				// The single entry inside the zip is named by the bare file ID, which
				// addNumToZipFile looks up by the same name.
				ZipEntry entry = new ZipEntry(fileNameNew);  
				zipOutputStream.putNextEntry(entry);  
				// Rows are encoded as GB2312; the writer replaces characters that charset cannot
				// encode.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOutputStream,"GB2312"));
				
				for (int k=0 ; k<needDealDatas.size();k++){
					Map<String, String> record=needDealDatas.get(k);
					// Both flags are shared across iterations, so each row resets them to success
					// first.
					loadResult = true ;
					resMsg = "SUCCESS";
					try {
						StringBuffer recordBuf = new StringBuffer() ;

						String idataStr = doByData(null, record);
						// A null or empty service reply counts as a failure; continue still runs
						// the finally block, so the row goes through the failure branch there.
						if(idataStr == null || "".equals(idataStr)) {
							loadResult = false ;
							continue ;
						}
						recordBuf.append(idataStr);
						
						// Each record ends with a one-character separator built from byte value 1
						// in the platform charset.
						byte[] endByte = {(byte) 1};
						String endStr = new String(endByte);
						recordBuf.append(endStr);
						writer.write(recordBuf.toString() ) ;
						count ++ ;
						
					} catch (Exception e) {
						loadResult = false ;
						resMsg = ExceptionUtils.getExceptionStack(e);
						log(ExceptionUtils.getExceptionStack(e));
					} finally {
						// Runs for every row; its own failures are logged and skipped so the
						// remaining rows still get processed.
						try {
							params.clear() ;
							params.put("FILE_ID", fileNameNew) ;
							params.put("ORDER_ID", record.get("ORDER_ID")) ;
							params.put("CANCEL_TAG", record.get("CANCEL_TAG")) ;
							String dateStrDeal = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//时分秒
							params.put("DEAL_TIME", dateStrDeal) ;
							// DEAL_DESC is cut to the first 2000 bytes in the platform charset,
							// e.g. a 2600-byte stack trace keeps bytes 0 to 1999.
							int iBLimit = 2000;
							byte[] bytes = resMsg.getBytes();
							if(bytes.length > iBLimit){
								byte[] newbytes = new byte[iBLimit];
								for(int i=0; i<iBLimit; ++i){
									newbytes[i] = bytes[i];
								}
								resMsg = new String(newbytes);
							}
							params.put("DEAL_DESC", resMsg) ;
							int updateRes = dao.doDatabaseUpdateByRoute(updateSQL, params, database);
							log("updateSQL result updateRes : " + updateRes);
							log("FileLoaderGenter.loadObject result : " + loadResult);
							if(loadResult) {

								// 处理完成 以ORDER_ID为条件更新
								params.clear() ;
								params.put("ORDER_ID", record.get("ORDER_ID")) ;
								params.put("CANCEL_TAG", record.get("CANCEL_TAG")) ;

								// finishSQL marks the order done; the entry's result 0 later
								// selects the success trade updates.
								dao.doDatabaseUpdateByRoute(finishSQL, params, database);
								orderids_routes.add(record.get("ORDER_ID") + ";" +record.get("ACCEPT_MONTH") + ";"+BizUtil.getString(record, "TRADE_DBSRCNAMES") + ";" + "0" +";"+"0" );
								
							} else {

								// 失败
								params.clear() ;
								params.put("ORDER_ID", record.get("ORDER_ID")) ;
								params.put("CANCEL_TAG", record.get("CANCEL_TAG")) ;
								// errorSQL marks the order failed, and an error row goes through
								// TradeLogUtil on the row's direct route, which is also kept as
								// the entry's fifth field.
								dao.doDatabaseUpdateByRoute(errorSQL, params, database);

								String route = RouteUtil.getDirectDBConValForCrm(record.get("ROUTE_ID")) ;
								params.clear() ;
								params.put("ORDER_ID", record.get("ORDER_ID")) ;
								params.put("ACCEPT_MONTH", record.get("ACCEPT_MONTH")) ;
								params.put("RESULT_INFO", resMsg) ;
								TradeLogUtil.insErrorLog(params, route) ;

								orderids_routes.add(record.get("ORDER_ID") + ";" +record.get("ACCEPT_MONTH") + ";"+BizUtil.getString(record, "TRADE_DBSRCNAMES") + ";" + "3" +";"+route );

							}
						} catch (Exception e) {
							log("one data error is no important , error message : " + ExceptionUtils.getExceptionStack(e));
						}
					}
				}
				// Closing the writer finishes the zip entry and closes the temp file, which must
				// happen before addNumToZipFile reopens it.
				if(writer != null) {
					writer.flush();
					writer.close();
				}

				// With no rows written the temp zip stays and nothing is delivered; the per-row
				// status updates above are already done.
				if(count > 0) {
					addNumToZipFile(fileNameNew,count,dateStr) ;
					// 重命名文件
					File tempFile = new File(fileTempPath,fileNameNew + ".zip");
					File givenFile = new File(filePath,fileNameNew + ".zip");
					boolean givenFileFlag = tempFile.renameTo(givenFile) ;
					if(givenFileFlag) {
						// 更新文件调度表
						params.clear() ;
						params.put("FILE_ID", fileNameNew) ;
						// fileFinishSQL marks the whole file delivered before the per-order trade
						// updates run.
						dao.doDatabaseUpdateByRoute(fileFinishSQL, params, database);

						for(int i = 0; i < orderids_routes.size(); i++){

							String orderEntry = orderids_routes.get(i);
							if(orderEntry != null && !"".equals(orderEntry)){
								String[] orderResults = orderEntry.split(";");
								// An entry whose fields contain an extra ';' splits into more than
								// five parts and is skipped.
								if(orderResults != null && !"".equals(orderResults) && orderResults.length == 5){
									String orderId = orderResults[0];
									String acceptMonth = orderResults[1];
									String routesStr = orderResults[2];
									String result = orderResults[3];
									String orderRoute = orderResults[4];

									log("---------------------------------orderId : " + orderId + " , routesStr : "+routesStr + " , result : " + result+  " , orderRoute : " + orderRoute );

									if(routesStr != null && !"".equals(routesStr) && result != null && !"".equals(result)){
										// TRADE_DBSRCNAMES is a comma-separated list of route
										// codes; each non-empty code triggers one round of
										// updates.
										String[] routes = routesStr.split(",");

										if( routes != null && routes.length > 0){
											for(int k = 0; k < routes.length; k++){
												String routeCode = routes[k];
												if(routeCode != null && !"".equals(routeCode)){

						
													String route = RouteUtil.getDirectDBConValForCrm(routeCode) ;

													
													// A failed row runs errorTradeSQL on its stored
													// direct route, once per listed code; a successful
													// row runs updateTradeFSQL then updateTradePSQL on
													// the route resolved from each code.
													if("3".equals(result)) {
														params.clear() ;
														params.put("ORDER_ID", orderId) ;
														params.put("ACCEPT_MONTH", acceptMonth) ;
														dao.doDatabaseUpdateByRoute(errorTradeSQL, params, orderRoute);
														
													} else {
														// 更新 trade 表
														params.clear() ;
														params.put("ORDER_ID", orderId) ;
														params.put("ACCEPT_MONTH", acceptMonth) ;
														dao.doDatabaseUpdateByRoute(updateTradeFSQL, params, route);
														
														// 更新 trade 表
														params.clear() ;
														params.put("ORDER_ID", orderId) ;
														params.put("ACCEPT_MONTH", acceptMonth) ;
														
														dao.doDatabaseUpdateByRoute(updateTradePSQL, params, route);
														
													}
													
												}
											}								
										}

									}
								} 
							}
						}
						
						// Only the _temp.zip is deleted here; the final zip was already moved to
						// filePath.
						if(createFile.exists()){
							boolean deleted = createFile.delete() ;
							if(deleted){
								log("FileLoaderGenter.addNumToZipFile delete temp file success");
							} else {
								log("FileLoaderGenter.addNumToZipFile delete temp file failed");
							}
						}

					}
				}
			}	
		} catch (Exception e) {
			log("FileLoaderGenter.doGrenterFileCreate error , error message : " + ExceptionUtils.getExceptionStack(e));
		}
	}

	/**
	 * Sends the row's order fields to callService and returns the reply's first row as text;
	 * exceptions propagate to doGrenterFileCreate, which records the row as failed.
	 */
	public String doByData(JobSession ctx, Map<String, String> rec) throws Exception {

		String idataStr = "" ;

		String sTrade_Dbsrcnames = rec.get("TRADE_DBSRCNAMES");
		String sOrderId = rec.get("ORDER_ID");
		String sAcceptMonth = rec.get("ACCEPT_MONTH");
		String sCancelTag = rec.get("CANCEL_TAG");
		String sRoute = rec.get("ROUTE_ID");
		
		log("enter FileLoaderGenter.doByData , sTrade_Dbsrcnames : " + sTrade_Dbsrcnames + " , sRoute : " + sRoute + " , sOrderId : " + sOrderId + " , sAcceptMonth : " + sAcceptMonth
			+ " , sCancelTag : " + sCancelTag);

		IDataInput inputData = new DataInput();
		// The DataInput created above is replaced by the packager's default input, so only that
		// default, plus the fields below, is sent.
		inputData = DefaultInputPackager.getIntance().getDefault();

		inputData.getData().put("ROUTE_EPARCHY_CODE", sRoute);

		inputData.getData().put("ORDER_ID", sOrderId);
		inputData.getData().put("ACCEPT_MONTH", sAcceptMonth) ;
		inputData.getData().put("CANCEL_TAG", sCancelTag) ;
		inputData.getData().put("TRADE_DBSRCNAMES", sTrade_Dbsrcnames) ;

		IDataOutput iDataOutput = ServiceFactory.call(callService, inputData, null);
		idataStr = iDataOutput.getData().getData(0).toString();
		log("call service return message:" + idataStr);

		return idataStr;
	}
	

		/**
		 * Reads the single entry of fileEndName_temp.zip and writes fileEndName.zip in the same
		 * temp directory, whose entry starts with dateStr, an underscore, count and the byte-1
		 * separator, followed by the original content unchanged; e.g. 37 written rows give
		 * dateStr_37 plus the separator. Any failure is logged and rethrown wrapped, which stops
		 * delivery in doGrenterFileCreate.
		 */
		public void addNumToZipFile(String fileEndName,int count,String dateStr) throws Exception {
		log("enter FileLoaderGenter.addNumToZipFile ");
			ZipFile file  = null ;
		InputStream in = null ;
		InputStreamReader reader = null ;
		OutputStreamWriter outWriter = null ;
		try {
			String wholeFile = fileTempPath + "/" ;
			wholeFile = wholeFile + fileEndName ;
			wholeFile = wholeFile + "_temp.zip";
			file = new ZipFile(wholeFile);  
			ZipEntry entry = file.getEntry(fileEndName);  
			in = file.getInputStream(entry);  
			// Reading and writing both use GB2312, the charset the temp file was written in, so
			// the content carries over.
			reader = new InputStreamReader(in,"GB2312");
			char[] tempchars = new char[5120];  
			int charread = 0;  
			File createFilePath = new File(fileTempPath);  
			File tempFile =null ;
			
			tempFile =new File(createFilePath,fileEndName + ".zip") ;
			
			FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream); 
			ZipEntry countedEntry = new ZipEntry(fileEndName);  
			zipOutputStream.putNextEntry(countedEntry);  

			outWriter = new OutputStreamWriter(zipOutputStream,"GB2312");  
			String title = dateStr + "_" ;
			title = title + count ;
			byte[] endByte = {(byte) 1};
			String endStr = new String(endByte);
			title = title + endStr ;
			outWriter.write(title);
			// Copies in chunks of up to 5120 characters; single-character writes are buffered by
			// the OutputStreamWriter.
			while ((charread = reader.read(tempchars)) != -1) {  
				for ( int i = 0; (i < charread); i++)  
					outWriter.write(tempchars[i]);  
			}  
		 } catch (IOException e) {
			log(ExceptionUtils.getExceptionStack(e));
			throw new Exception(e);
		} catch (Exception e) {
			log(ExceptionUtils.getExceptionStack(e));
			throw new Exception(e);
		} finally {
			
			if(reader != null) {
				reader.close() ;
			}
			if(in != null) {
				in.close() ;
			}
			if(file != null) {
				file.close() ;
			}
			if(outWriter != null) {
				outWriter.flush();
				outWriter.close() ;
				
			}
				
		}	  
	}

	/**
	 * Null until initiaPoolDo builds it and again after finaPoolDo; createThreads needs it
	 * non-null.
	 */
	private ThreadPoolExecutor tpe = null;
    /**
     * Bounds the non-blocking queue; it is also passed to the executor as the keep-alive time in
     * seconds for threads above the core size.
     */
    private int queueSize = 20;
    private int corePoolSize = 10;
    private int maxPoolSize = 20;
    /**
     * When true, tasks are handed straight to threads through a SynchronousQueue instead of a
     * queue bounded by queueSize.
     */
    private boolean blockQueue=false;
    protected String name=null;
    
    private boolean isConcurrent=true;

    private synchronized void buildPool(String pks) {
        BlockingQueue<Runnable> q=null;
        if(blockQueue){
            q = new SynchronousQueue<Runnable>();
        }else{
            q = new ArrayBlockingQueue<Runnable>(
                queueSize);
        }

        tpe = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
            queueSize, TimeUnit.SECONDS, q, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r,
                ThreadPoolExecutor executor) {
                    // Instead of rejecting, the submitting thread waits for queue space, or with a
                    // SynchronousQueue for a worker to take the task; if interrupted, the task is
                    // dropped after the trace is printed.
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
            }

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }
        };

        tpe.setThreadFactory(new ThreadFactory() {
            // Threads are grouped under name and numbered in creation order as name_T0, name_T1
            // and so on.
            private ThreadGroup tg = new ThreadGroup(name);
            private int starts = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(this.tg, r);
                t.setName(name + "_T" + Integer.toString(starts++));
                return t;
            }
        });

        // Core threads start at once instead of on first submit.
        tpe.prestartAllCoreThreads();
    }

    /**
     * Values of zero or below fall back to 10. Without a pool only the field changes and applies
     * at the next build; with one, core and maximum both become cnt.
     */
    public void setThreadCount(int cnt) {
        if(cnt <= 0){
            cnt = 10;
        }
        corePoolSize = cnt;
        if (tpe != null) {
            int currcnt = tpe.getPoolSize();
            // ThreadPoolExecutor can refuse a core size above the maximum, so shrinking lowers
            // core first and growing raises the maximum first.
            if (currcnt >= cnt) {
                tpe.setCorePoolSize(cnt);
                tpe.setMaximumPoolSize(cnt);
            } else {
                tpe.setMaximumPoolSize(cnt);
                tpe.setCorePoolSize(cnt);
                tpe.prestartAllCoreThreads();
            }
        }
    }
    public void shutdown(){
        tpe.shutdown();
    }
    
    
    /**
     * Builds the pool once, re-checking under the instance lock so concurrent callers create only
     * one; when isConcurrent is false nothing is built and tpe stays null.
     */
    public void initiaPoolDo(){
        if (isConcurrent){
            if (tpe != null)
                return;
            synchronized (this) {
                if (tpe == null){
                    buildPool("AAA");
                }
            }
        }
    }
    /**
     * Already-submitted tasks still run after shutdown; a later initiaPoolDo builds a fresh pool.
     */
    public void finaPoolDo() {
        if(tpe!=null)
            tpe.shutdown();
        tpe=null;
    }

    /**
     * Logging failures are printed and swallowed so they never interrupt a worker.
     */
    public void log(String msg){
        try{
            AEEPlatform.getInstance().getLogger().info(msg);
        }catch(Exception err){
            err.printStackTrace();
        }

    }
}
