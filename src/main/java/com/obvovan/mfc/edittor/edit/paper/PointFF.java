package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * PointF that can be serialized with PaperViewParam and parcelled as itself.
 */
public class PointFF extends PointF implements Serializable {

    private static final long serialVersionUID = 1L;

    public PointFF() {
        super();
    }

    public PointFF(float x, float y) {
        super(x, y);
    }

    public PointFF(PointF src) {
        super(src.x, src.y);
    }

    /**
     * Scales in place, e.g. (300,300) scaled by (0.5,2) becomes (150,600).
     */
    public PointFF scale(double scaleX, double scaleY) {
        x = (float) (x * scaleX);
        y = (float) (y * scaleY);
        return this;
    }

    /**
     * PointF's own writeToParcel writes x then y, which this reads back.
     */
    public static final Parcelable.Creator<PointFF> CREATOR = new Parcelable.Creator<PointFF>() {
        @Override
        public PointFF createFromParcel(Parcel in) {
            PointFF r = new PointFF();
            r.readFromParcel(in);
            return r;
        }

        @Override
        public PointFF[] newArray(int size) {
            return new PointFF[size];
        }
    };

    /**
     * PointF is not Serializable, so its fields are written here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        x = in.readFloat();
        y = in.readFloat();
    }
}
