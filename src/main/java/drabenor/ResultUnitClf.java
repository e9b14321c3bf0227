/*
 * Keeps a named table whose values live in per-column data stores, not in the rows. Each row
 * records its position in rows and a data slot index that it reads in every column's store. Every
 * structural change and every value write is wrapped in a before event and an after event. All
 * columns must exist before the first row is added. Parent and child lookups go through the owning
 * model.
 */
package drabenor;

import garvavel.DataModel;
import garvavel.EventArgsResultCol;
import garvavel.EventArgsResultRow;
import garvavel.EventArgsResultValue;
import garvavel.ResultCol;
import garvavel.ResultRow;
import garvavel.ResultUnit;
import garvavel.UnitRelation;

import bradetec.EventArgs;
import bradetec.EventDelegate;
import bradetec.Funs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public class ResultUnitClf implements ResultUnit {

	DataModel model = null;
	int idx = -1;

	public DataModel getModel() {
		return model;
	}

	public int getIndex() {
		return idx;
	}

	private String name = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	// load
	private boolean load = false;

	public boolean isLoading() {
		return load;
	}

	public void setLoading(boolean isloading) {
		EventArgs arg = new EventArgs(this);
		// Loading fires only on a false-to-true change and before the flag is set, so its handlers
		// still see isLoading() as false; setting true twice fires it once.
		if (!load && isloading)
			Eloading().handleEvent(arg);
		boolean old = load;

		load = isloading;
		// Loaded fires only on a true-to-false change, after the flag is cleared;
		// setLoading(false) on an idle unit fires nothing.
		if (old && !isloading)
			Eloaded().handleEvent(arg);
	}

	private String ver = "";

	public String getVersion() {
		return ver;
	}

	public void setVersion(String ver) {
		this.ver = ver;
	}

	protected ArrayList<ResultCol> cols = new ArrayList<>();
	protected ArrayList<ResultRow> rows = new ArrayList<>();

	public int getRowCnt() {
		return rows.size();
	}

	public int getColCnt() {
		return cols.size();
	}

	protected void checkIfCanAdd() {
		// A new row takes its data slot from the column stores, so a unit with no columns could
		// give it no slot.
		if (cols.size() == 0)
			throw new IllegalStateException("you can't add row when this unit [" + name + "] has no column");
	}

	/**
	 * Subclass hook that supplies the row object; the base version creates a plain row.
	 */
	protected ResultRowClf addRowInternal() {
		return new ResultRowClf();
	}

	/**
	 * Subclass hook that may fill a column's new slot; the base version leaves it null.
	 */
	protected void setColDefault(ResultColClf col, int dataIdx) {
	}

	public ResultRow addRow() {
		checkIfCanAdd();
		EventArgs arg = new EventArgs(this);
		ErowAdding().handleEvent(arg);

		ResultRowClf row = addRowInternal();
		// The row is linked and given the next position before it enters rows, so its index equals
		// its place in the list.
		row.unit = this;
		row.idx = rows.size();
		rows.add(row);

		int didx = -1;
		// Each column store grows by one slot, and the slot returned by the last column becomes
		// the row's dataidx, so every store must return the same index; if each returns 3, the row
		// reads slot 3 in every column.
		for (ResultCol col : cols) {
			didx = ((ResultColClf) col).data.add(null);
			setColDefault((ResultColClf) col, didx);
		}
		row.dataidx = didx;

		EventArgsResultRow arg2 = new EventArgsResultRow(this, row);
		ErowAdded().handleEvent(arg2);
		return row;
	}

	protected void removeRowInternal(ResultRow row) {
		// The value returned by each store's remove is taken as the slot whose row must now use
		// oldidx. When it differs, the row holding that slot is found from the end of rows and
		// repointed; for example, removing slot 1 with remove returning 4 makes the row with
		// dataidx 4 use 1.
		int oldidx = ((ResultRowClf) row).dataidx;
		int newidx = -1;
		for (ResultCol col : cols) {
			newidx = ((ResultColClf) col).data.remove(oldidx);
		}
		if (oldidx == newidx)
			return;
		ResultRowClf r = null;
		for (int i = rows.size() - 1; i >= 0; i--) {
			r = (ResultRowClf) rows.get(i);
			if (r.dataidx == newidx) {
				r.dataidx = oldidx;
				return;
			}
		}
	}

	public ResultRow removeRow(ResultRow row) {
		EventArgsResultRow arg = new EventArgsResultRow(this, row);
		ErowRemoving().handleEvent(arg);

		// Storage goes first, then later positions drop by one, and only then does the row leave
		// rows, since every step relies on the removed row's own index still being current;
		// removing position 2 of 5 turns positions 3 and 4 into 2 and 3.
		removeRowInternal(row);
		for (int i = row.getIndex() + 1; i < rows.size(); i++) {
			((ResultRowClf) rows.get(i)).idx--; // rows的idx始终是正序
		}
		rows.remove(row.getIndex());

		ErowRemoved().handleEvent(arg);
		return row;
	}

	public ResultRow removeRow(int rowIndex) {
		return removeRow(getRow(rowIndex));
	}

	public ResultRow getRow(int rowIndex) {
		return rows.get(rowIndex);
	}

	protected ResultColClf addColInternal(String name, Class<?> datatype, int tot, int dec) {
		return new ResultColClf(name, datatype);
	}

	public ResultCol addCol(String name, Class<?> datatype) {
		// Existing rows would have no slot in a new column's store, so columns can be added only
		// while the unit has no rows.
		if (rows.size() > 0)
			throw new IllegalStateException("you can't add column when this unit [" + this.name + "] already has rows");
		ResultCol ocol = null;
		// Any exception from getCol, including the not-found one, counts as no existing column;
		// names compare ignoring case, so adding QTY after qty fails.
		try {
			ocol = getCol(name);
		} catch (Exception e) {
			ocol = null;
		}
		if (ocol != null)
			throw new IllegalArgumentException("this unit [" + this.name + "] already has the column [" + name + "]");

		EventArgs arg = new EventArgs(this);
		EcolAdding().handleEvent(arg);

		// Length and decimal arguments are passed as 0; the base addColInternal ignores them.
		ResultColClf col = addColInternal(name, datatype, 0, 0);
		col.unit = this;
		col.idx = cols.size();
		cols.add(col);

		EventArgsResultCol arg2 = new EventArgsResultCol(this, col);
		EcolAdded().handleEvent(arg2);
		return col;
	}

	public ResultCol removeCol(ResultCol col) {
		EventArgsResultCol arg = new EventArgsResultCol(this, col);
		EcolRemoving().handleEvent(arg);

		// Column stores are untouched here; only the positions after the removed column shift down
		// before it leaves cols.
		for (int i = col.getIndex() + 1; i < cols.size(); i++) {
			((ResultColClf) cols.get(i)).idx--; // cols的idx始终是正序
		}
		cols.remove(col.getIndex());

		EcolRemoved().handleEvent(arg);
		return col;
	}

	public ResultCol removeCol(int colIndex) {
		return removeCol(getCol(colIndex));
	}

	public ResultCol removeCol(String colName) {
		return removeCol(getCol(colName));
	}

	public ResultCol getCol(int colIndex) {
		return cols.get(colIndex);
	}

	public ResultCol getCol(String colName) {
		// A null or empty name throws IllegalArgumentException rather than NoSuchElementException;
		// matching ignores case, and the not-found message shows the upper-cased name.
		if (colName == null || colName.isEmpty())
			throw new IllegalArgumentException("column name can't be null or empty");
		colName = colName.toUpperCase();
		for (ResultCol col : cols) {
			if (col.getName().equalsIgnoreCase(colName)) {
				return col;
			}
		}
		throw new NoSuchElementException("this unit [" + name + "] has no such column [" + colName + "]");
	}

	public Object get(ResultRow row, ResultCol col) {
		// Values are read through the row's data slot, not its position in rows.
		return ((ResultColClf) col).data.get(((ResultRowClf) row).dataidx);
	}

	public Object get(ResultRow row, String colName) {
		return get(row, getCol(colName));
	}

	public Object get(ResultRow row, int colIndex) {
		return get(row, getCol(colIndex));
	}

	public Object get(int rowIndex, ResultCol col) {
		return get(getRow(rowIndex), col);
	}

	public Object get(int rowIndex, String colName) {
		return get(getRow(rowIndex), getCol(colName));
	}

	public Object get(int rowIndex, int colIndex) {
		return get(getRow(rowIndex), getCol(colIndex));
	}

	public void set(ResultRow row, ResultCol col, Object value) {
		ResultColClf dcol = (ResultColClf) col;
		int rowidx = ((ResultRowClf) row).dataidx;
		Object oldValue = dcol.data.get(rowidx);
		EventArgsResultValue arg = new EventArgsResultValue(this, row, col, oldValue, value);
		// Setting handlers run before the store changes, and the value written is
		// arg.getNewValue() rather than value itself; setted handlers then get the same arg.
		Esetting().handleEvent(arg);
		dcol.data.set(rowidx, arg.getNewValue());

		Esetted().handleEvent(arg);
	}

	public void set(ResultRow row, String colName, Object value) {
		set(row, getCol(colName), value);
	}

	public void set(ResultRow row, int colIndex, Object value) {
		set(row, getCol(colIndex), value);
	}

	public void set(int rowIndex, ResultCol col, Object value) {
		set(getRow(rowIndex), col, value);
	}

	public void set(int rowIndex, String colName, Object value) {
		set(getRow(rowIndex), getCol(colName), value);
	}

	public void set(int rowIndex, int colIndex, Object value) {
		set(getRow(rowIndex), getCol(colIndex), value);
	}

	public void clear() {
		// Empties every column store and the row list but keeps the columns; no events fire.
		for (ResultCol col : cols) {
			((ResultColClf) col).clearData();
		}
		rows.clear();
	}

	/**
	 * find the row with cols' values
	 * 
	 * @param start       以0为开始位置
	 * @param cols        与vals等长
	 * @param vals        与cols等长
	 * @param excludeRows row indexes to skip, may be null
	 * @return the first matching row, or null
	 */
	public ResultRow findAll(int start, List<ResultCol> cols, List<Object> vals, List<Integer> excludeRows) {
		// Rows are scanned by position from start, with a negative start treated as 0, and
		// excludeRows holds positions to skip. A vals list shorter than cols makes the missing
		// entries null, and an empty cols list matches the first row that is not excluded. With
		// start 1 and excludeRows [2], positions 1, 3, 4 and onward are checked.
		if (cols == null || vals == null)
			return null;
		if (start < 0)
			start = 0;
		ResultRow rrow;
		boolean fnd;
		Object val;
		int colcnt = cols.size();
		for (int i = start; i < rows.size(); i++) {
			if (excludeRows != null && excludeRows.contains(i)) {
				continue;
			}
			rrow = rows.get(i);
			fnd = true;
			for (int j = 0; j < colcnt; j++) {
				try {
					val = vals.get(j);
				} catch (Exception e) {
					val = null;
				}
				if (!Funs.equals(this.get(rrow, cols.get(j)), val)) {
					fnd = false;
					break;
				}
			}
			if (fnd)
				return rrow;
		}
		return null;
	}

	public ResultUnit parent() {
		// Without a model, the parent and child lookups return null or a new empty list instead of
		// delegating.
		if (getModel() == null)
			return null;
		return getModel().parent(this);
	}

	public List<ResultUnit> children() {
		if (getModel() == null)
			return new ArrayList<ResultUnit>(0);
		return getModel().children(this);
	}

	public ResultUnit child(UnitRelation relation) {
		if (getModel() == null)
			return null;
		return getModel().child(this, relation);
	}

	public List<ResultUnit> allSubUnits() {
		if (getModel() == null)
			return new ArrayList<ResultUnit>(0);
		return getModel().allSubUnits(this);
	}

	public String toJson(boolean hasMeta, boolean hasData) {
		// Output looks like {"t":"ResultUnit","n":name,"c":[...],"d":[...]}, with c and d written
		// only when asked for. Data is column-major, with one p array per column and one value per
		// row, so two columns and three rows give two arrays of three values each.
		if (!hasMeta && !hasData)
			return "";

		StringBuilder sb = new StringBuilder();
		sb.append("{" + getHeadJson());
		sb.append(",\"n\":\"" + name + "\"");

		if (hasMeta) {
			sb.append(",\"c\":[");
			ResultCol col;
			for (int i = 0; i < cols.size(); i++) {
				col = cols.get(i);
				if (i > 0)
					sb.append(",");
				sb.append(getMetaJson(col));
			}
			sb.append("]");
		}
		if (hasData) {
			sb.append(",\"d\":[");
			ResultCol col;
			for (int i = 0; i < cols.size(); i++) {
				col = cols.get(i);
				if (i > 0)
					sb.append(",");
				sb.append("{\"p\":[");
				for (int j = 0; j < rows.size(); j++) {
					if (j > 0)
						sb.append(",");
					sb.append(getDataJson(col.getMeta().getDataType(), get(j, i)));
				}
				sb.append("]}");
			}
			sb.append("]");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Subclasses may override the type tag and the column metadata written by toJson.
	 */
	protected String getHeadJson() {
		return "\"t\":\"ResultUnit\"";
	}

	protected String getMetaJson(ResultCol col) {
		return "{\"n\":\"" + col.getName() + "\",\"t\":\"" + col.getMeta().getDataType().getSimpleName() + "\"}";
	}

	private String getDataJson(Class<?> type, Object data) {
		// Types that Funs.isFamilyOf relates to Date become getTime() milliseconds, and String or
		// Object values are quoted with backslash, quote, CR and LF escaped, so a"b becomes
		// "a\"b". Byte arrays are written with Arrays.toString, as in [1, 2], and any other value
		// is written unquoted through toString.
		if (data == null)
			return "null";
		if (Funs.isFamilyOf(type, Date.class))
			return String.valueOf(((Date) data).getTime());
		if (type == String.class || type == Object.class) {
			return "\"" + data.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
					.replace("\n", "\\n") + "\"";
		}
		if (type == byte[].class)
			return Arrays.toString(((byte[]) data));
		return data.toString();
	}

	/**
	 * Each delegate starts null and is created by its E accessor on first use, so callers can
	 * register handlers or fire events without null checks.
	 */
	EventDelegate<EventArgsResultValue> setting;
	EventDelegate<EventArgsResultValue> setted;
	EventDelegate<EventArgs> rowAdding;
	EventDelegate<EventArgsResultRow> rowAdded;
	EventDelegate<EventArgsResultRow> rowRemoving;
	EventDelegate<EventArgsResultRow> rowRemoved;
	EventDelegate<EventArgs> colAdding;
	EventDelegate<EventArgsResultCol> colAdded;
	EventDelegate<EventArgsResultCol> colRemoving;
	EventDelegate<EventArgsResultCol> colRemoved;
	EventDelegate<EventArgs> loading;
	EventDelegate<EventArgs> loaded;

	public EventDelegate<EventArgsResultValue> Esetting() {
		if (setting == null)
			setting = new EventDelegate<>();
		return setting;
	}

	public EventDelegate<EventArgsResultValue> Esetted() {
		if (setted == null)
			setted = new EventDelegate<>();
		return setted;
	}

	public EventDelegate<EventArgs> ErowAdding() {
		if (rowAdding == null)
			rowAdding = new EventDelegate<>();
		return rowAdding;
	}

	public EventDelegate<EventArgsResultRow> ErowAdded() {
		if (rowAdded == null)
			rowAdded = new EventDelegate<>();
		return rowAdded;
	}

	public EventDelegate<EventArgsResultRow> ErowRemoving() {
		if (rowRemoving == null)
			rowRemoving = new EventDelegate<>();
		return rowRemoving;
	}

	public EventDelegate<EventArgsResultRow> ErowRemoved() {
		if (rowRemoved == null)
			rowRemoved = new EventDelegate<>();
		return rowRemoved;
	}

	public EventDelegate<EventArgs> EcolAdding() {
		if (colAdding == null)
			colAdding = new EventDelegate<>();
		return colAdding;
	}

	public EventDelegate<EventArgsResultCol> EcolAdded() {
		if (colAdded == null)
			colAdded = new EventDelegate<>();
		return colAdded;
	}

	public EventDelegate<EventArgsResultCol> EcolRemoving() {
		if (colRemoving == null)
			colRemoving = new EventDelegate<>();
		return colRemoving;
	}

	public EventDelegate<EventArgsResultCol> EcolRemoved() {
		if (colRemoved == null)
			colRemoved = new EventDelegate<>();
		return colRemoved;
	}

	public EventDelegate<EventArgs> Eloading() {
		if (loading == null)
			loading = new EventDelegate<>();
		return loading;
	}

	public EventDelegate<EventArgs> Eloaded() {
		if (loaded == null)
			loaded = new EventDelegate<>();
		return loaded;
	}

}
