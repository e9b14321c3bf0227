/*
 * Reads schema names and table definitions from a database connection and syncs them with a data
 * dictionary that maps each table, column, key and key column to its own data unit (SM015, SM020,
 * SM025, SM030). Subclasses supply the per-column type mapping; typeDb2Sm and typeSm2Db wrap it
 * and also move the quotes of character defaults in or out. saveSm writes tables, columns and
 * primary or unique keys, saves, then writes the other keys in a second pass that resolves
 * referenced tables and columns by id. getSmTables reads the same structures back from the
 * dictionary tables with two SQL queries.
 */
package dorrenex.map;

import garvavel.DataCol;
import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.DataUnit;
import garvavel.ModelSaveReturn;
import garvavel.RowState;

import dorrenex.AppFactoryClf;
import dorrenex.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DbMapAbs implements DbMap {
    /**
     * Collects the first column of each row from the JDBC metadata schema listing, which is the
     * schema name, and closes the result set even when reading fails.
     */
    public List<String> getDbSchemas(Connection con) throws Exception {
        List<String> rtn = new ArrayList<>();
        ResultSet rs = con.getMetaData().getSchemas();
        try {
            while (rs.next()) {
                rtn.add(rs.getString(1));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            rs.close();
        }

        return rtn;
    }

    public DataModel getTableModel() throws Exception {
        // Builds a data model for the table dictionary and initialises it under "SYS"; saveSm
        // expects it to expose the units SM015, SM020, SM025 and SM030.
        DataModel md = AppFactoryClf.getInstanceDataModel("SM015");
        AppFactoryClf.getInstance().initMod("SYS", md);
        return md;
    }

    /**
     * Converts database column types to dictionary types in place, one column at a time, for every
     * table in the list.
     */
    public void typeDb2Sm(List<DbTabInfo> tabInfs) {
        for (DbTabInfo inf : tabInfs) {
            String def;
            for (DbTabColInfo infc : inf.colInfos) {
                // The subclass mapping runs first, so the "C" check below tests the already mapped
                // dictionary type. Then a character default read as 'abc' is stored as abc by
                // dropping its first and last character.
                colTypeDb2Sm(infc);

                def = infc.defaultValue;
                if (infc.dataType.equals("C") && def != null && !def.isEmpty()) {
                    //содержит кавычки вокруг строки
                    infc.defaultValue = def.substring(1, def.length() - 1);
                }
            }
        }
    }

    protected abstract void colTypeDb2Sm(DbTabColInfo colInfo);

    /**
     * записать таблицы и их поля в мод. словарь данных. составные внешние ключи возможны!
     *
     * @param tabInfs что записывать
     * @throws Exception исключ. бд
     */
    public void saveSm(List<DbTabInfo> tabInfs) throws Exception {
        // The lists below are allocated once and reused as lookup keys for findDataRow. Only their
        // slots are overwritten: vals holds the table name; vals2 holds column name and table id;
        // vals3 holds key name and table id; vals4 holds key id and column id.
        DataModel md = getTableModel();
        DataUnit t = md.getDataUnit("SM015");
        DataUnit c = md.getDataUnit("SM020");
        DataUnit k = md.getDataUnit("SM025");
        DataUnit kc = md.getDataUnit("SM030");

        DataRow row1 = null;
        DataRow row2 = null;

        DataRow row3 = null;

        Map<String, Object> parms = new HashMap<>(1);
        List<DataCol> cols = new ArrayList<>(1);
        List<DataCol> cols2 = new ArrayList<>(2);
        List<DataCol> cols3 = new ArrayList<>(2);
        List<DataCol> cols4 = new ArrayList<>(2);

        cols.add(t.getDataCol("SM015_01"));
        cols2.add(c.getDataCol("SM020_01"));
        cols2.add(c.getDataCol("SM020_03"));

        // a key is found by its name within its table
        cols3.add(k.getDataCol("SM025_01"));
        cols3.add(k.getDataCol("SM025_04"));
        cols4.add(kc.getDataCol("SM030_01"));
        cols4.add(kc.getDataCol("SM030_02"));

        List<Object> vals = new ArrayList<>(1);
        List<Object> vals2 = new ArrayList<>(2);
        List<Object> vals3 = new ArrayList<>(2);
        List<Object> vals4 = new ArrayList<>(2);

        vals.add("");

        vals2.add("");
        vals2.add(0);

        vals3.add("");
        vals3.add(0);

        vals4.add(0);
        vals4.add(0);

        for (DbTabInfo inf : tabInfs) {
            parms.put("TNM", inf.tableName);
            vals.set(0, inf.tableName);

            // Loads the dictionary row for this table name, if one exists. A table found this way
            // is updated in place, and an unknown table gets a new row keyed by its name.
            md.retrieve(t, "SM015_01 = :TNM", parms, false, null);
            row1 = t.findDataRow(0, cols, vals, null, RowState.deleted);
            if (row1 == null) {
                row1 = t.newRow();
                row1.input("SM015_01", inf.tableName);
            } else
                t.setCurrent(row1);
            row1.input("SM015_02", inf.tableName);
            row1.input("SM015_03", inf.tableRemark);

            // Reads the table id from the table row so that columns and keys are searched only
            // within this table. For a new row this is whatever the row holds before the first
            // save.
            vals2.set(1, row1.get("SM015_09"));
            vals3.set(1, row1.get("SM015_09"));
            //убрать в отдельн. метод?
            for (int i = 0; i < inf.colInfos.size(); i++) {
                DbTabColInfo cinf = inf.colInfos.get(i);
                vals2.set(0, cinf.columnName);
                row2 = c.findDataRow(0, cols2, vals2, null, RowState.deleted);
                if (row2 == null) {
                    row2 = c.newRow();
                    row2.input("SM020_01", cinf.columnName);
                }
                row2.input("SM020_02", inf.tableName + "." + cinf.columnName);
                // Column position is one-based and follows the order of colInfos, so reordering
                // the list renumbers the columns.
                row2.input("SM020_04", i + 1);
                row2.input("SM020_05", cinf.columnRemark);
                row2.input("SM020_07", cinf.dataType);
                row2.input("SM020_08", cinf.totWidth);
                row2.input("SM020_09", cinf.decWidth);
                row2.input("SM020_10", cinf.isNullable);
                row2.input("SM020_11", cinf.defaultValue);
            }
            // Only primary ('P') and unique ('U') keys are written in this pass. They have no
            // referenced table, so input25 gets no table unit and stores 0 as the reference.
            for (DbTabKeyInfo kinf : inf.keyInfos) {
                if (kinf.keyType == 'P' || kinf.keyType == 'U') {
                    vals3.set(0, kinf.keyName);
                    row3 = input25(k, cols3, vals3, kinf, null);
                    vals4.set(0, row3.get("SM025_06"));
                    for (int i = 0; i < kinf.colNames.size(); i++) {
                        vals2.set(0, kinf.colNames.get(i));
                        input30(c, cols2, vals2, kc, cols4, vals4, null, kinf, i);
                    }
                }
            }
        }

        ModelSaveReturn rtn = new ModelSaveReturn(4);
        // The first save stores all tables and columns. The second pass can then find referenced
        // tables and columns by the ids held in their rows or in the database.
        md.update(rtn);

        // Second pass, for keys of any type other than 'P' or 'U'. Each table row is found again
        // by name and made current before its keys are written.
        for (DbTabInfo inf : tabInfs) {
            vals.set(0, inf.tableName);
            row1 = t.findDataRow(0, cols, vals, null, RowState.deleted);
            t.setCurrent(row1);
            vals2.set(1, row1.get("SM015_09"));
            vals3.set(1, row1.get("SM015_09"));
            for (DbTabKeyInfo kinf : inf.keyInfos) {
                if (!(kinf.keyType == 'P' || kinf.keyType == 'U')) {
                    vals3.set(0, kinf.keyName);
                    // Passing the table unit makes input25 resolve the referenced table id from
                    // refTabName.
                    row3 = input25(k, cols3, vals3, kinf, t);
                    vals4.set(0, row3.get("SM025_06"));
                    for (int i = 0; i < kinf.colNames.size(); i++) {
                        // input30 switches vals2 to the referenced table, restore the own table id
                        vals2.set(1, row1.get("SM015_09"));
                        vals2.set(0, kinf.colNames.get(i));
                        input30(c, cols2, vals2, kc, cols4, vals4, row3, kinf, i);
                    }
                }
            }
        }

        rtn = new ModelSaveReturn(4);
        md.update(rtn);
    }

    /**
     * Finds a key row by name and table id, or creates one keyed by the name, then sets its name,
     * type and referenced table id. The row is returned so callers can read its key id (SM025_06)
     * for the key-column rows.
     */
    private DataRow input25(DataUnit k, List<DataCol> cols3, List<Object> vals3, DbTabKeyInfo kinf, DataUnit t) {
        DataRow row3 = k.findDataRow(0, cols3, vals3, null, RowState.deleted);
        if (row3 == null) {
            row3 = k.newRow();
            row3.input("SM025_01", kinf.keyName);
        } else
            k.setCurrent(row3);
        row3.input("SM025_02", kinf.keyName);
        row3.input("SM025_03", kinf.keyType);
        row3.input("SM025_05", t == null ? Long.valueOf(0) : findTabId(t, kinf.refTabName));
        return row3;
    }

    /**
     * Looks up a table id by name in the rows already loaded in the unit first, then falls back to
     * a query on the configuration connection. It returns null when neither finds the table or the
     * query throws; the exception is only printed.
     */
    private Long findTabId(DataUnit t, String tabnm) {
        List<DataCol> cols = new ArrayList<>(1);
        cols.add(t.getDataCol("SM015_01"));
        List<Object> vals = new ArrayList<>(1);
        vals.add(tabnm);
        DataRow row = t.findDataRow(0, cols, vals, null, RowState.deleted);
        if (row != null)
            return Long.valueOf(row.get("SM015_09").toString());
        else try {
            Object rtn = DbUtil.exeScalar(AppFactoryClf.getInstanceCfgConn().getConnection(), "SELECT SM015_09 FROM SM015 WHERE SM015_01 = ?", vals, true);
            return rtn == null ? null : Long.valueOf(rtn.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes one key-column row, linking key id vals4[0] to the column found by vals2. The row's
     * position is i + 1.
     */
    private void input30(DataUnit c, List<DataCol> cols2, List<Object> vals2, DataUnit kc, List<DataCol> cols4, List<Object> vals4, DataRow row3, DbTabKeyInfo kinf, int i) {
        vals4.set(1, findColId(c, cols2, vals2));
        // vals4[1] is the key's own column id, so an existing row for this key and column is
        // reused rather than duplicated.
        DataRow row4 = kc.findDataRow(0, cols4, vals4, null, RowState.deleted);
        if (row4 == null) {
            row4 = kc.newRow();
            row4.input("SM030_02", vals4.get(1));
        }
        // For a key with a reference, vals2 is overwritten with the referenced column name and the
        // referenced table id from the key row. The caller's list is changed this way, which is
        // why the second pass in saveSm resets both slots before each call. For primary or unique
        // keys the referenced column id is 0.
        if (row3 != null) {
            vals2.set(0, kinf.refColNames.get(i)); //ref поле
            vals2.set(1, row3.get("SM025_05"));
            row4.input("SM030_03", findColId(c, cols2, vals2));
        } else
            row4.input("SM030_03", 0);
        row4.input("SM030_04", i + 1);
    }

    /**
     * Same lookup pattern as findTabId: it searches loaded rows by column name and table id, then
     * queries SM020 for the column id with the same two values, and returns null on a miss or an
     * error.
     */
    private Long findColId(DataUnit c, List<DataCol> cols2, List<Object> vals2) {
        DataRow row = c.findDataRow(0, cols2, vals2, null, RowState.deleted);
        if (row != null)
            return Long.valueOf(row.get("SM020_15").toString());
        else try {
            Object rtn = DbUtil.exeScalar(AppFactoryClf.getInstanceCfgConn().getConnection(), "SELECT SM020_15 FROM SM020 WHERE SM020_01 = ? AND SM020_03 = ?", vals2, true);
            return rtn == null ? null : Long.valueOf(rtn.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * загрузить таблицы и их поля из мод. словаря данных
     *
     * @param tabPattern шаблон таблиц like
     * @return структуры таблиц
     * @throws Exception исключ. бд
     */
    public List<DbTabInfo> getSmTables(String tabPattern) throws Exception {
        // A null or blank pattern becomes "%", which matches every table name in the LIKE clause.
        if (tabPattern == null || tabPattern.trim().isEmpty()) tabPattern = "%";

        List<Object> parms = new ArrayList<>(1);
        parms.add(tabPattern);
        // Each row pairs a table with one of its columns, ordered by table name and then column
        // position. The loop below relies on this order so that all rows of one table are
        // adjacent.
        String sql = "SELECT SM015_01,SM015_03,SM015_09,SM020_01,SM020_05,SM020_07,SM020_08,SM020_09,SM020_10,SM020_11,SM020_15 " +
                "FROM SM015,SM020 WHERE SM015_09 = SM020_03 AND SM015_01 LIKE ? ORDER BY SM015_01,SM020_04";
        // Reads a table's keys with their columns, ordered by key name and column position. The
        // outer joins leave the referenced table and column null for keys without a reference.
        String sql2 = "SELECT A.SM025_06,A.SM025_01,A.SM025_03,D.SM015_01,C.SM020_01,E.SM020_01 REFCOL " +
                "FROM SM025 A " +
                "JOIN SM030 B ON A.SM025_06 = B.SM030_01 " +
                "JOIN SM020 C ON B.SM030_02 = C.SM020_15 " +
                "LEFT OUTER JOIN SM015 D ON A.SM025_05 = D.SM015_09 " +
                "LEFT OUTER JOIN SM020 E ON B.SM030_03 = E.SM020_15 " +
                "WHERE A.SM025_04 = ? " +
                "ORDER BY A.SM025_01,B.SM030_04";
        Connection con = AppFactoryClf.getInstanceCfgConn().getConnection();
        // Prepared once and rerun with each table id. It is closed in the finally block after all
        // tables are read.
        PreparedStatement pstt2 = con.prepareStatement(sql2);
        try {
            List<Map<String, Object>> rtn = DbUtil.fillListMap(con, sql, parms, true);
            List<DbTabInfo> tabs = new ArrayList<>();

            DbTabInfo inf = null;
            for (Map<String, Object> map : rtn) {
                long tabid = Long.valueOf(map.get("SM015_09").toString());
                // A new table id starts a new DbTabInfo and pushes the previous one. For example,
                // rows for T1.A, T1.B and T2.X yield two tables: T1 with columns A and B, and T2
                // with column X.
                if (inf == null || tabid != inf.tabId) {
                    if (inf != null) tabs.add(inf);
                    inf = new DbTabInfo();
                    inf.tabId = tabid;
                    inf.tableName = map.get("SM015_01").toString();
                    inf.tableRemark = map.get("SM015_03").toString();
                    inf.colInfos = new ArrayList<>();
                    inf.keyInfos = new ArrayList<>();

                    // Keys are loaded once per table, when the table's first row is seen. They are
                    // grouped by key id the same way columns are grouped by table id.
                    pstt2.setLong(1, inf.tabId);
                    List<Map<String, Object>> rtn2 = DbUtil.fillListMap(pstt2, true);
                    DbTabKeyInfo kinf = null;
                    for (Map<String, Object> map2 : rtn2) {
                        long keyid = Long.valueOf(map2.get("SM025_06").toString());
                        if (kinf == null || keyid != kinf.keyId) {
                            if (kinf != null) inf.keyInfos.add(kinf);

                            kinf = new DbTabKeyInfo();
                            kinf.keyId = keyid;
                            kinf.keyName = map2.get("SM025_01").toString();
                            kinf.keyType = map2.get("SM025_03").toString().charAt(0);
                            // A null reference from the outer joins becomes an empty string, so
                            // colNames and refColNames stay the same length and index-aligned.
                            kinf.refTabName = map2.get("SM015_01") == null ? "" : map2.get("SM015_01").toString();
                            kinf.colNames = new ArrayList<>();
                            kinf.refColNames = new ArrayList<>();
                        }
                        kinf.colNames.add(map2.get("SM020_01").toString());
                        kinf.refColNames.add(map2.get("REFCOL") == null ? "" : map2.get("REFCOL").toString());
                    }
                    // The last key group has no following key id to trigger its push, so it is
                    // added here. The same holds for the last table at the end of the outer loop.
                    if (kinf != null) inf.keyInfos.add(kinf);
                }
                DbTabColInfo cinf = new DbTabColInfo();
                cinf.colId = Long.valueOf(map.get("SM020_15").toString());
                cinf.columnName = map.get("SM020_01").toString();
                cinf.columnRemark = map.get("SM020_05").toString();
                cinf.dataType = map.get("SM020_07").toString();
                cinf.totWidth = Integer.valueOf(map.get("SM020_08").toString());
                cinf.decWidth = Integer.valueOf(map.get("SM020_09").toString());
                cinf.isNullable = map.get("SM020_10").toString().charAt(0);
                // A null default becomes an empty string, which typeSm2Db then leaves without
                // quotes.
                cinf.defaultValue = map.get("SM020_11") == null ? "" : map.get("SM020_11").toString();
                inf.colInfos.add(cinf);
            }
            if (inf != null) tabs.add(inf);

            return tabs;
        } catch (Exception e) {
            throw e;
        } finally {
            pstt2.close();
        }
    }

    /**
     * Mirror of typeDb2Sm. The "C" test runs before colTypeSm2Db, while dataType is still the
     * dictionary code, and wraps a non-empty default in single quotes, so abc becomes 'abc'.
     */
    public void typeSm2Db(List<DbTabInfo> tabInfs) {
        for (DbTabInfo inf : tabInfs) {
            String def;
            for (DbTabColInfo infc : inf.colInfos) {
                def = infc.defaultValue;
                if (infc.dataType.equals("C") && def != null && !def.isEmpty()) {
                    //содержит кавычки вокруг строки
                    infc.defaultValue = "'" + def + "'";
                }
                colTypeSm2Db(infc);
            }
        }
    }

    protected abstract void colTypeSm2Db(DbTabColInfo colInfo);

    /**
     * Joins names with a bare comma and no spaces, so A, B gives "A,B". An empty list gives an
     * empty string.
     */
    protected String concat(List<String> cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(cols.get(i));
        }

        return sb.toString();
    }
}
