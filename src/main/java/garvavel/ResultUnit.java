/*
 * Generic table contract belonging to a DataModel. Rows and columns are addressed by index, by
 * object or by name, and cells are read and written with any pairing of row and column form. Rows
 * are found by key columns and values, and parent and child units are reached by relation. The
 * table exports JSON and exposes before/after events for cell sets, row and column changes, and
 * loading.
 */
package garvavel;

import bradetec.EventArgs;
import bradetec.EventDelegate;

import java.util.List;

public interface ResultUnit {
	/**
	 * 当前数据表所属的数据模型
	 */
	public DataModel getModel();

	public int getIndex();

	public String getName();
	public void setName(String name);

	/** 
	 * Runtime
	 */
	public int getRowCnt();

	/** 
	 * Runtime
	 */
	public int getColCnt();

	/** 
	 * 打开，加载状态，正常加载
	 */
	public boolean isLoading();
	public void setLoading(boolean loading);
	
	public String getVersion();
	public void setVersion(String ver);
	
	// 新增或删除行/列
	public ResultRow addRow();
	public ResultRow removeRow(ResultRow row);
	/**
	 * Rows can be removed by object or by index; columns can be removed by object, index or name.
	 */
	public ResultRow removeRow(int index);

	public ResultRow getRow(int index);

	public ResultCol addCol(String lbl, Class<?> clazz);
	public ResultCol removeCol(ResultCol col);
	public ResultCol removeCol(int index);
	public ResultCol removeCol(String name);

	public ResultCol getCol(int index);
	public ResultCol getCol(String name);

	// 读取（原始或当前值）、修改数值
	public Object get(ResultRow row, ResultCol col);
	/**
	 * There are six get and six set forms: the row as a ResultRow or an index, combined with the
	 * column as a ResultCol, a name or an index.
	 */
	public Object get(ResultRow row, String col);
	public Object get(ResultRow row, int col);

	public Object get(int row, ResultCol col);
	public Object get(int row, String col);
	public Object get(int row, int col);

	public void set(ResultRow row, ResultCol col, Object value);
	public void set(ResultRow row, String col, Object value);
	public void set(ResultRow row, int col, Object value);

	public void set(int row, ResultCol col, Object value);
	public void set(int row, String col, Object value);
	public void set(int row, int col, Object value);

	// 清空数据，保留列定义
	public void clear();

	// 参数要落实到表来，使用此方式指代逻辑组合代码含义，逻辑与数据库结构无关
	public ResultRow findAll(int startIndex, List<ResultCol> keyCols, List<Object> keyVals, List<Integer> excludeRows);
	
	// 亲戚或兄弟表信息
	public ResultUnit parent();
	public List<ResultUnit> children();
	public ResultUnit child(UnitRelation unitRel);

	/** 
	 * 搭配findAll实现多字段的联合查找，12=全字段，1=只要其中一个字段，时间范围和数字范围等等问题实现时必须模棱两可自行适应，数据库写法会彻底分级，会很长
	 */
	public List<ResultUnit> allSubUnits();
	
	/** 
	 * 转化成json字符串,可选择是否返回meta信息，一般自用才不用
	 */
	public String toJson(boolean withMeta, boolean withRows);

	/**
	 * Cell-set events carry EventArgsResultValue, where only the new value can be replaced.
	 */
	public EventDelegate<EventArgsResultValue> Esetting();
	public EventDelegate<EventArgsResultValue> Esetted();

	/**
	 * Row and column adding events pass plain EventArgs with no row or column, while the added and
	 * removal events carry the affected row or column.
	 */
	public EventDelegate<EventArgs> ErowAdding();
	public EventDelegate<EventArgsResultRow> ErowAdded();
	public EventDelegate<EventArgsResultRow> ErowRemoving();
	public EventDelegate<EventArgsResultRow> ErowRemoved();

	public EventDelegate<EventArgs> EcolAdding();
	public EventDelegate<EventArgsResultCol> EcolAdded();
	public EventDelegate<EventArgsResultCol> EcolRemoving();
	public EventDelegate<EventArgsResultCol> EcolRemoved();

	/**
	 * Load events carry only plain EventArgs.
	 */
	public EventDelegate<EventArgs> Eloading();
	public EventDelegate<EventArgs> Eloaded();
}
