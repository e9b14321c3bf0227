/*
 * Writes a DataUnit's rows back with DELETE, UPDATE and INSERT statements, and adds the
 * affected-row counts to the unit's UnitSaveReturn. Only the first min(colCnt, updColCnt) columns
 * take part, and the key columns are those among them marked in the primary key. The DELETE and
 * INSERT texts are built once and then reused for each row, with parameter Pi rebound per row.
 * UPDATE text is built per row from its changed columns. Inserts fill audit columns, make codes
 * and fetch generated ids before or after the statement, then push each new id into the row or its
 * model through setNewId.
 */
package dorrenex;

import garvavel.AutoType;
import garvavel.ColNewIds;
import garvavel.ContentType;
import garvavel.DataCol;
import garvavel.DataMeta;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.EventArgsDataValue;
import garvavel.ModelSaveReturn;
import garvavel.ResultUnit;
import garvavel.UnitSaveReturn;

import bradetec.Dbms;
import bradetec.Funs;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUnitWriter {
	DataUnit unit=null;
	private SqlClf del=null;
	private SqlClf ins=null;
	/**
	 * Cached indexes of primary-key columns, used for the WHERE of both DELETE and UPDATE.
	 */
	private List<Integer>keys=null;
	/**
	 * -1 means not yet computed.
	 */
	private int colCnt=-1;
	/**
	 * When false, UPDATE also requires the changed non-key columns to still hold their loaded
	 * values, so a row changed elsewhere matches nothing and updCnt does not grow.
	 */
	boolean updateWhereKeyOnly=false;
	ResultUnit codeUnit=null;
	ResultUnit codePartUnit=null;
	public DataUnitWriter(DataUnit unit){
		this.unit=unit;
	}
	/**
	 * Built once from the keys given on the first call; keys ID and LINE give "DELETE FROM t WHERE
	 * ID = :P0 AND LINE = :P1".
	 */
	private SqlClf getDel(List<Integer>keys){
		if(del==null){
			StringBuilder sb=new StringBuilder();
			sb.append(new StringBuilder("DELETE FROM ").append(unit.getDbFullName()).append(" WHERE ").toString());
			for(int i=0;i<keys.size();i++){
				if(i>0){sb.append(" AND ");}
				sb.append(new StringBuilder(String.valueOf(unit.getDataCol(keys.get(i)).getDataMeta().getName()))
						.append(" = :P").append(i).toString());
			}
			del=new SqlClf();
			del.setNoChar(true);
			del.setOriFix(sb.toString());
		}
		return del;
	}
	private List<Integer> getKeys(){
		if(keys==null){
			int cnt=getColCnt();
			keys=new ArrayList<>(2);
			for(int i=0;i<cnt;i++){
				if(unit.getDataCol(i).getDataMeta().isInPk()){
					keys.add(i);
				}
			}
		}
		return keys;
	}
	/**
	 * Columns A, B, C give "INSERT INTO t (A,B,C) VALUES (:P0,:P1,:P2)"; insRows relies on Pi
	 * binding column i.
	 */
	private SqlClf getIns() {
		if(ins==null){
			StringBuilder sb=new StringBuilder();
			sb.append(new StringBuilder("INSERT INTO ").append(unit.getDbFullName()).append(" (").toString());
			int cnt=getColCnt();
			for(int i=0;i<cnt;i++){
				if(i>0){sb.append(",");}
				sb.append(unit.getDataCol(i).getDataMeta().getName());
			}
			sb.append(") VALUES (");
			for(int i=0;i<cnt;i++){
				if(i>0){sb.append(",");}
				sb.append(new StringBuilder(":P").append(i).toString());
			}
			sb.append(")");
			ins=new SqlClf();
			ins.setNoChar(true);
			ins.setOriFix(sb.toString());
		}
		return ins;
	}
	private int getColCnt(){
		if(colCnt==-1){
			colCnt=Math.min(unit.getColCnt(), unit.getUpdColCnt());
		}
		return colCnt;
	}
	/**
	 * Prepares one id statement per column whose AutoType is maxplus, sequence or other; other
	 * columns, and sequences on unlisted DBMSs, get no entry and are bound as ordinary values. The
	 * flag tells insRows whether to run the statement before the insert; the caller closes the
	 * statements.
	 */
	private Map<Integer,NewIdPstt> getIdPstts(Conn con,int cnt)throws Exception{
		Map<Integer,NewIdPstt> rtn=new HashMap<>(1);
		for(int i=0;i<cnt;i++){
			DataCol col=unit.getDataCol(i);
			String colnm=col.getDataMeta().getName();
			AutoType auto= col.getDataMeta().getAutoType();
			String exp= col.getDataMeta().getAutoExp();
			switch (auto){
			case maxplus:
				// Yields 1 on an empty table, otherwise the current maximum plus one, so a maximum
				// of 41 gives 42.
				rtn.put(i, new NewIdPstt(true,con.prepareStatement(new StringBuilder("SELECT CASE WHEN MAX(").append(colnm)
						.append(") IS NULL THEN 1 ELSE MAX(").append(colnm).append(") + 1 END NEWID")
						.append(" FROM ").append(col.getDataUnit().getDbFullName()).toString())));
				break;
			case sequence:
				if(con.getDbms()==Dbms.Oracle){
					rtn.put(i, new NewIdPstt(true,con.prepareStatement(new StringBuilder("SELECT ").append(exp)
							.append(".NEXTVAL NEWID FROM DUAL").toString())));
				}else if(con.getDbms()==Dbms.DB2){
					rtn.put(i, new NewIdPstt(true,con.prepareStatement(new StringBuilder("SELECT NEXTVAL FOR ").append(exp)
							.append(" NEWID FROM SYSIBM.SYSDUMMY1").toString())));
				}else if(con.getDbms()==Dbms.MySql){
					// These read the id the database generated for the insert just run, so they
					// are flagged to run after it.
					rtn.put(i, new NewIdPstt(false,con.prepareStatement("SELECT LAST_INSERT_ID() NEWID")));
				}else if(con.getDbms()==Dbms.Sqlite){
					rtn.put(i, new NewIdPstt(false,con.prepareStatement("SELECT LAST_INSERT_ROWID() NEWID")));
				}else if(con.getDbms()==Dbms.SqlServer){
					rtn.put(i, new NewIdPstt(false,con.prepareStatement("SELECT @@IDENTITY NEWID")));
				}else if(con.getDbms()==Dbms.Sybase){
					rtn.put(i, new NewIdPstt(false,con.prepareStatement("SELECT @@IDENTITY NEWID")));
				}
				break;
			case other:
				// The expression is translated through SqlClf into JDBC text and a value list; the
				// connection name is then appended to that list, and all of it is bound to the
				// statement.
				SqlClf sql=new SqlClf();
				sql.setOriFix(new StringBuilder("SELECT <UF/>").append(exp).append(" NEWID FROM DUAL").toString());
				sql.setNoChar(true);
				List<Object> vals=new ArrayList<>();
				String runsql=sql.jdbcSql(con, vals);
				vals.add(con.getName());
				PreparedStatement pst=con.prepareStatement(runsql);
				DbUtil.setParms(pst, vals);
				rtn.put(i, new NewIdPstt(true,pst));
				break;
			}
		}
		return rtn;
		
	}

	
	/**
	 * Looked up once per writer and reused for later inserts.
	 */
	private ResultUnit getCodeUnit(Conn con)throws Exception{
		if(codeUnit==null){
			codeUnit=AppFactoryClf.getInstanceMap().getTableCode(unit.getDbTable(), con);
		}
		return codeUnit;
	}
	private ResultUnit getCodePartUnit(Conn con)throws Exception{
		if(codePartUnit==null){
			codePartUnit=AppFactoryClf.getInstanceMap().getTableCodeParts(unit.getDbTable(), con);
		}
		return codePartUnit;
	}
	/**
	 * Returns true, meaning nothing to do, for null or empty rows without checking the other
	 * arguments; otherwise null con or rtn throws.
	 */
	private boolean argStop(Conn con,List<DataRow>rows,ModelSaveReturn rtn){
		if(rows!=null && rows.size()>0){
			if(con==null){throw new IllegalArgumentException("Conn can't be null");}
			if(rtn==null){throw new IllegalArgumentException("ModelSaveReturn can't be null");}
		}else{
			return true;
		}
		return false;
	}
	public ModelSaveReturn delRows(Conn con,List<DataRow> rows,ModelSaveReturn rtn)throws Exception{
		if(argStop(con,rows,rtn)){return rtn;}
		List<Integer> keys=getKeys();
		SqlClf sql=getDel(keys);
		UnitSaveReturn urt=rtn.getUnitSaveReturn(unit);
		Object ov;
		// Rows are deleted last to first, and each is matched on its original key values, so an
		// edited key still finds the stored row.
		for(int j=rows.size()-1;j>=0;j--){
			for(int i=0;i<keys.size();i++){
				DataCol col=unit.getDataCol(keys.get(i));
				ov=unit.getOriginal(rows.get(j), col);
				// Non-null values of columns whose dbChar is 'Y' are right-padded to the column's
				// total width before binding.
				if(!Funs.isDbNull(ov, con.getDbms())
						 && col.getDataMeta().getDbChar()=='Y'){
					ov=Funs.padRight(ov,col.getDataMeta().getTotWidth());
				}
				sql.setParm(new StringBuilder("P").append(i).toString(), ov);
			}
			// The same statement is reused, and each row overwrites parameters P0 to Pn.
			urt.delCnt += DbUtil.exeUpdate(con, sql, true);
		}
		return rtn;
	}
	public ModelSaveReturn updRows(Conn con,List<DataRow>rows,ModelSaveReturn rtn) throws Exception{
		if(argStop(con,rows,rtn)){return rtn;}
		
		List<Integer> keys = getKeys();//cols for update where 
		int cnt = getColCnt();// cols for update set
		List<Integer> chged;
		UnitSaveReturn urt = null;
		List<Object> vals;
	
		
		for (int j = 0; j < rows.size(); j++) {
			// This also writes modify-user and modify-time values into the row, so those columns
			// can count as changed even when nothing else was edited.
			chged = getChgedCols(rows.get(j), cnt, rtn);
			if (chged.size() > 0) {
				// Fetched only once some row actually has changes.
				if(urt==null){
					urt=rtn.getUnitSaveReturn(unit);
				}
				vals = new ArrayList<>(keys.size()+ chged.size()*(updateWhereKeyOnly?1:2) );
				String updstr = getUpdSql(con, rows.get(j), keys, chged, vals);
				SqlClf sql = new SqlClf();
				sql.setNoChar(true);
				sql.setOriFix(updstr);
				for (int i = 0; i < vals.size(); i++) {
					sql.setParm(new StringBuilder("P").append(i).toString(), vals.get(i));
				}
				urt.updCnt += DbUtil.exeUpdate(con, sql, true);
			}
		}
		return rtn;
		
	}
	/**
	 * For changed columns B and C and key ID, with updateWhereKeyOnly false: "UPDATE t SET B =
	 * :P0,C = :P1 WHERE ID = :P2 AND B = :P3 AND C = :P4". SET and key values take the current and
	 * original values, and vals is filled in that same order.
	 */
	private String getUpdSql(Conn con,DataRow row, List<Integer> keys, List<Integer> chged, List<Object> vals) {
		StringBuilder sb=new StringBuilder();
		sb.append(new StringBuilder("UPDATE ").append(unit.getDbFullName()).append(" SET ").toString());
		for(int i=0;i<chged.size();i++){
			if(i>0){sb.append(",");}
			sb.append(new StringBuilder(String.valueOf(unit.getDataCol(chged.get(i)).getDataMeta().getName()))
					.append(" = :P").append(i).toString());
			vals.add(unit.get(row, chged.get(i)));
		}
		// WHERE parameters are numbered on from the last SET parameter.
		int cnt=chged.size();
		DataCol col;
		Object ov;
		sb.append(" WHERE ");
		for(int i=0;i<keys.size();i++){
			col=unit.getDataCol(keys.get(i));
			ov=unit.getOriginal(row,col);
			if(!Funs.isDbNull(ov, con.getDbms())
					 && col.getDataMeta().getDbChar()=='Y'){
				ov=Funs.padRight(ov,col.getDataMeta().getTotWidth());
			}
			if(i>0){sb.append(" AND ");}
			sb.append(new StringBuilder(String.valueOf(col.getDataMeta().getName()))
					.append(" = :P").append(cnt++).toString());
			vals.add(ov);
		}
		if(!updateWhereKeyOnly){//also match original values of changed non-key cols
			for(int i=0;i<chged.size();i++){
				col=unit.getDataCol(chged.get(i));
				// Key columns are skipped because they are already matched above.
				if(!col.getDataMeta().isInPk()){
					ov=unit.getOriginal(row,col);
					if(!Funs.isDbNull(ov, con.getDbms())
							 && col.getDataMeta().getDbChar()=='Y'){
						ov=Funs.padRight(ov,col.getDataMeta().getTotWidth());
					}
					sb.append(new StringBuilder(" AND ").append(col.getDataMeta().getName())
							.append(" = :P").append(cnt++).toString());
					vals.add(ov);
				}				
			}
		}
		return sb.toString();
	}
	/**
	 * Compares the original and current value of each of the first colCnt columns and returns the
	 * indexes that differ. The state, state-user and state-time columns are remembered along the
	 * way.
	 */
	private List<Integer> getChgedCols(DataRow row, int colCnt,ModelSaveReturn rtn) {
		List<Integer> cols=new ArrayList<>(colCnt);
		DataUnit u=row.getDataUnit();
		// One timestamp per save, so every row in the call gets the same modify and state time.
		Date mt=new Date(rtn.saveTm);
		int sttCol=-1;
		int sttUsr=-1;
		int sttDtm=-1;
		for(int i=0;i<colCnt;i++){
			DataMeta meta=u.getDataCol(i).getDataMeta();
			ContentType ct=meta.getContentType();
			if(ct==ContentType.ModifyUser){
				// String-typed user columns get the user name; any other type gets the user id.
				if(meta.getDataType()==String.class){
					row.set(i, rtn.userNm );
				}else{
					row.set(i, rtn.userId );
				}
			}else if(ct==ContentType.ModifyTime){
				if(meta.getDataType()==Date.class){
					row.set(i,mt);
				}else{
					row.set(i,mt.getTime());
				}
			}else if(ct==ContentType.State){
				sttCol=i;
			}else if(ct==ContentType.StateUser){
				sttUsr=i;
			}else if(ct==ContentType.StateTime){
				sttDtm=i;
			}
			if(!Funs.equals(unit.getOriginal(row, i), unit.get(row,i))){
				cols.add(i);
			}
		}
		// State user and time are set only after the loop, which has already compared them, so
		// they are added here by hand, once each.
		if(sttCol>=0 && !Funs.equals(unit.getOriginal(row, sttCol), unit.get(row,sttCol))){
			//state changed 
			if(sttUsr>=0){//set stateUser value 
				if(u.getDataCol(sttUsr).getDataMeta().getDataType()==String.class){
					row.set(sttUsr, rtn.userNm);
				}else{
					row.set(sttUsr, rtn.userId);
				}
				if(!cols.contains(sttUsr)){cols.add(sttUsr);}
			}
			if(sttDtm>=0){//set stateTime value
				if(u.getDataCol(sttDtm).getDataMeta().getDataType()==Date.class){
					row.set(sttDtm, mt);
				}else{
					row.set(sttDtm, mt.getTime());
				}
				if(!cols.contains(sttDtm)){cols.add(sttDtm);}
			}
		}
		return cols;
	}

	public ModelSaveReturn insRows(Conn con,List<DataRow> rows,ModelSaveReturn rtn)throws Exception{
		if(argStop(con,rows,rtn)){return rtn;}
		SqlClf sql=getIns();
		int cnt=getColCnt();
		// Keys are column indexes; a column with no entry is bound from the row as it stands.
		Map<Integer,NewIdPstt>idpstts=getIdPstts(con,cnt);
		NewIdPstt nid;
		long oldv;
		long newv;
		UnitSaveReturn urt=rtn.getUnitSaveReturn(unit);
		NewIdPstt autoid=null;
		int autocol=0;
		long autoold=0;
		
		DataMeta meta;
		ContentType ct;
		Date mt=new Date(rtn.saveTm);
		//map auto code
		ResultUnit ucode=null;
		ResultUnit ucodepart=null;
		// Code generation is skipped on the configuration connection, and a failure to load the
		// code tables is printed and turns it off for this call.
		boolean issyscon=(con==AppFactoryClf.getInstanceCfgConn());
		if(!issyscon){
			try{
				ucode=getCodeUnit(con);
				ucodepart=getCodePartUnit(con);
			}catch(Exception e){
				e.printStackTrace();
				ucode=null;
				ucodepart=null;
			}
		}
		try{
			for(int j=0;j<rows.size();j++){
				nid=null;
				autoid=null;
				DataRow row=rows.get(j);
				if(!issyscon && ucode!=null){
					AppFactoryClf.getInstanceMap().makeCode(row,ucode,ucodepart, con);
				}
				for(int i=0;i<cnt;i++){//for each col
					nid=idpstts.get(i);
					if(nid==null){//normal
						meta=row.getDataUnit().getDataCol(i).getDataMeta();
						ct=meta.getContentType();
					
						// Create and modify columns are both stamped on insert.
						if(ct==ContentType.CreateUser || ct==ContentType.ModifyUser){
							if(row.getDataUnit().getDataCol(i).getDataMeta().getDataType()==String.class){
								//String
								row.set(i, rtn.userNm );
							}else{
								//Long
								row.set(i, rtn.userId );
							}
						}else if(ct==ContentType.CreateTime || ct==ContentType.ModifyTime){
							if(meta.getDataType()==Date.class){
								//Date
								row.set(i,mt);
							}else{
								//Long
								row.set(i,mt.getTime());
							}
						}
						sql.setParm(new StringBuilder("P").append(i).toString(), row.get(i));
					}else{//pre id
						// The row's current id value is parsed as a long, so it must be non-null
						// and numeric here; it becomes the old id passed to setNewId.
						oldv=Long.valueOf(row.get(i).toString());
						// The id is fetched, bound and written back to the row before the insert.
						if(nid.beforeInsert){
							newv=Long.valueOf(DbUtil.exeScalar(nid.pstt, true).toString());
							sql.setParm(new StringBuilder("P").append(i).toString(), newv);
							setNewId(row,i,oldv,newv,urt,rows.size());
						}else{//after id
							// The column is bound as null and its id read after the insert; if a
							// row has several such columns, only the last is kept.
							autoid=nid;
							autocol=i;
							autoold=oldv;
							sql.setParm(new StringBuilder("P").append(i).toString(), null);
						}
					}
				}
				urt.insCnt += DbUtil.exeUpdate(con, sql, true);
				//获得新插入记录的自动编号列值
				if(autoid!=null){
					newv=Long.valueOf(DbUtil.exeScalar(autoid.pstt, true).toString());
					setNewId(row,autocol,autoold,newv,urt,rows.size());
				}
			}
		}finally{
			// the id statements are made for this call alone
			for(NewIdPstt n : idpstts.values()){
				try{n.pstt.close();}catch(Exception e){e.printStackTrace();}
			}
		}
		return rtn;
	}
	
	/**
	 * When the unit belongs to a model, syncSubKey returns the value changes to apply, and each is
	 * applied to its own row and column; otherwise only this row is set. The pair is then recorded
	 * in the column's ColNewIds, which is created on first use and sized by the row count.
	 */
	private void setNewId(DataRow row,int colIdx,long oldv,long newv,UnitSaveReturn urt,int rowscnt){
		if(unit.getModel()!=null){//父子关联主表主键更新
			EventArgsDataValue chg=new EventArgsDataValue(unit,row,unit.getDataCol(colIdx),oldv,newv);
			List<EventArgsDataValue> chgs=unit.getModel().syncSubKey(unit, chg);
			for(EventArgsDataValue ch : chgs){
				ch.getRow().getDataUnit().set(ch.getRow(), ch.getCol(), ch.getNewValue());
			}
		}else{//简单表主键更新
			row.set(colIdx, newv);
		}
		//record new id into save return
		ColNewIds newids=urt.getColNewIds(colIdx);
		if(newids==null){
			newids=new ColNewIds(colIdx,rowscnt);
			urt.getColsNewIds().add(newids);
		}
		newids.getNewIds().add(newv);
		newids.getOldIds().add(oldv);
	}
	//statement fetching a new id, run before or after the insert
	class NewIdPstt{
		boolean beforeInsert=false;
		PreparedStatement pstt=null;
		NewIdPstt(boolean beforeInsert,PreparedStatement pstt){
			this.beforeInsert=beforeInsert;
			this.pstt=pstt;
		}
	}
	
}
