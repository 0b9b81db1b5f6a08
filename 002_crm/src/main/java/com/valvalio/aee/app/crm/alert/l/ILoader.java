/*
 * Contract every loader meets: insert or update one business object and report success, plus start
 * and end hooks.
 */
package com.valvalio.aee.app.crm.alert.l;

import com.valvalio.aee.etl.job.IBusinessObject;

public abstract interface ILoader {

    public abstract boolean insert(IBusinessObject b);

    public abstract boolean update(IBusinessObject b);

    public abstract void onStart() throws Exception;

    public abstract void onEnd() throws Exception;
}
