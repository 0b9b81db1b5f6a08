/*
 * Supplies the SQL that claims new first-call file rows: up to 29 rows with DEAL_STATE '0' are
 * selected, and each is set to '1' with a timestamp in RSRV_STR1.
 */
package com.valvalio.aee.app.crm.fc.generator;

import com.valvalio.aee.app.crm.common.BaseGenerator;

/**
 * 入库数据生成器
 */
public class FirstCallDataInDbGenerator extends BaseGenerator{
	
	public FirstCallDataInDbGenerator(){
		selectSQL = "SELECT * FROM TF_AEE_FILEINDB WHERE DEAL_STATE = '0' and biz_type='firstcall' and rownum<30";
		// The DEAL_STATE = '0' condition lets the claim succeed only once per FILE_SEQUENCE.
		updateSQL = "UPDATE TF_AEE_FILEINDB SET DEAL_STATE = '1', RSRV_STR1 = to_char(sysdate,'yyyymmddhh24miss') WHERE FILE_SEQUENCE=:FILE_SEQUENCE AND DEAL_STATE = '0'" ;
	}
}
