package game2;

/*
 * A timed effect that counts ticks until its lifetime ends.
 */

public final class TimedEffect {

	long lastTick;
	int lifetime = 1;
	int count;
}
