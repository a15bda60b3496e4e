package zhs.betalee.ccCallBlocker.liteorm.model;

import android.database.Cursor;

public class BlockedPhoneListViewModel extends BlockedPhoneModel {

    /**
     * Column indexes are passed in so the caller looks them up once per cursor rather than once
     * per row. This reads only the current row and never moves the cursor.
     */
    public BlockedPhoneListViewModel(Cursor c, int ID, int NUMBER, int TIMESTAMP, int BLOCKEDRULE, int STATUS) {
        this.id = c.getLong(ID);
        this.number = c.getString(NUMBER);
        this.timestamp = c.getLong(TIMESTAMP);
        this.blockedrule = c.getString(BLOCKEDRULE);
        this.status = c.getInt(STATUS);
    }
}
