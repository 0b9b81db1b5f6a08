/*
 * Declares onStart and onEnd hooks and trans, which takes two business objects and returns one.
 */
package com.valvalio.aee.app.crm.alert.t;

import com.valvalio.aee.etl.job.IBusinessObject;

public interface ITransformer {
    public void onStart() throws Exception;

    public void onEnd() throws Exception;

    public IBusinessObject trans(IBusinessObject bo,IBusinessObject oribo);
}
