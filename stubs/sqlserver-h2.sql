-- Stand-in, not SQL Server: run on an H2 database in MODE=MSSQLServer (RUNSCRIPT FROM 'stubs/sqlserver-h2.sql')
-- so that DbMapSqlServer finds what SQL Server has and H2 lacks: the default schema dbo,
-- SCHEMA_NAME(), and extended properties (captions) kept in SYS.EXTENDED_PROPERTIES, written by
-- EXEC sp_addextendedproperty and read by fn_listextendedproperty. Names match without case, as
-- under SQL Server's default collation.
CREATE SCHEMA IF NOT EXISTS SYS;
CREATE TABLE SYS.EXTENDED_PROPERTIES (NAME VARCHAR(128) NOT NULL, VAL VARCHAR(4000), LEVEL0TYPE VARCHAR(128), LEVEL0NAME VARCHAR(128), LEVEL1TYPE VARCHAR(128), LEVEL1NAME VARCHAR(128), LEVEL2TYPE VARCHAR(128), LEVEL2NAME VARCHAR(128));
CREATE SCHEMA IF NOT EXISTS DBO;
SET SCHEMA DBO;
CREATE ALIAS SCHEMA_NAME AS $$
String schemaName(Connection con) throws SQLException {
	return con.getSchema();
}
$$;
-- sp_addextendedproperty name, value, level0type, level0name, level1type, level1name[, level2type, level2name]
CREATE ALIAS SP_ADDEXTENDEDPROPERTY AS $$
void add(Connection con, String... args) throws SQLException {
	PreparedStatement ps = con.prepareStatement("INSERT INTO SYS.EXTENDED_PROPERTIES VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
	for (int i = 0; i < 8; i++)
		ps.setString(i + 1, i < args.length ? args[i] : null);
	ps.executeUpdate();
	ps.close();
}
$$;
-- fn_listextendedproperty(name, level0type, level0name, level1type, level1name, level2type, level2name):
-- the properties of the object at the last level given a type; a null name or level name matches all
CREATE ALIAS FN_LISTEXTENDEDPROPERTY AS $$
ResultSet list(Connection con, String name, String t0, String n0, String t1, String n1, String t2, String n2) throws SQLException {
	org.h2.tools.SimpleResultSet rtn = new org.h2.tools.SimpleResultSet();
	for (String c : new String[] {"objtype", "objname", "name", "value"})
		rtn.addColumn(c, Types.VARCHAR, 4000, 0);
	if (con.getMetaData().getURL().startsWith("jdbc:columnlist:"))
		return rtn;
	String[] want = {name, t0, n0, t1, n1, t2, n2};
	ResultSet rs = con.createStatement().executeQuery("SELECT NAME, LEVEL0TYPE, LEVEL0NAME, LEVEL1TYPE, LEVEL1NAME, LEVEL2TYPE, LEVEL2NAME, VAL FROM SYS.EXTENDED_PROPERTIES");
	while (rs.next()) {
		boolean match = true;
		for (int i = 0; i < 7; i++) {
			String have = rs.getString(i + 1);
			// types sit at the odd places: a null type asks for none; a null name matches every name
			if (want[i] == null ? i % 2 == 1 && have != null : !want[i].equalsIgnoreCase(have))
				match = false;
		}
		if (match)
			rtn.addRow(t2 == null ? t1 : t2, t2 == null ? rs.getString(5) : rs.getString(7), rs.getString(1), rs.getString(8));
	}
	rs.close();
	return rtn;
}
$$;
