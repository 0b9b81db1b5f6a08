/*
 * Loads one zipped response file into the system by sending each of its records to a backend
 * service, then archives the file and marks it done. execute reads FILE_NAME, FILE_PATH and
 * FILE_SEQUENCE from the session's packaged map and hands them to doReadFileAndUpdate. The text
 * entry inside the zip is read character by character, and each record is sent to callService.
 * Only when moveZipFile succeeds does the job run fileInDbFinishSQL with the file sequence and the
 * number of records sent.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.common.util.ExceptionUtils;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BatBackPfDataInDbJob extends Job{

    
    /**
     * Archive directory that processed zip files are moved into.
     */
    private String filePathNew="/ngboss/aee/aeeapp/file/pf/bpfb";
    
    private String callService="CS.TradePfSVC.backPf";
    
    /**
     * Marks the file row as done (DEAL_STATE '2') and stores the record count; it needs the
     * DATA_COUNT and FILE_SEQUENCE parameters.
     */
    private String fileInDbFinishSQL="UPDATE TF_AEE_FILEINDB SET DEAL_STATE='2',REMOVE_DATE=SYSDATE,DATA_COUNT=:DATA_COUNT WHERE FILE_SEQUENCE=:FILE_SEQUENCE";
    
    /**
     * Routing key handed to Dao for the final update; it is an empty string here.
     */
    private String databaseCen = "";
    
    @Override
    public void execute(IJobSession ctx) throws Exception {
        log("enter BatBackPfDataInDbJob.excute , job start");
        checkIsNull();
        // The session's packaged object is expected to be a Map; if it is not, the cast fails
        // before any file work starts.
        Map<String,String> datamap = getDataMap((Map)ctx.getPackagedObject());
        String fileName=datamap.get("FILE_NAME");
        String filePath=datamap.get("FILE_PATH");
        String fileSeq=datamap.get("FILE_SEQUENCE");
        doReadFileAndUpdate(fileName,filePath,fileSeq);
    }
    
    public void checkIsNull() throws Exception{
        log("enter BatBackPfDataInDbJob.checkIsNull , filePathNew : "+filePathNew+" , callService : "+callService);
        if(filePathNew == null || filePathNew.trim().length() == 0){
            throw new Exception("filePathNew must conf");
        }
        if(callService == null || callService.trim().length() ==0){
            throw new Exception("callService must conf");
        }
        if(fileInDbFinishSQL == null || fileInDbFinishSQL.trim().length() ==0){
            throw new Exception("fileInDbFinishSQL must conf");
        }
    }
    
    /**
     * Entries with null values are dropped, so a missing key and a null value both read back as
     * null; keys and values become strings via toString.
     */
    protected Map<String,String> getDataMap(Map<Object,Object> reqdata){
        Map<String,String> data = new HashMap<String,String>();
        for(Object k : reqdata.keySet()){
            String key = k.toString();
            Object value = reqdata.get(k);
            if(value != null){
                data.put(key, value.toString());
            }
        }
        return data;
    }
    
    /**
     * 校验文件名:PF_ORDER_SYNC_[0-9]{19}_RSP_[0-9]{5}.zip
     */
    public boolean checkFileName(String fileName){
        boolean fileNameCorrectFlag = false;
        String correctFileName = "PF_ORDER_SYNC_[0-9]{19}_RSP_[0-9]{5}.zip";
        // Pattern.matches needs the whole name to match, for example PF_ORDER_SYNC_ followed by 19
        // digits, then _RSP_, then 5 digits and .zip.
        fileNameCorrectFlag=Pattern.matches(correctFileName, fileName);
        return fileNameCorrectFlag;
    }
    
    public void doReadFileAndUpdate(String fileName,String filePath,String fileSeq) throws Exception{
        String fileFullName = filePath+"/";
        fileFullName += fileName;
        // The entry name is the file name without its last ".zip". A name without ".zip" makes
        // substring throw StringIndexOutOfBoundsException, which is not an IOException and so
        // leaves this method.
        String entryName = fileName.substring(0, fileName.lastIndexOf(".zip"));
        log("enter BatBackPfDataInDbJob.doReadFileAndUpdate , fileFullName : "+fileFullName+" , fileName : "+fileName);
        try(ZipFile file = new ZipFile(fileFullName)){
            ZipEntry entry = file.getEntry(entryName);
            InputStream in = file.getInputStream(entry);
            BufferedReader  bufferReader = new BufferedReader(new InputStreamReader(in));
            StringBuffer tradeResult = new StringBuffer();
            int line = 0;
            int count = 0;
            int ch;
            // Character code 1 ends a record. Other characters build up the current record, and a
            // record is handled only when its closing character 1 is read.
            while ((ch = bufferReader.read()) != -1){
                if(ch == 1){
                    line++;
                    log("the "+line+" response data in response file "+fileName+" is :"+tradeResult.toString());
                    // Record 1 is only logged, not sent; sending starts from the second record.
                    if(line>1){
                        try{
                            IDataInput inputData = new DataInput();
                            inputData=DefaultInputPackager.getIntance().getDefault();
                            IData oneData = new DataMap(tradeResult.toString());
                            inputData.getData().putAll(oneData);
                            // count goes up before the call, so it counts records attempted,
                            // including ones that later fail or throw.
                            count ++;
                            IDataOutput out = ServiceFactory.call(callService, inputData, null);
                            if(!"0".equals(out.getHead().getString("X_RESULTCODE"))){
                                log("one line data failed , line : "+line+" , result : "+out);
                            }
                        }catch(Exception e){
                            // A failing record is logged and skipped, so one bad record does not
                            // stop the rest of the file.
                            log("one line data exception , line : "+line+" , message : "+ExceptionUtils.getExceptionStack(e));
                        }
                    }
                    // The buffer is cleared after every separator, including the skipped first
                    // record, so records never run together.
                    tradeResult.delete(0, tradeResult.length());
                }else{
                    tradeResult=tradeResult.append((char)ch);
                }
            }
            bufferReader.close();
            file.close();
            in.close();
            // The database row is updated only when the move succeeds; if the move fails, the file
            // stays in place and its row is left unchanged.
            boolean moveResult = moveZipFile(fileFullName, entryName, filePathNew, fileName);
            if(moveResult){
                Dao dao = new Dao();
                Map<String,String> params = new HashMap<String,String>();
                params.put("FILE_SEQUENCE", fileSeq);
                params.put("DATA_COUNT", count+"");
                dao.doDatabaseUpdateByRoute(fileInDbFinishSQL, params, databaseCen);
            }
        }catch(IOException e){
            // Read errors are logged and swallowed, so the job ends normally without moving the
            // file or updating the database.
            log("file not found or read Excetion , needn't do it , message is : "+ExceptionUtils.getExceptionStack(e));
        }
    }
    
    /**
     * Returns false when the source does not exist or renameTo fails. entryName is not used.
     */
    public boolean moveZipFile (String fileFullName,String entryName,String filePathNew,String fileName){
        File file = null;
        File targetFile = null;
        boolean moveResult = false;
        file = new File(fileFullName);
        // only move when the file exists
        if(file.exists()) {
            targetFile = new File(filePathNew, fileName);
            // An existing file of the same name in the archive directory is deleted first, so a
            // later copy replaces an earlier one.
            if(targetFile.exists()){
                targetFile.delete();
            }
            moveResult = file.renameTo(targetFile);
        }
        return moveResult;
    }
    
    
    

    @Override
    public void log(String message) {
        try{
            AEEPlatform.getInstance().getLogger().info(message);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
