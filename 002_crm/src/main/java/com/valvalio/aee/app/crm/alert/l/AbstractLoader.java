/*
 * Base for loaders: subclasses supply insert, while update reports success without writing and
 * onStart and onEnd do nothing.
 */
package com.valvalio.aee.app.crm.alert.l;

import com.valvalio.aee.etl.job.IBusinessObject;

public abstract class AbstractLoader implements ILoader {

    public abstract boolean insert(IBusinessObject b);

    public boolean update(IBusinessObject b) {
        return true;
    }

    public void onEnd() throws Exception {
    }

    public void onStart() throws Exception {
    }
}
