package dorrenex;

import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.RelationType;
import garvavel.ResultCol;
import garvavel.ResultRow;
import garvavel.ResultUnit;
import garvavel.UnitRelation;

import bradetec.Funs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据模型工具类
 *
 */
public class ModelUtil {
	/**
	 * 在data中查找unit中pk值
	 * @param unit 要查找的表或视图
	 * @param pk unit中主键或唯一键对应的列序号
	 * @param colmap pk中对应列在data中的序号映射表
	 * @param data 存在pk值的数据集
	 * @param rowidx 执行查找的行序号
	 * @return 与pk对应的数组
	 */
	private static Object[] findKeyVal(ResultUnit unit,int[] pk,int[] colmap
			,ResultUnit data,int rowidx){
		// pk holds column indexes in unit and colmap maps each unit column to a data column. For
		// example, pk={0,2} with colmap={5,3,7} reads data columns 5 and 7 of the row.
		Object[] vals = new Object[pk.length];
		for(int k=0;k<pk.length;k++){
			vals[k] = data.get(rowidx, colmap[pk[k]]);
		}
		return vals;
	}
	/**
	 * 查找单元在模型中被引用的键
	 * @param model 模型
	 * @param unit 单元
	 * @return 被引用的键的序号, 没有则返回NULL
	 */
	private static int[] referedPk(DataModel model,ResultUnit unit){
		// Only the first non-detail relation owned by this unit counts, and later ones are
		// ignored. rela is reset on every miss, so a loop that ends without a break returns null.
		UnitRelation rela = null;
		for(int i=0;i<model.getRelationCnt();i++){
			rela = model.getRelation(i);
			if(rela.getType()!=RelationType.detail
					&& rela.getOwner().equals(unit.getName())){
				break;
			}
			rela = null;
		}
		if(rela==null)
			return null;
		String[] keynm = rela.getOwnCols();
		int[] keyidx = new int[keynm.length];
		for(int j=0;j<keyidx.length;j++){
			keyidx[j] = unit.getCol(keynm[j]).getIndex();
		}
		return keyidx;
	}
	/**
	 * 根据名字查找列在数据集中的序号(单元中没有的列)
	 * @param model 模型
	 * @param colnm 列名
	 * @param data 数据集
	 * @return 在数据集中的序号, 没有找到则返回-1
	 */
	private static int findRefCol(DataModel model,String colnm,ResultUnit data){
		// Breadth-first walk over columns linked by non-detail relations, in either direction.
		// cols is both the queue and the visited set, so cyclic links still end.
		ArrayList<String> cols = new ArrayList<String>();
		cols.add(colnm);
		String col = null,nextcol=null;
		UnitRelation rela = null;
		int pos=-1;
		for(int i=0;i<cols.size();i++){
			col = cols.get(i);
			// A failed lookup is treated as the column not being present in data.
			try {pos = data.getCol(col).getIndex();}
			catch(Exception ex){pos=-1;}
			if(pos>=0){
				return pos;
			}
			for(int j=0;j<model.getRelationCnt();j++){
				rela = model.getRelation(j);
				if(rela.getType()==RelationType.detail)
					continue;
				for(int k=0;k<rela.getOwnCols().length;k++){
					if(rela.getOwnCols()[k].equals(col)){
						nextcol = rela.getSubCols()[k];
					}else if(rela.getSubCols()[k].equals(col)){
						nextcol = rela.getOwnCols()[k];
					}
					else
						nextcol = null;
					if(nextcol == null)
						continue;
					if(!cols.contains(nextcol))
						cols.add(nextcol);
					// Only the first matching pair within a relation is followed.
					break;
				}
			}
		}
		return -1;
	}
	/**
	 * 键值是否不同
	 * @param oldvals 旧键值
	 * @param newvals 新键值
	 * @return 新旧是否不同
	 */
	private static boolean keyIsDiff(Object[] oldvals,Object[] newvals){
		// A null old key means the unit has no row yet, so the first data row always adds one.
		if(oldvals==null)
			return true;
		for(int i=0;i<newvals.length;i++){
			if(!Funs.equals(newvals[i], oldvals[i]))
				return true;
		}
		return false;
	}
	/**
	 * 使用数据填充数据模型
	 * @param data  数据表
	 * @param model  数据模型(关系已经存在)
	 * @param clearData  首先必须清空模型中数据
	 * @return 处理的记录数
	 * @throws SQLException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws ClassNotFoundException 
	 */
	public static int fillDataModel(ResultUnit data,DataModel model,boolean clearData) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		if(clearData)
			model.clear();
		//1.列出模型所有单元
		ResultUnit topu = model.topUnit();
		// Every -1 return happens before any loading flag is set. When clearData is true, the
		// model has already been cleared.
		if(topu==null)
			return -1;
		List<ResultUnit> us = model.allSubUnits(topu);
		//2.对各表格初始化
		ArrayList<int[]> pks = new ArrayList<int[]>(us.size());//键的序号列表
		ArrayList<Object[]> pkvs = new ArrayList<Object[]>(us.size());//各个单元当前键值列表
		ArrayList<int[]> cols = new ArrayList<int[]>(us.size());//模型对应数据位置映射序号列表
		int[] fndpk =null;
		int fndcol = 0;
		for(int i=0;i<us.size();i++){
			topu = us.get(i);
			// A unit that owns no relation has no key: it gets a new row for every data row.
			fndpk = referedPk(model,topu);
			//3.上级单元键序号列表,初始键值为null,对应列序号映射,检查能否找到数据对应列
			pks.add(fndpk);
			// The null start key forces a new row in every unit for data row 0.
			pkvs.add(null);
			int[] colid = new int[topu.getColCnt()];
			for(int j=0;j<topu.getColCnt();j++){
				fndcol = findRefCol(model,topu.getCol(j).getName(),data);
				if(fndcol<0)
					return -1;
				colid[j] = fndcol;
			}
			cols.add(colid);
		}
		// Loading flags are turned on only after all key and column checks have passed.
		for(int i=0;i<us.size();i++){
			topu = us.get(i);
			if(topu instanceof DataUnit)
				((DataUnit)topu).setLoading(true);
		}
		//4.开始循环处理
		Object[] newkey=null;
		for(int i=0;i<data.getRowCnt();i++){
			for(int j=0;j<us.size();j++){
				topu = us.get(j);
				newkey = pks.get(j)==null?null:findKeyVal(topu,pks.get(j),cols.get(j),data,i);
				// A row is added only when the key differs from the previous data row's key. Data
				// must therefore be grouped by each unit's key, or a repeated key adds a second
				// row.
				if(newkey==null||keyIsDiff(pkvs.get(j),newkey)){
					//有新数据
					pkvs.set(j, newkey);
					//4.1.原数据集填入新的key,子单元需要初始化
					ResultRow nrow = topu.addRow();
					for(int k=0;k<topu.getColCnt();k++){
						topu.set(nrow,k, data.get(i,cols.get(j)[k]));
					}
					if(topu instanceof DataUnit)
						((DataUnit)topu).acceptRow((DataRow)nrow);
				}
			}
		}
		for(int i=0;i<us.size();i++){
			topu = us.get(i);
			if(topu instanceof DataUnit)
				((DataUnit)topu).setLoading(false);
		}
		// This is the count of data rows read, not of rows added to the model.
		return data.getRowCnt();
	}
	/**
	 *  模型填充中需要临时保存的相关信息
	 *
	 */
	static class Tabinfo{
		/**
		 * 原数据集到模型单元的列映射
		 */
		HashMap<Integer,Integer> colmap = new HashMap<Integer, Integer>(10);
		/**
		 * 键在单元中的序号
		 */
		ArrayList<Integer> keyIdx = null;
		/**
		 * 键在原数据集中的序号
		 */
		ArrayList<Integer> keydataIdx = null;
		/**
		 * 当前键值
		 */
		Object[] keyval = null;
	}
	/**
	 * 向模型加入单元和列，并将构成键的列加入到键数组中
	 * @param tabinfs 表格信息保存集合
	 * @param mdl     数据模型
	 * @param unitName 单元名
	 * @param partColnm 列名
	 * @param isKey 列是否为主键
	 * @param data 数据集
	 * @throws Exception
	 */
	private static void addUnitAndCol(Map<String,Tabinfo> tabinfs
			,DataModel mdl,String unitName,String[] partColnm,boolean isKey
			,ResultUnit data
			) throws Exception{
		ResultUnit unit = null;
		try {
			// A missing unit is detected by getUnit throwing, and is then created and added to the
			// model.
			unit = mdl.getUnit(unitName);
		}catch(Exception ex){
			unit = AppFactoryClf.getInstanceObject(ResultUnit.class);
			unit.setName(unitName);
			mdl.addUnit(unit);
		}
		Tabinfo inf = tabinfs.get(unitName);
		if(inf == null) {inf = new Tabinfo();tabinfs.put(unitName, inf);}
		for(String cnm:partColnm){
			// Relation column names must exist in data under the same name.
			addCol(inf,unit,cnm,data,data.getCol(cnm).getIndex(),isKey);
		}
	}
	/**
	 * 把数据集上列名(名字为NULL时使用原名)colnm向ResultUnit unit中加列
	 * @param inf 表格信息集合
	 * @param unit 单元
	 * @param colnm 列名(不强制)
	 * @param data　数据集
	 * @param dataColIdx 列在数据集中的位置
	 * @param isKey 主键
	 */
	private static void addCol(Tabinfo inf, ResultUnit unit, String colnm,ResultUnit data,int dataColIdx,boolean isKey){
		ResultCol dcol = data.getCol(dataColIdx);
		// A null or empty name falls back to the data column's own name.
		if(colnm==null || colnm.isEmpty())
			colnm = dcol.getName();
		int rcol = -1;
		try {
			rcol = unit.getCol(colnm).getIndex();
		} catch (Exception ex) {
			rcol = unit.addCol(colnm,dcol.getMeta().getDataType()).getIndex();
		}
		// The first mapping for a data column wins.
		if(!inf.colmap.containsKey(dataColIdx)){
			inf.colmap.put(dataColIdx,rcol);
		}
		if(!isKey)
			return;
		if(inf.keyIdx==null){
			inf.keyIdx = new ArrayList<Integer>(2);
			inf.keydataIdx = new ArrayList<Integer>(2);
		}
		// keyIdx and keydataIdx are parallel lists, so they are added to together or not at all.
		if(!inf.keyIdx.contains(rcol)){
			inf.keyIdx.add(rcol);
			inf.keydataIdx.add(dataColIdx);
		}
	}
	/**
	 * 在data中查找unit中pk值
	 * @param unit 表
	 * @param inf 列信息
	 * @param data 数据集
	 * @param rowidx 行索引
	 * @return 与遍历部分查找结果一致的值(结果键值)
	 */
	private static Object[] findKeyVal(ResultUnit unit,Tabinfo inf,ResultUnit data,int rowidx){
		// Precondition: inf.keyIdx is non-null, meaning the unit has key columns.
		Object[] vals = new Object[inf.keyIdx.size()];
		for(int i=0;i<vals.length;i++){
			vals[i] = data.get(rowidx, inf.keydataIdx.get(i));
		}
		return vals;
	}
	/**
	 * 用数据填充模型
	 * @param data 数据集
	 * @param relations 单元关系定义
	 * @param fieldCnt 单元与字段序号范围(必须包括关系中定义的字段,单元名as字段序号)
	 * @return 数据模型
	 * @throws Exception
	 */
	public static DataModel fillDataModel(ResultUnit data
			,UnitRelation []relations,Map<String,Integer[]> fieldCnt
			) throws Exception{
		//1.生成模型,设置单元关系
		DataModel mdl = AppFactoryClf.getInstanceObject(DataModel.class);
		for(UnitRelation rela:relations)
			mdl.addRelation(rela);
		HashMap<String,Tabinfo> tabinfs = new HashMap<String,Tabinfo>();//表格信息保存集合
		boolean isKey=false;
		//2.从关系解析单元和列
		for(UnitRelation rela:relations){
			addUnitAndCol(tabinfs,mdl,rela.getSubject(),rela.getSubCols(),false,data);
			// Only the owner side of a child or extension relation gets key columns. Subject
			// columns never become keys.
			isKey=(rela.getType()==RelationType.child || rela.getType()==RelationType.extension);//子从父的扩展视为子表
			addUnitAndCol(tabinfs,mdl,rela.getOwner(),rela.getOwnCols(),isKey,data);
		}
		//3.根据单元照原来列顺序添加
		Tabinfo inf =null;
		ResultUnit unit = null;
		for(Map.Entry<String, Integer[]> fcnt:fieldCnt.entrySet()){
			 inf = tabinfs.get(fcnt.getKey());
			 unit = mdl.getUnit(fcnt.getKey());
			 // The range is inclusive: {3,5} adds data columns 3, 4 and 5. The map key must name a
			 // unit that appears in the relations, or inf is null.
			 for(int i=fcnt.getValue()[0];i<=fcnt.getValue()[1];i++)
				 addCol(inf,unit,null,data,i,false);
		}
		//4.填充数据
		Object[] newkey=null;
		for(int i=0;i<data.getRowCnt();i++){
			for(int j=0;j<mdl.getUnitCnt();j++){
				unit = mdl.getUnit(j);
				inf = tabinfs.get(unit.getName());
				// A unit with no key columns gets a new row for every data row.
				if(inf.keyIdx!=null){
					newkey = findKeyVal(unit, inf, data, i);
					if(!keyIsDiff(inf.keyval, newkey))
						continue;
					inf.keyval = newkey;
				}
				ResultRow nrow = unit.addRow();
				for(Map.Entry<Integer, Integer> colm:inf.colmap.entrySet())
					unit.set(nrow, colm.getValue(), data.get(i, colm.getKey()));
			}
		}
		return mdl;
	}

}
