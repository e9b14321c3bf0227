/*
 * Reads the tables of a MySQL schema from INFORMATION_SCHEMA into DbTabInfo objects and turns such
 * objects back into DDL for MySQL. getDbTables runs one query for the matching tables. For each
 * table it then reuses five prepared statements to fetch the columns, the primary and unique
 * constraints with their columns, and the foreign keys with their column pairs. colTypeDb2Sm and
 * colTypeSm2Db translate between MySQL type names and one-letter codes, and colTypeSm2Db also
 * builds the dataTypeStr that makeDb writes into each column definition. makeDb runs all CREATE
 * TABLE statements in one batch before a second batch of foreign keys.
 */
package dorrenex.map;

import dorrenex.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbMapMySql extends DbMapAbs {

  /**
   * A null or blank schema means the connection's current database, and tabPattern is a LIKE
   * pattern. One DbTabInfo is returned per matching table, in the order the table query yields
   * them.
   */
  public List<DbTabInfo> getDbTables(
    Connection con,
    String schema,
    String tabPattern
  ) throws Exception {
    if (schema == null)
      schema = "";
    else
      schema = schema.trim();
    // A null, empty or blank pattern becomes "%", so every table matches; " ORD% " is trimmed to
    // "ORD%".
    if (tabPattern == null)
      tabPattern = "%";
    else if ((tabPattern = tabPattern.trim()).isEmpty())
      tabPattern = "%";
    // With no schema, SCHEMA() replaces the placeholder, so every query here has one parameter
    // fewer.
    final String sqlt
      = "SELECT TABLE_NAME TABNM,TABLE_COMMENT TABDSC"
      + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA "
      + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND TABLE_NAME LIKE ?";
    // position of the table/constraint name parameter, after the optional schema
    final int pidx;
    // With schema "shop", vals is [shop, pattern] and pidx is 2; with no schema, vals is [pattern]
    // and pidx is 1.
    List<Object> vals = new ArrayList(pidx = schema.isEmpty() ? 1 : 2);
    if (!schema.isEmpty())
      vals.add(schema);
    vals.add(tabPattern);
    List<Map<String, Object>> ts = DbUtil.fillListMap(con, sqlt, vals, true);
    String sqlc
      = "SELECT COLUMN_NAME COLNM"
      + ", IFNULL(CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION) COLWID"
      + ", IFNULL(NUMERIC_SCALE,0) COLDEC"
      + ", IS_NULLABLE COLNN"
      + ", COLUMN_COMMENT COLCAP"
      + ",DATA_TYPE COLTYP"
      + ",COLUMN_DEFAULT COLDEF"
      + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA "
      + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    // SUBSTR keeps the first letter, so PRIMARY KEY gives 'P' and UNIQUE gives 'U', the codes
    // makeDb tests for.
    String sqlu
      = "SELECT SUBSTR(CONSTRAINT_TYPE,1,1) CSTTYPE, CONSTRAINT_NAME CSTNAME"
      + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
      + " WHERE CONSTRAINT_TYPE IN ('PRIMARY KEY','UNIQUE')"
      + " AND TABLE_SCHEMA " + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND TABLE_NAME = ?";
    String sqluc
      = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
      + " WHERE TABLE_SCHEMA " + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND TABLE_NAME = ? AND CONSTRAINT_NAME = ? ORDER BY ORDINAL_POSITION";
    // KEY_COLUMN_USAGE holds one row per column of a key, so DISTINCT leaves one row per foreign
    // key, with the referenced table taken from it.
    String sqlf
      = "SELECT DISTINCT A.CONSTRAINT_NAME,B.REFERENCED_TABLE_NAME TABLE_NAME"
      + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A"
      + ",INFORMATION_SCHEMA.KEY_COLUMN_USAGE B"
      + " WHERE A.CONSTRAINT_SCHEMA = B.CONSTRAINT_SCHEMA"
      + " AND A.CONSTRAINT_NAME = B.CONSTRAINT_NAME"
      + " AND A.TABLE_SCHEMA = B.TABLE_SCHEMA"
      + " AND A.TABLE_NAME = B.TABLE_NAME"
      + " AND A.CONSTRAINT_TYPE = 'FOREIGN KEY'"
      + " AND A.TABLE_SCHEMA " + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND A.TABLE_NAME = ?";
    // Filtered by schema and constraint name only. The ORDINAL_POSITION order keeps each FCOL
    // aligned with its PCOL.
    String sqlfc
      = "SELECT COLUMN_NAME FCOL,REFERENCED_COLUMN_NAME PCOL"
      + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
      + " WHERE TABLE_SCHEMA " + (schema.isEmpty() ? "= SCHEMA()" : "= ?")
      + " AND CONSTRAINT_NAME = ?"
      + " ORDER BY ORDINAL_POSITION";
    // Prepared once and rerun for every table and key, with only the name parameters rebound.
    PreparedStatement pstc = con.prepareStatement(sqlc);
    PreparedStatement pstu = con.prepareStatement(sqlu);
    PreparedStatement pstuc = con.prepareStatement(sqluc);
    PreparedStatement pstf = con.prepareStatement(sqlf);
    PreparedStatement pstfc = con.prepareStatement(sqlfc);
    try {
      // Only the schema in vals is needed here. Positions from pidx on are set again with
      // setString before each statement runs.
      DbUtil.setParms(pstc, vals);
      DbUtil.setParms(pstu, vals);
      DbUtil.setParms(pstuc, vals);
      DbUtil.setParms(pstf, vals);
      DbUtil.setParms(pstfc, vals);
    
      List<DbTabInfo> rtn = new ArrayList(ts.size());
      for (Map<String, Object> t : ts) {
        DbTabInfo inf = new DbTabInfo();
        inf.tableName = t.get("TABNM").toString();
        inf.tableRemark = t.get("TABDSC").toString();
        rtn.add(inf);
      
        // Rebinds the table name for this table's column query.
        pstc.setString(pidx, inf.tableName);
        List<Map<String, Object>> cs = DbUtil.fillListMap(pstc, true);
        inf.colInfos = new ArrayList(cs.size());
        for (Map<String, Object> c : cs) {
          DbTabColInfo infc = new DbTabColInfo();
          infc.columnName = c.get("COLNM").toString();
          infc.columnRemark = c.get("COLCAP").toString();
          infc.dataType = c.get("COLTYP").toString();
          // DATETIME and the like have neither length nor precision. LONGTEXT's 4294967295 is cut
          // to the largest int.
          infc.totWidth = c.get("COLWID") == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(c.get("COLWID").toString()));
          // IFNULL makes COLDEC at least "0", so the parse has a number.
          infc.decWidth = Integer.valueOf(c.get("COLDEC").toString());
          // IS_NULLABLE is YES or NO, so this stores 'Y' or 'N'; makeDb adds NOT NULL only for
          // 'N'.
          infc.isNullable = c.get("COLNN").toString().charAt(0);
          // No default is null, and MariaDB writes a nullable column's missing default as NULL.
          Object def = c.get("COLDEF");
          // A COLDEF of "NULL" or null gives null, while "0" stays "0".
          infc.defaultValue = def == null || def.toString().equals("NULL") ? null : def.toString();
          inf.colInfos.add(infc);
        }
      
        pstu.setString(pidx, inf.tableName);
        pstf.setString(pidx, inf.tableName);
        List<Map<String, Object>> us = DbUtil.fillListMap(pstu, true);
        List<Map<String, Object>> fs = DbUtil.fillListMap(pstf, true);
        // Sized for both kinds. Primary and unique keys are added first, then foreign keys.
        inf.keyInfos = new ArrayList(us.size() + fs.size());
        for (Map<String, Object> u : us) {
          DbTabKeyInfo infu = new DbTabKeyInfo();
          infu.keyName = u.get("CSTNAME").toString();
          infu.keyType = u.get("CSTTYPE").toString().charAt(0);
          inf.keyInfos.add(infu);

          // Every MySQL primary key is named PRIMARY, so the table picks its own.
          pstuc.setString(pidx, inf.tableName);
          // With schema given, the positions are 1 schema, 2 table and 3 constraint; without it, 1
          // table and 2 constraint.
          pstuc.setString(pidx + 1, infu.keyName);
          List<Map<String, Object>> ucs = DbUtil.fillListMap(pstuc, true);
          infu.colNames = new ArrayList(ucs.size());
          for (Map<String, Object> uc : ucs)
            infu.colNames.add(uc.get("COLUMN_NAME").toString());
        }
        for (Map<String, Object> f : fs) {
          DbTabKeyInfo inff = new DbTabKeyInfo();
          inff.keyName = f.get("CONSTRAINT_NAME").toString();
          // Foreign keys get 'F', which makeDb handles apart from 'P' and 'U'.
          inff.keyType = 'F';
          inff.refTabName = f.get("TABLE_NAME").toString();
          inf.keyInfos.add(inff);

          // sqlfc takes only the constraint name after the schema, so the table name is not bound
          // here.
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
      // Runs whether the loop ends normally or throws.
      pstc.close();
      pstu.close();
      pstuc.close();
      pstf.close();
      pstfc.close();
    }
  }

  @Override
  protected void colTypeDb2Sm(DbTabColInfo colInf) {
    // Upper-casing lets "varchar" and "VARCHAR" both match.
    String sm, db = colInf.dataType.toUpperCase();
    if (db.equals("VARCHAR") || db.equals("CHAR"))
      sm = "C";
    else if (db.equals("DECIMAL") || db.equals("NUMERIC"))
      sm = "N";
    else if (db.equals("DATETIME") || db.equals("DATE"))
      sm = "D";
    else if (db.equals("TEXT"))
      sm = "T";
    else if (db.equals("BLOB"))
      sm = "I";
    else
      sm = "";
    colInf.dataType = sm;
    // C and N keep their width, D is set to 19, and every other code, including "", gets 0.
    colInf.totWidth = sm.equals("C") || sm.equals("N") ? colInf.totWidth
                    : sm.equals("D") ? 19 : 0;
    if (!sm.equals("N")) colInf.decWidth = 0;
  }

  @Override
  protected void colTypeSm2Db(DbTabColInfo colInf) {
    String db, sm = colInf.dataType.toUpperCase();
    // Any code other than C, N, D or T maps to BLOB, including "I" and "".
    db = sm.equals("C") ? "VARCHAR"
              : sm.equals("N") ? "NUMERIC"
              : sm.equals("D") ? "DATETIME"
              : sm.equals("T") ? "TEXT" : "BLOB";
    colInf.dataType = db;
    if (!sm.equals("N")) colInf.decWidth = 0;
    // C with width 50 gives "VARCHAR(50)", N with 10 and 2 gives "NUMERIC(10,2)", and D gives
    // plain "DATETIME".
    colInf.dataTypeStr = db + (sm.equals("C") || sm.equals("N") ?
                                "(" + colInf.totWidth
                              + (sm.equals("N") ?
                                 "," + colInf.decWidth : "")
                              + ")" : "");
  }

  // doubles single quotes so the text can be placed inside a '...' literal
  private static String quoteLit(String s) {
    // "it's" becomes "it''s", and null stays null.
    return s == null ? null : s.replace("'", "''");
  }

  /**
   * Builds one CREATE TABLE per DbTabInfo, with columns, the primary key and unique indexes inline
   * and the table comment as a table option. Foreign keys become separate ALTER TABLE statements
   * only when makeFK is set. dataTypeStr must already be filled, as colTypeSm2Db does, and each
   * statement is printed before it is queued.
   */
  public void makeDb(
    List<DbTabInfo> tabInfs,
    Connection con,
    String schema,
    boolean makeFK) throws Exception {
    final String ddl1 = "CREATE TABLE %1$s%2$s (%3$s) COMMENT='%4$s'";
    final String ddl5 = "ALTER TABLE %1$s%2$s ADD CONSTRAINT %3$s"
                      + " FOREIGN KEY (%4$s) REFERENCES %5$s%6$s (%7$s)";
    // "shop" becomes the prefix "shop."; a null or blank schema leaves names unqualified.
    if (schema == null) schema = "";
    else if (!(schema = schema.trim()).isEmpty()) schema += ".";
    // stt1 collects table creation and stt2 collects foreign keys, so the two can run in order.
    Statement stt1 = con.createStatement();
    Statement stt2 = con.createStatement();
    StringBuilder sb = new StringBuilder();
    String tmp;
    for (DbTabInfo inft : tabInfs) {
      // The builder is reused and cleared for each table.
      sb.delete(0, sb.length());
      for (DbTabColInfo infc : inft.colInfos) {
        // A comma goes before every column except the first.
        if (sb.length() > 0) sb.append(",");
        sb.append(infc.columnName)
          .append(" ").append(infc.dataTypeStr)
          .append(infc.isNullable == 'N' ? " NOT NULL" : " NULL");
        // The default is inserted verbatim, so a text default must carry its own quotes.
        if (infc.defaultValue != null && !infc.defaultValue.isEmpty())
          sb.append(" DEFAULT " + infc.defaultValue);
        sb.append(" COMMENT '").append(quoteLit(infc.columnRemark)).append("'");
      }
      for (DbTabKeyInfo infk : inft.keyInfos) {
        if (infk.keyType == 'P') {
          // MySQL names every primary key PRIMARY, a reserved word that can't be given.
          sb.append(",PRIMARY KEY (").append(concat(infk.colNames)).append(")");
          continue;
        } else if (infk.keyType == 'U') {
          sb.append(",UNIQUE INDEX ").append(infk.keyName)
            .append(" (").append(concat(infk.colNames)).append(")");
          continue;
        }
        // Only keys that are neither 'P' nor 'U' get here, and they are dropped when makeFK is
        // false.
        if (!makeFK) continue;
        // The referenced table gets the same schema prefix, e.g. "ALTER TABLE shop.ORDERS ADD
        // CONSTRAINT FK_CUST FOREIGN KEY (...) REFERENCES shop.CUSTOMERS (...)".
        tmp = String.format(ddl5, schema, inft.tableName, infk.keyName
          , concat(infk.colNames), schema, infk.refTabName
          , concat(infk.refColNames));
        System.out.println(tmp);
        stt2.addBatch(tmp);
      }
      tmp = String.format(ddl1, schema, inft.tableName, sb.toString()
        , quoteLit(inft.tableRemark));
      System.out.println(tmp);
      stt1.addBatch(tmp);
    }
    try {
      // Tables are created before any foreign key refers to them. If the first batch throws, the
      // second never runs, but both statements are still closed.
      stt1.executeBatch();
      stt2.executeBatch();
    } finally {
      stt1.close();
      stt2.close();
    }
  }
}
