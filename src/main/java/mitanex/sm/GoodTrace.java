/*
 * Traces production records outward from one material and serial number. The first query finds PLM
 * rows whose PLD lines used that pair, and the result list then serves as a work queue. Rows in
 * the first row's category are expanded by re-running that query with their own output material
 * and serial. Rows in any other category instead pull in neighbouring PLM rows from a date window
 * at the same FST, marked ISEND 1 so they are never expanded. The three prepared statements are
 * created on first need and closed when the method ends.
 */
package mitanex.sm;

import bradetec.Funs;

import dorrenex.Conn;
import dorrenex.DbUtil;
import dorrenex.SqlClf;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

public class GoodTrace {
    public static List<Map<String,Object>> trace(Conn con,long fm,String fmSn) throws Exception{
        // Left joins keep a PLM row that has no PLS output, with null FM and serial columns, and a
        // row with several PLS lines yields one result row per line; ISEND 0 marks rows the loop
        // may expand.
        String sql1="SELECT PLM_ID,PLM_CAT,PLM_DATE,FST_ID,FST_DSC,WP_ID,WP_DSC,PLM_WK,FM_ID,FM_NM,PLS_FMSN,PLS_QTY,UNIT_DSC,0 ISEND "+
                "FROM PLM JOIN FST ON PLM_FST = FST_ID JOIN WP ON PLM_WP = WP_ID LEFT JOIN PLS ON PLM_ID = PLS_PID LEFT JOIN FM ON PLS_FM = FM_ID "+
                "LEFT JOIN UNIT ON FM_UNIT = UNIT_NO "+
                "WHERE EXISTS ( SELECT 1 FROM PLD WHERE PLD_PID = PLM_ID AND PLD_FM = :FM AND PLD_FMSN = :SN)";
        String sql2="SELECT MAX(PLM_DATE) FROM PLM WHERE PLM_FST = ? AND PLM_WP <> ? AND PLM_DATE < ?";
        String sql3="SELECT MAX(PLM_DATE) FROM PLM WHERE PLM_FST = ? AND PLM_WP = ? AND PLM_DATE < ?";
        // Same columns as sql1 but with ISEND 1; the date window excludes its lower bound and
        // includes its upper bound, and the starting row itself is excluded by PLM_ID.
        String sql4="SELECT PLM_ID,PLM_CAT,PLM_DATE,FST_ID,FST_DSC,WP_ID,WP_DSC,PLM_WK,FM_ID,FM_NM,PLS_FMSN,PLS_QTY,UNIT_DSC,1 ISEND "+
                "FROM PLM JOIN FST ON PLM_FST = FST_ID JOIN WP ON PLM_WP = WP_ID LEFT JOIN PLS ON PLM_ID = PLS_PID LEFT JOIN FM ON PLS_FM = FM_ID "+
                "LEFT JOIN UNIT ON FM_UNIT = UNIT_NO "+
                "WHERE PLM_FST = ? AND PLM_DATE > ? AND PLM_DATE <= ? AND PLM_ID <> ? ORDER BY PLM_DATE DESC,WP_SORT DESC";
        SqlClf rsq=new SqlClf();
        rsq.setNoChar(true);
        rsq.setOriFix(sql1);
        rsq.setParm("FM", fm);
        rsq.setParm("SN", fmSn);
        List<Map<String,Object>> rtns=DbUtil.fillListMap(con, rsq, true);
        // With no starting rows there is nothing to trace, so the empty list is returned before
        // any statement is prepared.
        if(rtns.size()==0)
            return rtns;
        PreparedStatement pst2=null,pst3=null,pst4=null;
        // The first row's category decides, for the whole run, which rows are followed by material
        // and which by date window.
        String firstCat=Funs.toString(rtns.get(0).get("PLM_CAT"), true);
        String thisCat=null;
        try {
            // rtns.size() is read on every pass, so rows appended below are processed as well; the
            // loop ends once no unprocessed rows remain.
            for(int i=0;i<rtns.size();i++) {
                thisCat=Funs.toString(rtns.get(i).get("PLM_CAT"), true);
                if(rtns.get(i).get("ISEND").toString().equals("1"))
                    continue;
                if(firstCat.equals(thisCat)) {//same category as the first row: trace its material further
                    // The same SqlClf is reused with its parameters overwritten, so each expansion
                    // runs sql1 for this row's output material and serial.
                    rsq.setParm("FM", rtns.get(i).get("FM_ID"));
                    rsq.setParm("SN", rtns.get(i).get("PLS_FMSN"));
                    rtns.addAll(DbUtil.fillListMap(con, rsq, true));
                }else {
                    Object fst=rtns.get(i).get("FST_ID");
                    Object wp=rtns.get(i).get("WP_ID");
                    Object bgn=rtns.get(i).get("PLM_DATE");
                    if(pst2==null)
                        pst2=con.prepareStatement(sql2);
                    pst2.setObject(1, fst);
                    pst2.setObject(2, wp);
                    pst2.setObject(3, bgn);
                    Object dt=DbUtil.exeScalar(pst2, true);//latest earlier date at this FST with another WP
                    if(pst3==null)
                        pst3=con.prepareStatement(sql3);
                    pst3.setObject(1, fst);
                    pst3.setObject(2, wp);
                    pst3.setObject(3, dt);
                    dt=DbUtil.exeScalar(pst3, true);//latest date before that one at this FST with the same WP
                    if(pst4==null)
                        pst4=con.prepareStatement(sql4);
                    pst4.setObject(1, fst);
                    // Example: bgn is day 10, another WP ran on days 8 and 5, and this WP on days
                    // 7 and 3; sql2 gives day 8 and sql3 gives day 7, so rows after day 7 up to
                    // day 10 are added. A null dt falls back to the epoch, which opens the window
                    // to all earlier rows.
                    pst4.setObject(2,(dt==null?new Date(0L):dt));
                    pst4.setObject(3, bgn);
                    pst4.setObject(4, rtns.get(i).get("PLM_ID"));
                    rtns.addAll(DbUtil.fillListMap(pst4, true));//rows at this FST dated after dt up to bgn
                }
            }
            return rtns;
        } catch (Exception e) {
            // Failures propagate unchanged once the finally block has closed the statements.
            throw e;
        } finally{
            // Each close has its own try, so a failing close is only printed and does not stop the
            // other closes or replace the method's result.
            try {
                if(pst2!=null)
                    pst2.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                if(pst3!=null)
                    pst3.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                if(pst4!=null)
                    pst4.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
