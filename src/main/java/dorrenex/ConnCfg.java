package dorrenex;

import bradetec.Dbms;

// 数据库连接配置
public class ConnCfg {
	/** 数据库配置名 */
	public String name = null; 
	/** 连接的数据库类型 */
	public Dbms dbms = Dbms.Oracle;
	/** 配置连接的JDBC驱动名 */
	public String configDriver = null;
	/** 配置连接的JDBC连接字串 */
	public String configUrl = null;
	/** 配置连接的JDBC登陆名或其它验证信息 */
	public String configLogin = null;
	/** 配置连接的JDBC登陆密码 */
	public String configPsw = null;
}
