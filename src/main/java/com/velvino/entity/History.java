/*
 * ActiveAndroid model for the "t_history" browsing log, with title, url and a millisecond
 * timestamp set at insert time. Reading also prunes the log: getHistory returns the newest rows
 * first, then deletes any row older than 90 days.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import app.util.AppInitializer;
import app.util.StringUtils;

import java.util.List;

@Table(name = "t_history")
public final class History extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    public static void addHistory(String title, String url) {
        History entity = new History();
        entity.title = title;
        entity.url = url;
        entity.time = System.currentTimeMillis();
        AppInitializer.save(entity);
    }

    public static void clear() {
        AppInitializer.execute(new Delete().from(History.class));
    }

    public static void delete(long id) {
        AppInitializer.execute(new Delete().from(History.class).where("id=?", id));
    }

    public static List<History> getHistory(int limit, String keyword) {
        From from = new Select().from(History.class);
        if (!StringUtils.isEmpty(keyword)) {
            // Wraps the keyword in % wildcards and matches it against url or title. An empty
            // keyword returns unfiltered rows.
            String pattern = "%" + keyword + "%";
            from = from.where("url like ? or title like ?", pattern, pattern);
        }
        // Sorts newest first by descending id. Rows past the cutoff can still appear in this
        // result, because pruning runs after the query.
        List<History> list = AppInitializer.query(from.orderBy("id desc").limit(limit));

        // 删除 90 天前的记录
        long time = System.currentTimeMillis() - 90 * 24 * 60 * 60 * 1000L;
        // The cutoff is now minus 7,776,000,000 ms. The trailing 1000L makes the last
        // multiplication long, after the int product 7,776,000.
        AppInitializer.execute(new Delete().from(History.class).where("time<?", time));
        return list;
    }
}
