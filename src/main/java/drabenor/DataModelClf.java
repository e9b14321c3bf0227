/*
 * Keeps a named model of result units (tables) and of named relations between them, and fires
 * before and after events around every add or remove. A relation pairs subject columns in one unit
 * with owner columns in another. The model uses its linked child and extension relations to walk
 * parent, child and sibling units and rows, and to build EXISTS filters when it retrieves a unit
 * tree from the top down. Value edits and row deletions go through input and deleteRow, which
 * carry a key change or a deletion on to matching rows in dependent units. update gathers each
 * unit's deleted, updated and inserted rows, writes them in one transaction, then accepts or
 * rejects them in every unit. The model also writes itself to a compact JSON form and merges such
 * JSON back into its units.
 */
package drabenor;

import garvavel.DataCol;
import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.EventArgsDataRow;
import garvavel.EventArgsDataValue;
import garvavel.EventArgsModelCommit;
import garvavel.EventArgsResultUnit;
import garvavel.EventArgsUnitRelation;
import garvavel.EventArgsUnitUpdate;
import garvavel.ModelSaveReturn;
import garvavel.RelationType;
import garvavel.ResultRow;
import garvavel.ResultUnit;
import garvavel.RowState;
import garvavel.UnitRelation;

import bradetec.EventArgs;
import bradetec.EventDelegate;
import bradetec.Funs;

import dorrenex.AppFactoryClf;
import dorrenex.Conn;
import dorrenex.SqlClf;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataModelClf implements DataModel {
	private String name = "";
	/**
	 * Each unit's idx must equal its position in this list; addUnit, removeUnit and clone keep the
	 * two in step.
	 */
	private ArrayList<ResultUnit> units = new ArrayList<ResultUnit>();
	/**
	 * Relations follow the same rule as units: each idx equals the list position.
	 */
	private ArrayList<UnitRelation> relas = new ArrayList<UnitRelation>();
	/**
	 * Written only by toJson with meta, under "l"; null or empty means no "l" entry is written.
	 */
	private Map<String,Byte> limits = null;
	/**
	 * The model's own version; getVersion compares it against every unit's version.
	 */
	private String ver = "";
	private long userId = 0;
	
	/**
	 * These delegates stay null until their E... accessor is first called, and clone copies any
	 * that exist.
	 */
	private EventDelegate<EventArgsResultUnit> unitAdding;
	private EventDelegate<EventArgsResultUnit> unitAdded;
	private EventDelegate<EventArgsResultUnit> unitRemoving;
	private EventDelegate<EventArgsResultUnit> unitRemoved;
	private EventDelegate<EventArgsUnitRelation> relationAdding;
	private EventDelegate<EventArgsUnitRelation> relationAdded;
	private EventDelegate<EventArgsUnitRelation> relationRemoving;
	private EventDelegate<EventArgsUnitRelation> relationRemoved;
	private EventDelegate<EventArgs> autoAssembled;
	private EventDelegate<EventArgsModelCommit> modelCommiting;
	private EventDelegate<EventArgsModelCommit> modelCommited;
	
	private String sourceClass = "";
	public String getSourceClass() {
		return this.sourceClass;
	}
	public void setSourceClass(String sourceClass) {
		this.sourceClass = sourceClass;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Map<String,Byte> getLimits() {
		return this.limits;
	}
	public void setLimits(Map<String,Byte> lmt) {
		this.limits = lmt;
	}
	
	public String getSelfVersion() {
		return this.ver;
	}
	public void setSelfVersion(String ver) {
		this.ver = ver;
	}
	/**
	 * Picks the greatest version string by String.compareTo, which compares characters, not
	 * numbers: with ver "" and units at "2" and "10", the result is "2", because '2' sorts after
	 * '1'.
	 */
	public String getVersion() {
		String mx = this.ver;
		for(ResultUnit u : this.units) {
			if(u.getVersion().compareTo(mx)>0) { mx = u.getVersion(); }
		}
		return mx;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public int getUnitCnt() {
		return this.units.size();
	}
	public int getRelationCnt() {
		return this.relas.size();
	}
	
	/**
	 * Collects the relations that name the unit as subject or owner. otherExist true keeps those
	 * whose other end is a unit now in the model; false keeps those whose other end is absent.
	 * Names are matched here with case-sensitive equals.
	 */
	private List<UnitRelation> getUnitRelation(ResultUnit unit, boolean otherExist){
		ArrayList<UnitRelation> rtn = new ArrayList<UnitRelation>(); 
		UnitRelation rel = null;
		String oname = null;
		for(int i=0;i<this.relas.size();i++) {
			rel = this.getRelation(i);
			oname = null;
			if(rel.getSubject().equals(unit.getName())) {
				oname = rel.getOwner();
			}else if(rel.getOwner().equals(unit.getName())){
				oname = rel.getSubject();
			}
			if(oname == null) continue;
			boolean exist = true;
			// getUnit throws when the name is absent, so a caught exception means the other end is
			// missing.
			try {
				this.getUnit(oname);
			}catch(Exception e) {
				exist = false;
			}
			if(exist == otherExist) rtn.add(rel);
		}
		return rtn;
	}
	
	/**
	 * True only when cols names exactly the primary key columns of du. With key (A,B): {B,A} gives
	 * pkcnt 2, pkfnd 2 and length 2, so true; {A} gives pkfnd 1, so false; {A,B,C} gives length 3,
	 * so false.
	 */
	private boolean justPk(DataUnit du, String[] cols) {
		int pkcnt = 0;
		int pkfnd = 0;
		for(int i=0;i<du.getColCnt();i++) {
			DataCol dcol = du.getDataCol(i);
			if(dcol.getDataMeta().isInPk()) {
				pkcnt++;
				for(int j=0;j<cols.length;j++) {
					if(cols[j].equals(dcol.getName()))  { pkfnd++;break; }
				}
			}
		}
		if(pkcnt == pkfnd && pkfnd == cols.length) return true;
		return false;
	}
	
	/**
	 * Rejects null and any name already present, compared case-insensitively. unitAdding fires
	 * before the list changes, so a handler that throws stops the add. Then the back-reference and
	 * idx are set. Relations whose other end is already present become linked. A child relation
	 * whose subject columns are exactly the subject unit's primary key becomes an extension.
	 */
	@Override
	public ResultUnit addUnit(ResultUnit unit) {
		if(unit == null) throw new IllegalArgumentException("unit can't be null");
		ResultUnit ouni = null;
		// A missing name makes getUnit throw, which here means the name is free.
		try {
			ouni = this.getUnit(unit.getName());
		}catch(Exception e) { ouni = null; }
		if(ouni != null) 
			throw new IllegalArgumentException("this model ["+this.name+"] already has the unit ["+unit.getName()+"]");
		EventArgsResultUnit arg = new EventArgsResultUnit(this,unit);
		this.EunitAdding().handleEvent(arg);
		((ResultUnitClf)unit).model = this;
		((ResultUnitClf)unit).idx = this.units.size();
		this.units.add(unit);
		this.EunitAdded().handleEvent(arg);
		
		// A relation added before both of its units exist stays unlinked until the second unit
		// arrives here.
		List<UnitRelation> rels = this.getUnitRelation(unit, true);
		for(UnitRelation rel : rels) {
			// Relations that are already linked are skipped, so their type is not checked again.
			if(rel.isLinked()) continue;
			rel.setLinked(true);
			if(rel.getType()!=RelationType.child) continue;
			// The subject may be the unit just added or a unit already in the model.
			ouni = rel.getSubject().equals(unit.getName())?unit:this.getUnit(rel.getSubject());
			if(ouni instanceof DataUnit) {
				if(justPk((DataUnit)ouni,rel.getSubCols())) {
					rel.setType(RelationType.extension);
				}
			}
		}
		return unit;
	}
	@Override
	public DataUnit addUnit(String tableName) throws Exception {
		DataUnit unit = AppFactoryClf.getInstanceDataUnit(tableName); 
		this.addUnit(unit);
		return unit;
	}
	/**
	 * Fires unitRemoving, shifts the indexes of later units down and removes the unit. Relations
	 * to units still present fall back from extension to child and become unlinked. Relations
	 * whose other end is also gone are removed outright.
	 */
	@Override
	public ResultUnit removeUnit(ResultUnit unit) {
		if(unit == null) throw new IllegalArgumentException("unit can't be null");
		EventArgsResultUnit arg = new EventArgsResultUnit(this,unit);
		this.EunitRemoving().handleEvent(arg);
		// Removing index 1 from [A,B,C] lowers C's idx from 2 to 1 before the list itself shifts.
		for(int i=unit.getIndex()+1;i<this.units.size();i++) {
			((ResultUnitClf)this.units.get(i)).idx--;
		}
		this.units.remove(unit.getIndex());
		this.EunitRemoved().handleEvent(arg);
		
		// The unit is no longer in the list here, so otherExist true selects relations whose other
		// end remains.
		List<UnitRelation> rels = this.getUnitRelation(unit, true);
		for(UnitRelation rel : rels) {
			if(rel.getType() == RelationType.extension) rel.setType(RelationType.child);
			rel.setLinked(false);
		}
		rels = this.getUnitRelation(unit, false);
		for(UnitRelation rel : rels) {
			this.removeRelation(rel);
		}
		return unit;
	}
	@Override
	public ResultUnit removeUnit(int unitIndex) {
		return this.removeUnit(this.getUnit(unitIndex));
	}
	@Override
	public ResultUnit removeUnit(String unitName){
		return this.removeUnit(this.getUnit(unitName));
	}
	@Override
	public ResultUnit getUnit(int unitIndex) {
		return this.units.get(unitIndex);
	}
	/**
	 * Matching is case-insensitive. The uppercasing changes only the name shown in the exception
	 * message.
	 */
	@Override
	public ResultUnit getUnit(String unitName) {
		if(unitName == null || unitName.isEmpty()) 
			throw new IllegalArgumentException("unit name can't be null or empty");
		unitName = unitName.toUpperCase();
		for(ResultUnit uni : this.units) {
			if(uni.getName().equalsIgnoreCase(unitName)) return uni;
		}
		throw new NoSuchElementException("this model ["+this.name+"] has no such unit ["+unitName+"]");
	}
	@Override
	public DataUnit getDataUnit(int unitIndex) {
		return (DataUnit)this.getUnit(unitIndex);
	}
	@Override
	public DataUnit getDataUnit(String unitName) {
		return (DataUnit)this.getUnit(unitName);
	}
	
	@Override
	public UnitRelation addRelation(UnitRelation relation) {
		if(relation == null) throw new IllegalArgumentException("relation can't be null");
		UnitRelation ouni = null;
		try {
			ouni = this.getRelation(relation.getName());
		}catch(Exception e) { ouni = null; }
		if(ouni != null) 
			throw new IllegalArgumentException("this model ["+this.name+"] "+
		              "already has the relation ["+relation.getName()+"]");
		EventArgsUnitRelation arg = new EventArgsUnitRelation(this,relation);
		this.ErelationAdding().handleEvent(arg);
		((UnitRelationClf)relation).model = this;
		((UnitRelationClf)relation).idx = this.relas.size();
		this.relas.add(relation);
		this.ErelationAdded().handleEvent(arg);
		return relation;
	}
	@Override
	public UnitRelation removeRelation(UnitRelation relation) {
		if(relation == null) throw new IllegalArgumentException("relation can't be null");
		EventArgsUnitRelation arg = new EventArgsUnitRelation(this,relation);
		this.ErelationRemoving().handleEvent(arg);
		for(int i=relation.getIndex()+1;i<this.relas.size();i++) {
			((UnitRelationClf)this.relas.get(i)).idx--;
		}
		this.relas.remove(relation.getIndex());
		this.ErelationRemoved().handleEvent(arg);
		return relation;
	}
	@Override
	public UnitRelation removeRelation(int relationIndex) {
		return this.removeRelation(this.getRelation(relationIndex));
	}
	@Override
	public UnitRelation removeRelation(String relationName) {
		return this.removeRelation(this.getRelation(relationName));
	}
	@Override
	public UnitRelation getRelation(int relationIndex) {
		return this.relas.get(relationIndex);
	}
	@Override
	public UnitRelation getRelation(String relationName) {
		if(relationName == null || relationName.isEmpty()) 
			throw new IllegalArgumentException("relation name can't be null or empty");
		relationName = relationName.toUpperCase();
		for(UnitRelation uni : this.relas) {
			if(uni.getName().equalsIgnoreCase(relationName)) return uni;
		}
		throw new NoSuchElementException("this model ["+this.name+"] has no such relation ["+relationName+"]");
	}

	
	@Override
	public List<UnitRelation> findChildRelation(ResultUnit unit, boolean findChild) {
		return this.findRelation(unit,findChild,true,new RelationType[] {RelationType.child,RelationType.extension});
	}
	
	@Override
	public List<UnitRelation> findRelation(ResultUnit unit, boolean findSub, boolean mustLinked, 
	                                       RelationType[] findTypes) {
		List<UnitRelation> rs = new ArrayList<UnitRelation>();
		String sname = unit.getName();
		for(UnitRelation rela : this.relas) {
			if(mustLinked && !rela.isLinked()) continue;
			if(Funs.indexOfArray(findTypes, rela.getType(), 0)<0) continue;
			if(  (findSub?rela.getOwner():rela.getSubject())
					.equalsIgnoreCase(sname)) 
				rs.add(rela);
		}
		return rs;
	}

	@Override
	public List<DataRow> findDataRows(DataRow row, UnitRelation rela, 
			boolean findSub, RowState[] excludeStates) {
		List<DataRow> rtn = new ArrayList<DataRow>();
		if(row == null || rela == null) return rtn;
		DataUnit uval = row.getDataUnit();
		DataUnit ufnd = null;
		String[] cval = null,cfnd = null;
		String unm = uval.getName();
		List<Integer> excludeRows = null;
		
		if(unm.equalsIgnoreCase(rela.getSubject())) {
			if(findSub) {
				ufnd = uval;
				cval = rela.getSubCols();
				cfnd = cval;
				excludeRows=new ArrayList<Integer>(1);
				excludeRows.add(row.getIndex());
			}else {
				ufnd = this.getDataUnit(rela.getOwner());
				cval = rela.getSubCols();
				cfnd = rela.getOwnCols();
			}
		}else if(unm.equalsIgnoreCase(rela.getOwner())){
			if(findSub) {
				ufnd = this.getDataUnit(rela.getSubject());
				cval = rela.getOwnCols();
				cfnd = rela.getSubCols();
			}else {
				// The owner row is its own answer; ufnd stays null, so the method returns just
				// below.
				rtn.add(row);
			}
		}
		// A row whose unit is neither end of the relation gives an empty list.
		if(ufnd == null) return rtn;
		// The pair count comes from the subject columns, so cval[i] and cfnd[i] are taken as
		// paired positions in the two column lists.
		int ccnt = rela.getSubCols().length;
		List<DataCol> cols = new ArrayList<DataCol>(ccnt);
		List<Object> vals = new ArrayList<Object>(ccnt);
		for(int i=0;i<ccnt;i++) {
			cols.add(ufnd.getDataCol(cfnd[i]));
			vals.add(uval.get(row,cval[i]));
		}
		// The search starts at row 0; rows in any of excludeStates are left out by the unit's own
		// search.
		return ufnd.findDataRows(0, cols, vals, excludeRows, excludeStates);
	}
	
	@Override
	public ResultUnit parent(UnitRelation relation) {
		try{
			return this.getUnit(relation.getOwner());
		}catch(Exception ex) {
			return null;
		}
	}
	
	@Override
	public ResultUnit child(UnitRelation relation) {
		try{
			return this.getUnit(relation.getSubject());
		}catch(Exception ex) {
			return null;
		}
	}
	
	@Override
	public ResultUnit parent(ResultUnit unit) {
		List<UnitRelation> rs = this.findChildRelation(unit, false);
		try{
			return this.getUnit(rs.get(0).getOwner());
		}catch(Exception ex) {
			return null;
		}
	}

	@Override
	public ResultRow parentRow(ResultRow row) {
		ResultUnit c = row.getUnit();
		List<UnitRelation> rs = this.findChildRelation(c, false);
		if(rs.size() == 0) return null;
		UnitRelation rela = rs.get(0);
		if(rela == null || rela.getOwnCols() == null||rela.getSubCols()==null) return null;
		if(rela.getOwnCols().length != rela.getSubCols().length) return null;
		ResultUnit p = null;
		try {
			p = this.getUnit(rela.getOwner());
		}catch(Exception ex) {
			return null;
		}
		boolean fnd = false;
		for(int i=0;i<p.getRowCnt();i++) {
			fnd = true;
			for(int j=0;j<rela.getSubCols().length;j++) {
				if(! Funs.equals(p.get(i,rela.getOwnCols()[j]) , c.get(row,rela.getSubCols()[j])) ) {
					fnd = false;
					break;
				}
			}
			if(fnd) return p.getRow(i);
		}
		return null;
	}

	@Override
	public List<ResultRow> siblingRows(ResultRow row) {
		ResultUnit c = row.getUnit();
		List<UnitRelation> rs = this.findChildRelation(c, false);
		List<ResultRow> rtn = new ArrayList<ResultRow>();
		if(rs.size() == 0) return rtn;
		UnitRelation rela = rs.get(0);
		ResultRow sib = null;
		String colnm = null;
		boolean fnd = false;
		for(int i=0;i<c.getRowCnt();i++) {
			sib = c.getRow(i);
			if(sib == row) continue;
			fnd = true;
			for(int j=0;j<rela.getSubCols().length;j++) {
				colnm = rela.getSubCols()[j];
				if(! Funs.equals(c.get(sib,colnm) , c.get(row,colnm)) ) {
					fnd = false;
					break;
				}
			}
			if(fnd) rtn.add(sib);
		}
		return rtn;
	}

	@Override
	public List<ResultUnit> children(ResultUnit unit) {
		List<ResultUnit> us = new ArrayList<ResultUnit>();
		List<UnitRelation> rs = this.findChildRelation(unit, true);
		ResultUnit u = null;
		for(UnitRelation r : rs) {
			try {
				u = this.getUnit(r.getSubject());
				us.add(u);
			}catch(Exception e) {}
		}
		return us;
	}
	
	@Override
	public ResultUnit child(ResultUnit unit, UnitRelation relation) {
		switch(relation.getType()) {
		case user:case detail:
			throw new IllegalArgumentException("relation can't be the type of detail or user");
		default:
			if(!relation.getOwner().equalsIgnoreCase(unit.getName())) 
				throw new IllegalArgumentException("the relation is not about the unit's child");	
		}
		
		try {
			return this.getUnit(relation.getSubject());
		}catch(Exception ex) {
			return null;
		}
	}
	
	@Override
	public List<ResultRow> childRows(ResultRow row,UnitRelation relation){
		List<ResultRow> rtn = new ArrayList<ResultRow>();
		ResultUnit p = row.getUnit();
		ResultUnit c = this.child(p, relation);
		if(c == null) return rtn;
		ResultRow crow = null;
		boolean fnd = false;
		for(int i=0;i<c.getRowCnt();i++) {
			crow = c.getRow(i);
			fnd = true;
			for(int j=0;j<relation.getSubCols().length;j++) {
				if(! Funs.equals(c.get(crow,relation.getSubCols()[j]) 
						                            , p.get(row,relation.getOwnCols()[j])) ) {
					fnd = false;
					break;
				}
			}
			if(fnd) rtn.add(crow);
		}
		return rtn;
	}
	
	@Override
	public ResultUnit topUnit() {
		if(this.units.size()<=0) return null;
		ResultUnit pu = this.units.get(0);
		ResultUnit cu = null;
		do{
			cu = pu;
			pu = this.parent(cu);
		}while(pu != null);
		return cu;
	}
	
	@Override
	public List<ResultUnit> allSubUnits(ResultUnit unit) {
		if(this.units.size()<=0) return new ArrayList<ResultUnit>(0);
		List<ResultUnit> rtn = new ArrayList<ResultUnit>(this.units.size());
		List<ResultUnit> cus = null;
		rtn.add(unit);
		for(int i=0;i<rtn.size();i++) {
			cus = this.children(rtn.get(i));
			rtn.addAll(cus);
		}
		return rtn;
	}
	
	@Override
	public void clear() {
		for(ResultUnit u : this.units) {
			u.clear();
		}
	}

	@Override
	public DataModel clone() {
		DataModelClf newmd = new DataModelClf();
		newmd.name=this.name;
		newmd.sourceClass = this.sourceClass;
		for(int i=0;i<this.getUnitCnt();i++) {
			DataUnitClf newtab = (DataUnitClf)this.getDataUnit(i).clone();
			newtab.model = newmd;
			newtab.idx = i;
			newmd.units.add(newtab);
		}
		for(int i=0;i<this.getRelationCnt();i++) {
			UnitRelationClf newrel = (UnitRelationClf)this.getRelation(i).clone();
			newrel.model = newmd;
			newrel.idx = i;
			newmd.relas.add(newrel);
		}
		newmd.unitAdding = this.unitAdding==null?null:this.unitAdding.clone();
		newmd.unitAdded = this.unitAdded==null?null:this.unitAdded.clone();
		newmd.unitRemoving = this.unitRemoving==null?null:this.unitRemoving.clone();
		newmd.unitRemoved = this.unitRemoved==null?null:this.unitRemoved.clone();
		newmd.relationAdding = this.relationAdding==null?null:this.relationAdding.clone();
		newmd.relationAdded = this.relationAdded==null?null:this.relationAdded.clone();
		newmd.relationRemoving = this.relationRemoving==null?null:this.relationRemoving.clone();
		newmd.relationRemoved = this.relationRemoved==null?null:this.relationRemoved.clone();
		newmd.autoAssembled = this.autoAssembled==null?null:this.autoAssembled.clone();
		newmd.modelCommiting = this.modelCommiting==null?null:this.modelCommiting.clone();
		newmd.modelCommited = this.modelCommited==null?null:this.modelCommited.clone();
		return newmd;
	}
	
	@Override
	public ModelSaveReturn update(ModelSaveReturn rtns) throws Exception {
		return this.update(null,rtns);
	}
	
	@Override
	public ModelSaveReturn update(Conn con, ModelSaveReturn rtns) throws Exception {
		System.out.println("model["+this.name+"] updte begin check at "+(new Date()).getTime());
		// Top-down order; every later loop indexes updunits and the three row lists by the same
		// position.
		List<ResultUnit> units = this.allSubUnits(this.topUnit());
		List<DataUnitClf> updunits = new ArrayList<DataUnitClf>(units.size());
		List<List<DataRow>> delrows = new ArrayList<List<DataRow>>(units.size());
		List<List<DataRow>> updrows = new ArrayList<List<DataRow>>(units.size());
		List<List<DataRow>> insrows = new ArrayList<List<DataRow>>(units.size());
		DataUnitClf unit = null;
		for(int i=0;i<units.size();i++) {
			// Units that are not DataUnitClf are left out, so the four parallel lists stay the
			// same length.
			if(! (units.get(i) instanceof DataUnitClf)) continue;
			unit = (DataUnitClf)units.get(i);
			List<DataRow> delrow = new ArrayList<DataRow>();
			List<DataRow> updrow = new ArrayList<DataRow>();
			List<DataRow> insrow = new ArrayList<DataRow>();
			// saveChk sorts the unit's pending rows into the three lists supplied.
			unit.saveChk(delrow, updrow, insrow);
			updunits.add(unit);
			delrows.add(delrow);
			updrows.add(updrow);
			insrows.add(insrow);
		}
		EventArgsUnitUpdate[] args = new EventArgsUnitUpdate[updunits.size()];
		EventArgsUnitUpdate[] iargs = new EventArgsUnitUpdate[updunits.size()];
		boolean rtn = true; 
		boolean first = (con==null);
		try {
			System.out.println("model["+this.name+"] updting Con open & tx at "+(new Date()).getTime());
			if(first) {
				// The connection comes from the first data unit, which is the top-most one in the
				// list.
				con = updunits.get(0).getConn(true);
				con.beginTransaction();
			}
			//del pre unit
			for(int i=updunits.size()-1;i>=0;i--) {
				// Every saveBefore for deletes runs before any saveDel. A null entry marks a unit
				// with nothing to delete, and the next two loops skip it.
				args[i] = 
					delrows.get(i).size()>0?updunits.get(i).saveBefore(delrows.get(i), true, con, rtns.userId):null;
			}
			// deletes run from the lowest sub unit up to the top unit
			for(int i=updunits.size()-1;i>=0;i--) {
				if(args[i] != null) rtns = updunits.get(i).saveDel(delrows.get(i),con,rtns);
			}
			// After-delete steps start only once all deletes have run.
			for(int i=updunits.size()-1;i>=0;i--) {
				if(args[i] != null) updunits.get(i).saveAfter(args[i]);
			}
			//update pre unit
			for(int i=0;i<updunits.size();i++) {
				args[i] = 
					updrows.get(i).size()>0?updunits.get(i).saveBefore(updrows.get(i), false, con, rtns.userId):null;
				//ins pre unit
				iargs[i] = 
					insrows.get(i).size()>0?updunits.get(i).saveBefore(insrows.get(i), false, con, rtns.userId):null;
			}
			for(int i=0;i<updunits.size();i++) {
				// Within each unit, its updates are written before its inserts.
				if(args[i] != null) rtns = updunits.get(i).saveUpd(updrows.get(i),con,rtns);
				if(iargs[i] != null) rtns = updunits.get(i).saveIns(insrows.get(i),con,rtns);
			}
			for(int i=0;i<updunits.size();i++) {
				if(args[i] != null) updunits.get(i).saveAfter(args[i]);
				if(iargs[i] != null) updunits.get(i).saveAfter(iargs[i]);
			}
			System.out.println("model["+this.name+"] updting commit at "+(new Date()).getTime());
			// The committing event gets every row list and the open connection before commit. An
			// exception from a handler lands in the catch below, which rolls back when this call
			// owns the transaction.
			EventArgsModelCommit mdarg = new EventArgsModelCommit(this,delrows,updrows,insrows,con);
			this.EupdateCommiting().handleEvent(mdarg);
			if(first) con.commit();
			this.EupdateCommited().handleEvent(mdarg);
		}catch(Exception ex) {
			System.out.println("model["+this.name+"] updting error at "+(new Date()).getTime());
			// rtn false makes the finally block reject the changes instead of accepting them; the
			// exception is rethrown after any rollback.
			rtn = false;
			try {
				if(first&& con != null) con.rollback();
			}catch(SQLException exx){
				exx.printStackTrace();
			}
			throw ex;
		}finally {
			// Closes only a connection opened here. Then, bottom-up, every unit either accepts or
			// rejects its three row lists.
			if(first && con != null) updunits.get(0).closeConn(con);
			if(rtn) {
				for(int i=updunits.size()-1;i>=0;i--) {
					updunits.get(i).saveAccept(delrows.get(i),updrows.get(i), insrows.get(i));
				}
			}else {
				for(int i=updunits.size()-1;i>=0;i--) {
					updunits.get(i).saveReject(delrows.get(i),updrows.get(i), insrows.get(i));
				}
			}
		}
		System.out.println("model["+this.name+"] updted at "+(new Date()).getTime());
		return rtns;
	}
	
	@Override
	public void input(DataUnit unit, DataCol col, Object value) {
		if(! (unit instanceof DataUnitClf)) return;
		DataUnitClf u = (DataUnitClf)unit;
		EventArgsDataValue arg = u.inputChk(col, value); if(arg == null) return ;
		List<EventArgsDataValue> subargs = syncSubKey(u,arg);
		for(EventArgsDataValue sub : subargs) {
			if(!(sub.getSource() instanceof DataUnitClf)) continue;
			u = ((DataUnitClf)sub.getSource());
			if(sub != arg) u.checkUsed(sub.getRow(),sub.getCol(),sub.getNewValue());
			u.inputBefore(sub);
		}
		for(EventArgsDataValue sub : subargs) {
			if(!(sub.getSource() instanceof DataUnitClf)) continue;
			((DataUnitClf)sub.getSource()).inputDo(sub);
		}
		for(EventArgsDataValue sub : subargs) {
			if(!(sub.getSource() instanceof DataUnitClf)) continue;
			((DataUnitClf)sub.getSource()).inputAfter(sub);
		}
	}
	public List<EventArgsDataValue> syncSubKey(DataUnit u, EventArgsDataValue arg) {
		// Breadth-first over a growing list. For a change to a primary key column, each linked
		// child, extension or user relation owned by that unit whose owner columns include the
		// column yields changes to the paired subject column in matching, non-deleted rows. If
		// A.ID goes from 5 to 6 and B.AID refers to A.ID, each B row with AID 5 gets a change to
		// 6; if AID is in B's key, C follows in turn.
		List<EventArgsDataValue> rtn = new ArrayList<EventArgsDataValue>();
		rtn.add(arg);
		RelationType[] relaTypes = 
			new RelationType[] {RelationType.child,RelationType.extension,RelationType.user};
		RowState[] rowStates = new RowState[] {RowState.deleted};
		for(int i=0;i<rtn.size();i++) {
			DataCol ucol = rtn.get(i).getCol();
			// Changes to non-key columns, or from sources that are not DataUnit, do not cascade.
			if(!(ucol.getDataMeta().isInPk() && rtn.get(i).getSource() instanceof DataUnit )) continue;
			DataUnit usub = (DataUnit)rtn.get(i).getSource();
			List<UnitRelation> rs = this.findRelation(usub, true, true, relaTypes);
			int idx;String ccolname;DataUnit cunit;
			for(UnitRelation r : rs) {
				idx = r.indexOfOwnCol(ucol.getName());
				if(idx<0) continue;
				ccolname = r.getSubCols()[idx];
				cunit = this.getDataUnit(r.getSubject());
				// Rows are matched on values still in place, since inputDo has not run yet; each
				// cascaded change takes the new value of the original edit.
				List<DataRow> rows = this.findDataRows(rtn.get(i).getRow(), r, true, rowStates);
				for(DataRow crow : rows) {
					rtn.add(new EventArgsDataValue(cunit, crow, cunit.getDataCol(ccolname),
							crow.get(ccolname), arg.getNewValue()));
				}
			}
		}
		return rtn;
	}
	@Override
	public DataRow deleteRow(DataUnit unit, DataRow row) {
		if(! (unit instanceof DataUnitClf)) return null;
		DataUnitClf u = (DataUnitClf)unit;
		EventArgsDataRow arg = u.deleteChk(row); if(arg == null) return null;
		
		List<EventArgsDataRow> subargs = syncDelSub(u,arg);
		for(int i=subargs.size()-1;i>=0;i--) {
			EventArgsDataRow sub = subargs.get(i);
			if(sub.getSource() instanceof DataUnitClf) {
				u = ((DataUnitClf)sub.getSource());
				if(sub != arg) u.checkUsed(sub.getRow());
				u.deleteBefore(sub);
			}
		}
		for(int i=subargs.size()-1;i>=0;i--) {
			EventArgsDataRow sub = subargs.get(i);
			if(sub.getSource() instanceof DataUnitClf) {
				u = ((DataUnitClf)sub.getSource());
				int newpos = u.deleteDo(sub);
				u.deleteAfter(sub,newpos);
			}
		}
		return row;
	}
	private List<EventArgsDataRow> syncDelSub(DataUnitClf u, EventArgsDataRow arg) {
		// Breadth-first, like syncSubKey, over rows instead of values. The relation list is looked
		// up again only when an entry's unit differs from the previous entry's unit. Rows already
		// in the deleted state are not collected.
		List<EventArgsDataRow> rtn = new ArrayList<EventArgsDataRow>();
		rtn.add(arg);
		DataUnit oldu = null;DataUnit newu;
		List<UnitRelation> rs = null;
		RelationType[] relaTypes = 
				new RelationType[] {RelationType.child,RelationType.extension,RelationType.user};
		RowState[] rowStates = new RowState[] {RowState.deleted};
		for(int i=0;i<rtn.size();i++) {
			newu = (DataUnit)rtn.get(i).getSource();
			if(newu != oldu) {
				rs = this.findRelation(newu, true, true,relaTypes);
				oldu = newu;
			}
			for(int j=0;j<rs.size();j++) {
				List<DataRow> rows = this.findDataRows(rtn.get(i).getRow(), rs.get(j), true,rowStates);
				for(int k=0;k<rows.size();k++) {
					DataRow row = rows.get(k);
					rtn.add(new EventArgsDataRow(row.getDataUnit(),row));
				}
			}
		}
		return rtn;
	}
	
	@Override
	public int retrieve(DataUnit topUnit,String sqlWhere, 
			            Map<String,Object> vals, boolean clearData,Conn con) throws Exception{
		List<ResultUnit> tabs = this.allSubUnits(topUnit);
		int tot = 0;
		DataUnit u;
		for(int i=0;i<tabs.size();i++) {
			// Every unit in the subtree is cast to DataUnit here.
			u = (DataUnit)tabs.get(i);
			Map<String,Object> uvals = new HashMap<String,Object>();
			String where = linkwhere(topUnit,u,sqlWhere,uvals);
			if(vals != null) uvals.putAll(vals);
			tot += u.retrieve(where, uvals, clearData, con);
		}
		return tot;
	}
	/**
	 * Walks from unit up to topUnit through each first child relation. Each owner table goes into
	 * FROM, and each column pair becomes a join condition. The values held by the owners' custom
	 * queries go into ownVals.
	 */
	private String linkwhere(ResultUnit topUnit, ResultUnit unit, String sqlWhere, Map<String,Object> ownVals) {
		// The top unit is queried with the caller's where string unchanged, null included.
		if( unit == topUnit ) return sqlWhere;
		if(sqlWhere == null) sqlWhere = ""; else sqlWhere = sqlWhere.trim();
		StringBuilder sbTab = new StringBuilder();
		StringBuilder sbWhere = new StringBuilder();
		ResultUnit tab = unit;
		List<UnitRelation> rs;
		UnitRelation r;
		while(tab != topUnit) {
			// Only the first parent relation of each unit on the path is followed.
			rs = findChildRelation(tab,false);
			r = rs.get(0);
			if(sbTab.length()>0) sbTab.append(",");
			String tabnm = this.getDataUnit(r.getOwner()).getDbFullName();
			SqlClf osql = ((DataUnitClf)this.getDataUnit(r.getOwner())).rdr.getSql();
			String sql = osql.getOriFix();
			// Any original SQL other than a plain select of the full table name counts as a custom
			// query.
			if(!sql.equals("SELECT * FROM "+tabnm)) {
				for(Iterator<Map.Entry<String,Object>> it = osql.parmIterator(); it.hasNext();) {
					Map.Entry<String,Object> pm = it.next();
					ownVals.put(pm.getKey(), pm.getValue());
				}
				// a custom owner query becomes a sub-select of the owner's own columns, aliased
				// with the table name, so joined columns can't clash with the caller's where
				String sqlStru = Funs.sqlClear2Struct(Funs.sqlClearQuote(sql));
				sbTab.append("(SELECT ").append(tabnm).append(".*")
				     .append(sql.substring(sqlStru.indexOf(" FROM ")))
				     .append(") ");
			}
			sbTab.append(tabnm);
			for(int i=0;i<r.getSubCols().length;i++) {
				if(sbWhere.length()>0) sbWhere.append(" AND ");
				// The join conditions use the relation's subject and owner names, while FROM uses
				// the full database names.
				sbWhere.append(r.getSubject())
				       .append(".").append(r.getSubCols()[i])
				       .append(" = ")
				       .append(r.getOwner())
				       .append(".").append(r.getOwnCols()[i]);
			}
			tab = this.getUnit(r.getOwner());
		}
		// For C under B under A with sqlWhere "A.X=1": EXISTS(SELECT 1 FROM B,A WHERE C.K=B.K AND
		// B.J=A.J AND (A.X=1)), with B and A as their full db names.
		return "EXISTS(SELECT 1 FROM "+sbTab.toString()+" WHERE "+sbWhere.toString()+
		  ("".equals(sqlWhere)?"":" AND ("+sqlWhere+")")+")";
	}
	
	/**
	 * Appends the strings comma-separated and in double quotes, writing a null element as an empty
	 * quoted string.
	 */
	private void strArrInsertJson(StringBuilder sb, String[] arr){
		for(int i=0;i<arr.length;i++) {
			if(i>0) sb.append(",");
			sb.append("\"").append(arr[i]==null?"":arr[i]).append("\"");
		}
	}
	
	@Override
	public String toJson(boolean hasMeta,boolean hasData) {
		if(!hasMeta && !hasData) return "";
		StringBuilder sb = new StringBuilder();
		sb.append("{\"t\":\"DataModel\"");
		sb.append(",\"c\":\"" + this.sourceClass + "\"");
		sb.append(",\"n\":\"" + this.name + "\"");
		sb.append(",\"u\":[");
		for(int i=0;i<this.units.size();i++) {
			if(i>0) sb.append(",");
			sb.append(this.units.get(i).toJson(hasMeta,hasData));
		}
		sb.append("]");
		if(hasMeta) {
			Map<String,Byte> pl = this.getLimits();
			if(pl != null && pl.size()>0) {
				sb.append(",\"l\":{");
				Set<Map.Entry<String, Byte>> kset = pl.entrySet();
				int ki = 0;
				for(Map.Entry<String, Byte> entry : kset) {
					if(ki>0) sb.append(",");
					sb.append("\"").append(entry.getKey()).append("\":").append(entry.getValue());
					ki++;
				}
				sb.append("}");
			}
			sb.append(",\"r\":[");
			UnitRelation ur=null;RelationType rt=null;int rCnt = 0;
			for(int i=0;i<this.relas.size();i++) {
				ur=this.relas.get(i);
				if(!ur.isLinked()) continue;
				rt=ur.getType();
				switch(rt) {
				case detail:
					break;
				default:
					if(rCnt>0)sb.append(",");
					sb.append("{")
					  .append("\"n\":\""+ur.getName()+"\"")
					  .append(",\"s\":\""+ur.getSubject()+"\"")
					  .append(",\"o\":\""+ur.getOwner()+"\"")
					  .append(",\"t\":\""+rt.name()+"\"")
					  .append(",\"sc\":[");
					this.strArrInsertJson(sb, ur.getSubCols());
					sb.append("]")
					  .append(",\"oc\":[");
					this.strArrInsertJson(sb, ur.getOwnCols());
					sb.append("]")
					  .append("}");
					rCnt++;
				}
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public JSONObject jsonCheck(String json) {
		return jsonCheckStatic(json);
	}
	public static JSONObject jsonCheckStatic(String json) {
		// Returns null if parsing fails, if any of "t", "c" and "n" is missing or not a string, if
		// "u" is not an array, if t is not "DataModel", or if n is blank after trimming; otherwise
		// it returns the parsed object.
		JSONObject jo = null;
		String type,name;
		try {
			jo = new JSONObject(json);
			type = jo.getString("t").trim();
			name = jo.getString("c").trim();
			name = jo.getString("n").trim();
			jo.getJSONArray("u");
		}catch(Exception e) {
			return null;
		}
		if(type==null || !type.equals("DataModel")) return null;
		if(name == null || name.isEmpty()) return null;
		return jo;
	}
	public void joMerge(JSONObject jo) throws Exception {
		// Each unit entry is matched by name and split into data and row parts; an unknown name
		// makes getDataUnit throw. Units in the JSON are then handled top-down in two passes:
		// parts 0 to 2 are loaded with the loading flag set, and their counts are kept; parts 1 to
		// 3 are applied at a running offset.
		JSONArray us = jo.getJSONArray("u");
		int ucnt = us.length();
		JSONObject u = null;String name= null;
		DataUnitClf du=null;
		JSONArray[] cols,rows;
		int[] rcnt;
		Map<DataUnitClf,JSONArray[]> udatas = new HashMap<DataUnitClf,JSONArray[]>(ucnt);
		Map<DataUnitClf,JSONArray[]> urows = new HashMap<DataUnitClf,JSONArray[]>(ucnt);
		Map<DataUnitClf,int[]> uRcnt = new HashMap<DataUnitClf,int[]>(ucnt);
		for(int i=0;i<ucnt;i++) {
			u = us.getJSONObject(i);
			name = u.getString("n").trim();
			du = (DataUnitClf)this.getDataUnit(name); 
			udatas.put(du,du.getJsonDataPart(u));
			urows.put(du,du.getJsonRowsPart(u));
		}
		String[] keys = new String[] {"o","d","u","i"};
		List<ResultUnit> allu = this.allSubUnits(this.topUnit());
		for(int i=0;i<allu.size();i++) {
			du = (DataUnitClf)allu.get(i);
			rcnt = new int[keys.length];
			cols = udatas.get(du);if(cols==null) continue;
			rows = urows.get(du);
			du.setLoading(true);
			// Loading covers keys "o", "d" and "u" only, so rcnt[3] stays 0.
			for(int j=0;j<3;j++) {
				rcnt[j] = du.unitJoLoadUnit(cols[j], keys[j], rows[j]);
			}
			du.setLoading(false);
			uRcnt.put(du, rcnt);
		}
		for(int i=0;i<allu.size();i++) {
			du = (DataUnitClf)allu.get(i);
			cols = udatas.get(du);if(cols==null) continue;
			rows = urows.get(du);
			rcnt = uRcnt.get(du);
			// The offset starts at the "o" count and grows by each part's count: with o=3, d=1 and
			// u=2, part d starts at 3, u at 4 and i at 6.
			ucnt = rcnt[0];
			for(int j=1;j<4;j++) {
				du.unitJoUpdateUnit(cols[j], keys[j], ucnt, rows[j]);
				ucnt += rcnt[j];
			}
		}
	}
	public void joTestOnline(JSONObject jo) throws Exception {
		// Requires "cu" and "cc"; org.json's getString throws when either key is absent. For each
		// unit in the JSON, taken top-down, rows are built from the parts. The check column's
		// value in the check unit is held back and finally sent through that unit's input, so its
		// checks run against the rows just assembled.
		JSONArray us = jo.getJSONArray("u");
		String chkUnit = jo.getString("cu");
		String chkCol = jo.getString("cc");
		if(chkUnit==null || chkUnit.isEmpty()) throw new Exception("check unit name not found in json");
		if(chkCol==null || chkCol.isEmpty()) throw new Exception("check column name not found in json");
		int ucnt = us.length();
		JSONObject u = null;String name= null;
		DataUnitClf du=null;
		JSONArray[] cols;
		Map<DataUnitClf,JSONArray[]> udatas = new HashMap<DataUnitClf,JSONArray[]>(ucnt);
		for(int i=0;i<ucnt;i++) {
			u = us.getJSONObject(i);
			name = u.getString("n").trim();
			du = (DataUnitClf)this.getDataUnit(name); 
			udatas.put(du,du.getJsonDataPart(u));
		}
		List<ResultUnit> allu = this.allSubUnits(this.topUnit());
		DataRow nrow = null;
		JSONArray jcols;
		int ccnt;
		int chkColIdx = -1;
		boolean sameU = false;
		DataUnit tryunit = null;
		Object tryval = null;
		for(int i=0;i<allu.size();i++) {
			du = (DataUnitClf)allu.get(i);
			cols = udatas.get(du);if(cols==null) continue;
			sameU = du.getName().equals(chkUnit);
			chkColIdx = sameU?du.getCol(chkCol).getIndex():-1;
			for(int j=0;j<cols.length;j++) {
				// Each part is read from its row 0 only, and JSON position ci is taken as the
				// unit's column index.
				jcols = cols[j];if(jcols == null) continue;ccnt=jcols.length();
				// Parts 0 to 2 each add a row, fill it with the "o" values under the loading flag,
				// and accept it, so the row starts unchanged.
				if(j<3) {
					du.setLoading(true);
					nrow = (DataRow)du.addRow();
					du.setCurrent(nrow);
					for(int ci=0;ci<ccnt;ci++) {
						du.set(nrow, ci, du.joGet(jcols, 0, ci,"o"));
					}
					du.acceptRow(nrow);
					du.setLoading(false);
				}
				// Parts 1 to 3 then write their "p" values as ordinary edits; part 3 goes into a
				// fresh newRow rather than the row just accepted.
				if(j>0) {
					if(j==3) nrow = du.newRow();
					for(int ci=0;ci<ccnt;ci++) {
						// The check column is skipped here so that it is set last, through input.
						if(sameU&&chkColIdx==ci) {
							tryunit = du;
							tryval = du.joGet(jcols, 0, ci,"p");
						}else {
							du.set(nrow, ci, du.joGet(jcols, 0, ci,"p"));
						}
					}
				}
			}
		}
		tryunit.input(chkCol, tryval);
	}
	

	@Override
	public EventDelegate<EventArgsResultUnit> EunitAdding() {
		if(this.unitAdding == null) this.unitAdding = new EventDelegate<EventArgsResultUnit>();
		return this.unitAdding;
	}
	@Override
	public EventDelegate<EventArgsResultUnit> EunitAdded() {
		if(this.unitAdded == null) this.unitAdded = new EventDelegate<EventArgsResultUnit>();
		return this.unitAdded;
	}
	@Override
	public EventDelegate<EventArgsResultUnit> EunitRemoving() {
		if(this.unitRemoving == null) this.unitRemoving = new EventDelegate<EventArgsResultUnit>();
		return this.unitRemoving;
	}
	@Override
	public EventDelegate<EventArgsResultUnit> EunitRemoved() {
		if(this.unitRemoved == null) this.unitRemoved = new EventDelegate<EventArgsResultUnit>();
		return this.unitRemoved;
	}
	@Override
	public EventDelegate<EventArgsUnitRelation> ErelationAdding() {
		if(this.relationAdding == null) this.relationAdding = new EventDelegate<EventArgsUnitRelation>();
		return this.relationAdding;
	}
	@Override
	public EventDelegate<EventArgsUnitRelation> ErelationAdded() {
		if(this.relationAdded == null) this.relationAdded = new EventDelegate<EventArgsUnitRelation>();
		return this.relationAdded;
	}
	@Override
	public EventDelegate<EventArgsUnitRelation> ErelationRemoving() {
		if(this.relationRemoving == null) this.relationRemoving = new EventDelegate<EventArgsUnitRelation>();
		return this.relationRemoving;
	}
	@Override
	public EventDelegate<EventArgsUnitRelation> ErelationRemoved() {
		if(this.relationRemoved == null) this.relationRemoved = new EventDelegate<EventArgsUnitRelation>();
		return this.relationRemoved;
	}
	@Override
	public EventDelegate<EventArgs> EautoAssembled() {
		if(this.autoAssembled == null) this.autoAssembled = new EventDelegate<EventArgs>();
		return this.autoAssembled;
	}
	@Override
	public EventDelegate<EventArgsModelCommit> EupdateCommiting() {
		if(this.modelCommiting == null) this.modelCommiting = new EventDelegate<EventArgsModelCommit>();
		return this.modelCommiting;
	}
	@Override
	public EventDelegate<EventArgsModelCommit> EupdateCommited() {
		if(this.modelCommited == null) this.modelCommited = new EventDelegate<EventArgsModelCommit>();
		return this.modelCommited;
	}
}
