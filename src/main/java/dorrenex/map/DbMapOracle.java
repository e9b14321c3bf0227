/*
 * Reads the tables of an Oracle schema from the ALL_* dictionary views into DbTabInfo objects and
 * turns such objects back into Oracle DDL. getDbTables first queries the matching tables. For each
 * table it reruns prepared statements for columns, unique indexes, which are marked 'P' when they
 * back a primary key constraint, and referential constraints with their paired columns.
 * colTypeDb2Sm and colTypeSm2Db translate between Oracle type names and one-letter codes and build
 * dataTypeStr. makeDb puts the CREATE TABLE statements in a first batch. Comments, unique indexes
 * and foreign keys go in a second batch that runs afterwards.
 */
package dorrenex.map;

import bradetec.Funs;

import dorrenex.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbMapOracle extends DbMapAbs {

    /**
     * A null or blank schema means the login user's own schema, and tabPattern is a LIKE pattern
     * where null or blank matches all.
     */
    public List<DbTabInfo> getDbTables(
        Connection con,
        String schema,
        String tabPattern
    ) throws Exception {
        if (schema == null) {
            schema = "";
        } else {
            schema = schema.trim();
        }
        if (tabPattern == null) {
            tabPattern = "%";
        } else if ((tabPattern = tabPattern.trim()).isEmpty()) {
            tabPattern = "%";
        }
        // The (+) outer joins keep tables that have no comment row, and USER stands for the
        // current login when no owner is given.
        final String sqlt
                = "SELECT A.TABLE_NAME TABNM,B.COMMENTS TABDSC"
                + " FROM ALL_TABLES A, ALL_TAB_COMMENTS B"
                + " WHERE A.OWNER = B.OWNER(+)"
                + " AND A.TABLE_NAME = B.TABLE_NAME(+)"
                + " AND A.OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND A.TABLE_NAME LIKE ?";
        // position of the table/constraint name parameter, after the optional schema
        final int pidx;
        // Same layout as the MySQL version: pidx is 2 when a schema is bound first and 1
        // otherwise.
        List<Object> vals = new ArrayList(pidx = schema.isEmpty() ? 1 : 2);
        if (!schema.isEmpty()) {
            vals.add(schema);
        }
        vals.add(tabPattern);
        List<Map<String, Object>> ts = DbUtil.fillListMap(con, sqlt, vals, true);
        // COLWID is DATA_PRECISION for numbers and falls back to CHAR_LENGTH for character
        // columns; columns come in COLUMN_ID order.
        String sqlc
                = "SELECT A.COLUMN_NAME COLNM"
                + ", NVL(A.DATA_PRECISION,A.CHAR_LENGTH) COLWID"
                + ", NVL(A.DATA_SCALE,0) COLDEC"
                + ", A.NULLABLE COLNN"
                + ", B.COMMENTS COLCAP"
                + ", A.DATA_TYPE COLTYP"
                + ", A.DATA_DEFAULT COLDEF"
                + " FROM ALL_TAB_COLUMNS A,ALL_COL_COMMENTS B"
                + " WHERE A.TABLE_NAME = B.TABLE_NAME(+)"
                + " AND A.COLUMN_NAME = B.COLUMN_NAME(+)"
                + " AND A.OWNER = B.OWNER"
                + " AND A.OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND A.TABLE_NAME = ?"
                + " ORDER BY A.COLUMN_ID";
        // Every unique index is listed. An index backing a primary key constraint yields 'P' with
        // the constraint name, and any other yields 'U' with the index name.
        String sqlu
                = "SELECT DECODE(C.CONSTRAINT_NAME,NULL,'U','P') CSTTYPE"
                + ",NVL(C.CONSTRAINT_NAME,A.INDEX_NAME) CSTNAME"
                + " FROM ALL_INDEXES A, ALL_CONSTRAINTS C"
                + " WHERE A.OWNER = C.OWNER(+)"
                + " AND A.INDEX_NAME = C.INDEX_NAME(+)"
                + " AND C.CONSTRAINT_TYPE(+) = 'P'"
                + " AND A.UNIQUENESS = 'UNIQUE'"
                + " AND A.OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND A.TABLE_NAME = ?";
        // Looks up an index's columns by owner and name, ordered by their position in the index.
        String sqluc
                = "SELECT COLUMN_NAME FROM ALL_IND_COLUMNS"
                + " WHERE INDEX_OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND INDEX_NAME = ? ORDER BY COLUMN_POSITION";
        // CONSTRAINT_TYPE 'R' marks a foreign key, and the self-join on R_CONSTRAINT_NAME finds
        // the referenced constraint and its table.
        String sqlf
                = "SELECT A.CONSTRAINT_NAME,B.TABLE_NAME"
                + " FROM ALL_CONSTRAINTS A, ALL_CONSTRAINTS B"
                + " WHERE A.R_OWNER = B.OWNER"
                + " AND A.R_CONSTRAINT_NAME = B.CONSTRAINT_NAME"
                + " AND A.CONSTRAINT_TYPE = 'R'"
                + " AND A.OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND A.TABLE_NAME = ?";
        // Joining on POSITION pairs each foreign key column with the referenced column at the same
        // place.
        String sqlfc
                = "SELECT B.COLUMN_NAME FCOL,C.COLUMN_NAME PCOL"
                + " FROM ALL_CONSTRAINTS A,ALL_CONS_COLUMNS B"
                + ",ALL_CONS_COLUMNS C"
                + " WHERE A.OWNER = B.OWNER"
                + " AND A.CONSTRAINT_NAME = B.CONSTRAINT_NAME"
                + " AND A.R_OWNER = C.OWNER"
                + " AND A.R_CONSTRAINT_NAME = C.CONSTRAINT_NAME"
                + " AND B.POSITION = C.POSITION"
                + " AND A.OWNER " + (schema.isEmpty() ? "= USER" : "= ?")
                + " AND A.CONSTRAINT_NAME = ? ORDER BY B.POSITION";
        // Prepared once and reused for every table and key, with only the name parameter changed.
        PreparedStatement pstc = con.prepareStatement(sqlc);
        PreparedStatement pstu = con.prepareStatement(sqlu);
        PreparedStatement pstuc = con.prepareStatement(sqluc);
        PreparedStatement pstf = con.prepareStatement(sqlf);
        PreparedStatement pstfc = con.prepareStatement(sqlfc);
        try {
            // vals supplies the schema at position 1 when one is given. The name at pidx is set
            // again before each run.
            DbUtil.setParms(pstc, vals);
            DbUtil.setParms(pstu, vals);
            DbUtil.setParms(pstuc, vals);
            DbUtil.setParms(pstf, vals);
            DbUtil.setParms(pstfc, vals);

            List<DbTabInfo> rtn = new ArrayList(ts.size());
            for (Map<String, Object> t : ts) {
                DbTabInfo inf = new DbTabInfo();
                inf.tableName = t.get("TABNM").toString();
                inf.tableRemark = Funs.toString(t.get("TABDSC"), true);
                rtn.add(inf);

                pstc.setString(pidx, inf.tableName);
                List<Map<String, Object>> cs = DbUtil.fillListMap(pstc, true);
                inf.colInfos = new ArrayList(cs.size());
                for (Map<String, Object> c : cs) {
                    DbTabColInfo infc = new DbTabColInfo();
                    infc.columnName = c.get("COLNM").toString();
                    infc.columnRemark = Funs.toString(c.get("COLCAP"), true);
                    infc.dataType = c.get("COLTYP").toString();
                    // NVL picks precision or character length, so a numeric string is expected
                    // here.
                    infc.totWidth = Integer.valueOf(c.get("COLWID").toString());
                    infc.decWidth = Integer.valueOf(c.get("COLDEC").toString());
                    // NULLABLE holds 'Y' or 'N', which makeDb tests for NOT NULL.
                    infc.isNullable = c.get("COLNN").toString().charAt(0);
                    infc.defaultValue = Funs.toString(c.get("COLDEF"), true);
                    inf.colInfos.add(infc);
                }

                pstu.setString(pidx, inf.tableName);
                pstf.setString(pidx, inf.tableName);
                List<Map<String, Object>> us = DbUtil.fillListMap(pstu, true);
                List<Map<String, Object>> fs = DbUtil.fillListMap(pstf, true);
                inf.keyInfos = new ArrayList(us.size() + fs.size());
                for (Map<String, Object> u : us) {
                    DbTabKeyInfo infu = new DbTabKeyInfo();
                    infu.keyName = u.get("CSTNAME").toString();
                    // CSTTYPE comes from the DECODE, so it is 'P' or 'U'.
                    infu.keyType = u.get("CSTTYPE").toString().charAt(0);
                    inf.keyInfos.add(infu);

                    // For sqluc the name at pidx is the key name, which is used as the index name.
                    pstuc.setString(pidx, infu.keyName);
                    List<Map<String, Object>> ucs = DbUtil.fillListMap(pstuc, true);
                    infu.colNames = new ArrayList(ucs.size());
                    for (Map<String, Object> uc : ucs) {
                        infu.colNames.add(uc.get("COLUMN_NAME").toString());
                    }
                }
                for (Map<String, Object> f : fs) {
                    DbTabKeyInfo inff = new DbTabKeyInfo();
                    inff.keyName = f.get("CONSTRAINT_NAME").toString();
                    // Foreign keys are tagged 'F' and emitted only when makeDb's makeFK is true.
                    inff.keyType = 'F';
                    inff.refTabName = f.get("TABLE_NAME").toString();
                    inf.keyInfos.add(inff);

                    // Binds the constraint name; the owner, when given, is already at position 1.
                    pstfc.setString(pidx, inff.keyName);
                    List<Map<String, Object>> fcs = DbUtil.fillListMap(pstfc, true);
                    inff.colNames = new ArrayList(fcs.size());
                    inff.refColNames = new ArrayList(fcs.size());
                    for (Map<String, Object> fc : fcs) {
                        inff.colNames.add(fc.get("FCOL").toString());
                        inff.refColNames.add(fc.get("PCOL").toString());
                    }
                }
            }
            return rtn;
        } finally {
            pstc.close();
            pstu.close();
            pstuc.close();
            pstf.close();
            pstfc.close();
        }
    }

    @Override
    protected void colTypeDb2Sm(DbTabColInfo colInf) {
        String sm, db = colInf.dataType.toUpperCase();
        // VARCHAR2, NVARCHAR2, CHAR and NCHAR all collapse to C, so the national variants come
        // back as VARCHAR2.
        if (db.equals("VARCHAR2") || db.equals("NVARCHAR2")
                || db.equals("CHAR") || db.equals("NCHAR")) {
            sm = "C";
        } else if (db.equals("NUMBER")) {
            sm = "N";
        } else if (db.equals("DATE")) {
            sm = "D";
        } else if (db.equals("CLOB")) {
            sm = "T";
        } else if (db.equals("BLOB")) {
            sm = "I";
        } else {
            sm = "";
        }
        colInf.dataType = sm;
        // C and N keep their width, D is set to 19, and all other codes get 0.
        colInf.totWidth = sm.equals("C") || sm.equals("N") ? colInf.totWidth
                : sm.equals("D") ? 19 : 0;
        if (!sm.equals("N")) {
            colInf.decWidth = 0;
        }
        // DATA_DEFAULT is kept as typed, often with a trailing blank, so it is trimmed before
        // typeDb2Sm cuts the quotes.
        if (colInf.defaultValue != null) {
            colInf.defaultValue = colInf.defaultValue.trim();
        }
    }

    @Override
    protected void colTypeSm2Db(DbTabColInfo colInf) {
        String db, sm = colInf.dataType.toUpperCase();
        // Every code other than C, N, D or T becomes BLOB.
        db = sm.equals("C") ? "VARCHAR2"
                : sm.equals("N") ? "NUMBER"
                : sm.equals("D") ? "DATE"
                : sm.equals("T") ? "CLOB" : "BLOB";
        colInf.dataType = db;
        if (!sm.equals("N")) {
            colInf.decWidth = 0;
        }
        // C with width 30 gives "VARCHAR2(30 CHAR)", so the width counts characters rather than
        // bytes. N with 10 and 2 gives "NUMBER(10,2)", N with width 0 plain "NUMBER".
        colInf.dataTypeStr = db + (sm.equals("C") || (sm.equals("N") && colInf.totWidth > 0) ?
                "(" + colInf.totWidth + (sm.equals("N") ? "," + colInf.decWidth
                : " CHAR") + ")" : "");
    }

    // doubles single quotes so the text can be placed inside a '...' literal
    private static String quoteLit(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Queues the DDL for every table. Each CREATE TABLE, with a named PRIMARY KEY constraint, goes
     * into stt1. Table and column comments, unique indexes and, when makeFK is set, foreign keys
     * go into stt2. stt2 runs only after all tables exist, and each statement is printed before it
     * is queued.
     */
    public void makeDb(List<DbTabInfo> tabInfs, Connection con, String schema
            , boolean makeFK
    ) throws Exception {
        final String ddl1 = "CREATE TABLE %1$s%2$s (%3$s)";
        final String ddl2 = "COMMENT ON TABLE %1$s%2$s IS '%3$s'";
        final String ddl3 = "COMMENT ON COLUMN %1$s%2$s.%3$s IS '%4$s'";
        // The index takes the key's name, is placed in the schema of the session, and is created
        // on the prefixed table.
        final String ddl4 = "CREATE UNIQUE INDEX %1$s ON %2$s%3$s (%4$s)";
        final String ddl5 = "ALTER TABLE %1$s%2$s ADD CONSTRAINT %3$s"
                + " FOREIGN KEY (%4$s) REFERENCES %5$s%6$s (%7$s)";
        // "hr" becomes the prefix "hr."; a null or blank schema leaves names unqualified.
        if (schema == null) {
            schema = "";
        } else if (!(schema = schema.trim()).isEmpty()) {
            schema += ".";
        }
        Statement stt1 = con.createStatement();
        Statement stt2 = con.createStatement();
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (DbTabInfo inft : tabInfs) {
            // Queued before the table is created, which works because stt2 runs after stt1.
            tmp = String.format(ddl2, schema, inft.tableName, quoteLit(inft.tableRemark));
            System.out.println(tmp);
            stt2.addBatch(tmp);
            sb.delete(0, sb.length());
            for (DbTabColInfo infc : inft.colInfos) {
                // One COMMENT ON COLUMN per column, with quotes doubled in the remark.
                tmp = String.format(ddl3, schema, inft.tableName
                        , infc.columnName, quoteLit(infc.columnRemark));
                System.out.println(tmp);
                stt2.addBatch(tmp);

                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(infc.columnName);
                sb.append(" ");
                sb.append(infc.dataTypeStr);
                // DEFAULT comes before NOT NULL as Oracle's column syntax expects, and nullable
                // columns get no NULL keyword.
                if (infc.defaultValue != null && !infc.defaultValue.isEmpty()) {
                    sb.append(" DEFAULT " + infc.defaultValue);
                }
                if (infc.isNullable == 'N') {
                    sb.append(" NOT NULL");
                }
            }
            for (DbTabKeyInfo infk : inft.keyInfos) {
                // The primary key keeps its own name here, unlike MySQL where it is always
                // PRIMARY.
                if (infk.keyType == 'P') {
                    sb.append(",CONSTRAINT ");
                    sb.append(infk.keyName);
                    sb.append(" PRIMARY KEY (");
                    sb.append(concat(infk.colNames));
                    sb.append(")");
                    continue;
                } else if (infk.keyType == 'U') {
                    // Unique keys become separate CREATE UNIQUE INDEX statements, e.g. "CREATE
                    // UNIQUE INDEX UX_CODE ON hr.DEPT (...)".
                    tmp = String.format(ddl4, infk.keyName, schema, inft.tableName
                            , concat(infk.colNames));
                    System.out.println(tmp);
                    stt2.addBatch(tmp);
                    continue;
                }
                if (!makeFK) {
                    continue;
                }
                // Referenced tables get the same schema prefix as the table being altered.
                tmp = String.format(ddl5, schema, inft.tableName, infk.keyName
                        , concat(infk.colNames), schema, infk.refTabName
                        , concat(infk.refColNames));
                System.out.println(tmp);
                stt2.addBatch(tmp);
            }
            tmp = String.format(ddl1, schema, inft.tableName, sb.toString());
            System.out.println(tmp);
            stt1.addBatch(tmp);
        }
        try {
            // All tables first, then comments, indexes and keys; if stt1 fails, stt2 is skipped
            // but both are still closed.
            stt1.executeBatch();
            stt2.executeBatch();
        } finally {
            stt1.close();
            stt2.close();
        }
    }

}
