/*
 * Value-change listener for SDV_NO on saved rows: the previous non-empty value is checked through
 * SmBml.chkSdvRefered, which throws to reject the edit if the value is referenced.
 */
package mitanex.sm;

import garvavel.DataUnit;
import garvavel.EventArgsDataValue;

import bradetec.EventResponse;

public class SdvInputChking implements EventResponse<EventArgsDataValue> {
    @Override
    public void response(EventArgsDataValue arg) {
        String colnm=arg.getCol().getName();
        if(colnm.equalsIgnoreCase("SDV_NO")) {
            switch(arg.getRow().getState()) {
                case newblank:
                case newinputed:
                    return;
                default:
            }
            Object sdvNo=arg.getOldValue();
            if(sdvNo==null || sdvNo.toString().isEmpty())
                return;
            // SDV_DNO is read from the row's current value here, while the delete check uses the
            // original value.
            String sdNo=arg.getRow().get("SDV_DNO").toString();
            DataUnit u=arg.getRow().getDataUnit();
            SmBml.chkSdvRefered(u,sdNo,sdvNo.toString(),"修改");
        }
    }
}
