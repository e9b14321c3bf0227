/*
 * Checks how SqlClf turns a template with :name parameters, an optional extra condition and
 * [owner] markers into JDBC SQL with ? marks, filling a list with the values to bind in mark
 * order. Before each test a fresh in-memory SQLite connection is wrapped as ConnClf and given
 * table T with three rows. The SQL is then run through DbUtil.prepareStatement to check the rows
 * it returns. The sql helper clears the value list before each jdbcSql call, and firstColumn
 * gathers column 1 and closes the statement. The MariaDB test creates and drops its own database
 * BT_SQL.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import bradetec.Dbms;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SqlClfTest {

	/**
	 * Replaced before each test and closed after it, so no rows carry over between tests.
	 */
	Conn con;

	@BeforeEach
	void open() throws Exception {
		// An in-memory SQLite database lives only as long as this connection, so every test sees
		// the same rows: (1,x,p), (2,x,NULL), (3,y,p).
		con = new ConnClf(DriverManager.getConnection("jdbc:sqlite::memory:"), "T", Dbms.Sqlite);
		DbUtil.exeUpdate(con.getConnection(), "CREATE TABLE T(A INTEGER, B TEXT, C TEXT)", true);
		DbUtil.exeUpdate(con.getConnection(), "INSERT INTO T VALUES(1,'x','p'),(2,'x',NULL),(3,'y','p')", true);
	}

	@AfterEach
	void close() {
		con.close();
	}

	/**
	 * Reads column 1 of every row in order, then closes the statement, returning values in the
	 * types the driver gives.
	 */
	private List<Object> firstColumn(PreparedStatement pst) throws Exception {
		List<Object> rtn = new ArrayList<Object>();
		ResultSet rs = pst.executeQuery();
		while (rs.next())
			rtn.add(rs.getObject(1));
		pst.close();
		return rtn;
	}

	@Test
	void templateBecomesJdbcSql() throws Exception {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("b", "x");
		parms.put("c", "p");
		// The second argument is an extra condition: it is joined with AND in parentheses after
		// the template's WHERE and before ORDER BY. setOwner replaces [o]. with main.
		SqlClf sql = new SqlClf("SELECT A FROM [o].T WHERE B = :b ORDER BY A", "C = :c", parms, null, null);
		sql.setOwner("o", "main");
		List<Object> vals = new ArrayList<Object>();
		assertEquals("SELECT A FROM main.T WHERE B = ? AND (C = ?) ORDER BY A", sql.jdbcSql(con, vals));
		// Values follow mark order: the template's :b comes before the condition's :c.
		assertEquals(List.of("x", "p"), vals);
		assertEquals(List.of(1), firstColumn(DbUtil.prepareStatement(con, sql)));

		// A null value turns C = :c into C IS NULL with no mark, which matches row 2, whose C is
		// NULL.
		sql.setParm("c", null);
		vals.clear();
		assertEquals("SELECT A FROM main.T WHERE B = ? AND (C IS NULL) ORDER BY A", sql.jdbcSql(con, vals));
		assertEquals(List.of(2), firstColumn(DbUtil.prepareStatement(con, sql)));
		// a sub-query before the condition leaves it a condition
		parms.remove("b");
		parms.put("c", null);
		// Here C = :c comes after an IN sub-query in the template. With c null it must still
		// become C IS NULL, giving only row 2.
		sql = new SqlClf("SELECT A FROM T WHERE A IN (SELECT A FROM T) AND C = :c", parms, null, null);
		assertEquals(List.of(2), firstColumn(DbUtil.prepareStatement(con, sql)));
	}

	@Test
	void unknownParameterIsRefused() {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("z", 1);
		// :a has no entry in the map, which holds only z, so prepareStatement throws
		// NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> DbUtil.prepareStatement(con, "SELECT A FROM T WHERE A = :a", parms));
	}

	/**
	 * vals is cleared first, so it holds only this call's values.
	 */
	private String sql(Conn c, SqlClf sql, List<Object> vals) throws Exception {
		vals.clear();
		return sql.jdbcSql(c, vals);
	}

	@Test
	void whereValuesBindBeforeTheFixedTail() throws Exception {
		// The template has no WHERE, so the condition becomes a new WHERE before GROUP BY. Its
		// value p is therefore bound ahead of the HAVING's 0.
		SqlClf sql = new SqlClf("SELECT B, COUNT(*) N FROM T GROUP BY B HAVING COUNT(*) > :n", "C = :c", Map.of("n", 0, "c", "p"), null, null);
		List<Object> vals = new ArrayList<Object>();
		assertEquals("SELECT B, COUNT(*) N FROM T WHERE C = ? GROUP BY B HAVING COUNT(*) > ?", sql(con, sql, vals));
		assertEquals(List.of("p", 0), vals);
		// Rows 1 and 3 have C = p, one with B = x and one with B = y. Each group counts 1, which
		// is greater than 0.
		assertEquals(List.of("x", "y"), firstColumn(DbUtil.prepareStatement(con, sql)));
	}

	@Test
	void countPageUnionAndDbmsForms() throws Exception {
		List<Object> vals = new ArrayList<Object>();
		SqlClf sql = new SqlClf("SELECT A FROM T WHERE B = :b", Map.of("b", "x"), null, null);
		// countSql wraps the whole query as a derived table named A and binds the same value.
		assertEquals("SELECT COUNT(*) CNT FROM (SELECT A FROM T WHERE B = ?) A", sql.countSql(con, vals));
		vals.clear();
		// With 10 rows a page and page 3, the rows skipped are (3 - 1) * 10 = 20, so x, 20 and 10
		// are bound. The last argument becomes the ORDER BY.
		assertEquals("SELECT A FROM T WHERE B = ? ORDER BY A LIMIT ?, ?", sql.pageSql(con, vals, 10, 3, "A"));
		assertEquals(List.of("x", 20, 10), vals);
		// The same JDBC connection wrapped as Oracle changes only the text: ROWNUM <= 3 * 10 = 30
		// and RN > 20. A null order adds no ORDER BY.
		Conn ora = new ConnClf(con.getConnection(), "O", Dbms.Oracle);
		vals.clear();
		assertEquals("SELECT * FROM (SELECT A.*,ROWNUM RN FROM (SELECT A FROM T WHERE B = ?) A WHERE ROWNUM <= ?) WHERE RN > ?",
				sql.pageSql(ora, vals, 10, 3, null));
		assertEquals(List.of("x", 30, 20), vals);

		// The condition applies to the union as a whole. The branches give 1 and 2 (x) and 3 (y),
		// and A > 1 leaves 2 and 3.
		sql = new SqlClf("SELECT A FROM T WHERE B = 'x' UNION SELECT A FROM T WHERE B = 'y'", "A > :a", Map.of("a", 1), null, null);
		assertEquals(List.of(2, 3), firstColumn(DbUtil.prepareStatement(con, sql)));

		// This constructor takes no condition. For SQL Server, <UF/> becomes dbo. and FROM DUAL is
		// dropped, leaving two trailing spaces. For Oracle the marker simply goes and FROM DUAL
		// stays.
		sql = new SqlClf("SELECT <UF/>F(A) FROM DUAL", null, null, null);
		assertEquals("SELECT dbo.F(A)  ", sql(new ConnClf(con.getConnection(), "S", Dbms.SqlServer), sql, vals));
		assertEquals("SELECT F(A) FROM DUAL", sql(ora, sql, vals));
	}

	@Test
	void parameterTypesComeFromEveryTable() throws Exception {
		// T2's one row joins T's row A = 1, so every form below must return just 1.
		DbUtil.exeUpdate(con.getConnection(), "CREATE TABLE T2 (A2 INTEGER, D2 TEXT)", true);
		DbUtil.exeUpdate(con.getConnection(), "INSERT INTO T2 VALUES (1, 'q')", true);
		// Each form reaches T2's D2 through a different FROM shape: comma list, JOIN, an alias
		// after a sub-query, and an alias before one.
		for (String fix : new String[] {"SELECT T.A FROM T, T2 WHERE T2.A2 = T.A AND T2.D2 = :d",
				"SELECT T.A FROM T JOIN T2 ON T2.A2 = T.A WHERE T2.D2 = :d",
				"SELECT S.A FROM (SELECT A FROM T) S, T2 U WHERE U.A2 = S.A AND U.D2 = :d",
				"SELECT X.A2 FROM T2 X, (SELECT A FROM T) S WHERE S.A = X.A2 AND X.D2 = :d"}) {
			SqlClf sql = new SqlClf(fix, Map.of("d", "q"), null, null);
			// setNoChar(false) is the setting under which the MariaDB test pads a CHAR value to
			// its width. Each shape must still give row 1.
			sql.setNoChar(false);
			assertEquals(List.of(1), firstColumn(DbUtil.prepareStatement(con, sql)));
		}
		SqlClf del = new SqlClf("DELETE T2 WHERE D2 = :d", Map.of("d", "q"), null, null);
		del.setNoChar(false);
		List<Object> vals = new ArrayList<Object>();
		// A DELETE with no FROM keeps its text, with the parameter turned into a mark.
		assertEquals("DELETE T2 WHERE D2 = ?", sql(con, del, vals));
	}

	@Test
	void charKeyAndUnionWithWhereOnMariaDb() throws Exception {
		// Dropped before creating, so CREATE DATABASE does not fail on a database left behind by
		// an earlier run.
		TestDb.drop("BT_SQL");
		try (java.sql.Connection root = DriverManager.getConnection(TestDb.SERVER, "root", "")) {
			TestDb.run(root, "CREATE DATABASE BT_SQL");
		}
		Conn my = new ConnClf(DriverManager.getConnection(TestDb.SERVER + "BT_SQL", "root", ""), "BT_SQL", Dbms.MySql);
		try {
			TestDb.run(my.getConnection(), "CREATE TABLE K (K_CD CHAR(5) PRIMARY KEY, K_NM VARCHAR(10))", "INSERT INTO K VALUES ('AB', 'n')");
			SqlClf sql = new SqlClf("SELECT K_NM FROM K WHERE K_CD = :k", Map.of("k", "AB"), null, null);
			sql.setNoChar(false);
			List<Object> vals = new ArrayList<Object>();
			sql(my, sql, vals);
			// With setNoChar(false), the value is padded to the CHAR(5) width: AB gets three
			// trailing spaces.
			assertEquals(List.of("AB   "), vals);
			assertEquals(List.of("n"), firstColumn(DbUtil.prepareStatement(my, sql)));
			TestDb.run(my.getConnection(), "INSERT INTO K VALUES ('CD', 'm'), ('EF', 'n')");
			// The condition covers the whole union. The union gives CD (m) and AB and EF (n), and
			// K_CD > AB leaves CD and EF.
			sql = new SqlClf("SELECT K_CD FROM K WHERE K_NM = 'm' UNION SELECT K_CD FROM K WHERE K_NM = :n", "K_CD > :k", Map.of("n", "n", "k", "AB"), null, null);
			assertEquals(List.of("CD", "EF"), firstColumn(DbUtil.prepareStatement(my, sql)));
			// The same result with the condition's value written inline rather than bound.
			sql = new SqlClf("SELECT K_CD FROM K WHERE K_NM = 'm' UNION SELECT K_CD FROM K WHERE K_NM = :n", "K_CD > 'AB'", Map.of("n", "n"), null, null);
			assertEquals(List.of("CD", "EF"), firstColumn(DbUtil.prepareStatement(my, sql)));
		} finally {
			// Runs even when an assert fails, so the connection is closed and BT_SQL dropped.
			my.close();
			TestDb.drop("BT_SQL");
		}
	}
}
