package dorrenex;

import garvavel.DataCol;
import garvavel.DataMeta;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.ResultCol;
import garvavel.ResultRow;
import garvavel.ResultUnit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DAO of JDBC. 基于jdbc的数据库访问帮助类.
 */
public class DbUtil {
	/**
	 * Every ResultSet method closes its argument in finally, so callers must not reuse the
	 * ResultSet afterwards.
	 */
	private static void chkRs(ResultSet rs){
		if(rs==null){
			throw new IllegalArgumentException("ResultSet can't be null");
		}
	}
	
	///////////////////////////ResultSet type param methods//////////////////////////////

	/**
	 * Obtain List/Map from ResultSet. ResultSet结果处理成List/Map.<br/>
	 * <b>It will close ResultSet finally.</b><br/>
	 * It will use column label as map key.
	 * @param rs {@link java.sql.ResultSet}
	 * @return List/Map,结果集表格
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(ResultSet rs) throws Exception{
		chkRs(rs);
		List<Map<String,Object>> rtn=new ArrayList<Map<String,Object>>();
		try{
			ResultSetMetaData rsmd=rs.getMetaData();
			int colcnt=rsmd.getColumnCount();
			while(rs.next()){
				// Keys are column labels as the driver reports them. If two columns share a label,
				// the later column's value overwrites the earlier one.
				Map<String,Object> row=new HashMap<String,Object>(colcnt);
				for(int i=0;i<colcnt;i++){
					String colnm=rsmd.getColumnLabel(i+1);
					Object obj=rs.getObject(i+1);
					row.put(colnm, obj);
				}
				rtn.add(row);
			}
			// An empty ResultSet gives an empty list, never null.
			return rtn;
		}catch(Exception e){
			throw e;
		}finally{
			// Close errors are printed and not thrown, so they never hide the exception from the
			// try block.
			try{rs.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain ResultUnit from ResultSet. 用结果集填充ResultUnit对象.<br/>
	 * <b>It will close ResultSet finally.</b><br/>
	 * It can use {@link #fillResultUnit(ResultSet)} instead of it.</br>
	 * It return the total filled rows.
	 * @param rs {@link java.sql.ResultSet}
	 * @param unit {@link ResultUnit},接收结果对象
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(ResultSet rs,ResultUnit unit,boolean clearData,boolean addColumn) throws Exception{
		chkRs(rs);
		if(unit==null){
			throw new IllegalArgumentException("ResultUnit can't be null");
		}
		Class<?> cls=null;
		ResultCol col=null;
		ResultRow row=null;
		DataMeta dmt=null;
		String dbtype=null;

		// When clearData is false, new rows are appended after the existing ones. The returned
		// count covers only rows read from this ResultSet.
		if(clearData){
			unit.clear();
		}
		
		ResultCol[] cols=null;
		int cnt=0;
		try{
			ResultSetMetaData rsmd=rs.getMetaData();
			cols=new ResultCol[rsmd.getColumnCount()];
			// Only a DataUnit gets precision/scale, the DbChar flag, loading mode and acceptRow.
			// Any other ResultUnit just receives values.
			DataUnit du=unit instanceof DataUnit ? (DataUnit) unit : null;
			for(int i=1;i<=rsmd.getColumnCount();i++){
				String colnm=rsmd.getColumnLabel(i);
				try{
					// Any exception from getCol is taken to mean "no such column", not only a
					// lookup miss. Columns are matched by label, so SQL aliases decide the match.
					col=unit.getCol(colnm);
				}catch(Exception e){
					if(addColumn){
						try {
							// The class name comes from the driver's metadata. A missing class is
							// only printed, and the column is still added.
							cls=Class.forName(rsmd.getColumnClassName(i));
						} catch (ClassNotFoundException e1) {
							e1.printStackTrace();
						}
						if(du!=null){
							// A DataUnit also receives the precision and scale reported by the
							// metadata. A plain ResultUnit gets only name and class.
							col=du.addCol(colnm, cls, rsmd.getPrecision(i), rsmd.getScale(i));
						}else{
							col=unit.addCol(colnm, cls);
						}
					}else{
						// A null entry means this result column is skipped when rows are filled.
						// So with addColumn false, only columns the unit already has are loaded.
						col=null;
					}
				}
				if(col!=null && du!=null){
					// Columns of a DataUnit are cast to DataCol here, so a DataUnit must only hold
					// DataCol columns.
					dmt=((DataCol)col).getDataMeta();
					// A blank DbChar means "not yet known". It is worked out once from the
					// database type name, and a value set earlier is kept across repeated fills.
					// For example "nchar" becomes "NCHAR" and gives 'Y'; "VARCHAR" gives 'N'.
					if(dmt.getDbChar()==' '){
						dbtype=rsmd.getColumnTypeName(i).toUpperCase();
						char ischar=dbtype.equals("CHAR") || dbtype.equals("NCHAR") ? 'Y' : 'N';
						// The flag is written onto the shared DataMeta, so later fills of the same
						// unit see it.
						dmt.setDbChar(ischar);
					}
				}
				// cols is 0-based while ResultSet columns are 1-based, so cols[i] is read from
				// column i+1 below.
				cols[i-1]=col;
			}
			
			if(du!=null){
				// Loading mode stays on while rows are filled. acceptRow runs only after every
				// mapped column of the row has been set.
				du.setLoading(true);
			}
			while(rs.next()){
				row=unit.addRow();
				for(int i=0;i<cols.length;i++){
					if(cols[i]!=null)unit.set(row, cols[i], rs.getObject(i+1));
				}
				if(du!=null){du.acceptRow((DataRow) row);}
				// cnt counts every fetched row, including rows whose columns were all skipped.
				cnt++;
			}
		}catch(Exception e){
			throw e;
		}finally{
			// Loading mode ends after the last row has been accepted, or when filling fails.
			if(unit instanceof DataUnit){((DataUnit)unit).setLoading(false);}
			try{rs.close();}catch(Exception e){e.printStackTrace();}
		}
		
		return cnt;
	}
	
	/**
	 * Obtain ResultUnit from ResultSet. ResultSet结果处理存放到ResultUnit.<br/>
	 * <b>It will close ResultSet finally.</b><br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param rs {@link java.sql.ResultSet}
	 * @return {@link ResultUnit}结果集对象(自动增加字段)
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(ResultSet rs) throws Exception{
		// A fresh unit from the factory, so clearData has no effect. addColumn is true, so every
		// result column is created.
		ResultUnit unit=AppFactoryClf.getInstanceObject(ResultUnit.class);
		fillResultUnit(rs,unit,false,true);
		return unit;
	}
	
	/**
	 * Obtain first column value. obtain first column value from ResultSet.
	 * <b>It will close ResultSet finally.</b>
	 * @param rs {@link java.sql.ResultSet}
	 * @return first value or null if no data,单个对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	@SuppressWarnings("unchecked")
	public static <T> T exeScalar(ResultSet rs) throws Exception{
		chkRs(rs);
		try{
			// Only the first column of the first row is read; further rows are ignored. A null
			// result means either no rows or an SQL NULL, and callers cannot tell the two apart.
			return rs.next() ? (T) rs.getObject(1): null;
		}catch(Exception e){
			throw e;
		}finally{
			try{rs.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain all first column value. 从ResultSet获取所有首列数据.<br/>
	 * <b>It will close ResultSet finally.</b>
	 * @param rs {@link java.sql.ResultSet}
	 * @return {@link java.util.List},首列数据
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(ResultSet rs) throws Exception{
		chkRs(rs);
		List<T> rtn=new ArrayList<T>();
		try{
			// An empty ResultSet gives an empty list. SQL NULLs are added as null elements.
			while(rs.next()){
				@SuppressWarnings("unchecked")
				T obj=(T) rs.getObject(1);
				rtn.add(obj);
			}
			return rtn;
		}catch(Exception e){
			throw e;
		}finally{
			try{rs.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	///////////////////////////PreparedStatement type param methods//////////////////////////////
	
	private static void chkPstt(PreparedStatement pstt){
		if(pstt==null){
			throw new IllegalArgumentException("PreparedStatement can't be null");
		}
	}
	
	/**
	 * set values to PreparedStatement. 设置多个参数值到JDBC参数队列.
	 * @param pstt {@link java.sql.PreparedStatement},参数赋值对象
	 * @param parms {@link java.util.List},参数列表
	 * @throws Exception by {@link java.sql.PreparedStatement} class
	 */
	public static void setParms(PreparedStatement pstt,List<Object> parms) throws Exception{
		chkPstt(pstt);
		if(parms==null){
			return;
		}
		// List index i binds placeholder i+1, so the list order must match the order of "?" in the
		// SQL. A null list binds nothing.
		for(int i=0;i<parms.size();i++){
			Object p=parms.get(i);
			// Only an exact java.util.Date is turned into a Timestamp, which keeps the time of day
			// in milliseconds. Subclasses such as java.sql.Date or Timestamp are passed through
			// unchanged.
			if(p!=null && p.getClass()==Date.class){
				p=new Timestamp(((java.util.Date)p).getTime());
			}
			if(p==null){
				// Null values are always bound with type VARCHAR, whatever the real column type.
				pstt.setNull(i+1, java.sql.Types.VARCHAR);
				// Every binding is written to standard output, with its type but not its value.
				System.out.println("DbUtil.setParms/pstt.setNull/"+(i+1)+"/Types.VARCHAR");
			}else{
				pstt.setObject(i+1, p);
				System.out.println("DbUtil.setParms/pstt.setObject/"+(i+1)+"/"+(p==null?"null":p.getClass().getName()));
			}
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.<br/>
	 * <b>It will close PreparedStatement if keepOpen is false.</b>
	 * @param pstt {@link java.sql.PreparedStatement},sql statement,sql语句
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close.
	 * @return {@link java.util.List Map},[n][name,value],DB table like 数据库表格式
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(PreparedStatement pstt,boolean keepOpen) throws Exception{
		chkPstt(pstt);

		try{
			ResultSet rs=pstt.executeQuery();
			return fillListMap(rs);
		}catch(Exception e){
			throw e;
		}finally{
			// The ResultSet has already been closed by the inner call. Only the statement follows
			// keepOpen.
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.<br/>
	 * It return the total filled rows.
	 * @param pstt {@link java.sql.PreparedStatement},sql statement,sql语句
	 * @param unit {@link ResultUnit},接收结果对象
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
 	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(PreparedStatement pstt,ResultUnit unit,boolean clearData,boolean addColumn,boolean keepOpen) throws Exception{
		chkPstt(pstt);
		
		try{
			ResultSet rs=pstt.executeQuery();
			return fillResultUnit(rs,unit,clearData,addColumn);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain ResultUnit Object from PreparedStatement.<br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param pstt {@link java.sql.PreparedStatement},sql statement,sql语句
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close
	 * @return {@link ResultUnit}结果集对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(PreparedStatement pstt,boolean keepOpen) throws Exception{
		chkPstt(pstt);
		
		try{
			ResultSet rs=pstt.executeQuery();
			return fillResultUnit(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * @param <T> 本地对象
	 * @param pstt {@link java.sql.PreparedStatement}
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close
	 * @return obtain scalar value 从PreparedStatement获取首个查询结果对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> T exeScalar(PreparedStatement pstt,boolean keepOpen) throws Exception{
		chkPstt(pstt);
		
		try{
			ResultSet rs=pstt.executeQuery();
			return exeScalar(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * @param <T> 本地对象
	 * @param pstt {@link java.sql.PreparedStatement}
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close
	 * @return obtain firt column from PreparedStatement 从PreparedStatement获取首列查询结果
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(PreparedStatement pstt,boolean keepOpen) throws Exception{
		chkPstt(pstt);
		
		try{
			ResultSet rs=pstt.executeQuery();
			return fillFirstColumn(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * exeute update statement. 执行PreparedStatement非查询语句.
	 * @param pstt {@link java.sql.PreparedStatement}
	 * @param keepOpen false:will make pstt close,true:dont't make pstt close
	 * @return effect rows 影响数据库行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int exeUpdate(PreparedStatement pstt,boolean keepOpen) throws Exception{
		chkPstt(pstt);
		
		try{
			return pstt.executeUpdate();
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){pstt.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public static List<Map<String,Object>> fillListMap(PreparedStatement pstt) throws Exception{
		return fillListMap(pstt,false);
	}

	public static int fillResultUnit(PreparedStatement pstt,ResultUnit unit,boolean clearData,boolean addColumn) throws Exception{
		return fillResultUnit(pstt,unit,clearData,addColumn,false);
	}
	
	public static ResultUnit fillResultUnit(PreparedStatement pstt) throws Exception{
		return fillResultUnit(pstt,false);
	}
	
	public static <T> T exeScalar(PreparedStatement pstt) throws Exception{
		return exeScalar(pstt,false);
	}
	
	public static <T> List<T> fillFirstColumn(PreparedStatement pstt) throws Exception{
		return fillFirstColumn(pstt,false);
	}
	
	public static int exeUpdate(PreparedStatement pstt) throws Exception{
		return exeUpdate(pstt,false);
	}
	
	///////////////////////////Statement type param methods//////////////////////////////

	private static void chkStt(Statement stt,String sql){
		if(stt==null){
			throw new IllegalArgumentException("Statement can't be null");
		}
		// An empty string is rejected, but a whitespace-only string is passed on to the driver.
		if(sql==null || sql.isEmpty()){
			throw new IllegalArgumentException("SQL string can't be null or empty");
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.
	 * <b>It will close stt finally.</b>
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @return {@link java.util.List Map},[n][name,value],DB table like 数据库表格式
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(Statement stt,String sql) throws Exception{
		chkStt(stt,sql);

		try{
			ResultSet rs=stt.executeQuery(sql);
			return fillListMap(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.<br/>
	 * It return the total filled rows.
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @param unit {@link ResultUnit}
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
 	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(Statement stt,String sql,ResultUnit unit,boolean clearData,boolean addColumn) throws Exception{
		chkStt(stt,sql);
		
		try{
			ResultSet rs=stt.executeQuery(sql);
			return fillResultUnit(rs,unit,clearData,addColumn);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain ResultUnit Object from Statement.<br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @return {@link ResultUnit}
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(Statement stt,String sql) throws Exception{
		chkStt(stt,sql);
		
		try{
			ResultSet rs=stt.executeQuery(sql);
			return fillResultUnit(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * @param <T> 本地对象
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @return obtain first row column value from ResultSet 从ResultSet获取首个对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> T exeScalar(Statement stt,String sql) throws Exception{
		chkStt(stt,sql);
		
		try{
			ResultSet rs=stt.executeQuery(sql);
			return exeScalar(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * @param <T> 本地对象
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @return obtain first column values from ResultSet 从ResultSet获取首列所有对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(Statement stt,String sql) throws Exception{
		chkStt(stt,sql);
		
		try{
			ResultSet rs=stt.executeQuery(sql);
			return fillFirstColumn(rs);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * exeute update statement. 执行Statement非查询语句.
	 * @param stt {@link java.sql.Statement}
	 * @param sql SQL string
	 * @return effect rows 影响数据库行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int exeUpdate(Statement stt,String sql) throws Exception{
		chkStt(stt,sql);
		
		try{
			return stt.executeUpdate(sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{stt.close();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	///////////////////////////Connection type param methods//////////////////////////////
	
	private static void chkCon(Connection con,String sql){
		if(con==null){
			throw new IllegalArgumentException("Connection can't be null");
		}
		// Same rule for connections: null or empty SQL is rejected before a statement is created.
		if(sql==null || sql.isEmpty()){
			throw new IllegalArgumentException("SQL string can't be null or empty");
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return {@link java.util.List Map},[n][name,value],DB table like 数据库表格式
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(Connection con,String sql,boolean keepOpen) throws Exception{
		chkCon(con,sql);

		try{
			// The Statement made here is always closed by the Statement overload. Only the
			// connection follows keepOpen.
			Statement stt=con.createStatement();
			return fillListMap(stt,sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.<br/>
	 * It return the total filled rows.
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param unit {@link ResultUnit}
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
 	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(Connection con,String sql,ResultUnit unit,boolean clearData,boolean addColumn,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		try{
			Statement stt=con.createStatement();
			return fillResultUnit(stt,sql,unit,clearData,addColumn);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Obtain ResultUnit Object from Connection.<br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return {@link ResultUnit}
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(Connection con,String sql,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		try{
			Statement stt=con.createStatement();
			return fillResultUnit(stt,sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * @param <T> 本地对象
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return obtain first row of first column from ResultSet 从ResultSet获取首列首个对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> T exeScalar(Connection con,String sql,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		try{
			Statement stt=con.createStatement();
			return exeScalar(stt,sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * @param <T> 本地对象
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return obtain first column values from ResultSet 从ResultSet获取首列所有对象
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(Connection con,String sql,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		try{
			Statement stt=con.createStatement();
			return fillFirstColumn(stt,sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Exeute update statement. 执行Statement非查询语句.
	 * @param con {@link java.sql.Connection}
	 * @param sql SQL string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return effect rows 影响数据库行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int exeUpdate(Connection con,String sql,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		try{
			Statement stt=con.createStatement();
			return exeUpdate(stt,sql);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Check if target value is in a table. 判断某值是否在一个表中存在.<br/>
	 * If key is a complex key,please use Map to set the key/value by the other method. 如果核对字段不是单列，请用Map形式的key参数方法
	 * @param con {@link java.sql.Connection}
	 * @param tab table name
	 * @param whereJdbc where jdbc formatted string
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return true:data is in table
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static boolean existInTable(Connection con,String tab,String whereJdbc,boolean keepOpen) throws Exception{
		// tab and whereJdbc are put into the SQL text exactly as given. Nothing here binds values.
		// The method returns true when at least one row matches, since "select 1" is never NULL.
		String sql="select 1 cnt from "+tab+" where "+whereJdbc;
		Object rtn=exeScalar(con,sql,keepOpen);
		if(rtn!=null){
			return true;
		}
		return false;
	}
	
	///////////////////////////Connection type param methods with parameters//////////////////////////////

	public static List<Map<String,Object>> fillListMap(Connection con,String sql,List<Object> parms,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			// The inner call already closes pstt, because it passes keepOpen false. The close in
			// finally covers failures before that call, such as setParms throwing. Closing a
			// closed statement does nothing under JDBC.
			return fillListMap(pstt);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			// The connection is closed after the statement and only when keepOpen is false. A
			// failed statement close does not stop it.
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static int fillResultUnit(Connection con,String sql,List<Object> parms,ResultUnit unit,boolean clearData,boolean addColumn,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			return fillResultUnit(pstt,unit,clearData,addColumn);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static ResultUnit fillResultUnit(Connection con,String sql,List<Object> parms,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			return fillResultUnit(pstt);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static <T> T exeScalar(Connection con,String sql,List<Object> parms,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			return exeScalar(pstt);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static <T> List<T> fillFirstColumn(Connection con,String sql,List<Object> parms,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			return fillFirstColumn(pstt);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static int exeUpdate(Connection con,String sql,List<Object> parms,boolean keepOpen) throws Exception{
		chkCon(con,sql);
		
		PreparedStatement pstt = null;
		try{
			pstt=con.prepareStatement(sql);
			setParms(pstt, parms);
			return exeUpdate(pstt);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(pstt!=null){pstt.close();}}catch(Exception e2){e2.printStackTrace();}
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	public static boolean existInTable(Connection con,String tab,String whereJdbc,List<Object> parms,boolean keepOpen) throws Exception{
		// Same check, but values for the "?" placeholders in whereJdbc are bound from parms in
		// list order.
		String sql="select 1 cnt from "+tab+" where "+whereJdbc;
		Object rtn=exeScalar(con,sql,parms,keepOpen);
		if(rtn!=null){
			return true;
		}
		return false;
	}

	///////////////////////////SqlClf type param methods//////////////////////////////
	
	private static void chkSqlClf(Conn con,SqlClf sql){
		if(con==null){
			throw new IllegalArgumentException("Conn can't be null");
		}
		// SqlClf has no emptiness check here; its SQL text is checked only when built from a
		// string by the overloads below.
		if(sql==null){
			throw new IllegalArgumentException("SqlClf can't be null");
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return {@link java.util.List Map},[n][name,value],DB table like 数据库表格式
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(Conn con,SqlClf sql,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);

		List<Object> parms=new ArrayList<Object>();
		try{
			// jdbcSql fills parms as an output list, in the order the placeholders appear in the
			// returned SQL.
			String jdbc=sql.jdbcSql(con, parms);
			return fillListMap(con.getConnection(),jdbc, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	/**
	 * Obtain ResultUnit Object from ResultSet. ResultSet获取结果集.
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param unit {@link ResultUnit}
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
 	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(Conn con,SqlClf sql,ResultUnit unit,boolean clearData,boolean addColumn,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);
		
		List<Object> parms=new ArrayList<Object>();
		try{
			String jdbc=sql.jdbcSql(con, parms);
			// Same ownership as above: the inner call never closes the connection, and only
			// keepOpen here decides.
			return fillResultUnit(con.getConnection(), jdbc, parms, unit, clearData, addColumn, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	/**
	 * 适用于软件生成查询.<br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return {@link ResultUnit}
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(Conn con,SqlClf sql,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);

		List<Object> parms=new ArrayList<Object>();
		try{
			String jdbc=sql.jdbcSql(con, parms);
			return fillResultUnit(con.getConnection(), jdbc, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	/**
	 * For software generating query.<br/>
	 * @param <T> Map,PureObject or scalar object
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return first row of first column value
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> T exeScalar(Conn con,SqlClf sql,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);
		
		List<Object> parms=new ArrayList<Object>();
		try{
			String jdbc=sql.jdbcSql(con, parms);
			return exeScalar(con.getConnection(), jdbc, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	/**
	 * @param <T> Map,PureObject or scalar object
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return first column values
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(Conn con,SqlClf sql,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);
		
		List<Object> parms=new ArrayList<Object>();
		try{
			String jdbc=sql.jdbcSql(con, parms);
			return fillFirstColumn(con.getConnection(), jdbc, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	/**
	 * exeute update statement.
	 * @param con {@link dorrenex.Conn}
	 * @param sql {@link dorrenex.SqlClf}
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return rows updated
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int exeUpdate(Conn con,SqlClf sql,boolean keepOpen) throws Exception{
		chkSqlClf(con,sql);
		
		List<Object> parms=new ArrayList<Object>();
		try{
			String jdbc=sql.jdbcSql(con, parms);
			return exeUpdate(con.getConnection(), jdbc, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(!keepOpen){con.close();}}catch(Exception e1){e1.printStackTrace();}
		}
	}
	
	///////////////////////////String type param methods//////////////////////////////
	
	private static void chkSqlStr(Conn con,String sql){
		if(con==null){
			throw new IllegalArgumentException("Conn can't be null");
		}
		// Checked here so that SqlClf is never built from null or empty SQL text.
		if(sql==null || sql.isEmpty()){
			throw new IllegalArgumentException("SQL string can't be null or empty");
		}
	}
	
	/**
	 * Obtain List/Map Object from ResultSet. ResultSet获取结果集.<br/>
	 * build jdbc parameters directly from map
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param keepOpen true:don't make con close
	 * @return result list map
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static List<Map<String,Object>> fillListMap(Conn con,String argMarkSql,Map<String,Object> parms,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);
		
		// No owner or link maps are given, so only the values in parms are applied.
		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return fillListMap(con, sql, keepOpen);
	}
	
	/**
	 * Obtain ResultUnit Object from ResultSet. ResultSet获取结果集.<br/>
	 * build jdbc parameters directly from map
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param unit {@link ResultUnit} receive result
	 * @param clearData false:不清ResultUnit已有数据（相当多次查询，结果累积），true:清空原有数据（新复用）
 	 * @param addColumn false:不自动添加数据,true:依据结果集自动添加字段
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return rows in resultset, 查询命中总行数
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int fillResultUnit(Conn con,String argMarkSql,Map<String,Object> parms,ResultUnit unit,boolean clearData,boolean addColumn,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);

		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return fillResultUnit(con, sql, unit, clearData, addColumn, keepOpen);
	}

	/**
	 * Obtain ResultUnit Object from ResultSet. ResultSet获取结果集.<br/>
	 * It will add column when metadata is different from before.<br/>
	 * attention: It will circulate whole ResultSet<br/>
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return {@link ResultUnit}
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static ResultUnit fillResultUnit(Conn con,String argMarkSql,Map<String,Object> parms,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);
		
		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return fillResultUnit(con, sql, keepOpen);
	}
	
	/**
	 * Obtain firt column values from ResultSet by sql builer class.
	 * build first column from map
	 * @param <T> Map,PureObject or scalar object
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return scalar value
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> T exeScalar(Conn con,String argMarkSql,Map<String,Object> parms,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);
		
		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return exeScalar(con, sql, keepOpen);
	}
	
	/**
	 * Obtain firt column object from ResultSet by sql builer class.
	 * build first column list values from map
	 * @param <T> Map,PureObject or scalar object
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return scalar list
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static <T> List<T> fillFirstColumn(Conn con,String argMarkSql,Map<String,Object> parms,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);
		
		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return fillFirstColumn(con, sql, keepOpen);
	}
	
	/**
	 * Exececute sql statement.
	 * @param con {@link dorrenex.Conn}
	 * @param argMarkSql argument marked SQL string
	 * @param parms values map
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return updated rows
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static int exeUpdate(Conn con,String argMarkSql,Map<String,Object> parms,boolean keepOpen) throws Exception{
		chkSqlStr(con,argMarkSql);
		
		SqlClf sql=new SqlClf(argMarkSql,parms,null,null);
		return exeUpdate(con, sql, keepOpen);
	}
	
	//////////////////////////extend////////////////////////
	
	/**
	 * Check if target value is in a table.<br/>
	 * If key is a complex key,please use Map to set the key/value by the other method.
	 * @param con {@link dorrenex.Conn}
	 * @param tab table name
	 * @param whereJdbc where jdbc formatted string
	 * @param parms value map
	 * @param keepOpen false:will make con close,true:dont't make con close
	 * @return true:data is in table,otherwise false
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static boolean existInTable(Conn con,String tab,String whereJdbc,Map<String,Object> parms,boolean keepOpen) throws Exception{
		// Values come from the map through SqlClf instead of positional binding.
		String sql="select 1 cnt from "+tab+" where "+whereJdbc;
		Object rtn=exeScalar(con,sql,parms,keepOpen);
		if(rtn!=null){
			return true;
		}
		return false;
	}
	
	//////////////////////sqlite///////////////////////////
	
	/**
	 * Init sqlite database file,extec SQL statements base on a text file. 用文件中的SQL初始化sqlite数据库文件
	 * @param initLineFile 初始化SQL语句,one sql per line 一个SQL一行,encode即由charsetName设置
	 * @param charsetName encode set 文件中字符集编码及转换编码,initLineFile and SQLite encode 用于文件和sqlite读写
	 * @param sqliteDbFile sqlit database file path/to/dbfile.db sqlite文件路径
	 * @throws Exception 报错,自动回滚
	 */
	public static void initSqliteBase(String initLineFile,String charsetName,String sqliteDbFile) throws Exception{
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		Connection con =null;
		Statement st = null;
		// Upper-casing makes the "UTF" prefix test below case-insensitive. A null charset name
		// throws here, before any file or connection is opened.
		charsetName=charsetName.toUpperCase();
		String sql=null;
		
		try {
			inputReader = new InputStreamReader(new FileInputStream(initLineFile), charsetName);
			reader = new BufferedReader(inputReader);
			Class.forName("org.sqlite.JDBC");
			con = DriverManager.getConnection("jdbc:sqlite:" + sqliteDbFile);
			// Auto-commit is off, so the whole batch is committed as one unit. If any statement
			// fails, the catch block rolls all of them back.
			con.setAutoCommit(false);
			st = con.createStatement();
			
			sql = reader.readLine();
			// With a charset name starting with "UTF" the first line just read is thrown away, so
			// in UTF files the first line is never executed and must not hold SQL. A charset name
			// shorter than three characters makes substring throw before any SQL runs.
			if(charsetName.substring(0, 3).equals("UTF")){
				sql = reader.readLine();
			}
			while (sql != null) {
				// Each non-blank line is one complete statement. A statement cannot span lines,
				// and blank or whitespace-only lines are skipped.
				sql=sql.trim();
				if(!sql.isEmpty()){
					st.addBatch(sql);
				}
				sql = reader.readLine();
			}
			// Nothing reaches the database until every line has been read. A read error therefore
			// leaves the database file untouched.
			st.executeBatch();
			con.commit();
		} catch (Exception e) {
			// Rollback errors are only printed, so the original exception is the one rethrown.
			try{if(con!=null)con.rollback();}catch(Exception e1){e1.printStackTrace();}
			throw e;
		} finally {
			try{if(con!=null)con.close();}catch(Exception e2){e2.printStackTrace();}
			try{if(reader!=null)reader.close();}catch(Exception e3){e3.printStackTrace();}
			try{if(inputReader!=null)inputReader.close();}catch(Exception e4){e4.printStackTrace();}
		}
	}
	
	
	/**
	 * SqlClf type to PreparedStatement, sql annotation 的PreparedStatement.
	 * @param con {@link dorrenex.Conn}
	 * @param sqlc {@link dorrenex.SqlClf}
	 * @return JDBC statemente with sql annotation 带sql注解的JDBC Statement,sql value in use 使用参数值
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static PreparedStatement prepareStatement(Conn con,SqlClf sqlc) throws Exception{
		// This is only an initial capacity. With 3 values in parmVals it is 5, and jdbcSql may
		// still append any number of values.
		int s=sqlc.parmVals==null ? 0 : sqlc.parmVals.size()+2;
		List<Object> vals=new ArrayList<Object>(s);
		// jdbcSql must run before setParms because it produces both the SQL text and the ordered
		// values.
		String sql=sqlc.jdbcSql(con,vals);
		PreparedStatement pst=con.prepareStatement(sql);
		try{
			DbUtil.setParms(pst, vals);
		}catch(Exception e){
			pst.close();
			throw e;
		}
		// The statement is returned open with parameters bound. The caller owns it and must close
		// it, and the Conn is left open.
		return pst;
	}
	
	/**
	 * Get a JDBC statement with sql annotation. 带sql注解的JDBC Statement
	 * @param con {@link dorrenex.Conn}
	 * @param fixSql SQL with fixed format 标准的SQL
	 * @param parms values 参数赋值
	 * @param owners key-owner set 键的db全名
	 * @param links key-owner set 键的链接全名
	 * @return JDBC Statement with sql annotation 带sql注解的JDBC pst,sql value in use 使用参数值
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static PreparedStatement prepareStatement(Conn con,
			String fixSql,Map<String,Object> parms,Map<String,String> owners,Map<String,String> links) throws Exception{
		SqlClf sqlc=new SqlClf(fixSql,parms,owners,links);
		return prepareStatement(con,sqlc);
	}
	
	/**
	 * Get a JDBC statement with sql annotation. 带sql注解的JDBC Statement
	 * @param con {@link dorrenex.Conn}
	 * @param fixSql SQL with fixed format 标准的SQL
	 * @param parms values 参数赋值
	 * @return JDBC Statement with sql annotation 带sql注解的JDBC pst,sql value in use 使用参数值
	 * @throws Exception by {@link java.sql.ResultSet} class
	 */
	public static PreparedStatement prepareStatement(Conn con,
			String fixSql,Map<String,Object> parms) throws Exception{
		return prepareStatement(con,fixSql,parms,null,null);
	}
}
