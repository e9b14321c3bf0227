package dorrenex.map;

import java.sql.Connection;
import java.util.List;

/*******************************************************************************
 * SQL Server 数据库表结构映射到域对象实现类
 * 
*******************************************************************************/
public class DbMapSqlServer extends DbMapAbs {

	/** 
	 * 根据连接条件和表名取得DbTabInfo（暂未实现，返回null）
	 * 
	 * @param con - 连接，必须是SQL Server连接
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
		// Matching ignores case. dataType must be non-null here, or toUpperCase throws.
		String tp = colInf.dataType.toUpperCase();
		// Any type not listed becomes the empty code "", which then gets width 0 below.
		String sm = tp.equals("VARCHAR") || tp.equals("NVARCHAR") || tp.equals("CHAR") || tp.equals("NCHAR")
				? "C"
				: (tp.equals("BIGINT") || tp.equals("INT") || tp.equals("SMALLINT") || tp.equals("TINYINT")
						|| tp.equals("DECIMAL") || tp.equals("NUMERIC") || tp.equals("FLOAT") || tp.equals("REAL") 
						|| tp.equals("MONEY") || tp.equals("SMALLMONEY")
						? "N" 
						: (tp.equals("DATETIME") || tp.equals("SMALLDATETIME")
								? "D" 
								: (tp.equals("TEXT") || tp.equals("NTEXT")
										? "T" 
										: (tp.equals("IMAGE") ? "I" : ""))));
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
		// Any code other than C, N, D or T becomes IMAGE, including "". N with no decimals becomes
		// INT.
		String tp = sm.equals("C") ? "VARCHAR" : (sm.equals("N") ? (colInf.decWidth == 0 ? "INT" : "DECIMAL") : (sm.equals("D") ? "DATETIME" : (sm.equals("T") ? "TEXT" : "IMAGE")));
		colInf.dataType = tp;
		colInf.decWidth = sm.equals("N") ? colInf.decWidth : 0;
		// Only C and N get a size suffix. For example, N with totWidth 10 and decWidth 2 gives
		// "DECIMAL(10,2)", and D gives "DATETIME".
		colInf.dataTypeStr = tp + (sm.equals("C") || sm.equals("N") ? "(" + colInf.totWidth + (sm.equals("N") ? "," + colInf.decWidth : "") + ")" : "");
	}

	/** 
	 * 根据数据库表信息创建数据库表（暂未实现）
	 * 
	 * @param tabInfs - 数据库表信息集合
	 * @param con - 连接，必须是SQL Server连接
	 * @param schema - 数据库名
	 * @param makeFK - 是否创建外键
	 */
	public void makeDb(List<DbTabInfo> tabInfs, Connection con, String schema, boolean makeFK) throws Exception{
	}
	
}
