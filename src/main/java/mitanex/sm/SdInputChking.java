/*
 * Value-change listener that acts only on SD_NO: for rows already saved, it checks the previous
 * non-empty value with SmBml.chkSdRefered, which throws to reject the edit when that number is in
 * use.
 */
package mitanex.sm;

import garvavel.EventArgsDataValue;

import bradetec.EventResponse;

//檢查被引用則不能改動
public class SdInputChking implements EventResponse<EventArgsDataValue> {
    @Override
    public void response(EventArgsDataValue arg) {
        String colnm=arg.getCol().getName();
        if(colnm.equalsIgnoreCase("SD_NO")) {
            switch(arg.getRow().getState()){
                case newblank:
                case newinputed:
                    return;
                default:
            }
            Object sdNo=arg.getOldValue();
            if(sdNo==null || sdNo.toString().isEmpty())
                return;
            SmBml.chkSdRefered(sdNo.toString(), "修改");
        }
    }
}
