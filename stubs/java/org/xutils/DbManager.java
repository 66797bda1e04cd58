// Replacement of xUtils 3 written for this project: stores @Table beans in an SQLite database.
package org.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DbManager {

    private final SQLiteDatabase database;
    private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    DbManager(DaoConfig config) {
        database = x.app().openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
        if (config.getDbOpenListener() != null) {
            config.getDbOpenListener().onDbOpened(this);
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** All rows of the bean's table; an empty list when there are none. */
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        // Because table() creates a missing table first, this gives an empty list where xUtils
        // returns null for a table that does not exist yet.
        TableInfo table = table(entityType);
        return query(entityType, table, "SELECT * FROM \"" + table.name + "\"", new String[0]);
    }

    /** The row whose id column equals idValue, or null. */
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        List<T> list = query(entityType, table, "SELECT * FROM \"" + table.name + "\" WHERE \"" + table.idName() + "\" = ? LIMIT 1",
                new String[]{String.valueOf(idValue)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Inserts the bean; an auto-generated id is written back into it. */
    public void save(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        try {
            for (Field field : table.columns) {
                if (field == table.id && table.id.getAnnotation(Column.class).autoGen()) {
                    continue;
                }
                names.append(names.length() > 0 ? ", " : "").append('"').append(columnName(field)).append('"');
                marks.append(marks.length() > 0 ? ", " : "").append('?');
                values.add(field.get(entity));
            }
            SQLiteStatement statement = database.compileStatement(
                    "INSERT INTO \"" + table.name + "\" (" + names + ") VALUES (" + marks + ")");
            try {
                bind(statement, values);
                long rowId = statement.executeInsert();
                if (table.id != null && table.id.getAnnotation(Column.class).autoGen()) {
                    Class<?> type = table.id.getType();
                    table.id.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
                }
            } finally {
                statement.close();
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Sets the given columns on the rows the where clause selects; returns how many changed. */
    public int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... keyValues) throws DbException {
        TableInfo table = table(entityType);
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (KeyValue keyValue : keyValues) {
            sets.append(sets.length() > 0 ? ", " : "").append('"').append(keyValue.key).append("\" = ?");
            values.add(keyValue.value);
        }
        values.addAll(Arrays.asList(whereBuilder.getArgs()));
        try {
            SQLiteStatement statement = database.compileStatement(
                    "UPDATE \"" + table.name + "\" SET " + sets + " WHERE " + whereBuilder.getSql());
            try {
                bind(statement, values);
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Deletes the bean's row by its id, or each bean's row when given a List, in one transaction. */
    public void delete(Object entity) throws DbException {
        List<?> entities = entity instanceof List ? (List<?>) entity : Collections.singletonList(entity);
        if (entities.isEmpty()) {
            return;
        }
        TableInfo table = table(entities.get(0).getClass());
        try {
            database.beginTransaction();
            try {
                for (Object item : entities) {
                    database.execSQL("DELETE FROM \"" + table.name + "\" WHERE \"" + table.idName() + "\" = ?",
                            new Object[]{table.id.get(item)});
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> entityType, TableInfo table, String sql, String[] args) throws DbException {
        List<T> list = new ArrayList<T>();
        try {
            Cursor cursor = database.rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    T entity = entityType.newInstance();
                    for (Field field : table.columns) {
                        int index = cursor.getColumnIndex(columnName(field));
                        if (index >= 0 && !cursor.isNull(index)) {
                            field.set(entity, read(cursor, index, field.getType()));
                        }
                    }
                    list.add(entity);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException | InstantiationException | IllegalAccessException e) {
            throw new DbException(e);
        }
        return list;
    }

    /** Creates the bean's table on first use, then runs its onCreated SQL. */
    private synchronized TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = tables.get(entityType);
        if (table != null) {
            return table;
        }
        table = new TableInfo(entityType);
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                    new String[]{"table", table.name});
            boolean exists;
            try {
                exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
            } finally {
                cursor.close();
            }
            if (!exists) {
                StringBuilder columns = new StringBuilder();
                for (Field field : table.columns) {
                    Column column = field.getAnnotation(Column.class);
                    columns.append(columns.length() > 0 ? ", " : "").append('"').append(column.name()).append("\" ");
                    if (field == table.id && column.autoGen()) {
                        columns.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                    } else {
                        columns.append(sqlType(field.getType())).append(field == table.id ? " PRIMARY KEY" : "");
                    }
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS \"" + table.name + "\" (" + columns + ")");
                String onCreated = entityType.getAnnotation(Table.class).onCreated();
                if (onCreated.length() > 0) {
                    database.execSQL(onCreated);
                }
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
        tables.put(entityType, table);
        return table;
    }

    private static void bind(SQLiteStatement statement, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
        }
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getString(index);
    }

    /** The table name and the @Column fields of a bean class. */
    private static final class TableInfo {
        final String name;
        final List<Field> columns = new ArrayList<Field>();
        Field id;

        TableInfo(Class<?> entityType) {
            name = entityType.getAnnotation(Table.class).name();
            for (Field field : entityType.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.add(field);
                    if (column.isId()) {
                        id = field;
                    }
                }
            }
        }

        String idName() {
            return columnName(id);
        }
    }

    public static class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        /** Kept as given; the app's databases are at version 0 and nothing is upgraded. */
        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }
    }

    public interface DbOpenListener {
        void onDbOpened(DbManager db);
    }
}
