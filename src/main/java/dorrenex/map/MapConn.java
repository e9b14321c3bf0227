/*
 * Manages two database connection settings, config and SQL, and one connection for each. Each
 * setting is built on first request from /appfactory.properties, with missing entries defaulting
 * to the Sqlite driver and a .dat file in the classpath root. Each connection is opened on first
 * request from its current setting and cached. closeConfigConnection closes and drops both
 * connections, so the next getter opens new ones; finalize calls it as well.
 */
package dorrenex.map;

import bradetec.Dbms;
import bradetec.Funs;

import dorrenex.Conn;
import dorrenex.ConnCfg;
import dorrenex.ConnClf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/*******************************************************************************
 * 表结构映射用数据库连接配置管理类
 * 
*******************************************************************************/
public class MapConn {
	private final static String propFile = "/appfactory.properties";	//系统配置文件名
	private final static String mapFile = "map.dat";					//Sqlite数据库文件名
	private final static String mapsqlFile = "mapsql.dat";				//Sqlite数据库文件名
	
	ConnCfg cfgConCfg = null;// 数据库连接连接配置(Configure)
	ConnCfg sqlConCfg = null;// 数据库连接连接配置(SQL)
	Conn cfgConnection = null;// 数据库连接(Configure)
	Conn sqlConnection = null;// 数据库连接(SQL)
	
	/**
	 * 取得配置连接配置信息连接
	 */
	public ConnCfg getCfgConCfg(){
		// Built once per instance; later calls return the same object until a setter replaces it.
		if(cfgConCfg == null){
			Properties prop = Funs.readPropFile(propFile);
			cfgConCfg = new ConnCfg();
			cfgConCfg.name = "SysCfgCon";
			// Dbms.valueOf needs the exact constant name, and throws IllegalArgumentException on
			// an unknown one.
			cfgConCfg.dbms = Dbms.valueOf(Funs.getPropValue(prop, "configDbms", "Sqlite"));
			cfgConCfg.configDriver = Funs.getPropValue(prop, "configDriver", "org.sqlite.JDBC");
			// The default points at map.dat in the directory of the classpath root.
			cfgConCfg.configUrl = Funs.getPropValue(prop, "configUrl", "jdbc:sqlite:/"+this.getClass().getResource("/").getPath() + mapFile);
			cfgConCfg.configLogin = Funs.getPropValue(prop, "configLogin", "");
			cfgConCfg.configPsw = Funs.getPropValue(prop, "configPsw", "");
		}
		return cfgConCfg;
	}
	
	/**
	 * 设置配置连接配置信息连接
	 */
	public void setCfgConCfg(ConnCfg cfg){
		// Replacing the setting leaves an already opened connection in use until
		// closeConfigConnection clears it.
		cfgConCfg = cfg;
	}
	
	/**
	 * 取得SQL连接配置信息连接
	 */
	public ConnCfg getSqlConCfg(){
		if(sqlConCfg == null){
			Properties prop = Funs.readPropFile(propFile);
			sqlConCfg = new ConnCfg();
			sqlConCfg.name = "SysSqlCon";
			sqlConCfg.dbms = Dbms.valueOf(Funs.getPropValue(prop, "sqlDbms", "Sqlite"));
			sqlConCfg.configDriver = Funs.getPropValue(prop, "sqlDriver", "org.sqlite.JDBC");
			// The default is mapsql.dat, a file separate from the config database.
			sqlConCfg.configUrl = Funs.getPropValue(prop, "sqlUrl", "jdbc:sqlite:/"+this.getClass().getResource("/").getPath() + mapsqlFile);
			sqlConCfg.configLogin = Funs.getPropValue(prop, "sqlLogin", "");
			sqlConCfg.configPsw = Funs.getPropValue(prop, "sqlPsw", "");
		}
		return sqlConCfg;
	}
	
	/**
	 * 设置SQL连接配置信息连接
	 */
	public void setSqlConCfg(ConnCfg cfg){
		sqlConCfg = cfg;
	}
	
	/**
	 * 取得配置连接
	 */
	public Conn getConfigConnection() throws ClassNotFoundException, SQLException {
		// The connection is opened from getCfgConCfg, so a setting supplied through setCfgConCfg
		// before the first call is the one used.
		if (cfgConnection == null){
			ConnCfg cfg = getCfgConCfg();
			System.out.println("MapConn.getConfigConnection/" + cfg.configUrl);
			Connection con = Funs.getConnection(cfg.configDriver, cfg.configUrl, cfg.configLogin, cfg.configPsw);
			// The raw JDBC connection is wrapped with the setting's name and dbms type.
			cfgConnection = new ConnClf(con, cfg.name, cfg.dbms);
		}
		return cfgConnection;
	}
	
	/**
	 * 取得SQL连接
	 */
	public Conn getSqlConnection() throws ClassNotFoundException, SQLException {
		if (sqlConnection == null){
			ConnCfg cfg = getSqlConCfg();
			System.out.println("MapConn.getSqlConnection/" + cfg.configUrl);
			Connection con = Funs.getConnection(cfg.configDriver, cfg.configUrl, cfg.configLogin, cfg.configPsw);
			// Opened and cached like the config connection, but from the SQL setting.
			sqlConnection = new ConnClf(con, cfg.name, cfg.dbms);
		}
		return sqlConnection;
	}
	/**
	 * 关闭配置连接
	 */
	public void closeConfigConnection(){
		// Closes both the config and the SQL connection. The fields are cleared, so the getters
		// open new connections afterwards.
		if(cfgConnection != null)
			cfgConnection.close();
		if(sqlConnection != null)
			sqlConnection.close();
		cfgConnection = null;
		sqlConnection = null;
	}

	/**
	 * 在对象被回收时关闭配置连接
	 */
	public void finalize() throws Throwable {
		// Closes both connections before the object's memory is reclaimed.
		closeConfigConnection();
		super.finalize();
	}

}
