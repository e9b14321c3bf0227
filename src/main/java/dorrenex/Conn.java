package dorrenex;

import bradetec.Dbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** 数据库连接(辅助事务) */
public interface Conn {
	/** 获取连接使用字符串表示名称 */
	abstract String getName();
	/** 获取数据库类型 */
	abstract Dbms getDbms();
	/** 获取Java连接 */
	abstract Connection getConnection() ;
	/** 关闭连接 */
	public abstract void close();
	/** 返回是否有事务开启, 在内部异常时抛出异常 */
	abstract boolean hasTransaction() throws Exception;
	/** 开启事务, 已在事务中则不处理 */
	abstract void beginTransaction() throws Exception;
	/** 提交事务, 不在事务中则不处理 */
	abstract void commit() throws Exception;
	/** 回滚事务, 不在事务中则不处理 */
	abstract void rollback() throws Exception;
	/** 返回连接是否已关 */
	public abstract boolean isClosed();
	/** 返回连接是否可用 */
	public abstract boolean isValid();
	/** 关闭由本连接生成的 Statement 对像 */
	public abstract void closeStatements();

    /**
     * Creates a Statement object for sending SQL statements to the database.
     * @return Statement 对像
     * @throws java.sql.SQLException
     */
    public abstract Statement createStatement() throws SQLException ;

    /**
     * Creates a PreparedStatement object for sending parameterized SQL
     * statements to the database.
     *
     *
     * @param sql PreparedStatement 命令
     * @return PreparedStatement 对像
     * @throws SQLException if a database access error occurs.
     */
    public abstract PreparedStatement prepareStatement(String sql) throws SQLException ;

    /**
     * Creates a CallableStatement object for calling database stored
     * procedures.
     *
     *
     * @param sql 调用命令
     * @return CallableStatement 对像
     * @throws SQLException if a database access error occurs
     */
    public abstract CallableStatement prepareCall(String sql) throws SQLException;
}
