/*
 * Holds the reference checks used by the SD and SDV listeners. chkSdRefered blocks any change to
 * an SD number that the application map lists with configured columns. chkSdvRefered searches
 * those table.column pairs in the unit's database for a row holding the SDV value and, if it finds
 * one, fails with that table's caption. Both checks report failure by throwing a RuntimeException
 * that carries the operation name.
 */
package mitanex.sm;

import garvavel.DataUnit;

import dorrenex.AppFactoryClf;
import dorrenex.Conn;
import dorrenex.DbUtil;

import java.util.ArrayList;
import java.util.List;

public class SmBml {
    //caption of the first table whose column bound to sdNo holds sdvNo, or null
    private static String findSdvRefTable(DataUnit u,String sdNo,String sdvNo) throws Exception {
        String owner=u.getDbOwner();
        List<String> tabcols=AppFactoryClf.getInstanceMap().getSdColumns(sdNo);
        // A non-empty owner becomes a schema prefix, so owner X and table T give X.T.
        owner=owner==null || owner.isEmpty()?"":owner+".";
        String tc,tab,col;
        int pos;
        List<Object> vals=new ArrayList<>(1);
        vals.add(sdvNo);
        tab=null;
        Conn con=null;
        try {
            con=u.getConn(false);
            for(int i=0;i<tabcols.size();i++) {
                tc=tabcols.get(i);
                // Each entry is split at its first dot into a table name and a column name.
                pos=tc.indexOf(".");
                tab=tc.substring(0,pos);
                col=tc.substring(pos+1);
                // On a hit the loop stops with tab still set; otherwise tab is reset, so it ends
                // up null only when no column holds the value.
                if(DbUtil.existInTable(con.getConnection(),owner+tab,col+" = ?",vals,true))
                    break;
                else
                    tab=null;
            }
        } catch (Exception e) {
            throw e;
        } finally{
            // The connection is released even when a query fails; the config connection stays open.
            u.closeConn(con);
        }
        if(tab==null)
            return null;
        return AppFactoryClf.getInstanceMap().getTabCaption(tab);
    }

    public static void chkSdvRefered(DataUnit u,String sdNo,String sdvNo,String opName) {
        String tab=null;
        try {
            tab=findSdvRefTable(u,sdNo,sdvNo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(opName+"被中斷﹗無法檢查"+sdvNo+"是否被使用﹐"+e.getMessage());
        }
        // An empty caption counts as unreferenced, the same as null.
        if(tab!=null && !tab.isEmpty())
            throw new RuntimeException(sdvNo+"已經被"+tab+"使用﹐不可"+opName);
    }

    public static void chkSdRefered(String sdNo,String opName) {
        List<String> tabcols=null;
        try {
            tabcols=AppFactoryClf.getInstanceMap().getSdColumns(sdNo);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(opName+"被中斷﹗無法檢查"+sdNo+"是否被使用﹐"+e.getMessage());
        }
        // Any configured column is enough to block the change, and no database query is made.
        if(tabcols!=null && tabcols.size()>0)
            throw new RuntimeException(sdNo+"已經被系統字典設置為使用中﹐不可"+opName);
    }
}
