/*
 * Stores a network-sourced blocking rule in the netrulesv8 table, keyed by a rule string that is
 * unique and non-null, with notes, a description, a last-update string, the blocked-rule text and
 * a count. Instances come from three places: explicit values, a field-by-field copy of a
 * NetRuleModel, or a split line of at least two fields. The KEY_ constants hold column names for
 * building queries.
 */
package zhs.betalee.ccCallBlocker.liteorm.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;

import zhs.betalee.ccCallBlocker.database.bmobmodel.NetRuleModel;

@Table("netrulesv8")
public class NetRule extends BaseModel {

    /**
     * No two rows may share the same rule text, and the rule text cannot be null.
     */
    @NotNull
    @Unique
    @Column("rule")
    protected String rule;
    @Column("notes")
    protected String notes;
    @Column("rule_descri")
    protected String rule_descri;
    @Column("lastupdate")
    protected String lastupdate;
    @Column("blockedrule")
    protected String blockedrule;
    /**
     * Starts at 1 for a rule built from explicit values, is copied unchanged from a NetRuleModel,
     * and stays 0 for a rule built from split fields.
     */
    @Column("blockcount")
    protected int blockcount;

    public static final String KEY_RULE = "rule";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_DESCRI = "rule_descri";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LAST_UPDATE = "lastupdate";
    public static final String KEY_BLOCK_COUNT = "blockcount";
    public static final String KEY_BLOCKEDRULE = "blockedrule";


    public NetRule() {
    }

    /**
     * Builds a newly created rule with no notes and a count of one, whereas the copy constructor
     * takes both values from its source.
     */
    public NetRule(String rule, String blockedrule, String rule_descri, String lastupdate) {
        this.rule = rule;
        this.notes = null;
        this.rule_descri = rule_descri;
        this.lastupdate = lastupdate;
        this.blockcount = 1;
        this.blockedrule = blockedrule;
    }

    public NetRule(NetRuleModel netRuleModel) {
        this.rule = netRuleModel.getRule();
        this.notes = netRuleModel.getNotes();
        this.rule_descri = netRuleModel.getDescri();
        this.lastupdate = netRuleModel.getLastupdate();
        this.blockcount = netRuleModel.getBlockcount();
        this.blockedrule = netRuleModel.getBlockedrule();
    }

    /**
     * Reads only the first two fields, rule then blocked-rule text; notes, description and update
     * stay null and the count stays 0. An array shorter than two throws
     * ArrayIndexOutOfBoundsException. For example, {"123", "spam"} gives the rule 123.
     */
    public NetRule(String[] fields) {
        this.rule = fields[0];
        this.blockedrule = fields[1];
    }

    public int getBlockcount() {
        return blockcount;
    }

    public String getBlockedrule() {
        return blockedrule;
    }

    /**
     * Reads the rule_descri column; the accessor pair uses the shorter name Descri.
     */
    public String getDescri() {
        return rule_descri;
    }

    public String getLastupdate() {
        return lastupdate;
    }

    public String getNotes() {
        return notes;
    }

    public String getRule() {
        return rule;
    }

    public void setBlockcount(int blockcount) {
        this.blockcount = blockcount;
    }

    public void setBlockedrule(String blockedrule) {
        this.blockedrule = blockedrule;
    }

    public void setDescri(String rule_descri) {
        this.rule_descri = rule_descri;
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

}
