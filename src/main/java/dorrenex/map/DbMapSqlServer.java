/*
 * Reads SQL Server table structures into DbTabInfo objects and writes such objects back as DDL.
 * getDbTables lists the matching base tables. For each table it reruns six prepared statements,
 * made once and reused across tables: captions, columns, primary and unique keys with their
 * columns, and foreign keys with paired columns. colTypeDb2Sm and colTypeSm2Db convert between
 * database type names and the one-letter codes C, N, D, T and I. makeDb puts CREATE TABLE
 * statements, with inline primary and unique keys, in one batch, and captions and foreign keys in
 * a second batch that runs afterwards.
 */
package dorrenex.map;

import bradetec.Funs;

import dorrenex.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * SQL Server 数据库表结构映射到域对象实现类
 * 
*******************************************************************************/
public class DbMapSqlServer extends DbMapAbs {

	/** 
	 * 根据连接条件和表名取得DbTabInfo，读自INFORMATION_SCHEMA视图，标题取自MS_Description扩展属性
	 * 
	 * @param con - 连接，必须是SQL Server连接
	 * @param schema - 架构名，空为当前架构
	 * @param tabPattern - 表名匹配模式，比如T_HZ%
	 * @return 表信息，按表名排序
	 */
	public List<DbTabInfo> getDbTables(Connection con, String schema, String tabPattern) throws Exception{
		// A null schema becomes the empty string, which every query below reads as the current
		// schema.
		if(schema==null) schema=""; else schema=schema.trim();
		// A null or blank pattern becomes "%", so every base table in the schema is listed.
		if(tabPattern==null||(tabPattern=tabPattern.trim()).isEmpty()) tabPattern="%";
		// This text is spliced into each query, so the placeholder exists only when a schema was
		// given and parameter positions shift by one.
		String sch=schema.isEmpty()?"= SCHEMA_NAME()":"= ?";
		final String sqlt="SELECT TABLE_NAME TABNM FROM INFORMATION_SCHEMA.TABLES"
				+" WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA "+sch+" AND TABLE_NAME LIKE ? ORDER BY TABLE_NAME";
		// level 2 type null gives the table's caption, COLUMN those of its columns
		String sqlp="SELECT CAST([objname] AS NVARCHAR(128)) OBJNM,CAST([value] AS NVARCHAR(4000)) CAP"
				+" FROM FN_LISTEXTENDEDPROPERTY('MS_Description','SCHEMA',"+(schema.isEmpty()?"SCHEMA_NAME()":"?")+",'TABLE',?,?,NULL)";
		// COLWID takes the character length, else the numeric precision, else 0. For example,
		// NVARCHAR(50) gives 50, DECIMAL(10,2) gives 10 with COLDEC 2, and DATETIME gives 0. SQL
		// Server reports -1 as the length of MAX types.
		String sqlc="SELECT COLUMN_NAME COLNM,DATA_TYPE COLTYP"
				+",COALESCE(CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION,0) COLWID,COALESCE(NUMERIC_SCALE,0) COLDEC"
				+",IS_NULLABLE COLNN,COLUMN_DEFAULT COLDEF FROM INFORMATION_SCHEMA.COLUMNS"
				+" WHERE TABLE_SCHEMA "+sch+" AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
		// The first letter of the constraint type gives 'P' for PRIMARY KEY and 'U' for UNIQUE,
		// later stored as keyType.
		String sqlu="SELECT SUBSTRING(CONSTRAINT_TYPE,1,1) CSTTYPE,CONSTRAINT_NAME CSTNAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
				+" WHERE CONSTRAINT_TYPE IN ('PRIMARY KEY','UNIQUE') AND TABLE_SCHEMA "+sch+" AND TABLE_NAME = ? ORDER BY CONSTRAINT_NAME";
		String sqluc="SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
				+" WHERE CONSTRAINT_SCHEMA "+sch+" AND CONSTRAINT_NAME = ? ORDER BY ORDINAL_POSITION";
		// F is the foreign key's own constraint, filtered by table. U is the primary or unique
		// constraint it references, and U's TABLE_NAME is the referenced table.
		String sqlf="SELECT R.CONSTRAINT_NAME CSTNAME,U.TABLE_NAME REFTAB FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
				+" JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
				+" JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS U ON U.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND U.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME"
				+" WHERE F.TABLE_SCHEMA "+sch+" AND F.TABLE_NAME = ? ORDER BY R.CONSTRAINT_NAME";
		// Pairs by position, so colNames and refColNames match index by index.
		String sqlfc="SELECT F.COLUMN_NAME FCOL,P.COLUMN_NAME PCOL FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
				+" JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
				+" JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA"
				+" AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND P.ORDINAL_POSITION = F.ORDINAL_POSITION"
				+" WHERE R.CONSTRAINT_SCHEMA "+sch+" AND R.CONSTRAINT_NAME = ? ORDER BY F.ORDINAL_POSITION";
		// The schema, when given, is the first parameter of every statement.
		final int pidx=schema.isEmpty()?1:2;
		// vals holds the schema, if given, then the pattern, in the order of sqlt's placeholders.
		List<Object> vals=new ArrayList<Object>(2);
		if(!schema.isEmpty()) vals.add(schema);
		vals.add(tabPattern);
		// Runs the table list once; the other statements then run per listed table.
		List<Map<String,Object>> ts=DbUtil.fillListMap(con, sqlt, vals, true);
		PreparedStatement pstp=con.prepareStatement(sqlp);
		PreparedStatement pstc=con.prepareStatement(sqlc);
		PreparedStatement pstu=con.prepareStatement(sqlu);
		PreparedStatement pstuc=con.prepareStatement(sqluc);
		PreparedStatement pstf=con.prepareStatement(sqlf);
		PreparedStatement pstfc=con.prepareStatement(sqlfc);
		// Binding vals fixes the schema at position 1 when present. The value bound at pidx is the
		// pattern, and it is overwritten with a table or constraint name before each run.
		DbUtil.setParms(pstc, vals);
		DbUtil.setParms(pstu, vals);
		DbUtil.setParms(pstuc, vals);
		DbUtil.setParms(pstf, vals);
		DbUtil.setParms(pstfc, vals);
		DbUtil.setParms(pstp, vals);
		List<DbTabInfo> rtn=new ArrayList<DbTabInfo>(ts.size());
		try{
			for(Map<String,Object> t:ts){
				DbTabInfo inf=new DbTabInfo();
				inf.tableName=t.get("TABNM").toString();
				rtn.add(inf);
				// Binds the table name as level-1 name. The level-2 type is then set to null, for
				// the table's own caption, and to COLUMN, for every column's caption.
				pstp.setString(pidx, inf.tableName);
				pstp.setString(pidx+1, null);
				List<Map<String,Object>> ps=DbUtil.fillListMap(pstp, true);
				// A table without an MS_Description property gets an empty caption rather than
				// null.
				inf.tableRemark=ps.size()>0?Funs.toString(ps.get(0).get("CAP"), true):"";
				pstp.setString(pidx+1, "COLUMN");
				Map<String,String> caps=new HashMap<String,String>();
				// Captions are keyed by column name, so the column loop below can look each one
				// up.
				for(Map<String,Object> p:DbUtil.fillListMap(pstp, true))
					caps.put(p.get("OBJNM").toString(), Funs.toString(p.get("CAP"), true));

				pstc.setString(pidx, inf.tableName);
				List<Map<String,Object>> cs=DbUtil.fillListMap(pstc, true);
				inf.colInfos=new ArrayList<DbTabColInfo>(cs.size());
				for(Map<String,Object> c:cs){
					DbTabColInfo infc=new DbTabColInfo();
					infc.columnName=c.get("COLNM").toString();
					// Columns without a caption get "", matching the table case.
					infc.columnRemark=caps.containsKey(infc.columnName)?caps.get(infc.columnName):"";
					infc.dataType=c.get("COLTYP").toString();
					// Width and decimals come through toString, so any numeric type the driver
					// returns is parsed the same way.
					infc.totWidth=Integer.valueOf(c.get("COLWID").toString());
					infc.decWidth=Integer.valueOf(c.get("COLDEC").toString());
					// IS_NULLABLE is 'YES' or 'NO', so this stores 'Y' or 'N'.
					infc.isNullable=c.get("COLNN").toString().charAt(0);
					infc.defaultValue=Funs.toString(c.get("COLDEF"), false);
					inf.colInfos.add(infc);
				}

				pstu.setString(pidx, inf.tableName);
				pstf.setString(pidx, inf.tableName);
				List<Map<String,Object>> us=DbUtil.fillListMap(pstu, true);
				List<Map<String,Object>> fs=DbUtil.fillListMap(pstf, true);
				// Primary and unique keys are added to keyInfos before foreign keys, each group
				// ordered by constraint name.
				inf.keyInfos=new ArrayList<DbTabKeyInfo>(us.size()+fs.size());
				for(Map<String,Object> u:us){
					DbTabKeyInfo infu=new DbTabKeyInfo();
					infu.keyName=u.get("CSTNAME").toString();
					infu.keyType=u.get("CSTTYPE").toString().charAt(0);
					inf.keyInfos.add(infu);
					// Fills the key's columns in ORDINAL_POSITION order, as declared in the
					// constraint.
					pstuc.setString(pidx, infu.keyName);
					infu.colNames=new ArrayList<String>();
					for(Map<String,Object> uc:DbUtil.fillListMap(pstuc, true))
						infu.colNames.add(uc.get("COLUMN_NAME").toString());
				}
				for(Map<String,Object> f:fs){
					DbTabKeyInfo inff=new DbTabKeyInfo();
					inff.keyName=f.get("CSTNAME").toString();
					// Foreign keys have no letter column in sqlf, so 'F' is set directly.
					inff.keyType='F';
					inff.refTabName=f.get("REFTAB").toString();
					inf.keyInfos.add(inff);
					// sqlfc filters by constraint name in the schema, so each row pairs a
					// referencing column with the referenced column at the same position.
					pstfc.setString(pidx, inff.keyName);
					inff.colNames=new ArrayList<String>();
					inff.refColNames=new ArrayList<String>();
					for(Map<String,Object> fc:DbUtil.fillListMap(pstfc, true)){
						inff.colNames.add(fc.get("FCOL").toString());
						inff.refColNames.add(fc.get("PCOL").toString());
					}
				}
			}
		}finally{
			// The finally block closes all six statements even when a query or a parse in the loop
			// throws.
			pstp.close();
			pstc.close();
			pstu.close();
			pstuc.close();
			pstf.close();
			pstfc.close();
		}
		return rtn;
	}

	/** 
	 * 根据数据库列数据类型转换为Smart的列数据类型
	 * 
	 * @param colInf - 列信息
	 */
	protected void colTypeDb2Sm(DbTabColInfo colInf){
		// The upper-case compare makes the match case-insensitive. DECIMAL keeps C/N widths,
		// DATETIME gives D with totWidth 19, TEXT gives T with widths 0, and unlisted types such
		// as DATE or BIT give "" with widths 0.
		String tp = colInf.dataType.toUpperCase();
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
		// SQL Server keeps a default in brackets, such as ('x'), ((0)) or (N'x') for NVARCHAR and
		// NCHAR; the brackets and the N go before typeDb2Sm cuts the quotes.
		String def=colInf.defaultValue;
		// Outer bracket pairs are stripped one per pass. For example, ((0)) takes two passes to
		// reach 0, and (N'x') becomes N'x', then 'x' on the next line.
		while(def!=null&&def.startsWith("(")&&def.endsWith(")"))
			def=def.substring(1, def.length()-1);
		colInf.defaultValue=def!=null&&def.startsWith("N'")?def.substring(1):def;
	}

	/** 
	 * 根据Smart的列数据类型转换为数据库列数据类型
	 * 
	 * @param colInf - 列信息
	 */
	protected void colTypeSm2Db(DbTabColInfo colInf){
		// C maps to VARCHAR, and N to INT when decWidth is 0, otherwise to DECIMAL. D maps to
		// DATETIME and T to TEXT; any other code, including "", falls through to IMAGE.
		String sm = colInf.dataType.toUpperCase();
		String tp = sm.equals("C") ? "VARCHAR" : (sm.equals("N") ? (colInf.decWidth == 0 ? "INT" : "DECIMAL") : (sm.equals("D") ? "DATETIME" : (sm.equals("T") ? "TEXT" : "IMAGE")));
		colInf.dataType = tp;
		// Only N keeps its decimals; all other codes reset decWidth to 0 before dataTypeStr is
		// built.
		colInf.decWidth = sm.equals("N") ? colInf.decWidth : 0;
		// Only C and DECIMAL get a size suffix, as INT takes none. For example, N with totWidth 10
		// and decWidth 2 gives "DECIMAL(10,2)", and D gives "DATETIME".
		colInf.dataTypeStr = tp + (sm.equals("C") || tp.equals("DECIMAL") ? "(" + colInf.totWidth + (sm.equals("N") ? "," + colInf.decWidth : "") + ")" : "");
	}

	// doubles single quotes so the text can be placed inside a '...' literal
	private static String quoteLit(String s) {
		// Null passes through unchanged. For example, it's becomes it''s.
		return s == null ? null : s.replace("'", "''");
	}

	/** 
	 * 根据数据库表信息创建数据库表：主键与唯一键随CREATE TABLE，标题（MS_Description）与外键随后
	 * 
	 * @param tabInfs - 数据库表信息集合
	 * @param con - 连接，必须是SQL Server连接
	 * @param schema - 架构名，空为dbo
	 * @param makeFK - 是否创建外键
	 */
	public void makeDb(List<DbTabInfo> tabInfs, Connection con, String schema, boolean makeFK) throws Exception{
		// %1$s is the schema prefix, which is either empty or ends in a dot.
		final String ddl1 = "CREATE TABLE %1$s%2$s (%3$s)";
		// The caption statements name the schema as a separate argument (owner), not as a dotted
		// prefix, with positional arguments %1$s to %4$s.
		final String ddl2 = "EXEC sp_addextendedproperty 'MS_Description','%3$s','SCHEMA','%1$s','TABLE','%2$s'";
		final String ddl3 = "EXEC sp_addextendedproperty 'MS_Description','%4$s','SCHEMA','%1$s','TABLE','%2$s','COLUMN','%3$s'";
		final String ddl5 = "ALTER TABLE %1$s%2$s ADD CONSTRAINT %3$s"
				+ " FOREIGN KEY (%4$s) REFERENCES %5$s%6$s (%7$s)";
		if(schema==null) schema="";
		else schema=schema.trim();
		// A blank schema gives owner dbo and an empty prefix; "sales" gives owner sales and prefix
		// "sales.".
		String owner=schema.isEmpty()?"dbo":schema;
		if(!schema.isEmpty()) schema+=".";
		// stt1 collects only CREATE TABLE statements; stt2 collects captions and foreign keys.
		Statement stt1=con.createStatement();
		Statement stt2=con.createStatement();
		StringBuilder sb=new StringBuilder();
		String tmp;
		for(DbTabInfo inft:tabInfs){
			// Captions need the table first; empty ones are not written.
			if(inft.tableRemark!=null&&!inft.tableRemark.isEmpty()){
				// Only caption text goes through quoteLit; table and column names are inserted as
				// they are.
				tmp=String.format(ddl2, owner, inft.tableName, quoteLit(inft.tableRemark));
				System.out.println(tmp);
				stt2.addBatch(tmp);
			}
			// One builder is reused for each table's column list, so it is emptied first.
			sb.delete(0, sb.length());
			for(DbTabColInfo infc:inft.colInfos){
				if(infc.columnRemark!=null&&!infc.columnRemark.isEmpty()){
					tmp=String.format(ddl3, owner, inft.tableName, infc.columnName, quoteLit(infc.columnRemark));
					System.out.println(tmp);
					stt2.addBatch(tmp);
				}
				if(sb.length()>0) sb.append(",");
				// dataTypeStr is the full type text that colTypeSm2Db builds, such as
				// DECIMAL(10,2).
				sb.append(infc.columnName).append(" ").append(infc.dataTypeStr);
				if(infc.defaultValue!=null&&!infc.defaultValue.isEmpty())
					sb.append(" DEFAULT ").append(infc.defaultValue);
				// Any value other than 'N', such as 'Y' or an unset char, writes an explicit NULL.
				sb.append(infc.isNullable=='N'?" NOT NULL":" NULL");
			}
			for(DbTabKeyInfo infk:inft.keyInfos){
				// Primary and unique keys join the CREATE TABLE column list and are not batched
				// separately.
				if(infk.keyType=='P'||infk.keyType=='U'){
					sb.append(",CONSTRAINT ").append(infk.keyName)
						.append(infk.keyType=='P'?" PRIMARY KEY (":" UNIQUE (").append(concat(infk.colNames)).append(")");
					continue;
				}
				if(!makeFK) continue;
				// The referencing and referenced tables both get the same schema prefix.
				tmp=String.format(ddl5, schema, inft.tableName, infk.keyName
						, concat(infk.colNames), schema, infk.refTabName
						, concat(infk.refColNames));
				System.out.println(tmp);
				stt2.addBatch(tmp);
			}
			// The table statement is added after its captions and foreign keys were batched, but
			// it runs first because stt1 executes before stt2.
			tmp=String.format(ddl1, schema, inft.tableName, sb.toString());
			System.out.println(tmp);
			stt1.addBatch(tmp);
		}
		// All CREATE TABLE statements run before the captions and foreign keys.
		stt1.executeBatch();
		stt2.executeBatch();
		stt1.close();
		stt2.close();
	}
	
}
