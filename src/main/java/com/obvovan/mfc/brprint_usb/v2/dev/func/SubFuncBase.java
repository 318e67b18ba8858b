/*
 * Groups child functions under one parent function. Each child added to the list gets an observer
 * that raises the child's changes again on the parent, so the parent's observers hear of any child
 * change. The parent's visibility is recomputed from its children every time it is read.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.view.View;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Observable;
import java.util.Observer;

public class SubFuncBase extends FuncBase {
    private static final String TAG = "" + SubFuncBase.class.getSimpleName();

    public static class SubFuncList extends ArrayUuidList<FuncBase> {
        private static final long serialVersionUID = 1L;

        /**
         * privateIt is passed straight to ArrayUuidList; the given TAG is used for this list's log
         * lines.
         */
        public SubFuncList(String TAG, SubFuncBase subFuncBase,
                FuncBase privateIt) {
            super(privateIt);
            this.subFuncBase = subFuncBase;
            this.TAG = TAG;
        }

        public SubFuncList(
                SubFuncBase subFuncBase,
                FuncBase privateIt) {
            this(SubFuncBase.TAG, subFuncBase, privateIt);
        }

        /**
         * A null child is refused with false and nothing is added. Otherwise the forwarding
         * observer is attached before the child is stored.
         */
        @Override
        public boolean add(FuncBase funcBase) {
            if (funcBase == null) {
                return false;
            }

            Log.d(TAG, "add(" + funcBase.getClass().getSimpleName());
            funcBase.addObserver(myObserver);
            return super.add(funcBase);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Expose
        @SerializedName("PARENT")
        @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "there is no need to restore subFuncBase")
        private final transient SubFuncBase subFuncBase;

        // Forwards changes of any child function to the parent.
        private transient Observer myObserver = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                final String FUNC_NAME = "update(";
                Log.d(TAG, FUNC_NAME + Preconditions.checkNotNull(observable).getClass()
                        .getSimpleName());
                subFuncBase.setChanged();
                subFuncBase.notifyObservers(data);
            }
        };

        @Expose
        @SerializedName("TAG")
        private final String TAG;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Expose
    @SerializedName("subFuncList")
    private SubFuncList subFuncList = new SubFuncList(TAG, this, new FuncBase());

    public SubFuncList getSubFuncList() {
        return subFuncList;
    }

    /**
     * VISIBLE wins as soon as one child has it. Otherwise the result is INVISIBLE if any child has
     * that, else GONE, which is also the result with no children. For example, children GONE,
     * INVISIBLE, GONE give INVISIBLE. The base value is written only when it differs.
     */
    private void updateVisiblity() {
        int i = View.GONE;
        for (FuncBase sub : getSubFuncList()) {
            if (sub.getVisibility() == View.VISIBLE) {
                i = View.VISIBLE;
                break;
            } else if (sub.getVisibility() == View.INVISIBLE) {
                i = View.INVISIBLE;
            }
        }
        if (super.getVisibility() != i) {
            super.setVisibility(i);
        }
    }

    /**
     * Recomputed on every read, so a child's change shows up without any event. A value set
     * directly on this object is replaced at the next read unless it matches what the children
     * give.
     */
    @Override
    public int getVisibility() {
        updateVisiblity();
        return super.getVisibility();
    }

}
