/*
 * Keyword categories used as a parse element's type or DML type.
 */
package dorrenex;

/**
 * SQL关键词分类
 *
 */
enum eleType{
	SELECT,INSERT,UPDATE,DELETE, 
	FROM,WHERE,DUAL,OWNER,LINK,PARM,UFUN,ON,SET,VALUES,LBRACKET,RBRACKET,
	AND,OR,GROUP,ORDER,STARTWITH,CONNECTBY}
