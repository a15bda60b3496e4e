/*
 * Screen for a push key and a switch for forwarding every incoming call, both kept in default
 * shared preferences under sckey and checkbox_sendallincomingcall. onPostCreate attaches the
 * listeners that write changes back, then loads the stored values. A test button sends a sample
 * message through ServerChanClient using the stored key. The key is stored only once the field
 * holds at least 32 characters.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.ServerChanClient;

public class SendToWeixin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Listeners are attached before the stored values are loaded, so restoring the checkbox
        // and the text can trigger them; they then write back the same values.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        EditText editText =  findViewById(R.id.a);
        editText.addTextChangedListener(textWatcher);
        CheckBox checkBox =  findViewById(R.id.x);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("checkbox_sendallincomingcall", isChecked);
                editor.apply();
            }
        });
        checkBox.setChecked(preferences.getBoolean("checkbox_sendallincomingcall", false));
        editText.setText(preferences.getString("sckey", ""));
    }


    public void onViewClick(View view) {
        if (view.getId() == R.id.w) {
            // The test reads the stored key, not the field. Because shorter text is never saved,
            // this is the last key of 32 or more characters that was typed.
            String sckey = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sckey", "");
            if (sckey.isEmpty() || sckey.length() < 32) {
                Toast.makeText(getApplication(), "SCKEY不正确", Toast.LENGTH_LONG).show();
                return;
            }
            HashMap<String, String> message = new HashMap<>();
            // The title starts with the current time in milliseconds, so each test message is
            // distinct; the body holds two asterisk-prefixed items, the second a formatted send
            // time.
            message.put("text", System.currentTimeMillis() + "-" + "测试");
            message.put("desp", "* 推送到微信 \n" +
                    "\n" +
                    "* " + NotificationHelper.formatTime(getApplicationContext(), System.currentTimeMillis(), true));
            ServerChanClient.getInstance(getApplicationContext(), sckey).sendMessage(message, new ServerChanClient.ResponseListener<String>() {
                @Override
                public void onSuccess(String s) {
                    // The service's response or error text is shown as-is in a long toast.
                    Toast.makeText(getApplication(), s, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String sckey = s.toString();
            // Shorter input is ignored, so clearing or shortening the field leaves the earlier
            // stored key in place.
            if (sckey.length() < 32) {
                return;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sckey", sckey);
            editor.apply();
        }
    };
}
