/**
 * Type of an unused GameCanvas field; it carries nothing.
 */
final class Scene {
}
