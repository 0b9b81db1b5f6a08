/*
 * Imports comma-separated call-count records from every non-.txt file under a directory tree into
 * the txy_inter_count table, then writes each file's imported row count to a _count.txt file
 * beside it. execute checks the running flag and passes a root path to inputPath. inputPath
 * recurses through subdirectories and, for each data file, calls inputFile and then, if rows were
 * inserted, countFile. Each inputFile call opens its own crm connection from the
 * DataBaseConnection service provider and closes it at the end.
 */
package com.valvalio.aee.app.crm;

import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class FileInDB extends Job {
		
	/**
	 * Set on the first execute call and not cleared here, so an instance runs the import once and
	 * later calls return at once.
	 */
	boolean running = false;
	
	protected IServiceProvider isp = ServiceProviderManager.getInstance().getServiceProvider("DataBaseConnection");
	public void execute(IJobSession session) throws Exception {
		if (running)
			return;
		running = true;
		
		String path = "F:/codes/j2ee_hain/接口/调用统计/20140716以前";
		
		inputPath(path);		
	}
	
	public void inputPath(String path) throws Exception{
		File fpath = new File(path);
		
		File[] files = fpath.listFiles(); 
		if(files==null){
			throw new Exception("can not list "+path);
		}
		long count = 0;
		for(File file:files){
			if(file.isDirectory()){
				this.inputPath(file.getAbsolutePath());
			}
			else if(false==file.getName().endsWith(".txt")){
				count = this.inputFile(file);
				if(count>0){
					this.countFile(file, count);		
				}
			}
		}		
	}
	
	public long inputFile(File file)throws Exception{
		long count = 0;
		// The load date is the text after the last dot in the full path, which the insert parses
		// with the yyyy-mm-dd pattern.
		String fileday = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")+1);

		Connection conn = (Connection)isp.getService("crm");
		String sql = "insert into txy_inter_count(vol_date,code,vol_cost) values(to_date(?,'yyyy-mm-dd'),?,?)";
		PreparedStatement destInsStmt = conn.prepareStatement(sql);
		BufferedReader bufferReader = new BufferedReader(new FileReader(file));  
	
		String line = null;
		int batchCount = 0;
		while ((line = bufferReader.readLine()) != null) {
			if(line!=null){
				String infos[] = line.split(",");
				// Lines with fewer than two comma-separated fields are skipped, and fields beyond
				// the second are ignored.
				if(infos.length>=2){
					batchCount++;
					destInsStmt.setString(1, fileday);
					destInsStmt.setString(2, infos[0]);
					destInsStmt.setString(3, infos[1]);
					destInsStmt.addBatch();
					System.out.println(file.getName()+" add batch : "+batchCount);
					// Rows are sent every 500: for 1203 valid lines that is two batches of 500,
					// then a final 203 below, returning 1203.
					if(batchCount==500){
						destInsStmt.executeBatch();
						count = count+batchCount;
						System.out.println("------------------------- execute count : "+count);
						destInsStmt.clearBatch();
						batchCount = 0;
					}
				}
			}
		}
		if (batchCount>0){
			destInsStmt.executeBatch();
			count = count+batchCount;
			System.out.println("------------------------- execute count : "+count);
			destInsStmt.clearBatch();
		}

		bufferReader.close();		
		destInsStmt.close();
		conn.close();
		return count;
	}
	
	public void countFile(File file,long count) throws Exception{
		// The count file takes the data file's full name with _count.txt appended, and any old one
		// is deleted and rewritten.
		File countTxtFile = new File(file.getAbsolutePath()+"_count.txt");
		if(countTxtFile!=null&&countTxtFile.exists()){
			countTxtFile.delete();
		}
		countTxtFile.createNewFile();
		
		OutputStream fileOutputStream = new FileOutputStream(countTxtFile);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
		writer.write(String.valueOf(count));
		writer.newLine();
		if (writer != null) {
			writer.flush();
			writer.close();
		}			
	}
}
