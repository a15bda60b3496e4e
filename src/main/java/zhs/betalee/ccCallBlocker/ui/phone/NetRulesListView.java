/*
 * Lists the net rules stored through LiteOrm and lets the user copy one into the local rules,
 * either by searching for its exact text or by opening it in the rule editor. loadRules reads
 * every NetRule row, and refreshList swaps them into the adapter on resume and on each ReloadEvent
 * from EventBus. The search saves a RuleModel of type 12 unless one with the same name and type
 * already exists. All queries run on the main thread through the shared database field.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.adapter.NetRuleAdapter;
import zhs.betalee.ccCallBlocker.ui.phone.BaseActivity.PhoneBaseActivity;

public class NetRulesListView extends PhoneBaseActivity {
    private ListView listView;
    private NetRuleAdapter adapter;
    /**
     * Opened in onCreate and used by loadRules and the search; cleared in onDestroy.
     */
    LiteOrm database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.s);

        listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new RuleItemClickListener());

        // Must be set before the adapter is built on the next lines, since loadRules queries
        // through it.
        database = LiteOrmProvider.getLiteOrm(getApplicationContext());

        adapter = new NetRuleAdapter(getApplicationContext(), loadRules());
        listView.setAdapter(adapter);

        // The add button is hidden on this screen; rules are copied only through the search or the
        // editor.
        ImageButton addButton = findViewById(R.id.u);
        addButton.setVisibility(View.GONE);

        final ImageButton searchBtn = findViewById(R.id.v);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            // Holds the field of the dialog opened last, so the positive button reads the text
            // typed into that dialog.
            EditText inputField;
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext()).setTitle("搜索规则")
                        .setView(inputField = new EditText(v.getContext()))
                        .setPositiveButton(R.string.r, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Matches the typed text exactly against the rule column, so
                                // partial text finds nothing; of several matches only the first is
                                // used.
                                QueryBuilder<NetRule> query = new QueryBuilder<>(NetRule.class)
                                        .whereEquals(NetRule.KEY_RULE, inputField.getText().toString());
                                ArrayList<NetRule> netRules = database.query(query);
                                Toast toast;
                                if(netRules.size() == 0){
                                    toast = Toast.makeText(getApplication(), "找不到规则", Toast.LENGTH_LONG);
                                }else{
                                    NetRule rule = netRules.get(0);
                                    // A duplicate is a RuleModel with both the same name and type
                                    // 12; a rule with the same name but another type does not stop
                                    // the save.
                                    QueryBuilder<RuleModel> checkQuery = new QueryBuilder<>(RuleModel.class)
                                            .whereEquals(RuleModel.KEY_NAME, rule.getRule()).whereAppendAnd().whereEquals(RuleModel.KEY_TYPE, 12);
                                    ArrayList<RuleModel> ruleModels = database.query(checkQuery);
                                    if(ruleModels.size() > 0){
                                        toast = Toast.makeText(getApplication(), "已存在相同规则", Toast.LENGTH_SHORT);
                                    }else{
                                        RuleModel newRule = new RuleModel(rule.getRule(), 12);
                                        database.save(newRule);
                                        toast = Toast.makeText(getApplication(), "成功添加规则", Toast.LENGTH_SHORT);
                                    }
                                }
                                toast.show();
                            }
                        }).setNegativeButton(R.string.m, null).show();
            }
        });

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        listView.setAdapter(null);
        listView = null;
        adapter = null;
        database = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN delivers on the main thread, directly when posted from it, so the adapter is only
     * touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRules(ReloadEvent event) {
        refreshList();
    }

    @Override
    protected void onResume() {
        refreshList();
        super.onResume();
    }

    private void refreshList(){
        adapter.replaceItems(loadRules());
        adapter.notifyDataSetChanged();
        Log.d("ccblocker", "refreshNetRulesListView");
    }

    /**
     * Reads every NetRule row with no filter or sort, in whatever order the database returns.
     */
    private ArrayList<NetRule> loadRules() {
        return database.query(NetRule.class);
    }

    private final class RuleItemClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent,
                                View view,
                                final int position,
                                final long id) {
            // The rule text goes to the editor as its input and 12 as the spinner choice, the same
            // type the search saves.
            final NetRule model = adapter.getNetRule(position);
            Intent intent = new Intent(getApplicationContext(), PhoneEditRules.class);
            Bundle bundle = new Bundle();
            bundle.putString("inputEditText", model.getRule());
            // Mode 0 opens a new rule, and the editor reads the other extras only in Mode 1: a net
            // rule has no row in the rules table, so no rule that shares its id is updated or deleted.
            bundle.putInt("spinner", 12);
            bundle.putLong("rowId", model.getId());
            bundle.putInt("Mode", 0);
            intent.putExtras(bundle);
            // Started for a result with request code 1; when the editor closes, onResume reloads
            // the list.
            startActivityForResult(intent, 1);
        }
    }
}
