/*
 * Round-trips table definitions. A DbMap reads tables, columns and keys from a live database and
 * turns column types into config codes with typeDb2Sm. It stores them with saveSm, reads them back
 * with getSmTables, turns them into target types with typeSm2Db, and creates them in a second
 * database with makeDb. describe flattens each table into one line and sorts the lines, so the two
 * sides compare as lists. The path runs on MariaDB, on SQLite files in the temporary directory,
 * and on H2 in SQL Server mode; the last test checks default and type conversion alone.
 */
package dorrenex.map;

import static org.junit.jupiter.api.Assertions.*;

import dorrenex.AppFactoryClf;
import dorrenex.TestDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database -> config tables (system model SM015) -> database. */
public class DbMapTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		// No extra rows: the config database holds only what map.sql creates, and saveSm writes
		// into it.
		TestDb.config(dir);
	}

	@AfterEach
	void tearDown() throws Exception {
		AppFactoryClf.closeInstance();
		TestDb.drop("BT_MAP1");
		TestDb.drop("BT_MAP2");
	}

	/** One line a table: name, caption, columns and keys. */
	static List<String> describe(List<DbTabInfo> tabs) {
		List<String> rtn = new ArrayList<>();
		for (DbTabInfo t : tabs) {
			StringBuilder sb = new StringBuilder(t.tableName + "|" + t.tableRemark);
			// A column contributes name, type, total width, decimal width, nullable flag, default
			// and remark, with a null default printed as null. A key contributes type, name and
			// columns, and a foreign key also the referenced table and columns.
			for (DbTabColInfo c : t.colInfos)
				sb.append("|").append(c.columnName).append(" ").append(c.dataType).append(" ").append(c.totWidth).append(",")
					.append(c.decWidth).append(" ").append(c.isNullable).append(" ").append(c.defaultValue).append(" ").append(c.columnRemark);
			for (DbTabKeyInfo k : t.keyInfos)
				sb.append("|").append(k.keyType).append(" ").append(k.keyName).append(" ").append(k.colNames)
					.append(k.keyType == 'F' ? " " + k.refTabName + k.refColNames : "");
			rtn.add(sb.toString());
		}
		// Sorting whole lines makes the result independent of the order in which the database
		// lists tables.
		rtn.sort(null);
		return rtn;
	}

	/**
	 * Drops and creates db so the test starts empty; the caller closes the connection returned.
	 */
	static Connection maria(String db) throws Exception {
		try (Connection root = DriverManager.getConnection(TestDb.SERVER, "root", "")) {
			TestDb.run(root, "DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
		}
		return DriverManager.getConnection(TestDb.SERVER + db, "root", "");
	}

	@Test
	void roundTripOnMariaDb() throws Exception {
		DbMap map = new DbMapMySql();
		try (Connection c1 = maria("BT_MAP1"); Connection c2 = maria("BT_MAP2")) {
			TestDb.run(c1,
					"CREATE TABLE MT_A (A_ID NUMERIC(9,0) NOT NULL, A_NM VARCHAR(30) NOT NULL DEFAULT 'x' COMMENT 'name', A_AT DATETIME NULL,"
					+ " A_TX TEXT NULL, PRIMARY KEY (A_ID), UNIQUE KEY UK_A_NM (A_ID, A_NM)) COMMENT='table a'",
					"CREATE TABLE MT_B (B_ID NUMERIC(9,0) NOT NULL, B_A NUMERIC(9,0) NULL, B_AMT NUMERIC(10,2) NOT NULL DEFAULT 0, B_NM VARCHAR(30) NULL,"
					+ " B_TX LONGTEXT NULL, PRIMARY KEY (B_ID), CONSTRAINT FK_B_A FOREIGN KEY (B_A, B_NM) REFERENCES MT_A (A_ID, A_NM))");
			// Reads only tables matching MT% in BT_MAP1.
			List<DbTabInfo> tabs = map.getDbTables(c1, "BT_MAP1", "MT%");
			List<String> before = describe(tabs);
			assertEquals("MT_A|table a|A_ID decimal 9,0 N null |A_NM varchar 30,0 N 'x' name|A_AT datetime 0,0 Y null |A_TX text 65535,0 Y null "
					+ "|P PRIMARY [A_ID]|U UK_A_NM [A_ID, A_NM]", before.get(0));
			assertEquals("MT_B||B_ID decimal 9,0 N null |B_A decimal 9,0 Y null |B_AMT decimal 10,2 N 0.00 |B_NM varchar 30,0 Y null "
					+ "|B_TX longtext 2147483647,0 Y null |P PRIMARY [B_ID]|F FK_B_A [B_A, B_NM] MT_A[A_ID, A_NM]", before.get(1));
			// LONGTEXT is not among the types DbMapMySql lists, so the copy has a BLOB
			before.set(1, before.get(1).replace("longtext 2147483647", "blob 65535"));
			// The conversion works on tabs in place, so these same objects are saved next, while
			// before keeps MariaDB's type names.
			map.typeDb2Sm(tabs);
			// a foreign key whose table is not saved yet is kept without it
			map.saveSm(tabs.stream().filter(x -> x.tableName.equals("MT_B")).toList());
			// The final describe shows FK_B_A present, so this save of both tables adds the key
			// that was left out while MT_A was unsaved.
			map.saveSm(tabs);
			// saved twice, the rows are found again instead of added
			map.saveSm(tabs.subList(0, 1));
			// Two tables come back even though MT_A was saved three times and MT_B twice.
			tabs = map.getSmTables("MT%");
			assertEquals(2, tabs.size());
			map.typeSm2Db(tabs);
			// Creates the tables in BT_MAP2 through c2, then reads them back for comparison with
			// before, which includes the BLOB swap.
			map.makeDb(tabs, c2, "", true);
			assertEquals(before, describe(map.getDbTables(c2, "", "MT%")));
		}
	}

	@Test
	void schemasOnMariaDb() throws Exception {
		try (Connection c1 = maria("BT_MAP1");
				Connection c = DriverManager.getConnection(TestDb.SERVER + "BT_MAP1?useCatalogTerm=SCHEMA", "root", "")) {
			// The second connection's URL sets useCatalogTerm=SCHEMA, and getDbSchemas on it must
			// include BT_MAP1, which c1 just created.
			assertTrue(new DbMapMySql().getDbSchemas(c).contains("BT_MAP1"));
		}
	}

	/** Tables, columns and keys in the config's type codes. */
	static List<String> describeSm(DbMap map, List<DbTabInfo> tabs) {
		// Converts in place, so the lines hold config codes such as N and C instead of SQLite's
		// names.
		map.typeDb2Sm(tabs);
		return describe(tabs);
	}

	@Test
	void roundTripOnSqlite() throws Exception {
		DbMap map = new DbMapSqlite();
		try (Connection c1 = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("s1.db"));
				Connection c2 = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("s2.db"))) {
			TestDb.run(c1,
					"CREATE TABLE ST_A (A_ID INTEGER NOT NULL, A_NM VARCHAR(30) NOT NULL DEFAULT 'x', A_AMT NUMERIC(10,2),"
					+ " PRIMARY KEY (A_ID), UNIQUE (A_NM))",
					"CREATE TABLE ST_B (B_ID INTEGER NOT NULL PRIMARY KEY, B_A INTEGER REFERENCES ST_A, B_NO VARCHAR(9))",
					"CREATE UNIQUE INDEX UK_B_NO ON ST_B (B_NO, B_A)");
			// Read twice, because tabs is converted and saved while before is converted
			// separately, so the lists share no objects.
			List<DbTabInfo> tabs = map.getDbTables(c1, null, "ST%");
			List<String> before = describeSm(map, map.getDbTables(c1, null, "ST%"));
			// Where the DDL gives no names, the expected key names are PK_ plus the table, UK_
			// plus table and column, and FK_ plus table and column. The index keeps its own name,
			// UK_B_NO.
			assertEquals(List.of("ST_A||A_ID N 0,0 N null |A_NM C 30,0 N x |A_AMT N 10,2 Y null |P PK_ST_A [A_ID]|U UK_ST_A_A_NM [A_NM]",
					"ST_B||B_ID N 0,0 N null |B_A N 0,0 Y null |B_NO C 9,0 Y null |P PK_ST_B [B_ID]|U UK_B_NO [B_NO, B_A]|F FK_ST_B_B_A [B_A] ST_A[A_ID]"),
					before);
			map.typeDb2Sm(tabs);
			map.saveSm(tabs);
			tabs = map.getSmTables("ST%");
			map.typeSm2Db(tabs);
			map.makeDb(tabs, c2, "", true);
			// Read back from schema main of c2 and converted the same way, the copy must match
			// before line for line.
			assertEquals(before, describeSm(map, map.getDbTables(c2, "main", "ST%")));
			// the copied INTEGER PRIMARY KEY still numbers new rows
			TestDb.run(c2, "INSERT INTO ST_B (B_NO) VALUES ('n')");
			assertEquals(List.of(1), dorrenex.DbUtil.fillFirstColumn(c2, "SELECT B_ID FROM ST_B", true));
		}
	}

	/** An H2 database with the SQL Server stand-in of stubs/. */
	static Connection h2(String db) throws Exception {
		// Each name gives its own in-memory H2 database, which lasts while this connection is
		// open. RUNSCRIPT reads stubs/sqlserver-h2.sql relative to the working directory.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";MODE=MSSQLServer");
		TestDb.run(c, "RUNSCRIPT FROM 'stubs/sqlserver-h2.sql'");
		return c;
	}

	/** Tables, columns and keys without the types, which H2 names its own way. */
	static List<String> structure(List<DbTabInfo> tabs) {
		for (DbTabInfo t : tabs)
			for (DbTabColInfo c : t.colInfos) {
				// Type names and total widths are blanked on both sides, but decimal widths
				// remain, which is why A_AMT shows 0,2.
				c.dataType = "";
				c.totWidth = 0;
			}
		return describe(tabs);
	}

	@Test
	void sqlServerFormsOnH2() throws Exception {
		DbMap map = new DbMapSqlServer();
		try (Connection c1 = h2("q1"); Connection c2 = h2("q2")) {
			TestDb.run(c1,
					"CREATE TABLE QT_A (A_ID INT NOT NULL, A_NM VARCHAR(30) DEFAULT 'x' NOT NULL, A_AMT DECIMAL(10,2) NULL, A_AT DATETIME NULL,"
					+ " CONSTRAINT PK_QT_A PRIMARY KEY (A_ID), CONSTRAINT UK_QT_A UNIQUE (A_NM))",
					"CREATE TABLE QT_B (B_ID INT NOT NULL, B_A INT NULL, CONSTRAINT PK_QT_B PRIMARY KEY (B_ID),"
					+ " CONSTRAINT FK_QT_B FOREIGN KEY (B_A) REFERENCES QT_A (A_ID))",
					"EXEC sp_addextendedproperty 'MS_Description', 'table a', 'SCHEMA', 'dbo', 'TABLE', 'QT_A'",
					"EXEC sp_addextendedproperty 'MS_Description', 'name', 'SCHEMA', 'dbo', 'TABLE', 'QT_A', 'COLUMN', 'A_NM'");
			// tabs keeps the real types for conversion while before is blanked, so the two lists
			// must come from separate reads.
			List<DbTabInfo> tabs = map.getDbTables(c1, "", "QT%");
			List<String> before = structure(map.getDbTables(c1, "", "QT%"));
			assertEquals(List.of("QT_A|table a|A_ID  0,0 N null |A_NM  0,0 N 'x' name|A_AMT  0,2 Y null |A_AT  0,0 Y null |P PK_QT_A [A_ID]|U UK_QT_A [A_NM]",
					"QT_B||B_ID  0,0 N null |B_A  0,0 Y null |P PK_QT_B [B_ID]|F FK_QT_B [B_A] QT_A[A_ID]"), before);
			// the names SQL Server gives these types, which H2 names its own way
			String[][] types = {{"int", "varchar", "decimal", "datetime"}, {"int", "int"}};
			// The loop expects QT_A before QT_B, each with its columns in declared order.
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < types[i].length; j++)
					tabs.get(i).colInfos.get(j).dataType = types[i][j];
			map.typeDb2Sm(tabs);
			map.typeSm2Db(tabs);
			// The config round trip must rebuild the full type text of the DECIMAL column,
			// precision and scale included.
			assertEquals("DECIMAL(10,2)", tabs.get(0).colInfos.get(2).dataTypeStr);
			map.makeDb(tabs, c2, "", true);
			assertEquals(before, structure(map.getDbTables(c2, "", "QT%")));
		}
	}

	/** One table with one column of the given type and default. */
	static List<DbTabInfo> column(String type, String def) {
		DbTabInfo t = new DbTabInfo();
		DbTabColInfo c = new DbTabColInfo();
		c.dataType = type;
		c.defaultValue = def;
		t.colInfos = List.of(c);
		return List.of(t);
	}

	/**
	 * Converts a one-column table and returns the default as the config stores it.
	 */
	static String smDefault(DbMap map, String type, String def) {
		List<DbTabInfo> t = column(type, def);
		map.typeDb2Sm(t);
		return t.get(0).colInfos.get(0).defaultValue;
	}

	@Test
	void textDefaultsAsTheCatalogueKeepsThemAndNumbersWithoutWidth() {
		// The SQL Server forms arrive wrapped in parentheses, one with N before the text. The
		// Oracle form has a trailing space. All must reduce to the bare text.
		assertEquals("abc", smDefault(new DbMapSqlServer(), "nvarchar", "(N'abc')"));
		assertEquals("x", smDefault(new DbMapSqlServer(), "varchar", "('x')"));
		assertEquals("anon", smDefault(new DbMapOracle(), "VARCHAR2", "'anon' "));
		// a number read without a width is written without a size
		List<DbTabInfo> n = column("N", null);
		// totWidth keeps its int default of 0 here, and the Oracle type must come out as plain
		// NUMBER.
		new DbMapOracle().typeSm2Db(n);
		assertEquals("NUMBER", n.get(0).colInfos.get(0).dataTypeStr);
	}
}
