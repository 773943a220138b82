/*
 * Implements VersionedParcel on an android.os.Parcel, framing each field as a size int, then the
 * field id, then its payload. Writers open a field with setOutputField, which leaves a placeholder
 * size that closeField back-patches once the payload is written. Readers walk those headers with
 * readField until the wanted id turns up, leaving the Parcel at that field's payload. Sub-parcels
 * share the Parcel and the reflection caches but cover a narrower range.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelBackedVersionedParcel extends VersionedParcel {
    public final Parcel mParcel;
    public final int mOffset;
    public final int mEnd;
    public final String mPrefix;

    // Parcel specific fields.
    public final SparseIntArray mPositionLookup;
    /**
     * Id of the field being written; -1 before the first setOutputField, in which case closeField
     * does nothing.
     */
    public int mFieldId;
    /**
     * Id from the last header readField consumed; -1 until one is read.
     */
    public int mCurrentField;
    /**
     * Position of the next unread header; readField advances it by each header's size until it
     * reaches mEnd.
     */
    public int mNextRead;

    public ParcelBackedVersionedParcel(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelBackedVersionedParcel(Parcel parcel, int offset, int end, String prefix,
                       ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
                       ArrayMap<String, Class> cache) {
        super(readCache, writeCache, cache);
        mPositionLookup = new SparseIntArray();
        mFieldId = -1;
        mCurrentField = -1;
        mParcel = parcel;
        mOffset = offset;
        mEnd = end;
        mNextRead = mOffset;
        mPrefix = prefix;
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The sub-parcel starts at the current Parcel position and ends where the enclosing field
        // ends, or at this parcel's own end if no header has been read yet.
        return new ParcelBackedVersionedParcel(mParcel, mParcel.dataPosition(),
                mNextRead == mOffset ? mEnd : mNextRead, mPrefix + "  ",
                mReadCache, mWriteCache, mParcelizerCache);

    }

    @Override
    public void setOutputField(int fieldId) {
        closeField();
        mFieldId = fieldId;
        // Remembers where this field's header starts so closeField can come back and fill in the
        // size.
        mPositionLookup.put(fieldId, mParcel.dataPosition());
        mParcel.writeInt(0); // Write a dummy size for now
        mParcel.writeInt(fieldId);
    }

    @Override
    public void closeField() {
        if (mFieldId >= 0) {
            int currentPos = mPositionLookup.get(mFieldId);
            int dataPos = mParcel.dataPosition();
            // Overwrite the dummy size
            mParcel.setDataPosition(currentPos);
            // The size counts from the start of the header: a header at 100 with one int of
            // payload ends at 112 and records 12, which readField adds to 100 to reach the next
            // header.
            mParcel.writeInt(dataPos - currentPos);
            // Reset the position to the end of the parcel
            mParcel.setDataPosition(dataPos);
        }
    }

    @Override
    public boolean readField(int fieldId) {
        while (mNextRead < mEnd) {
            // If the currentField field was the one we were looking for, return true
            if (mCurrentField == fieldId) {
                return true;
            } else if (String.valueOf(mCurrentField).compareTo(String.valueOf(fieldId)) > 0) {
                // We can stop reading, since field ID's are assumed to be in ascending order.
                return false;
            }
            // Skip to the next field
            mParcel.setDataPosition(mNextRead);
            int size = mParcel.readInt();
            // After these two reads the Parcel sits at this field's payload, so a match on the
            // next pass leaves the caller's reads starting there.
            mCurrentField = mParcel.readInt();
            mNextRead += size;
        }

        // Covers the last field in range, whose header is consumed by the final loop pass.
        return mCurrentField == fieldId;
    }

    @Override
    public void writeBoolean(boolean val) {
        mParcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeInt(int val) {
        mParcel.writeInt(val);
    }

    @Override
    public void writeCharSequence(CharSequence s) {
        TextUtils.writeToParcel(s, mParcel, 0);
    }

    @Override
    public void writeByteArray(byte[] val) {
        if (val != null) {
            // The explicit length lets readByteArray allocate an array of exactly that size; -1
            // marks null.
            mParcel.writeInt(val.length);
            mParcel.writeByteArray(val);
        } else {
            mParcel.writeInt(-1);
        }
    }

    @Override
    public void writeParcelable(Parcelable p) {
        mParcel.writeParcelable(p, 0);
    }

    @Override
    public void writeString(String s) {
        mParcel.writeString(s);
    }

    @Override
    public int readInt() {
        return mParcel.readInt();
    }

    @Override
    public boolean readBoolean() {
        // Any non-zero int reads as true.
        return 0 != mParcel.readInt();
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
    }

    @Override
    public byte[] readByteArray() {
        int len = mParcel.readInt();
        if (len < 0) {
            return null;
        }

        byte[] bytes = new byte[len];
        mParcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return mParcel.readParcelable(ParcelBackedVersionedParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return mParcel.readString();
    }
}
