package app.dynamic;

public final class LoadResult {
	public int status;
	public int version;
	public int flags;

	/**
	 * These explicit zeros equal the int defaults, so both constructors yield the same state.
	 */
	public LoadResult() {
		status = 0;
		version = 0;
		flags = 0;
	}

	// The argument is ignored; all fields keep their default values.
	public LoadResult(int i) {
	}
}
