package android.databinding;

/**
 * The per-app interface that the data binding compiler generates. It gets one getter for each
 * class holding instance @BindingAdapter methods; this app's only adapter,
 * BindingAdapters.setNumber, is static, so the interface declares nothing and every binding
 * accepts a null component.
 */
public interface DataBindingComponent {
}
