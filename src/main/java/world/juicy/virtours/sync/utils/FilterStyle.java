/*
 * Four filter style constants; LEGACY is deprecated.
 */
package world.juicy.virtours.sync.utils;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public enum FilterStyle {
	EXPLORER_CONTROLLER,
	CLIENT,
	IGNORE_VISIBILITY,
	@Deprecated
	LEGACY
}
