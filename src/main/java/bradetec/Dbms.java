/*
 * Enumerates six database systems as plain constants with no fields or behaviour.
 */
package bradetec;

public enum Dbms {
	//@formatter:off
	SqlServer,  Oracle,	 DB2,  MySql,  Sqlite, Sybase//
	//@formatter:on
}
