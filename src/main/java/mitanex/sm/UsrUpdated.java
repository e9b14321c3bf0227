/*
 * Unit-update listener that loops over the updated rows; its switch has only a default branch that
 * continues, so no row is acted on.
 */
package mitanex.sm;

import garvavel.DataRow;
import garvavel.EventArgsUnitUpdate;

import bradetec.EventResponse;

public class UsrUpdated implements EventResponse<EventArgsUnitUpdate> {
    @Override
    public void response(EventArgsUnitUpdate arg) {
        for (DataRow row : arg.getRows()) {
            switch (row.getState()) {
                default:
                    continue;
            }
        }
    }
}
