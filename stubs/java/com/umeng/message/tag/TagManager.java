// Stand-in for the Umeng push SDK's tag manager.
// No push service stands behind it to store tags, so every add reports failure.
package com.umeng.message.tag;

public class TagManager {
	/** Adds tags; the result tells whether it worked. */
	public Result add(String... tags) {
		return new Result("fail", tags.length);
	}

	/** Result of a tag call. */
	public static class Result {
		public final String status;
		public final int count;

		public Result(String status, int count) {
			this.status = status;
			this.count = count;
		}

		@Override
		public String toString() {
			return "status:" + status + ", tags:" + count;
		}
	}
}
