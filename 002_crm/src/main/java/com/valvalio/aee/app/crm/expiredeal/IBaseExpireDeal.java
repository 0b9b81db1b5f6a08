package com.valvalio.aee.app.crm.expiredeal;

import java.util.Map;

/**
 * 到期处理接口
 * 
 */
public interface IBaseExpireDeal
{
    //处理结果在返回Map中的键
    public final static String EXPIRE_DEAL_RESULT = "EXPIRE_DEAL_RESULT";
    
    /**
     * 调用该方法执行动作
     */
    public Map<String, String> execute(Map<String, String> inparam) throws Exception;
}
