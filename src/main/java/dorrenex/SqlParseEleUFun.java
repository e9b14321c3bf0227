package dorrenex;

/**
 * 用户函数解析元素 
 *
 */
class SqlParseEleUFun extends SqlParseEle {
	/**
	 * 有关键字FUNC时为TRUE
	 */
	boolean hasOwner = false;
	/**
	 * hasOwner starts false and is not set by this constructor.
	 */
	SqlParseEleUFun(boolean infix, int pos,eleType type) {
		super(infix, pos, type);
	}
}
