/*
 * Maps one blocked incoming call to a row of the blockedphone table: the number, when it was
 * blocked, the rule text that matched, and a read flag. The string constants name the columns, so
 * queries can filter on them, as the service does when it filters by NUMBER.
 */
package zhs.betalee.ccCallBlocker.liteorm.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.Table;

@Table("blockedphone")
public class BlockedPhoneModel extends BaseModel {

    /**
     * Values for the status column; the public constructor always starts a record at
     * STATUS_UNREAD.
     */
    public static final int STATUS_UNREAD = 0;
    public static final int STATUS_READ = 1;
    public static final String NUMBER = "number";
    public static final String STATUS = "status";
    public static final String BLOCKEDRULE = "blockedrule";
    public static final String TIMESTAMP = "timestamp";

    @NotNull
    @Column(NUMBER)
    protected String number;
    /**
     * Epoch milliseconds when the blocking service creates the record; the service compares it
     * with the current time to skip repeats within ten seconds.
     */
    @Column(TIMESTAMP)
    protected long timestamp;
    @Column(BLOCKEDRULE)
    protected String blockedrule;
    @Column(STATUS)
    protected int status;

    /**
     * This package-private no-argument constructor lets the ORM and the cursor-based subclass fill
     * the fields directly.
     */
    BlockedPhoneModel() {
    }

    public BlockedPhoneModel(String number, String blockedrule, long timestamp) {
        this.number = number;
        this.timestamp = timestamp;
        this.blockedrule = blockedrule;
        status = STATUS_UNREAD;
    }

    public String getBlockedrule() {
        return blockedrule;
    }

    public void setBlockedrule(String blockedrule) {
        this.blockedrule = blockedrule;
    }

    public String getNumber() {
        return number;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
