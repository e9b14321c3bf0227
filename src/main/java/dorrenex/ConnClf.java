package dorrenex;

import bradetec.Dbms;
import bradetec.Funs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** 数据库连接封装 */
public class ConnClf implements Conn {
	Connection conn = null;
	String name = null;
	Dbms dbms = Dbms.Oracle;
	
	/** 获取连接使用字符串表示名称 */
	@Override public String getName() { return name; }
	/** 获取数据库类型 */
	@Override public Dbms getDbms() { return dbms; }
	/** 获取Java连接 */
	@Override public Connection getConnection() { return conn; }
	
	/** 构造需非空参数 */
	public ConnClf(Connection conn, String name, Dbms dbms) {
		if (conn == null) throw new IllegalArgumentException("Connection can't be null");
		if (name == null) throw new IllegalArgumentException("name can't be null");
		if (dbms == null) throw new IllegalArgumentException("Dbms can't be null");
		this.conn = conn;
		this.name = name;
		this.dbms = dbms;
	}
	
	/** 检查是否已关闭, 已关闭则报异常 */
	private void check() {
		if (conn == null) throw new IllegalStateException("this Conn is closed");
	}
	
	/** 关闭连接 */
	@Override public void close() {
		if (conn == null) return;
		stts.clear();
		Funs.closeConnection(conn);
		conn = null;
	}
	
	/** 返回连接是否已关 */
	public boolean isClosed() {
		if (conn == null) return true;
		return false;
	}
	
	/** 返回连接是否可用 */
	public boolean isValid() {
		if (conn == null) return false;
		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute("select 1" + (getDbms() == Dbms.Oracle ? " from dual" : ""));
		} catch (SQLException e) {
			System.out.println("Conn [" + name + "] is invalid");
			return false;
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

    // 所有新建基本 Statement 对像
    private List<Statement> stts = new ArrayList<Statement>(); 
	/** 关闭由本连接生成的 Statement 对像 */
	public void closeStatements() {
		if (conn == null) return;
		for (int i = 0; i < stts.size(); i++) {
			try {
				stts.get(i).close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		stts.clear();
	}

    /**
     * Creates a Statement object for sending SQL statements to the database.
     * @return Statement 对像
     * @throws java.sql.SQLException
     */
    @Override public Statement createStatement() throws SQLException {
    	check();
    	Statement st = conn.createStatement();
    	stts.add(st);
		return st;
	}

    /**
     * Creates a PreparedStatement object for sending parameterized SQL
     * statements to the database.
     *
     *
     * @param sql PreparedStatement 命令
     * @return PreparedStatement 对像
     * @throws SQLException if a database access error occurs.
     */
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException {
    	check();
    	PreparedStatement st = conn.prepareStatement(sql);
    	stts.add(st);
		return st;
	}

    /**
     * Creates a CallableStatement object for calling database stored
     * procedures.
     *
     *
     * @param sql 调用命令
     * @return CallableStatement 对像
     * @throws SQLException if a database access error occurs
     */
    @Override public CallableStatement prepareCall(String sql) throws SQLException {
    	check();
    	CallableStatement st = conn.prepareCall(sql);
    	stts.add(st);
		return st;
	}

    /** 返回是否有事务开启, 在内部异常时抛出异常 */
	@Override public boolean hasTransaction() throws Exception {
		check();
		return !conn.getAutoCommit();
	}
	
	/** 开启事务, 已在事务中则不处理 */
    @Override public void beginTransaction() throws Exception {
    	check();
		if (!conn.getAutoCommit()) return;
		conn.setAutoCommit(false);
	}

	/** 提交事务, 不在事务中则不处理 */
    @Override public void commit() throws Exception {
    	check();
		if (conn.getAutoCommit()) return;
		conn.commit();
		conn.setAutoCommit(true);
	}

	/** 回滚事务, 不在事务中则不处理 */
    @Override public void rollback() throws Exception
    {
    	check();
		if (conn.getAutoCommit()) return;
		conn.rollback();
		conn.setAutoCommit(true);
    }
}
