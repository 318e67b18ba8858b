/*
 * A list that finds elements by UUID, by class or by index, and returns a stored default element
 * instead of failing when nothing matches. Only elements that implement UUIDInterface take part in
 * UUID lookups. Gson serializes the default under NULL_OBJ, and subList copies it into the lists
 * it builds.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.google.common.base.Predicate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class ArrayUuidList<T> extends ArrayList2<T> {
    
    @SerializedName("NULL_OBJ")
    @Expose
    private T NULL_OBJ;
    
    public T getDefault() {
        return NULL_OBJ;
    }
    
    public ArrayUuidList<T> setDefault(T v) {
        NULL_OBJ = v;
        return this;
    }
    
    public ArrayUuidList(T v) {
        NULL_OBJ = v; 
    }
    
    public boolean containsUuid(UUID target) {
        return indexOfUuid(target) >= 0;
    }
    
    /**
     * A linear scan that returns the position among all elements, counting non-UUID ones. For
     * example, [plain, A(u1), B(u2)] with target u2 gives 2, and a target that no element has
     * gives -1.
     */
    public int indexOfUuid(UUID target) {
        int i = 0;
        for(T v : this){
            if((v instanceof UUIDInterface) && ((UUIDInterface)v).getUuid().equals(target)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public T get(UUID target, T v_default) {
        int i = indexOfUuid(target);
        return i >= 0 ? super.get(i) : v_default;
    }
    
    public T get(UUID target) {
        return Preconditions.checkNotNull(get(target, getDefault()));
    }
    
    public T get(Class<?> ccc, T v_default) {
        if(ccc == null)
            return v_default;
        // Returns the first element whose runtime class is ccc or a subtype of it. A null ccc
        // returns v_default without scanning.
        for(T v : this)
            if(ccc.isAssignableFrom(v.getClass()))
                return v;
        return v_default;
    }
    
    public T get(Class<?> ccc) {
        return Preconditions.checkNotNull(get(ccc, getDefault()));
    }

    @Override
    public T get(int index) {
        // Out-of-range indexes such as -1 or size() return the default instead of throwing
        // IndexOutOfBoundsException.
        if(index<0 || index >= size()){
            return getDefault();
        } else {
            return Preconditions.checkNotNull(super.get(index));
        }
    }
    
    public ArrayUuidList<T> subList(Predicate<T> p) {
        return Preconditions.checkNotNull(super.subList(new ArrayUuidList<T>(getDefault()), p));
    }
}
