/*
 * Exposes two platform service methods under the name C2B that report on a C2BJob. info adds the
 * job's report info and tinfo adds its sub-thread info, each on top of a result code of "0" and a
 * success message. Without a job, both still return code "0" but replace the message.
 */
package com.valvalio.aee.app.crm.c2b;

import com.valvalio.aee.platform.annotation.PlatformServiceMethod;
import com.valvalio.aee.platform.service.AbstractPlatformService;

import java.util.HashMap;
import java.util.Map;

public class C2BService extends AbstractPlatformService {
    private C2BJob job = null;

    public C2BService(C2BJob job) {
        this.job = job;
    }

    @PlatformServiceMethod
    public Map<String, String> info() {
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("AEE_RESULT_CODE", "0");
        ret.put("AEE_RESULT_INFO", "C2B.info ok!");
        if (job != null) {
            // putAll runs after the defaults, so job entries can overwrite AEE_RESULT_CODE and
            // AEE_RESULT_INFO.
            ret.putAll(job.getReportInfo());
        } else {
            ret.put("AEE_RESULT_INFO", "JOB \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
        return ret;
    }

    @PlatformServiceMethod
    public Map<String, String> tinfo() {
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("AEE_RESULT_CODE", "0");
        ret.put("AEE_RESULT_INFO", "C2B.threadsInfo ok!");
        if (job != null) {
            ret.putAll(job.getSubThreadsInfo());
        } else {
            ret.put("AEE_RESULT_INFO", "JOB \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
        return ret;
    }

    public String getServiceDescription() {
        return "Crm2Boss Service";
    }

    public String getServiceName() {
        return "C2B";
    }
}
