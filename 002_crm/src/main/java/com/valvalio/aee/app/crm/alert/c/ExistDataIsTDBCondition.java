/*
 * Condition that is ready exactly when the query returns at least one row.
 */
package com.valvalio.aee.app.crm.alert.c;

/**
 * DB存在数据返回TRUE,否则返回FALSE
 */
public class ExistDataIsTDBCondition extends DBCondition {

	@Override
	public boolean trans(boolean flag) {
		return flag;
	}

	
}
