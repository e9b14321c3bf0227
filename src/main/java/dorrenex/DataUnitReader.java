/*
 * Loads rows into a DataUnit by building SELECT statements and handing them to
 * DbUtil.fillResultUnit. retrieve reuses a query made lazily as "SELECT * FROM <table>", and its
 * filter is limited to positive identity values when the unit has an identity column.
 * changeFixedSelect swaps in caller text with a filter no row matches. Both write into the one
 * shared sql object, so a later retrieve keeps whatever text changeFixedSelect last set.
 */
package dorrenex;

import garvavel.ContentType;
import garvavel.DataMeta;
import garvavel.DataUnit;

import java.util.Map;

public class DataUnitReader {
	/**
	 * Shared by getSql, changeFixedSelect and retrieve; once created it is never rebuilt, only
	 * changed.
	 */
	SqlClf sql=null;
	DataUnit unit=null;
	String idCol=null;
	public DataUnitReader(DataUnit unit){
		this.unit=unit;
	}
	public SqlClf getSql(){
		if(sql==null){
			sql=new SqlClf();
			sql.setOriFix(new StringBuilder("SELECT * FROM ").append(unit.getDbFullName()).toString());
		}
		return sql;
	}
	//first identity column among the updatable ones, empty if there is none
	private String getIdCol(){
		// The result is cached, and "" records that the scan found nothing, so the columns are
		// scanned only once.
		if(idCol==null){
			DataMeta mt=null;
			for(int i=0;i<unit.getUpdColCnt();i++){
				mt=unit.getDataCol(i).getDataMeta();
				if(mt.getContentType()==ContentType.Identity){
					idCol=mt.getName();
					break;
				}
			}
			if(idCol==null){
				idCol="";
			}
		}
		return idCol;
	}
	public void changeFixedSelect(Conn con,String sqlFix,Map<String,Object>vals,boolean parseArg)throws Exception{
		if(sql==null){
			sql=new SqlClf();
		}
		sql.setNoChar(!parseArg);
		sql.setOriFix(sqlFix);
		// A filter that matches no row.
		sql.setOriWhere("1 = 0");
		try {
			// Any exception from setOwner is swallowed, and the query still runs.
			sql.setOwner("o", unit.getDbOwner());
		}catch(Exception e){
		}
		sql.setParms(vals);
		DbUtil.fillResultUnit(con, sql, unit, true,true,true);
	}
	public void changeFixedSelect(Conn con,String sqlFix,Map<String,Object>vals)throws Exception{
		changeFixedSelect(con,sqlFix,vals,false);
	}
	public int retrieve(Conn con,String sqlWhere,Map<String,Object>vals,boolean clearData)throws Exception{
		SqlClf sql=getSql();
		String idC=getIdCol();
		// A null filter is treated like an empty one.
		if(sqlWhere==null){
			sqlWhere="";
		}
		if(!idC.isEmpty()){//only rows with a positive identity
			// For example, "A = :x" with identity column ID becomes "(A = :x) AND ID > 0", and an
			// empty filter becomes "ID > 0".
			sqlWhere=new StringBuilder(sqlWhere.isEmpty()?"":"("+sqlWhere+")")
					.append(sqlWhere.isEmpty()?"":" AND ")
					.append(idC).append(" > 0")
					.toString();
		}
		sql.setOriWhere(sqlWhere);
		try{
			sql.setOwner("o", unit.getDbOwner());
		}catch(Exception e){
		}
		sql.setParms(vals);
		// Returns whatever count fillResultUnit reports.
		return DbUtil.fillResultUnit(con, sql, unit,clearData,false,true);
	}
}
