package dorrenex.map;

import java.sql.Connection;
import java.util.List;

/*******************************************************************************
 * Sqlite 数据库表结构映射到域对象实现类
 * 
*******************************************************************************/
public class DbMapSqlite extends DbMapAbs {

	/** 
	 * 根据连接条件和表名取得DbTabInfo（暂未实现，返回null）
	 * 
	 * @param con - 连接，必须是Sqlite连接
	 * @param schema - 数据库名
	 * @param tabPattern - 表名匹配模式，比如T_HZ$
	 * @return null
	 */
	public List<DbTabInfo> getDbTables(Connection con, String schema, String tabPattern) throws Exception{
		return null;
	}

	/** 
	 * 根据数据库列数据类型转换为Smart的列数据类型
	 * 
	 * @param colInf - 列信息
	 */
	protected void colTypeDb2Sm(DbTabColInfo colInf){
		String tp = colInf.dataType.toUpperCase();
		// TEXT maps to C here and CLOB maps to T. No Sqlite type maps to D.
		String sm = tp.equals("VARCHAR") || tp.equals("CHAR") || tp.equals("TEXT") ? "C" : (
				tp.equals("NUMERIC") || tp.equals("INTEGER") || tp.equals("REAL") ? "N" : (
						tp.equals("CLOB") ? "T" : (
								tp.equals("BLOB") ? "I" : "")));
		colInf.dataType = sm;
		colInf.totWidth = sm.equals("C") || sm.equals("N") ? colInf.totWidth : (sm.equals("D") ? 19 : 0);
		colInf.decWidth = sm.equals("N") ? colInf.decWidth : 0;
	}

	/** 
	 * 根据Smart的列数据类型转换为数据库列数据类型
	 * 
	 * @param colInf - 列信息
	 */
	protected void colTypeSm2Db(DbTabColInfo colInf){
		String sm = colInf.dataType.toUpperCase();
		// D and T both become TEXT, and any other code becomes BLOB. N with decimals becomes REAL.
		String tp = sm.equals("C") ? "VARCHAR" : (sm.equals("N") ? (colInf.decWidth == 0 ? "INTEGER" : "REAL") : (sm.equals("D") ? "TEXT" : (sm.equals("T") ? "TEXT" : "BLOB")));
		colInf.dataType = tp;
		colInf.decWidth = sm.equals("N") ? colInf.decWidth : 0;
		// For example, N with totWidth 12 and decWidth 3 gives "REAL(12,3)", and T gives plain
		// "TEXT".
		colInf.dataTypeStr = tp + (sm.equals("C") || sm.equals("N") ? "(" + colInf.totWidth + (sm.equals("N") ? "," + colInf.decWidth : "") + ")" : "");
	}

	/** 
	 * 根据数据库表信息创建数据库表（暂未实现）
	 * 
	 * @param tabInfs - 数据库表信息集合
	 * @param con - 连接，必须是Sqlite连接
	 * @param schema - 数据库名
	 * @param makeFK - 是否创建外键
	 */
	public void makeDb(List<DbTabInfo> tabInfs, Connection con, String schema, boolean makeFK) throws Exception{
	}
	
}
