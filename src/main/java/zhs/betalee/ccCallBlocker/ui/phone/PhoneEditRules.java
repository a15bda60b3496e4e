/*
 * Lets the user create, edit or delete one rule stored through LiteOrm. onCreate reads the "Mode"
 * extra; in mode 1 it also takes the rule text, type and row id from the extras, shows a delete
 * button and pre-fills the editor and spinner. The spinner position chooses among types 10, 12 and
 * 14. The save listener cleans the text for that type, checks that it compiles as a pattern (and,
 * for type 14, that RegionLookup knows it), then inserts, updates or deletes the row. After a save
 * it posts a ReloadEvent so any open rule list reloads, and the screen closes.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.phone.BaseActivity.PhoneBaseActivity;
import zhs.betalee.ccCallBlocker.util.region.RegionLookup;

public class PhoneEditRules extends PhoneBaseActivity {

    private LiteOrm database;
    private EditText ruleEdit;
    private TextView hintView;
    private Spinner typeSpinner;
    /**
     * Rule text, filled from the extras in mode 1 and replaced by the cleaned editor text on save;
     * the delete button also reads it.
     */
    private String ruleText;
    // Mode 0 = new rule, 1 = modification
    private int mode = 0;
    /**
     * Database id of the rule being edited; stays 0 in mode 0.
     */
    private long rowId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);
        Context context = getApplicationContext();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both shown callers put a bundle holding "Mode": 0 opens a blank form, 1 an existing
        // rule.
        mode = bundle.getInt("Mode", 0);


        database = LiteOrmProvider.getLiteOrm(getApplicationContext());


        ruleEdit = findViewById(R.id.ad);
        hintView = findViewById(R.id.ah);


        // New rule SPINNER
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
                context, R.array.e, android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = findViewById(R.id.au);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new TypeSpinnerListener());

        Button saveButton = findViewById(R.id.a2);
        saveButton.setOnClickListener(new SaveButtonListener());

        Button cancelButton = findViewById(R.id.a0);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Mode 1 expects the "inputEditText", "spinner" and "rowId" extras as PhoneRulesListView
        // puts them.
        if (mode == 1) {
            ruleText = bundle.getString("inputEditText");
            final int spinner = bundle.getInt("spinner");
            rowId = bundle.getLong("rowId");

            int s_pos = -1;

            // Inverse of the mapping in SaveButtonListener: type 10 → position 0, 12 → 1, 14 → 2;
            // any other type leaves s_pos at -1.
            switch(spinner) {
                case 10:
                    s_pos = 0;
                    break;
                case 12:
                    s_pos = 1;
                    break;
                case 14:
                    s_pos = 2;
                    break;
            }

            // The delete button is wired before the early return below, so a rule whose type has
            // no spinner entry can still be deleted even though its text is not shown.
            Button deleteButton = findViewById(R.id.a1);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //同步代码方式
                    RuleModel model = new RuleModel(ruleText.toLowerCase(), spinner);
                    model.setId(rowId);
                    database.delete(model);

                    setResult(RESULT_OK);
                    finish();
                }
            });

            // Rule types without a spinner entry are not filled in
            if (s_pos < 0) {
                return;
            }

            ruleEdit.setText(ruleText);
            typeSpinner.setSelection(s_pos);
        }

    }

    private final class TypeSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
            // Shows a different hint resource for each of the three spinner positions; any other
            // position keeps the previous hint.
            switch (position) {
            case 0:
                hintView.setText(R.string.a6);
                break;
            case 1:
                hintView.setText(R.string.ac);
                break;
            case 2:
                hintView.setText(R.string.y);
                break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    private final class SaveButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Spinner positions map to rule types in the order of the array
            int s_pos = typeSpinner.getSelectedItemPosition();
            final int spinner;

            // Position 0 → 10, 1 → 12, 2 → 14; any other position, including -1 when nothing is
            // selected, is used as the type unchanged.
            switch(s_pos) {
                case 0:
                    spinner = 10;
                    break;
                case 1:
                    spinner = 12;
                    break;
                case 2:
                    spinner = 14;
                    break;
                default:
                    spinner = s_pos;
            }

            // Both modes share the validation and save path; any other mode value goes straight to
            // finishing.
            switch(mode) {
            case 0:
            case 1:
                if (spinner == 10 || spinner == 12) {
                    // Keeps only digits and the wildcards ? and *, e.g. "138-1234 5678*" becomes
                    // "13812345678*".
                    ruleText = ruleEdit.getText().toString().replaceAll("[^\\d?*]", "");
                } else if (spinner == 14) {
                    // Removes digits, whitespace and the characters 省 and 市, so "广东省 广州市" becomes
                    // "广东广州" before the region check.
                    ruleText = ruleEdit.getText().toString().replaceAll("[\\d\\s省市]", "");
                }
                // A failed check leaves the switch; the activity still finishes below
                if (spinner != 6 && spinner != 3 && spinner != 8) {
                    // Wildcard rules are checked in regex form: ? becomes . and * becomes .*, so
                    // "138*" is tested as "138.*"; only whether it compiles matters, and the
                    // converted string is not stored.
                    String regRule = ruleText.replaceAll("\\?", ".").replaceAll("\\*", ".*");
                    try {
                        Pattern.compile(regRule);
                    } catch (RuntimeException e) {
                        Toast.makeText(getApplication(), getString(R.string.ag),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    // Types 6, 3 and 8 are treated as raw regular expressions and compiled exactly
                    // as typed.
                    try {
                        Pattern.compile(ruleText);
                    } catch (RuntimeException e) {
                        Toast.makeText(getApplication(), getString(R.string.ag),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // Stored text is lowercased, and the duplicate query below compares against the
                // same lowercased form.
                RuleModel newRule = new RuleModel(ruleText.toLowerCase(), spinner);
                if (spinner == 14) {
                    // Type 14 text must name a region RegionLookup recognizes, otherwise nothing
                    // is saved.
                    if (!RegionLookup.isKnownRegion(newRule.getRule())) {
                        Toast.makeText(getApplication(), "归属地没找到，请参考帮助",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Empty cleaned text, e.g. an input with no digits for type 10, deletes the row
                // with rowId instead of saving.
                if (ruleText.length() > 0) {
                    if (mode == 0) {  // new
                        // 根据输入的号码，如果数据库中已存在，提示拒绝

                        // 拼装查询条件
                        QueryBuilder<RuleModel> qb = new QueryBuilder<RuleModel>(RuleModel.class)
                                .whereEquals(RuleModel.KEY_NAME, ruleText.toLowerCase()).whereAppendAnd().whereEquals(RuleModel.KEY_TYPE, spinner);

                        List<RuleModel> rules = database.query(qb);
                        // A rule with the same text and type already exists, so no second row is
                        // inserted.
                        if (rules.size() > 0) {
                            Toast.makeText(getApplication(), "已存在相同规则",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // 根据结果插入号码
                            database.save(newRule);
                            Toast.makeText(getApplication(), "成功添加规则",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (mode == 1) {
                        // In mode 1 the row keeps its id and is updated in place, so the type can
                        // change too.
                        newRule.setId(rowId);
                        database.update(newRule);
                    }
                } else {
                    newRule.setId(rowId);
                    database.delete(newRule);
                }

                // Lets PhoneRulesListView and any other subscriber reload; this is posted after an
                // insert, update or delete, and also after a rejected duplicate.
                EventBus.getDefault().post(new ReloadEvent());

                break;

            default:
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
