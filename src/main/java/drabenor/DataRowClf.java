/*
 * Row of an editable data unit: it keeps its own state, checked flag, change count, error text and
 * ids, and forwards editing, accepting, rejecting, deleting and saving to its DataUnit, passing
 * itself so the unit acts on this row.
 */
package drabenor;

import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.ModelSaveReturn;
import garvavel.RowState;

import dorrenex.Conn;

public class DataRowClf extends ResultRowClf implements DataRow {

	/**
	 * Every row starts as newblank until setState is called.
	 */
	private RowState stt = RowState.newblank;
	boolean chk = false;
	int chgcnt = 0;
	String err = null;
	int oriidx=-1, id=-1;

	DataRowClf() {}

	/**
	 * Takes over the unit and both indexes of a result row; the new row keeps the default state
	 * and flags.
	 */
	DataRowClf(ResultRowClf rrow) {
		unit = rrow.unit; idx =rrow.idx; dataidx = rrow.dataidx;
	}

	public DataUnit getDataUnit()	{
		DataUnit u = null;
		try { u = (DataUnit) unit; }
		catch (Exception e) {u=null;}
		return u;
	}

	public RowState getState() {
		return stt;
	}
	public void setState(RowState state) {
		stt = state;
	}

	public int getId(){ return id;}
	public void setId(int id){ this.id=id; }

	public boolean isChecked() {
		return chk;
	}
	public void setChecked(boolean checked) {
		chk = checked;
	}

	public boolean isChanged() {
		if (chgcnt >0) return true;
		else return false;
	}
	public String getErrMsg() {
		return err;
	}

	public void setCurrent() {
		getDataUnit().setCurrent(this);
	}

	public Object getOriginal(int columnIdx) {
		return getDataUnit().getOriginal(this, columnIdx);
	}
	public Object getOriginal(String columnName) {
		return getDataUnit().getOriginal(this, columnName);
	}

	public void accept() {
		getDataUnit().acceptRow(this);
	}
	public void reject() {
		getDataUnit().rejectRow(this);
	}

	public ModelSaveReturn update(Conn con, ModelSaveReturn rtn)
	throws Exception {
		return getDataUnit().update(this, con, rtn);
	}

	public void input(int columnIdx, Object value) {
		// Makes this row current before forwarding, because the unit's input call takes only a
		// column and a value, not a row.
		DataUnit u = getDataUnit();
		if (u.getCurrent() != this) u.setCurrent(this);
		u.input(u.getDataCol(columnIdx), value);
	}public void input(String columnName, Object value) {
		DataUnit u = getDataUnit();
		if (u.getCurrent() != this) u.setCurrent(this);
		u.input(u.getDataCol(columnName), value);
	}

	public void delete() {
		DataUnit u = getDataUnit();
		u.deleteRow(this);
	}

}
