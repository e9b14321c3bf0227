/*
 * Result column holding its name, metadata and a typed value array, plus the owning unit and its
 * position, which are set from within the package.
 */
package drabenor;

import garvavel.ResultCol;
import garvavel.ResultMeta;
import garvavel.ResultUnit;

import bradetec.VarArray;
import bradetec.VarArrayClf;

public class ResultColClf implements ResultCol {

	ResultUnit unit=null;
	int idx=-1;

	private String name = null;
	protected ResultMeta meta = null;

	VarArray<?> data=null;

	ResultColClf(String name, Class<?> dataType) {

		data = new VarArrayClf<>(dataType);

		meta = new ResultMetaClf();
		meta.setName(name);
		meta.setDataType(dataType);

		this.name = name;
	}

	/**
	 * Leaves data and meta null; a subclass must fill them before clearData or getMeta is relied
	 * on.
	 */
	ResultColClf() { }

	public ResultUnit getUnit() { return unit; }
	public int getIndex() { return idx; }

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public ResultMeta getMeta() {
		return meta;
	}

	void clearData() {
		data.clear();
	}

}
