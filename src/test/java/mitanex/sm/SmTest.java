/*
 * Checks that the SD dictionary model refuses to rename or delete a dictionary that is bound in
 * the configuration, or a dictionary value that ORD rows use, both on a business database and on
 * the configuration database itself. It also checks that the production trace returns the expected
 * rows in order and that committing a system model changes the cached unit caption. Each test gets
 * a fresh configuration in a temporary folder and a fresh business database, and tearDown closes
 * the shared AppFactoryClf instance.
 */
package mitanex.sm;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.ModelSaveReturn;
import garvavel.RelationType;

import dorrenex.AppFactoryClf;
import dorrenex.Conn;
import dorrenex.TestDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system dictionary model SD on MariaDB, with ORD.ORD_CUST bound to dictionary CUST and
 * ORDL.ORDL_ITEM to CAT; the production trace; and the system model's commit handler.
 */
public class SmTest {
	/**
	 * Created by setUp for each test and dropped again in tearDown.
	 */
	static final String DB = "BT_SM";

	@TempDir
	Path dir;
	Connection biz;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.config(dir, TestDb.all(TestDb.ordUnits(), new String[] {
			"UPDATE SM020 SET SM020_14 = 'CUST' WHERE SM020_15 = 10103",
			"UPDATE SM020 SET SM020_14 = 'CAT' WHERE SM020_15 = 10203",
			"INSERT INTO SM040 VALUES ('garvavel.DataUnit', ' ', 5, 90, 600)" }));
		// Only CUST gets values, and no unit is bound to FREE, so FREE shows the case where a
		// change is allowed.
		biz = TestDb.business(DB, TestDb.all(TestDb.ORD_TABLES, new String[] {
			"INSERT INTO SD VALUES ('CUST', 'customers'), ('CAT', 'items'), ('FREE', 'unused')",
			"INSERT INTO SDV VALUES ('CUST', 'acme', 'Acme'), ('CUST', 'zeta', 'Zeta')" }));
	}

	@AfterEach
	void tearDown() throws Exception {
		// The factory is closed before the database is dropped, so pooled connections are released
		// first.
		AppFactoryClf.closeInstance();
		biz.close();
		TestDb.drop(DB);
	}

	/**
	 * acc picks the connection the model works on: DB for the business database, or "SYS" for the
	 * configuration database.
	 */
	DataModel sd(String acc) throws Exception {
		DataModel md = AppFactoryClf.getInstanceDataModel("SD");
		AppFactoryClf.getInstance().initMod(acc, md);
		md.retrieve(md.getDataUnit("SD"), null, null, true, null);
		return md;
	}

	/**
	 * Scans the rows in order and takes the first match. That row also becomes current, which the
	 * later input call seems to rely on. val must not be null, and the method returns null if
	 * nothing matches.
	 */
	static DataRow row(DataUnit u, String col, Object val) {
		for (int i = 0; i < u.getRowCnt(); i++)
			if (val.equals(u.get(i, col))) {
				u.setCurrent(u.getDataRow(i));
				return u.getDataRow(i);
			}
		return null;
	}

	/**
	 * Any RuntimeException subclass passes, but its message must match exactly.
	 */
	static void refused(String msg, Executable ex) {
		Exception e = assertThrows(RuntimeException.class, ex);
		assertEquals(msg, e.getMessage());
	}

	@Test
	void boundDictionaryCannotChangeOrGo() throws Exception {
		DataUnit sd = sd(DB).getDataUnit("SD");
		DataRow cat = row(sd, "SD_NO", "CAT");
		refused("CAT已經被系統字典設置為使用中﹐不可修改", () -> cat.input("SD_NO", "CAT2"));
		refused("CAT已經被系統字典設置為使用中﹐不可刪除", () -> sd.deleteRow(cat));
		// FREE can be renamed, and then it can be deleted under its new name.
		row(sd, "SD_NO", "FREE").input("SD_NO", "FREE2");
		sd.deleteRow(row(sd, "SD_NO", "FREE2"));
		// A new row that was never saved can be deleted, even after its key is set.
		DataRow n = sd.newRow();
		n.input("SD_NO", "NEW");
		sd.deleteRow(n);
	}

	@Test
	void heldValueCannotChangeOrGo() throws Exception {
		DataUnit sdv = sd(DB).getDataUnit("SDV");
		DataRow acme = row(sdv, "SDV_NO", "acme");
		refused("acme已經被ORD使用﹐不可修改", () -> acme.input("SDV_NO", "acme2"));
		refused("acme已經被ORD使用﹐不可刪除", () -> sdv.deleteRow(acme));
		// zeta is not used by ORD, so it can be renamed to zed and then deleted.
		row(sdv, "SDV_NO", "zeta").input("SDV_NO", "zed");
		sdv.deleteRow(row(sdv, "SDV_NO", "zed"));
	}

	@Test
	void heldValueCheckOnTheConfigDatabaseKeepsItsConnection() throws Exception {
		// The tables are built on the configuration connection, so the usage check for the "SYS"
		// model runs there. The refusal is checked twice to show that the connection still works
		// after the first check.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(),
				"CREATE TABLE SD (SD_NO TEXT PRIMARY KEY, SD_NM TEXT NOT NULL)",
				"CREATE TABLE SDV (SDV_DNO TEXT NOT NULL, SDV_NO TEXT NOT NULL, SDV_NM TEXT NOT NULL, PRIMARY KEY (SDV_DNO, SDV_NO))",
				"CREATE TABLE ORD (ORD_ID INTEGER PRIMARY KEY, ORD_NO TEXT, ORD_CUST TEXT)",
				"INSERT INTO SD VALUES ('CUST', 'customers')", "INSERT INTO SDV VALUES ('CUST', 'acme', 'Acme')",
				"INSERT INTO ORD VALUES (1, 'A1', 'acme')");
		DataUnit sdv = sd("SYS").getDataUnit("SDV");
		DataRow acme = row(sdv, "SDV_NO", "acme");
		refused("acme已經被ORD使用﹐不可修改", () -> acme.input("SDV_NO", "acme2"));
		refused("acme已經被ORD使用﹐不可刪除", () -> sdv.deleteRow(acme));
	}

	@Test
	void traceEndsWithEachRowOnce() throws Exception {
		// Orders 101 and 102 are linked through serial S2: 101 produces it and 102 continues from
		// it.
		TestDb.run(biz,
				"INSERT INTO UNIT VALUES ('PC', 'piece')",
				"INSERT INTO FM VALUES (1, 'ore', 'PC'), (2, 'bar', 'PC'), (3, 'rod', 'PC')",
				"INSERT INTO FST VALUES (1, 'mill')",
				"INSERT INTO WP VALUES (1, 'melt', 1), (2, 'draw', 2)",
				"INSERT INTO PLM VALUES (101, 'P', '2026-01-01', 1, 1, 'w1'), (102, 'Q', '2026-01-03', 1, 2, 'w2')",
				"INSERT INTO PLD VALUES (101, 1, 'S1'), (102, 2, 'S2')",
				"INSERT INTO PLS VALUES (101, 2, 'S2', 1), (102, 3, 'S3', 1)");
		Conn con = AppFactoryClf.getInstanceConnection(DB);
		// The preemptive timeout stops the test if the trace never returns.
		List<Map<String, Object>> rows = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> GoodTrace.trace(con, 1, "S1"));
		con.close();
		List<String> got = new ArrayList<>();
		for (Map<String, Object> r : rows)
			got.add(r.get("PLM_ID") + "/" + r.get("ISEND") + "/" + r.get("FM_NM"));
		assertEquals(List.of("101/0/bar", "102/0/rod", "101/1/bar"), got);
	}

	@Test
	void systemModelCommitRefreshesTheUnitPool() throws Exception {
		assertEquals("ORD", AppFactoryClf.getInstanceDataUnit("ORD").getCaption());
		DataModel md = AppFactoryClf.getInstanceDataModel("SM015");
		AppFactoryClf.getInstance().initMod("SYS", md);
		// The SM030 to SM020 relation must have the user type.
		assertEquals(RelationType.user, md.getRelation("SM030 SM020 SM030_02").getType());
		DataUnit t = md.getDataUnit("SM015");
		md.retrieve(t, "SM015_01 = :n", Map.of("n", "ORD"), true, null);
		t.setCurrent(t.getDataRow(0));
		t.input("SM015_03", "orders");
		// After update, the cached ORD unit must show the new caption without the factory being
		// rebuilt.
		md.update(new ModelSaveReturn(4));
		assertEquals("orders", AppFactoryClf.getInstanceDataUnit("ORD").getCaption());
	}
}
