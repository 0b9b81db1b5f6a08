/*
 * Checks lookups loaded from cen1 tables: the route of a serial number, the default input built
 * from a tag row, and the batch type settings. load builds a fresh instance of each singleton so
 * it reads the rows the test just inserted.
 */
package com.valvalio.aee.app.crm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valvalio.aee.test.TestDb;
import com.valvalio.common.data.IDataInput;

class CommonLookupTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
	}

	/** A new instance of a singleton, loaded from the current database (the shared one may be loaded earlier). */
	private static <T> T load(Class<T> c) throws Exception {
		Constructor<T> k = c.getDeclaredConstructor();
		// setAccessible lets a non-public constructor be called.
		k.setAccessible(true);
		return k.newInstance();
	}

	@Test
	void routeBySnComesFromPortingElseOfficeRange() throws Exception {
		TestDb.setting("dbroute.properties", "route.group.common", "common");
		TestDb.setting("dbroute.properties", "route.common.0898", "crm11");
		TestDb.setting("dbroute.properties", "route.common.0899", "crm12");
		// The office range belongs to 0898, routed to crm11; 0899 is routed to crm12.
		TestDb.update("cen1", "INSERT INTO TD_M_MOFFICE VALUES('13800000000', '13899999999', '0898')");
		TestDb.update("cen1", "INSERT INTO TF_F_USER_NETNP VALUES('13800000001', '0', SYSDATE, '0899')");
		// With state '1' this porting row is ignored and the office range decides, giving crm11.
		TestDb.update("cen1", "INSERT INTO TF_F_USER_NETNP VALUES('13800000002', '1', SYSDATE, '0899')");
		// Two porting rows for one number: the later one, 0899, wins.
		TestDb.update("cen1", "INSERT INTO TF_F_USER_NETNP VALUES('13800000003', '0', SYSDATE - 2, '0898'),"
				+ " ('13800000003', '0', SYSDATE - 1, '0899')");

		assertEquals("crm12", RouteUtil.getRouteBySn("13800000001"));
		assertEquals("crm11", RouteUtil.getRouteBySn("13800000002"));
		assertEquals("crm12", RouteUtil.getRouteBySn("13800000003"));
		// A number outside every range and porting row throws.
		assertThrows(Exception.class, () -> RouteUtil.getRouteBySn("13900000000"));
	}

	@Test
	void defaultInputCopiesTheTagHeadEachCall() throws Exception {
		// The tag row is valid from yesterday to tomorrow; its value lists head fields as
		// NAME=VALUE pairs split by commas.
		TestDb.update("cen1", "INSERT INTO TD_S_TAG VALUES('ZZZZ', 'CSM', 'AEE_DEFAULT_LOGIN_INFO',"
				+ " 'STAFF_ID=SUPERUSR,DEPART_ID=00309', '0', SYSDATE - 1, SYSDATE + 1)");
		DefaultInputPackager p = load(DefaultInputPackager.class);

		IDataInput in = p.getDefault();
		assertEquals("SUPERUSR", in.getHead().getString("STAFF_ID"));
		assertEquals("00309", in.getHead().getString("DEPART_ID"));
		// Changing the returned head must not reach the next getDefault, which hands out its own
		// copy of the tag head.
		in.getHead().put("STAFF_ID", "X");
		assertEquals("SUPERUSR", p.getDefault().getHead().getString("STAFF_ID"));
	}

	@Test
	void batchTypesLoadOnlyRowsInUse() throws Exception {
		TestDb.update("cen1", "INSERT INTO TD_B_BATCHTYPE VALUES('BATOPENUSER', 'SS.OpenSVC', 'a.OpenTrans', '1', '1')");
		// This row's last column is '0', so it is not loaded and its lookups give null.
		TestDb.update("cen1", "INSERT INTO TD_B_BATCHTYPE VALUES('BATSTOP', 'SS.StopSVC', 'a.StopTrans', '2', '0')");
		BatchTypeConf conf = load(BatchTypeConf.class);

		assertEquals("SS.OpenSVC", conf.getSSService("BATOPENUSER"));
		assertEquals("a.OpenTrans", conf.getTransClass("BATOPENUSER"));
		assertEquals("1", conf.getDealType("BATOPENUSER"));
		assertNull(conf.getSSService("BATSTOP"));
	}

	@Test
	void batchTypesThatFailToLoadLoadAgainOnTheNextLookup() throws Exception {
		Field instance = BatchTypeConf.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		// Clearing _instance forces the next getIntance to load.
		instance.set(null, null);
		TestDb.setUp(new String[] { "crm-schema.sql" }, "crm");
		// Only "crm" is set up here, so the load fails and nothing is kept; the next getIntance
		// loads again, from cen1.
		assertThrows(RuntimeException.class, BatchTypeConf::getIntance);

		TestDb.setUp(new String[] { "crm-schema.sql" }, "cen1");
		TestDb.update("cen1", "INSERT INTO TD_B_BATCHTYPE VALUES('BATOPENUSER', 'SS.OpenSVC', 'a.OpenTrans', '1', '1')");
		assertEquals("SS.OpenSVC", BatchTypeConf.getIntance().getSSService("BATOPENUSER"));
	}
}
