package zhs.betalee.ccCallBlocker.ui.setting;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

// Type of a rule list, used when reading rules back from JSON.
final class RuleListTypeToken extends TypeToken<ArrayList<RuleModel>> {
    final AdvancedSettings settings;

    /**
     * Subclassing keeps ArrayList<RuleModel> visible to Gson at runtime despite erasure.
     */
    RuleListTypeToken(AdvancedSettings settings) {
        this.settings = settings;
    }
}
