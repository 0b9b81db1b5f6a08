/*
 * Condition that is ready only when the query returns no rows.
 */
package com.valvalio.aee.app.crm.alert.c;

/**
 * DB不存在数据返回TRUE,否则返回FALSE
 */
public class ExistDataIsFDBCondition extends DBCondition {

	@Override
	public boolean trans(boolean flag) {
		return !flag;
	}

}
