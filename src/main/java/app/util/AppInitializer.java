package app.util;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;
import com.valretro.common.util.KeyValueUtil;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;
import com.velvino.entity.SiteSetting;

import java.util.List;

/**
 * Opens the settings store and the database at application start; the entities store and read
 * their rows through it.
 */
public final class AppInitializer {

    public static void init(Context context) {
        KeyValueUtil.init(context);
        ActiveAndroid.initialize(context, "velvino.db", Bookmark.class, History.class, SiteSetting.class);
    }

    public static void save(Model model) {
        model.save();
    }

    /**
     * Runs a delete.
     */
    public static void execute(From from) {
        from.execute();
    }

    public static <T extends Model> List<T> query(From from) {
        return from.execute();
    }

    public static void update(Set set) {
        set.execute();
    }
}
