package dorrenex.map;

import bradetec.Funs;

import dorrenex.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * Sqlite 数据库表结构映射到域对象实现类
 * 
*******************************************************************************/
public class DbMapSqlite extends DbMapAbs {

	/** 
	 * 根据连接条件和表名取得DbTabInfo，读自Sqlite的sqlite_master及pragma表函数
	 * 
	 * @param con - 连接，必须是Sqlite连接
	 * @param schema - 数据库名，空为main
	 * @param tabPattern - 表名匹配模式，比如T_HZ%
	 * @return 表信息，按表名排序
	 */
	public List<DbTabInfo> getDbTables(Connection con, String schema, String tabPattern) throws Exception{
		// A null or blank database name becomes main.
		if(schema==null||(schema=schema.trim()).isEmpty())
			schema="main";
		if(tabPattern==null||(tabPattern=tabPattern.trim()).isEmpty())
			tabPattern="%";
		List<Object> vals=new ArrayList<Object>(2);
		vals.add(tabPattern);
		// The database name is spliced into the table name, and names starting with sqlite are
		// skipped, which leaves out Sqlite's own tables.
		List<Map<String,Object>> ts=DbUtil.fillListMap(con, "SELECT NAME TABNM FROM "+schema+".SQLITE_MASTER"
				+" WHERE TYPE = 'table' AND NAME LIKE ? AND NAME NOT LIKE 'sqlite%' ORDER BY NAME", vals, true);
		// Sqlite keeps no captions, and names only the indexes: keys get names from their table.
		PreparedStatement pstc=con.prepareStatement("SELECT NAME COLNM,TYPE COLTYP,\"NOTNULL\" COLNN,DFLT_VALUE COLDEF,PK KEYPOS"
				+" FROM PRAGMA_TABLE_INFO(?,?) ORDER BY CID");
		// Only unique indexes are read, and ORIGIN 'pk' drops the index behind the primary key,
		// which the PK column below already covers.
		PreparedStatement pstu=con.prepareStatement("SELECT NAME CSTNAME FROM PRAGMA_INDEX_LIST(?,?)"
				+" WHERE \"UNIQUE\" = 1 AND ORIGIN <> 'pk' ORDER BY NAME");
		PreparedStatement pstuc=con.prepareStatement("SELECT NAME COLNM FROM PRAGMA_INDEX_INFO(?,?) ORDER BY SEQNO");
		// Returns one row per foreign key column, grouped by the key's ID and ordered by SEQ
		// inside each key.
		PreparedStatement pstf=con.prepareStatement("SELECT ID FKID,\"TABLE\" REFTAB,\"FROM\" FCOL,\"TO\" PCOL"
				+" FROM PRAGMA_FOREIGN_KEY_LIST(?,?) ORDER BY ID,SEQ");
		vals.add(schema);
		// type names such as NUMERIC(10,2): the name, the width and the decimals
		Pattern tp=Pattern.compile("([^(]*)(\\((\\d+)(,(\\d+))?\\))?.*");
		List<DbTabInfo> rtn=new ArrayList<DbTabInfo>(ts.size());
		try{
			for(Map<String,Object> t:ts){
				DbTabInfo inf=new DbTabInfo();
				inf.tableName=t.get("TABNM").toString();
				inf.tableRemark="";
				rtn.add(inf);
				vals.set(0, inf.tableName);
				DbUtil.setParms(pstc, vals);
				List<Map<String,Object>> cs=DbUtil.fillListMap(pstc, true);
				inf.colInfos=new ArrayList<DbTabColInfo>(cs.size());
				inf.keyInfos=new ArrayList<DbTabKeyInfo>();
				DbTabKeyInfo infp=null;
				for(Map<String,Object> c:cs){
					DbTabColInfo infc=new DbTabColInfo();
					infc.columnName=c.get("COLNM").toString();
					infc.columnRemark="";
					// Spaces are removed first, so "NUMERIC (10, 2)" becomes NUMERIC with width 10
					// and decimals 2. VARCHAR(20) gives 20 and 0, and INTEGER gives 0 and 0.
					Matcher m=tp.matcher(c.get("COLTYP").toString().replace(" ", ""));
					// matches() has to run before group() can be read.
					m.matches();
					infc.dataType=m.group(1);
					infc.totWidth=m.group(3)==null?0:Integer.valueOf(m.group(3));
					infc.decWidth=m.group(5)==null?0:Integer.valueOf(m.group(5));
					// NOTNULL 1 stores 'N' (not nullable); anything else stores 'Y'.
					infc.isNullable=c.get("COLNN").toString().equals("1")?'N':'Y';
					infc.defaultValue=Funs.toString(c.get("COLDEF"), false);
					inf.colInfos.add(infc);
					// KEYPOS holds the column's place in the primary key, from 1
					int pk=Integer.valueOf(c.get("KEYPOS").toString());
					if(pk>0){
						// The primary key object is created on its first column, so a table
						// without one adds no 'P' entry.
						if(infp==null){
							infp=new DbTabKeyInfo();
							infp.keyName="PK_"+inf.tableName;
							infp.keyType='P';
							infp.colNames=new ArrayList<String>();
							inf.keyInfos.add(infp);
						}
						// Columns can arrive out of key order, so the list is padded with nulls up
						// to pk and the slot is then set. For example, b at pk 2 then a at pk 1
						// gives [null, b], then [a, b].
						while(infp.colNames.size()<pk)
							infp.colNames.add(null);
						infp.colNames.set(pk-1, infc.columnName);
					}
				}
				// vals[0] still holds the table name here.
				DbUtil.setParms(pstu, vals);
				for(Map<String,Object> u:DbUtil.fillListMap(pstu, true)){
					DbTabKeyInfo infu=new DbTabKeyInfo();
					infu.keyName=u.get("CSTNAME").toString();
					infu.keyType='U';
					infu.colNames=new ArrayList<String>();
					// vals[0] is switched to the index name for the index-column lookup.
					vals.set(0, infu.keyName);
					DbUtil.setParms(pstuc, vals);
					for(Map<String,Object> uc:DbUtil.fillListMap(pstuc, true))
						infu.colNames.add(uc.get("COLNM").toString());
					// a UNIQUE written in CREATE TABLE gets an index named by Sqlite
					if(infu.keyName.startsWith("sqlite_autoindex_"))
						infu.keyName="UK_"+inf.tableName+"_"+infu.colNames.get(0);
					inf.keyInfos.add(infu);
				}
				// The table name is put back because the unique-key loop left an index name in
				// vals[0].
				vals.set(0, inf.tableName);
				DbUtil.setParms(pstf, vals);
				DbTabKeyInfo inff=null;
				Object fid=null;
				for(Map<String,Object> f:DbUtil.fillListMap(pstf, true)){
					// A new key starts whenever FKID changes, which works because rows come
					// ordered by ID.
					if(inff==null||!f.get("FKID").equals(fid)){
						fid=f.get("FKID");
						inff=new DbTabKeyInfo();
						// The key is named after its first column, for example FK_T_dept.
						inff.keyName="FK_"+inf.tableName+"_"+f.get("FCOL");
						inff.keyType='F';
						inff.refTabName=f.get("REFTAB").toString();
						inff.colNames=new ArrayList<String>();
						inff.refColNames=new ArrayList<String>();
						inf.keyInfos.add(inff);
					}
					inff.colNames.add(f.get("FCOL").toString());
					// REFERENCES T without columns means T's primary key, column by column
					Object pcol=f.get("PCOL");
					if(pcol==null)
						pcol=DbUtil.exeScalar(con, "SELECT NAME FROM PRAGMA_TABLE_INFO(?,?) WHERE PK = ?", List.of(inff.refTabName, schema, inff.colNames.size()), true);
					inff.refColNames.add(Funs.toString(pcol, true));
				}
			}
		}finally{
			// The four statements are closed even when a table's reading throws.
			pstc.close();
			pstu.close();
			pstuc.close();
			pstf.close();
		}
		return rtn;
	}

	/** 
	 * 根据数据库列数据类型转换为Smart的列数据类型
	 * 
	 * @param colInf - 列信息
	 */
	protected void colTypeDb2Sm(DbTabColInfo colInf){
		String tp = colInf.dataType.toUpperCase();
		// TEXT maps to C here, while CLOB maps to T and BLOB to I; names not listed map to "" with
		// widths 0.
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
		// N maps to INTEGER when decWidth is 0, otherwise to REAL. D and T both map to TEXT, and
		// any other code maps to BLOB.
		String tp = sm.equals("C") ? "VARCHAR" : (sm.equals("N") ? (colInf.decWidth == 0 ? "INTEGER" : "REAL") : (sm.equals("D") ? "TEXT" : (sm.equals("T") ? "TEXT" : "BLOB")));
		colInf.dataType = tp;
		colInf.decWidth = sm.equals("N") ? colInf.decWidth : 0;
		// For example, N with totWidth 12 and decWidth 3 gives "REAL(12,3)", N with width 0 plain
		// "INTEGER", and T plain "TEXT".
		colInf.dataTypeStr = tp + (sm.equals("C") || (sm.equals("N") && colInf.totWidth > 0) ? "(" + colInf.totWidth + (sm.equals("N") ? "," + colInf.decWidth : "") + ")" : "");
	}

	/** 
	 * 根据数据库表信息创建数据库表：外键须写在CREATE TABLE之内，唯一键另建唯一索引
	 * 
	 * @param tabInfs - 数据库表信息集合
	 * @param con - 连接，必须是Sqlite连接
	 * @param schema - 数据库名
	 * @param makeFK - 是否创建外键
	 */
	public void makeDb(List<DbTabInfo> tabInfs, Connection con, String schema, boolean makeFK) throws Exception{
		final String ddl1 = "CREATE TABLE %1$s%2$s (%3$s)";
		// The index name carries the database prefix while the ON table does not, as Sqlite
		// expects for CREATE INDEX.
		final String ddl4 = "CREATE UNIQUE INDEX %1$s%2$s ON %3$s (%4$s)";
		// A blank database name gives no prefix; "aux" gives "aux.".
		if(schema==null) schema="";
		else if(!(schema=schema.trim()).isEmpty()) schema+=".";
		Statement stt1=con.createStatement();
		Statement stt2=con.createStatement();
		StringBuilder sb=new StringBuilder();
		String tmp;
		for(DbTabInfo inft:tabInfs){
			sb.delete(0, sb.length());
			for(DbTabColInfo infc:inft.colInfos){
				if(sb.length()>0) sb.append(",");
				sb.append(infc.columnName).append(" ").append(infc.dataTypeStr);
				if(infc.defaultValue!=null&&!infc.defaultValue.isEmpty())
					sb.append(" DEFAULT ").append(infc.defaultValue);
				// Nullable columns get no NULL clause.
				if(infc.isNullable=='N')
					sb.append(" NOT NULL");
			}
			for(DbTabKeyInfo infk:inft.keyInfos){
				if(infk.keyType=='P'){
					sb.append(",CONSTRAINT ").append(infk.keyName)
						.append(" PRIMARY KEY (").append(concat(infk.colNames)).append(")");
				}else if(infk.keyType=='U'){
					// Unique keys become separate CREATE UNIQUE INDEX statements in stt2, which
					// run after every table exists.
					tmp=String.format(ddl4, schema, infk.keyName, inft.tableName, concat(infk.colNames));
					System.out.println(tmp);
					stt2.addBatch(tmp);
				}else if(makeFK){
					sb.append(",CONSTRAINT ").append(infk.keyName)
						.append(" FOREIGN KEY (").append(concat(infk.colNames))
						.append(") REFERENCES ").append(infk.refTabName)
						.append(" (").append(concat(infk.refColNames)).append(")");
				}
			}
			tmp=String.format(ddl1, schema, inft.tableName, sb.toString());
			System.out.println(tmp);
			stt1.addBatch(tmp);
		}
		// Tables are created before the unique indexes that need them.
		stt1.executeBatch();
		stt2.executeBatch();
		stt1.close();
		stt2.close();
	}
	
}
