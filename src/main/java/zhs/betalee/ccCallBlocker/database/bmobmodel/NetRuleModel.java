/*
 * Data model for the Bmob cloud SDK describing a blocking rule: the rule text, its blockedrule, a
 * description, notes, a lastupdate string and a blockcount. The KEY_ constants spell the field
 * names, except KEY_TYPE, whose "type" matches no field here.
 */
package zhs.betalee.ccCallBlocker.database.bmobmodel;

import cn.bmob.v3.BmobObject;

public class NetRuleModel extends BmobObject {
    private String rule;
    private String blockedrule;
    private String rule_descri;
    private String notes;
    private String lastupdate;
    private Integer blockcount;
    public static final String KEY_RULE = "rule";
    public static final String KEY_TYPE = "type";
    public static final String KEY_BLOCKEDRULE = "blockedrule";
    public static final String KEY_DESCRI = "rule_descri";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_LAST_UPDATE = "lastupdate";
    public static final String KEY_BLOCK_COUNT = "blockcount";

    /**
     * The empty constructor leaves every field null.
     */
    public NetRuleModel(){
    }

    /**
     * notes starts null and blockcount starts at 1 rather than 0.
     */
    public NetRuleModel(String rule, String blockedRule, String description, String lastUpdate){
        this.rule=rule;
        this.blockedrule=blockedRule;
        this.rule_descri=description;
        this.notes=null;
        this.lastupdate=lastUpdate;
        this.blockcount=1;
    }

    public Integer getBlockcount() {
        return blockcount;
    }
    public String getBlockedrule() {
        return blockedrule;
    }
    /**
     * The accessors for rule_descri are named getDescri and setDescri, while KEY_DESCRI holds the
     * field's full name.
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
    public void setBlockcount(Integer blockcount) {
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
