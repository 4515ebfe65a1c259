/*
 * Base Parcelable for saved view state that wraps a parent state and reads it back with this
 * class's own class loader. EMPTY_STATE represents "no parent state". It is written to a parcel as
 * null and turned back into EMPTY_STATE when read.
 */
package devTools.sGridView;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public abstract class ClassLoaderSavedState implements Parcelable {

	public static final ClassLoaderSavedState EMPTY_STATE = new ClassLoaderSavedState() {
	};

	private Parcelable superState = EMPTY_STATE;
	private ClassLoader classLoader;

	@SuppressWarnings("ConstantConditions")
	private ClassLoaderSavedState() {
		superState = null;
		classLoader = null;
	}

	/**
	 * The parcel is read with the loader that defined this class.
	 */
	protected ClassLoaderSavedState(Parcel in) {
		classLoader = getClass().getClassLoader();
		Parcelable superState = in.readParcelable(classLoader);
		// A null parent read from the parcel is replaced by EMPTY_STATE, so getSuperState never
		// returns null here.
		this.superState = superState != null ? superState : EMPTY_STATE;
	}

	protected ClassLoaderSavedState(Parcelable superState, ClassLoader classLoader) {
		this.classLoader = classLoader;
		if (superState == null) {
			throw new IllegalArgumentException("superState must not be null");
		}
		// EMPTY_STATE is stored as null, so writeToParcel writes a null parent for it.
		this.superState = superState != EMPTY_STATE ? superState : null;
	}

	public final Parcelable getSuperState() {
		return superState;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(superState, flags);
	}

	public static final Parcelable.Creator<ClassLoaderSavedState> CREATOR
			= new Creator<ClassLoaderSavedState>() {
		@Override
		public ClassLoaderSavedState createFromParcel(Parcel in) {
			// This creator accepts only parcels holding a null parent and always returns the
			// shared EMPTY_STATE.
			Parcelable superState = in.readParcelable(null);
			if (superState != null) {
				throw new IllegalStateException("superState must be null");
			}
			return EMPTY_STATE;
		}

		@Override
		public ClassLoaderSavedState[] newArray(int size) {
			return new ClassLoaderSavedState[size];
		}
	};
}
