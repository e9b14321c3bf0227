/*
 * Integration tests of automatic numbering, run on a MariaDB business database. setUp defines unit
 * DOC and model DOCM in the configuration, writes the numbering rows into the business tables and
 * registers an Oracle-mode account on the same database. Numbers are made either while rows are
 * saved through AppFactoryClf or by calling Scc directly: getInfo loads one numbering rule, then
 * each code call returns the next number. A failing part aborts the save, so no row is written.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataRow;
import garvavel.DataUnit;

import dorrenex.map.MapFactory;
import dorrenex.map.Scc;

import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Code numbers for DOC_NO by the category in DOC_CAT: acme gives A- + date + serial, bolt B- +
 * serial, cogs C- + base-36 serial, over a two-digit serial, and seq S- + a database sequence. The
 * account BT_CODE_ORA reaches the same database in a session with sql_mode=ORACLE as Dbms Oracle.
 */
public class CodeTest {
	/**
	 * Both accounts reach one database, so dropping DB also removes what ORA sees.
	 */
	static final String DB = "BT_CODE", ORA = "BT_CODE_ORA";
	/**
	 * Computed once from the run day, so the expected dated numbers follow whatever day the tests
	 * run.
	 */
	static final String DAY = new SimpleDateFormat("yyMMdd").format(new Date());

	@TempDir
	Path dir;
	Connection biz;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.config(dir, TestDb.all(
				TestDb.unit(401, "DOC", "0", "DOC_ID N 9 0 N 1", "DOC_NO C 20 0 N 0", "DOC_CAT C 10 0 N 0"),
				TestDb.key(401, "P", 401, 0, 40101, 0), TestDb.model(401, "DOCM", "DOC")));
		biz = TestDb.business(DB,
				"CREATE TABLE DOC (DOC_ID INT PRIMARY KEY, DOC_NO VARCHAR(20) NOT NULL, DOC_CAT VARCHAR(10) NOT NULL)",
				"CREATE SEQUENCE SQ_DOC",
				"INSERT INTO SC VALUES (1, 'acme', 'DOC', 'DOC_CAT'), (2, 'bolt', 'DOC', 'DOC_CAT'), (3, 'cogs', 'DOC', 'DOC_CAT'), (4, 'over', 'DOC', 'DOC_CAT'), (5, 'seq', 'DOC', 'DOC_CAT')",
				"INSERT INTO SCC VALUES (1, 0), (2, 0), (3, 0), (4, 0), (5, 0)",
				"INSERT INTO SCCU VALUES ('DOC', 'DOC_NO', 1, 1, 'N', NULL), ('DOC', 'DOC_NO', 2, 2, 'N', NULL), ('DOC', 'DOC_NO', 3, 3, 'N', NULL), ('DOC', 'DOC_NO', 4, 4, 'N', NULL), ('DOC', 'DOC_NO', 5, 5, 'N', NULL)",
				"INSERT INTO SCCP VALUES (1, 1, 1, 2, 'A-', NULL), (1, 2, 4, 6, NULL, 'yyMMdd'), (1, 3, 3, 4, NULL, '?'), (2, 1, 1, 2, 'B-', NULL), (2, 2, 3, 4, NULL, '?')",
				"INSERT INTO SCCP VALUES (3, 1, 1, 2, 'C-', NULL), (3, 2, 7, 3, NULL, '?'), (4, 1, 3, 2, NULL, '?'), (5, 1, 1, 2, 'S-', NULL), (5, 2, 5, 4, 'SQ_DOC', NULL)",
				"INSERT INTO SCCL VALUES (101, 3, 'C-   ', 35), (102, 4, '  ', 99)");
		// SM065 declares a connection type whose Dbms is Oracle but which uses the MariaDB driver
		// in sql_mode=ORACLE; SM070 and SM075 bind account ORA to it.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(),
				"INSERT INTO SM065 VALUES ('ORA', 'Oracle', 'org.mariadb.jdbc.Driver', '" + TestDb.SERVER + DB + "?sessionVariables=sql_mode=ORACLE')",
				"INSERT INTO SM070 VALUES ('" + ORA + "', 'ORA', 'root', '')",
				"INSERT INTO SM075 VALUES ('" + ORA + "', '" + ORA + "', '')");
	}

	@AfterEach
	void tearDown() throws Exception {
		// The singleton is closed before the database is dropped.
		AppFactoryClf.closeInstance();
		biz.close();
		TestDb.drop(DB);
	}

	/** Saves new DOC rows with the given numbers and categories through the model. */
	static void insert(String acc, String... noCats) throws Exception {
		StringBuilder ids = new StringBuilder(), nos = new StringBuilder(), cats = new StringBuilder(), tids = new StringBuilder();
		// noCats holds pairs of number and category, so the loop steps by two.
		for (int i = 0; i < noCats.length; i += 2) {
			String sep = i > 0 ? "," : "";
			// Ids run -1, -3, -5 for three pairs.
			ids.append(sep).append(-1 - i);
			// A null number is sent as JSON null, so the save must generate it; a given number is
			// sent as a string.
			nos.append(sep).append(noCats[i] == null ? "null" : "\"" + noCats[i] + "\"");
			cats.append(sep).append("\"").append(noCats[i + 1]).append("\"");
			// Row ids run 1, 3, 5, matching the ids above.
			tids.append(sep).append(i + 1);
		}
		AppFactoryClf.instanceJsonSaveDataModel(acc, "{\"t\":\"DataModel\",\"c\":\"\",\"n\":\"DOCM\",\"u\":[{\"t\":\"DataUnit\",\"n\":\"DOC\","
				+ "\"i\":[{\"p\":[" + ids + "]},{\"p\":[" + nos + "]},{\"p\":[" + cats + "]}],\"it\":[" + tids + "]}]}", 1, "ann");
	}

	List<Object> numbers() throws Exception {
		// Ordering by DOC_ID returns the numbers in the order they were inserted.
		return DbUtil.fillFirstColumn(biz, "SELECT DOC_NO FROM DOC ORDER BY DOC_ID", true);
	}

	@Test
	void serialsPerReferenceAndCategory() throws Exception {
		insert(DB, null, "acme", null, "acme", "MINE", "acme", null, "bolt", null, "cogs");
		// The two acme rows share today's reference and take serials 0001 and 0002. MINE keeps its
		// own value and uses no serial. bolt counts on its own. The cogs SCCL row holds 35, so the
		// next serial is 36, which is "10" in base 36 and is padded to three digits as "010".
		assertEquals(List.of("A-" + DAY + "0001", "A-" + DAY + "0002", "MINE", "B-0001", "C-010"), numbers());
		// The over SCCL row holds 99; the next serial, 100, does not fit in two digits.
		Exception e = assertThrows(RuntimeException.class, () -> insert(DB, null, "over"));
		assertEquals("流水號已超過最大值，無法自動編號！", e.getMessage());
	}

	@Test
	void recycledSerialComesFirst() throws Exception {
		// SCC_RC = 1 turns on recycling for rule 1, and the SCCR row offers serial 7 under today's
		// reference.
		TestDb.run(biz, "UPDATE SCC SET SCC_RC = 1 WHERE SCC_ID = 1", "INSERT INTO SCCR VALUES (1, 'A-" + DAY + "    ', 7)");
		insert(DB, null, "acme", null, "acme");
		// The recycled 7 is used first, then a fresh serial starts at 0001.
		assertEquals(List.of("A-" + DAY + "0007", "A-" + DAY + "0001"), numbers());
		// A recycled serial is removed once it is used.
		assertEquals(List.of(), DbUtil.fillFirstColumn(biz, "SELECT SCCR_SEQ FROM SCCR", true));
	}

	@Test
	void sequencesAndSccOnOracle() throws Exception {
		// The seq rule takes its serial from sequence SQ_DOC, so the first save gives S-0001.
		insert(ORA, null, "seq");
		assertEquals(List.of("S-0001"), numbers());

		Conn con = AppFactoryClf.getInstanceConnection(ORA);
		Scc scc = new Scc();
		scc.getInfo(5L, con);
		// A direct code call draws the sequence's next value.
		assertEquals("S-0002", scc.code(Map.of()));
		scc.getInfo(1L, con);
		assertEquals("A-" + DAY + "0001", scc.code(Map.of()));
		// Consecutive code calls on one Scc advance the serial.
		assertEquals("A-" + DAY + "0002", scc.code(Map.of()));
		con.close();
		// SCCL_LAST keeps the 2 reached by the direct calls.
		assertEquals(List.of(2L), DbUtil.fillFirstColumn(biz, "SELECT SCCL_LAST FROM SCCL WHERE SCCL_SCC = 1", true));
		// No SCC row 9 exists, so getInfo fails.
		assertThrows(RuntimeException.class, () -> new Scc().getInfo(9L, AppFactoryClf.getInstanceConnection(ORA)));
	}

	@Test
	void partsThatFailStopTheCode() throws Exception {
		// Rule 6 names a sequence that does not exist, and rule 7 calls a function NO_FN that does
		// not exist.
		TestDb.run(biz, "INSERT INTO SC VALUES (6, 'noseq', 'DOC', 'DOC_CAT'), (7, 'noref', 'DOC', 'DOC_CAT')", "INSERT INTO SCC VALUES (6, 0), (7, 0)",
				"INSERT INTO SCCU VALUES ('DOC', 'DOC_NO', 6, 6, 'N', NULL), ('DOC', 'DOC_NO', 7, 7, 'N', NULL)",
				"INSERT INTO SCCP VALUES (6, 1, 1, 2, 'X-', NULL), (6, 2, 5, 4, 'NO_SEQ', NULL), (7, 1, 1, 2, 'Y-', NULL), (7, 2, 3, 4, NULL, 'NO_FN(?)')");
		for (String cat : new String[] {"noseq", "noref"})
			assertThrows(RuntimeException.class, () -> insert(ORA, null, cat));
		// Both failures abort the save, so no DOC row is written.
		assertEquals(List.of(), numbers());
		Conn con = AppFactoryClf.getInstanceConnection(ORA);
		for (long id : new long[] {6, 7}) {
			Scc scc = new Scc();
			scc.getInfo(id, con);
			assertThrows(RuntimeException.class, () -> scc.code(Map.of()));
		}
		con.close();
	}

	@Test
	void dateFieldOfFiveKeepsOneYearDigit() throws Exception {
		// Rule 8 has a single part of type 2 and length 5, read from column DOC_AT.
		TestDb.run(biz, "INSERT INTO SC VALUES (8, 'day', 'DOC', 'DOC_CAT')", "INSERT INTO SCC VALUES (8, 0)",
				"INSERT INTO SCCU VALUES ('DOC', 'DOC_NO', 8, 8, 'N', NULL)", "INSERT INTO SCCP VALUES (8, 1, 2, 5, 'DOC_AT', NULL)");
		DataUnit doc = AppFactoryClf.getInstanceDataUnit("DOC");
		// DOC_AT is added only to the in-memory unit; the DOC table has no such column, and
		// makeCode reads the value from the row.
		doc.addCol("DOC_AT", Date.class, 19, 0);
		DataRow r = doc.newRow();
		r.set("DOC_CAT", "day");
		r.set("DOC_AT", new SimpleDateFormat("yyyyMMdd").parse("20260315"));
		Conn con = AppFactoryClf.getInstanceConnection(DB);
		MapFactory map = AppFactoryClf.getInstanceMap();
		// A five-character date part keeps the last year digit and the full month and day.
		assertEquals("60315", map.makeCode(r, map.getTableCode("DOC", con), map.getTableCodeParts("DOC", con), con));
		con.close();
	}

	@Test
	void sccOnOracleNumberColumns() throws Exception {
		// The numbering columns are switched to DECIMAL(19). Rule 3 gets recycled serial 9 and a
		// last serial reset to 0.
		TestDb.run(biz, "ALTER TABLE SCC MODIFY SCC_ID DECIMAL(19), MODIFY SCC_RC DECIMAL(19)", "ALTER TABLE SCCL MODIFY SCCL_ID DECIMAL(19), MODIFY SCCL_LAST DECIMAL(19)",
				"ALTER TABLE SCCR MODIFY SCCR_SEQ DECIMAL(19)", "UPDATE SCC SET SCC_RC = 1 WHERE SCC_ID = 3", "INSERT INTO SCCR VALUES (3, 'C-   ', 9)",
				"UPDATE SCCL SET SCCL_LAST = 0 WHERE SCCL_SCC = 3");
		Conn con = AppFactoryClf.getInstanceConnection(ORA);
		Scc scc = new Scc();
		scc.getInfo(3L, con);
		// The recycled 9 comes first, then 1 and 2 follow from the reset counter.
		assertEquals(List.of("C-009", "C-001", "C-002"), List.of(scc.code(Map.of()), scc.code(Map.of()), scc.code(Map.of())));
		con.close();
		// The counter updates its existing SCCL row instead of adding a second one.
		assertEquals(1, DbUtil.fillFirstColumn(biz, "SELECT SCCL_ID FROM SCCL WHERE SCCL_SCC = 3", true).size());
	}
}
