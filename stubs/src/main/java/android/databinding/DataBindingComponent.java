/*
 * Stand-in for android.databinding.DataBindingComponent of the data-binding runtime
 * (com.android.databinding:library, not served). The app's bindings only pass it along.
 */
package android.databinding;

public interface DataBindingComponent {
}
