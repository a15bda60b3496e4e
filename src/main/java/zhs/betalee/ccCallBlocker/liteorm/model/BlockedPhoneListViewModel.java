/*
 * Builds a blocked-call record straight from the current cursor row, reading each column at an
 * index the caller has already resolved, so no ORM mapping runs per row.
 */
package zhs.betalee.ccCallBlocker.liteorm.model;

import android.database.Cursor;

public class BlockedPhoneListViewModel extends BlockedPhoneModel {

    public BlockedPhoneListViewModel(Cursor c, int idIndex, int numberIndex, int timestampIndex, int blockedRuleIndex, int statusIndex) {
        this.id = c.getLong(idIndex);
        this.number = c.getString(numberIndex);
        this.timestamp = c.getLong(timestampIndex);
        this.blockedrule = c.getString(blockedRuleIndex);
        this.status = c.getInt(statusIndex);
    }
}
