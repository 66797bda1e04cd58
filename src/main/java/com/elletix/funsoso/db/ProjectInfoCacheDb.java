/*
 * Lazily created singleton that wraps the xUtils DbManager for projectInfo.db and mirrors the
 * building cache manager for ProjectInfoCache rows. Every method gets the manager with the same
 * config and performs one operation. It catches DbException and prints it, then hands back null,
 * false or nothing instead of throwing.
 */
package com.elletix.funsoso.db;

import com.elletix.funsoso.bean.ProjectInfoCache;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 申报项目缓存页面的数据库管理
 */

public class ProjectInfoCacheDb {
    private ProjectInfoCacheDb() {
    }

    private static ProjectInfoCacheDb instance = null;

    /**
     * Double-checked creation: the inner test under the class lock stops a second thread from
     * building another instance.
     */
    public static ProjectInfoCacheDb getInstance() {
        if (instance == null) {
            synchronized (ProjectInfoCacheDb.class) {
                if (instance == null) {
                    instance = new ProjectInfoCacheDb();
                }
            }
        }
        return instance;
    }

    /**
     * One config for all calls, so they share one database file. The open listener turns on
     * write-ahead logging whenever the database opens.
     */
    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("projectInfo.db")
            .setDbVersion(0)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                @Override
                public void onDbOpened(DbManager db) {
                    db.getDatabase().enableWriteAheadLogging();
                }
            })
            ;

    /**
     * Returns null if the query throws. Callers must check for null before iterating.
     */
    public List<ProjectInfoCache> queryAll() {
        DbManager db = x.getDb(daoConfig);
        List<ProjectInfoCache> list = null;
        try {
            list = db.findAll(ProjectInfoCache.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finds the row whose eid primary key equals id. Null means either no such row or a failed
     * query.
     */
    public ProjectInfoCache querySingle(String id) {
        ProjectInfoCache info = null;
        DbManager db = x.getDb(daoConfig);
        try {
            info = db.findById(ProjectInfoCache.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns true only if db.save throws no DbException. Otherwise it prints the error and
     * returns false.
     */
    public boolean save(ProjectInfoCache info) {
        DbManager db = x.getDb(daoConfig);
        try {
            db.save(info);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the given column values on rows whose eid equals id. Nothing signals whether any row
     * matched or whether the write failed.
     */
    public void update(String id, KeyValue... keyValue) {
        DbManager db = x.getDb(daoConfig);
        try {
            db.update(ProjectInfoCache.class, WhereBuilder.b("eid", "=", id), keyValue);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all rows, then deletes that list in one call. A null or empty list skips the delete,
     * so there is nothing to remove and no error is raised.
     */
    public void delAll() {
        List<ProjectInfoCache> list = queryAll();
        if (list != null) {
            if (list.size() > 0) {
                DbManager db = x.getDb(daoConfig);
                try {
                    db.delete(list);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
