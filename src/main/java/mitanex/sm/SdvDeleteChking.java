/*
 * Row-delete listener that skips new rows and otherwise checks the original SD_NO and SDV_NO pair
 * against the row's unit with SmBml.chkSdvRefered, which throws if the value is referenced.
 */
package mitanex.sm;

import garvavel.DataUnit;
import garvavel.EventArgsDataRow;

import bradetec.EventResponse;

public class SdvDeleteChking implements EventResponse<EventArgsDataRow> {
    @Override
    public void response(EventArgsDataRow arg) {
        switch(arg.getRow().getState()) {
            case newblank:
            case newinputed:
                return;
            default:
        }
        String sdNo=arg.getRow().getOriginal("SDV_DNO").toString();
        String sdvNo=arg.getRow().getOriginal("SDV_NO").toString();
        DataUnit u=arg.getRow().getDataUnit();
        SmBml.chkSdvRefered(u,sdNo,sdvNo,"刪除");
    }
}
