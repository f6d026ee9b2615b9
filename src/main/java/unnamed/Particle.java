/*
 * One slot of a WeatherParticles effect: position, velocity, age and frame, moved by update and
 * drawn by draw.
 */
package unnamed;

final class Particle {
    int x;
    int y;
    int dx;
    int dy;
    int age;
    int maxAge;
    int life;
    int frameIndex;
    boolean done;
}
