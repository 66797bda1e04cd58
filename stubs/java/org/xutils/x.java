// Replacement of xUtils 3 written for this project: the entry point the app calls.
package org.xutils;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class x {

    private static Application app;
    private static ImageManager imageManager;
    private static final HttpManager httpManager = new HttpManager();
    private static final ViewInjector viewInjector = new ViewInjector();
    private static final Map<String, DbManager> dbs = new HashMap<String, DbManager>();

    private x() {
    }

    public static Application app() {
        return app;
    }

    public static HttpManager http() {
        return httpManager;
    }

    public static ImageManager image() {
        return imageManager;
    }

    public static ViewInjector view() {
        return viewInjector;
    }

    /** One DbManager per database name. */
    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        synchronized (dbs) {
            DbManager db = dbs.get(daoConfig.getDbName());
            if (db == null) {
                db = new DbManager(daoConfig);
                dbs.put(daoConfig.getDbName(), db);
            }
            return db;
        }
    }

    public static class Ext {
        /** Keeps the application; the image cache and the databases belong to it. */
        public static void init(Application application) {
            app = application;
            imageManager = new ImageManager();
            synchronized (dbs) {
                dbs.clear();
            }
        }
    }
}
