/*
 * A growable list of untyped objects with its own growth rules, separate from java.util.ArrayList.
 * length counts the used slots at the front of data, and remove and clear null out the slots they
 * free. append skips nulls, while insert adds at the front. set can grow the array and extend
 * length past gaps, and sort orders elements with a Comparor using selection sort.
 */
package com.evleria.tools;

public class ArrayList {

    private Object[] data;
    /**
     * Number of used slots; never greater than data.length.
     */
    private int length;

    /**
     * 普通构造函数
     * 
     * @param initial capacity
     */
    public ArrayList(int initial) {
        length = 0;
        // A minimum of 3 ensures that growing by four thirds adds at least one slot: 3 becomes 4,
        // 4 becomes 5, 6 becomes 8.
        data = new Object[initial < 3 ? 3 : initial];
    }

    /**
     * 获得当前尺寸
     * 
     * @return size
     */
    public int size() {
        return length;
    }

    /**
     * 追加一个元素
     * 
     * @param obj
     */
    public void append(Object obj) {
        // Null objects are ignored silently and do not change size.
        if (obj != null) {
            if (length == data.length) {
                Object[] newdata = new Object[data.length * 4 / 3];
                System.arraycopy(data, 0, newdata, 0, data.length);
                data = newdata;
            }
            data[length] = obj;
            length++;
        }
    }
    
    /**
     * Puts obj at index 0 and shifts the others right; unlike append, it accepts null. When the
     * array is full, copying into the new array at offset 1 grows and shifts in one step.
     */
    public boolean insert(Object obj) {
        if (data.length == length) {
            Object[] newbuffer = new Object[data.length * 4 / 3];
            if (newbuffer == null) {
                return false;
            }
            System.arraycopy(data, 0, newbuffer, 1, data.length);
            data = newbuffer;
        } else if (length != 0) {
            System.arraycopy(data, 0, data, 1, length);
        }
        data[0] = obj;
        length++;
        return true;
    }
    

    /**
     * 批量追加方法
     * 
     * @param list
     */
    public void addAll(ArrayList list) {
        if (list != null) {
            // Grows only when needed, to 1.5 times the combined length: 4 items plus 4 into
            // capacity 6 gives capacity 12. Null entries are copied too, unlike in append.
            if (length + list.length > data.length) {
                Object[] newdata = new Object[(length + list.length) * 3 / 2];
                System.arraycopy(data, 0, newdata, 0, length);
                data = newdata;
            }
            System.arraycopy(list.data, 0, data, length, list.length);
            length += list.length;
        }
    }

    /**
     * 批量追加方法
     * 
     * @param list
     */
    public void addAll(Object[] list) {
        if (list != null) {
            if (length + list.length > data.length) {
                Object[] newdata = new Object[(length + list.length) * 3 / 2];
                System.arraycopy(data, 0, newdata, 0, length);
                data = newdata;
            }
            System.arraycopy(list, 0, data, length, list.length);
            length += list.length;
        }
    }

    /**
     * 删除对象
     * 
     * @param indx
     */
    public Object remove(int indx) {
        Object ret = null;
        // An out-of-range index returns null and changes nothing. Otherwise later items shift left
        // and the freed last slot is nulled.
        if (indx < 0 || indx >= length) {
            return null;
        }
        ret = data[indx];
        if (indx != length - 1) {
            System.arraycopy(data, indx + 1, data, indx, length - indx - 1);
        }
        data[length - 1] = null;
        length--;
        return ret;
    }

    /**
     * 删除对象
     * 
     * @param obj
     */
    public Object remove(Object obj) {
        Object ret = null;
        for (int i = 0; i < length; i++) {
            // Matches by identity (==), not equals, and returns the removed object or null.
            if (data[i] == obj) {
                ret = data[i];
                if (i != length - 1) {
                    System.arraycopy(data, i + 1, data, i, length - i - 1);
                }
                data[length - 1] = null;
                length--;
            }
        }
        return ret;
    }

    /**
     * 获得指定对象
     * 
     * @param indx
     * 
     * @return Object
     */
    public Object get(int indx) {
        // An out-of-range index returns null, the same result as a stored null.
        if (indx < 0 || indx >= length) {
            return null;
        }
        return data[indx];
    }

    /**
     * 清空数据
     */
    public void clear() {
        // Capacity is kept; only the used slots are nulled.
        for (int i = 0; i < length; i++) {
            data[i] = null;
        }
        length = 0;
    }

    /**
     * 反转数据
     */
    public void reverse() {
        // Swaps pairs from both ends; the middle element of an odd length stays in place.
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            Object tmp = data[i];
            data[i] = data[length - i - 1];
            data[length - i - 1] = tmp;
        }
    }

    /**
     * 对数据进行排序
     * 
     * @param comp 比较对象
     */
    public void sort(Comparor comp) {
        // Selection sort in ascending order by comp, O(n²) and not stable. comp is called only
        // when there are at least two elements.
        for (int i = 0; i < length; i++) {
            Object min = data[i];
            int index = i;
            for (int j = i + 1; j < length; j++) {
                Object item = data[j];
                if (comp.compare(item, min) < 0) {
                    min = item;
                    index = j;
                }
            }
            if (index != i) {
                Object tmp = data[i];
                data[i] = data[index];
                data[index] = tmp;
            }
        }
    }

    /**
     * 设置数据
     * 
     * @param indx
     * @param obj
     */
    public void set(int indx, Object obj) {
        // Negative indexes are ignored. An index at or past capacity grows the array to indx*4/3,
        // so set(3, x) on capacity 3 gives capacity 4 and length 4. Slots between the old length
        // and indx stay null.
        if (indx < 0) {
            return;
        }
        if (indx >= data.length) {
            Object[] newdata = new Object[indx * 4 / 3];
            System.arraycopy(data, 0, newdata, 0, length);
            data = newdata;
        }
        data[indx] = obj;
        if (indx >= length) {
            length = indx + 1;
        }
    }

    /**
     * 拷贝对象
     * 
     * @return 拷贝的对象
     */
    public ArrayList copy() {
        // Shallow copy: same element references and same capacity as the source.
        ArrayList ret = new ArrayList(data.length);
        System.arraycopy(data, 0, ret.data, 0, length);
        ret.length = length;
        return ret;
    }
}
