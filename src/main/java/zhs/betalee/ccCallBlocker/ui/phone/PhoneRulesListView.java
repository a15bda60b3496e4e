/*
 * Lists all stored rules ordered by type and opens PhoneEditRules to add or change one. The list
 * comes from one LiteOrm query built in onCreate. refreshRulesListView reruns that query and swaps
 * the adapter items; it runs on every onResume and whenever a ReloadEvent arrives on the main
 * thread. Tapping a row, or finding a rule by search, starts the editor in mode 1 with the rule's
 * text, type and id, while the add menu starts it in mode 0 or opens AddressFormInbox. EventBus
 * registration in onCreate is paired with unregistration in onDestroy.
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

import com.cocosw.bottomsheet.BottomSheet;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.AddressFormInbox;
import zhs.betalee.ccCallBlocker.ui.adapter.RuleAdapter;
import zhs.betalee.ccCallBlocker.ui.phone.BaseActivity.PhoneBaseActivity;

public class PhoneRulesListView extends PhoneBaseActivity {

    private ListView rulesListView;

    private RuleAdapter rulesAdapter;

    /**
     * Shared LiteOrm instance from LiteOrmProvider, nulled in onDestroy.
     */
    LiteOrm database;
    /**
     * Built once in onCreate and reused by every refresh: all rules, ascending by type, with no
     * filter.
     */
    private QueryBuilder<RuleModel> rulesQuery;

    private final class RuleItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position,
                long id) {

            // Position indexes the adapter's current items, which match the last refresh.
            RuleModel rule = rulesAdapter.getRuleModel(position);
            Intent intent = new Intent(getApplicationContext(), PhoneEditRules.class);
            Bundle bundle = new Bundle();

            // These keys and values match what PhoneEditRules reads in mode 1.
            bundle.putString("inputEditText", rule.getRule());
            bundle.putInt("spinner", rule.getType());
            bundle.putLong("rowId", rule.getId());
            bundle.putInt("Mode", 1);

            intent.putExtras(bundle);

            // Request code 1; the edit screen sets RESULT_OK after a delete and RESULT_CANCELED
            // after a save.
            startActivityForResult(intent, 1);

        }

    }

    private void refreshRulesListView() {
        // Replaces the whole item list with a fresh query instead of applying single changes, so
        // inserts, updates and deletes made elsewhere all appear.
        rulesAdapter.replaceItems(queryRules());
        rulesAdapter.notifyDataSetChanged();
        Log.d("ccblocker", "refreshRulesListView");
    }

    private ArrayList<RuleModel> queryRules() {
        return database.query(rulesQuery);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.s);

        rulesListView = findViewById(android.R.id.list);
        TextView emptyRulesTextView = findViewById(android.R.id.empty);
        rulesListView.setEmptyView(emptyRulesTextView);
        rulesListView.setOnItemClickListener(new RuleItemClickListener());

        database = LiteOrmProvider.getLiteOrm(getApplicationContext());

        rulesQuery = new QueryBuilder<RuleModel>(RuleModel.class)
                .appendOrderAscBy(RuleModel.KEY_TYPE);

        // Initial load; onResume reloads again right after creation.
        rulesAdapter = new RuleAdapter(getApplicationContext(), queryRules());

        rulesListView.setAdapter(rulesAdapter);

        ImageButton addRuleButton = findViewById(R.id.u);
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the activity rather than the application context, since the bottom
                // sheet is a dialog shown in this window.
                BottomSheet.Builder menu = new BottomSheet.Builder(PhoneRulesListView.this);
                menu.title("添加规则");
                menu = menu.sheet(R.menu.b);
                menu.listener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.o:
                                Intent intent = new Intent(getApplicationContext(), PhoneEditRules.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("Mode", 0);
                                intent.putExtras(bundle);
                                // Started without a result; the new rule appears through the
                                // ReloadEvent the editor posts or through the onResume refresh.
                                startActivity(intent);
                                break;
                            case R.id.j:
                                startActivity(new Intent(getApplicationContext(), AddressFormInbox.class));
                                break;
                            default:
                                return;
                        }
                    }
                });
                menu.show();
            }
        });

        ImageButton searchRuleButton = findViewById(R.id.v);
        searchRuleButton.setOnClickListener(new View.OnClickListener() {
            // Holds the EditText of the most recently shown dialog so the positive-button handler
            // can read what was typed.
            EditText searchInput;

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext()).setTitle("搜索规则")
                        .setView(searchInput = new EditText(v.getContext()))
                        .setPositiveButton(R.string.r, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 查找规则
                                QueryBuilder<RuleModel> qb = new QueryBuilder<RuleModel>(RuleModel.class)
                                        .whereEquals(RuleModel.KEY_NAME, searchInput.getText().toString());
                                ArrayList<RuleModel> rules = database.query(qb);
                                if (rules.size() == 0) {
                                    Toast.makeText(getApplication(), "找不到规则",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // When several rules share the text under different types,
                                    // only the first match is opened.
                                    RuleModel rule = rules.get(0);
                                    Intent intent = new Intent(getApplicationContext(), PhoneEditRules.class);
                                    Bundle bundle = new Bundle();

                                    bundle.putString("inputEditText", rule.getRule());
                                    bundle.putInt("spinner", rule.getType());
                                    bundle.putLong("rowId", rule.getId());
                                    bundle.putInt("Mode", 1);

                                    intent.putExtras(bundle);

                                    startActivityForResult(intent, 1);
                                }
                            }
                        }).setNegativeButton(R.string.m, null)
                        .show();
            }
        });

        // Needed for refreshRules to receive ReloadEvent; balanced by the unregister in onDestroy.
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy(){
        // Detaches the adapter and drops references before unregistering from EventBus.
        rulesListView.setAdapter(null);
        rulesListView = null;
        rulesAdapter = null;
        rulesQuery = null;
        database = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Reloads each time this screen returns to the front, picking up changes made while
        // another screen was shown.
        refreshRulesListView();
        super.onResume();
    }

    /**
     * Delivered on the main thread, whichever thread posted the event, so the adapter can be
     * updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRules(ReloadEvent event) {
        refreshRulesListView();
    }
}
