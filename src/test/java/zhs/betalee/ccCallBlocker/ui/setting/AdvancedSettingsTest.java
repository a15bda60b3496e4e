package zhs.betalee.ccCallBlocker.ui.setting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.Screens;
import zhs.betalee.ccCallBlocker.util.filesutils.FileSelection;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest extends Screens {
    private AdvancedSettings screen;
    private Intent pick;

    @Before
    public void open() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        orm().save(new RuleModel("13800138000", 10));
        orm().save(new RuleModel("广东", 14));
        screen = Robolectric.buildActivity(AdvancedSettings.class, new Intent(app(), AdvancedSettings.class)).setup().get();
    }

    private void importResult(int code, Intent data) {
        click(screen, "ex_import_btn_import");
        pick = started();
        assertEquals(FileSelection.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, code, data);
        idle();
    }

    private static String rules() {
        StringBuilder b = new StringBuilder();
        for (RuleModel r : orm().query(RuleModel.class)) b.append(r.getRule()).append(r.getType()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void exportWritesEveryRuleAndImportFromThePickerReplacesThem() throws Exception {
        click(screen, "ex_import_btn_export");
        AlertDialog d = dialog();
        File out = new File(((EditText) shadowOf(d).getView()).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String json = new String(Files.readAllBytes(out.toPath()), UTF_8);
        assertTrue(json, json.contains("13800138000") && json.contains("广东"));

        orm().deleteAll(RuleModel.class);
        orm().save(new RuleModel("999", 12));
        click(screen, "ex_import_btn_import");
        pick = started();
        assertEquals(out.getParent(), pick.getStringExtra("START_PATH"));
        FileSelection picker = Robolectric.buildActivity(FileSelection.class, pick).setup().get();
        ListView files = picker.getListView();
        int row = 0;
        while (!files.getAdapter().getItem(row).equals(out.getName())) row++;
        shadowOf(files).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1380013800010 广东14", rules());
    }

    @Test
    public void cancelledPickKeepsRulesAndUnreadableFileLeavesNone() throws Exception {
        importResult(Activity.RESULT_CANCELED, null);
        assertEquals("1380013800010 广东14", rules());
        File bad = new File(pick.getStringExtra("START_PATH"), "bad.json");
        Files.write(bad.toPath(), "not json".getBytes(UTF_8));
        importResult(Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", bad.getPath()));
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        assertEquals("", rules());
    }
}
