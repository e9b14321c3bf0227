/*
 * Integration tests of AppFactoryClf's model jobs: reading a model to JSON, saving and merging
 * JSON, checking input online, running numbered SQL, and looking up connections and objects. setUp
 * adds the ORD units and three numbered queries to the configuration and creates the ORD tables in
 * a MariaDB database. tearDown closes the singleton before dropping it. JSON units list one entry
 * per column, each holding its values in "p" (present) or "o" (original).
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataModel;
import garvavel.DataUnit;

import bradetec.Dbms;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AppFactoryClf's model jobs on a MariaDB business database: a head unit ORD and its child ORDL. */
public class ModelJobsTest {
	static final String DB = "BT_MODEL";

	@TempDir
	Path dir;
	Connection biz;

	@BeforeEach
	void setUp() throws Exception {
		// Q1 has a MySql and a Sqlite text. DB is MySql, so the first one runs; Q2 is common and
		// reads the configuration table SM015.
		TestDb.config(dir, TestDb.all(TestDb.ordUnits(),
				new String[] {
					"INSERT INTO SM085 VALUES ('Q1', 'SELECT ORD_NO, ORD_CUST FROM ORD WHERE ORD_CUST <> :x ORDER BY ORD_NO', 'MySql')",
					"INSERT INTO SM085 VALUES ('Q1', 'SELECT ORD_NO, ORD_CUST FROM ORD WHERE 1 = 0', 'Sqlite')",
					"INSERT INTO SM085 VALUES ('Q2', 'SELECT SM015_01 FROM SM015 WHERE SM015_09 = :i', 'common')" }));
		biz = TestDb.business(DB, TestDb.ORD_TABLES);
	}

	@AfterEach
	void tearDown() throws Exception {
		AppFactoryClf.closeInstance();
		biz.close();
		TestDb.drop(DB);
	}

	/**
	 * Finds a unit by its "n" name, or returns null when no unit has that name.
	 */
	static JSONObject unit(JSONObject model, String name) {
		JSONArray us = model.getJSONArray("u");
		for (int i = 0; i < us.length(); i++)
			if (us.getJSONObject(i).getString("n").equals(name))
				return us.getJSONObject(i);
		return null;
	}

	/** Values of column col in the data part of a unit's JSON. */
	static List<Object> col(JSONObject unit, int col) {
		return unit.getJSONArray("d").getJSONObject(col).getJSONArray("p").toList();
	}

	List<Object> column(String sql) throws Exception {
		return DbUtil.fillFirstColumn(biz, sql, true);
	}

	@Test
	void queryModelToJson() throws Exception {
		// The filter with c = acme keeps order A1 only, and its child lines are nut and bolt.
		JSONObject jo = new JSONObject(AppFactoryClf.instanceDataModel2Json(DB, "ORDM", 2, "ORD_CUST = :c", Map.of("c", "acme")));
		assertEquals(List.of("A1"), col(unit(jo, "ORD"), 1));
		assertEquals(List.of("nut", "bolt"), col(unit(jo, "ORDL"), 2));
		assertEquals("child", jo.getJSONArray("r").getJSONObject(0).getString("t"));

		// Level 0 gives the columns "c" without data; level 1 gives data without "c".
		jo = new JSONObject(AppFactoryClf.getInstance().dataModel2Json(DB, "ORDM", 0, null, null));
		assertFalse(unit(jo, "ORD").has("d"));
		assertTrue(unit(jo, "ORD").has("c"));
		jo = new JSONObject(AppFactoryClf.getInstance().dataModel2Json(DB, "ORDM", 1, null, null));
		assertFalse(unit(jo, "ORD").has("c"));
		assertEquals(List.of("A1", "A2"), col(unit(jo, "ORD"), 1));
	}

	@Test
	void saveJsonInsertsUpdatesAndDeletes() throws Exception {
		// The ORD update changes order 2's customer from bolt to nuts, and the insert adds A3 with
		// id -1. The ORDL part deletes line (1, 2) and inserts two lines whose ORD is -1, tying
		// them to the new head.
		String json = "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"ORDM\",\"u\":["
				+ "{\"t\":\"DataUnit\",\"n\":\"ORD\","
				+ "\"u\":[{\"o\":[2],\"p\":[2]},{\"o\":[\"A2\"],\"p\":[\"A2\"]},{\"o\":[\"bolt\"],\"p\":[\"nuts\"]}],\"ut\":[7],"
				+ "\"i\":[{\"p\":[-1]},{\"p\":[\"A3\"]},{\"p\":[\"cogs\"]}],\"it\":[8]},"
				+ "{\"t\":\"DataUnit\",\"n\":\"ORDL\","
				+ "\"d\":[{\"o\":[1]},{\"o\":[2]},{\"o\":[\"bolt\"]},{\"o\":[7]}],\"dt\":[9],"
				+ "\"i\":[{\"p\":[-1,-1]},{\"p\":[1,2]},{\"p\":[\"cog\",\"pin\"]},{\"p\":[3,4]}],\"it\":[10,11]}]}";
		JSONObject rtn = new JSONObject(AppFactoryClf.instanceJsonSaveDataModel(DB, json, 5, "ann"));
		JSONObject ord = rtn.getJSONArray("u").getJSONObject(1);
		assertEquals("ORD", ord.getString("nm"));
		// uc and ic count the updated and inserted ORD rows; nk lists the new key 3.
		assertEquals(1, ord.getInt("uc"));
		assertEquals(1, ord.getInt("ic"));
		assertTrue(ord.getJSONArray("nk").toString().contains("3"), ord.toString());

		assertEquals(List.of("nuts"), column("SELECT ORD_CUST FROM ORD WHERE ORD_ID = 2"));
		assertEquals(List.of(3), column("SELECT ORD_ID FROM ORD WHERE ORD_NO = 'A3'"));
		// The children's -1 was replaced by the key 3 given to the new head.
		assertEquals(List.of("cog", "pin"), column("SELECT ORDL_ITEM FROM ORDL WHERE ORDL_ORD = 3 ORDER BY ORDL_SEQ"));
		assertEquals(List.of("nut"), column("SELECT ORDL_ITEM FROM ORDL WHERE ORDL_ORD = 1"));
	}

	@Test
	void mergeJsonIntoModel() throws Exception {
		// "o" carries an unchanged row; the "u" row carries both the original and the present
		// values.
		String json = "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"ORDM\",\"u\":[{\"t\":\"DataUnit\",\"n\":\"ORD\","
				+ "\"o\":[{\"o\":[1]},{\"o\":[\"A1\"]},{\"o\":[\"acme\"]}],"
				+ "\"u\":[{\"o\":[2],\"p\":[2]},{\"o\":[\"A2\"],\"p\":[\"A2\"]},{\"o\":[\"bolt\"],\"p\":[\"nuts\"]}],\"ut\":[4]}]}";
		DataModel md = AppFactoryClf.instanceJson2DataModel(DB, json);
		DataUnit ord = md.getDataUnit("ORD");
		assertEquals(2, ord.getRowCnt());
		assertEquals("nuts", ord.get(1, "ORD_CUST"));
		assertEquals("bolt", ord.getOriginal(1, "ORD_CUST"));
		// The row id comes from "ut".
		assertEquals(4, ord.getDataRow(1).getId());
		assertEquals(DB, ord.getDbConn());
	}

	@Test
	void checkOneInputOnline() throws Exception {
		// cu and cc name the unit and column to check.
		String head = "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"ORDM\",\"cu\":\"ORD\",\"cc\":\"ORD_NO\",\"u\":[{\"t\":\"DataUnit\",\"n\":\"ORD\",";
		// an existing row whose number is changed
		String upd = head + "\"u\":[{\"o\":[2],\"p\":[2]},{\"o\":[\"A2\"],\"p\":[\"%s\"]},{\"o\":[\"bolt\"],\"p\":[\"bolt\"]}]}]}";
		// A9 is unused and passes; A1 belongs to another order and is refused.
		AppFactoryClf.getInstance().jsonCheckOnline(DB, String.format(upd, "A9"));
		Exception e = assertThrows(RuntimeException.class, () -> AppFactoryClf.getInstance().jsonCheckOnline(DB, String.format(upd, "A1")));
		assertTrue(e.getMessage().contains("已经存在"), e.getMessage());
		// a new row, through the gate form of the same job
		String ins = head + "\"i\":[{\"p\":[-1]},{\"p\":[\"%s\"]},{\"p\":[\"x\"]}]}]}";
		// The gate form checks an inserted row: A9 passes, while A2 already exists.
		AppFactoryClf.getInstance().gateCheckJsonInput(DB, String.format(ins, "A9"));
		assertThrows(RuntimeException.class, () -> AppFactoryClf.getInstance().gateCheckJsonInput(DB, String.format(ins, "A2")));
	}

	@Test
	void runNumberedSql() throws Exception {
		// The extra filter :n = A1 removes A1; x = none excludes no customer, so A2 is left.
		JSONObject jo = new JSONObject(AppFactoryClf.instanceQueryJson(DB, "Q1", 1, "ORD_NO <> :n", Map.of("x", "none", "n", "A1"), true));
		assertEquals(List.of("A2"), jo.getJSONArray("d").getJSONObject(0).getJSONArray("p").toList());
		// With no filter, both orders come back.
		assertEquals(2, AppFactoryClf.getInstanceMap().querySql(DB, "Q1", null, Map.of("x", "none")).getRowCnt());
		// With x = acme the acme order drops out; column 1 is ORD_CUST, so only bolt remains.
		jo = new JSONObject(AppFactoryClf.getInstance().gateQuerySql(0, 0, DB, "Q1", 2, null, Map.of("x", "acme")));
		assertEquals(List.of("bolt"), jo.getJSONArray("d").getJSONObject(1).getJSONArray("p").toList());
		// account SYS is the config database
		jo = new JSONObject(AppFactoryClf.instanceQueryJson("SYS", "Q2", 1, null, Map.of("i", 102)));
		assertEquals(List.of("ORDL"), jo.getJSONArray("d").getJSONObject(0).getJSONArray("p").toList());
	}

	@Test
	void connectionsAndObjects() throws Exception {
		// A lower-case account still resolves to DB.
		assertEquals(DB, AppFactoryClf.getInstanceMap().acc2DbName(DB.toLowerCase(), null));
		assertEquals(Dbms.MySql, AppFactoryClf.getInstanceDbms(DB));
		// A null account stands for the configuration database, which is SQLite.
		assertEquals(Dbms.Sqlite, AppFactoryClf.getInstanceMap().getDmbs(null));
		Conn con = AppFactoryClf.getInstanceConnection(DB);
		assertEquals(DB, con.getConnection().getCatalog());
		con.close();
		// The factory maps the garvavel interfaces to the drabenor classes.
		assertTrue(AppFactoryClf.getInstanceObject(garvavel.DataUnit.class) instanceof drabenor.DataUnitClf);
		assertTrue(AppFactoryClf.getInstanceObject(garvavel.DataModel.class, "x") instanceof drabenor.DataModelClf);
	}

	@Test
	void failedQueriesGiveBackTheirConnection() throws Exception {
		// With DB pooled, each failure is repeated, so a connection held back by the first attempt
		// would show up on the second.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(), "INSERT INTO SM080 VALUES ('" + DB + "', ' ', 0, 0, 1, 10, 600, 600, 'N')");
		for (int i = 0; i < 2; i++) {
			assertThrows(SQLException.class, () -> AppFactoryClf.instanceDataModel2Json(DB, "ORDM", 2, "NO_SUCH = 1", null));
			assertThrows(IllegalArgumentException.class, () -> AppFactoryClf.instanceQueryJson(DB, "Q9", 2, null, null));
		}
	}

	@Test
	void errorPaths() throws Exception {
		// Empty model names and empty JSON are rejected before any database work.
		assertThrows(IllegalArgumentException.class, () -> AppFactoryClf.getInstance().dataModel2Json(DB, "", 2, null, null));
		assertThrows(IllegalArgumentException.class, () -> AppFactoryClf.getInstance().jsonSaveDataModel(DB, "", 0, ""));
		// Unknown accounts and unknown SQL numbers are named in the message.
		Exception e = assertThrows(IllegalArgumentException.class, () -> AppFactoryClf.getInstance().dataModel2Json("NOACC", "ORDM", 2, null, null));
		assertEquals("AccNo [NOACC] does not exist", e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> AppFactoryClf.instanceQueryJson(DB, "Q9", 2, null, null));
		assertEquals("sqlNo [Q9] does not exist", e.getMessage());
	}
}
