/* Stand-in for afinal's KeyValue (library not served by any registry): one column name with the
   value to bind for it, as produced by SqlBuilder.getSaveKeyValueListByEntity. */
package net.tsz.afinal.db.table;

public class KeyValue {
    private final String key;
    private final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
