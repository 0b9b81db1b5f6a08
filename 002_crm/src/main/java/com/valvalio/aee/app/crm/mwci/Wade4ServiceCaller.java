/*
 * Base class that sends a request to a remote service and reports the result through the onSuccess
 * and onError hooks instead of throwing. A subclass supplies packageInput. callService builds the
 * request, may switch to a service code carried in the request data, sends it through the router
 * address from GlobalCfg, and then picks one hook from the response head. Error texts are capped
 * in bytes by getDbStrByLength.
 */
package com.valvalio.aee.app.crm.mwci;

import com.valvalio.aee.app.crm.common.BizUtil;
import com.valvalio.aee.app.mwci.AbstractServiceCaller;
import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

public abstract class Wade4ServiceCaller extends AbstractServiceCaller {

    /**
     * Turns the caller's object into the request; an exception thrown here reaches onError with
     * null input and output.
     */
    public abstract IDataInput packageInput(Object ori) throws Exception;
    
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
     * Both hooks are empty here, so subclasses decide what a result means; the original object o
     * is passed through unchanged.
     */
    public void onSuccess(Object ori, IDataInput in, IDataOutput out) {
    }

    public void onError(Object ori, IDataInput in, IDataOutput out,
            Throwable t) {
    }
    
    /**
     * Calls exactly one of onSuccess or onError per call and never throws to the caller, apart
     * from anything the hooks themselves throw.
     */
    public void callService(String svcUri, Object o){

        IDataInput datainput = null;
        IDataOutput dataoutput = null;
        try {
            datainput = packageInput(o);
        } catch (Exception e) {
            onError(o, datainput, dataoutput, e);
            return;
        }
        try {
            //设置服务代码
            if(null != datainput && null != datainput.getData()
                    && null != datainput.getData().getString(BizUtil.NEW_SERVICE_CODE)
                    && 0 < datainput.getData().getString(BizUtil.NEW_SERVICE_CODE).trim().length()){
                // A non-blank BizUtil.NEW_SERVICE_CODE in the request data overrides the svcUri
                // argument. For example, a value of "X" sends the call to service "X".
                svcUri = datainput.getData().getString(BizUtil.NEW_SERVICE_CODE);
            }
            String addr = GlobalCfg.getProperty("service.router.addr");
            log("addr:"+addr);
            log("serviceName:"+svcUri);
            log("datainput:"+datainput.toString());
            dataoutput = ServiceFactory.call(addr, svcUri , datainput, null, false, true);
            log("dataoutput:"+dataoutput.toString());
        } catch (Exception e) {
            e.printStackTrace();
            log("e.getMessage(): "+e.getMessage());
            // The exception message passed to onError is capped at 4000 bytes through
            // getDbStrByLength.
            onError(o, datainput, dataoutput, new Exception(getDbStrByLength(e.getMessage(), 4000)));
            return;
        }
        if ((null==dataoutput)) {
            onError(o, datainput, dataoutput, new Exception("call service no dataouput returned"));
        }else{
            boolean sucessed=isSuccess(dataoutput);
            log(" call service sucessed : " + sucessed);
            if (sucessed) {
                onSuccess(o, datainput, dataoutput);
            }else{
                // The error text comes from getErrorMsg, which reads the response head fields.
                onError(o, datainput, dataoutput,new Exception(getErrorMsg(dataoutput)));
            }
        }

    }
    
    /**
     * X_EXCEPTION takes precedence; X_RESULTINFO is used only when X_EXCEPTION is blank, and
     * either text is capped at 2000 bytes.
     */
    public String getErrorMsg(IDataOutput out){
        if (null==out) {
            return "call service return dataoupt is null";
        }
        IData head=out.getHead();
        if (null==head){
            return "call service return dataoupt's head data is null";
        }
        String errorMsg=head.getString("X_EXCEPTION","");
        if (0<errorMsg.trim().length()) {
            return getDbStrByLength(errorMsg, 2000);
        }
        return getDbStrByLength(out.getHead().getString("X_RESULTINFO", "no error info in x_resultinfo and x_exception"), 2000);
    }
    
    /**
     * Static, so it can be used without an instance. Blank text becomes "unknow error", and text
     * with a "Caused by" marker is cut to start at its last occurrence.
     */
    public static String getDbStrByLength(String str,int length){
        String dbStr = "";
        if(null == str || str.trim().length() == 0){
            dbStr = "unknow error";
        }else if(-1 != str.lastIndexOf("Caused by")){
            dbStr = str.substring(str.lastIndexOf("Caused by"));
        }else{
            dbStr = str;
        }
        byte[] bytes = dbStr.getBytes();
        // Here the last length bytes are kept: with a 5000-byte text and a length of 4000, the
        // loop copies bytes 1000 to 4999.
        if(bytes.length > length){
            byte[] newbytes = new byte[length];
            for(int i=length;i>0;i--){
                newbytes[length-i] = bytes[bytes.length -i];
            }
            dbStr = new String(newbytes);
        }
        return dbStr;
    }
    
    public void log(String message){
        try{
            AEEPlatform.getInstance().getLogger().info(message);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
