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

	Conn con;

	@BeforeEach
	void open() throws Exception {
		con = new ConnClf(DriverManager.getConnection("jdbc:sqlite::memory:"), "T", Dbms.Sqlite);
		DbUtil.exeUpdate(con.getConnection(), "CREATE TABLE T(A INTEGER, B TEXT, C TEXT)", true);
		DbUtil.exeUpdate(con.getConnection(), "INSERT INTO T VALUES(1,'x','p'),(2,'x',NULL),(3,'y','p')", true);
	}

	@AfterEach
	void close() {
		con.close();
	}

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
		SqlClf sql = new SqlClf("SELECT A FROM [o].T WHERE B = :b ORDER BY A", "C = :c", parms, null, null);
		sql.setOwner("o", "main");
		List<Object> vals = new ArrayList<Object>();
		assertEquals("SELECT A FROM main.T WHERE B = ? AND (C = ?) ORDER BY A", sql.jdbcSql(con, vals));
		assertEquals(List.of("x", "p"), vals);
		assertEquals(List.of(1), firstColumn(DbUtil.prepareStatement(con, sql)));

		sql.setParm("c", null);
		vals.clear();
		assertEquals("SELECT A FROM main.T WHERE B = ? AND (C IS NULL) ORDER BY A", sql.jdbcSql(con, vals));
		assertEquals(List.of(2), firstColumn(DbUtil.prepareStatement(con, sql)));
	}

	@Test
	void unknownParameterIsRefused() {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("z", 1);
		assertThrows(NoSuchElementException.class, () -> DbUtil.prepareStatement(con, "SELECT A FROM T WHERE A = :a", parms));
	}
}
