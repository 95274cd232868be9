/**
 * The layout under the name that the splash, list and loading screens use: the same static
 * rectangles and sizes as LayoutConfig, which configureLayout fills.
 */
class Layout extends LayoutConfig {
}
