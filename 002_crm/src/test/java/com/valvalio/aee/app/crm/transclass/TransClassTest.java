/*
 * Checks the IDataTrans classes that turn a batch row's fields into the map a service receives.
 * The helper builds a map holding CODING_STR, a JSON text, plus extra name/value pairs, and
 * returns what trans produces. The first test covers each class's rules for CODING_STR. The second
 * covers how the create-user classes merge the rows of CONDITION2. The third checks that those
 * classes write none of that customer data to the platform log.
 */
package com.valvalio.aee.app.crm.transclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.platform.AEEPlatform;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;

/** The rules by which the trans classes turn CODING_STR and CONDITION2 into the service's data. */
class TransClassTest {

	private static Map<String, String> trans(IDataTrans t, String codingStr, String... more) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("CODING_STR", codingStr);
		// more holds names and values in turn, so it needs an even length.
		for (int i = 0; i < more.length; i += 2) {
			m.put(more[i], more[i + 1]);
		}
		return t.trans(m);
	}

	@Test
	void codingStrFieldsAndTheirBranches() {
		// For these four classes, a TRADE_TYPE_CODE in CODING_STR wins over the one already in the
		// map, and CODING_STR itself is removed.
		for (IDataTrans t : new IDataTrans[] { new BatSpeStopOpenRegTrans(), new BatStopOpenMobileTrans(),
				new BatTroubleStopOpenMobileTrans(), new BatPostInfoRegTrans() }) {
			Map<String, String> r = trans(t, "{\"TRADE_TYPE_CODE\":\"126\"}", "TRADE_TYPE_CODE", "1");
			assertEquals("126", r.get("TRADE_TYPE_CODE"), t.getClass().getName());
			assertFalse(r.containsKey("CODING_STR"));
		}
		// One numbered pair gives NUM 1. Two pairs give comma-joined ELEMENT_ID and MODIFY_TAG, an
		// S type for each element, and NUM 2.
		assertEquals("1", trans(new BatServicesChgTrans(), "{\"SERVICE_ID1\":\"1\",\"TRADE_TYPE_CODE1\":\"0\"}").get("NUM"));
		Map<String, String> r = trans(new BatServicesChgTrans(),
				"{\"SERVICE_ID1\":\"1\",\"TRADE_TYPE_CODE1\":\"0\",\"SERVICE_ID2\":\"2\",\"TRADE_TYPE_CODE2\":\"1\"}");
		assertEquals("1,2|0,1|S,S|2", r.get("ELEMENT_ID") + "|" + r.get("MODIFY_TAG") + "|" + r.get("ELEMENT_TYPE_CODE") + "|" + r.get("NUM"));

		// TRADE_TYPE_CODE 0 puts the service under RESUME_SERVICE; without that code it goes under
		// SUSPEND_SERVICE.
		assertEquals("7", trans(new BatWLWServChgTrans(), "{\"SERVICE_ID\":\"7\",\"TRADE_TYPE_CODE\":\"0\"}").get("RESUME_SERVICE"));
		assertEquals("7", trans(new BatWLWServChgTrans(), "{\"SERVICE_ID\":\"7\"}").get("SUSPEND_SERVICE"));

		// POST_DATE maps to POST_CYC, POST_BODY to POST_CONTENT and DATA1 to POST_NAME, and
		// POST_TYPESET is set to 0. With POST_TAG 0 no cycle is set.
		r = trans(new BatModifyPostInfoRegTrans(), "{\"POST_TAG\":\"1\",\"POST_DATE\":\"M\",\"POST_BODY\":\"B\"}", "DATA1", "n");
		assertEquals("1|M|B|n|0", r.get("POST_TAG") + "|" + r.get("POST_CYC") + "|" + r.get("POST_CONTENT") + "|"
				+ r.get("POST_NAME") + "|" + r.get("POST_TYPESET"));
		r = trans(new BatModifyPostInfoRegTrans(), "{\"POST_TAG\":\"0\",\"POST_DATE\":\"M\"}");
		assertEquals("0", r.get("POST_TAG"));
		assertNull(r.get("POST_CYC"));

		// An existing DISCNT is kept unless CODING_STR has a PRODUCT_ID. In that case CODING_STR's
		// DISCNT is used.
		assertEquals("d0", trans(new BatChgProductNLTrans(), "{\"DISCNT\":\"d1\"}", "DISCNT", "d0").get("DISCNT"));
		assertEquals("d1", trans(new BatChgProductNLTrans(), "{\"PRODUCT_ID\":\"p\",\"DISCNT\":\"d1\"}").get("DISCNT"));

		// DISCNT_CODE becomes a D element with NUM 1, and ENABLE_NOW goes to RSRV_STR1. The empty
		// START_DATE1 gives an empty ABSOLUTE_START_DATE, and no end-date key is added.
		r = trans(new BatChangeProductRegTrans(), "{\"DISCNT_CODE\":\"3\",\"START_DATE1\":\"\",\"ENABLE_NOW\":\"2\"}");
		assertEquals("3|D|1|2|", r.get("ELEMENT_ID") + "|" + r.get("ELEMENT_TYPE_CODE") + "|" + r.get("NUM") + "|"
				+ r.get("RSRV_STR1") + "|" + r.get("ABSOLUTE_START_DATE"));
		assertFalse(r.containsKey("ABSOLUTE_END_DATE"));

		// PARAM_CODE1 goes to PARA_VALUE1 and PARAM_CODE0 to PARA_VALUE2, while codes 2 and 3 go
		// to PARA_VALUE3 and GIFT_ID.
		r = trans(new BatPresentTradeTrans(), "{\"PARAM_CODE0\":\"a\",\"PARAM_CODE1\":\"b\",\"PARAM_CODE2\":\"c\",\"PARAM_CODE3\":\"g\"}");
		assertEquals("b|a|c|g", r.get("PARA_VALUE1") + "|" + r.get("PARA_VALUE2") + "|" + r.get("PARA_VALUE3") + "|" + r.get("GIFT_ID"));

		// DISCNTS holds a JSON list with one D element carrying the code and the modify tag.
		IDataset d = new DatasetList(trans(new BatSpecDiscntDealTrans(), "{\"DISCNT_CODE\":\"5\",\"MODIFY_TAG\":\"1\"}").get("DISCNTS"));
		assertEquals("5|1|D", d.getData(0).getString("DISCNT_CODE") + "|" + d.getData(0).getString("MODIFY_TAG") + "|"
				+ d.getData(0).getString("ELEMENT_TYPE_CODE"));
	}

	@Test
	void createUserTransJoinTheFeesOfConditionRowsAndKeepTheLastNonEmptyValue() {
		// There are two CONDITION2 rows, each with an ADVANCE_FEE_LIST given as a JSON string. The
		// second row has an empty CUST_NAME and adds an ADDRESS.
		String rows = "[{\"ADVANCE_FEE_LIST\":\"[{\\\"FEE\\\":\\\"10\\\"}]\",\"CUST_NAME\":\"A\",\"AGENT_NAME\":\"G\"},"
				+ "{\"ADVANCE_FEE_LIST\":\"[{\\\"FEE\\\":\\\"20\\\"}]\",\"CUST_NAME\":\"\",\"ADDRESS\":\"X\"}]";
		for (IDataTrans t : new IDataTrans[] { new BatCreateUserTrans(), new BatGroupCreateUserTrans(), new IOTBatCreateUserTrans() }) {
			Map<String, String> r = trans(t, "[{\"ELEMENT_ID\":\"1\"}]", "CONDITION2", rows, "CONDITION1", "p", "DATA1", "sim");
			String name = t.getClass().getName();
			// The fee lists of all rows are joined into one list, in row order.
			assertEquals("[{\"FEE\":\"10\"},{\"FEE\":\"20\"}]", r.get("X_TRADE_FEESUB"), name);
			// CUST_NAME stays A because the later value is empty. CONDITION1 becomes PRODUCT_ID
			// and DATA1 becomes SIM_CARD_NO, and TRADE_TYPE_CODE comes out as 10.
			assertEquals("A|X|p|sim|10", r.get("CUST_NAME") + "|" + r.get("ADDRESS") + "|" + r.get("PRODUCT_ID") + "|"
					+ r.get("SIM_CARD_NO") + "|" + r.get("TRADE_TYPE_CODE"), name);
			// Both input JSON fields are removed from the result.
			assertFalse(r.containsKey("CODING_STR") || r.containsKey("CONDITION2"), name);
			IDataset elems = new DatasetList(r.get("SELECTED_ELEMENTS"));
			assertEquals("1", elems.getData(0).getString("ELEMENT_ID"), name);
			// only the CRM create-user adds service 104
			assertEquals(t instanceof BatCreateUserTrans ? 2 : 1, elems.size(), name);
		}
		Map<String, String> g = trans(new BatGroupCreateUserTrans(), "[]", "CONDITION2", rows);
		// The group class also takes AGENT_NAME as ASSURE_NAME with check code 1. The IoT class
		// sets OPEN_TYPE to IOT_OPEN.
		assertEquals("G|1", g.get("ASSURE_NAME") + "|" + g.get("CHECK_ASSURE_CODE"));
		assertEquals("IOT_OPEN", trans(new IOTBatCreateUserTrans(), "[]", "CONDITION2", rows).get("OPEN_TYPE"));
	}

	@Test
	void createUserTransLogNoCustomerData() {
		StringWriter log = new StringWriter();
		// An appender on the platform logger captures everything logged during the calls. It is
		// removed in finally so later tests log as before.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		AEEPlatform.getInstance().getLogger().addAppender(appender);
		try {
			for (IDataTrans t : new IDataTrans[] { new BatCreateUserTrans(), new BatGroupCreateUserTrans(), new IOTBatCreateUserTrans() }) {
				trans(t, "[]", "CONDITION2", "[{\"CUST_NAME\":\"Zhang San\",\"BANK_ACCT_NO\":\"6222020000000001\"}]");
			}
		} finally {
			AEEPlatform.getInstance().getLogger().removeAppender(appender);
		}
		// Neither the customer name nor the account number from CONDITION2 may appear in the
		// captured log. The whole log is the failure message.
		assertFalse(log.toString().contains("Zhang San") || log.toString().contains("6222020000000001"), log.toString());
	}
}
