package com.velvino.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.AppInitializer;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void bookmarksStoreListRenameAndDelete() {
        Bookmark.addBookmark("A", "https://a.example/");
        Bookmark.addBookmark("B", "https://b.example/");
        List<Bookmark> list = Bookmark.getBookmarkList();
        assertEquals(2, list.size());
        long id = list.get(0).getId();
        Bookmark.updateTitle(id, "A'");
        Bookmark.deleteBookmark(list.get(1).getId());
        list = Bookmark.getBookmarkList();
        assertEquals(1, list.size());
        assertEquals("A'", list.get(0).title);
        assertEquals("https://a.example/", list.get(0).url);
        // the row JSON that the screens bind carries the id
        assertEquals(id, JSON.parseObject(JSON.toJSONString(list.get(0))).getLongValue("id"));
    }

    @Test
    public void historyListsNewestFirstByKeywordAndDeletes() {
        History.addHistory("Cats", "https://cats.example/");
        History.addHistory("Dogs", "https://dogs.example/");
        History.addHistory("More cats", "https://cats.example/2");
        List<History> list = History.getHistory(10, "cat");
        assertEquals(2, list.size());
        assertEquals("More cats", list.get(0).title);
        // a quote in the keyword is a value, not SQL
        assertTrue(History.getHistory(10, "x' or '1'='1").isEmpty());
        History.delete(list.get(0).getId());
        assertEquals(2, History.getHistory(10, null).size());
        assertEquals(1, History.getHistory(1, null).size());
        History.clear();
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void historyDropsRowsOlderThan90Days() {
        History old = new History();
        old.title = "old";
        old.url = "https://old.example/";
        old.time = System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000;
        AppInitializer.save(old);
        History.addHistory("new", "https://new.example/");
        // the purge runs after the query
        assertEquals(2, History.getHistory(10, null).size());
        List<History> list = History.getHistory(10, null);
        assertEquals(1, list.size());
        assertEquals("new", list.get(0).title);
    }

    @Test
    public void siteSettingBlocksOpenTabUntilDeleted() {
        assertFalse(SiteSetting.canBlockOpenTab("a.example"));
        assertEquals("a.example", SiteSetting.getSiteSetting("a.example").site);
        SiteSetting.setBlockOpenTab("a.example", true);
        SiteSetting.setBlockOpenTab("a.example", true);
        assertTrue(SiteSetting.canBlockOpenTab("a.example"));
        assertFalse(SiteSetting.canBlockOpenTab("b.example"));
        assertEquals(1, SiteSetting.getList().size());
        SiteSetting.delete("a.example");
        assertFalse(SiteSetting.canBlockOpenTab("a.example"));
    }
}
