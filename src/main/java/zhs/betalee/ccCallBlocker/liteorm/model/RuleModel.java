/*
 * Persists a user-defined blocking rule in the rules table: the required rule text, an integer
 * type and an optional description.
 */
package zhs.betalee.ccCallBlocker.liteorm.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.Table;

@Table("rules")
public class RuleModel extends BaseModel {

    /**
     * Required; the Java field is named rule, and its column name comes from KEY_NAME.
     */
    @NotNull
    @Column(KEY_NAME)
    protected String rule;
    @Column(KEY_TYPE)
    protected int type;
    @Column(KEY_DESCRI)
    protected String rule_descri;

    public static final String KEY_NAME = "rule";
    public static final String KEY_DESCRI = "description";
    public static final String KEY_TYPE = "type";


    public RuleModel() {
    }

    /**
     * Creates a rule without a description; setDescri can add one later.
     */
    public RuleModel(String rule,int type) {
        this.rule = rule;
        this.type = type;
        this.rule_descri = null;
    }

    public String getDescri() {
        return rule_descri;
    }

    public String getRule() {
        return rule;
    }

    public int getType() {
        return type;
    }

    public void setDescri(String rule_descri) {
        this.rule_descri = rule_descri;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setType(int type) {
        this.type = type;
    }

}
