/* Stand-in for afinal's FinalDb (library not served by any registry): a small SQLite ORM over
   a database file under Context.getDatabasePath (the app uses "afinal.db"). Tables and columns
   are the ones SqlBuilder describes and are created on first use of an entity class. */
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.table.KeyValue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    private final String path;
    private SQLiteDatabase db;
    private final Set<Class<?>> checkedTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    private FinalDb(String path) {
        this.path = path;
    }

    public static synchronized FinalDb create(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String path = file.getAbsolutePath();
        FinalDb finalDb = INSTANCES.get(path);
        if (finalDb == null) {
            finalDb = new FinalDb(path);
            INSTANCES.put(path, finalDb);
        }
        return finalDb;
    }

    /** Inserts the entity; an auto-increment int/long id field receives the new row id. */
    public void save(Object entity) {
        SQLiteDatabase d = tableFor(entity.getClass());
        String sql = SqlBuilder.buildInsertSql(entity).getSql();
        d.execSQL(sql, values(SqlBuilder.getSaveKeyValueListByEntity(entity)));
        // Binding the new row id on every save goes beyond afinal, whose save leaves the entity's
        // id untouched and offers saveBindId for that.
        Field id = field(entity.getClass(), "id");
        if (id != null && id.getType() != String.class) {
            Cursor c = d.rawQuery("SELECT last_insert_rowid()", null);
            try {
                if (c.moveToFirst()) {
                    setValue(entity, id, c, 0);
                }
            } finally {
                c.close();
            }
        }
    }

    /** Updates the row with the entity's id; null-valued fields are left unchanged. */
    public void update(Object entity) {
        Field id = field(entity.getClass(), "id");
        if (id == null) {
            throw new IllegalStateException(entity.getClass().getName() + " has no id field");
        }
        Object idValue;
        try {
            idValue = id.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (idValue != null) {
            runUpdate(entity, "\"id\"=?", new Object[]{idValue});
        }
    }

    /** Updates the rows matching strWhere with the entity's non-null fields (the id is not changed). */
    public void update(Object entity, String strWhere) {
        runUpdate(entity, strWhere, new Object[0]);
    }

    /** Deletes the row with the entity's id. */
    public void delete(Object entity) {
        Field id = field(entity.getClass(), "id");
        if (id == null) {
            throw new IllegalStateException(entity.getClass().getName() + " has no id field");
        }
        try {
            tableFor(entity.getClass()).execSQL(SqlBuilder.buildDeleteSql(entity.getClass(), "\"id\"=?"),
                    new Object[]{id.get(entity)});
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        tableFor(clazz).execSQL(SqlBuilder.buildDeleteSql(clazz, strWhere));
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        return query(clazz, strWhere, orderBy);
    }

    private void runUpdate(Object entity, String where, Object[] whereArgs) {
        List<KeyValue> set = new ArrayList<KeyValue>();
        for (KeyValue kv : SqlBuilder.getSaveKeyValueListByEntity(entity)) {
            if (kv.getValue() != null && !kv.getKey().equals("id")) {
                set.add(kv);
            }
        }
        if (set.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(entity.getClass())).append(" SET ");
        for (int i = 0; i < set.size(); i++) {
            sql.append(i == 0 ? "" : ",").append('"').append(set.get(i).getKey()).append("\"=?");
        }
        List<Object> args = new ArrayList<Object>();
        for (KeyValue kv : set) {
            args.add(kv.getValue());
        }
        if (where != null && where.trim().length() > 0) {
            sql.append(" WHERE ").append(where);
            Collections.addAll(args, whereArgs);
        }
        tableFor(entity.getClass()).execSQL(sql.toString(), args.toArray());
    }

    private <T> List<T> query(Class<T> clazz, String where, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName(clazz));
        if (where != null && where.trim().length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        List<T> result = new ArrayList<T>();
        Cursor c = tableFor(clazz).rawQuery(sql.toString(), null);
        try {
            String[] names = c.getColumnNames();
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = field(clazz, names[i]);
            }
            while (c.moveToNext()) {
                T entity = newInstance(clazz);
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] != null) {
                        setValue(entity, fields[i], c, i);
                    }
                }
                result.add(entity);
            }
        } finally {
            c.close();
        }
        return result;
    }

    private synchronized SQLiteDatabase database() {
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
            checkedTables.clear();
        }
        return db;
    }

    private SQLiteDatabase tableFor(Class<?> clazz) {
        SQLiteDatabase d = database();
        if (!checkedTables.contains(clazz)) {
            d.execSQL(SqlBuilder.getCreatTableSQL(clazz));
            checkedTables.add(clazz);
        }
        return d;
    }

    private static String tableName(Class<?> clazz) {
        return clazz.getName().replace('.', '_');
    }

    private static Object[] values(List<KeyValue> list) {
        Object[] args = new Object[list.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = list.get(i).getValue();
        }
        return args;
    }

    /** The non-static, non-transient field with that name in the class or a superclass, or null. */
    private static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    return null;
                }
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + clazz.getName() + " (needs a no-arg constructor)", e);
        }
    }

    private static void setValue(Object entity, Field f, Cursor c, int i) {
        Class<?> t = f.getType();
        boolean isNull = c.isNull(i);
        Object value;
        if (t == String.class) {
            value = isNull ? null : c.getString(i);
        } else if (t == int.class || t == Integer.class) {
            value = isNull ? null : c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            value = isNull ? null : c.getLong(i);
        } else if (t == short.class || t == Short.class) {
            value = isNull ? null : c.getShort(i);
        } else if (t == byte.class || t == Byte.class) {
            value = isNull ? null : (byte) c.getInt(i);
        } else if (t == boolean.class || t == Boolean.class) {
            value = isNull ? null : c.getInt(i) != 0;
        } else if (t == float.class || t == Float.class) {
            value = isNull ? null : c.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            value = isNull ? null : c.getDouble(i);
        } else if (t == char.class || t == Character.class) {
            String s = isNull ? null : c.getString(i);
            value = s == null || s.length() == 0 ? null : s.charAt(0);
        } else if (t == Date.class) {
            value = isNull ? null : new Date(c.getLong(i));
        } else {
            return;
        }
        if (value == null && t.isPrimitive()) {
            return;
        }
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
