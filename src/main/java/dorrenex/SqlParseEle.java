package dorrenex;

/**
 * SQL(AFTER RESOLVE) 操作元组中元数据，对应元素类型，输出长度
 *
 */
class SqlParseEle{
	/**
	 * true-infix ,False-prefix;
	 */
	boolean inFix = true;
	/**
	 * 位置start-index
	 */
	int pos = -1;
	/**
	 * 元素类型
	 */
	eleType type =null ;
	/**
	 * pos is a start index, and -1 means not set.
	 */
	SqlParseEle(boolean infix,int pos,eleType type){
		this.inFix = infix;
		this.pos = pos;
		this.type = type;
	}
}
