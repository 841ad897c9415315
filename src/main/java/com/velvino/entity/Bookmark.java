/*
 * ActiveAndroid model for the "t_bookmark" table, with title and url columns. The static helpers
 * build Select, Delete and Update queries and hand them to AppInitializer to run.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import app.util.AppInitializer;

import java.util.List;

@Table(name = "t_bookmark")
public final class Bookmark extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    public static void addBookmark(String title, String url) {
        Bookmark entity = new Bookmark();
        entity.title = title;
        entity.url = url;
        AppInitializer.save(entity);
    }

    /**
     * Matches on the row id that ActiveAndroid's Model assigns. An id with no matching row deletes
     * nothing.
     */
    public static void deleteBookmark(long id) {
        AppInitializer.execute(new Delete().from(Bookmark.class).where("id=?", id));
    }

    public static List<Bookmark> getBookmarkList() {
        return AppInitializer.query(new Select().from(Bookmark.class));
    }

    /**
     * Each update changes only one column of the row with the given id and leaves the other column
     * as it was.
     */
    public static void updateTitle(long id, String title) {
        AppInitializer.update(new Update(Bookmark.class).set("title=?", title).where("id=?", id));
    }

    public static void updateUrl(long id, String url) {
        AppInitializer.update(new Update(Bookmark.class).set("url=?", url).where("id=?", id));
    }
}
