/*
 * Supplies empty onStart and onEnd hooks, so a subclass need only implement trans on two business
 * objects.
 */
package com.valvalio.aee.app.crm.alert.t;

import com.valvalio.aee.etl.job.IBusinessObject;

public abstract class AbstractTransformer implements ITransformer {
    public void onStart() throws Exception {

    }

    public void onEnd() throws Exception {

    }

    public abstract  IBusinessObject trans(IBusinessObject bo,IBusinessObject oribo);
}
