package store;

/*
 * Stand-in for the phone's app-store purchase service, which no phone here has: nothing is
 * bought, so it always answers unpaid. Only a test's own call may set it.
 */
public final class Purchase {

	private static boolean paid;

	public static boolean isPaid() {
		return paid;
	}

	/* for tests only */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}
}
