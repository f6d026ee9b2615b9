/*
 * Settings that scripts change: script command A stores the volume here.
 */
package unnamed;

final class Config {
    static int volume;
}
