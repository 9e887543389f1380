/* Stand-in for afinal's SqlBuilder (library not served by any registry): builds the SQL for the
   tables FinalDb uses. Table name = entity class name with '.' replaced by '_'; one column per
   non-static, non-transient field of a simple type (String, primitives and their wrappers,
   java.util.Date stored as epoch millis); a field named "id" is the primary key (int/long ids
   auto-increment and are left out of inserts, String ids are inserted); a class without an "id"
   field gets a hidden auto-increment "id" column. */
package net.tsz.afinal.db.sqlite;

import net.tsz.afinal.db.table.KeyValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SqlBuilder {

    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<Class<?>, List<Field>>();

    private SqlBuilder() {
    }

    public static String getCreatTableSQL(Class<?> clazz) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(clazz)).append(" (");
        // Only a field named exactly "id" is the key here, and a class without one gets a hidden
        // column. Afinal also accepts "_id" or @Id, and it throws for a class without an id.
        Field id = idField(clazz);
        if (id != null && id.getType() == String.class) {
            sql.append("\"id\" TEXT PRIMARY KEY");
        } else {
            sql.append("\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        }
        for (Field f : columns(clazz)) {
            if (f != id) {
                sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
            }
        }
        return sql.append(")").toString();
    }

    public static String buildDeleteSql(Class<?> clazz, String strWhere) {
        String sql = "DELETE FROM " + tableName(clazz);
        if (strWhere != null && strWhere.trim().length() > 0) {
            sql += " WHERE " + strWhere;
        }
        return sql;
    }

    /** INSERT with one "?" per entry of getSaveKeyValueListByEntity, in the same order. */
    public static SqlInfo buildInsertSql(Object entity) {
        List<Field> fields = insertColumns(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            if (names.length() > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append('"').append(f.getName()).append('"');
            marks.append('?');
        }
        return new SqlInfo("INSERT INTO " + tableName(entity.getClass())
                + " (" + names + ") VALUES (" + marks + ")");
    }

    /** Column/value pairs for every inserted column (nulls included), values in SQLite form. */
    public static List<KeyValue> getSaveKeyValueListByEntity(Object entity) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        for (Field f : insertColumns(entity.getClass())) {
            try {
                list.add(new KeyValue(f.getName(), toSqlValue(f.get(entity))));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    private static String tableName(Class<?> clazz) {
        return clazz.getName().replace('.', '_');
    }

    private static Field idField(Class<?> clazz) {
        for (Field f : columns(clazz)) {
            if (f.getName().equals("id")) {
                return f;
            }
        }
        return null;
    }

    private static List<Field> insertColumns(Class<?> clazz) {
        Field id = idField(clazz);
        if (id == null || id.getType() == String.class) {
            return columns(clazz);
        }
        List<Field> fields = new ArrayList<Field>(columns(clazz));
        fields.remove(id);
        return fields;
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> cached = COLUMNS.get(clazz);
        if (cached != null) {
            return cached;
        }
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<Field>();
        Set<String> names = new HashSet<String>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null || !names.add(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        cached = Collections.unmodifiableList(fields);
        COLUMNS.put(clazz, cached);
        return cached;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    private static Object toSqlValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }
}
