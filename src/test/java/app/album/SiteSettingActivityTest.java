/*
 * Tests the site settings list and detail screens on two stored sites, one blocking new tabs and
 * one not. Deleting a row and confirming removes the site from both the list and storage. The
 * detail screen's switch then turns blocking on for the remaining site.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.juicer.view.JListView;
import com.velvino.R;
import com.velvino.entity.SiteSetting;

import activitybase.BaseActivity;
import app.resource.ResViewId;

import org.junit.Test;

public class SiteSettingActivityTest extends ScreenTest {

    @Test
    public void listsDeletesAndSwitchesBlockOpenTab() {
        SiteSetting.setBlockOpenTab("a.example", true);
        SiteSetting.setBlockOpenTab("b.example", false);
        SiteSettingListActivity.openSiteSettingList(caller);
        BaseActivity sites = started();
        JListView list = list(sites);
        assertEquals(2, list.getAdapter().getCount());

        // The list order is not assumed; the position of a.example is read from the item data.
        int a = "a.example".equals(list.getAdapter().getItems().get(0).data.getString("site")) ? 0 : 1;
        assertEquals("a.example", ((TextView) row(list, a).findViewById(R.id.site)).getText().toString());
        row(list, a).findViewById(R.id.delete).performClick();
        // The delete only takes effect after the dialog's OK, which confirm presses.
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SiteSetting.getList().size());
        assertEquals("b.example", SiteSetting.getList().get(0).site);

        // Only b.example is left, at position 0; tapping it opens its detail screen.
        list.performItemClick(row(list, 0), 0, 0);
        BaseActivity detail = started();
        assertEquals("b.example", ((TextView) detail.findViewById(ResViewId.siteName)).getText().toString());
        SwitchCompat block = detail.findViewById(ResViewId.blockOpenTabSwitch);
        // b.example was stored with blocking off, so the switch starts unchecked.
        assertFalse(block.isChecked());
        block.performClick();
        assertTrue(SiteSetting.canBlockOpenTab("b.example"));
    }
}
