/*
 * Row-delete listener that lets new, unsaved rows pass and otherwise hands the row's original
 * SD_NO to SmBml.chkSdRefered, which throws if that number is in use.
 */
package mitanex.sm;

import garvavel.EventArgsDataRow;

import bradetec.EventResponse;

//檢查被引用則不能刪除
public class SdDeleteChking implements EventResponse<EventArgsDataRow> {
    @Override
    public void response(EventArgsDataRow arg) {
        switch(arg.getRow().getState()){
            case newblank:
            case newinputed:
                return;
            default:
        }
        String sdNo=arg.getRow().getOriginal("SD_NO").toString();
        SmBml.chkSdRefered(sdNo, "刪除");
    }
}
