/*
 * Serves data models and numbered SQL queries as JSON, and merges submitted model JSON back into a
 * model to save it, all through one MapFactory. The gate methods load models with map.aclGetModel
 * using a user and menu id. The other methods load models by name with map.getDataModel and run
 * initMod first. For a non-system account, reads and saves first query SCCU with each unit's table
 * and mark the returned columns as allowing null. After a save, compareSavedData records submitted
 * values that differ from the model's rows as feedback. The static instance methods all go through
 * one lazily created shared object, which closeInstance releases.
 */
package dorrenex;

import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.EventArgsUnitAssembled;
import garvavel.ModelSaveReturn;
import garvavel.ResultUnit;

import drabenor.DataModelClf;

import bradetec.Dbms;
import bradetec.EventArgs;
import bradetec.Funs;

import dorrenex.map.MapFactory;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 简化编程用的模型工厂类 */
public class AppFactoryClf {
	/**
	 * Every model, connection and query in this class comes from this factory; closeInstance and
	 * finalize both close it.
	 */
	MapFactory map = new MapFactory();
	
	/** 获取内部构造的 mapFactory */
	public MapFactory getMapFactory() {
		return map;
	}
	
	/** 账套账号为系统账号 isSysAcc(null) == isSysAcc("") == isSysAcc("SYS") == true; 其它账号返回false. */
	private static boolean isSysAcc(String accNo) {
		// A null account, an empty account and "SYS" all count as system. Such accounts use the
		// config connection, skip acc2DbName and skip the SCCU pass.
		if (accNo == null || accNo.isEmpty() || accNo.equals("SYS")) return true;
		return false;
	}
	
	/**
	 * 将模型查询转换为JSON字符串
	 * @param user			当前用户ID
	 * @param smenu			当前选中菜单项ID
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param model			模型名(vs view.tag.sql)
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @param parseArg 		true : 转换日期的动态字符串为常量, 一般用于导出
	 * @return				模型Json字符串
	 * @throws Exception 
	 */
	public String gateModel2Json(long user, long smenu, String accNo, String model, int opType, String whereStr, Map<String, Object> parmMap, boolean parseArg) throws Exception {
		// Fails before any model or connection is obtained, so nothing has to be released.
		if (model == null || model.isEmpty()) throw new IllegalArgumentException("model name can't be null or empty");
		DataModel mod = map.aclGetModel(user, smenu, accNo, model);
		// syscon decides both which connection is used and whether the finally block closes it: an
		// account connection is closed here, the config connection is not.
		boolean syscon = isSysAcc(accNo);
		boolean hasSCCU = true; // 标识可读取到 SCCU 表
		Conn con = syscon ? map.getMapConn().getConfigConnection() : map.getConn(map.acc2DbName(accNo, mod));
		PreparedStatement pst = null;
		try {
			for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) {
				DataUnit u = mod.getDataUnit(i);
				// This runs for every unit before the syscon skip, so parseArg also applies on
				// system accounts.
				u.getReader().getSql().setNoChar(!parseArg);
				if (syscon) continue;
				// The statement is prepared at most once, on the first unit that needs it, and is
				// reused for later units by rebinding its parameter.
				if (pst == null && hasSCCU) {
					try {
						pst = con.getConnection().prepareStatement("SELECT SCCU_20 FROM SCCU WHERE SCCU_15 = ?");
					} catch (Exception e) {
						e.printStackTrace();
						// If preparing fails, clearing hasSCCU stops any retry for later units;
						// the model still loads, but no columns are marked as allowing null.
						hasSCCU = false;
						pst = null;
					}
				}
				if (pst == null || !hasSCCU) continue;
				pst.setString(1, u.getDbTable());
				try {
					// Each name returned for this table is looked up with getDataCol on the unit,
					// and that column's metadata is set to allow null.
					List<String> autocols = DbUtil.fillFirstColumn(pst, true);
					for (String acol : autocols) u.getDataCol(acol).getDataMeta().setAllowNull(true);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed lookup also turns the pass off for the remaining units; the
					// prepared statement stays open until the finally block.
					hasSCCU = false;
				}
			}
			// opType 0 skips the fetch. Types 1 and 2 retrieve from the top unit on the same
			// connection, before it is closed.
			if (opType > 0) mod.retrieve((DataUnit) mod.topUnit(), whereStr, parmMap, false, con);
		} finally {
			if (pst != null) pst.close();
			if (!syscon) con.close();
		}
		// The two flags decode opType. 0 gives (true, false), structure only; 1 gives (false,
		// true), data only; 2 gives (true, true), both.
		return mod.toJson(opType != 1, opType != 0);
	}
	
	/**
	 * 将模型查询转换为JSON字符串
	 * @param user			当前用户ID
	 * @param smenu			当前选中菜单项ID
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param model			模型名(vs view.tag.sql)
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @return				模型Json字符串
	 * @throws Exception 
	 */
	public String gateModel2Json(long user, long smenu, String accNo, String model, int opType, String whereStr, Map<String, Object> parmMap) throws Exception {
		// Same as the full overload with parseArg false.
		return gateModel2Json(user, smenu, accNo, model, opType, whereStr, parmMap, false);
	}
	
	/**
	 * 将JSON字符串和模型保存模型到数据库
	 * @param user			当前用户ID
	 * @param smenu			当前选中菜单项ID
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param json			模型Json字符串
	 * @param userNm		当前用户姓名
	 * @return				保存返回信息
	 * @throws Exception 
	 */
	public String gateJsonSaveModel(long user, long smenu, String accNo, String json, String userNm) throws Exception {
		if (json == null || json.isEmpty()) throw new IllegalArgumentException("json can't be null or empty");
		JSONObject jo = DataModelClf.jsonCheckStatic(json);
		// When jsonCheckStatic yields no object, the caller gets null rather than an exception.
		if (jo == null) return null;
		// Field "n" carries the model name; it is trimmed before the lookup.
		String model = jo.getString("n").trim();
		DataModel mod = map.aclGetModel(user, smenu, accNo, model);
		// Cell mode is turned off on every unit before the merge and save below.
		for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) mod.getDataUnit(i).setCellMode(false);
		if (!isSysAcc(accNo)) map.acc2DbName(accNo, mod);
		if (!isSysAcc(accNo)) {
			// This acc2DbName call passes null and is only used to pick the connection for the
			// SCCU pass; that connection is closed right after the pass, before retrieve.
			Conn con = map.getConn(map.acc2DbName(accNo, null));
			PreparedStatement pst = null;
			boolean hasSCCU = true; // 标识可读取到 SCCU 表
			for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) {
				DataUnit u = mod.getDataUnit(i);
				if (pst == null && hasSCCU) {
					try {
						pst = con.getConnection().prepareStatement("SELECT SCCU_20 FROM SCCU WHERE SCCU_15 = ?");
					} catch (Exception e) {
						e.printStackTrace();
						hasSCCU = false;
						pst = null;
					}
				}
				if (pst == null || !hasSCCU) continue;
				pst.setString(1, u.getDbTable());
				try {
					List<String> autocols = DbUtil.fillFirstColumn(pst, true);
					for (String acol : autocols) u.getDataCol(acol).getDataMeta().setAllowNull(true);
				} catch (Exception e) {
					e.printStackTrace();
					hasSCCU = false;
				}
			}
			if (pst != null) pst.close();
			con.close();
		}
		// A retrieve that matches no rows, on a null connection, prepares the units empty so
		// joMerge can fill them from the JSON.
		mod.retrieve((DataUnit) mod.topUnit(), "1 = 0", null, false, null); // 条件 1 = 0, 只初始化不取数据
		mod.joMerge(jo);
	    // The save return gets one entry per unit. The user id, user name and save time are set
	    // before update receives it.
	    ModelSaveReturn rtns = new ModelSaveReturn(mod.getUnitCnt()); // 构造默认返回数据
	    rtns.userId = user;
		rtns.userNm = userNm;
	    // Truncates to whole seconds: 1234567 ms becomes 1234000.
	    rtns.saveTm = new java.util.Date().getTime() / 1000 * 1000;
	    rtns = mod.update(rtns);
	    // Feedback rows are added to rtns before it is serialized.
	    compareSavedData(jo, mod, rtns);
		return rtns.toJson();
	}
	
	/** 比较更新后的值是否与提交的值相同, 不相同则加到feedBackRows里 */
	@SuppressWarnings("unchecked")
	private void compareSavedData(JSONObject jo, DataModel mod, ModelSaveReturn rtns) {
		// Each element of "u" is a unit object whose "n" names a unit in the model.
		JSONArray us = jo.getJSONArray("u");
		int ucnt = us.length();
		JSONObject u = null;
		String name = null;
		DataUnit du = null;
		DataRow r = null;
		Map<Integer, Object> fbrow = null;
		// Each key names an array of per-column value objects; key + "t" holds the matching row
		// ids.
		String[] keys = new String[] {"o", "u", "i"};
		for (int i = 0; i < ucnt; i++) {
			u = us.getJSONObject(i);
			name = u.getString("n").trim();
			du = mod.getDataUnit(name);
			Map<Integer, Map<Integer, Object>> fb = rtns.getUnitSaveReturn(du).getFeedBackRows();
			for (String k : keys) {
				// For key "o" the values in "o" are compared, and for "u" and "i" the values in
				// "p".
				String po = k.equals("o") ? "o" : "p"; // k = o 判原值, 否则判新值
				JSONArray datas, tids;
				try {
					datas = u.getJSONArray(k);
				} catch (Exception e) {
					// A unit without this key's array, or without its id array, is skipped for
					// that key.
					continue;
				}
				try {
					tids = u.getJSONArray(k + "t");
				} catch (Exception e) {
					continue;
				}
				int ccnt = datas.length();
				// With no columns there is nothing to compare.
				if (ccnt <= 0) continue;
				int rcnt = tids.length();
				// Index j addresses both tids and each column's value array, so value j of column
				// c belongs to the row with id tids[j].
				for (int j = 0; j < rcnt; j++) {
					int tid = tids.getInt(j);
					r = findRowByTid(du, tid);
					// Ids that no longer match a row in the unit are skipped.
					if (r == null) continue;
					fbrow = fb.get(tid);
					for (int c = 0; c < ccnt; c++) {
						JSONArray vs = datas.getJSONObject(c).getJSONArray(po);
						Object jod = vs.isNull(j) ? null : vs.get(j);
						// Assumes JSON column c lines up with row position c.
						Object und = r.get(c);
						// Both sides are turned into strings with Funs.toString before they are
						// compared.
						if (!Funs.equals(Funs.toString(jod, false), Funs.toString(und, false))) {
							// The feedback map for a row is created only on its first mismatch. It
							// may already exist from update or from an earlier key.
							if (fbrow == null) {
								fbrow = new HashMap<Integer, Object>();
								fb.put(tid, fbrow);
							}
							// Stores the model's value, not the submitted one. Example: tids
							// [7,9], column 2 has "p" ["a","b"], and row 9 holds "c" at column 2,
							// so fb[9][2] becomes "c".
							fbrow.put(c, und);
						}
					}
				}
			}
		}
	}
	
	/** 根据唯一标识tid在数据单元中搜索行 */
	private DataRow findRowByTid(DataUnit du, int tid) {
		// Linear scan that returns the first row whose id matches, or null when none does.
		for (int i = 0, i_cnt = du.getRowCnt(); i < i_cnt; i++) {
			DataRow r = du.getDataRow(i);
			if (r.getId() == tid) return r;
		}
		return null;
	}

	/** 将JSON字符串按模型检查, 有错误报异常 */
	public void gateCheckJsonInput(String accNo, String json) throws Exception {
		if (json == null || json.isEmpty()) throw new IllegalArgumentException("json can't be null or empty");
		JSONObject jo = DataModelClf.jsonCheckStatic(json);
		if (jo == null) return;
		String name = jo.getString("n").trim();
		// Loads the model by name without the ACL check and initializes it before the check.
		DataModel mod = map.getDataModel(name);
		initMod(accNo, mod);
		mod.joTestOnline(jo);
	}
	
	/**
	 * 将Sql查询命令转换为JSON字符串
	 * @param user			当前用户ID
	 * @param smenu			当前选中菜单项ID
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param sqlNo			Sql命令编号
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @return				模型Json字符串
	 * @throws Exception 
	 */
	public String gateQuerySql(long user, long smenu, String accNo, String sqlNo, int opType, String whereStr, Map<String, Object> parmMap, boolean parseArg) throws Exception {
		// The account is passed through as given; the opType flags decode as in gateModel2Json.
		ResultUnit ru = map.aclQuerySql(user, smenu, accNo, sqlNo, whereStr, parmMap, parseArg);
		return ru.toJson(opType != 1, opType != 0);
	}
	
	/**
	 * 将Sql查询命令转换为JSON字符串
	 * @param user			当前用户ID
	 * @param smenu			当前选中菜单项ID
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param sqlNo			Sql命令编号
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @return				模型Json字符串
	 * @throws Exception 
	 */
	public String gateQuerySql(long user, long smenu, String accNo, String sqlNo, int opType, String whereStr, Map<String, Object> parmMap) throws Exception {
		return gateQuerySql(user, smenu, accNo, sqlNo, opType, whereStr, parmMap, false);
	}
	
	/** 初始化及加载模型物件 */
	public void initMod(String accNo, DataModel mod) throws Exception {
		// Account mapping runs first. Then each unit gets an assembled event with 0, and only
		// after every unit does the model get its own event.
		if (!isSysAcc(accNo)) map.acc2DbName(accNo, mod);
		for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) 
			mod.getDataUnit(i).EautoAssembled().handleEvent(new EventArgsUnitAssembled(mod.getDataUnit(i), 0));
		mod.EautoAssembled().handleEvent(new EventArgs(mod));
	}
	
	/**
	 * 将模型查询转换为JSON字符串
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param name			模型名(vs view.tag.sql)
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @return				模型Json字符串
	 * @throws Exception 
	 */
	public String dataModel2Json(String accNo, String name, int opType, String whereStr, Map<String, Object> parmMap) throws Exception {
		return dataModel2Json(accNo, name, opType, whereStr, parmMap, false);
	}
	
	/**
	 * 将模型查询转换为JSON字符串
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param name			模型名(vs view.tag.sql)
	 * @param opType		0.只要结构, 2.数据+结构, 1.只要数据
	 * @param whereStr		查询条件字串
	 * @param parmMap		查询参数字典, DataTable#retrieve函数的说明
	 * @param parseArg 		true : 转换日期的动态字符串为常量, 一般用于导出
	 * @return 				模型Json字符串
	 * @throws Exception 
	 */
	public String dataModel2Json(String accNo, String name, int opType, String whereStr, Map<String, Object> parmMap, boolean parseArg) throws Exception {
		// Prints start and end times in milliseconds; a null account is printed as empty.
		System.out.println("query accNo[" + (accNo == null ? "" : accNo) + "] model[" + name + "] opType[" + opType + "] begin at " + new java.util.Date().getTime());
		if (name == null || name.isEmpty()) throw new IllegalArgumentException("model name can't be null or empty");
		// Unlike gateModel2Json, there is no ACL lookup, initMod runs, and the connection name
		// comes from acc2DbName with a null model.
		DataModel mod = map.getDataModel(name);
		initMod(accNo, mod);
		boolean syscon = isSysAcc(accNo);
		boolean hasSCCU = true; // 标识可读取到 SCCU 表
		Conn con = syscon ? map.getMapConn().getConfigConnection() : map.getConn(map.acc2DbName(accNo, null));
		PreparedStatement pst = null;
		try {
			for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) {
				DataUnit u = mod.getDataUnit(i);
				u.getReader().getSql().setNoChar(!parseArg);
				if (syscon) continue;
				if (pst == null && hasSCCU) {
					try {
						pst = con.getConnection().prepareStatement("SELECT SCCU_20 FROM SCCU WHERE SCCU_15 = ?");
					} catch (Exception e) {
						e.printStackTrace();
						hasSCCU = false;
						pst = null;
					}
				}
				if (pst == null || !hasSCCU) continue;
				pst.setString(1, u.getDbTable());
				try {
					List<String> autocols = DbUtil.fillFirstColumn(pst, true);
					for (String acol : autocols) u.getDataCol(acol).getDataMeta().setAllowNull(true);
				} catch (Exception e) {
					e.printStackTrace();
					hasSCCU = false;
				}
			}
			// The same opType rule applies: 0 skips retrieval.
			if (opType > 0) mod.retrieve((DataUnit) mod.topUnit(), whereStr, parmMap, false, con);
		} finally {
			if (pst != null) pst.close();
			if (!syscon) con.close();
		}
		String json = mod.toJson(opType != 1, opType != 0);
		System.out.println("query accNo[" + (accNo == null ? "" : accNo) + "] model[" + name + "] opType[" + opType + "] end at " + new java.util.Date().getTime());
		return json;
	}
	
	/** 将JSON字符串按模型检查, 有错误报异常 */
	public void jsonCheckOnline(String accNo, String json) throws Exception {
		if (json == null || json.isEmpty()) throw new IllegalArgumentException("json can't be null or empty");
		JSONObject jo = DataModelClf.jsonCheckStatic(json);
		if (jo == null) return;
		String name = jo.getString("n").trim();
		DataModel mod = map.getDataModel(name);
		initMod(accNo, mod);
		mod.joTestOnline(jo);
	}
	
	/**
	 * 将JSON字符串加载到模型中
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param json			模型Json字符串
	 * @return				合并后的模型
	 * @throws Exception 
	 */
	public DataModel jsonMergeDataModel(String accNo, String json) throws Exception {
		if (json == null || json.isEmpty()) throw new IllegalArgumentException("json can't be null or empty");
		JSONObject jo = DataModelClf.jsonCheckStatic(json);
		// Returns null when jsonCheckStatic yields nothing.
		if (jo == null) return null;
		String name = jo.getString("n").trim();
		DataModel mod = map.getDataModel(name);
		initMod(accNo, mod);
		// Merges straight into the initialized model, without the empty retrieve that the save
		// paths do.
		mod.joMerge(jo);
		return mod;
	}
	
	/**
	 * 将JSON字符串加载到模型中并保存到数据库
	 * @param accNo			当前账套号, 一般与模型的数据库配置一致
	 * @param json			模型Json字符串
	 * @param userId		当前用户ID
	 * @param userNm		当前用户名字
	 * @return				保存返回信息
	 * @throws Exception 
	 */
	public String jsonSaveDataModel(String accNo, String json, long userId, String userNm) throws Exception {
		if (json == null || json.isEmpty()) throw new IllegalArgumentException("json can't be null or empty");
		JSONObject jo = DataModelClf.jsonCheckStatic(json);
		if (jo == null) return null;
		String name = jo.getString("n").trim();
		DataModel mod = map.getDataModel(name);
		// Cell mode is turned off before initMod, so unit assembly runs with it already off.
		for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) mod.getDataUnit(i).setCellMode(false);
		initMod(accNo, mod);
		if (!isSysAcc(accNo)) {
			Conn con = map.getConn(map.acc2DbName(accNo, null));
			PreparedStatement pst = null;
			boolean hasSCCU = true; // 标识可读取到 SCCU 表
			for (int i = 0, i_cnt = mod.getUnitCnt(); i < i_cnt; i++) {
				DataUnit u = mod.getDataUnit(i);
				if (pst == null && hasSCCU) {
					try {
						pst = con.getConnection().prepareStatement("SELECT SCCU_20 FROM SCCU WHERE SCCU_15 = ?");
					} catch (Exception e) {
						e.printStackTrace();
						hasSCCU = false;
						pst = null;
					}
				}
				if (pst == null || !hasSCCU) continue;
				pst.setString(1, u.getDbTable());
				try {
					List<String> autocols = DbUtil.fillFirstColumn(pst, true);
					for (String acol : autocols) u.getDataCol(acol).getDataMeta().setAllowNull(true);
				} catch (Exception e) {
					e.printStackTrace();
					hasSCCU = false;
				}
			}
			if (pst != null) pst.close();
			con.close();
		}
		// Prepares empty units, as in gateJsonSaveModel, so the merge and update work on the
		// submitted rows only.
		mod.retrieve((DataUnit) mod.topUnit(), "1 = 0", null, false, null); // 条件 1 = 0, 只初始化不取数据
		mod.joMerge(jo);
	    ModelSaveReturn rtns = new ModelSaveReturn(mod.getUnitCnt()); // 构造默认返回数据
	    rtns.userId = userId;
		rtns.userNm = userNm;
	    rtns.saveTm = new java.util.Date().getTime() / 1000 * 1000;
	    rtns = mod.update(rtns);
	    compareSavedData(jo, mod, rtns);
		return rtns.toJson();
	}
	
	/**
	 * Shared object used by every static method. It is created on first use and cleared by
	 * closeInstance.
	 */
	private static AppFactoryClf instance = null;
	/** 获取预设的实例 */
	public static synchronized AppFactoryClf getInstance() {
		// The synchronized check creates at most one shared object while instance stays non-null.
		if (instance == null) instance = new AppFactoryClf();
		return instance;
	}
	
	/** MAP数据库DBMS */
	static public Dbms getInstanceDbms(String dbName) throws Exception {
		// Asks the shared factory for the Dbms of the named database.
		return getInstance().map.getDmbs(dbName);
	}
	
	/** MapFactory */
	static public MapFactory getInstanceMap() {
		return getInstance().map;
	}
	
	/** 相关连接 */
	static public Conn getInstanceCfgConn() throws Exception {
		// Config connection from the factory's map connection.
		return getInstance().map.getMapConn().getConfigConnection();
	}
	static public Conn getInstanceSqlConn() throws Exception {
		// SQL connection from the same map connection.
		return getInstance().map.getMapConn().getSqlConnection();
	}
	static public Conn getInstanceConnection(String dbName) throws Exception {
		return getInstance().map.getConn(dbName);
	}
	
	/** 服务类调用 */
	static public <T> T getInstanceObject(java.lang.Class<T> supclass, String condition) throws Exception {
		// The condition is passed on to the factory's getObject.
		return getInstance().map.getObject(supclass, condition);
	}
	static public <T> T getInstanceObject(java.lang.Class<T> supclass) throws Exception {
		return getInstance().map.getObject(supclass);
	}
	
	/** 元数据获取 */
	static public DataUnit getInstanceDataUnit(String unitName) throws Exception {
		return getInstance().map.getDataUnit(unitName);
	}
	/**
	 * No-argument model lookup on the shared factory.
	 */
	static public DataModel getInstanceDataModel() throws Exception {
		return getInstance().map.getDataModel();
	};
	static public DataModel getInstanceDataModel(String modelName) throws Exception {
		return getInstance().map.getDataModel(modelName);
	}
	
	/** 模型查询 */
	static public String instanceDataModel2Json(String accNo, String name, int opType, String whereStr, Map<String, Object> parmMap) throws Exception {
		return instanceDataModel2Json(accNo, name, opType, whereStr, parmMap, false);
	}
	static public String instanceDataModel2Json(String accNo, String name, int opType, String whereStr, Map<String, Object> parmMap, boolean parseArg) throws Exception {
		return getInstance().dataModel2Json(accNo, name, opType, whereStr, parmMap, parseArg);
	}

	/** JSON数据合并入模型 */
	static public DataModel instanceJson2DataModel(String accNo, String json) throws Exception {
		return getInstance().jsonMergeDataModel(accNo, json);
	}
	
	/** JSON数据模型存储 */
	static public String instanceJsonSaveDataModel(String accNo, String json, long userId, String userNm) throws Exception {
		return getInstance().jsonSaveDataModel(accNo, json, userId, userNm);
	}
	
	/** sql查询 */
	static public String instanceQueryJson(String accNo, String sqlNo, int opType, String whereStr, Map<String, Object> parmMap) throws Exception {
		return instanceQueryJson(accNo, sqlNo, opType, whereStr, parmMap, false);
	}
	static public String instanceQueryJson(String accNo, String sqlNo, int opType, String whereStr, Map<String, Object> parmMap, boolean parseArg) throws Exception {
		// Any system account is sent as "", so null, empty and "SYS" all reach querySql the same
		// way; no user or menu check applies here.
		ResultUnit ru = AppFactoryClf.getInstanceMap().querySql(isSysAcc(accNo) ? "" : accNo, sqlNo, whereStr, parmMap, parseArg);
		return ru.toJson(opType != 1, opType != 0);
	}
	
	/** 关闭实例, 释放所有连接 */
	static public void closeInstance() {
		// Does nothing when no shared object exists.
		if (instance == null) return;
		instance.map.close();
		// Clearing the field makes the next getInstance build a fresh factory.
		instance = null;
	}
	
	// 回收时释放连接
	@Override
	public void finalize() throws Throwable {
		// Closes the factory when this object is collected, then continues with the inherited
		// finalize.
		map.close();
		super.finalize();
	}
}
