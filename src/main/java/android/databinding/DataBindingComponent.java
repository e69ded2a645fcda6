package android.databinding;

/**
 * The binding component that the data binding compiler generates for an app. The app's layouts
 * use no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
