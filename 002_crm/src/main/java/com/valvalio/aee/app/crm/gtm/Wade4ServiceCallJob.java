/*
 * Runs one remote service call as a scheduled job and turns every kind of failure into a thrown
 * Exception. execute checks that svcName is set, then calls callService with no extra data.
 * callService builds the request through packageInput, sends it to the router address read from
 * GlobalCfg, and checks the response head with isSuccess. Error texts pass through
 * getDbStrByLength, which caps them by byte length.
 */
package com.valvalio.aee.app.crm.gtm;

import com.valvalio.aee.app.crm.common.DefaultInputPackager;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

public class Wade4ServiceCallJob extends Job {

    /**
     * Name of the remote service to call; execute refuses to run when it is null or empty.
     */
    public String svcName;
    public String database;
    
    public void execute(IJobSession ctx) throws Exception {
        if(svcName == null || "".equals(svcName)){
            throw new Exception("svcName is null!");
        }
      
        // Passing null means the request carries only the fields that DefaultInputPackager
        // supplies by default.
        callService(null);
        
    }
    
    public IDataInput packageInput(IData data) throws Exception {
        IDataInput input = DefaultInputPackager.getIntance().getDefault();
        // Caller fields are merged over the defaults, so a key present in both takes the caller's
        // value; null or empty data leaves the defaults as they are.
        if(data != null && !data.isEmpty()){
            input.getData().putAll(data);
        }
        return input;
    }
    
    public void callService(IData data) throws Exception{
        IDataInput datainput = null;
        IDataOutput dataoutput = null;
        String error = null;
        
        try{
            datainput = packageInput(data);
        }catch (Exception e) {
            // The original exception is replaced by this fixed text, so its message and stack are
            // not carried on.
            error = "call service "+svcName+" error, get IDataInput is error!";
            throw new Exception(error);
        }
        
        try {
            String addr = GlobalCfg.getProperty("service.router.addr");
            log("addr:"+addr);
            log("serviceName:"+svcName);
            log("datainput:"+datainput.toString());
            dataoutput = ServiceFactory.call(addr, svcName , datainput, null, false, true);
            log("dataoutput:"+dataoutput.toString());
        } catch (Exception e) {
            // The exception text is capped at 4000 bytes, keeping only the part from the last
            // "Caused by" onward when that marker is present.
            error = "call service "+svcName+" error, the error msg is :"+getDbStrByLength(e.getMessage(), 4000);
            throw new Exception(error);
        }
        if ((null==dataoutput)) {
            error = "call service "+svcName+" no dataouput returned";
            throw new Exception(error);
        }
        boolean sucessed=isSuccess(dataoutput);
        log(" call service sucessed : " + sucessed);
        if (!sucessed) {
            // When the head has no X_RESULTINFO, the text thrown is "unknow error".
            error = getDbStrByLength(dataoutput.getHead().getString("X_RESULTINFO", "unknow error"), 4000);
            throw new Exception(error);
        }
    }
    
    public void log(String message){
        try{
            AEEPlatform.getInstance().getLogger().info(message);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Success means the response head exists and its X_RESULTCODE is exactly "0"; a missing code
     * reads as "" and counts as failure.
     */
    public boolean isSuccess( IDataOutput dataoutput){
        IData dHead=dataoutput.getHead();
        if (null==dHead) return false;
        String resultcode=dHead.getString("X_RESULTCODE","");
        if (null!=resultcode&&true == "0".equals(resultcode)) {
            return true;           
        }else{
            return false;
        }
    }

    /**
     * Blank input becomes "unknow error". Otherwise the text is cut to start at its last "Caused
     * by" when one is present.
     */
    public String getDbStrByLength(String str,int length){
        String dbStr = "";
        if(null == str || str.trim().length() == 0){
            dbStr = "unknow error";
        }else if(-1 != str.lastIndexOf("Caused by")){
            dbStr = str.substring(str.lastIndexOf("Caused by"));
        }else{
            dbStr = str;
        }
        byte[] bytes = dbStr.getBytes();
        // Here the first length bytes are kept: with a 5000-byte text and a length of 4000, bytes
        // 0 to 3999 remain. The count is in bytes of the platform default charset, not characters.
        if(bytes.length > length){
            byte[] newbytes = new byte[length];
            for(int i=length;i>0;i--){
                newbytes[length-i] = bytes[length -i];
            }
            dbStr = new String(newbytes);
        }
        return dbStr;
    }

}
