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
		run(con, Files.readString(Paths.get(TestDb.class.getResource("/business.sql").toURI())).split(";\n"));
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
}
