/*
 * Lists every stored site setting. Tapping a row opens SiteSettingActivity for that site, and a
 * click on any child view asks to delete the setting and then rebuilds the list. Rows are
 * SiteSetting records copied into JSON, and the handlers find the site by its site key.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.SiteSetting;

import app.resource.ResLayout;
import app.resource.ResViewId;
import app.util.DialogUtils;
import app.web.BaseProxyActivity;

import java.util.List;

public final class SiteSettingListActivity extends BaseProxyActivity {

    private JListView siteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumSiteList);
        siteList = (JListView) findViewById(ResViewId.list);
        siteList.setEmptyView(findOptionalView(ResViewId.emptyView));
        siteList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                SiteSettingActivity.openSiteSetting(getContext(), item.getString("site"));
            }

            @Override
            public void onChildClick(View view, JSONObject item, int position) {
                // Every child click leads to this delete prompt, whichever child view it was.
                DialogUtils.showConfirmDialog(getActivity(), "Delete this site setting?", result -> {
                    deleteSite(item, result);
                });
            }
        });
        loadSiteSettings();
    }

    private void deleteSite(JSONObject item, Boolean result) {
        // Only a confirmed prompt deletes; the list is then rebuilt from storage rather than the
        // row being removed in place.
        if (result) {
            String site = item.getString("site");
            SiteSetting.delete(site);
            reloadSiteList();
        }
    }

    private void reloadSiteList() {
        loadSiteSettings();
    }

    private void loadSiteSettings() {
        // Clearing and adding skip redraws; the single notify at the end shows the rebuilt list.
        siteList.getAdapter().clear(false);
        List<SiteSetting> siteSettingList = SiteSetting.getList();
        for (SiteSetting setting : siteSettingList) {
            // The JSON round trip turns each record's fields into row keys, which is where the
            // site key read by the handlers comes from.
            JSONObject item = JSON.parseObject(JSON.toJSONString(setting));
            siteList.addItem(item, ResLayout.albumSiteItem, false);
        }
        siteList.getAdapter().notifyDataSetChanged();
    }

    public static void openSiteSettingList(Context context) {
        context.startActivity(ProxyIntents.create(context, SiteSettingListActivity.class));
    }
}
