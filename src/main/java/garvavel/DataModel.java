/*
 * Contract for a model that owns DataUnit tables and the UnitRelation links between them. Units
 * and relations are added, fetched or removed by index or name. Relations are walked up or down to
 * reach parent, child and sibling units and rows. Data is loaded with retrieve from a top unit and
 * saved with update into a ModelSaveReturn. JSON is exported, checked and merged, and
 * EventDelegate getters expose the unit, relation, assembly and commit events.
 */
package garvavel;

import bradetec.EventArgs;
import bradetec.EventDelegate;

import dorrenex.Conn;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 声明model中使用的方法
 */
public interface DataModel {
  /** 
   * 模型标识
   */
	public String getName();
	public void	setName(String name);

  /** 
   * 获取当前host用户对某表有否增删改的权限
   */
	public Map<String,Byte> getLimits();
	public void setLimits(Map<String, Byte> limits);
	
	public int getUnitCnt();
	public int getRelationCnt();
	
	/** 
	 * 刷新时的内部版本
	 */
	public String getSelfVersion();
	public void	setSelfVersion(String	selfVer);
	
	/** 
	 * 更新时的外部版本
	 */
	public String getVersion();
	
	public long getUserId();
	public void setUserId(long userId);
	
	/**
	 * There are two ways to add a unit: pass a ready ResultUnit and get it back, or name a table
	 * and get a DataUnit built from it, which may throw.
	 */
	public ResultUnit addUnit(ResultUnit unit);
	public DataUnit addUnit(String table) throws Exception;
	
	public ResultUnit removeUnit(ResultUnit unit);
	public ResultUnit removeUnit(int index);
	public ResultUnit removeUnit(String name);
	
	public ResultUnit getUnit(int index);
	public ResultUnit getUnit(String name);
	public DataUnit getDataUnit(int index);
	/**
	 * getDataUnit takes the same index or name keys as getUnit but is typed to DataUnit.
	 */
	public DataUnit getDataUnit(String name);
	
	public UnitRelation addRelation(UnitRelation relation);

	public UnitRelation removeRelation(UnitRelation relation);
	public UnitRelation removeRelation(int index);
	public UnitRelation removeRelation(String name);
	
	public UnitRelation getRelation(int index);
	public UnitRelation getRelation(String name);
	
	/** 
	 * 获取当前unit的所有出关系
	 * findSub	true=向下级，至子表；false=向上级，至父表;
	 */
	public List<UnitRelation> findChildRelation(ResultUnit unit, boolean findSub);
	
	/** 
	 * 查找指定父或子关系
	 * findSub	true=向下级，至子表；false=向上级，至父表;
	 */
	public List<UnitRelation> findRelation(ResultUnit unit, boolean findSub, boolean mustLinked, RelationType[] findTypes);

	/**
	 * findSub picks which side of rel to search from dataRow; rows in one of excludeStates are
	 * skipped.
	 */
	public List<DataRow> findDataRows(DataRow dataRow, UnitRelation rel, boolean findSub, RowState[] excludeStates);
	
	/**
	 * Navigation helpers: parent and child can start from a unit or from a relation, and the row
	 * forms do the same for ResultRow.
	 */
	public ResultUnit parent(ResultUnit unit);
	public ResultUnit parent(UnitRelation rel);
	public ResultRow parentRow(ResultRow row);
	public List<ResultRow> siblingRows(ResultRow row);
	public List<ResultUnit> children(ResultUnit unit);
	public ResultUnit	child(ResultUnit unit, UnitRelation rel);
	public ResultUnit	child(UnitRelation rel);
	public List<ResultRow> childRows(ResultRow row, UnitRelation rel);
	public ResultUnit	topUnit();
	public List<ResultUnit> allSubUnits(ResultUnit unit);
	
	// 清空所有对象
	public void clear();

	/**
	 * Declared public with no checked exception, so implementations cannot throw
	 * CloneNotSupportedException here.
	 */
	public DataModel clone();
	
	/** 
	 * 更新当前model内的所有数据，返回空表示存储成功，有值表示错误信息
	 */
	public ModelSaveReturn update(ModelSaveReturn returns) throws Exception;
	/**
	 * The overload with a Conn lets the caller supply the connection; both forms take a
	 * ModelSaveReturn and return one.
	 */
	public ModelSaveReturn update(Conn conn, ModelSaveReturn returns) throws Exception;

	// 提供对自身的特别的外部输入口，主要用于关联表联动，其他情况请使用dataUnit
	public void input(DataUnit unit, DataCol col, Object value);
	
	/** 
	 * 供model中的数据表关键字变化同步用，由主表的主调启动
	 */
	public List<EventArgsDataValue> syncSubKey(DataUnit unit, EventArgsDataValue eargs);
	
	/** 
	 * 删除指定表指定行，同时处理model中的其他直接关联删除信息，其他关联表不处理
	 */
	public DataRow deleteRow(DataUnit unit, DataRow dataRow);
	
	/** 
	 * 为从表查询数据，已有的关键字如果获取了新的值就会产生差异，而公共字段就需要禁止update——对父表的主键修改，要同步设置_base，保证旧数据可删除而新rows被按insert处理
	 * 返回状态值 0=未符合查询条件，或父未检出，1=已查询到主表数据，2=已正确查询到子表数据，-1=查询出错
	 */
	public int retrieve(DataUnit topUnit, String sqlWhere, Map<String, Object> vals, boolean clearData, Conn conn) throws Exception;
	
	/** 
     * 转化成json字符串
     */
	public String toJson(boolean withMeta, boolean withRows);
	
	/** 
	 * JsonObject校核，会遵循数据表关系，只要有缺失值，就不返回，未指定行id内容，根据Unit路径添加
	 */
	public JSONObject jsonCheck(String jsTable);
	
	/** 
	 * 直接检索数据库保证数据准确性
	 */
	public void joTestOnline(JSONObject jsModel) throws Exception;
	
	/** 
	 * 将前端新变化的jo值合并，只有无语法错误就强制覆盖
	 */
	public void joMerge(JSONObject jsModel) throws Exception;
	
	/**
	 * Unit add and remove events come in before/after pairs, and each carries the affected
	 * ResultUnit.
	 */
	public EventDelegate<EventArgsResultUnit> EunitAdding();
	public EventDelegate<EventArgsResultUnit> EunitAdded();
	public EventDelegate<EventArgsResultUnit> EunitRemoving();
	public EventDelegate<EventArgsResultUnit> EunitRemoved();
	
	/**
	 * Relation events follow the same before/after pattern and carry the affected UnitRelation.
	 */
	public EventDelegate<EventArgsUnitRelation> ErelationAdding();
	public EventDelegate<EventArgsUnitRelation> ErelationAdded();
	public EventDelegate<EventArgsUnitRelation> ErelationRemoving();
	public EventDelegate<EventArgsUnitRelation> ErelationRemoved();
	
	/**
	 * The model-level assembly event passes plain EventArgs, while DataUnit's EautoAssembled
	 * carries EventArgsUnitAssembled with the session user id.
	 */
	public EventDelegate<EventArgs> EautoAssembled();
	
	/** 
	 * 可跨表变化，unit.update会返回model中的全部信息，可根据这个事件统一处理
	 */
	public EventDelegate<EventArgsModelCommit> EupdateCommiting();
	/**
	 * Commit events carry EventArgsModelCommit: nested delete, update and insert row lists plus
	 * the Conn.
	 */
	public EventDelegate<EventArgsModelCommit> EupdateCommited();
}
