package android.databinding;

/**
 * Stand-in for the data-binding library's ObservableInt (com.android.databinding:library, which is
 * not served here): it holds an int value. Only the members the app calls are written.
 */
public class ObservableInt {
    private int mValue;

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }
}
