/*
 * Job wrapper around a FileExtractorBacker built from a source directory, an archive directory and
 * a service name. initializeJob creates the extractor and starts its pool, execute checks the
 * three settings and runs one read-and-update pass, and finalizeJob calls finaPoolDo.
 * initializeJob has to run before execute or finalizeJob, because fa stays null until then.
 */
package com.valvalio.aee.app.crm.order;

import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.util.Map;

public class BatBackPfJob extends Job{

    
    private String filePath="/ngboss/aee/aeeapp/file/pf/bpf";
    
    private String filePathNew="/ngboss/aee/aeeapp/file/pf/bpfb";
    
    private String callService="CS.TradePfSVC.backPf";
        
    @Override
    public void initializeJob(Map<String, String> m) {
        super.initializeJob(m);
        // The extractor receives the configured paths once, at initialization; checkIsNull in
        // execute checks the same values only later.
        fa = new FileExtractorBacker(filePath, filePathNew, callService);
        fa.initiaPoolDo();
    }



    FileExtractorBacker fa;
    
    @Override
    public void execute(IJobSession ctx) throws Exception {
        log("enter FileUpdateToDbJob.excute , job start");
        checkIsNull();
        // Each execute runs one pass of the extractor's read-and-update work.
        fa.doReadAndUpdate();
    }
    
    public void checkIsNull() throws Exception{
        log("enter FileUpdateToDbJob.checkIsNull , filePath : "+filePath+" , filePathNew : "+filePathNew+" , callService : "+callService);
        if(filePath == null || filePath.trim().length() == 0){
            throw new Exception("filePath must conf");
        }
        if(filePathNew == null || filePathNew.trim().length() == 0){
            throw new Exception("filePathNew must conf");
        }
        if(callService == null || callService.trim().length() ==0){
            throw new Exception("callService must conf");
        }
    }
    
    @Override
    public void finalizeJob() {
        super.finalizeJob();
        // 关闭线程池
        fa.finaPoolDo();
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
