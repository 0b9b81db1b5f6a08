/*
 * Polls one directory for response zip files, runs each new one on a thread pool, sends its
 * records to a configured service and then moves the file to a second directory. doReadAndUpdate
 * takes names from getFilesUnderPath, which marks them in handingFiles, and submits a FileOperate
 * for each. That task runs doReadFileAndUpdate, which reads the zip entry, calls the service per
 * record and then moveZipFile. initiaPoolDo must run before doReadAndUpdate, since tpe is null
 * until buildPool creates it.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.service.client.ServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileExtractorBacker {

	private String filePath;
	private String filePathNew;
	private String callService;
	/**
	 * Holds the names of files already submitted. A name is removed only after its file is read
	 * and moved, or when its task could not be queued, so a file whose read or move fails is not
	 * taken up again by this instance.
	 */
	private Map<String, String> handingFiles = new ConcurrentHashMap<String, String>();
	public FileExtractorBacker(String _filePath,String _filePathNew,String _callService) {
		log("enter FileExtractorBacker.FileExtractorBacker construct ");
		this.filePath=_filePath;
		this.filePathNew=_filePathNew;
		this.callService=_callService;
	}
	
	public boolean doReadAndUpdate() throws Exception{
		log("enter FileExtractorBacker.doReadAndUpdate ");
		List<String> fileNames = new ArrayList<String>();
		fileNames=getFilesUnderPath();
		if(fileNames != null && fileNames.size() > 0){
			for(int i = 0;i < fileNames.size(); i++){
				// When the queue is full the rejection handler makes this call block until space
				// frees, so a scan can stall here.
				tpe.execute(new FileOperate(fileNames.get(i)));
			}
		}
		return true;
	}

	
	public List<String> getFilesUnderPath() {
		List<String> fileNames = new ArrayList<String>();
		log("enter FileExtractorBacker.getFilesUnderPath  , filePath is : "+filePath);
		File pathFile = new File(filePath);
		if(pathFile.exists() && pathFile.isDirectory()){
			File[] files = pathFile.listFiles();
			if(files != null && files.length > 0){
				for(int i = 0;i < files.length ; i++){
					// Only indexes 0 to maxPoolSize are examined, 21 entries with the default, in
					// listFiles order; names already being handled still use up an index.
					if(i <= maxPoolSize){
					    if(handingFiles.get(files[i].getName()) == null && checkFileName(files[i].getName())){
						  handingFiles.put(files[i].getName(), files[i].getName());
						  fileNames.add(files[i].getName());
						  log("file under path " + filePath + " is : " + files[i].getName() + " has enter file list ");
					    }
					}
				}
			}
		}
		return fileNames;
	}
	
	public boolean checkFileName(String fileName){
		boolean fileNameCorrectFlag = false;
		// Pattern.matches needs the whole name to match: PF_ORDER_SYNC_, 19 digits, _RSP_, 5
		// digits, then the zip suffix.
		String correctFileName=  "PF_ORDER_SYNC_[0-9]{19}_RSP_[0-9]{5}.zip";
		fileNameCorrectFlag = Pattern.matches(correctFileName, fileName);
		return fileNameCorrectFlag;
	}
	/**
	 * 提取后台反馈的结果文件并更新至数据库
	 */
	class FileOperate implements Runnable{
		private String fileName =null;
		public FileOperate(String fileName){
			this.fileName=fileName;
		}
		@Override
		public void run() {
			log("enter FileOperate.run , fileOperate thread start !");
			doReadFileAndUpdate(fileName);
		}
	};
	/**
	 * 读取后台反馈文件并更新数据库
	 * @param fileName
	 */
	public void doReadFileAndUpdate(String fileName){
		String fileFullName = filePath + "/";
		fileFullName += fileName;
		// The entry read is named like the file without ".zip", e.g. X.zip is read from entry X.
		String entryName = fileName.substring(0,fileName.lastIndexOf(".zip"));
		log("enter FileExtractorBacker.doReadFileAndUpdate , fileFullName : "+fileFullName+" , fileName : "+fileName);
		 try (ZipFile file = new ZipFile(fileFullName)) {
	            ZipEntry entry = file.getEntry(entryName);
	            InputStream in = file.getInputStream(entry);
	            // InputStreamReader without a charset decodes with the platform default.
	            BufferedReader bufferReader = new BufferedReader(
	                    new InputStreamReader(in));
	            int ch;
			    StringBuffer tradeResult = new StringBuffer();
			    int line = 0;
	            while ((ch = bufferReader.read()) != -1) {
	                // Character code 1 ends a record. The first record is only logged, never sent.
	                // Text after the last separator is never sent, since only a separator triggers
	                // a call.
	                if (ch == 1) {
	                	line++;
	    			    log("the " + line + " response data in response file " + fileName + " is :" + tradeResult.toString());
    			        if(line > 1 ){
    			        	try{
		    			        IDataInput  inputData = new DataInput();
		    			        inputData = DefaultInputPackager.getIntance().getDefault();
		    			        IData oneData = new DataMap(tradeResult.toString());
		    			        // The record's keys are merged over the default input, so they
		    			        // override defaults of the same name.
		    			        inputData.getData().putAll(oneData);
		    			        IDataOutput out = ServiceFactory.call(callService, inputData, null);
		    			        // A non-zero X_RESULTCODE or an exception for one record is only
		    			        // logged; the rest of the file still goes through.
		    			        if(!"0".equals(out.getHead().getString("X_RESULTCODE"))){
		    			        	log("one line data failed , line : " + line + " , result : " + out);
		    			        }
    			        	}catch(Exception e){
    			        		log("one line data exception , line : " + line + " , message : " + ExceptionUtils.getExceptionStack(e));
    			        	}
    			        }
	    			    tradeResult.delete(0, tradeResult.length());
	                } else {
	                	tradeResult.append((char) ch);
	                }
	            }
	            // The zip is closed before the move so the file is no longer held open when
	            // renamed.
	            bufferReader.close();
	            file.close();
	            in.close();
	            if(moveZipFile(fileFullName, entryName, filePathNew, fileName)){
	            	handingFiles.remove(fileName);
	            }else{
	            	log("move file " + fileName + " to " + filePathNew + " failed , it stays in " + filePath);
	            }
	        } catch (IOException e) {
	    	    log("file not found or read Excetion , needn't do it , message is : "+ExceptionUtils.getExceptionStack(e));
	        }
	}
	
	public boolean moveZipFile(String fileFullName,String entryName,String filePathNew,String fileName){
		File file = null;
		File targetFile = null;
		file = new File(fileFullName);
		targetFile = new File(filePathNew, fileName);
		// An existing target is deleted first, since File.renameTo may fail when the target
		// exists.
		if(targetFile.exists()){
			targetFile.delete();
		}
		return file.renameTo(targetFile);
	}
	
	private ThreadPoolExecutor tpe = null;
	private int queueSize=20;
	private int corePoolSize=10;
	private int maxPoolSize=20;
	private boolean blockQueue = false;
	protected String name=null;
	private boolean isConcurrent=true;
	/**
	 * With blockQueue false up to queueSize tasks wait in an ArrayBlockingQueue; queueSize is also
	 * passed as keep-alive, 20 seconds for threads above core.
	 */
	private synchronized void  buildPool(String pks){
		BlockingQueue<Runnable> q=null;
		if(blockQueue){
			q=new SynchronousQueue<Runnable>();
		}else{
			q=new ArrayBlockingQueue<Runnable>(this.queueSize);
		}
		
		// 建工作线程池
		this.tpe=new ThreadPoolExecutor(this.corePoolSize
					, this.maxPoolSize
					,this.queueSize
					,TimeUnit.SECONDS
					,q
					, new RejectedExecutionHandler(){
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							try {
								// put blocks the submitter until there is room instead of dropping
								// the task; on interrupt the task is dropped and its name unmarked
								// so a later scan can resubmit it.
								executor.getQueue().put(r);
							} catch (InterruptedException e) {
								handingFiles.remove(((FileOperate) r).fileName);
								e.printStackTrace();
							}
						}						
					}
						
					){
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
			}
			protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
			}
		};

		// Set before prestartAllCoreThreads so even the core threads get names like name_T0,
		// name_T1 from one counter.
		this.tpe.setThreadFactory(new ThreadFactory(){
			private ThreadGroup tg=new ThreadGroup(name);
			private int starts=0;
		    public Thread newThread(Runnable r){
		    	Thread t=new Thread(tg,r);
		    	t.setName(name+"_T"+Integer.toString(starts++));
		    	return t;
		    }
		});
		
		this.tpe.prestartAllCoreThreads();
	}	

	/**
	 * Non-positive counts fall back to 10; the field is updated even without a pool so a later
	 * buildPool uses it.
	 */
	public void setThreadCount(int cnt){
		if(cnt<=0){
			cnt=10;
		}
		this.corePoolSize=cnt;
		if(this.tpe!=null){
			int currcnt=this.tpe.getPoolSize();
			// The setter order keeps core from exceeding maximum between the two calls. Example:
			// from core 10, max 20 with 10 threads, setThreadCount(30) raises max to 30, then core
			// to 30, and prestarts 20 more threads.
			if(currcnt>=cnt){
				this.tpe.setCorePoolSize(cnt);
				this.tpe.setMaximumPoolSize(cnt);
			}else{
				this.tpe.setMaximumPoolSize(cnt);
				this.tpe.setCorePoolSize(cnt);
				this.tpe.prestartAllCoreThreads();
			}
		}
	}

	public void shutdown(){
		this.tpe.shutdown();
	}

	/**
	 * The double check under the lock lets concurrent callers build only one pool.
	 */
	public void initiaPoolDo(){
		if(isConcurrent){
			if(this.tpe==null){
				synchronized(this){
					if(this.tpe==null){
						this.buildPool("AAA");
					}
				}
			}
		}
	}
	
	public void finaPoolDo(){
		// shutdown lets queued tasks finish but accepts no new ones; clearing tpe lets
		// initiaPoolDo build a fresh pool, and until then doReadAndUpdate fails.
		if(this.tpe!=null){
			this.tpe.shutdown();
		}
		this.tpe=null;
	}
	
	public void log(String message){
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
