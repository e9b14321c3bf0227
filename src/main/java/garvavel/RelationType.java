package garvavel;

/**
 * 多表之间的关系约束种类
 */
public enum RelationType {
	/**
	 * Declared order fixes the ordinals: child is 0 and detail is 3.
	 */
	child,		// 数据层次关系
	extension,	// 扩展关系，一对一
	user,		// 参照关系，一对多
	detail,		// 明细表
}
