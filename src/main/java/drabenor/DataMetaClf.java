/*
 * Column metadata for editable data, adding widths, caption, null and key flags, a default value,
 * auto-generation settings and content codes to the result metadata; each accessor reads or writes
 * its own field, and clone copies them all.
 */
package drabenor;

import garvavel.AutoType;
import garvavel.ContentType;
import garvavel.DataMeta;

public class DataMetaClf extends ResultMetaClf implements DataMeta, Cloneable {

	public DataMetaClf (){ }

	private int tot = 0, dec=0;

	private String cap = null;
	/**
	 * New metadata allows null and is outside the primary key until set otherwise.
	 */
	private boolean allownull = true, inpk = false;
	/**
	 * Kept by reference: the setter stores the caller's array and the getter returns that same
	 * array, so a change made through either is seen by both.
	 */
	private byte[] uniq = null;
	private String def = null;

	private AutoType auto =AutoType.none;
	private String exp = null;

	private char dbChar = ' ';
	private ContentType ctype=null;
	private String sdCode = null;
	private byte acType=2;

	public int getTotWidth() {
		return tot;
	}

	public void setTotWidth(int totalWidth) {
		tot = totalWidth;
	}

	public int getDecWidth() {
		return dec;
	}

	public void setDecWidth(int decimalWidth) {
		dec = decimalWidth;
	}

	public String getCaption() {
		return cap;
	}

	public void setCaption(String caption) {
		cap = caption;
	}

	public boolean isAllowNull() {
		return allownull;
	}

	public void setAllowNull(boolean allowNull) {
		allownull = allowNull;
	}

	public boolean isInPk() {
		return inpk;
	}

	public void setInPk(boolean inPk) {
		inpk = inPk;
	}

	public byte[] getInUnique() {
		return uniq;
	}

	public void setInUnique(byte[] inUnique) {
		uniq = inUnique;
	}

	public String getDefault() {
		return def;
	}

	public void setDefault(String defaultValue) {
		def = defaultValue;
	}

	public AutoType getAutoType() {
		return auto;
	}

	public void setAutoType(AutoType autoType) {
		auto = autoType;
	}

	public String getAutoExp() {
		return exp;
	}

	public void setAutoExp(String expression) {
		exp = expression;
	}

	public char getDbChar() {
		return dbChar;
	}

	public void setDbChar(char dbChar) {
		this.dbChar = dbChar;
	}

	public ContentType getContentType() {
		return ctype;
	}

	public void setContentType(ContentType type) {
		ctype = type;
	}

	public String getSdCode() {
		return sdCode;
	}

	public void setSdCode(String code) {
		sdCode = code;
	}

	public byte getAcType() {
		return acType;
	}

	public void setAcType(byte acType) {
		this.acType = acType;
	}

	@Override
	public DataMetaClf clone() {
		try {
			return (DataMetaClf) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
