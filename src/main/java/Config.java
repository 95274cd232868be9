/**
 * The display size, held in one place: GameCanvas sets it when it is created and on every size
 * change, before LayoutConfig.configureLayout lays the screens out for it.
 */
final class Config {
    static int displayWidth;
    static int displayHeight;
}
