/*
 * Collects one UnitSaveReturn per DataUnit, together with the saving user's id, name and time, and
 * serialises all of it as JSON. getUnitSaveReturn is the lookup-or-create entry point, and toJson
 * walks the entries in the order they were added.
 */
package garvavel;

import java.util.ArrayList;
import java.util.List;

/** 
 * 总保存返回信息
 * 
 * 可返回部分数据，但为了尽快，取消了返回是否成功，因为外部更新记录可能是先持久化，再更新本地数据库，外部更新状态要与该函数区别开，
 * ID可以提供id_opt，效率不高，还不如全量替换
 */
public class ModelSaveReturn {
	/** 
	 * 保存者标识
	 */
	public long userId = 0;

	/** 
	 * 防止用户与当前实际不符合，需提供自身信息
	 */
	public long saveTm = 0;
	public String userNm = "";
	
	/** 
	 * 总模型信息保存，根据服务器事物处理执行内容
	 */
	private List<UnitSaveReturn> unitReturns = null;
	public List<UnitSaveReturn> getUnitReturns() {
		return unitReturns;
	}
	
	public ModelSaveReturn(int unitCnt) {
		unitReturns = new ArrayList<UnitSaveReturn>(unitCnt);
	}
	
	/**
	 * Matches units by reference rather than equals, so two distinct unit objects get two entries.
	 * A miss appends a new entry, and each lookup is linear in the number of units.
	 */
	public  UnitSaveReturn getUnitSaveReturn(DataUnit unit) {
		for (int i = 0; i < unitReturns.size(); i++) {
			if (unitReturns.get(i).getUnit() == unit) return unitReturns.get(i);
		}
		
		UnitSaveReturn rtn = new UnitSaveReturn(unit);
		unitReturns.add(rtn);
		return rtn;
	}
	
	/**
     * 转化成json字符串，返回字段带引号，而无需返回字段只根据UnitIndex和RowIndex可以找到对应数据关系，就不会再有对应关系，纯粹用于分配
     */
    public String toJson() {
    	StringBuilder sb = new StringBuilder();
    	//{"ui":1,"um":"","tm":8848000000,"u":[u1,u2,u3]}
		sb.append("{\"ui\":");
		sb.append(userId);
		sb.append(",\"um\":\"");
		sb.append(userNm);
		sb.append("\",\"tm\":");
		sb.append(saveTm);
		sb.append(",\"u\":[");
		for (int i = 0; i < unitReturns.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(unitReturns.get(i).toJson());
		}
		sb.append("]}");
		return sb.toString();
    }
}
