/*
 * Checks DataModel and DataUnit as the factory builds them from config rows. The business tables
 * H, C, E and D live in the same SQLite config database. config rebuilds that database with units
 * 201 to 204, their primary and foreign keys, and models HM (H, C, E), DM2 (D, H) and HC (H, C),
 * plus any statements passed in. setUp calls it with none, and a test may call it again to add
 * rows. model takes a model from the factory and runs initMod with "SYS" on it; loaded also
 * retrieves from the top unit with no condition.
 */
package drabenor;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataCol;
import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.ModelSaveReturn;
import garvavel.RelationType;
import garvavel.ResultUnit;
import garvavel.RowState;

import bradetec.Dbms;

import dorrenex.AppFactoryClf;
import dorrenex.Conn;
import dorrenex.ConnClf;
import dorrenex.DbUtil;
import dorrenex.ModelUtil;
import dorrenex.TestDb;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-memory model as MapFactory builds it, over tables kept in the config database: H, its
 * child C, its extension E, and D whose key column shares H's key name.
 */
public class DataModelTest {

	@TempDir
	Path dir;
	/**
	 * The config connection from TestDb.config, used to check the same database the models read
	 * and write.
	 */
	Conn cfg;

	void config(String... more) throws Exception {
		// Keys 203, 205 and 207 tie C_H, E_H and D's H_ID to H's H_ID, column 20101. C's key has
		// two columns, while E's key is its single foreign column. H has rows 0 to 3, and C has
		// rows under 1, 2 and 3.
		cfg = TestDb.config(dir, TestDb.all(
				TestDb.unit(201, "H", "2", "H_ID N 9 0 N 1", "H_NM C 20 0 Y 0"),
				TestDb.unit(202, "C", "0", "C_H N 9 0 N 0", "C_SEQ N 9 0 N 0", "C_NM C 20 0 Y 0"),
				TestDb.unit(203, "E", "0", "E_H N 9 0 N 0", "E_NOTE C 20 0 Y 0"),
				TestDb.unit(204, "D", "0", "H_ID N 9 0 N 0", "D_SEQ N 9 0 N 0"),
				TestDb.key(201, "P", 201, 0, 20101, 0), TestDb.key(202, "P", 202, 0, 20201, 0, 20202, 0),
				TestDb.key(203, "F", 202, 201, 20201, 20101), TestDb.key(204, "P", 203, 0, 20301, 0),
				TestDb.key(205, "F", 203, 201, 20301, 20101), TestDb.key(206, "P", 204, 0, 20401, 0, 20402, 0),
				TestDb.key(207, "F", 204, 201, 20401, 20101),
				TestDb.model(201, "HM", "H", "C", "E"), TestDb.model(202, "DM2", "D", "H"), TestDb.model(203, "HC", "H", "C"),
				new String[] {
					"CREATE TABLE H (H_ID INTEGER PRIMARY KEY, H_NM TEXT)",
					"CREATE TABLE C (C_H INTEGER, C_SEQ INTEGER, C_NM TEXT, PRIMARY KEY (C_H, C_SEQ))",
					"CREATE TABLE E (E_H INTEGER PRIMARY KEY, E_NOTE TEXT)",
					"CREATE TABLE D (H_ID INTEGER, D_SEQ INTEGER, PRIMARY KEY (H_ID, D_SEQ))",
					"INSERT INTO H VALUES (0, 'b'), (1, 'a'), (2, 'b'), (3, 'c')",
					"INSERT INTO C VALUES (1, 1, 'a1'), (1, 2, 'a2'), (2, 1, 'b1'), (3, 1, 'c1')" }, more));
	}

	@BeforeEach
	void setUp() throws Exception {
		config();
	}

	@AfterEach
	void tearDown() {
		AppFactoryClf.closeInstance();
	}

	/**
	 * Runs initMod on the model before any test uses it.
	 */
	DataModel model(String name) throws Exception {
		DataModel md = AppFactoryClf.getInstanceDataModel(name);
		AppFactoryClf.getInstance().initMod("SYS", md);
		return md;
	}

	DataModel loaded(String name) throws Exception {
		DataModel md = model(name);
		// Retrieves from the top unit with no condition and no parameters.
		md.retrieve((DataUnit) md.topUnit(), null, null, true, null);
		return md;
	}

	/**
	 * Reads column col of every row, in row order.
	 */
	static List<Object> col(ResultUnit u, String col) {
		List<Object> rtn = new ArrayList<Object>();
		for (int i = 0; i < u.getRowCnt(); i++)
			rtn.add(u.get(i, col));
		return rtn;
	}

	@Test
	void relationsTakeTheirTypeFromTheSubjectsKey() throws Exception {
		// Relations are named subject, owner, column. C_H is only part of C's key, giving child,
		// while E_H is all of E's key, giving extension.
		DataModel md = model("HM");
		assertEquals(RelationType.child, md.getRelation("C H C_H").getType());
		assertEquals(RelationType.extension, md.getRelation("E H E_H").getType());
		// D is added before its owner H, and its key column shares H's key name
		assertEquals(RelationType.child, model("DM2").getRelation("D H H_ID").getType());
	}

	@Test
	void removeUnitDropsRelationsToAbsentUnits() throws Exception {
		DataModel md = model("DM2");
		// D's relation to the removed H stays but is no longer linked. Relations of units never in
		// DM2 throw when asked for.
		md.removeUnit("H");
		assertFalse(md.getRelation("D H H_ID").isLinked());
		assertThrows(RuntimeException.class, () -> md.getRelation("C H C_H"));
		assertThrows(RuntimeException.class, () -> md.getRelation("E H E_H"));
	}

	@Test
	void retrieveThroughRelationsKeepsTheCallersWhere() throws Exception {
		// H_ID is the identity column: rows with H_ID <= 0 stay out
		config("UPDATE SM020 SET SM020_13 = 'I' WHERE SM020_15 = 20101");
		// The config call above marks column 20101, H_ID, so H's row 0 is left out of every
		// retrieve here.
		DataModel md = model("HC");
		DataUnit h = md.getDataUnit("H");
		// The condition selects names a and b, giving rows 1 and 2 (row 0 also has b but is
		// excluded). C follows with a1, a2 and b1.
		md.retrieve(h, "H_NM = :x OR H_NM = :y", Map.of("x", "a", "y", "b"), true, null);
		assertEquals(List.of(1, 2), col(h, "H_ID"));
		assertEquals(List.of("a1", "a2", "b1"), col(md.getDataUnit("C"), "C_NM"));
		// the head's own query holds a value that its children's retrieve needs too
		h.changeVO("SELECT H.* FROM H WHERE H_NM = :n", Map.of("n", "b"), null);
		// With no condition, the query set by changeVO decides the result: only row 2. C's
		// retrieve also needs n to return just b1.
		md.retrieve(h, null, null, true, null);
		assertEquals(List.of(2), col(h, "H_ID"));
		assertEquals(List.of("b1"), col(md.getDataUnit("C"), "C_NM"));
	}

	@Test
	void rowsWithEvents() throws Exception {
		DataModel md = loaded("HC");
		DataUnit c = md.getDataUnit("C");
		List<String> events = new ArrayList<String>();
		c.ErowNewed().addEventResponse(a -> events.add("new"));
		c.ErowDeleting().addEventResponse(a -> events.add("deleting"));
		c.Einputed().addEventResponse(a -> events.add("input " + a.getNewValue()));

		// H's row at index 1 holds H_ID 1, and a new C row takes its C_H from the current H row.
		md.getDataUnit("H").setCurrent(md.getDataUnit("H").getDataRow(1));
		DataRow n1 = c.newRow();
		assertEquals(1, n1.get("C_H"));
		n1.input("C_SEQ", 3);
		DataRow n2 = c.newRow();
		n2.input("C_SEQ", 4);
		c.setCurrent(n1);
		// Deleting the current row moves current on to the other new row, n2.
		c.deleteRow(n1);
		assertSame(n2, c.getCurrent());
		// 5 is the four C rows loaded plus n2.
		assertEquals(5, c.getRowCnt());
		c.deleteRow(n2);
		assertEquals(4, c.getRowCnt());
		// Deleted new rows vanish at once and leave no change behind. The two deleting events come
		// from n1 and n2.
		assertFalse(c.isChanged());
		assertEquals(List.of("new", "input 3", "new", "input 4", "deleting", "deleting"), events);

		// two saved rows deleted, then all accepted
		c.deleteRow(c.getDataRow(0));
		// The deleted row 0 stays in place with state deleted, so index 1 is still a2. accept then
		// removes both, leaving b1 and c1.
		c.deleteRow(c.getDataRow(1));
		assertEquals(RowState.deleted, c.getDataRow(0).getState());
		c.accept();
		assertEquals(List.of("b1", "c1"), col(c, "C_NM"));

		c.getDataRow(0).input("C_NM", "x");
		c.getDataRow(1).input("C_NM", "y");
		// reject undoes both edits and the deletion, and restores the notmodified state.
		c.deleteRow(c.getDataRow(1));
		c.reject();
		assertEquals(List.of("b1", "c1"), col(c, "C_NM"));
		assertEquals(RowState.notmodified, c.getDataRow(1).getState());
		assertFalse(c.isChanged());
	}

	@Test
	void findAndClone() throws Exception {
		DataModel md = loaded("HC");
		DataUnit c = md.getDataUnit("C");
		List<DataCol> cols = List.of(c.getDataCol("C_H"));
		// The search from index 1 skips a1 at index 0 and returns a2. From index 0 both rows with
		// C_H 1 are found.
		assertEquals("a2", c.findDataRow(1, cols, List.of(1), null).get("C_NM"));
		assertEquals(2, c.findDataRows(0, cols, List.of(1), null).size());
		c.deleteRow(c.getDataRow(0));
		// With RowState.deleted, only deleted rows are searched, and a1 is the one with C_H 1.
		assertEquals(1, c.findDataRows(0, cols, List.of(1), null, RowState.deleted).size());
		// The array overload returns null when no row matches.
		assertNull(c.findDataRow(0, new DataCol[] {c.getDataCol("C_NM")}, new Object[] {"zz"}, null));

		// A cloned unit keeps the columns but has no rows. A cloned model keeps unit order H, C
		// and the relation, but has its own units.
		DataUnit uc = c.clone();
		assertEquals(c.getColCnt(), uc.getColCnt());
		assertEquals(0, uc.getRowCnt());
		DataModel mc = md.clone();
		assertEquals(List.of("H", "C"), List.of(mc.getUnit(0).getName(), mc.getUnit(1).getName()));
		assertEquals(RelationType.child, mc.getRelation("C H C_H").getType());
		assertNotSame(md.getDataUnit("C"), mc.getDataUnit("C"));
	}

	@Test
	void updateFlowsTheNewKeyIntoTheChildOnTheGivenConnection() throws Exception {
		DataModel md = model("HC");
		DataUnit h = md.getDataUnit("H"), c = md.getDataUnit("C");
		md.retrieve(h, "1 = 0", null, true, null);
		// A second SQLite connection to the same map.dat file, given to both units. After the
		// update it is asserted to be still open.
		Conn given = new ConnClf(DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("map.dat")), "G", Dbms.Sqlite);
		h.setGivenConn(given);
		c.setGivenConn(given);
		h.newRow().input("H_NM", "d");
		DataRow cr = c.newRow();
		cr.input("C_SEQ", 1);
		cr.input("C_NM", "d1");
		// The new H row gets H_ID 4, after the existing 3, and the child row's C_H is set to 4 as
		// well.
		md.update(new ModelSaveReturn(2));
		assertFalse(given.isClosed());
		assertEquals(4, h.get(0, "H_ID"));
		assertEquals(4, c.get(0, "C_H"));
		// Read through the separate config connection, so the child row is visible outside the
		// given connection.
		assertEquals(List.of("d1"), DbUtil.fillFirstColumn(cfg.getConnection(), "SELECT C_NM FROM C WHERE C_H = 4", true));
		given.close();
	}

	@Test
	void fillModelFromJoinedRows() throws Exception {
		DataModel md = model("HC");
		// Each joined row repeats its H columns. 4 equals the number of joined rows; H keeps the
		// three distinct ids, while C gets all four rows.
		ResultUnit data = DbUtil.fillResultUnit(cfg.getConnection(), "SELECT H.*, C.* FROM H JOIN C ON C_H = H_ID ORDER BY H_ID, C_SEQ", true);
		assertEquals(4, ModelUtil.fillDataModel(data, md, true));
		assertEquals(List.of(1, 2, 3), col(md.getUnit("H"), "H_ID"));
		assertEquals(List.of("a1", "a2", "b1", "c1"), col(md.getUnit("C"), "C_NM"));
	}

	@Test
	void wideDecimalsKeepTheirDigits() throws Exception {
		// Calling config again adds unit P with P_AMT at width 12 with 2 decimals, stored in
		// SQLite as REAL. Its twelve digits must come back unchanged as 1234567890.12.
		config(TestDb.all(TestDb.unit(205, "P", "0", "P_ID N 9 0 N 0", "P_AMT N 12 2 Y 0"),
				new String[] { "CREATE TABLE P (P_ID INTEGER PRIMARY KEY, P_AMT REAL)", "INSERT INTO P VALUES (1, 1234567890.12)" }));
		DataUnit p = AppFactoryClf.getInstanceDataUnit("P");
		p.retrieve(null, null, true, null);
		assertEquals(1234567890.12, p.get(0, "P_AMT"));
	}

	@Test
	void settingHandlerMayReplaceTheValue() throws Exception {
		ResultUnit u = DbUtil.fillResultUnit(cfg.getConnection(), "SELECT H_NM FROM H", true);
		// The setting handler replaces the new value before it is stored, so q is kept as Q.
		u.Esetting().addEventResponse(a -> a.setNewValue(a.getNewValue().toString().toUpperCase()));
		u.set(0, 0, "q");
		assertEquals("Q", u.get(0, 0));
	}
}
