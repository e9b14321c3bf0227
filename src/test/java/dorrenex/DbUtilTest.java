/*
 * Tests DbUtil on a SQLite file built from a line-oriented SQL script: filling result units, maps,
 * single columns and scalars, and running updates and existence checks. Also checks that bound
 * values stay out of the log, that a relative target path is kept as given, and that a script with
 * a failing statement leaves no tables behind. No AfterEach exists here, so the method closes the
 * factory singleton itself.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.ResultUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DbUtilTest {

	@TempDir
	Path dir;

	@Test
	void initFromLineFileThenFillAndUpdate() throws Exception {
		// result units are made through the config database's class map
		TestDb.config(dir);
		Path lines = dir.resolve("init.sql");
		// Statements end with a semicolon; the script also holds a comment line and a blank line.
		Files.writeString(lines, "-- skipped with a UTF charset\nCREATE TABLE T (A INTEGER, B TEXT);\n\nINSERT INTO T VALUES (1, 'x');\nINSERT INTO T VALUES (2, 'y');\n");
		String db = dir.resolve("t.dat").toString();
		DbUtil.initSqliteBase(lines.toString(), "utf-8", db);
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// The last argument true keeps the connection open after the call.
			ResultUnit u = DbUtil.fillResultUnit(con, "SELECT * FROM T ORDER BY A", true);
			assertEquals(2, u.getRowCnt());
			assertEquals("y", u.get(1, "B"));
			// The list supplies the value for the ? placeholder.
			List<Map<String, Object>> maps = DbUtil.fillListMap(con, "SELECT B FROM T WHERE A = ?", List.of(2), true);
			assertEquals(List.of(Map.of("B", "y")), maps);
			// bound values stay out of the log
			java.io.PrintStream out = System.out;
			java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
			// Standard output is captured so the test can search the log text.
			System.setOut(new java.io.PrintStream(log));
			try {
				DbUtil.fillListMap(con, "SELECT B FROM T WHERE B = ?", List.of("secret"), true);
			} finally {
				System.setOut(out);
			}
			assertFalse(log.toString().contains("secret"), log.toString());
			assertEquals(List.of("x", "y"), DbUtil.fillFirstColumn(con, "SELECT B FROM T ORDER BY A", true));
			// The maximum comes back as an Integer for a SQLite INTEGER column.
			assertEquals(2, (Integer) DbUtil.exeScalar(con, "SELECT MAX(A) FROM T", true));
			// Both rows satisfy A > 0, so the update count is 2.
			assertEquals(2, DbUtil.exeUpdate(con, "UPDATE T SET B = ? WHERE A > ?", List.of("z", 0), true));
			assertTrue(DbUtil.existInTable(con, "T", "B = ?", List.of("z"), true));
			assertFalse(DbUtil.existInTable(con, "T", "B = ?", List.of("x"), true));
			assertFalse(con.isClosed());
			// Passing false closes the connection after the call.
			DbUtil.exeScalar(con, "SELECT 1", false);
			assertTrue(con.isClosed());
		}
		// a relative path stays relative to the working directory
		Path rel = Path.of("target", "rel-init.dat");
		Files.deleteIfExists(rel);
		DbUtil.initSqliteBase(lines.toString(), "utf-8", rel.toString());
		// A non-empty file shows the database was written at the relative path.
		assertTrue(Files.size(rel) > 0);
		Files.delete(rel);
		// a failing line rolls the whole file back
		Files.writeString(lines, "--\nCREATE TABLE U (A INTEGER);\nNOT SQL;\n");
		String db2 = dir.resolve("u.dat").toString();
		assertThrows(Exception.class, () -> DbUtil.initSqliteBase(lines.toString(), "UTF-8", db2));
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db2)) {
			// An empty sqlite_master shows that table U was rolled back too.
			assertEquals(List.of(), DbUtil.fillFirstColumn(con, "SELECT name FROM sqlite_master", true));
		}
		// The singleton opened by TestDb.config is released here.
		AppFactoryClf.closeInstance();
	}
}
