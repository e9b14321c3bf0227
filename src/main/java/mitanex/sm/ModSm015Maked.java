/*
 * Adjusts an SM data model when it is built: it sets one relation to the user type, rewrites the
 * SM025 and SM030 queries to carry extra lookup columns, and registers a commit listener. After
 * each commit the listener maps deleted, updated and inserted rows to an SM015 key and refreshes
 * that pool once per key.
 */
package mitanex.sm;

import garvavel.DataModel;
import garvavel.DataRow;
import garvavel.EventArgsModelCommit;
import garvavel.RelationType;

import bradetec.EventArgs;
import bradetec.EventResponse;

import dorrenex.AppFactoryClf;

import java.util.ArrayList;
import java.util.List;

public class ModSm015Maked implements EventResponse<EventArgs> {
    public void response(EventArgs arg) {
        DataModel md=(DataModel)arg.getSource();
        md.getRelation("SM030 SM020 SM030_02").setType(RelationType.user);
        try {
            // REFTAB comes from SM015_01 when SM025_05 matches SM015_09 and is otherwise an empty
            // string; a failure here is only printed.
            md.getDataUnit("SM025")
            .changeVO("SELECT SM025.*,CASE WHEN SM015_01 IS NULL THEN '' ELSE SM015_01 END REFTAB "
                    + "FROM SM025 LEFT OUTER JOIN SM015 ON SM025_05 = SM015_09", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The inner join on B drops SM030 rows whose SM030_02 has no SM020 match, while REFCOL
            // is null when SM030_03 has no match.
            md.getDataUnit("SM030")
            .changeVO("SELECT SM030.*,B.SM020_01 COL,C.SM020_01 REFCOL "
                    + "FROM SM030 JOIN SM020 B ON SM030_02 = B.SM020_15 LEFT OUTER JOIN SM020 C ON SM030_03 = C.SM020_15", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        md.EupdateCommited().addEventResponse(new EventResponse<EventArgsModelCommit>() {
            @Override
            public void response(EventArgsModelCommit arg) {
                // One list is shared by the three calls, so a pool touched by several kinds of
                // change is refreshed only once per commit.
                List<String> uns=new ArrayList<>();
                refresh(arg.getDelRows(), uns);
                refresh(arg.getUpdRows(), uns);
                refresh(arg.getInsRows(), uns);
            }

            //maps changed rows up to their SM015 row and refreshes each pool once
            private void refresh(List<List<DataRow>> urows, List<String> uns) {
                for(int i=0;i<urows.size();++i) {
                    for(DataRow row:urows.get(i)) {
                        // Rows in group 0 are used as they are, groups 1 and 2 step up to their
                        // parent, and group 3 steps up to its grandparent; a missing parent skips
                        // the row.
                        if(i>0)
                            row=(DataRow)row.parentRow();
                        if(row!=null && i==3)
                            row=(DataRow)row.parentRow();
                        if(row==null)
                            continue;
                        // The original value is read, so an edited or deleted key refreshes the
                        // pool under the name it had before the change.
                        Object oum=row.getOriginal("SM015_01");
                        if(oum==null)
                            continue;
                        String um=oum.toString();
                        if(uns.contains(um))
                            continue;
                        uns.add(um);
                        try {
                            AppFactoryClf.getInstanceMap().rfreshPool(um);
                        } catch (Exception e) {
                            // The exception is wrapped because the listener cannot throw checked
                            // exceptions, and the remaining rows of this commit are then not
                            // refreshed.
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
            }
        });
    }

}
