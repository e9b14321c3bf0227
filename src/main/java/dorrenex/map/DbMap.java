package dorrenex.map;

import garvavel.DataModel;

import java.sql.Connection;
import java.util.List;

/**
 * 数据库映射相关类型，用于生成小模型文件，以及使用小模型文件生成数据库
 */
public interface DbMap {

    List<String> getDbSchemas(Connection conn) throws Exception;

    // region Sm()
    public DataModel getTableModel() throws Exception;

    /**
     * Tables here come from a live connection; getSmTables reads them from the config tables
     * SM015..SM030 whose names match tabPattern.
     */
    public List<DbTabInfo> getDbTables(Connection conn, String schema, String tabPattern) throws Exception;

    void typeDb2Sm(List<DbTabInfo> tables);

    public void saveSm(List<DbTabInfo> tables) throws Exception;

    public List<DbTabInfo> getSmTables(String tabPattern) throws Exception;
    // endregion

    // region Db()
    void typeSm2Db(List<DbTabInfo> tables);

    public void makeDb(List<DbTabInfo> tables, Connection conn, String schema, boolean makeFK) throws Exception;
    // endregion
}
