/*
 * Extends ResultMeta with the database-side description of a column. It covers total and decimal
 * width, nullability, primary-key and unique-group membership, a default, the auto-fill rule and
 * its expression, the source table char, the content category, a code and an access type.
 */
package garvavel;

public interface DataMeta extends ResultMeta {
	/**
	 * 总长度
	 */
	public int getTotWidth();
	public void setTotWidth(int leng);

	/**
	 * 小数位
	 */
	public int getDecWidth();
	public void setDecWidth(int leng);

	/**
	 * 字段标题
	 */
	public String getCaption();
	public void	setCaption(String caption);

	/**
	 * 允许空
	 */
	public boolean isAllowNull();
	public void setAllowNull(boolean allowNull);

	/**
	 * 主键
	 */
	public boolean isInPk();
	public void setInPk(boolean inPk);

	/**
	 * 唯一键组
	 */
	public byte[] getInUnique();
	public void setInUnique(byte[] inUnique);

	/**
	 * 缺省值
	 */
	public String getDefault();
	public void setDefault(String dft);

	/**
	 * 特殊字段的信息 - 自动生成规则
	 */
	public AutoType getAutoType();
	/**
	 * Works together with setAutoExp: the AutoType chooses which rule applies, and the expression
	 * string holds that rule's details.
	 */
	public void setAutoType(AutoType autoType);

	/**
	 * 特殊字段的信息 - 自动生成内容 - 相对灵活，规则多样化
	 */
	public String getAutoExp();
	public void setAutoExp(String autoExp);

	/**
	 * 特殊字段的信息 - 代码、分类字段的来源dbc表中的表标识
	 */
	public char getDbChar();
	public void setDbChar(char dbChar);

	/**
	 * 内容类型的分类，防止过于庞杂和多变，这里使用固化枚举
	 */
	public ContentType getContentType();
	public void setContentType(ContentType contentType);

	/**
	 * 内容编码
	 */
	public String getSdCode();
	public void setSdCode(String sdCode);

	/**
     * 访控类型，由dbc库的表定义
     */
	public byte getAcType();
	public void setAcType(byte acType);
}
