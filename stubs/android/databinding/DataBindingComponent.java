// Stands in for android.databinding.DataBindingComponent of the data-binding runtime library (not
// served anywhere).
package android.databinding;

/**
 * The component that would supply instance binding adapters. The app's bindings use only static
 * adapters, so it has no members and null is a valid value.
 */
public interface DataBindingComponent {
}
