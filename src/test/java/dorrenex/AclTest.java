/*
 * Integration tests of the access checks in MapFactory and of AppFactoryClf's gate methods, which
 * take a user id, a menu id and an account before the usual model or query arguments. setUp writes
 * the configuration rows and a MariaDB business database that holds the role and right rows. Each
 * test reads through the factory singleton. tearDown closes the singleton before dropping the
 * database, so the next test starts from a fresh instance.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataModel;
import garvavel.DataUnit;

import dorrenex.map.MapFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ACL rows in MariaDB: user 7 holds role 1 of type C, whose child role 2 has page rights on menu
 * 10; user 9 holds role 4 with unit rights on ORDL; user 8 holds role 3 without rights.
 */
public class AclTest {
	/**
	 * The database name also serves as the account number in the gate calls.
	 */
	static final String DB = "BT_ACL";

	@TempDir
	Path dir;
	Connection biz;
	MapFactory map;

	@BeforeEach
	void setUp() throws Exception {
		// Besides the ORD units, the configuration gets the read-only query model ORDQ, an SM010
		// row for DB and the query Q1 in the common dialect.
		TestDb.config(dir, TestDb.all(TestDb.ordUnits(), TestDb.model(102, "ORDQ", "ORD"), new String[] {
			"INSERT INTO SM010 VALUES ('ACLCONN', '" + DB + "', 1)",
			"INSERT INTO SM085 VALUES ('Q1', 'SELECT ORD_NO FROM ORD ORDER BY ORD_NO', 'common')" }));
		// Menu 10 ('m=ord') and menu 11 ('m=x&k=2') both belong to function '/ord'. The SFUNR rows
		// grant model ORDM, query Q1, URI /ord/save and query model ORDQ. COSACC and COSACE give
		// role row 500 a column right on ORD_CUST and levels for the elements SEL1 and ACT.
		biz = TestDb.business(DB, TestDb.all(TestDb.ORD_TABLES, new String[] {
			"INSERT INTO SFUN VALUES (1, '/ord')",
			"INSERT INTO SMENU VALUES (10, 1, 'm=ord', '1'), (11, 1, 'm=x&k=2', '1')",
			"INSERT INTO FA VALUES (100, '" + DB + "', 'Acme', 'F1')",
			"INSERT INTO SUNIT VALUES (1000, 100, 10)",
			"INSERT INTO COS VALUES (1, '1', 'C', ''), (2, '1', 'N', '1,'), (3, '1', 'N', ''), (4, '1', 'N', '')",
			"INSERT INTO USRCOS VALUES (7, 1), (8, 3), (9, 4)",
			"INSERT INTO COSAC VALUES (500, 2, 1000, 1, 1, 0), (501, 4, 1000, 1, 1, 1)",
			"INSERT INTO SFUNU VALUES (50, 'ORDL')",
			"INSERT INTO COSACU VALUES (501, 50, 0, 1, 1)",
			"INSERT INTO SFUNR VALUES (1, 1, 'DM', 'ORDM'), (2, 1, 'QU', 'Q1'), (3, 1, 'URI', '/ord/save'), (4, 1, 'QM', 'ORDQ')",
			"INSERT INTO SFUNC VALUES (60, 'ORD', 'ORD_CUST')",
			"INSERT INTO COSACC VALUES (500, 60, 1)",
			"INSERT INTO SFUNE VALUES (70, 1, 'SEL1', NULL), (71, 1, 'ACT', 3)",
			"INSERT INTO COSACE VALUES (500, 70, 2), (500, 71, 2)" }));
		// The map comes from the singleton, so every call in a test sees the same configuration.
		map = AppFactoryClf.getInstanceMap();
	}

	@AfterEach
	void tearDown() throws Exception {
		AppFactoryClf.closeInstance();
		biz.close();
		TestDb.drop(DB);
	}

	@Test
	void filterFindsMenuAndAccountsOrChecksTheAction() throws Exception {
		// The path and request parameters select menu 10; each account entry holds the account
		// number and the company name with its code in parentheses.
		Map<Long, List<String[]>> accs = map.aclFilter(7, "/ord", Map.of("m", new String[] {"ord"}));
		assertEquals(DB, accs.get(10L).get(0)[0]);
		assertEquals("Acme(F1)", accs.get(10L).get(0)[1]);
		// User 0 gets the account of menu 10 without any role rows.
		assertEquals(1, map.aclGetAccNos(0, 10).size());
		// The parameters m=x and k=2 match menu 11 rather than menu 10.
		assertEquals(11, map.aclGetMenuId("/ord", Map.of("m", new String[] {"x"}, "k", new String[] {"2"})));
		assertEquals(-1, map.aclGetMenuId("/none", Map.of()));
		// With MENUID and ACCNO given, an action URI the user's role holds returns null; user 8,
		// whose role has no rights, is refused.
		assertNull(map.aclFilter(7, "/ord/save", Map.of("MENUID", new String[] {"10"}, "ACCNO", new String[] {DB})));
		assertThrows(IllegalAccessException.class,
				() -> map.aclFilter(8, "/ord/save", Map.of("MENUID", new String[] {"10"}, "ACCNO", new String[] {DB})));
	}

	@Test
	void pageRightsReachTheInheritingRole() throws Exception {
		JSONObject jo = new JSONObject(AppFactoryClf.getInstance().gateModel2Json(7, 10, DB, "ORDM", 2, null, null));
		// Index 1 of "u" is ORDL; aa, am and ad are its add, modify and delete flags from role 2's
		// page rights.
		JSONObject ordl = jo.getJSONArray("u").getJSONObject(1);
		assertEquals("ORDL", ordl.getString("n"));
		assertTrue(ordl.getBoolean("aa"));
		assertTrue(ordl.getBoolean("am"));
		assertFalse(ordl.getBoolean("ad"));
		// "l" carries the element levels from COSACE, so SEL1 reads 2.
		assertEquals(2, jo.getJSONObject("l").getInt("SEL1"));

		DataModel md = map.aclGetModel(7, 10, DB, "ORDM");
		// The column right 1 on ORD_CUST comes from the COSACC row for role row 500.
		assertEquals(1, md.getDataUnit("ORD").getDataCol("ORD_CUST").getDataMeta().getAcType());
		md.retrieve(md.getDataUnit("ORD"), null, null, true, null);
		DataUnit ord = md.getDataUnit("ORD");
		ord.setCurrent(ord.getDataRow(0));
		// That right blocks input into ORD_CUST on a fetched row, while ORD_NO still takes input.
		assertThrows(IllegalStateException.class, () -> ord.input("ORD_CUST", "x"));
		ord.input("ORD_NO", "A7");
	}

	@Test
	void failedGateQueriesGiveBackTheirConnection() throws Exception {
		// The SM080 row pools connections for DB. The bad filter is run twice, so a connection
		// held back by the first failure would show up on the second call.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(), "INSERT INTO SM080 VALUES ('" + DB + "', ' ', 0, 0, 1, 10, 600, 600, 'N')");
		for (int i = 0; i < 2; i++)
			assertThrows(SQLException.class, () -> AppFactoryClf.getInstance().gateModel2Json(7, 10, DB, "ORDM", 2, "NO_SUCH = 1", null));
	}

	@Test
	void unitRightsAndReadOnlyQueryModels() throws Exception {
		// User 9's unit rights on ORDL (COSACU 0, 1, 1) give no add but do give modify and delete;
		// ORD has no unit row, so all three are false.
		DataModel md = map.aclGetModel(9, 10, DB, "ORDM");
		DataUnit ordl = md.getDataUnit("ORDL");
		assertFalse(ordl.isAuthA());
		assertTrue(ordl.isAuthM());
		assertTrue(ordl.isAuthD());
		DataUnit ord = md.getDataUnit("ORD");
		assertFalse(ord.isAuthA() || ord.isAuthM() || ord.isAuthD());
		// The query model ORDQ stays read-only even for user 7, who holds its right.
		md = map.aclGetModel(7, 10, DB, "ORDQ");
		assertFalse(md.getDataUnit("ORD").isAuthA() || md.getDataUnit("ORD").isAuthM() || md.getDataUnit("ORD").isAuthD());
	}

	@Test
	void saveIsRefusedWhereTheRightsForbid() throws Exception {
		// The JSON deletes the ORDL line with ORD 1 and SEQ 2.
		String json = "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"ORDM\",\"u\":[{\"t\":\"DataUnit\",\"n\":\"ORDL\","
				+ "\"d\":[{\"o\":[1]},{\"o\":[2]},{\"o\":[\"bolt\"]},{\"o\":[7]}],\"dt\":[1]}]}";
		// User 7 has no delete right on ORDL, so the save fails with a message naming deletion.
		Exception e = assertThrows(IllegalStateException.class, () -> AppFactoryClf.getInstance().gateJsonSaveModel(7, 10, DB, json, "ann"));
		assertTrue(e.getMessage().contains("删除"), e.getMessage());
		AppFactoryClf.getInstance().gateJsonSaveModel(9, 10, DB, json, "bob");
		assertEquals(List.of(1), DbUtil.fillFirstColumn(biz, "SELECT ORDL_SEQ FROM ORDL WHERE ORDL_ORD = 1", true));
		String head = "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"ORDM\",\"u\":[{\"t\":\"DataUnit\",\"n\":\"ORD\","
				+ "\"d\":[{\"o\":[2]},{\"o\":[\"A2\"]},{\"o\":[\"bolt\"]}],\"dt\":[1]}]}";
		// User 9 has no rights on the ORD head, so deleting order 2 is refused and both orders
		// remain.
		e = assertThrows(IllegalStateException.class, () -> AppFactoryClf.getInstance().gateJsonSaveModel(9, 10, DB, head, "bob"));
		assertTrue(e.getMessage().contains("删除"), e.getMessage());
		assertEquals(List.of(1, 2), DbUtil.fillFirstColumn(biz, "SELECT ORD_ID FROM ORD ORDER BY ORD_ID", true));
	}

	@Test
	void pooledModelsKeepColumnRightsPerUser() throws Exception {
		// With DataModel objects pooled, a model reused for another user must not keep the
		// previous user's column rights: user 7 sees 1, user 0 sees 2.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(), "INSERT INTO SM040 VALUES ('garvavel.DataModel', ' ', 5, 10, 60)");
		assertEquals(1, map.aclGetModel(7, 10, DB, "ORDM").getDataUnit("ORD").getDataCol("ORD_CUST").getDataMeta().getAcType());
		assertEquals(2, map.aclGetModel(0, 10, DB, "ORDM").getDataUnit("ORD").getDataCol("ORD_CUST").getDataMeta().getAcType());
	}

	@Test
	void querySqlNeedsItsRight() throws Exception {
		// User 7 may run Q1 through the QU right; "p" holds the ORD_NO values.
		JSONObject jo = new JSONObject(AppFactoryClf.getInstance().gateQuerySql(7, 10, DB, "Q1", 1, null, null));
		assertEquals(List.of("A1", "A2"), jo.getJSONArray("d").getJSONObject(0).getJSONArray("p").toList());
	}

	@Test
	void usersWithoutTheRightAreDenied() {
		// User 8 holds only role 3, which has no rights, so every check must refuse with the
		// "access denied!" prefix.
		for (org.junit.jupiter.api.function.Executable ex : List.<org.junit.jupiter.api.function.Executable>of(
				() -> map.aclGetAccNos(8, 10), () -> map.aclGetModel(8, 10, DB, "ORDM"),
				() -> map.aclQuerySql(8, 10, DB, "Q1", null, null), () -> map.aclChkAction(8, 10, DB, "/ord/save"))) {
			Exception e = assertThrows(IllegalAccessException.class, ex);
			assertTrue(e.getMessage().startsWith("access denied!"), e.getMessage());
		}
	}
}
