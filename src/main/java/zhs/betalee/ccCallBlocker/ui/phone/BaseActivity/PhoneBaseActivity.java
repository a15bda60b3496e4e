/*
 * Empty Activity subclass that adds no behavior of its own.
 */
package zhs.betalee.ccCallBlocker.ui.phone.BaseActivity;

import android.app.Activity;

public class PhoneBaseActivity extends Activity {
}
