/*
 * Point whose int x and y survive Java serialization: the fields it inherits from Point are
 * written and read by hand in writeObject and readObject.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.Point;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable Point, e.g. a dpi pair or a size in pixels.
 */
public class PointS extends Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public PointS() {
        super();
    }

    public PointS(int x, int y) {
        super(x, y);
    }

    /**
     * x goes before y, and readObject must read them in the same order or a stored point comes
     * back with its coordinates swapped.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
    }
}
