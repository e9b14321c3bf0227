/*
 * Collects the result of saving one DataUnit: deleted, updated and inserted counts, per-column
 * lists of new ids, and feedback values keyed first by an integer and then by a column id,
 * rendered as one JSON object.
 */
package garvavel;

import bradetec.Funs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitSaveReturn {

	private DataUnit unit;

	public DataUnit getUnit() { return unit;}
	private List<ColNewIds> colsNewIds = new ArrayList<ColNewIds>(1);
	public List<ColNewIds> getColsNewIds() { return colsNewIds; }
	public UnitSaveReturn(DataUnit unit) { this.unit =unit; }

	public ColNewIds getColNewIds(int colId) {
		// Linear scan that returns the first entry with a matching column id, or null when none
		// matches.
		for (int i=0;i<colsNewIds.size();i++) {
			if (colsNewIds.get(i).getColId()==colId) return colsNewIds.get(i);
		}
		return null;
	}

	private Map<Integer, Map<Integer,Object>> fbrows
		= new HashMap<Integer, Map<Integer,Object>>();

	public Map<Integer, Map<Integer,Object>> getFeedBackRows() { return fbrows;}

	public String toJson() {
		// For a unit named emp with dc 1, uc 2, ic 0 and nothing else collected, this yields
		// {"nm":"emp","dc":1,"uc":2,"ic":0,"nk":[],"nv":{}}.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"nm\":\"").append(unit.getName()).append("\"")
		.append(",\"dc\":").append(delCnt)
		.append(",\"uc\":").append(updCnt)
		.append(",\"ic\":").append(insCnt)
		.append(",\"nk\":[");
		for (int i=0;i<colsNewIds.size(); i++) {
			if (i>0) sb.append(",");
			sb.append(colsNewIds.get(i).toJson());
		}sb.append("]");

		sb.append(",\"nv\":{");
		boolean rfirst=true, cfirst=true;
		for (Map.Entry<Integer,Map<Integer,Object>> ele
				: fbrows.entrySet()){
			if (rfirst) rfirst=false;
			else sb.append(",");

			sb.append("\"").append(ele.getKey()).append("\":{");
			cfirst=true;
			for (Map.Entry<Integer,Object> vs : ele.getValue().entrySet()) {
				if (cfirst) cfirst=false;
				else sb.append(",");
				int cid = vs.getKey();
				// Each value is written according to its column's data type, so every inner key
				// must be a valid column id of the unit.
				sb.append("\"").append(cid).append("\":")
				.append(Funs.getDataJson(unit.getCol(cid).getMeta().getDataType(), vs.getValue()));
			} sb.append("}");
		} sb.append("}");

		sb.append("}");
		return sb.toString();
	}

	public int updCnt=0, delCnt=0, insCnt=0;

}
