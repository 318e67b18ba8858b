package com.obvovan.mfc.mbeam.nfc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <ul>
 * <li>retrieve record by Class and ID</li>
 * </ul>
 *
 * @param <T> class of {@link com.obvovan.mfc.mbeam.nfc.NdefBase}
 */
public class NdefList<T extends NdefBase> extends ArrayList<T> {

    public NdefList() {
    }

    public NdefList(Collection<? extends T> collection) {
        super(collection);
    }

    public NdefList(int capacity) {
        super(capacity);
    }

    /**
     * 指定クラスのインデックス取得
     *
     * @param clazz 指定クラス
     * @return 先頭のインデックス / 存在しない場合-1
     */
    public int indexOf(final Class<? extends NdefBase> clazz) {
        // ArrayList.indexOf calls the probe's equals with each element, so this matches the exact
        // runtime class only and never a subclass. hashCode is constant only to stay consistent
        // with equals.
        return indexOf(new Object() {
            @Override
            public boolean equals(Object other) {
                return other != null && clazz.equals(other.getClass());
            }

            @Override
            public int hashCode() {
                return 42;
            }
        });
    }

    /**
     * 指定クラスのサブリスト取得
     *
     * @param clazz 指定クラス
     * @return サブリスト
     */
    public List<T> subList(final Class<? extends NdefBase> clazz) {
        // Returns a new list, not a view, in list order. This overloads rather than replaces
        // List.subList(int, int).
        List<T> subList = new NdefList<>();
        for (T t : this) {
            if (clazz.equals(t.getClass())) {
                subList.add(t);
            }
        }
        return subList;
    }

    /**
     * 指定IDのインデックス取得
     *
     * @param id 指定ID
     * @return 先頭のインデックス / 存在しない場合-1
     */
    public int indexOfID(final String id) {
        int index = 0;
        for (NdefBase t : this) {
            // id must be non-null. The first record with an equal id wins.
            if (id.equals(t.getId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * 指定クラスの先頭値取得
     *
     * @param clazz 指定クラス
     * @param <TT>  T のサブクラスのみ許可
     * @return 先頭の値 / 存在しない場合null
     * @see #indexOf(Class)
     */
    public <TT extends NdefBase> TT get(final Class<TT> clazz) {
        int i = indexOf(clazz);
        if (0 <= i) {
            // The unchecked cast holds because indexOf matched clazz exactly.
            return (TT) get(i);
        } else {
            return null;
        }
    }
}
