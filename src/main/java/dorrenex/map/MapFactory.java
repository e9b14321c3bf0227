/*
 * Builds runtime objects from configuration tables that it reads over the connection held by
 * MapConn. These objects are implementation-swappable instances, DataUnit and DataModel
 * definitions, pooled or direct database connections, access-control results and generated code
 * values. Units and models are cached in seed pools that are created on first request when SM040
 * has settings for them. The pool event handlers, as inner classes, call back into createDataUnit,
 * createDataModel and createConn to build or clone objects. Connection pools are kept in connPools
 * and found by server and database number. The acl methods read the permission tables over a
 * connection resolved by getAclConn and stamp the grants onto a model's units, columns and limits.
 * close releases every pool and then the configuration connection.
 */
package dorrenex.map;

import garvavel.AutoType;
import garvavel.DataCol;
import garvavel.DataMeta;
import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.DataUnitType;
import garvavel.EventArgsResultUnit;
import garvavel.EventArgsUnitAssembled;
import garvavel.RelationType;
import garvavel.ResultRow;
import garvavel.ResultUnit;
import garvavel.UnitRelation;

import bradetec.Conv;
import bradetec.Dbms;
import bradetec.EventArgs;
import bradetec.EventDelegate;
import bradetec.EventResponse;
import bradetec.EventResponseThrows;
import bradetec.Funs;

import dorrenex.Conn;
import dorrenex.ConnClf;
import dorrenex.ConnPoolClf;
import dorrenex.DbUtil;
import dorrenex.PoolObjectCheckEventArgs;
import dorrenex.PoolObjectNeedEventArgs;
import dorrenex.SeedPoolClf;
import dorrenex.SqlClf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFactory{
	/**
	 * Created on first use by getMapConn. Every configuration lookup in this class goes through
	 * it, so a replacement set with setMapConn takes effect for all later calls.
	 */
	private MapConn cfgCon=null;
	/**
	 * Lazily creates a default MapConn, so callers never receive null unless null was passed to
	 * setMapConn.
	 */
	public MapConn getMapConn() {
		if(cfgCon==null){
			cfgCon=new MapConn();
		}
		return cfgCon;
	}
	/**
	 * Replaces the source of configuration connections without closing the previous one.
	 */
	public void setMapConn(MapConn mapcon) {
		cfgCon=mapcon;
	}
	
	/**
	 * Stays null until the first getDataUnit call. If SM040 has no pool row, it stays null and
	 * every call queries SM040 again and then builds a fresh unit.
	 */
	private SeedPoolClf<DataUnit> unitPool=null;
	private SeedPoolClf<DataModel> modelPool=null;
	/**
	 * Holds every opened connection pool. A database without its own SM080 row shares its server's
	 * pool, which is stored once with item number " ".
	 */
	private ArrayList<ConnPoolClf> connPools=new ArrayList<ConnPoolClf>();
	//和以下getObject相关字段：SM035
	public <T> T getObject(Class<T> supclass,String condition) throws Exception{
		Conn con=getMapConn().getConfigConnection();
		return createPolyObject(con,supclass,condition);
	}
	public <T> T getObject(Class<T> supclass) throws Exception{
		return getObject(supclass,null);
	}
	//和DataUnit创建及事件、带池相关相字段：SM015,SM020,SM025,SM030,SM040
	public DataUnit getDataUnit(String unitName) throws Exception{
		Conn con=getMapConn().getConfigConnection();
		
		// The handlers are registered before open(), so the pool has its build and clone hooks
		// from the start.
		if(unitPool==null) {
			unitPool=createSeedPool(con,DataUnit.class,null);
			if(unitPool!=null) {
				unitPool.getEobjectNeeding().addEventResponse(new PoolUnitNeedResponse());
				unitPool.getEobjectCloning().addEventResponse(new PoolUnitCloneResponse());
				unitPool.open();
			}
		}
		// Without pool settings, each call builds a new unit straight from SM015/SM020/SM025.
		if(unitPool==null)
			return createDataUnit(con,unitName);
		else
			return unitPool.borrow(unitName);
	}
	//和DataModel创建及事件、带池相关相字段：SM050,SM055,SM060,SM040,SM045
	public DataModel getDataModel(String modelName) throws Exception{
		Conn con=getMapConn().getConfigConnection();
		
		if(modelPool==null) {
			modelPool=createSeedPool(con,DataModel.class,null);
			if(modelPool!=null) {
				modelPool.getEobjectNeeding().addEventResponse(new PoolModelNeedResponse());
				modelPool.getEobjectCloning().addEventResponse(new PoolModelCloneResponse());
				modelPool.open();
			}
		}
		if(modelPool==null)
			return createDataModel(con,modelName);
		else
			return modelPool.borrow(modelName);
	}
	//刷新池中的DataUnit及引用该DataUnit的DataModel
	public void rfreshPool(String unitName) throws Exception{
		if(unitName==null||unitName.isEmpty()) throw new IllegalArgumentException("unitName can not be null or empty");
		
		if(unitPool!=null)
			unitPool.refresh(unitName);
		if(modelPool!=null) {
			Conn con=getMapConn().getConfigConnection();
			// SM055_03 holds the unit name and SM055_02 links back to SM050_01. The query returns
			// the model names (SM050_02) that the pool is keyed by.
			String sql="SELECT SM050_02 FROM SM050,SM055 WHERE SM050_01 = SM055_02 AND SM055_03 = ?";
			List<Object> parms=new ArrayList<Object>(1);
			parms.add(unitName);
			List<String> mods=DbUtil.fillFirstColumn(con.getConnection(), sql,parms,true);
			for(String md:mods)
				modelPool.refresh(md);
		}
	}
	//创建当前系统空模型
	public DataModel getDataModel() throws Exception{
		Conn con=getMapConn().getConfigConnection();
		
		return createDataModel(con);
	}
	//和DbConnection相关字段：SM065,SM070,(SM080)
	public Dbms getDmbs(String dbName) throws Exception{
		if(dbName==null||dbName.trim().isEmpty())
			return getMapConn().getConfigConnection().getDbms();
		
		dbName=dbName.trim().toUpperCase();
		Conn con = getMapConn().getConfigConnection();
		String sql="SELECT SM065_02 FROM SM065,SM070 WHERE SM065_01 = SM070_02 AND SM070_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(dbName);
		Object rtn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
		if(rtn==null)
			throw new RuntimeException("dbName ["+dbName+"] does not exist");
		else
			return Dbms.valueOf(rtn.toString());
	}
	//和DbConnection相关字段：SM065,SM070,(SM080)
	public Conn getConn(String dbName) throws Exception{
		if(dbName==null)throw new IllegalArgumentException("dbName can not be null");
		dbName=dbName.trim().toUpperCase();
		if(dbName.isEmpty())throw new IllegalArgumentException("dbName can not be empty");
		
		Conn con=getMapConn().getConfigConnection();
		String sql="SELECT SM070_02 FROM SM070 WHERE SM070_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(dbName);
		Object rtn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
		if(rtn==null)
			throw new RuntimeException("dbName ["+dbName+"] does not exist");
		
		// empty is the single-space key that marks default rows in SM080, SM040 and SM035.
		String empty=chkCon(con);
		String svno=rtn.toString().trim().toUpperCase();
		// A database with its own pool is found here directly, by its own name as item number.
		ConnPoolClf pool=findConnPool(svno,dbName);
		if(pool==null){
			//有自己SM080行的库用自己的连接池，其它库共用服务器的连接池
			pool=createConnPool(con,svno,dbName);
			if(pool==null)
				pool=createConnPool(con,svno,empty);
			// A shared pool may already be open under item " ". Reusing it keeps one pool per
			// server. For example, with only an S/" " row for server S, getConn("A") opens and
			// stores pool (S," "). getConn("B") then misses on (S,"B"), builds a new (S," ")
			// object, finds the stored one here and discards the new one.
			ConnPoolClf opened=pool==null?null:findConnPool(svno,pool.getItemNo());
			if(opened!=null)
				pool=opened;
			else if(pool!=null){
				pool.open();
				connPools.add(pool);
			}
		}
		// createConn returns null when the SM070 row has no matching SM065 row, so callers can
		// receive null here.
		if(pool==null){
			return createConn(con,dbName);
		}else
			return pool.borrow(dbName);
	}
	//取得用户在系统功能上的业务账号，key为系统功能编号（找不到时为-1）；请求中已带MENUID和ACCNO时只检查权限并返回null
	public Map<Long,List<String[]>> aclFilter(long user,String uri,Map<String,String[]> parms) throws Exception{
		Map<Long,List<String[]>> accNos=null;
		System.out.println(parms);
		if(parms.containsKey("MENUID")&&parms.containsKey("ACCNO"))
			aclChkAction(user,Long.valueOf(parms.get("MENUID")[0]),parms.get("ACCNO")[0],uri);
		else{
			long menu=aclGetMenuId(uri,parms);
			accNos=new HashMap<Long,List<String[]>>(1);
			List<String[]> accs=aclGetAccNos(user,menu);
			accNos.put(menu,accs);
		}
		return accNos;
	}
	/**
	 * Resolves the permission database through an SM010 row keyed ACLCONN. If there is no row, the
	 * literal ACLCONN is used as the database name. Callers close the returned Conn in a finally
	 * block after each query.
	 */
	private Conn getAclConn() throws Exception{
		//从map库获取连接信息
		String conName="ACLCONN";
		String sql="SELECT SM010_02 FROM SM010 WHERE SM010_01 = ? ORDER BY SM010_04";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add("ACLCONN");
		Conn concfg=getMapConn().getConfigConnection();
		Object rtn=DbUtil.exeScalar(concfg.getConnection(),sql,parms,true);
		if(rtn!=null)
			conName=rtn.toString();
		return getConn(conName);
	}
	//从系统功能URI及URL参数列表中获取系统功能主键ID
	public long aclGetMenuId(String uri,Map<String,String[]> parms) throws Exception{
		if(uri==null||uri.isEmpty())throw new IllegalArgumentException("URI can't be null or empty");
		if(parms==null)throw new IllegalArgumentException("request parameter map can't be null");
		
		String sql="SELECT SMENU_ID, SMENU_ARG FROM SMENU,SFUN WHERE SMENU_SFUN = SFUN_ID AND SFUN_URI = ?";
		List<Object> ps=new ArrayList<Object>(1);
		ps.add(uri);
		Conn con=getAclConn();
		List<Map<String,Object>> rtn=null;
		try{
			rtn=DbUtil.fillListMap(con.getConnection(), sql, ps, true);
		}catch(Exception e){
			throw e;
		}finally{
			// Closing in finally releases the connection even when the query throws. The rethrow
			// in catch keeps the original exception.
			if(con!=null)
				con.close();
		}
		for(Map<String,Object> map:rtn){
			Object cfgParm=map.get("SMENU_ARG");
			if(parmIsConfiged(parms,cfgParm))
				return Long.valueOf(map.get("SMENU_ID").toString());
		}
		return -1;
	}
	/**
	 * A null SMENU_ARG matches any request. Otherwise it is read as key=value pairs joined by '&',
	 * and each key must be present with a first value equal to the configured one. For example,
	 * "type=A&mode=2" matches {type:[A], mode:[2,3]} but not {type:[A]}.
	 */
	private boolean parmIsConfiged(Map<String,String[]> parms,Object cfgParm){
		if(cfgParm==null)
			return true;
		String[] cps=cfgParm.toString().split("&"),kvp=null;
		for(String cp:cps){
			kvp=cp.split("=");
			if(!parms.containsKey(kvp[0]))
				return false;
			if(!parms.get(kvp[0])[0].equals(kvp[1]))
				return false;
		}
		return true;
	}
	//取当前用户在某一系统功能上的可操作业务账号列表，用户编号为0，表示取业务账号全集
	public List<String[]> aclGetAccNos(long user,long smenu) throws Exception{
		List<Object> parms=new ArrayList<Object>(3);
		String sql;
		if(user==0){//取业务账号全集
			sql="SELECT FA_DB75,FA_SNM,FA_NO FROM SUNIT,FA,SMENU WHERE SUNIT_FA = FA_ID AND SUNIT_SMENU = SMENU_ID AND SUNIT_SMENU = ?";
			parms.add(smenu);
		}else{
			sql="SELECT FA_DB75,FA_SNM,FA_NO FROM SUNIT,FA,SMENU WHERE SUNIT_FA = FA_ID AND SUNIT_SMENU = SMENU_ID AND SMENU_STAT = '1' AND "
					+"( "
					+"EXISTS(SELECT 1 FROM COSAC,COS,USRCOS WHERE COSAC_SUNIT = SUNIT_ID AND COSAC_COS = COS_ID AND COS_STAT = '1' AND USRCOS_COS = COSAC_COS AND USRCOS_USRS = ?) "
					+"OR "
					+"EXISTS( "
					+"SELECT 1 FROM USRCOS,COS A,COS B,COSAC WHERE COSAC_SUNIT = SUNIT_ID AND USRCOS_COS = A.COS_ID AND A.COS_TYP = 'C' AND A.COS_STAT = '1' "
					+"AND B.COS_STAT = '1' AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND B.COS_ID = COSAC_COS AND USRCOS_USRS = ? "
					+")"
					+") AND SUNIT_SMENU = ?";
			parms.add(user);
			parms.add(user);
			parms.add(smenu);
		}
		Conn con=getAclConn();
		List<Map<String,Object>> rtn=null;
		try{
			rtn=DbUtil.fillListMap(con.getConnection(), sql, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			if(con!=null)
				con.close();
		}
		// An empty result is treated as denial, so aclFilter propagates IllegalAccessException
		// rather than returning an empty list.
		if(rtn.size()<=0)
			throw new IllegalAccessException("access denied! menuId["+smenu+"]");
		List<String[]> rtn2=new ArrayList<String[]>(rtn.size());
		for(Map<String, Object> map :rtn){
			rtn2.add(new String[]{Funs.toString(map.get("FA_DB75"),true),Funs.toString(map.get("FA_SNM"),true)+"("+Funs.toString(map.get("FA_NO"),true)+")"});
		}
		return rtn2;
	}
	//取当前用户在某一系统功能下某一业务账号上的可操作模型，用户编号为0，表示不做权限限制
	public DataModel aclGetModel(long user,long smenu,String accNo,String model) throws Exception{
		if(accNo==null||accNo.isEmpty())throw new IllegalArgumentException("account name can't be null or empty");
		if(model==null||model.isEmpty())throw new IllegalArgumentException("model name can't be null or empty");
		
		List<Object> parms=new ArrayList<Object>(5);
		Conn con=null;
		String mtype=null;
		List<Map<String,Object>> unitRows=null,colRows=null,limitRows=null;
		// The same five parameters (user, user, menu, account, model number) serve sql0 to sql3,
		// because each statement has its placeholders in that order.
		if(user!=0){
			String sql0="SELECT SFUNR_TYPE FROM SFUNR "
					+"WHERE EXISTS (SELECT 1 FROM SMENU,SUNIT,FA,COSAC,(SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? )USRCOS "
					+"WHERE SMENU_SFUN = SFUNR_SFUN AND SUNIT_SMENU = SMENU_ID AND FA_ID = SUNIT_FA AND COSAC_SUNIT = SUNIT_ID AND USRCOS_COS = COSAC_COS "
					+"AND SMENU_ID = ? AND FA_DB75 = ?) AND SFUNR_TYPE IN ('DM','QM') AND SFUNR_NO = ?";
			// Each role's flag from COSAC is multiplied by the unit-level override, or by 1 when
			// there is none. MAX across roles means one granting role is enough. For example, role
			// R1 has COSAC_A=1 and COSACU_A=0, giving 0, while role R2 has COSAC_A=1 and no
			// override, giving 1, so DA is 1. The row with a null unit holds the page-level grant
			// and is sorted first.
			String sql1="SELECT SFUNU_UNIT,MAX(COSAC_A * CASE WHEN COSACU_A IS NULL THEN 1 ELSE COSACU_A END) DA,MAX(COSAC_M * CASE WHEN COSACU_M IS NULL THEN 1 ELSE COSACU_M END) DM,MAX(COSAC_D * CASE WHEN COSACU_D IS NULL THEN 1 ELSE COSACU_D END) DD FROM COSAC LEFT OUTER JOIN COSACU ON COSAC_ID = COSACU_COSAC LEFT OUTER JOIN SFUNU ON COSACU_SFUNU = SFUNU_ID "
					+"WHERE EXISTS (SELECT 1 FROM SFUNR,SMENU,SUNIT,FA,(SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? )USRCOS "
					+"WHERE SFUNR_SFUN = SMENU_SFUN AND SMENU_ID = SUNIT_SMENU AND SUNIT_FA = FA_ID AND SUNIT_ID = COSAC_SUNIT AND COSAC_COS = USRCOS_COS "
					+"AND SUNIT_SMENU = ? AND FA_DB75 = ? AND SFUNR_TYPE IN ('DM','QM') AND SFUNR_NO = ? "
					+") GROUP BY SFUNU_UNIT ORDER BY CASE WHEN SFUNU_UNIT IS NULL THEN 0 ELSE 1 END";
			// Gives the highest column operation granted by any of the user's roles, for each unit
			// and column.
			String sql2="SELECT SFUNC_UNIT,SFUNC_COL,MAX(COSACC_OP) OP FROM COSAC,COSACC,SFUNC "
					+"WHERE COSAC_ID = COSACC_COSAC AND COSACC_SFUNC = SFUNC_ID AND EXISTS (SELECT 1 FROM SFUNR,SMENU,SUNIT,FA,(SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? )USRCOS "
					+"WHERE SFUNR_SFUN = SMENU_SFUN AND SMENU_ID = SUNIT_SMENU AND SUNIT_FA = FA_ID AND SUNIT_ID = COSAC_SUNIT AND COSAC_COS = USRCOS_COS "
					+"AND SUNIT_SMENU = ? AND FA_DB75 = ? AND SFUNR_TYPE IN ('DM','QM') AND SFUNR_NO = ? "
					+") GROUP BY SFUNC_UNIT,SFUNC_COL";
			// Gives the highest operation granted for each selection limit.
			String sql3="SELECT SFUNE_SEL,MAX(COSACE_OP) OP FROM COSAC,COSACE,SFUNE "
					+"WHERE COSAC_ID = COSACE_COSAC AND COSACE_SFUNE = SFUNE_ID AND EXISTS (SELECT 1 FROM SFUNR,SMENU,SUNIT,FA,(SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? )USRCOS "
					+"WHERE SFUNR_SFUN = SMENU_SFUN AND SMENU_ID = SUNIT_SMENU AND SUNIT_FA = FA_ID AND SUNIT_ID = COSAC_SUNIT AND COSAC_COS = USRCOS_COS "
					+"AND SUNIT_SMENU = ? AND FA_DB75 = ? AND SFUNR_TYPE IN ('DM','QM') AND SFUNR_NO = ? "
					+") GROUP BY SFUNE_SEL";
			parms.add(user);
			parms.add(user);
			parms.add(smenu);
			parms.add(accNo);
			parms.add(model);
			try{
				con=getAclConn();
				mtype=DbUtil.exeScalar(con.getConnection(),sql0,parms,true);
				if(mtype==null)//不存在该菜单、业务账号、数据模型的权限
					throw new IllegalAccessException("access denied! model["+model+"] on accNo["+accNo+"]");
				// Only a DM grant loads unit, column and limit rows. For QM they stay null, and
				// that null is what marks a query model below.
				if(mtype.equals("DM")){//类型为QM时不需要取权限数据
					unitRows=DbUtil.fillListMap(con.getConnection(), sql1, parms, true);
					colRows=DbUtil.fillListMap(con.getConnection(), sql2, parms, true);
					limitRows=DbUtil.fillListMap(con.getConnection(), sql3, parms, true);
				}
			}catch(Exception e){
				throw e;
			}finally{
				if(con!=null)
					con.close();
			}
		}
		// Assembly events fire before permissions are applied, so for a non-zero user the A/M/D
		// flags set by handlers are overwritten below.
		DataModel mod=getDataModel(model);
		mod.setUserId(user);
		// The SYS account keeps the connection and owner settings stored in the model definition.
		if(!accNo.equals("SYS")){//不是系统权限，用acc数据库覆盖定义库中的数据库参数
			acc2DbName(accNo,mod);
		}
		for(int i=0;i<mod.getUnitCnt();i++)
			mod.getDataUnit(i).EautoAssembled().handleEvent(new EventArgsUnitAssembled(mod.getDataUnit(i),user));
		mod.EautoAssembled().handleEvent(new EventArgs(mod));
		if(user!=0){
			// A query model makes every unit read-only for a non-zero user.
			if(unitRows==null){//查询模型(QM)，所有单元禁止增删改
				for(int i=0;i<mod.getUnitCnt();i++){
					DataUnit u=mod.getDataUnit(i);
					u.setAuthA(false);
					u.setAuthD(false);
					u.setAuthM(false);
				}
			}else {
				// GROUP BY gives at most one null-unit row, and the ORDER BY puts it first, so
				// only the first row needs checking for a page-level grant.
				Map<String, Object> firstRow=unitRows.get(0);
				//指令：页面指令，单元指令（SFUNU）
				String ma,mm,md;
				if(firstRow.get("SFUNU_UNIT")==null) {//取得是页面级别的权限
					ma=firstRow.get("DA").toString();
					mm=firstRow.get("DM").toString();
					md=firstRow.get("DD").toString();
				}else {
					// Without a page-level row, units start with no rights and only unit-level
					// rows can grant them.
					ma="0";
					mm="0";
					md="0";
				}
				{//所有单元先取页面级别权限，再由单元级别的权限设置覆盖
					for(int i=0;i<mod.getUnitCnt();i++) {
						try {//取单元失败时忽略异常
							DataUnit u=mod.getDataUnit(i);
							u.setAuthA(ma.equals("1"));
							u.setAuthM(mm.equals("1"));
							u.setAuthD(md.equals("1"));
						}catch(Exception e) {}
					}
					for(Map<String, Object> map:unitRows){
						Object unitObj=map.get("SFUNU_UNIT");
						if(unitObj==null)//页面级别的权限，该仅判断dataunit
							continue;
						else{
							String da=map.get("DA").toString();
							String dm=map.get("DM").toString();
							String dd=map.get("DD").toString();
							try {//模型中不存在该单元时忽略异常
								DataUnit u=mod.getDataUnit(unitObj.toString());
								// A unit-level grant is OR-ed with the page grant, so it can only
								// add rights. With page DA "0" and unit DA "1", adding is allowed.
								// With page "1" and unit "0", it is still allowed.
								u.setAuthA(da.equals("1")||ma.equals("1"));
								u.setAuthM(dm.equals("1")||mm.equals("1"));
								u.setAuthD(dd.equals("1")||md.equals("1"));
							}catch(Exception e) {}
						}
					}
				}
				//列操作指令：增加，修改，删除
				for(Map<String, Object> map:colRows){
					Object unitObj=map.get("SFUNC_UNIT");
					Object colObj=map.get("SFUNC_COL");
					try {//模型中不存在该单元或列时忽略异常
						// Units or columns named in the grants but absent from this model are
						// skipped silently, and the others still get their operation byte.
						DataUnit u=mod.getDataUnit(unitObj.toString());
						u.getDataCol(colObj.toString()).getDataMeta().setAcType(Byte.valueOf(map.get("OP").toString()));
					}catch(Exception e) {}
				}
				//选择限制
				Map<String,Byte> lmt=new HashMap<String,Byte>(limitRows.size());
				for(Map<String, Object> map:limitRows){
					lmt.put(map.get("SFUNE_SEL").toString(),Byte.valueOf(map.get("OP").toString()));
				}
				mod.setLimits(lmt);
			}
		}
		return mod;
	}
	//执行aclQuerySql，返回查询结果；只返回值功能
	public ResultUnit aclQuerySql(long user,long smenu,String accNo,String sqlNo,String whereStr,Map<String,Object> parmMap,boolean parseArg) throws Exception{
		if(sqlNo==null||sqlNo.isEmpty())throw new IllegalArgumentException("SQL name can't be null or empty");
		if(accNo==null||accNo.isEmpty())throw new IllegalArgumentException("account name can't be null or empty");
		
		if(user!=0){
			List<Object> parms=new ArrayList<Object>(5);
			String sql="SELECT 1 FROM COSAC,"
					+"(SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? )USRCOS,SUNIT,FA,SMENU,SFUNR " 
					+"WHERE COSAC_COS = USRCOS_COS AND COSAC_SUNIT = SUNIT_ID AND SUNIT_FA = FA_ID AND SMENU_ID = SUNIT_SMENU AND SFUNR_SFUN = SMENU_SFUN AND SMENU_ID = ? AND FA_DB75 = ? "
					+"AND SFUNR_TYPE = 'QU' AND SFUNR_NO = ?";
			parms.add(user);
			parms.add(user);
			parms.add(smenu);
			parms.add(accNo);
			parms.add(sqlNo);
			Conn con=null;
			Object rtn=null;
			try{
				con=getAclConn();
				rtn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
			}catch(Exception e){
				throw e;
			}finally{
				if(con!=null)
					con.close();
			}
			if(rtn==null)//不存在该菜单、业务账号、sql功能的权限
				throw new IllegalAccessException("access denied! sqlNo["+sqlNo+"] on accNo["+accNo+"]");
		}
		if(accNo.equals("SYS"))//系统账号查询下不指定业务账号
			accNo="";
		return querySql(accNo,sqlNo,whereStr,parmMap,parseArg);
	}
	public ResultUnit aclQuerySql(long user,long smenu,String accNo,String sqlNo,String whereStr,Map<String,Object> parmMap) throws Exception{
		return aclQuerySql(user,smenu,accNo,sqlNo,whereStr,parmMap,false);
	}
	//检验当前用户在某一系统功能上有权访问对应URI对应的请求
	public void aclChkAction(long user,long smenu,String accNo,String actUri) throws Exception{
		if(accNo==null||accNo.isEmpty())throw new IllegalArgumentException("account name can't be null or empty");
		if(actUri==null||actUri.isEmpty())throw new IllegalArgumentException("action URI can't be null or empty");

		if(user==0)
			return;
		
		String sql="SELECT SFUNR_ID,MAX(COSACE_OP) OP FROM ("
				+"SELECT USRCOS_USRS,USRCOS_COS FROM USRCOS,COS WHERE USRCOS_COS = COS_ID AND COS_STAT = '1' AND USRCOS_USRS = ? "
				+"UNION SELECT USRCOS_USRS,B.COS_ID USRCOS_COS FROM USRCOS,COS A, COS B WHERE USRCOS_COS = A.COS_ID AND B.COS_IDA LIKE CONCAT(CONCAT(A.COS_IDA,A.COS_ID),',%') AND A.COS_STAT = '1' AND B.COS_STAT = '1' AND USRCOS_USRS = ? "
				+")USRCOS JOIN COSAC ON COSAC_COS = USRCOS_COS "
				+"JOIN SUNIT ON SUNIT_ID = COSAC_SUNIT AND SUNIT_SMENU = ? "
				+"JOIN FA ON FA_ID = SUNIT_FA AND FA_DB75 = ? "
				+"JOIN SMENU ON SMENU_ID = SUNIT_SMENU "
				+"JOIN SFUNR ON SFUNR_SFUN = SMENU_SFUN AND SFUNR_TYPE = 'URI' AND SFUNR_NO = ? "
				+"LEFT OUTER JOIN SFUNE ON SFUNE_SFUN = SMENU_SFUN AND SFUNE_ACT = SFUNR_ID "
				+"LEFT OUTER JOIN COSACE ON COSACE_SFUNE = SFUNE_ID AND COSACE_COSAC = COSAC_ID GROUP BY SFUNR_ID";
		List<Object> parms=new ArrayList<Object>(5);
		parms.add(user);
		parms.add(user);
		parms.add(smenu);
		parms.add(accNo);
		parms.add(actUri);
		Conn con=getAclConn();
		List<Map<String, Object>> rtn=null;
		try{
			rtn=DbUtil.fillListMap(con.getConnection(), sql, parms, true);
		}catch(Exception e){
			throw e;
		}finally{
			if(con!=null)
				con.close();
		}
		// No row becomes "0" and is denied. A null OP leaves op null and passes. Only a non-null
		// value other than "2" is rejected.
		String op=rtn.size()<=0?"0":Funs.toString(rtn.get(0).get("OP"),false);
		if(op!=null&&!op.equals("2"))//没有该URI请求的权限
			throw new IllegalAccessException("access denied! URI["+actUri+"] on accNo["+accNo+"]");
	}
	//获取指定业务账号对应的数据库连接名称
	public String acc2DbName(String acc, DataModel model) throws Exception{
		if(acc==null)throw new IllegalArgumentException("AccNo can not be null");
		acc=acc.trim().toUpperCase();
		if(acc.isEmpty())throw new IllegalArgumentException("AccNo can not be empty");
		
		Conn con=getMapConn().getConfigConnection();
		String sql="SELECT SM075_02,SM075_03 FROM SM075 WHERE SM075_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(acc);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		if(rtn.size()<=0)
			throw new IllegalArgumentException("AccNo ["+acc+"] does not exist");
		String dbName=rtn.get(0).get("SM075_02").toString();
		if(model!=null){
			for(int i=0;i<model.getUnitCnt();i++){
				DataUnit u=model.getDataUnit(i);
				u.setDbConn(dbName);
				if(!u.isSpecOwner())
					u.setDbOwner(rtn.get(0).get("SM075_03")==null?"":rtn.get(0).get("SM075_03").toString());
			}
		}
		return dbName;
	}
	//取字段码值定义，其中SC和SCC_ID作为扩展字段
	public ResultUnit getTableCode(String tabNm,Conn con) throws Exception{
		if(tabNm==null||tabNm.isEmpty())throw new IllegalArgumentException("table name can't be null or empty");
		if(con==null)throw new IllegalArgumentException("connection can't be null");
		
		tabNm=tabNm.toUpperCase();
		String sql="SELECT SCCU_20 COL,SC_15 CATTAB,SC_20 CATCOL,SC_NO CAT,SCCU_FCT FCT,SCCU_SCC CODEID FROM SCCU,SC WHERE SCCU_SC = SC_ID AND SCCU_MAN = 'N' AND SCCU_15 = ? ORDER BY SCCU_20,SC_NO";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(tabNm);
		return DbUtil.fillResultUnit(con.getConnection(), sql,parms,true);
	}
	//取字段码值定义明细，按SCC_ID、SCCP_ITM排序
	public ResultUnit getTableCodeParts(String tabNm,Conn con) throws Exception{
		if(tabNm==null||tabNm.isEmpty())throw new IllegalArgumentException("table name can't be null or empty");
		if(con==null)throw new IllegalArgumentException("connection can't be null");
		
		tabNm=tabNm.toUpperCase();
		String sql="SELECT SCC_ID CODEID,SCC_RC ISRC,SCCP_TYP PARTTYPE,SCCP_LEN PARTLEN,SCCP_CONT PARTCONT,SCCP_COND PARTCOND FROM SCC,SCCP WHERE SCC_ID = SCCP_SCC "
				+"AND EXISTS (SELECT 1 FROM SCCU WHERE SCCU_SCC = SCC_ID AND SCCU_MAN = 'N' AND SCCU_15 = ?) ORDER BY SCC_ID,SCCP_ITM";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(tabNm);
		return DbUtil.fillResultUnit(con.getConnection(), sql,parms,true);
	}
	//在某一个行上生成码值
	public String makeCode(DataRow dr,ResultUnit codeUnit,ResultUnit codePartUnit,Conn con){
		if(dr==null||con==null)return null;
		int codecnt=codeUnit.getRowCnt(),partcnt=codePartUnit.getRowCnt();
		if(codecnt <= 0||partcnt <= 0)return null;

		ResultRow rr=codeUnit.getRow(0);
		// The category column name is taken from the first code row only and used for every
		// definition. getColVal lets it come from a parent row.
		Object cat=getColVal(dr,rr.get(2).toString());
		
		String seqcond=null;
		StringBuilder code=new StringBuilder();
		boolean isRc;int typ=0,len=0;Object cont=null,cond=null;
		for(int i=0;i<codecnt;i++){
			rr=codeUnit.getRow(i);
			if(Funs.equals(rr.get(3), cat)){
				String colnm=rr.get(0).toString();
				Object oldv=dr.get(colnm);
				// Columns that already hold a non-empty value keep it.
				if(oldv==null||oldv.toString().isEmpty()){
					Object codeId=rr.get(5);//SccId
					int sccid=Conv.convert(codeId, Integer.class);
					int seqtyp=-1,seqlen=-1,seqpos=-1;
					code.delete(0, code.length());
					isRc=false;
					for(int j=0;j<partcnt;j++){
						ResultRow rr2=codePartUnit.getRow(j);
						if(!Funs.equals(rr2.get(0),codeId)){
							// Parts are grouped by code id, so once this code's parts have been
							// appended, the next foreign id ends the scan.
							if(code.length()>0) break;//脱离该字段码范围，即刻退出
							continue;
						}
						// The recycle flag is re-read for each part, so the last part of the code
						// decides it.
						isRc="1".equals(rr2.get(1).toString());
						typ=Conv.convert(rr2.get(2),Integer.class); len=Conv.convert(rr2.get(3),Integer.class); cont=rr2.get(4); cond=rr2.get(5);
						switch(typ){
						case 1://文本常量
							code.append(cont);
							break;
						case 2://字段引用
							code.append(field2code(dr,cont.toString(),len));
							break;
						case 3://流水号
						case 6://流水号（不补零）
						case 7://36进制流水号
						case 8://36进制流水号（不补零）
							// Only the last serial part of a code is remembered. Its position,
							// length and reference expression are applied after all parts are
							// appended.
							seqtyp=typ;seqlen=len;seqpos=code.length();seqcond=cond.toString();
							// The serial is reserved as len spaces so that later parts land at
							// their final offsets. For example, "AB", then a serial of length 4,
							// then "-X" gives "AB    -X" with seqpos 2. Characters 2 to 6 are
							// replaced later.
							code.append(String.format("%"+len+"s", ""));
							break;
						case 4://日期格式
							// cond, when present, is a SimpleDateFormat pattern, and the current
							// date is formatted with it.
							code.append(new SimpleDateFormat((cond!=null?cond.toString():"yyyyMMdd")).format(new Date()));
							break;
						case 5://序列号
							try{
								// cont is the database sequence name and is concatenated into the
								// statement. LPAD pads the next value to len with zeros.
								String sn=DbUtil.exeScalar(con.getConnection(),"SELECT LPAD("+cont+".NEXTVAL,"+len+",'0') FROM DUAL",null,true);
								while(sn.length()<len)
									sn=sn+"0"+sn;
								if(sn.length()>len)
									sn=sn.substring(0,len-1);
								code.append(sn);
							}catch(Exception e){
								e.printStackTrace();
								throw new RuntimeException(e.getMessage(), e);
							}
							break;
						}
					}
					// The reference expression gets the code built so far in place of '?' and is
					// evaluated as a SELECT against DUAL. For example, "substr(?,1,2)" on "AB
					// -X" yields "AB", so counters are kept separately for each prefix.
					if(seqtyp>=0){
						//码值中的单引号转义后再拼入SQL
						seqcond=seqcond.replace("?","'"+code.toString().replace("'","''")+"'");
						try{
							seqcond=DbUtil.exeScalar(con,"select "+seqcond+" from dual",null,true);
						}catch(Exception e){
							e.printStackTrace();
							throw new RuntimeException(e.getMessage(), e);
						}
						// The placeholder is exactly seqlen characters, so the serial replaces it
						// in place.
						code.replace(seqpos,seqpos+seqlen,getSerialNum(seqcond,seqtyp,seqlen,isRc,sccid,con));
					}
					dr.set(colnm,code.toString());
				}
			}
		}
		// Returns the most recently generated code, or an empty string when no column needed one.
		return code.toString();
	}
	/**
	 * Synchronized on this factory, so two calls through the same instance cannot read the same
	 * counter. The order is a recycled number from SCCR, then the SCCL counter incremented, then a
	 * new SCCL row starting at 1.
	 */
	private synchronized String getSerialNum(String sccl_ref,int typ,int len,boolean isRc,int scc_id,Conn conn){
		// Types 7 and 8 are rendered in base 36, and types 6 and 8 are not zero-padded.
		boolean seq0z=typ==7||typ==8,seqtype=typ==6||typ==8;//36进制；不补零
		String serial=null;
		Long num=null;
		if(isRc){//优先使用回收的流水号
			String sql="select min(sccr_seq) from sccr where sccr_scc=:scc_id and sccr_ref=:scc_ref";
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("scc_id", scc_id); params.put("scc_ref", sccl_ref);
			try{
				// A failed recycled lookup is only printed, and the code falls through to the
				// counter.
				num=Conv.convert(DbUtil.exeScalar(conn, sql, params, true),Long.class);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(num!=null){//使用后从回收表中删除
				// The recycled number is deleted once taken, so it is handed out only once.
				sql="delete from sccr where sccr_scc=:scc_id and sccr_ref=:scc_ref and sccr_seq=:sccp_seq";
				params.put("sccp_seq", num);
				try{
					DbUtil.exeUpdate(conn, sql, params, true);
				}catch(Exception e){
					e.printStackTrace();
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		if(num==null){
			String sql="select sccl_last from sccl where sccl_scc=:scc_id and sccl_ref=:scc_ref";
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("scc_id", scc_id); params.put("scc_ref", sccl_ref);
			try{
				num=Conv.convert(DbUtil.exeScalar(conn, sql, params, true),Long.class);
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
			if(num!=null){
				sql="update sccl set sccl_last=:scc_last where sccl_scc=:scc_id and sccl_ref=:scc_ref";
				// The counter is incremented before the update, and the new value is used. For
				// example, sccl_last 41 is written as 42 and 42 is returned.
				params.put("scc_last", num=num+1);
				try{
					DbUtil.exeUpdate(conn,sql,params,true);
				}catch(Exception e){
					e.printStackTrace();
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		// This is the first use of this code id and reference. A new counter row starts at 1.
		if(num==null){
			Object maxid=null;
			try{
				// The new row id is MAX(SCCL_ID)+1, or 1 on an empty table.
				maxid=DbUtil.exeScalar(conn.getConnection(),"SELECT CASE WHEN MAX(SCCL_ID) IS NULL THEN 1 ELSE MAX(SCCL_ID) + 1 END FROM SCCL",true);
			}catch(Exception e){
				e.printStackTrace();
			}
			String sql="INSERT INTO SCCL(SCCL_ID,SCCL_SCC,SCCL_REF,SCCL_LAST) VALUES(?,?,?,?)";
			List<Object> pms=new ArrayList<Object>(4);
			pms.add(maxid);pms.add(scc_id);pms.add(sccl_ref); pms.add(1);
			try{
				DbUtil.exeUpdate(conn.getConnection(),sql,pms,true);
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
			num=1l;
		}
		serial=seq0z?toBase36(num):num.toString();
		// Padded types throw when the serial is longer than len. Otherwise they are left-padded
		// with zeros, so len 5 and num 42 give "00042". Type 8 with 42 gives "16", unpadded.
		if(!seqtype&&serial.length()>len){
			throw new RuntimeException("流水號已超過最大值，無法自動編號！");
		}else if(!seqtype&&len!=serial.length()){
			StringBuilder sb=new StringBuilder(len);
			for(int i=len-serial.length();i>0;i--)
				sb.append(0);
			sb.append(serial);
			return sb.toString();
		}else
			return serial;
	}
	/**
	 * Builds digits 0-9 then A-Z, most significant first, by repeated division. For example, 42
	 * becomes "16" and 71 becomes "1Z". Zero yields an empty string because the loop never runs.
	 */
	private String toBase36(Long num){
		String res="";
		Double v_res=null,v_rem=null,tmp=(double)num;
		char tmpc='A';
		while(tmp>0){
			v_res=Math.floor(tmp/36.0);
			v_rem=tmp-v_res*36.0;
			tmp=v_res;
			// For remainders 0-9, the first character of the double's text ("6.0" gives '6') is
			// the digit.
			tmpc=v_rem.toString().charAt(0);
			if(v_rem>9){
				tmpc=(char)('A'+ v_rem - 10);
			}
			res=tmpc+res;
		}
		return res;
	}
	
	/**
	 * A missing value gives len spaces. Dates are formatted according to len. Anything else is
	 * right-padded with spaces and cut to len, so "AB" with len 4 gives "AB  " and "ABCDEF" gives
	 * "ABCD".
	 */
	private String field2code(DataRow dr,String colnm,int len){
		Object v=getColVal(dr,colnm);
		String rtn=null;
		if(v==null)
			return String.format("%"+len+"s", "");

		if(v instanceof Date){
			switch (len) {
			// The year is yy and the month is one character: 1-9 as a digit and 10-12 as A-C. For
			// example, November 2023 gives "23B" and July 2023 gives "237".
			case 3:
				rtn=new SimpleDateFormat("yyMM").format(v);
				String tmp=Funs.strRight(rtn, 2);
				if(tmp.equals("10"))tmp="A";
				else if(tmp.equals("11"))tmp="B";
				else if(tmp.equals("12"))tmp="C";
				else tmp=Funs.strRight(tmp, 1);
				return Funs.strLeft(rtn, 2)+tmp;
			case 4:
				return new SimpleDateFormat("yyMM").format(v);
			case 5:
				// Keeps the last five characters of yyMMdd, dropping the first year digit.
				return Funs.strRight(new SimpleDateFormat("yyMMdd").format(v), 5);
			case 6:
				return new SimpleDateFormat("yyMMdd").format(v);
			case 8:
				return new SimpleDateFormat("yyyyMMdd").format(v);
			default:
				return new SimpleDateFormat("yyyyMMdd").format(v);
			}
		}else{
			rtn=v.toString() + String.format("%"+len+"s", "");
			return rtn.substring(0, len);
		}
	}
	/**
	 * Looks the column up in the row and then in each parentRow in turn. If no row has it, the
	 * exception from the first (innermost) row is thrown.
	 */
	private Object getColVal(ResultRow dr,String colNm){
		Object rtn=null;
		boolean fnd=false;
		RuntimeException e1=null;
		while(!fnd&&dr!=null){
			try{
				rtn=dr.get(colNm);
				fnd=true;
			}catch(RuntimeException e){
				if(e1==null)e1=e;
				dr=dr.parentRow();
			}
		}
		if(!fnd) throw e1;
		return rtn;
	}
	/**
	 * Rejects a null connection and returns the single-space key that marks default rows in SM035,
	 * SM040 and SM080.
	 */
	private String chkCon(Conn con) throws Exception{
		if(con==null) throw new IllegalArgumentException("Conn can not be null");
		return " ";
	}
	/**
	 * Looks up the implementation class for supclass under the condition in SM035. It falls back
	 * to the " " row and finally to supclass itself, then instantiates it with newInstance, which
	 * needs an accessible no-argument constructor.
	 */
	private <T> T createPolyObject(Conn con, Class<T> supclass,String condition) throws Exception{
		String empty=chkCon(con);
		if(supclass==null) throw new IllegalArgumentException("Class can not be null");
		if(condition==null||condition.isEmpty()) condition=empty;
		String clsNm=supclass.getName();
		String sql="SELECT SM035_03 FROM SM035 WHERE SM035_01 = ? AND SM035_02 = ?";
		List<Object> parms=new ArrayList<Object>(2);
		parms.add(clsNm);
		parms.add(condition);
		Object clsn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
		if(!condition.equals(empty)&&clsn==null){
			parms.set(1, empty);
			clsn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
		}
		if(clsn!=null)
			clsNm=clsn.toString();
		
		return (T)Class.forName(clsNm).newInstance();
	}
	/**
	 * The empty condition is replaced by " " inside the main overload, so this overload reads only
	 * the default row.
	 */
	private <T> T createPolyObject(Conn con, Class<T> supclass) throws Exception{
		return createPolyObject(con, supclass,"");
	}
	//取类的池设置信息
	private <T> SeedPoolClf<T> createSeedPool(Conn con, Class<T> supclass,String condition) throws Exception{
		String empty=chkCon(con);
		if(supclass==null) throw new IllegalArgumentException("Class can not be null");
		if(condition==null||condition.isEmpty()) condition=empty;
		String clsNm=supclass.getName();
		String sql="SELECT SM040_03,SM040_04,SM040_05 FROM SM040 WHERE SM040_01 = ? AND SM040_02 = ?";
		List<Object> parms=new ArrayList<Object>(2);
		parms.add(clsNm);
		parms.add(condition);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		if(!condition.equals(empty)&&rtn.size()<=0){
			parms.set(1, empty);
			condition=empty;
			rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		}
		if(rtn.size()<=0)
			return null;
		else{
			return new SeedPoolClf<T>(supclass, condition, 
					Integer.valueOf(rtn.get(0).get("SM040_03").toString()),
					Integer.valueOf(rtn.get(0).get("SM040_04").toString()), 
					Integer.valueOf(rtn.get(0).get("SM040_05").toString()));
		}
	}
	/**
	 * Builds a unit from its SM015 header, its SM020 mapped columns and its SM025 primary and
	 * unique keys. The name is normalised to trimmed uppercase. It throws when the unit or its
	 * columns do not exist.
	 */
	private DataUnit createDataUnit(Conn con,String unitName) throws Exception{
		chkCon(con);
		if(unitName==null)throw new IllegalArgumentException("unitName can not be null");
		unitName=unitName.trim().toUpperCase();
		if(unitName.isEmpty())throw new IllegalArgumentException("unitName can not be empty");
		
		DataUnit unit=createPolyObject(con,DataUnit.class);
		
		Connection jdbcCon=con.getConnection();
		String sql="SELECT SM015_02,SM015_03,SM015_06,SM015_07,SM015_09,SM015_10 FROM SM015 WHERE SM015_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(unitName);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(jdbcCon, sql,parms,true);
		
		if(rtn.size()<=0)
			throw new Exception("DataUnit ["+unitName +"] does not exist");
		unit.setName(unitName);
		unit.setDbTable(rtn.get(0).get("SM015_02").toString());
		unit.setCaption(rtn.get(0).get("SM015_03").toString());
		String typ=rtn.get(0).get("SM015_06").toString();
		// SM015_06 'Y' makes a tree unit. Otherwise SM015_07 "2" is head, "1" is base and any
		// other value is normal.
		if(typ.equals("Y")){//树表
			unit.setType(DataUnitType.tree);
		}else{
			typ=rtn.get(0).get("SM015_07").toString();
			unit.setType(typ.equals("2")?DataUnitType.head:(typ.equals("1")?DataUnitType.base:DataUnitType.normal));
		}
		// The version is the last nine characters of SM015_10.
		String v=Funs.strRight(Funs.toString(rtn.get(0).get("SM015_10"),true), 9);
		unit.setVersion(v);
		
		// SM015_09 is the key that links the unit to its columns (SM020_03) and constraints
		// (SM025_04). The parameter list is reused with it for both later queries.
		parms.set(0, rtn.get(0).get("SM015_09"));
		sql="SELECT SM020_01,SM020_02,SM020_05,SM020_07,SM020_08,SM020_09,SM020_10,SM020_11,SM020_12,SM020_13,SM020_14 FROM SM020 WHERE SM020_03 = ? ORDER BY SM020_04,SM020_01";
		rtn=DbUtil.fillListMap(jdbcCon, sql,parms,true);
		if(rtn.size()<=0)
			throw new Exception("DataUnit ["+unitName +"] has no mapping columns");
		ColSmType ct;
		int w,d;
		ColContSmType cct;
		unit.setUpdColCnt(rtn.size());
		for(Map<String,Object> map:rtn){
			ct=ColSmType.valueOf(map.get("SM020_07").toString());
			w=Integer.valueOf(map.get("SM020_08").toString());
			d=Integer.valueOf(map.get("SM020_09").toString());
			try{
				// An empty or unknown content type code leaves the content type null instead of
				// failing the build.
				cct=ColContSmType.valueOf(map.get("SM020_13")==null?"":map.get("SM020_13").toString());
			}catch(Exception e){
				cct=null;
			}
			DataCol col=unit.addCol(map.get("SM020_01").toString(), ct.toJavaType(w,d),w,d);
			col.setCaption(map.get("SM020_05").toString());
			DataMeta mt=col.getDataMeta();
			mt.setName(map.get("SM020_02").toString());
			mt.setDefault(Funs.toString(map.get("SM020_11"),true));
			mt.setAllowNull("Y".equals(map.get("SM020_10")));
			
			// "0" or empty means no auto value and "1" means max-plus. Any other text is kept as
			// the expression: a plain name counts as a sequence, and text containing "(" counts as
			// some other expression.
			String idmtd=map.get("SM020_12").toString();
			if(idmtd.equals("0")||idmtd.isEmpty())
				mt.setAutoType(AutoType.none);
			else if(idmtd.equals("1"))
				mt.setAutoType(AutoType.maxplus);
			else {
				mt.setAutoExp(idmtd);
				if(!idmtd.contains("("))
					mt.setAutoType(AutoType.sequence);
				else
					mt.setAutoType(AutoType.other);
			}
			mt.setCaption(col.getCaption());
			mt.setContentType(cct==null?null:cct.toContentType());
			mt.setSdCode(Funs.toString(map.get("SM020_14"),true));
		}
		// Joins each P or U constraint through SM030 to its columns, ordered by constraint and
		// column position.
		sql="SELECT SM025_01,SM025_03,SM020_01 FROM SM025,SM030,SM020 WHERE SM025_06 = SM030_01 AND SM030_02 = SM020_15 AND SM025_03 IN ('P','U') " +
				"AND SM025_04 = ? ORDER BY SM025_01,SM030_04";
		
		String oldn=null,newn=null;
		byte[] uni;
		byte uniCnt=0;
		rtn=DbUtil.fillListMap(jdbcCon, sql,parms,true);
		for(Map<String,Object> map:rtn){
			DataMeta mt=unit.getDataCol(map.get("SM020_01").toString()).getDataMeta();
			String idmtd=map.get("SM025_03").toString();
			if(idmtd.equals("P")){
				mt.setInPk(true);
			}else{
				newn=map.get("SM025_01").toString();
				// Each new unique-constraint name, in row order, takes the next group number, and
				// primary-key rows do not count. For example, with U1 on (A,B) and U2 on (B), A
				// gets [1] and B gets [1,2].
				if(!newn.equals(oldn)){
					uniCnt++;
					oldn=newn;
				}
				uni=mt.getInUnique();
				if(uni==null){
					mt.setInUnique(new byte[]{uniCnt});
				}else{
					uni=Arrays.copyOf(uni, uni.length+1);
					uni[uni.length-1]=uniCnt;
					mt.setInUnique(uni);
				}
			}
		}
		return unit;
	}
	/**
	 * The ModelUnitAddedResponse hook adds relations from SM025 as units join this model.
	 */
	private DataModel createDataModel(Conn con) throws Exception{
		chkCon(con);
		
		DataModel mod=createPolyObject(con,DataModel.class);
		mod.EunitAdded().addEventResponse(new ModelUnitAddedResponse());
		
		return mod;
	}
	/**
	 * Reads the model header from SM050. When both SM050_04 and SM050_05 are set, a public static
	 * no-argument method on that class returning exactly DataModel builds the model, and any other
	 * method shape makes this return null. Otherwise an empty polymorphic model is used. Models
	 * built by such a method get no ModelUnitAddedResponse from here.
	 */
	private DataModel createDataModel(Conn con,String modelName) throws Exception{
		chkCon(con);
		if(modelName==null)throw new IllegalArgumentException("unitName can not be null");
		modelName=modelName.trim().toUpperCase();
		if(modelName.isEmpty())throw new IllegalArgumentException("unitName can not be empty");

		DataModel mod;
		String sql="SELECT SM050_01,SM050_04,SM050_05,SM050_07,SM050_09 FROM SM050 WHERE SM050_02 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(modelName);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		if(rtn.size()<=0)
			throw new IllegalArgumentException("modelName ["+modelName +"] does not exist");
		Map<String,Object> map=rtn.get(0);
		Object clzo=map.get("SM050_04"),mtdo=map.get("SM050_05"),auto=map.get("SM050_07");
		String clzs=clzo==null?"":clzo.toString(),mtds=mtdo==null?"":mtdo.toString(),auts=auto==null?"":auto.toString();
		if(clzs.isEmpty()||mtds.isEmpty()) {
			mod=createDataModel(con);
		}else {
			Class<?> clz=Class.forName(clzs);
			Method mtd=clz.getMethod(mtds);
			if(!Modifier.isStatic(mtd.getModifiers()))
				return null;
			if(!mtd.getReturnType().equals(DataModel.class))
				return null;
			mod=(DataModel)mtd.invoke(null);
		}
		mod.setName(modelName);
		String v=Funs.strRight(Funs.toString(rtn.get(0).get("SM050_09"),true), 9);
		mod.setSelfVersion(v);

		// SM050_01 is the model key that its SM055 unit rows refer to.
		parms.set(0, map.get("SM050_01"));
		sql="SELECT SM055_01,SM055_03,SM055_04 FROM SM055 WHERE SM055_02 = ?";
		rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		DataUnit u;
		// Prepared once and reused for every unit. For each unit, EautoAssembled handlers sort
		// after all other events, then by SM060_04.
		PreparedStatement pst=con.prepareStatement("SELECT SM045_03,SM045_02 FROM SM060,SM045 WHERE SM045_01 = SM060_03 AND SM060_02 = ? ORDER BY " +
				"CASE WHEN SM045_03 = 'EautoAssembled' THEN 1 ELSE 0 END, SM060_04");
		List<Map<String,Object>> eventRows;
		for(Map<String,Object> unitRow:rtn){
			clzs=unitRow.get("SM055_03").toString();
			mtdo=unitRow.get("SM055_04");
			mtds=mtdo==null?"":mtdo.toString();
			// A model from a factory method may already contain the unit. A lookup that throws
			// counts as absent.
			try{
				u=mod.getDataUnit(clzs);
			}catch(Exception e){
				u=null;
			}
			if(u==null){
				// getDataUnit may borrow from the unit pool. addUnit fires EunitAdded, which adds
				// the SM025 relations.
				u=getDataUnit(clzs);
				mod.addUnit(u);
			}
			// An owner set in SM055_04 is marked as specified, so acc2DbName will not overwrite it
			// later.
			if(!mtds.isEmpty()){
				u.setDbOwner(mtds);
				u.setSpecOwner(true);
			}
			pst.setObject(1, unitRow.get("SM055_01"));
			System.out.println("查找unit["+clzs+"]身上的事件");
			eventRows=DbUtil.fillListMap(pst,true);
			for(Map<String,Object> eventRow:eventRows){
				mtds=eventRow.get("SM045_03").toString();
				clzs=eventRow.get("SM045_02").toString();
				System.out.println("事件名"+mtds+"處理類"+clzs);
				@SuppressWarnings({ "rawtypes", "unchecked" })
				EventDelegate<EventArgs> ed=(EventDelegate)DataUnit.class.getMethod(mtds).invoke(u);
				ed.addEventResponse((EventResponse<EventArgs>)Funs.getClassInstance(clzs));
			}
		}
		pst.close();
		// SM050_07 names the handler class for the model's own EautoAssembled event.
		if(!auts.isEmpty()) {//模型完整装配了
			@SuppressWarnings({ "rawtypes" })
			EventDelegate<EventArgs> ed=(EventDelegate<EventArgs>)DataModel.class.getMethod("EautoAssembled").invoke(mod);
			ed.addEventResponse((EventResponse<EventArgs>)Funs.getClassInstance(auts));
		}
		return mod;
	}

	//通过dbName获取数据库连接
	private Conn createConn(Conn con,String dbName) throws Exception{
		chkCon(con);
		if(dbName==null)throw new IllegalArgumentException("dbName can not be null");
		dbName=dbName.trim().toUpperCase();
		if(dbName.isEmpty())throw new IllegalArgumentException("dbName can not be empty");

		String sql="SELECT SM065_02,SM065_03,SM065_04,SM070_03,SM070_04 FROM SM065,SM070 WHERE SM065_01 = SM070_02 AND SM070_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(dbName);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		if(rtn.size()<=0)
			return null;
		Connection jdbcCon=Funs.getConnection(rtn.get(0).get("SM065_03").toString(), 
				rtn.get(0).get("SM065_04").toString(), rtn.get(0).get("SM070_03").toString(), rtn.get(0).get("SM070_04").toString());
		System.out.println("Conn ["+dbName+"] created");
		return new ConnClf(jdbcCon,dbName,Dbms.valueOf(rtn.get(0).get("SM065_02").toString()));
	}
	/**
	 * Matches both the server number and the item number exactly. Shared pools carry item " ".
	 */
	private ConnPoolClf findConnPool(String serverNo,String dbName){
		for(ConnPoolClf cp:connPools){
			if(cp.getServerNo().equals(serverNo)&&cp.getItemNo().equals(dbName)){
				return cp;
			}
		}
		return null;
	}
	//在连接池中配置连接池
	private ConnPoolClf createConnPool(Conn con,String serverNo,String dbName) throws Exception{
		String empty=chkCon(con);
		if(serverNo==null)throw new IllegalArgumentException("serverNo can not be null");
		serverNo=serverNo.trim().toUpperCase();
		if(serverNo.isEmpty())throw new IllegalArgumentException("serverNo can not be empty");
		if(dbName==null||dbName.isEmpty())dbName=empty;

		String sql="SELECT SM080_03,SM080_04,SM080_05,SM080_06,SM080_07,SM080_08,SM080_09 FROM SM080 WHERE SM080_01 = ? AND SM080_02 = ?";
		List<Object> parms=new ArrayList<Object>(2);
		parms.add(serverNo);
		parms.add(dbName);
		List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		if(!dbName.equals(empty)&&rtn.size()<=0){
			parms.set(1, empty);
			dbName=empty;
			rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
		}
		if(rtn.size()<=0)
			return null;
		else{
			ConnPoolClf po=new ConnPoolClf(serverNo,dbName, 
					Integer.valueOf(rtn.get(0).get("SM080_03").toString()),
					Integer.valueOf(rtn.get(0).get("SM080_04").toString()), 
					Integer.valueOf(rtn.get(0).get("SM080_05").toString()));
			po.setIdleMinute(Integer.valueOf(rtn.get(0).get("SM080_06").toString()));
			po.setCheckSecond(Integer.valueOf(rtn.get(0).get("SM080_07").toString()));
			po.setOutSecond(Integer.valueOf(rtn.get(0).get("SM080_08").toString()));
			po.setCommitOnClose("Y".equals(rtn.get(0).get("SM080_09")));
			
			po.getEobjectNeeding().addEventResponse(new PoolConnNeedResponse());
			
			PoolConnCloseResponse pccr=new PoolConnCloseResponse();
			// The commit-on-close setting is copied into the handler when the pool is created.
			pccr.commitClose=po.isCommitOnClose();
			po.getEobjectToClosing().addEventResponse(pccr);

			po.getEobjectValidChecking().addEventResponse(new PoolConnValidResponse());

			return po;
		}
	}
	
	
	//释放connpool model unit
	public void close(){
		try{
			if(unitPool!=null)
				unitPool.close();
		}catch(Exception e){e.printStackTrace();}
		try{
			if(modelPool!=null)
				modelPool.close();
		}catch(Exception e){e.printStackTrace();}
		for(ConnPoolClf conp:connPools) {
			try{
				conp.close();
			}catch(Exception e){e.printStackTrace();}
		}
		connPools.clear();
		if(cfgCon!=null)cfgCon.closeConfigConnection();
	}
	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/////////////////和以下代码相关表//////////////////////
	// SM085
	//获取SQL语句，根据数据库类型决定
	public String getSql(String sqlNo,Dbms dbms) throws Exception{
		if(sqlNo==null||sqlNo.isEmpty()) throw new IllegalArgumentException("sqlNo can't be null or empty");
		Conn con=getMapConn().getConfigConnection();
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(sqlNo);
		String sql="SELECT SM085_08 FROM SM085 WHERE SM085_04 = ? "
				+"ORDER BY CASE SM085_10 WHEN ? THEN 1 WHEN 'common' THEN 2 ELSE 3 END";
		parms.add(dbms.name());
		Object rtn=DbUtil.exeScalar(con.getConnection(), sql,parms, true);
		if(rtn==null)
			throw new IllegalArgumentException("sqlNo ["+sqlNo+"] does not exist");
		else
			return rtn.toString();
	}
	//执行查询语句，返回ResultUnit
	public ResultUnit querySql(String accNo,String sqlNo,String whereStr,Map<String,Object> parmMap) throws Exception{
		return querySql(accNo,sqlNo,whereStr,parmMap,false);
	}
	/**
	 * A non-empty account runs the SQL on the account's database through acc2DbName and getConn.
	 * An empty account uses the configuration connection. The SQL variant is chosen for that
	 * connection's Dbms.
	 */
	public ResultUnit querySql(String accNo,String sqlNo,String whereStr,Map<String,Object> parmMap,boolean parseArg) throws Exception{
		if(accNo==null)accNo="";else accNo=accNo.trim().toUpperCase();
		Conn con=getMapConn().getConfigConnection();
		if(!accNo.isEmpty())//在map库中编写SQL必须检入该参数（仅用户表）
			con=getConn(acc2DbName(accNo,null));
		SqlClf sqlc;
		try{
			String runsql=getSql(sqlNo,con.getDbms());
			sqlc=new SqlClf(runsql,whereStr,parmMap,null,null);
		}catch(Exception e){
			// Only the borrowed account connection is closed on failure. The configuration
			// connection is shared by the whole factory.
			if(!accNo.isEmpty())con.close();
			throw e;
		}
		// Without parseArg, the SQL is marked NoChar.
		sqlc.setNoChar(!parseArg);
		// The last argument is true only when the query runs on the configuration connection.
		return DbUtil.fillResultUnit(con, sqlc,accNo.isEmpty());
	}
	//和DataUnit相关字段：SM015,SM020
	//取一个码值表上所有依赖列
	public List<String> getSdColumns(String sdNo) throws Exception{
		Conn con=getMapConn().getConfigConnection();
		String sql="SELECT SM015_01 ||'.'|| SM020_01 FROM SM020,SM015 WHERE SM020_03 = SM015_09 AND SM020_14 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(sdNo);
		return DbUtil.fillFirstColumn(con.getConnection(), sql,parms,true);
	}
	//获取一单元标题
	public String getTabCaption(String tab) throws Exception{
		Conn con=getMapConn().getConfigConnection();
		String sql="SELECT SM015_03 FROM SM015 WHERE SM015_01 = ?";
		List<Object> parms=new ArrayList<Object>(1);
		parms.add(tab);
		Object rtn=DbUtil.exeScalar(con.getConnection(),sql,parms,true);
		return rtn==null?null:rtn.toString();
	}
	/**
	 * When a unit joins a model, it adds the foreign-key (F) and reference (R) relations in which
	 * that unit is the child or the parent. Every failure is printed and skipped, so adding a unit
	 * does not fail here.
	 */
	public class ModelUnitAddedResponse implements EventResponse<EventArgsResultUnit>{
		public void response(EventArgsResultUnit arg){
			DataModel model;
			try{
				model=(DataModel)arg.getSource();
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			DataUnit unit;
			try{
				unit=(DataUnit)arg.getUnit();
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			Conn con;
			try{
				con=getMapConn().getConfigConnection();
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			String sql="SELECT SM025_06,SM025_03,B.SM015_01 CTAB,B.SM015_03 CCAP,C.SM015_01 PTAB,C.SM015_03 PCAP FROM SM025,SM015 B,SM015 C "
					+"WHERE SM025_04 = B.SM015_09 AND SM025_05 = C.SM015_09 AND SM025_03 IN ('F','R') AND (B.SM015_01 = ? OR C.SM015_01 = ?)";
			List<Object> parms=new ArrayList<Object>(2);
			parms.add(unit.getName());
			parms.add(unit.getName());
			List<Map<String,Object>> rtn,colRows;
			PreparedStatement pst;
			try{
				rtn=DbUtil.fillListMap(con.getConnection(), sql,parms,true);
				// Gives the child and parent column pairs of one relation (SM030_01 = SM025_06),
				// in SM030_04 order.
				pst=con.prepareStatement("SELECT B.SM020_01 CCOL,C.SM020_01 PCOL FROM SM030,SM020 B,SM020 C "
						+"WHERE SM030_02 = B.SM020_15 AND SM030_03 = C.SM020_15 AND SM030_01 = ? ORDER BY SM030_04");
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			ResultUnit refunit=null;
			UnitRelation rl=null;
			for(Map<String,Object> map:rtn){
				String ctype=map.get("SM025_03").toString(),ctab=map.get("CTAB").toString(),ptab=map.get("PTAB").toString();
				try{
					refunit=model.getUnit(unit.getName().equals(ctab)?ptab:ctab);
				}catch(Exception e){
					refunit=null;
				}
				// A relation is added only while its other unit is still outside the model. Once
				// that unit joins, this relation's unit is already present and is skipped. So the
				// first of the two units to join adds the relation.
				if(refunit!=null) continue;//关联单元已在模型中，不在此加入关系
				try{
					pst.setObject(1, map.get("SM025_06"));
					colRows=DbUtil.fillListMap(pst,true);
				}catch(Exception e){
					e.printStackTrace();
					continue;
				}
				if(colRows.size()<=0) continue;//关系模式上没有外键关系设置
				try{
					// The relation implementation is resolved through SM035 like any getObject
					// call.
					rl=getObject(UnitRelation.class);
				}catch(Exception e){
					e.printStackTrace();
					continue;
				}
				// The name combines child table, parent table and first child column. F becomes a
				// child relation and R a user relation.
				rl.setName(ctab+" "+ptab+" "+colRows.get(0).get("CCOL"));
				rl.setSubject(ctab); rl.setOwner(ptab);
				rl.setSubCaption(map.get("CCAP").toString());rl.setOwnCaption(map.get("PCAP").toString());
				rl.setType(ctype.equals("F")?RelationType.child:RelationType.user);
				rl.setLinked(false);//从map库加载的不应该带外键关系
				String[] subc=new String[colRows.size()], ownc=new String[colRows.size()];
				for(int i=0;i<colRows.size();i++){
					subc[i]=colRows.get(i).get("CCOL").toString();
					ownc[i]=colRows.get(i).get("PCOL").toString();
				}
				rl.setSubCols(subc);rl.setOwnCols(ownc);
				model.addRelation(rl);
			}
			try {pst.close();}catch(SQLException e) {e.printStackTrace();}
		}
	}
	///////////////////池对象事件相关实现//////////////////
	//建立对象前钩，数据库相关：SM015,SM020,SM025,SM030,SM035
	class PoolUnitNeedResponse implements EventResponseThrows<PoolObjectNeedEventArgs<DataUnit>>{
		@Override
		public void response(PoolObjectNeedEventArgs<DataUnit> arg) throws Exception{
			String item=arg.getSubNo();
			for(int i=0;i<arg.getNeedNum();i++)
				arg.getObjs().add(createDataUnit(getMapConn().getConfigConnection(), item));
		}
	}
	//克隆构建前前钩，数据库相关：无
	class PoolUnitCloneResponse implements EventResponseThrows<PoolObjectNeedEventArgs<DataUnit>>{
		@Override
		public void response(PoolObjectNeedEventArgs<DataUnit> arg) throws Exception{
			DataUnit seed,newd;
			for(int i=0;i<arg.getNeedNum();i++){
				seed=arg.getObjs().get(i);
				newd=seed.clone();
				arg.getObjs().set(i, newd);
			}
		}
	}
	//建立对象前钩，数据库相关：SM035,SM050,SM055,SM060,SM045
	class PoolModelNeedResponse implements EventResponseThrows<PoolObjectNeedEventArgs<DataModel>>{
		@Override
		public void response(PoolObjectNeedEventArgs<DataModel> arg) throws Exception{
			String item=arg.getSubNo();
			for(int i=0;i<arg.getNeedNum();i++)
				arg.getObjs().add(createDataModel(getMapConn().getConfigConnection(), item));
		}
	}
	//克隆构建前前钩，数据库相关：无
	class PoolModelCloneResponse implements EventResponseThrows<PoolObjectNeedEventArgs<DataModel>>{
		@Override
		public void response(PoolObjectNeedEventArgs<DataModel> arg) throws Exception{
			DataModel seed,newd;
			for(int i=0;i<arg.getNeedNum();i++){
				seed=arg.getObjs().get(i);
				newd=seed.clone();
				arg.getObjs().set(i, newd);
			}
		}
	}
	//建立对象前钩，数据库相关：SM065,SM070
	class PoolConnNeedResponse implements EventResponseThrows<PoolObjectNeedEventArgs<Conn>>{
		@Override
		public void response(PoolObjectNeedEventArgs<Conn> arg) throws Exception{
			String item=arg.getSubNo();
			Conn con=getMapConn().getConfigConnection();
			if(item==null||item.isEmpty()||" ".equals(item)){//池中没有配置实例
				String sql="SELECT SM070_01 FROM SM070 WHERE SM070_02 = ?";
				List<Object> parms=new ArrayList<Object>(1);
				parms.add(arg.getMainNo());
				List<Map<String,Object>> rtn=DbUtil.fillListMap(con.getConnection(), sql, parms, true);
				int need=arg.getNeedNum(),cnt=rtn.size();
				for(int i=0;i<need;i++){
					arg.getObjs().add(createConn(con,rtn.get(i%cnt).get("SM070_01").toString()));
				}
			}else{//池中已经配置了实例
				for(int i=0;i<arg.getNeedNum();i++)
					arg.getObjs().add(createConn(con, item));
			}
		}
	}
	//取连接前钩，数据库相关：无
	class PoolConnValidResponse implements EventResponseThrows<PoolObjectCheckEventArgs<Conn>>{
		@Override
		public void response(PoolObjectCheckEventArgs<Conn> arg){
			arg.setValid(arg.getObj().isValid());
		}
	}
	//关闭Conn时钩：无
	class PoolConnCloseResponse implements EventResponseThrows<PoolObjectCheckEventArgs<Conn>>{
		public boolean commitClose;
		@Override
		public void response(PoolObjectCheckEventArgs<Conn> arg){
			String nm=arg.getObj().getName();
			Funs.closeConnection(arg.getObj().getConnection(),commitClose);
			System.out.println("Conn ["+nm+"] closed");
		}
	}
}
