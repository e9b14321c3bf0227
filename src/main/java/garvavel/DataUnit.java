/*
 * Contract for a database-backed table built on ResultUnit. It keeps a current row for quick
 * input, a table type and caption, connection and owner settings, and permission flags. It gives
 * typed DataRow and DataCol access, row-level check, accept and reject, key-based row search, JSON
 * check and merge, and connection handling with retrieve and update. Before/after event delegates
 * surround input, row changes, current-row changes, checking, updating, assembly and connection
 * needs.
 */
package garvavel;

import bradetec.EventArgs;
import bradetec.EventDelegate;

import dorrenex.Conn;
import dorrenex.DataUnitReader;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据表行列集合，对应服务器中的数据表，主要用于处理异常与外部交互
 */
public interface DataUnit extends ResultUnit {
	/** 
	 * 提供当前行内的快捷输入
	 */
	public DataRow getCurrent();
	public void setCurrent(DataRow row);
	
	/** 
	 * 属性 - 一般情况，基表，关联表，树结构表，异常处理时可能需要数据编辑表，查询某表时不会根据外键查出对应数据，因为不需要结构展示，点击时直接查询完整数据
	 */
	public DataUnitType getType();
	public void setType(DataUnitType type);
	
	/** 
	 * 属性 - 表标题
	 */
	public String getCaption();
	public void setCaption(String caption);

	/** 
	 * 属性 - 变动标记，build时值为false而不是其它，防止后置build未成功，之所以要增加一个标记，是因为无法保证new= old时=true，这与checked不同，一旦=false其它状态在入口处必维护，update修改数据时必要维护
	 */
	public boolean isChanged();
	
	/** 
	 * 属性 - 数据库连接串，用于区分不同库
	 */
	public String getDbConn();
	/**
	 * This connection string is separate from the Conn object held through setGivenConn.
	 */
	public void	setDbConn(String dbConn);
	
	public Conn getGivenConn();
	public void	setGivenConn(Conn con); // 外部指定，防止同一model分库无法处理
	
	/** 
	 * 属性 - 数据库对象父，只要指定共库就认为可以跨库处理，每行仍独立处理，dbo与sys会出现得较多，其他指定不常见，
	 * 指定specOwner=true时，完全使用dbowner.tablename，否则按默认refactory处理，在一对一用户使用的情况下不加factory
	 */
	public String getDbOwner();
	public void	setDbOwner(String dbOwner);
	public boolean isSpecOwner();
	public void	setSpecOwner(boolean specOwner);
	
	/** 
	 * 属性 - 表是否允许列修改，无需处理录入，只要注意这种行无法更新回数据库即可
	 */
	public boolean isCellMode();
	public void	setCellMode(boolean cellMode);
	
	/**
	 * 属性 - 数据表类名，以此查找数据库连接信息
	 */
	public String getDbTable();
	public void	setDbTable(String dbTable);
	
	public String getDbFullName();
	
	/** 
	 * 属性 - 数据库连接信息依赖最少列号,防止外键列不需要更新内容，一般是必填项所在最远列
	 */
	public int getUpdColCnt();
	public void	setUpdColCnt(int updColCnt);
	
	public DataUnitReader getReader();
	
	/** 
	 * 属性 - 当前表权限(管理权，增，改，删)
	 */
	public boolean isAuthM();
	public void setAuthM(boolean authM);
	public boolean isAuthA();
	public void	setAuthA(boolean authA);
	public boolean isAuthD();
	public void	setAuthD(boolean authD);
	
	/** 
	 * 新增或删除行/列
	 */
	public DataRow newRow();
	
	/** 
	 * 标记删除，checked=false
	 */
	public DataRow deleteRow(DataRow dataRow);
	public DataRow deleteRow(int rowIndex);
	
	/** 
	 * 获取指定行信息
	 */
	public DataRow getDataRow(int rowIndex);
	
	/**
	 * 有时在某表输入数据无法大批量处理时,就可以优化处理指定字段内容,实现快速赋值
	 */
	public DataCol addCol(String lbl, Class<?> clazz, int dbLeng, int dbDecs);
	/**
	 * Typed counterpart of ResultUnit.removeCol; addCol above also takes a database length and a
	 * decimal count, which the ResultUnit form lacks.
	 */
	public DataCol removeCol(DataCol col);

	public DataCol getDataCol(int index);
	/**
	 * Typed column lookup by position or name, matching ResultUnit.getCol.
	 */
	public DataCol getDataCol(String name);
	
	/** 
	 * 提供columnextend内的快捷输入,如果需要批量输入,还是使用列对象的快捷方式,避免多次字典遍历
	 */
	public void input(DataCol col, Object val);
	public void input(String col, Object val);
	public void input(int col, Object val);
	
	/**
	 * 读取current行指定列的原始值
	 */
	public Object getOriginal(DataRow dataRow, DataCol col);
	public Object getOriginal(DataRow dataRow, String col);
	/**
	 * The row can be given as a DataRow or an index, and the column as a DataCol, a name or an
	 * index, which makes six getOriginal forms.
	 */
	public Object getOriginal(DataRow dataRow, int col);
	
	public Object getOriginal(int rowIndex, DataCol col);
	public Object getOriginal(int rowIndex, String col);
	public Object getOriginal(int rowIndex, int col);
	
	/**
	 * 检查外键关系数据是否符合
	 */
	public void checkRow(DataRow dataRow, boolean allSubRef);
	public void checkRow(DataRow dataRow);
	
	/**
	 * 保持指定行修改状态
	 */
	public void acceptRow(DataRow dataRow);
	/**
	 * The int overloads take a row index, as getDataRow(int rowIndex) does.
	 */
	public void acceptRow(int rowIndex);
	
	/**
	 * 丢弃指定行修改信息
	 */
	public void rejectRow(DataRow dataRow);
	public void rejectRow(int rowIndex);
	
	/**
	 * 保存当前所有修改状态
	 */
	public void accept();
	
	/**
	 * 丢弃当前所有修改信息
	 */
	public void reject();
	
	/**
	 * 根据指定范围克隆unit,防止输入错误涉及过多行列数据,例如防止拷贝过多,可以在根据业务逻辑克隆指定unit,并更新回数据库,不影响根表数据
	 */
	public DataUnit clone();
	
	/**
	 * 在当前数据表中按关键词&关键值查找
	 */
	public DataRow findDataRow(int startIndex, List<DataCol> keyCols, List<Object> keyVals, List<Integer> excludeRows, RowState... excludeStates);
	/**
	 * Array form of the list-based search above; excludeStates is varargs, so callers may pass no
	 * states at all.
	 */
	public DataRow findDataRow(int startIndex, DataCol[] keyCols, Object[] keyVals, Integer[] excludeRows, RowState... excludeStates);
	
	/**
	 * 在当前数据表中按关键词&关键值查找
	 */
	public List<DataRow> findDataRows(int startIndex, List<DataCol> keyCols, List<Object> keyVals, List<Integer> excludeRows, RowState... excludeStates);
	/**
	 * Returns a list of DataRow where findDataRow returns a single row; the same list and array
	 * forms apply.
	 */
	public List<DataRow> findDataRows(int startIndex, DataCol[] keyCols, Object[] keyVals, Integer[] excludeRows, RowState... excludeStates);
	
	/**
	 * JsonObject 校核，数据库有最大数据字节等限制，就需要确保修改大内容的时候，不用await的文本型等，没有缺失
	 */
	public JSONObject jsonCheck(String jsDataUnit);
	
	/**
	 * 将前端新变化的jo值合并，只有无语法错误就强制覆盖
	 */
	public void joMerge(JSONObject jsDataUnit) throws Exception;
	
	/**
	 * 提供默认联接，对外只是indexId有值，内部没有，可能出于安全，资源或性能等原因，需要注意问题
	 */
	public Conn getConn(boolean toSave) throws Exception;
	/**
	 * 关闭getConn取得的联接，外部指定联接与配置库联接除外
	 */
	public void closeConn(Conn con);
	
	/**
	 * 外部指定联接串修改凭证与有关值
	 */
	public void changeVO(String sqlFix, Map<String,Object> vals, Conn conn) throws Exception;

	/**
	 * 外部指定联接串修改凭证与有关值，parseArg为true时按字段类型转换参数
	 */
	public void changeVO(String sqlFix, Map<String,Object> vals, Conn conn, boolean parseArg) throws Exception;

	/** 
	 * 调用联接指定数据表的所有数据
	 */
	public int retrieve(String sqlWhere, Map<String, Object> vals, boolean clearData, Conn conn) throws Exception;
	
	/** 
	 * 更新表的当前行数据，外键检测以外部检先判断为好
	 */
	public ModelSaveReturn update(DataRow currRow, Conn conn, ModelSaveReturn returns) throws Exception;

	/** 
	 * 更新当前表内的所有关键数据（上级必须已先行更新到数据库），返回空表示存储成功，有值表示错误信息
	 * 按fkidcol逐级检测更新，重复调update会有重复问题实现效果的拆分，因为业务逻辑是要按顺序走的，只能按字段顺序依序修改，需经多次先验证
	 * 1.唯一性验证 2.非空验证 3.外键验证 4.字段值验证 5.逻辑处理更新 6.上级id回传
	 * 在checkFlag时会添加新ID的提前赋予，如果重复更新，不应再额外添加
	 */
	public ModelSaveReturn update(Conn conn, ModelSaveReturn returns) throws Exception;

	/** 多级回调事件
	 * 赋值前可以对原值进行转换提供优化内容，而输入完成后，也可以检测updinfo来就输入项特殊处理，但不会强制
	 */
	public EventDelegate<EventArgsDataValue> Einputing();
	/**
	 * Einputing and Einputed carry EventArgsDataValue, whose setNewValue is its only setter. A
	 * handler can therefore swap the value but not the row, the column or the old value.
	 */
	public EventDelegate<EventArgsDataValue> Einputed();

	/** 
	 * rowChecking<rowChecked的检测会逐表进行，因为在数据插入更新时，只有第一个表（不一定是根表）是只与其他表有关联项时提前采集，就使用其他表，其他都是顺序下来的
	 */
	public EventDelegate<EventArgsDataRow> ErowChecking();
	/**
	 * Row check events carry EventArgsDataRow holding the row concerned.
	 */
	public EventDelegate<EventArgsDataRow> ErowChecked();
	
	public EventDelegate<EventArgsDataRow> ErowNewing();
	public EventDelegate<EventArgsDataRow> ErowNewed();
	public EventDelegate<EventArgsDataRow> ErowDeleting();
	/**
	 * New-row and delete-row events use the same EventArgsDataRow, one row per event.
	 */
	public EventDelegate<EventArgsDataRow> ErowDeleted();

	public EventDelegate<EventArgsDataCurrent> EcurrentChanging();
	/**
	 * Current-row events carry EventArgsDataCurrent, holding both the previous and the new current
	 * row.
	 */
	public EventDelegate<EventArgsDataCurrent> EcurrentChanged();
	
	/** 
	 * 检测触发，每次修改表内数据，至每表的数据都检测或判断后，可通过EupdateChked来处理
	 */
	public EventDelegate<EventArgs> EupdateChking();
	/**
	 * EupdateChking passes plain EventArgs, while EupdateChked passes EventArgsUnitChked with
	 * separate delete, update and insert row lists.
	 */
	public EventDelegate<EventArgsUnitChked> EupdateChked();
	/** 外部重写可参照单个datarow的处理，建议外部在处理前可以使用syncSubKey提前修改关联表id，毕竟按表初始update只会向上级或本级所使用的提前修改流程来统一处理
	 * update前，可以准备事务的前置或后置事件，注意，update都是多层在一个给定的事务内，生命周期应在事件内
	 */
	public EventDelegate<EventArgsUnitUpdate> Eupdating();
	/**
	 * Both update events carry EventArgsUnitUpdate: the rows, a deleting flag, the Conn and the
	 * session user id.
	 */
	public EventDelegate<EventArgsUnitUpdate> Eupdated();
	
	/** 
	 * 该数据要做base表行号补充
	 */
	public EventDelegate<EventArgsUnitAssembled> EautoAssembled();
	
	/** 
	 * Model执行更新需使用外部联接支持，请重新指定，否则会使用dbConn认定联接不一样需等待，可使用GivenConn指定新联接
	 */
	public EventDelegate<EventArgsNeedConn> EneedConning();
}
