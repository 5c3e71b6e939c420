package navigation;

/**
 * Abstract class with no members that cannot be instantiated.
 */
public abstract class NavigationUtils {
}
