/*
 * Parse element extending the named element with start positions and texts for its DML, operator
 * and column, plus value type and length.
 */
package dorrenex;

/**
 * 查找PARAM-SQL时,取ELEMENT的DATA-TABLE元数据 
 *
 */
class SqlParseEleParm extends SqlParseEleName{	
	/**
	 * DML-START-POS
	 */
	int dmlPos = -1;
	/**
	 * DML-CODE
	 */
	eleType dmlType = null;
	/**
	 * OP-START-POS
	 */
	int opPos = -1;
	/**
	 * OP-NAME
	 */
	String opName="";
	/**
	 * COL-START-POS
	 */
	int colPos = -1;
	/**
	 * COL-NAME
	 */
	String colName = null;
	/**
	 * VALUE-TYPE
	 */
	String typeName = "";
	/**
	 * VALUE-TYPE-LEN
	 */
	int len = -1;
	SqlParseEleParm(boolean infix,int pos,eleType type,String name){
		super(infix,pos,type,name);
	}
}
