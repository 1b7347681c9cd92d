// Stand-in for the Umeng push SDK's tag manager (obfuscated names kept as the app uses them).
// No push service stands behind it to store tags, so every add reports failure.
package com.umeng.message.c;

public class a_2 {
	/** Adds tags; the result tells whether it worked. */
	public a_3 a(String... tags) {
		return new a_3("fail", tags.length);
	}

	/** Result of a tag call. */
	public static class a_3 {
		public final String status;
		public final int count;

		public a_3(String status, int count) {
			this.status = status;
			this.count = count;
		}

		@Override
		public String toString() {
			return "status:" + status + ", tags:" + count;
		}
	}
}
