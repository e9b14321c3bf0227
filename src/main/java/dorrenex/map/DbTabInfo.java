/*
 * Holds one table's name, caption, columns and keys, as the getDbTables readers fill it and makeDb
 * writes it out.
 */
package dorrenex.map;

import java.util.List;

/*******************************************************************************
 * 数据库表信息类
 * 
*******************************************************************************/
public class DbTabInfo {
	public long tabId;					//DB表ID
	public String schema;				//Schema
	public String tableName;			//表名
	public String tableRemark;			//表描述
	public List<DbTabColInfo> colInfos;	//表字段信息
	public List<DbTabKeyInfo> keyInfos;	//表主键/外键信息
}
