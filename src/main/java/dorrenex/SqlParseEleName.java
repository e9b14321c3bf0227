/*
 * Parse element that adds a name and a DUAL WHERE flag to SqlParseEle.
 */
package dorrenex;

/**
 * 查找DUAL-SQL时,取名字 
 *
 */
class SqlParseEleName extends SqlParseEle{
	/**
	 * 名字--操作码
	 */
	String name=null;
	/**
	 * 是否DUAL的WHERE
	 */
	boolean withDual =false;
	SqlParseEleName(boolean infix,int pos,eleType type,String name){
		super(infix,pos,type);
		this.name = name;
	}
}
