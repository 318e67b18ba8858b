/*
 * Adds a loop that visits every element, and a filter that copies matching elements in order into
 * a list the caller supplies and then returns that same list.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import com.google.common.base.Predicate;

import java.util.ArrayList;

public class ArrayList2<T> extends ArrayList<T> {
    public <TT extends ArrayList2<T>> TT subList(final TT ret, final Predicate<T> p) {
        foreach(new Predicate<T>(){
            public boolean apply(T e) {
                if(p.apply(e))
                    ret.add(e);
                // Returning false has no effect, because foreach ignores each predicate's result.
                return false;
            }
        });
        return ret;
    }
    
    public void foreach(Predicate<T> p) {
        for(T v : this)
            p.apply(v);
    }
}
