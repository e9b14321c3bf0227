/*
 * Row handle that stores no values itself: reads, writes and removal go to the owning unit with
 * this row as argument, and tree navigation goes to the unit's model.
 */
package drabenor;

import garvavel.ResultRow;
import garvavel.ResultUnit;
import garvavel.UnitRelation;

import java.util.ArrayList;
import java.util.List;

public class ResultRowClf implements ResultRow {

	ResultUnit unit = null;
	/**
	 * Both indexes stay -1 until they are set inside the package.
	 */
	int idx = -1;
	int dataidx = -1;

	ResultRowClf() { }

	public ResultUnit getUnit() {
		return unit;
	}

	public int getIndex() { return idx; }

	public ResultRow parentRow() {
		// A row without a unit or model answers null for its parent and an empty list for siblings
		// and children, instead of failing.
		if (unit==null || unit.getModel()==null) return null;
		return unit.getModel().parentRow(this);
	}

	public List<ResultRow> siblingRows() {
		if (unit==null || unit.getModel()==null)
			return new ArrayList<ResultRow>(0);
		return unit.getModel().siblingRows(this);
	}

	public List<ResultRow> childRows(UnitRelation relation) {
		if (unit==null || unit.getModel()==null)
			return new ArrayList<ResultRow>(0);
		return unit.getModel().childRows(this, relation);
	}

	public void remove() {
		unit.removeRow(this);
	}

	public Object get(int columnIdx) {
		return unit.get(this, columnIdx);
	}

	public Object get(String columnName) {
		return unit.get(this, columnName);
	}

	public void set(int columnIdx, Object value) {
		unit.set(this, columnIdx, value);
	}

	public void set(String columnName, Object value) {
		unit.set(this, columnName, value);
	}

}
