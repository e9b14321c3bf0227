/*
 * Column that carries editable data: besides the result column's values it builds a DataMetaClf
 * holding widths and caption, keeps a second array of the same type, oridata, and exposes its unit
 * and meta through data-typed views.
 */
package drabenor;

import garvavel.DataCol;
import garvavel.DataMeta;
import garvavel.DataUnit;

import bradetec.VarArray;
import bradetec.VarArrayClf;

public class DataColClf extends ResultColClf implements DataCol {

	private String cap = null;
	VarArray<?> oridata = null;

	DataColClf(String name, Class<?> dataType,
			int totw, int decw) {
		super();
		// The no-argument super constructor leaves data and meta null, so both are built here.
		data = new VarArrayClf<>(dataType);

		DataMeta dmeta = new DataMetaClf();
		dmeta.setName(name);
		dmeta.setDataType(dataType);
		dmeta.setTotWidth(totw);
		dmeta.setDecWidth(decw);
		dmeta.setCaption(name);
		meta = dmeta;
		setName(name);
		cap = name;

		oridata = new VarArrayClf<>(dataType);
	}

	public DataUnit getDataUnit()	{
		DataUnit u = null;
		// Returns null instead of throwing when the unit is not a DataUnit.
		try { u = (DataUnit) unit; }
		catch (Exception e) {u=null;}
		return u;
	}

	public String getCaption() {
		return cap!=null && !cap.isEmpty() ? cap : getName();
	}
	public void setCaption(String caption) {
		cap = caption;
	}

	public DataMeta getDataMeta()	{
		DataMeta m = null;
		try { m = (DataMeta) meta; }
		catch (Exception e) {m=null;}
		return m;
	}

	@Override
	void clearData() {
		super.clearData();
		oridata.clear();
	}

}
