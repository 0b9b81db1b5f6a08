/*
 * Merges one map record into another and gives back the second argument in every case.
 */
package com.valvalio.aee.app.crm.alert.t;

import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

public class SimpleMergeTransformer extends AbstractTransformer {
    @Override
    public IBusinessObject trans(IBusinessObject bo, IBusinessObject oribo) {
        if(bo==null)return oribo;//如果为空，返回oribo
        // If either argument is not a MapRecord, oribo is returned untouched.
        if(!(oribo instanceof MapRecord)||!(bo instanceof MapRecord))return oribo;
        MapRecord org_mr=(MapRecord)oribo;
        MapRecord result_mr=(MapRecord)bo;
        // Entries from bo are put into oribo, the object returned, so no new record is made.
        org_mr.putAll(result_mr);
        return oribo;
    }
}
