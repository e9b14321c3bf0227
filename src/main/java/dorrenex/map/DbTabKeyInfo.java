/*
 * Describes one key: its name, its type letter ('P', 'U' or 'F'), its columns, and for 'F' the
 * referenced table and columns matched index by index.
 */
package dorrenex.map;

import java.util.List;

/*******************************************************************************
 * 数据库表主键/外键信息类
 * 
*******************************************************************************/
public class DbTabKeyInfo {
	public long keyId;				//主/外健ID
	public String keyName;			//主/外健名称
	public char keyType;			//主健或外键(P-主健;F-外键)
	public String refTabName;		//参照表
	public List<String> colNames;	//列名集合
	public List<String> refColNames;//参照表列名集合
}
