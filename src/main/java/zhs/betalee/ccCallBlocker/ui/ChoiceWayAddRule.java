/*
 * Shows a two-item list of ways to add a blocking rule: from the call log or by hand. A tap opens
 * the matching screen and then closes this chooser, so going back from that screen skips past it.
 */
package zhs.betalee.ccCallBlocker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import zhs.betalee.ccCallBlocker.ui.phone.PhoneEditRules;

public class ChoiceWayAddRule extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = getListView();
        List<String> list = new ArrayList<String>();
        list.add("从通话记录添加");
        list.add("手动添加");
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item order in onCreate fixes this mapping: position 0 is the call-log entry, and any
        // other position is the manual one.
        if (position == 0) {
            startActivity(new Intent(getApplicationContext(), AddressFormInbox.class));
        }else{
            Intent intent = new Intent(getApplicationContext(), PhoneEditRules.class);
            Bundle bundle = new Bundle();
            bundle.putInt("Mode", 0);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
        // Finishing right after starting the editor means no result from it is delivered back
        // here.
        finish();
    }
}
