package androidx.databinding;

/**
 * The app's binding components. The app's layouts use no instance binding adapters, so it has no
 * members.
 */
public interface DataBindingComponent {
}
