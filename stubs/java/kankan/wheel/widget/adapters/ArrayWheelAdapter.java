/* Stand-in for android-wheel's ArrayWheelAdapter (library not served by any registry): the
   items a WheelView shows, displayed with toString(). */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;

    /**
     * Takes a List here; android-wheel's ArrayWheelAdapter takes an array.
     */
    public ArrayWheelAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        T item = items.get(index);
        return item == null ? "" : item.toString();
    }
}
