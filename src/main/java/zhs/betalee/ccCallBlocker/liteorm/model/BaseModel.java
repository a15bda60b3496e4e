package zhs.betalee.ccCallBlocker.liteorm.model;

import com.litesuits.orm.db.annotation.Column;

/**
 * The key of every table: the column "_id", the same key DatabaseHelpers gives the rules and
 * blockedphone tables and CCCallProvider serves.
 */
public class BaseModel {

    @Column("_id")
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
