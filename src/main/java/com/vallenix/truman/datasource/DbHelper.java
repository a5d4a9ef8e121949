/*
 * Opens the app's SQLite database through OrmLite, holding one helper in a static field. init must
 * run before getInstance or createDao, which read that field without creating it. onCreate builds
 * the episode, user-info and play-state tables, and onUpgrade applies per-version steps in order.
 * Static helpers expose DAOs and JSON encode/decode through JsonMapper.
 */
package com.vallenix.truman.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallenix.android.common.util.L;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.table.PlayState;
import com.vallenix.truman.table.UserInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DbHelper";

    public static final String DB_NAME = "vallenix_gwy.db";
    public static final int VERSION = 6;

    private static DbHelper me;
    /**
     * Entity classes whose tables onCreate creates, in this order.
     */
    private static Class[] classes = {EpisodeBean.class, UserInfo.class, PlayState.class};

    public static DbHelper getInstance() {
        return me;
    }

    public static void init(Context context) {
        // Not synchronized, so the first caller's Context decides the helper.
        if (me == null) {
            me = new DbHelper(context);
        }

    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        L.d(TAG, "onCreate");
        // A failure on one table is printed and the loop still tries the remaining classes.
        for (Class<?> clazz : classes) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, clazz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int old, int now) {
        // Each version between old and now runs its own step in turn. For example, upgrading from
        // 2 to 6 runs cases 3, 4, 5 and 6 in that order.
        for (int i = old + 1; i <= now; i++) {
            switch (i) {
                case 3:
                    try {
                        // Dropping the episode table and calling onCreate rebuilds it. Because
                        // creation uses createTableIfNotExists, the other tables are kept.
                        TableUtils.dropTable(connectionSource, EpisodeBean.class, true);
                        onCreate(sqLiteDatabase, connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    break;
                case 4:
                    sqLiteDatabase.execSQL("ALTER TABLE episode ADD COLUMN forceNotWifi int DEFAULT 0;");
                    break;
                case 5:
                    try {
                        TableUtils.createTableIfNotExists(connectionSource, UserInfo.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                // Case 5 has no break, so it falls into this step as well. createTableIfNotExists
                // makes the repeat harmless when i reaches 6.
                case 6:
                    try {
                        TableUtils.createTableIfNotExists(connectionSource, PlayState.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }

    public static <T, ID> RuntimeExceptionDao<T, ID> createDao(Class classType) {
        // Uses the static instance, so init must have run first.
        RuntimeExceptionDao<T, ID> dao =
                (RuntimeExceptionDao<T, ID>) me.getRuntimeExceptionDao(classType);
        return dao;
    }


    public static String encode(Object object) {
        return JsonMapper.getDeserializer().toJson(object);
    }

    public static <T> T decode(String json, Class<T> cls) {
        return JsonMapper.getDeserializer().fromJson(json, cls);
    }
}
