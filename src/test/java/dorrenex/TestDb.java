package dorrenex;

import bradetec.Dbms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test helper: a config database built from the shipped map.sql, and MariaDB business databases
 * made from the shipped business.sql.
 */
public class TestDb {
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	/** Builds a fresh config database in dir, runs sqls on it and points the AppFactoryClf instance at it. */
	public static Conn config(Path dir, String... sqls) throws Exception {
		AppFactoryClf.closeInstance();
		String db = dir.resolve("map.dat").toString();
		Files.deleteIfExists(Paths.get(db));
		DbUtil.initSqliteBase(TestDb.class.getResource("/map.sql").getPath(), "UTF-8", db);
		ConnCfg cfg = new ConnCfg();
		cfg.name = "SysCfgCon";
		cfg.dbms = Dbms.Sqlite;
		cfg.configDriver = "org.sqlite.JDBC";
		cfg.configUrl = "jdbc:sqlite:" + db;
		cfg.configLogin = "";
		cfg.configPsw = "";
		AppFactoryClf.getInstanceMap().getMapConn().setCfgConCfg(cfg);
		Conn con = AppFactoryClf.getInstanceCfgConn();
		run(con.getConnection(), sqls);
		return con;
	}

	/**
	 * Creates the MariaDB database name with the shipped business tables and sqls, and config rows
	 * for server name, db name name and account name (owner empty).
	 */
	public static Connection business(String name, String... sqls) throws Exception {
		try (Connection root = DriverManager.getConnection(SERVER, "root", "")) {
			run(root, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
		}
		Connection con = DriverManager.getConnection(SERVER + name, "root", "");
		run(con, Files.readString(Paths.get(TestDb.class.getResource("/business.sql").toURI())).replace(";\n", "\n").split("\n"));
		run(con, sqls);
		run(AppFactoryClf.getInstanceCfgConn().getConnection(),
				"INSERT INTO SM065 VALUES ('" + name + "', 'MySql', 'org.mariadb.jdbc.Driver', '" + SERVER + name + "')",
				"INSERT INTO SM070 VALUES ('" + name + "', '" + name + "', 'root', '')",
				"INSERT INTO SM075 VALUES ('" + name + "', '" + name + "', '')");
		return con;
	}

	public static void drop(String name) throws Exception {
		try (Connection root = DriverManager.getConnection(SERVER, "root", "")) {
			run(root, "DROP DATABASE IF EXISTS " + name);
		}
	}

	public static void run(Connection con, String... sqls) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String sql : sqls) {
				if (!sql.trim().isEmpty() && !sql.trim().startsWith("--"))
					st.execute(sql);
			}
		}
	}

	/**
	 * Config rows for unit name (its table) with id: each col is "NAME TYPE WIDTH DEC NULLABLE AUTO",
	 * and column i (from 1) gets id id * 100 + i.
	 */
	public static String[] unit(int id, String name, String kind, String... cols) {
		String[] rtn = new String[cols.length + 1];
		rtn[0] = "INSERT INTO SM015 VALUES ('" + name + "', '" + name + "', '" + name + "', 'N', '" + kind + "', " + id + ", '1')";
		for (int i = 0; i < cols.length; i++) {
			String[] c = cols[i].split(" ");
			rtn[i + 1] = "INSERT INTO SM020 VALUES ('" + c[0] + "', '" + c[0] + "', " + id + ", " + (i + 1) + ", '" + c[0] + "', '" + c[1]
					+ "', " + c[2] + ", " + c[3] + ", '" + c[4] + "', NULL, '" + c[5] + "', NULL, NULL, " + (id * 100 + i + 1) + ")";
		}
		return rtn;
	}

	/** Config rows for key id of type on table tab (referencing ref, 0 for P/U): column ids in pairs (column, referenced column). */
	public static String[] key(int id, String type, int tab, int ref, int... cols) {
		String[] rtn = new String[cols.length / 2 + 1];
		rtn[0] = "INSERT INTO SM025 VALUES ('K" + id + "', 'K" + id + "', '" + type + "', " + tab + ", " + ref + ", " + id + ")";
		for (int i = 0; i < cols.length / 2; i++)
			rtn[i + 1] = "INSERT INTO SM030 VALUES (" + id + ", " + cols[2 * i] + ", " + cols[2 * i + 1] + ", " + (i + 1) + ")";
		return rtn;
	}

	/** Config rows for model name with id over units, unit i getting SM055 id id * 100 + i. */
	public static String[] model(int id, String name, String... units) {
		String[] rtn = new String[units.length + 1];
		rtn[0] = "INSERT INTO SM050 VALUES (" + id + ", '" + name + "', NULL, NULL, NULL, '1')";
		for (int i = 0; i < units.length; i++)
			rtn[i + 1] = "INSERT INTO SM055 VALUES (" + (id * 100 + i) + ", " + id + ", '" + units[i] + "', NULL)";
		return rtn;
	}

	/** Joins groups of statements into one array. */
	public static String[] all(String[] first, String[]... groups) {
		java.util.List<String> rtn = new java.util.ArrayList<String>(java.util.Arrays.asList(first));
		for (String[] g : groups)
			rtn.addAll(java.util.Arrays.asList(g));
		return rtn.toArray(new String[0]);
	}

	/** Business tables of the model ORDM: a head ORD and its child ORDL, with rows. */
	public static final String[] ORD_TABLES = {
		"CREATE TABLE ORD (ORD_ID INT PRIMARY KEY, ORD_NO VARCHAR(20) NOT NULL UNIQUE, ORD_CUST VARCHAR(30))",
		"CREATE TABLE ORDL (ORDL_ORD INT NOT NULL, ORDL_SEQ INT NOT NULL, ORDL_ITEM VARCHAR(30) NOT NULL, ORDL_QTY INT, PRIMARY KEY (ORDL_ORD, ORDL_SEQ))",
		"INSERT INTO ORD VALUES (1, 'A1', 'acme'), (2, 'A2', 'bolt')",
		"INSERT INTO ORDL VALUES (1, 1, 'nut', 5), (1, 2, 'bolt', 7), (2, 1, 'gear', 1)" };

	/** Config rows of the units ORD and ORDL and the model ORDM over them. */
	public static String[] ordUnits() {
		return all(unit(101, "ORD", "2", "ORD_ID N 9 0 N 1", "ORD_NO C 20 0 N 0", "ORD_CUST C 30 0 Y 0"),
				unit(102, "ORDL", "0", "ORDL_ORD N 9 0 N 0", "ORDL_SEQ N 9 0 N 0", "ORDL_ITEM C 30 0 N 0", "ORDL_QTY N 9 0 Y 0"),
				key(101, "P", 101, 0, 10101, 0), key(102, "U", 101, 0, 10102, 0),
				key(103, "P", 102, 0, 10201, 0, 10202, 0), key(104, "F", 102, 101, 10201, 10101),
				model(101, "ORDM", "ORD", "ORDL"));
	}
}
