// Stand-in for the data binding runtime's DataBindingComponent: the (here empty) holder of binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
