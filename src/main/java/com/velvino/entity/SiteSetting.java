package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import app.util.AppInitializer;

import java.util.List;

/**
 * One row per site (host) the user has set something for.
 */
@Table(name = "t_site_setting")
public final class SiteSetting extends Model {

    @Column(name = "site")
    public String site;

    /**
     * 1 blocks pages of this site from opening new tabs.
     */
    @Column(name = "blockOpenTab")
    public int blockOpenTab;

    public static List<SiteSetting> getList() {
        return AppInitializer.query(new Select().from(SiteSetting.class).orderBy("id desc"));
    }

    /**
     * A site with no stored row gets an unsaved default (nothing blocked).
     */
    public static SiteSetting getSiteSetting(String site) {
        List<SiteSetting> list = AppInitializer.query(new Select().from(SiteSetting.class).where("site=?", site).limit(1));
        if (!list.isEmpty()) {
            return list.get(0);
        }
        SiteSetting setting = new SiteSetting();
        setting.site = site;
        return setting;
    }

    public static void setBlockOpenTab(String site, boolean block) {
        SiteSetting setting = getSiteSetting(site);
        setting.blockOpenTab = block ? 1 : 0;
        AppInitializer.save(setting);
    }

    public static void delete(String site) {
        AppInitializer.execute(new Delete().from(SiteSetting.class).where("site=?", site));
    }

    public static boolean canBlockOpenTab(String site) {
        return getSiteSetting(site).blockOpenTab == 1;
    }
}
