/*
 * Holds rows of data with a current value and an accepted original value per cell. It tracks each
 * row's change state, validates rows, and saves them to a database. Edits go through input
 * (inputChk, inputBefore, inputDo, inputAfter), or through the model when one is attached; the
 * setted response then recounts changed cells and derives the row state. Deletes take the same
 * shape through deleteChk, deleteBefore, deleteDo and deleteAfter. Checks look for nulls, for
 * duplicate keys (in memory and by COUNT queries) and for relation references. pos (the current
 * row) and chgcnt (the number of changed rows) are shared by all these paths, and JSON packages
 * are merged by loading accepted rows and replaying delete, update and insert sections through the
 * same editing paths.
 */
package drabenor;

import garvavel.AutoType;
import garvavel.ContentType;
import garvavel.DataCol;
import garvavel.DataMeta;
import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.DataUnitType;
import garvavel.EventArgsDataCurrent;
import garvavel.EventArgsDataRow;
import garvavel.EventArgsDataValue;
import garvavel.EventArgsNeedConn;
import garvavel.EventArgsResultCol;
import garvavel.EventArgsResultValue;
import garvavel.EventArgsUnitAssembled;
import garvavel.EventArgsUnitChked;
import garvavel.EventArgsUnitUpdate;
import garvavel.ModelSaveReturn;
import garvavel.RelationType;
import garvavel.ResultCol;
import garvavel.ResultRow;
import garvavel.RowState;
import garvavel.UnitRelation;

import bradetec.Conv;
import bradetec.Dbms;
import bradetec.EventArgs;
import bradetec.EventDelegate;
import bradetec.EventResponse;
import bradetec.Funs;

import dorrenex.AppFactoryClf;
import dorrenex.Conn;
import dorrenex.DataUnitReader;
import dorrenex.DataUnitWriter;
import dorrenex.DbUtil;
import dorrenex.map.ColContSmType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUnitClf extends ResultUnitClf implements DataUnit {

	/**
	 * Response that writes total and decimal width into each newly added column's meta; addCol
	 * stores its widths here just before adding the column. A clone shares this same instance.
	 */
	private ResultColAdded colAddedRsp = null;

	/**
	 * The first letter of the type's name is written into the header JSON as "ct".
	 */
	private DataUnitType typ = DataUnitType.normal;

	/**
	 * Index of the current row, or -1 when there is none; setCurrent, removeRowInternal and clear
	 * keep it valid.
	 */
	private int pos = -1;

	private String cap = null;

	/**
	 * Number of rows whose own changed-cell count is above zero, so isChanged is true while any
	 * row differs from its original. The setted response, deleteDo, acceptRowPrivate and rejectRow
	 * keep it in step.
	 */
	private int chgcnt = 0;

	/**
	 * Connection name used to look up the Dbms and a connection from AppFactoryClf; when null or
	 * empty, getConn asks the needConning event instead.
	 */
	private String dbConn = null;

	/**
	 * Connection supplied from outside; getConn returns it before anything else, and closeConn
	 * never closes it.
	 */
	private Conn con = null;

	/**
	 * Prefixed with a dot to the table name in getDbFullName and in the relation queries; ignored
	 * when null or empty.
	 */
	private String dbOwner = null;

	private boolean specOwner = false;

	private String dbTable = null;

	/**
	 * Number of leading columns taking part in null, unique and primary-key checks and in the
	 * column scans of the JSON load; columns at this index or later are skipped by those checks.
	 */
	private int updColCnt = 0;

	/**
	 * The reader and writer are created on first use by getRdr and getWtr and then reused.
	 */
	DataUnitReader rdr = null;

	DataUnitWriter wtr = null;


	/**
	 * Placeholder counter for auto columns: each new row takes the current value and the counter
	 * goes down, so new rows get -1, -2, -3, ... and never match each other in uniqueness checks.
	 */
	private long seqid = -1;

	/**
	 * Add, modify and delete permissions, checked by newRow, inputChk and deleteChk; rows still in
	 * a new state skip the modify and delete checks.
	 */
	private boolean authA = true;

	private boolean authM = true;

	private boolean authD = true;

	/**
	 * When true, each input is checked for uniqueness and references at once; when false, those
	 * checks wait for checkRow, and every input marks the row unchecked again.
	 */
	private boolean cellMode = true;


	/**
	 * Event delegates stay null until their E-accessor creates them; clone copies each one that
	 * exists.
	 */
	private EventDelegate<EventArgsDataValue> inputing;
	private EventDelegate<EventArgsDataValue> inputed;
	private EventDelegate<EventArgsDataRow> rowChecking;
	private EventDelegate<EventArgsDataRow> rowChecked;
	private EventDelegate<EventArgsDataRow> rowNewing;
	private EventDelegate<EventArgsDataRow> rowNewed;
	private EventDelegate<EventArgsDataRow> rowDeleting;
	private EventDelegate<EventArgsDataRow> rowDeleted;
	private EventDelegate<EventArgsDataCurrent> currentChanging;
	private EventDelegate<EventArgsDataCurrent> currentChanged;
	private EventDelegate<EventArgs> updateChking;
	private EventDelegate<EventArgsUnitChked> updateChked;
	private EventDelegate<EventArgsUnitUpdate> updating;
	private EventDelegate<EventArgsUnitUpdate> updated;
	private EventDelegate<EventArgsUnitAssembled> autoAssembled;
	private EventDelegate<EventArgsNeedConn> needConning;

	public DataUnitClf() {
		this(false);
	}

	/**
	 * The clone path registers no responses, because clone supplies colAddedRsp and copies the
	 * setted delegate, responses included, from the source unit.
	 */
	private DataUnitClf(boolean isCloned) {
		if (isCloned)
			return;
		colAddedRsp = new ResultColAdded(0, 0);
		// The colAdded response stamps widths on new columns; the setted response keeps row and
		// unit change counts and row states current.
		EcolAdded().addEventResponse(colAddedRsp);
		Esetted().addEventResponse(new ResultUnitSetted());
	}

	@Override
	public DataRow getCurrent() {
		// No current row maps to null rather than an index lookup.
		return pos < 0 ? null : this.getDataRow(pos);
	}

	@Override
	public void setCurrent(DataRow row) {
		DataRow old = this.getCurrent();
		if (old == row) {
			return;
		}
		// Validates the row being left before anything moves; a failing check throws here, so no
		// event fires and the current row stays the same.
		checkRow((DataRowClf)old);
		EventArgsDataCurrent arg = new EventArgsDataCurrent(this, old, row);
		this.EcurrentChanging().handleEvent(arg);
		// pos follows the row's index; removeRowInternal keeps it in step.
		this.pos = row == null ? -1 : row.getIndex();
		this.EcurrentChanged().handleEvent(arg);
	}

	@Override
	public DataUnitType getType() {
		return typ;
	}

	@Override
	public void setType(DataUnitType type) {
		this.typ = type;
	}

	@Override
	public String getCaption() {
		return cap;
	}

	@Override
	public void setCaption(String caption) {
		cap = caption;
	}

	@Override
	public boolean isChanged() {
		// True while at least one row holds cells that differ from their originals.
		if (this.chgcnt > 0)
			return true;
		return false;
	}

	@Override
	public String getDbConn() {
		return dbConn;
	}

	@Override
	public void setDbConn(String dbConn) {
		this.dbConn = dbConn;
	}

	@Override
	public Conn getGivenConn() {
		return con;
	}

	@Override
	public void setGivenConn(Conn con) {
		this.con = con;
	}

	@Override
	public String getDbOwner() {
		return dbOwner;
	}

	@Override
	public void setDbOwner(String dbOwner) {
		this.dbOwner = dbOwner;
	}

	@Override
	public boolean isSpecOwner() {
		return this.specOwner;
	}

	@Override
	public void setSpecOwner(boolean isSpec) {
		this.specOwner = isSpec;
	}

	@Override
	public boolean isCellMode() {
		return cellMode;
	}

	@Override
	public void setCellMode(boolean cellMode) {
		this.cellMode = cellMode;
	}

	@Override
	public String getDbTable() {
		return dbTable;
	}

	@Override
	public void setDbTable(String dbTable) {
		this.dbTable = dbTable;
	}

	@Override
	public String getDbFullName() {
		// Example: owner "s" with table "t" gives "s.t"; a null or empty owner gives "t" alone.
		if (dbOwner == null || dbOwner.isEmpty()) {
			return dbTable;
		} else {
			return new StringBuilder(dbOwner).append(".").append(dbTable)
					.toString();
		}
	}

	@Override
	public int getUpdColCnt() {
		return updColCnt;
	}

	@Override
	public void setUpdColCnt(int updColCnt) {
		this.updColCnt = updColCnt;
	}

	@Override
	public DataUnitReader getReader() {
		return getRdr();
	}

	@Override
	public boolean isAuthM() {
		return authM;
	}

	@Override
	public void setAuthM(boolean canModify) {
		authM = canModify;
	}

	@Override
	public boolean isAuthA() {
		return authA;
	}

	@Override
	public void setAuthA(boolean canAdd) {
		authA = canAdd;
	}

	@Override
	public boolean isAuthD() {
		return authD;
	}

	@Override
	public void setAuthD(boolean canDelete) {
		authD = canDelete;
	}

	@Override
	protected ResultRowClf addRowInternal() {
		return new DataRowClf();
	}

	@Override
	protected void setColDefault(ResultColClf col, int dataIdx) {
		// Gives a freshly added row slot its starting value for this column.
		DataColClf dcol = (DataColClf) col;
		DataMeta dm = (DataMeta)dcol.meta;
		// Auto columns get the next negative placeholder, for example -1 for the first new row and
		// -2 for the next. Other columns get their meta default converted to the column's data
		// type, and a column with neither keeps the slot as it is.
		if (dm.getAutoType() != AutoType.none) {
			col.data.set(dataIdx, seqid--);
		} else if (dm.getDefault() != null) {
			col.data.set(dataIdx, Funs.valueOf(dm.getDefault(), dm.getDataType()));
		}
	}

	/**
	 * Pairs the relation's owner and sub columns by position and writes each parent value into the
	 * child's matching column through the row's unit. It does nothing when the relation or either
	 * row is null.
	 */
	private void copyParentKey(UnitRelation relation, DataRowClf prow,
			DataRowClf crow) {
		if (relation == null || prow == null || crow == null)
			return;
		for (int i = 0; i < relation.getSubCols().length; i++) {
			crow.unit.set(crow, relation.getSubCols()[i],
					prow.unit.get(prow, relation.getOwnCols()[i]));
		}
	}

	@Override
	public void checkRow(DataRow row) {
		// The checkAll flag passed on is the inverse of cell mode.
		this.checkRow(row, !isCellMode());
	}

	@Override
	public void checkRow(DataRow row, boolean checkAll) {
		// Null, already checked and deleted rows pass without events, so calling this again on a
		// checked row costs nothing.
		if (row == null)
			return;
		if (row.isChecked())
			return;
		if (row.getState() == RowState.deleted)
			return;
		EventArgsDataRow arg = new EventArgsDataRow(this, row);
		this.ErowChecking().handleEvent(arg);
		RowState rst = row.getState();
		// The null check runs for every state, but uniqueness and references are only checked for
		// modified and new rows, since unmodified rows hold accepted values.
		this.checkNull(row);
		if (rst == RowState.modified || rst == RowState.newblank
				|| rst == RowState.newinputed) {
			this.checkUnique(row);
			this.checkRefering(row);
		}
		// The row is marked checked and rowChecked fires only after every check passes; a throw
		// leaves the row unchecked.
		row.setChecked(true);
		this.ErowChecked().handleEvent(arg);
	}

	/**
	 * Checks one value before it is written. Nullable columns and auto columns (which hold
	 * placeholders) always pass.
	 */
	private void checkNull(DataRow row, DataCol col, Object val) {
		if (col.getDataMeta().isAllowNull())
			return;
		if (col.getDataMeta().getAutoType() != AutoType.none)
			return;
		// What counts as null depends on the Dbms of dbConn; if the lookup throws, Oracle rules
		// are used so the check still runs.
		Dbms dbms;
			try {
				dbms = AppFactoryClf.getInstanceDbms(dbConn);
			} catch (Exception e) {
				e.printStackTrace();
				dbms = Dbms.Oracle;
			}
		// The message carries the row index and the column caption.
		if (Funs.isDbNull(val ,dbms))
			throw new RuntimeException(String.format("行[%1$d] 列[%2$s] 不能空白",
					row.getIndex(), col.getCaption()));
	}

	/**
	 * Checks the first updColCnt columns of the row against their stored values.
	 */
	void checkNull(DataRow row) {
		if(row == null)
			return;
		for (int i = 0; i < updColCnt; i++) {
			this.checkNull(row, this.getDataCol(i), this.get(row, i));
		}
	}

	/**
	 * Whole-row uniqueness: the row's own index is excluded so it never matches itself.
	 */
	private void checkUnique(DataRow row) {
		List<Integer> exrows = new ArrayList<Integer>(1);
		exrows.add(row.getIndex());
		List<DataCol> cols = null;
		List<Object> vals = null;
		boolean pkchked = false;
		ArrayList<Byte> uichked = new ArrayList<Byte>(3);
		// Each check runs at most once per call: pkchked guards the primary key and uichked holds
		// the unique group numbers already done. Example: A in the key, B in group 1, C in groups
		// 1 and 2; in a modified row where only B changed, only group 1 is checked. In a new row,
		// the key and both groups are checked once each.
		for (int i = 0; i < updColCnt; i++) {
			// In a modified row, a column equal to its original cannot create a new duplicate, so
			// it triggers no check.
			if (row.getState() == RowState.modified && Funs.equals(row.get(i), row.getOriginal(i)))
				continue;
			DataCol dc = this.getDataCol(i);
			DataMeta dm = dc.getDataMeta();
			byte[] uns = dm.getInUnique();
			if (dm.isInPk() && !pkchked) {
				cols = this.getPkCols();
				vals = this.getColVals(row, cols, null, null);
				this.chkUni(cols, vals, exrows);
				pkchked = true;
			}
			if (uns != null) {
				for (byte b:uns){
					if (!uichked.contains(b)) {
						cols = this.getUniqueCols(b);
						vals = this.getColVals(row, cols, null, null);
						this.chkUni(cols, vals, exrows);
						uichked.add(b);
					}
				}
			}
		}
	}

	private void checkRefering(DataRow row) {
		this.checkRefering(row, null, null);
	}

	/**
	 * Cell version of the uniqueness check. The value being input replaces the column's stored
	 * value in each key, so a duplicate is caught before the value is written.
	 */
	private void checkUnique(DataRow row, DataCol col, Object val) {
		List<Integer> exrows = new ArrayList<Integer>(1);
		exrows.add(row.getIndex());
		List<DataCol> cols = null;
		List<Object> vals = null;
		if (col.getDataMeta().isInPk()) {
			cols = this.getPkCols();
			// An empty key list is skipped, because chkUni with no columns would match every row.
			if (cols.size() > 0){
				vals = this.getColVals(row, cols,col,val);
				this.chkUni(cols, vals, exrows);
			}
		}
		byte[] unis = col.getDataMeta().getInUnique();
		if (unis == null || unis.length <= 0)
			return;
		for (byte b : unis) {
			cols = this.getUniqueCols(b);
			if (cols.size() > 0){
				vals = this.getColVals(row, cols,col,val);
				this.chkUni(cols, vals, exrows);
			}
		}
	}

	/**
	 * Collects, in column order and from the first updColCnt columns only, each column whose
	 * unique group list contains uniIdx; the break stops a column from being added twice.
	 */
	private List<DataCol> getUniqueCols(byte uniIdx) {
		List<DataCol> cols = new ArrayList<DataCol>();
		DataCol col = null;
		for (int i = 0; i < this.getUpdColCnt(); i++) {
			col = this.getDataCol(i);
			byte[] unis = col.getDataMeta().getInUnique();
			if (unis != null) {
				for (byte b : unis) {
					if (b == uniIdx) {
						cols.add(col);
						break;
					}
				}
			}
		}
		return cols;
	}

	/**
	 * The primary key columns among the first updColCnt columns, in column order.
	 */
	private List<DataCol> getPkCols() {
		List<DataCol> cols = new ArrayList<DataCol>();
		DataCol col = null;
		for (int i = 0; i < this.getUpdColCnt(); i++) {
			col = this.getDataCol(i);
			if (col.getDataMeta().isInPk())
				cols.add(col);
		}
		return cols;
	}

	/**
	 * Returns one value per column in cols order. The column identical to dcol takes val in place
	 * of its stored value; with dcol null every value comes from the row.
	 */
	private List<Object> getColVals(DataRow row, List<DataCol> cols, DataCol dcol, Object val) {
		List<Object> vals = new ArrayList<Object>(cols.size());
		for (DataCol col : cols) {
			vals.add(col == dcol ? val : this.get(row, col));
		}
		return vals;
	}

	/**
	 * Example: captions "Code" and "Name" give "Code,Name" for the error messages.
	 */
	private String getColCaps(List<DataCol> cols) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			if (i != 0)
				sb.append(",");
			sb.append(cols.get(i).getCaption());
		}
		return sb.toString();
	}

	/**
	 * Counts database rows in this unit's table whose columns equal the given values.
	 * Funs.colSqlStr appends one condition per column (joined when i > 0) and collects the bind
	 * parameters in parms.
	 */
	private int countDataDb(List<DataCol> cols, List<Object> vals) throws Exception {
		Dbms dbms = AppFactoryClf.getInstanceDbms(this.dbConn);
		StringBuilder sb = new StringBuilder(
				new StringBuilder("SELECT COUNT(*) CNT FROM ").append(
						getDbFullName()).append(" WHERE ").toString());
		List<Object> parms = new ArrayList<Object>(vals.size());
		for (int i = 0; i < cols.size(); i++) {
			Funs.colSqlStr(sb, i > 0, cols.get(i).getDataMeta().getName(),
					vals.get(i), dbms, parms);
		}
		Object rtn = null;
		Conn con = this.getConn(false);
		// The connection is released in finally through closeConn, which leaves given and config
		// connections open. A failing query is rethrown with the connection name and the SQL text.
		try {
			rtn = DbUtil.exeScalar(con.getConnection(), sb.toString(), parms,
					true);
		} catch (Exception ex) {
			throw new Exception(
					new StringBuilder("sql error! connection:[")
							.append(this.dbConn == null ? "" : this.dbConn)
							.append("], sql:[").append(sb.toString()).append("]")
							.toString(), ex);
		} finally {
			this.closeConn(con);
		}
		// A null scalar counts as zero rows.
		return rtn == null ? 0 : Integer.valueOf(rtn.toString());
	}

	/**
	 * Checks the loaded rows first, skipping deleted rows and the rows listed in exrows, then the
	 * database. A match in either throws the same duplicate message; a failing count query throws
	 * its own message with the cause attached.
	 */
	private void chkUni(List<DataCol> cols, List<Object> vals,
			List<Integer> exrows) {
		if (this.findDataRow(0, cols, vals, exrows, new RowState[]{RowState.deleted}) != null) {
			throw new RuntimeException(new StringBuilder(this
					.getColCaps(cols)).append(" 已经存在，不能重复").toString());
		}
		int cnt = 0;
		try {
			cnt = this.countDataDb(cols, vals);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder(this
					.getColCaps(cols)).append(" 检查重复时遇到错误").toString(), e);
		}
		if (cnt > 0) {
			throw new RuntimeException(new StringBuilder(this
					.getColCaps(cols)).append(" 已经存在，不能重复").toString());
		}
	}

	/**
	 * Refuses to change or delete a row whose key is still used by rows of relations this unit
	 * owns. Nothing is checked without a model, and new rows are skipped since the database holds
	 * nothing that refers to them. With col given, only relations whose owner columns include col
	 * are checked.
	 */
	void checkUsed(DataRow row, DataCol col, Object val) {
		if (model == null)
			return;
		switch (row.getState()) {
		case newblank:
		case newinputed:
			return;
		default:
		}
		Conn con = null;
		try {
			con = this.getConn(false);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder(this.getName()).append(" 检查是否被使用时出错").toString(), e);
		}
		Dbms dbms = con.getDbms();
		UnitRelation rela = null;
		Object rtn = null;
		Object colval = null;
		int ccnt = 0;
		DataUnit cunit = null;
		List<DataCol> ccols = null;
		List<Object> cvals = null;
		byte dotype = 0;
		try {
			for (int i = 0; i < model.getRelationCnt(); i++) {
				rela = model.getRelation(i);
				// dotype 2 is an unlinked relation (any database row fails); 1 is a linked user
				// relation (the database count is weighed against loaded child rows); 0 is any
				// other linked relation and is skipped.
				dotype = (byte)(!rela.isLinked() ? 2 : (rela.getType() == RelationType.user ? 1 : 0));
				if (dotype != 0 && rela.getOwner().equals(getName())
						&& (col == null || Funs.indexOfArray(rela.getOwnCols(), col.getName(), 0) >= 0)) {
					// Unlinked relations only need to know whether a row exists, so they select 1;
					// the others need COUNT(*). The subject name is used as the table, with the
					// owner prefix when set.
					StringBuilder sb = new StringBuilder(new StringBuilder("SELECT ").append(dotype == 2 ? "1" : "COUNT(*)").append(" CNT FROM ")
							.append(dbOwner != null && !dbOwner.isEmpty() ? new StringBuilder(dbOwner).append(".").toString() : "")
							.append(rela.getSubject()).append(" WHERE ").toString());
					ccnt = rela.getOwnCols().length;
					List<Object> parms = new ArrayList<Object>(ccnt);
					if (dotype == 1) {
						cunit = model.getDataUnit(rela.getSubject());
						ccols = new ArrayList<DataCol>(ccnt);
						cvals = new ArrayList<Object>(ccnt);
					}
					// The query uses the original owner values, which are what the database rows
					// still refer to, while the loaded child rows are matched on current values.
					for (int j = 0; j < ccnt; j++) {
						colval = this.getOriginal(row,
								rela.getOwnCols()[j]);
						Funs.colSqlStr(sb, j > 0, rela.getSubCols()[j],
								colval, dbms, parms);
						if (dotype == 1) {
							ccols.add(cunit.getDataCol(rela.getSubCols()[j]));
							cvals.add(this.get(row, rela.getOwnCols()[j]));
						}
					}
					try {
						rtn = DbUtil.exeScalar(con.getConnection(),
								sb.toString(), parms, true);
					} catch (Exception ex) {
						throw new RuntimeException(new StringBuilder(
								"sql error! connection:[")
								.append(this.dbConn == null ? "" : this.dbConn)
								.append("], sql:[").append(sb.toString())
								.append("]").toString(), ex);
					}
					// A null or "0" result means no reference, so the relation passes.
					if (rtn != null && !rtn.toString().equals("0")) {
						String errMsg = new StringBuilder("[")
								.append(rela.getOwnCaption()).append("] 已经被 [")
								.append(rela.getSubCaption())
								.append("] 使用, 不能删除或修改").toString();
						if (dotype == 2){
							throw new RuntimeException(errMsg);
						} else {
							// For user relations, loaded child rows that still match (ignoring
							// deleted and new rows) explain part of the database count. It fails
							// only when the database holds more, for example 3 in the database
							// against 2 loaded rows; 3 against 3 passes.
							List<DataRow> fndr = cunit.findDataRows(0, ccols, cvals, null, new RowState[]{RowState.deleted, RowState.newblank, RowState.newinputed});
							if (Long.valueOf(rtn.toString()) > fndr.size())
								throw new RuntimeException(errMsg);
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			throw ex;
		} finally {
			this.closeConn(con);
		}
	}

	void checkUsed(DataRow row) {
		this.checkUsed(row, null, null);
	}

	/**
	 * Confirms that the row's sub column values of each relation where this unit is the subject
	 * exist in the owner. Detail relations are skipped, and with col given only relations whose
	 * sub columns include col are checked, using val for that column.
	 */
	private void checkRefering(DataRow row, DataCol col, Object val) {
		if (model == null)
			return;
		Conn con = null;
		try {
			con = this.getConn(false);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder(this.getName()).append(" 检查是否存在时出错").toString(), e);
		}
		Dbms dbms = con.getDbms();
		UnitRelation rela = null;
		Object rtn = null;
		Object colval = null;
		int ccnt = 0;
		StringBuilder sb = null;
		DataUnit punit = null;
		List<DataCol> cols = null;
		List<Object> vals = null;
		List<Object> parms = null;
		byte dotype = 0;
		boolean nochg = true;
		try {
			for (int i = 0; i < model.getRelationCnt(); i++) {
				rela = model.getRelation(i);
				if (rela.getType() == RelationType.detail || !rela.getSubject().equals(getName())
						|| (col != null && Funs.indexOfArray(rela.getSubCols(), col.getName(), 0) < 0))
					continue;
				// A whole-row check of a modified row skips relations whose sub columns all equal
				// their originals, since accepted values were valid when accepted.
				if (row.getState() == RowState.modified && col == null) {
					nochg = true;
					for (String scnm : rela.getSubCols()) {
						if (!Funs.equals(row.get(scnm), row.getOriginal(scnm))) {
							nochg = false;
							break;
						}
					}
					if (nochg)
						continue;
				}
				// dotype 2 (unlinked) checks only the database, 1 (linked user) checks the owner's
				// loaded rows and then the database, and 0 (other linked) checks only the loaded
				// rows.
				dotype = (byte)(!rela.isLinked() ? 2 :(rela.getType() == RelationType.user ? 1 : 0));
				ccnt = rela.getOwnCols().length;
				if (dotype < 2) {
					punit = this.model.getDataUnit(rela
							.getOwner());
					cols = new ArrayList<DataCol>(ccnt);
					vals = new ArrayList<Object>(ccnt);
				}
				if (dotype > 0) {
					sb = new StringBuilder(
							new StringBuilder(
									"SELECT COUNT(*) CNT FROM ")
									.append(dbOwner != null && !dbOwner.isEmpty() ? new StringBuilder(
											dbOwner).append(".").toString()
											: "").append(rela.getOwner())
									.append(" WHERE ").toString());
					parms = new ArrayList<Object>(ccnt);
				}
				for (int j = 0; j < ccnt; j++) {
					// The value being input stands in for its column; all other sub columns come
					// from the row.
					colval = col != null
							&& col.getName().equals(
									rela.getSubCols()[j]) ? val : get(
							row, rela.getSubCols()[j]);
					if (dotype < 2) {
						cols.add(punit.getDataCol(rela
								.getOwnCols()[j]));
						vals.add(colval);
					}
					if (dotype > 0) {
						Funs.colSqlStr(sb, j > 0, rela
								.getOwnCols()[j], colval, dbms,
								parms);
					}
				}
				// A non-deleted owner row in memory with matching values satisfies the relation
				// without a query.
				if (dotype < 2 && punit.findDataRow(0, cols, vals, null, new RowState[]{RowState.deleted}) != null) {
					continue;
				}
				if (dotype > 0) {
					// A single-column reference that is database-null, an empty string or integer
					// 0 counts as no reference and passes.
					if (ccnt == 1 && (Funs.isDbNull(colval, dbms) || "".equals(colval)||Funs.equals(colval, Integer.valueOf(0))))
						continue;
						try {
							rtn = DbUtil.exeScalar(con
									.getConnection(), sb.toString(),
									parms, true);
						} catch (Exception ex) {
							throw new RuntimeException(
									new StringBuilder(
											"sql error! connection:[")
											.append(this.dbConn == null ? ""
													: this.dbConn)
											.append("], sql:[")
											.append(sb.toString())
											.append("]").toString(),
									ex);
						}
						// A positive count means the owner row exists in the database.
						if (Integer.valueOf(rtn.toString()) > 0)
							continue;

				}
				// Reached when neither the loaded rows nor the database hold the owner values,
				// including dotype 0 with no match in memory.
				throw new RuntimeException(new StringBuilder("在 [")
						.append(rela.getOwnCaption()).append("] 里不存在 [")
						.append(val == null ? "" : val.toString())
						.append("], 请检查您的输入是否正确").toString());
			}
		} catch (RuntimeException ex) {
			throw ex;
		} finally {
			this.closeConn(con);
		}
	}

	/**
	 * Needs the add permission, and validates the current row first so a bad row blocks adding.
	 */
	@Override
	public DataRow newRow() {
		if (!this.isAuthA())
			throw new IllegalStateException(new StringBuilder("对不起，您没有权限在 [")
					.append(this.getCaption()).append("] 里新增资料").toString());
		this.checkRow((DataRowClf)this.getCurrent());
		// Only the first relation returned by findChildRelation is used. Its parent unit must have
		// a current row, whose key columns are copied into the new row.
		List<UnitRelation> rs = model == null ? null : ((DataModelClf) model)
				.findChildRelation(this, false);
		UnitRelation r = (rs == null || rs.size() == 0) ? null : rs.get(0);
		DataUnitClf p = r == null ? null : (DataUnitClf) ((DataModelClf) model)
				.parent(r);
		if (p != null && p.getCurrent() == null)
			throw new IllegalStateException(new StringBuilder("[")
					.append(p.getCaption()).append("] 还没有主资料，不可在 [")
					.append(this.getCaption()).append("] 里新增明细资料").toString());
		DataRowClf prow = p == null ? null : (DataRowClf) p.getCurrent();
		// rowNewing sees the old current row, and rowNewed sees the new row before it becomes
		// current.
		EventArgsDataRow arg = new EventArgsDataRow(this, this.getCurrent());
		this.ErowNewing().handleEvent(arg);
		DataRowClf nrow = (DataRowClf) this.addRow();
		copyParentKey(r, prow, nrow);
		EventArgsDataRow arg2 = new EventArgsDataRow(this, nrow);
		this.ErowNewed().handleEvent(arg2);
		this.setCurrent(nrow);
		return nrow;
	}

	/**
	 * Picks the row to move to after a delete: the first non-deleted row after oldidx, else the
	 * nearest non-deleted row before it, else -1. Example: rows 0 to 4 with row 3 deleted and
	 * oldidx 2 gives 4.
	 */
	protected int getNeighborPos(int oldidx) {
		int newidx = -1;
		for (int i = oldidx + 1; i < this.rows.size(); i++) {
			if (this.getDataRow(i).getState() != RowState.deleted) {
				newidx = i;
				break;
			}
		}
		if (newidx == -1) {
			for (int i = oldidx - 1; i >= 0; i--) {
				if (this.getDataRow(i).getState() != RowState.deleted) {
					newidx = i;
					break;
				}
			}
		}
		return newidx;
	}

	@Override
	protected void removeRowInternal(ResultRow row) {
		DataRowClf drow = (DataRowClf) row;
		// The current row moves up with the rows after the removed one; removing it clears it.
		this.pos = this.pos > row.getIndex() ? this.pos - 1 : (this.pos == row.getIndex() ? -1 : this.pos);
		// Rows index shared per-column storage by dataidx for current values and oriidx for
		// originals; oriidx is negative for rows never accepted, so their original storage is left
		// alone.
		int oldidx = drow.dataidx;
		int newidx = -1;
		int oldOidx = drow.oriidx;
		int newOidx = -1;
		for (ResultCol col : this.cols) {
			// Each column's remove returns an index. When it differs from the removed slot, the
			// row that pointed at the returned index must now point at the removed slot, so every
			// row still reads its own values.
			newidx = ((DataColClf) col).data.remove(oldidx);
			if (oldOidx >= 0) {
				newOidx = ((DataColClf) col).oridata.remove(oldOidx);
			} else {
				newOidx = oldOidx;
			}
		}
		// Number of rows to repoint, from 0 to 2: one for current storage and one for original
		// storage.
		int tot = (oldidx != newidx ? 1 : 0) + (oldOidx != newOidx ? 1 : 0);
		int cnt = 0;
		DataRowClf r = null;
		// Scans from the last row and stops once every needed repointing is done.
		for (int i = this.rows.size() - 1; i >= 0 && cnt < tot; i--) {
			r = (DataRowClf) this.rows.get(i);
			if (oldidx != newidx && r.dataidx == newidx) {
				r.dataidx = oldidx;
				cnt++;
			}
			if (oldOidx != newOidx && r.oriidx == newOidx) {
				r.oriidx = oldOidx;
				cnt++;
			}
		}
	}

	/**
	 * With a model attached, the model's deleteRow handles the delete; otherwise simpleDelete runs
	 * the four delete steps here.
	 */
	@Override
	public DataRow deleteRow(DataRow row) {
		if (model == null) {
			return simpleDelete(row);
		} else {
			return model.deleteRow(this, row);
		}
	}

	/**
	 * Returns null when the row was already deleted, else the row passed in.
	 */
	private DataRow simpleDelete(DataRow row) {
		EventArgsDataRow arg = this.deleteChk(row);
		if (arg == null)
			return null;
		this.deleteBefore(arg);
		int newpos = this.deleteDo(arg);
		this.deleteAfter(arg, newpos);
		return row;
	}

	/**
	 * Rows still in a new state can be dropped without the delete permission, since they are not
	 * in the database. checkUsed throws when related rows still use the row's key.
	 */
	EventArgsDataRow deleteChk(DataRow row) {
		if (row.getState() == RowState.deleted)
			return null;
		if (row.getState() != RowState.newblank
				&& row.getState() != RowState.newinputed && !this.isAuthD())
			throw new IllegalStateException(new StringBuilder("对不起，您没有权限在 [")
					.append(this.getCaption()).append("] 里删除资料").toString());
		this.checkUsed(row);
		return new EventArgsDataRow(this, row);
	}

	void deleteBefore(EventArgsDataRow arg) {
		this.ErowDeleting().handleEvent(arg);
	}

	int deleteDo(EventArgsDataRow arg) {
		// Example: five rows, deleting new row 2 whose next live row is 3; after row 2 is removed
		// that row sits at index 2, so newpos becomes 2.
		int newpos = this.getNeighborPos(arg.getRow().getIndex());
		switch (arg.getRow().getState()) {
		case newblank:
		case newinputed:
			// the neighbour after a removed row moves up by one
			if (newpos > arg.getRow().getIndex())
				newpos--;
			// a typed row leaves the unit's changed-row count, as in rejectRow
			this.chgcnt -= arg.getRow().isChanged() ? 1 : 0;
			removeRow(arg.getRow());
			break;
		default:
			// Stored rows are only marked deleted, so they keep their index and the next save
			// deletes them from the database.
			arg.getRow().setState(RowState.deleted);
		}
		return newpos;
	}

	/**
	 * The old current row was either removed (clearing pos) or marked deleted, and checkRow skips
	 * both, so moving to the neighbour does not validate the old row again.
	 */
	void deleteAfter(EventArgsDataRow arg, int newpos) {
		this.ErowDeleted().handleEvent(arg);
		this.setCurrent(newpos < 0 ? null : this.getDataRow(newpos));
	}

	@Override
	public DataRow deleteRow(int rowIndex) {
		return deleteRow(this.getDataRow(rowIndex));
	}

	@Override
	public DataRow getDataRow(int rowIndex) {
		return (DataRow) this.getRow(rowIndex);
	}

	@Override
	protected ResultColClf addColInternal(String name, Class<?> datatype,
			int tot, int dec) {
		return new DataColClf(name, datatype, tot, dec);
	}

	@Override
	public DataCol addCol(String name, Class<?> datatype, int totalWidth,
			int decimalWidth) {
		// The widths go into the shared response before the column is added, so the colAdded
		// response writes them into this column's meta.
		this.colAddedRsp.tot = totalWidth;
		this.colAddedRsp.dec = decimalWidth;
		return (DataColClf) this.addCol(name, datatype);
	}

	@Override
	public DataCol removeCol(DataCol col) {
		ResultCol  rcol = (ResultCol) col;
		return (DataCol) this.removeCol(rcol);
	}

	@Override
	public DataCol getDataCol(int colIndex) {
		return (DataCol) this.getCol(colIndex);
	}

	@Override
	public DataCol getDataCol(String colName) {
		return (DataCol) this.getCol(colName);
	}

	/**
	 * With a model attached, the model's input handles the edit; otherwise simpleInput runs the
	 * four input steps here.
	 */
	@Override
	public void input(DataCol col, Object value) {
		if (model == null) {
			simpleInput(col, value);
		} else {
			model.input(this, col, value);
		}
	}

	@Override
	public void input(String colName, Object value) {
		input(this.getDataCol(colName), value);
	}

	@Override
	public void input(int colIndex, Object value) {
		input(this.getDataCol(colIndex), value);
	}

	/**
	 * A null result from inputChk means the value equals the stored one, so no event fires and
	 * nothing is written.
	 */
	private void simpleInput(DataCol col, Object value) {
		EventArgsDataValue arg = this.inputChk(col, value);
		if (arg == null)
			return;
		this.inputBefore(arg);
		this.inputDo(arg);
		this.inputAfter(arg);
	}

	/**
	 * Runs every check before any value is written, so a throw leaves the row untouched. A current
	 * row is required, and string values are trimmed before comparing.
	 */
	EventArgsDataValue inputChk(DataCol col, Object value) {
		DataRow drow = this.getCurrent();
		if (drow == null)
			throw new IllegalStateException("没有当前行，无法输入资料");
		value = trimStringInput(col, value);
		Object oldv = this.get(drow, col);
		// An unchanged value returns before the permission checks, so re-entering the same value
		// never fails.
		if (Funs.equals(oldv, value))
			return null;
		// Columns whose acType is below 2 cannot be edited at all.
		if (col.getDataMeta().getAcType() < 2)
			throw new IllegalStateException(new StringBuilder(
					"对不起，您没有权限在 [").append(this.getCaption()).append("] 里修改 [")
					.append(col.getCaption()).append("] ").toString());
		if (drow.getState() != RowState.newblank
				&& drow.getState() != RowState.newinputed
				&& !this.isAuthM())
			throw new IllegalStateException(new StringBuilder("对不起，您没有权限在 [")
					.append(this.getCaption()).append("] 里修改资料").toString());
		// The null check always runs. Uniqueness and reference checks run per cell only in cell
		// mode, and the usage check always runs, skipping new rows itself.
		this.checkNull(drow, col, value);
		if (this.isCellMode()) {
			this.checkUnique(drow, col, value);
			this.checkRefering(drow, col, value);
		}
		this.checkUsed(drow, col, value);
		return new EventArgsDataValue(this, drow, col,
				oldv, value);
	}

	void inputBefore(EventArgsDataValue arg) {
		this.Einputing().handleEvent(arg);
	}

	/**
	 * Writing through set fires the setted event, whose response updates the change counts and the
	 * row state.
	 */
	void inputDo(EventArgsDataValue arg) {
		this.set(arg.getRow(), arg.getCol(), arg.getNewValue());
	}

	/**
	 * Example: a notmodified row that changes becomes modified, and edited back to its originals
	 * it returns to notmodified. New rows move between newblank and newinputed the same way, and
	 * any other state maps to deleted.
	 */
	private RowState stateAfterInput(RowState oldState, boolean changed) {
		switch (oldState) {
		case newblank:
		case newinputed:
			return changed ? RowState.newinputed : RowState.newblank;
		case notmodified:
		case modified:
			return changed ? RowState.modified : RowState.notmodified;
		default:
			return RowState.deleted;
		}
	}

	/**
	 * Outside cell mode, uniqueness and references were not checked for this input, so the row
	 * must go through checkRow again.
	 */
	void inputAfter(EventArgsDataValue arg) {
		if (!this.isCellMode())
			arg.getRow().setChecked(false);
		this.Einputed().handleEvent(arg);
	}

	/**
	 * Keeps the row's count of cells that differ from their original. The change is (new differs)
	 * minus (old differed). Example: original 5, old 5, new 7 gives +1; then old 7, new 5 gives
	 * -1.
	 */
	private void reCountRowChange(DataRow drow, Object oriVal,
			Object oldVal, Object newVal) {
		if (drow instanceof DataRowClf)
			((DataRowClf) drow).chgcnt += (Funs.equals(oriVal, newVal) ? 0 : 1)
					- (Funs.equals(oriVal, oldVal) ? 0 : 1);
	}

	/**
	 * Non-string columns and null pass unchanged, and a value is replaced only when trimming
	 * changes it. Examples: "  a " becomes "a", and "   " becomes a single space, so blank input
	 * is not stored as an empty string.
	 */
	private Object trimStringInput(DataCol col, Object value) {
		if (col.getMeta().getDataType() != String.class || value == null)
			return value;
		String oldpropval = value.toString();
		String newpropval = oldpropval.trim();
		if (newpropval.equals(oldpropval))
			return value;
		return newpropval.isEmpty() ? " " : newpropval;
	}

	@Override
	public Object getOriginal(DataRow row, DataCol col) {
		// Rows never accepted have oriidx -1 and so have no originals; they read as null.
		int oidx = ((DataRowClf) row).oriidx;
		if (oidx < 0)
			return null;
		return ((DataColClf) col).oridata.get(oidx);
	}

	@Override
	public Object getOriginal(DataRow row, String colName) {
		return getOriginal(row, this.getDataCol(colName));
	}

	@Override
	public Object getOriginal(DataRow row, int colIndex) {
		return getOriginal(row, this.getDataCol(colIndex));
	}

	@Override
	public Object getOriginal(int rowIndex, DataCol col) {
		return getOriginal(this.getDataRow(rowIndex), col);
	}

	@Override
	public Object getOriginal(int rowIndex, String colName) {
		return getOriginal(this.getDataRow(rowIndex), this.getDataCol(colName));
	}

	@Override
	public Object getOriginal(int rowIndex, int colIndex) {
		return getOriginal(this.getDataRow(rowIndex), this.getDataCol(colIndex));
	}

	@Override
	public void acceptRow(DataRow row) {
		// Unchecked rows can be accepted only while loading, which lets unitJoLoadUnit accept
		// freshly loaded rows.
		if (!this.isLoading() && !row.isChecked()) {
			throw new IllegalStateException("此行还没通过检查，不可接受变化");
		}
		this.acceptRowPrivate(row);
	}

	/**
	 * Makes the current values the new originals and returns the row to notmodified. Deleted rows
	 * are removed instead.
	 */
	private void acceptRowPrivate(DataRow row) {
		DataColClf dcol = null;
		DataRowClf drow = (DataRowClf) row;
		switch (row.getState()) {
		case notmodified:
			return;
		case modified:
			for (int i = 0; i < this.cols.size(); i++) {
				dcol = (DataColClf) this.cols.get(i);
				// A modified row already has an original slot, so the current values overwrite it.
				dcol.oridata.set(drow.oriidx, dcol.data.get(drow.dataidx));
			}
			row.setState(RowState.notmodified);
			break;
		case deleted:
			removeRow(row);
			break;
		default:
			// A new row gets a fresh original slot appended at the end. Its index is the size of
			// the first column's original list, which assumes every column's list has the same
			// length.
			drow.oriidx = ((DataColClf) this.cols.get(0)).oridata
					.size();
			for (int i = 0; i < this.cols.size(); i++) {
				dcol = (DataColClf) this.cols.get(i);
				dcol.oridata.add(dcol.data.get(drow.dataidx));
			}
			row.setState(RowState.notmodified);
		}
		// Accepted values count as checked. The row's changed-cell count is reset, and the unit
		// count drops by one only if the row was counted.
		drow.chk = true;
		boolean oldst = row.isChanged();
		drow.chgcnt = 0;
		this.chgcnt += 0 - (oldst ? 1 : 0);
	}

	@Override
	public void acceptRow(int rowIndex) {
		this.acceptRow(this.getDataRow(rowIndex));
	}

	/**
	 * Modified and deleted rows get their current values back from their originals and return to
	 * notmodified. New rows have no originals and are removed, and a notmodified row is left as it
	 * is.
	 */
	@Override
	public void rejectRow(DataRow row) {
		DataRowClf drow = (DataRowClf) row;
		drow.chk = true;
		DataColClf dcol = null;
		switch (row.getState()) {
		case notmodified:
			return;
		case modified:
		case deleted:
			for (int i = 0; i < this.cols.size(); i++) {
				dcol = (DataColClf) this.cols.get(i);
				dcol.data.set(drow.dataidx, dcol.oridata.get(drow.oriidx));
			}
			row.setState(RowState.notmodified);
			break;
		default:
			removeRow(row);
		}
		// As in acceptRowPrivate, the unit count drops only for a row that was counted as changed.
		boolean oldst = row.isChanged();
		drow.chgcnt = 0;
		this.chgcnt += 0 - (oldst ? 1 : 0);
	}

	@Override
	public void rejectRow(int rowIndex) {
		this.rejectRow(this.getDataRow(rowIndex));
	}

	@Override
	public void accept() {
		// Every row must be checked before any is accepted, so the call either accepts all rows or
		// throws without changing any.
		for (int i = 0; i < this.getRowCnt(); i++) {
			if (!this.getDataRow(i).isChecked()) {
				throw new IllegalStateException("资料里还有没通过检查的行，不可接受变化");
			}
		}
		// Backwards, because accepting a deleted row removes it.
		for (int i = this.getRowCnt() - 1; i >= 0; i--) {
			this.acceptRowPrivate(this.getDataRow(i));
		}
	}

	@Override
	public void reject() {
		// Walks backwards because rejecting a new row removes it, which would shift the rows after
		// it.
		for (int i = this.getRowCnt() - 1; i >= 0; i--)
			this.rejectRow(i);
	}

	@Override
	public void clear() {
		// The current position and the change count describe rows, so they are reset together with
		// them.
		super.clear();
		this.pos = -1;
		this.chgcnt = 0;
	}

	@Override
	public DataUnit clone() {
		// The clone path leaves the new unit without registered responses. Columns are therefore
		// added before any delegate is copied, and none of this unit's responses run during the
		// copy.
		DataUnitClf newtab = new DataUnitClf(true);
		newtab.colAddedRsp = this.colAddedRsp;
		newtab.setName(this.getName());
		newtab.typ = typ;
		newtab.cap = cap;
		newtab.dbConn = dbConn;
		newtab.dbOwner = dbOwner;
		newtab.dbTable = dbTable;
		newtab.updColCnt = updColCnt;
		for (int i = 0; i < this.getColCnt(); i++) {
			DataColClf ocol = (DataColClf) this.getDataCol(i);
			DataMetaClf ometa = (DataMetaClf)ocol.meta;
			DataColClf ncol = (DataColClf) newtab.addCol(ocol.getName(),
					ometa.getDataType(),
					ometa.getTotWidth(),
					ometa.getDecWidth());
			ncol.setCaption(ocol.getCaption());
			ncol.setName(ocol.getName());
			// The new column gets its own copy of the source column's meta. Rows, pos, auth flags,
			// cellMode, specOwner and the given connection are not copied.
			ncol.meta=ometa.clone();
		}
		newtab.setting = setting == null ? null : setting.clone();
		newtab.setted = setted == null ? null : setted.clone();
		newtab.rowAdding = rowAdding == null ? null : rowAdding.clone();
		newtab.rowAdded = rowAdded == null ? null : rowAdded.clone();
		newtab.rowRemoving = rowRemoving == null ? null : rowRemoving.clone();
		newtab.rowRemoved = rowRemoved == null ? null : rowRemoved.clone();
		newtab.colAdding = colAdding == null ? null : colAdding.clone();
		newtab.colAdded = colAdded == null ? null : colAdded.clone();
		newtab.colRemoving = colRemoving == null ? null : colRemoving.clone();
		newtab.colRemoved = colRemoved == null ? null : colRemoved.clone();
		newtab.loading = loading == null ? null : loading.clone();
		newtab.loaded = loaded == null ? null : loaded.clone();
		newtab.inputing = inputing == null ? null : inputing.clone();
		newtab.inputed = inputed == null ? null : inputed.clone();
		newtab.rowChecking = rowChecking == null ? null : rowChecking.clone();
		newtab.rowChecked = rowChecked == null ? null : rowChecked.clone();
		newtab.rowNewing = rowNewing == null ? null : rowNewing.clone();
		newtab.rowNewed = rowNewed == null ? null : rowNewed.clone();
		newtab.rowDeleting = rowDeleting == null ? null : rowDeleting.clone();
		newtab.rowDeleted = rowDeleted == null ? null : rowDeleted.clone();
		newtab.currentChanging = currentChanging == null ? null : currentChanging.clone();
		newtab.currentChanged = currentChanged == null ? null : currentChanged.clone();
		newtab.updateChking = updateChking == null ? null : updateChking.clone();
		newtab.updateChked = updateChked == null ? null : updateChked.clone();
		newtab.updating = updating == null ? null : updating.clone();
		newtab.updated = updated == null ? null : updated.clone();
		newtab.autoAssembled = autoAssembled == null ? null : autoAssembled.clone();
		newtab.needConning = needConning == null ? null : needConning.clone();
		return newtab;
	}

	/**
	 * Scans from start (a negative start becomes 0), skipping rows whose index is in excludeRows
	 * or whose state is in excludeStates. A row matches when each listed column equals the value
	 * at the same position, a missing value counting as null. The first match is returned, or
	 * null; with no columns, the first eligible row matches.
	 */
	@Override
	public DataRow findDataRow(int start, List<DataCol> cols, List<Object> vals, List<Integer> excludeRows, RowState... excludeStates) {
		if (cols == null || vals == null)
			return null;
		if (start < 0)
			start = 0;
		int colcnt = cols.size();
		for (int i = start; i < this.rows.size(); i++) {
			if (excludeRows == null || !excludeRows.contains(i)) {
				DataRow row = (DataRow) this.rows.get(i);
				if (Funs.indexOfArray(excludeStates, row.getState(), 0) >= 0)
					continue;
				boolean fnd = true;
				Object val;
				for (int j = 0; j < colcnt; j++) {
					try {
						val = vals.get(j);
					} catch (Exception e) {
						val = null;
					}
					if (!Funs.equals(this.get(row, cols.get(j)),val)){
						fnd = false;
						break;
					}
				}
				if (fnd) return row;
			}
		}
		return null;
	}
	/**
	 * Array form of the same search, with the same skipping, matching and null rules.
	 */
	@Override
	public DataRow findDataRow(int start, DataCol[] cols, Object[] vals, Integer[] excludeRows, RowState... excludeStates) {
		if (cols == null || vals == null)
			return null;
		if (start < 0)
			start = 0;
		int colcnt = cols.length;
		for (int i = start; i < this.rows.size(); i++) {
			if (excludeRows == null || Funs.indexOfArray(excludeRows, i, 0) < 0){
				DataRow row = (DataRow) this.rows.get(i);
				if (Funs.indexOfArray(excludeStates, row.getState(), 0) >= 0)
					continue;
				boolean fnd = true;
				Object val;
				for (int j = 0; j < colcnt; j++) {
					try {
						val = vals[j];
					} catch (Exception e) {
						val = null;
					}
					if (!Funs.equals(this.get(row, cols[j]),val)){
						fnd = false;
						break;
					}
				}
				if (fnd) return row;
			}
		}
		return null;
	}


	/**
	 * Like findDataRow but collects every match in row order; null cols or vals give an empty list
	 * rather than null.
	 */
	@Override
	public List<DataRow> findDataRows(int start, List<DataCol> cols, List<Object> vals, List<Integer> excludeRows, RowState... excludeStates) {
		List<DataRow> rtn = new ArrayList<DataRow>();
		if (cols == null || vals == null)
			return rtn;
		if (start < 0)
			start = 0;
		int colcnt = cols.size();
		for (int i = start; i < this.rows.size(); i++) {
			if (excludeRows == null || !excludeRows.contains(i)) {
				DataRow row = (DataRow) this.rows.get(i);
				if (Funs.indexOfArray(excludeStates, row.getState(), 0) >= 0)
					continue;
				boolean fnd = true;
				Object val;
				for (int j = 0; j < colcnt; j++) {
					try {
						val = vals.get(j);
					} catch (Exception e) {
						val = null;
					}
					if (!Funs.equals(this.get(row, cols.get(j)),val)){
						fnd = false;
						break;
					}
				}
				if (fnd) 
					rtn.add(row);
			}
		}
		return rtn;
	}
	/**
	 * Array form of findDataRows, returning an empty list for null cols or vals.
	 */
	@Override
	public List<DataRow> findDataRows(int start, DataCol[] cols, Object[] vals, Integer[] excludeRows, RowState... excludeStates) {
		List<DataRow> rtn = new ArrayList<DataRow>();
		if (cols == null || vals == null)
			return rtn;
		if (start < 0)
			start = 0;
		int colcnt = cols.length;
		for (int i = start; i < this.rows.size(); i++) {
			if (excludeRows == null || Funs.indexOfArray(excludeRows, i, 0) < 0){
				DataRow row = (DataRow) this.rows.get(i);
				if (Funs.indexOfArray(excludeStates, row.getState(), 0) >= 0)
					continue;
				boolean fnd = true;
				Object val;
				for (int j = 0; j < colcnt; j++) {
					try {
						val = vals[j];
					} catch (Exception e) {
						val = null;
					}
					if (!Funs.equals(this.get(row, cols[j]),val)){
						fnd = false;
						break;
					}
				}
				if (fnd) 
					rtn.add(row);
			}
		}
		return rtn;
	}

	/**
	 * Returns the parsed object only when it parses and passes the static check; any failure gives
	 * null instead of an exception.
	 */
	public static JSONObject jsonCheckStatic(String json) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
			jsonCheckStatic(jo);
		} catch (Exception e) {
			return null;
		}
		return jo;
	}

	/**
	 * The package needs "t" equal to "DataUnit" and a non-empty "n"; a missing key makes getString
	 * throw JSONException.
	 */
	public static void jsonCheckStatic(JSONObject jo) throws JSONException {
		String type = jo.getString("t").trim();
		String name = jo.getString("n").trim();
		if (type == null || !type.equals("DataUnit"))
			throw new JSONException("此数据包不是DataUnit的");
		else if (name == null || name.isEmpty())
			throw new JSONException("此DataUnit数据包没有名字");
	}

	public JSONObject jsonCheck(String json) {
		return jsonCheckStatic(json);
	}

	/**
	 * An absent section gives null so it is skipped. A present one must have as many column
	 * entries as either updColCnt or the full column count, or it is refused.
	 */
	private JSONArray checkJoCols(JSONObject jo,
			String act) throws JSONException {
		JSONArray jcols;
		try {
			jcols = jo.getJSONArray(act);
		} catch (Exception e) {
			return null;
		}
		if (jcols.length() != this.updColCnt && jcols.length() != this.cols.size())
			throw new JSONException(new StringBuilder("json数据包 [")
					.append(act).append("] 的字段跟本DataUnit的不一致").toString());

		return jcols;
	}

	/**
	 * Packages are column-major: each column object holds one array per buffer ("o", "p"), indexed
	 * by row. JSON null becomes null, and the value is converted to the column's data type.
	 */
	Object joGet(JSONArray jocols, int row, int col,
			String buffer) {
		JSONArray ja = jocols.getJSONObject(col)
				.getJSONArray(buffer);
		Object rtn = ja.isNull(row) ? null : ja.get(row);
		return Conv.convert(rtn, this.cols.get(col).getMeta()
				.getDataType());
	}

	JSONArray[] getJsonDataPart(JSONObject jo) {
		// Sections in order: original rows, deletes, updates and inserts; absent sections stay
		// null.
		String[] keys={"o","d","u","i"};
		JSONArray[] cols = new JSONArray[keys.length];
		for(int i=0;i<cols.length;i++){
			cols[i] = (checkJoCols(jo, keys[i]));
		}
		return cols;
	}

	JSONArray[] getJsonRowsPart(JSONObject jo) {
		// Row id arrays matching each data section by position; absent ones are null.
		String[] tids = {"ot","dt","ut","it"};
		JSONArray[] rows = new JSONArray[tids.length];
		for(int i=0;i<rows.length;i++){
			try{
				rows[i] = jo.getJSONArray(tids[i]);
			}catch(Exception e){
				rows[i] = null;
			}
		}
		return rows;
	}

	/**
	 * Loads a section's rows from their "o" buffer and returns the row count, taken from the first
	 * column's "o" array. Each row is accepted at once, so it starts notmodified, which needs
	 * loading mode.
	 */
	int unitJoLoadUnit(JSONArray jcols, String key, JSONArray jrows) throws Exception {
		if (jcols == null)
			return 0;
		JSONArray ori = jcols.getJSONObject(0).getJSONArray("o");
		int ccnt = jcols.length();
		int rcnt = ori.length();
		DataCol mucol = null;
		DataCol mtcol = null;
		ContentType ct = null;
		Class<?> mutype = null;
		// Only the "o" section looks for ModifyUser and ModifyTime columns among the first
		// updColCnt; if several match, the last one wins.
		if (key.equals("o")){
			for(int ci=0;ci<this.getUpdColCnt();ci++){
				DataCol col = (DataCol) this.cols.get(ci);
				ct = col.getDataMeta().getContentType();
				if (ct != null){
					switch(ct){
						case ModifyUser:
							mucol = col;
							mutype = col.getDataMeta().getDataType();
							break;
						case ModifyTime:
							mtcol = col;
							break;
						default:
							break;
					}
				}
			}
		}
		for (int i = 0; i < rcnt; i++) {
			DataRow nrow = (DataRow) this.addRow();
			if (jrows != null)
				nrow.setId(jrows.getInt(i));
			for (int j = 0; j < ccnt; j++) {
				this.set(nrow, j, this.joGet(jcols, i, j, "o"));
			}
			this.acceptRow(nrow);
			// Those columns get a placeholder (a space or 0) and the current time (a Date or epoch
			// milliseconds). The row is then marked modified so the next save writes them; loading
			// mode keeps these writes out of the change counts.
			if (mucol != null || mtcol != null){
				if (mucol != null)
					set(nrow, mucol, mutype == String.class ? " " : Integer.valueOf(0));
				if (mtcol != null)
					set(nrow, mtcol, mtcol.getDataMeta().getDataType() == Date.class ? new Date() : Long.valueOf(new Date().getTime()));
				nrow.setState(RowState.modified);
			}
		}
		return rcnt;
	}

	/**
	 * Replays one section through the normal editing paths, so permissions, checks and events all
	 * apply. The "d" section takes its row count from the "o" buffer, and the others from "p".
	 */
	void unitJoUpdateUnit(JSONArray jcols, String key,
			int rstart,
			JSONArray jrows) throws Exception {
		if (jcols == null)
			return;
		JSONArray pri = jcols.getJSONObject(0).getJSONArray(
				key.equals("d") ? "o" : "p");
		int ccnt = jcols.length();
		int rcnt = pri.length();
		DataRow row = null;
		// Inserts find the parent row for the first child relation: the package's sub-column
		// values are matched against the parent's key columns, and the match is made current so
		// newRow copies its key.
		List<UnitRelation> rs = model == null ? null 
				: ((DataModelClf) model).findChildRelation(this, false);
		UnitRelation r = (rs == null || rs.size() == 0) ? null : rs.get(0);
		DataUnitClf p = r == null ? null 
				: (DataUnitClf) ((DataModelClf) model).parent(r);
		List<DataCol> pkcols = null;
		List<Integer> fkcols = null;
		List<Object> fkvals = null;
		DataModel md = this.getModel();
		if (p != null) {
			pkcols = new ArrayList<DataCol>(r.getOwnCols().length);
			fkcols = new ArrayList<Integer>(r.getOwnCols().length);
			fkvals = new ArrayList<Object>(r.getOwnCols().length);
			for (int i = 0; i < r.getOwnCols().length; i++) {
				pkcols.add(p.getDataCol(r.getOwnCols()[i]));
				fkcols.add(this.getCol(r.getSubCols()[i]).getIndex());
				fkvals.add(null);
			}
		}
		for (int i = 0; i < rcnt; i++) {
			if (key.equals("i")) {
				if (p != null) {
					for (int j = 0; j < pkcols.size(); j++) {
						fkvals.set(j, this.joGet(jcols, i, fkcols.get(j).intValue(), "p"));
					}
					p.setCurrent(p.findDataRow(0, pkcols, fkvals, null, new RowState[]{RowState.deleted}));
				}
				row = this.newRow();
				if (jrows != null)
					row.setId(jrows.getInt(i));
			} else {
				// Update and delete sections address rows at rstart + i, the rows loaded for that
				// section in joMerge.
				row = this.getDataRow(rstart + i);
			}
			if (!key.equals("d")) {
				if (key.equals("u")) {
					this.setCurrent(row);
				}
				ContentType ctt;
				for (int j = 0; j < ccnt; j++) {
					ctt = this.getDataCol(j).getDataMeta().getContentType();
					// When a model is present, ModifyUser columns (and CreateUser columns on
					// insert) take the model's user id instead of the package value.
					if (md != null && ( ctt == ContentType.ModifyUser || (ctt == ContentType.CreateUser && key.equals("i")) )) {
						this.input(j, Long.valueOf(md.getUserId()));
					}
					else
						this.input(j, this.joGet(jcols, i, j, "p"));
				}

			} else {
				this.deleteRow(row);
			}
			// Outside cell mode, each row is checked as it is finished; in cell mode, only the
			// last row handled is checked at the end.
			if (!this.isCellMode() && !key.equals("d"))
				this.checkRow(row);
		}
		if (this.isCellMode() && row != null && !key.equals("d"))
			this.checkRow(row);
	}

	/**
	 * The "o", "d" and "u" sections are first loaded as accepted rows in that order while loading
	 * is on. Then "d", "u" and "i" are replayed, and rstart tracks where each section's rows
	 * begin. Example: 3 original, 2 delete and 1 update rows fill rows 0-2, 3-4 and 5, so deletes
	 * hit rows 3 and 4 and the update hits row 5.
	 */
	@Override
	public void joMerge(JSONObject jo) throws Exception {
		JSONArray[] cols = getJsonDataPart(jo);
		JSONArray[] rows = getJsonRowsPart(jo);
		String[] keys={"o","d","u","i"};
		int[] rcnt = new int[keys.length];
		// Loading mode lets unchecked rows be accepted and keeps these writes out of the change
		// counts; finally switches it off even when a load throws.
		this.setLoading(true);
		try {
			for (int i = 0; i < cols.length - 1; i++) {
				rcnt[i] = unitJoLoadUnit(cols[i], keys[i], rows[i]);
			}
		} finally {
			this.setLoading(false);
		}
		int rstart = rcnt[0];
		for (int i = 1; i < cols.length; i++) {
			unitJoUpdateUnit(cols[i], keys[i], rstart, rows[i]);
			rstart += rcnt[i];
		}
	}

	private DataUnitReader getRdr() {
		if (rdr == null)
			rdr = new DataUnitReader(this);
		return rdr;
	}

	private DataUnitWriter getWtr() {
		if (wtr == null)
			wtr = new DataUnitWriter(this);
		return wtr;
	}

	@Override
	public void closeConn(Conn con) {
		try {
			if (con != null && con != this.getGivenConn()
					&& con != AppFactoryClf.getInstanceCfgConn())
				con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Conn getConn(boolean toSave) throws Exception {
		Conn con1 = this.getGivenConn();
		if (con1 != null) {
			return con1;
		} else if (this.dbConn != null && !this.dbConn.isEmpty()) {
			con1 = AppFactoryClf.getInstanceConnection(this.dbConn);
		} else {
			EventArgsNeedConn arg = new EventArgsNeedConn(this, toSave);
			this.EneedConning().handleEvent(arg);
			con1 = arg.getConn();
		}
		if (con1 != null)
			return con1;
		return AppFactoryClf.getInstanceCfgConn();
	}

	@Override
	public void changeVO(String sqlFix, Map<String, Object> vals,
			Conn con, boolean parseArg) throws Exception {
		// A connection is opened here only when none is passed, and only that one is closed; a
		// caller's connection stays open.
		boolean first = (con == null );
		try {
			if (first)
				con = this.getConn(false);
			this.getRdr().changeFixedSelect(con, sqlFix, vals, parseArg);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (first)
				this.closeConn(con);
		}
	}

	@Override
	public void changeVO(String sqlFix, Map<String, Object> vals,
			Conn con) throws Exception {
		changeVO(sqlFix, vals, con, false);
	}

	@Override
	public int retrieve(String sqlWhere, Map<String, Object> vals,
			boolean clearData, Conn con) throws Exception {
		// As in changeVO, a connection is opened and closed here only when the caller passes none.
		boolean first = (con == null);
		try {
			if (first)
				con = this.getConn(false);
			return this.getRdr().retrieve(con, sqlWhere, vals, clearData);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (first)
				this.closeConn(con);
		}
	}

	/**
	 * Saves one row by state: notmodified does nothing, modified updates, deleted deletes, and new
	 * states insert. It does not accept the row.
	 */
	@Override
	public ModelSaveReturn update(DataRow row, Conn con, ModelSaveReturn rtn)
			throws Exception {
		boolean first = con == null;
		try {
			// A transaction is begun and committed only on a connection opened here. A failure
			// rolls back whichever connection is in use and rethrows.
			if (first) {
				con = this.getConn(true);
				con.beginTransaction();
			}
			List<DataRow> uprows = new ArrayList<DataRow>(1);
			uprows.add(row);
			switch (row.getState()) {
			case notmodified:
				break;
			case modified:
				rtn = this.getWtr().updRows(con, uprows,
						rtn);
				break;
			case deleted:
				rtn = this.getWtr().delRows(con, uprows,
						rtn);
				break;
			default:
				rtn = this.getWtr().insRows(con, uprows,
						rtn);
			}
			if (first)
				con.commit();
			return rtn;
		} catch (Exception ex) {
			if (con != null)
				con.rollback();
			throw ex;
		} finally {
			if (first)
				this.closeConn(con);
		}

	}

	/**
	 * Writes all changed rows: deletes, then updates, then inserts, each batch inside updating and
	 * updated events. rtn must not be null, since its userId is read.
	 */
	@Override
	public ModelSaveReturn update(Conn con, ModelSaveReturn rtn)
			throws Exception {
		// The current row is null-checked first; saveChk then runs the full check on it.
		this.checkNull(this.getCurrent());
		List<DataRow> delrow = new ArrayList<DataRow>();
		List<DataRow> updrow = new ArrayList<DataRow>();
		List<DataRow> insrow = new ArrayList<DataRow>();
		// 1.检查，分集合
		saveChk(delrow, updrow, insrow);
		// 2.保存，3.接受变化
		boolean first = con == null;
		try {
			if (first) {// 完全自管理，自己开启commit重回数据库
				con = this.getConn(true);
				con.beginTransaction();
			}
			EventArgsUnitUpdate arg=null;
			// 2.保存DEL, UPD, INS (类开始事件-保存-类结束事件)
			if (delrow.size() > 0) {
				arg = saveBefore(delrow, true, con, rtn.userId);
				rtn = saveDel(delrow, con, rtn);
				saveAfter(arg);
			}
			if (updrow.size() > 0) {
				arg = saveBefore(updrow, false, con, rtn.userId);
				rtn = saveUpd(updrow, con, rtn);
				saveAfter(arg);
			}
			if (insrow.size() > 0) {
				arg = saveBefore(insrow, false, con, rtn.userId);
				rtn = saveIns(insrow, con, rtn);
				saveAfter(arg);
			}
			// Rows are accepted only after all three batches succeed (and after the commit when
			// the connection is owned here). On failure the rollback leaves rows in their changed
			// states for another try.
			if (first)
				con.commit();

			// 3.接受变化
			saveAccept(delrow, updrow, insrow);
			return rtn;
		} catch (Exception ex) {
			if (con != null)
				con.rollback();
			saveReject(delrow, updrow, insrow);
			throw ex;
		} finally {
			if (first)
				this.closeConn(con);
		}
	}

	/**
	 * Only the current row is validated here; every row is then sorted into a list by state, new
	 * states going to the insert list. updateChked receives the three lists before any write.
	 */
	void saveChk(List<DataRow> delrow, List<DataRow> updrow, List<DataRow> insrow) {
		this.checkRow(this.getCurrent());
		this.EupdateChking().handleEvent(new EventArgs(this));
		DataRowClf drow = null;
		for (int i = 0; i < this.getRowCnt(); i++) {
			drow = (DataRowClf) this.rows.get(i);
			switch (drow.getState()) {
			case notmodified:
				break;
			case modified:
				updrow.add(drow);
				break;
			case deleted:
				delrow.add(drow);
				break;
			default:
				insrow.add(drow);
			}
		}
		this.EupdateChked().handleEvent(
				new EventArgsUnitChked(this, delrow, updrow, insrow));
	}

	/**
	 * Handlers get the rows, whether they are deletes, the connection and the user id, so they can
	 * do their own work in the same transaction.
	 */
	EventArgsUnitUpdate saveBefore(List<DataRow> rows, boolean isDel, Conn con, long userId) {
		EventArgsUnitUpdate arg = new EventArgsUnitUpdate(this, rows,
				isDel, con, userId);
		this.Eupdating().handleEvent(arg);
		return arg;
	}

	void saveAfter(EventArgsUnitUpdate arg) {
		this.Eupdated().handleEvent(arg);
	}

	ModelSaveReturn saveDel(List<DataRow> delrow, Conn con, ModelSaveReturn rtn) throws Exception{
		return this.getWtr().delRows(con, delrow, rtn);
	}

	ModelSaveReturn saveUpd(List<DataRow> updrow, Conn con, ModelSaveReturn rtn) throws Exception{
		return this.getWtr().updRows(con, updrow, rtn);
	}

	ModelSaveReturn saveIns(List<DataRow> insrow, Conn con, ModelSaveReturn rtn) throws Exception{
		return this.getWtr().insRows(con, insrow, rtn);
	}

	/**
	 * Deleted rows are accepted from last to first, as accept() does for rows that are removed;
	 * updated and inserted rows go in list order.
	 */
	void saveAccept(List<DataRow> delrow, List<DataRow> updrow, List<DataRow> insrow) {
		for (int j = delrow.size() - 1; j >= 0; j--) {
			delrow.get(j).accept();
		}
		for (int j = 0; j < updrow.size(); j++) {
			updrow.get(j).accept();
		}
		for (int j = 0; j < insrow.size(); j++) {
			insrow.get(j).accept();
		}
	}

	void saveReject(List<DataRow> delrow, List<DataRow> updrow, List<DataRow> insrow) {
	}
	/**
	 * Example: a "normal" type unit with three permitted actions writes
	 * "aa":true,"am":true,"ad":true,"ct":"n".
	 */
	@Override
	protected String getHeadJson() {
		return new StringBuilder("\"t\":\"DataUnit\",\"u\":").append(this.updColCnt)
				.append(",\"aa\":").append(this.authA)
				.append(",\"am\":").append(this.authM)
				.append(",\"ad\":").append(this.authD)
				.append(",\"ct\":\"").append(this.typ.name().charAt(0)).append("\"").toString();
	}

	/**
	 * Describes one column. Unique groups are written with Arrays.toString, for example [1, 2], or
	 * [] when there are none; auto type none and a missing default, content type or sd code are
	 * written as empty strings.
	 */
	@Override
	protected String getMetaJson(ResultCol col) {
		DataMeta meta = ((DataCol)col).getDataMeta();
		byte[] uni = meta.getInUnique();
		if (uni == null) uni = new byte[0];
		AutoType aut = meta.getAutoType();
		ColContSmType cct = ColContSmType.fromContentType(meta.getContentType());
		return new StringBuilder("{\"n\":\"").append(col.getName()).
				append("\",\"t\":\"").append(meta.getDataType().getSimpleName())
				.append("\",\"w\":").append(meta.getTotWidth())
				.append(",\"d\":").append(meta.getDecWidth())
				.append(",\"an\":").append(meta.isAllowNull())
				.append(",\"p\":").append(meta.isInPk())
				.append(",\"u\":").append(Arrays.toString(uni))
				.append(",\"f\":\"").append(meta.getDefault() == null ? "" : meta.getDefault())
				.append("\",\"au\":\"").append(aut == AutoType.none ? "" : aut.name())
				.append("\",\"c\":\"").append(cct == null ? "" : cct.name())
				.append("\",\"s\":\"").append(meta.getSdCode() == null ? "" : meta.getSdCode())
				.append("\",\"l\":").append(meta.getAcType())
				.append(",\"ca\":\"").append(((DataCol)col).getCaption()).append("\"}").toString();
	}

	/**
	 * Each event accessor creates its delegate on first use, so callers can register or fire
	 * events without null checks.
	 */
	@Override
	public EventDelegate<EventArgsDataValue> Einputing() {
		if (inputing == null)
			inputing = new EventDelegate<EventArgsDataValue>();
		return inputing;
	}

	@Override
	public EventDelegate<EventArgsDataValue> Einputed() {
		if (inputed == null)
			inputed = new EventDelegate<EventArgsDataValue>();
		return inputed;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowChecking() {
		if (rowChecking == null) {
			rowChecking = new EventDelegate<EventArgsDataRow>();
		}
		return rowChecking;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowChecked() {
		if (rowChecked == null) {
			rowChecked = new EventDelegate<EventArgsDataRow>();
		}
		return rowChecked;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowNewing() {
		if (rowNewing == null) {
			rowNewing = new EventDelegate<EventArgsDataRow>();
		}
		return rowNewing;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowNewed() {
		if (rowNewed == null) {
			rowNewed = new EventDelegate<EventArgsDataRow>();
		}
		return rowNewed;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowDeleting() {
		if (rowDeleting == null) {
			rowDeleting = new EventDelegate<EventArgsDataRow>();
		}
		return rowDeleting;
	}

	@Override
	public EventDelegate<EventArgsDataRow> ErowDeleted() {
		if (rowDeleted == null) {
			rowDeleted = new EventDelegate<EventArgsDataRow>();
		}
		return rowDeleted;
	}

	@Override
	public EventDelegate<EventArgsDataCurrent> EcurrentChanging() {
		if (currentChanging == null) {
			currentChanging = new EventDelegate<EventArgsDataCurrent>();
		}
		return currentChanging;
	}

	@Override
	public EventDelegate<EventArgsDataCurrent> EcurrentChanged() {
		if (currentChanged == null) {
			currentChanged = new EventDelegate<EventArgsDataCurrent>();
		}
		return currentChanged;
	}

	@Override
	public EventDelegate<EventArgs> EupdateChking() {
		if (updateChking == null) {
			updateChking = new EventDelegate<EventArgs>();
		}
		return updateChking;
	}

	@Override
	public EventDelegate<EventArgsUnitChked> EupdateChked() {
		if (updateChked == null) {
			updateChked = new EventDelegate<EventArgsUnitChked>();
		}
		return updateChked;
	}

	@Override
	public EventDelegate<EventArgsUnitUpdate> Eupdating() {
		if (updating == null) {
			updating = new EventDelegate<EventArgsUnitUpdate>();
		}
		return updating;
	}

	@Override
	public EventDelegate<EventArgsUnitUpdate> Eupdated() {
		if (updated == null) {
			updated = new EventDelegate<EventArgsUnitUpdate>();
		}
		return updated;
	}

	@Override
	public EventDelegate<EventArgsUnitAssembled> EautoAssembled() {
		if (autoAssembled == null) {
			autoAssembled = new EventDelegate<EventArgsUnitAssembled>();
		}
		return autoAssembled;
	}

	@Override
	public EventDelegate<EventArgsNeedConn> EneedConning() {
		if (needConning == null) {
			needConning = new EventDelegate<EventArgsNeedConn>();
		}
		return needConning;
	}

	/**
	 * Holds the widths for the next column added; the response writes them into that column's
	 * meta.
	 */
	private class ResultColAdded implements EventResponse<EventArgsResultCol> {

		int tot;
		int dec;

		ResultColAdded(int totalWidth, int decimalWidth) {
			tot = totalWidth;
			dec = decimalWidth;
		}

		@Override
		public void response(EventArgsResultCol arg) {
			DataMeta dmeta = (DataMeta)((DataColClf)arg.getCol()).meta;
			dmeta.setTotWidth(tot);
			dmeta.setDecWidth(dec);
		}
	}

	/**
	 * Keeps change tracking current after a value is set. While loading it does nothing, so loaded
	 * values become the baseline with no change counted.
	 */
	private class ResultUnitSetted implements
			EventResponse<EventArgsResultValue> {

		@Override
		public void response(EventArgsResultValue arg) {
			DataUnitClf u = (DataUnitClf) arg.getSource();
			if (u.isLoading())
				return;
			DataRow r = (DataRow) arg.getRow();
			DataCol c = (DataCol) arg.getCol();
			// Example: a row with no changed cells gets an edit, so its count becomes 1, its state
			// becomes modified and the unit's chgcnt rises by one. Editing the cell back returns
			// the row to notmodified and lowers chgcnt by one.
			boolean oldst = r.isChanged();
			u.reCountRowChange(r, u.getOriginal(r, c), arg.getOldValue(),
					arg.getNewValue());
			boolean newst = r.isChanged();
			r.setState(u.stateAfterInput(r.getState(), newst));
			u.chgcnt += (newst ? 1 : 0) - (oldst ? 1 : 0);
		}

	}

}
