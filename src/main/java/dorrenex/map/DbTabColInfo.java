package dorrenex.map;

/*******************************************************************************
 * 数据库表列信息类
 * 
*******************************************************************************/
public class DbTabColInfo {
	public long colId;					//列ID	
	public String columnName;			//列名
	public String columnRemark;			//列描述
	/**
	 * Holds a database type name or a one-letter Smart code, depending on which conversion ran
	 * last.
	 */
	public String dataType;				//数据类型
	public int totWidth;				//列总宽度(长度)
	public int decWidth;				//小数位宽度(精度)
	public char isNullable;				//是否可空
	public String defaultValue;			//缺省值
	public String dataTypeStr;			//全部数据类型
}
