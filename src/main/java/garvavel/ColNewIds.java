/*
 * Pairs a column index with two growable lists of long ids, old and new. Callers fill the lists
 * through the getters, since the lists themselves are returned. toJson then renders the column
 * index and both lists as one compact JSON object.
 */
package garvavel;

import java.util.ArrayList;
import java.util.List;

/**
 * id值归集数组，与列关联
 */
@Deprecated
public class ColNewIds {
	private int colId = 0;
	private List<Long> oldIds = null;
	private List<Long> newIds = null;
	
	public ColNewIds(int col, int initNum) {
		this.colId = col;
		oldIds = new ArrayList<Long>(initNum);
		newIds = new ArrayList<Long>(initNum);
	}
	
	public ColNewIds(int col) {
		this.colId = col;
		oldIds = new ArrayList<Long>();
		newIds = new ArrayList<Long>();
	}
	
	public int getColId() {
		return colId;
	}
	
	public List<Long> getOldIds() {
		return oldIds;
	}
	
	public List<Long> getNewIds() {
		return newIds;
	}
	
	/**
     * 转化成json字符串
     */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		//{"c":1,"o":[1,2,3],"n":[11,12,13]}
		sb.append("{\"c\":");
		sb.append(colId);
		sb.append(",\"o\":[");
		// The two lists are written independently, so their sizes may differ; colId 1, old [1,2],
		// new [11] gives {"c":1,"o":[1,2],"n":[11]}.
		for (int i = 0; i < oldIds.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(oldIds.get(i));
		}
		sb.append("],\"n\":[");
		for (int i = 0; i < newIds.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(newIds.get(i));
		}
		sb.append("]}");
		return sb.toString();
	}
}
