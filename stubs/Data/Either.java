// Stand-in for `Data.Either` (served by no repository), written for this project.
package Data;

public abstract class Either<L, R> {

	public static <L, R> Either<L, R> Left(L value) {
		return new Left<L, R>(value);
	}

	public static <L, R> Either<L, R> Right(R value) {
		return new Right<L, R>(value);
	}

	public static final class Left<L, R> extends Either<L, R> {
		private final L value;

		Left(L value) {
			this.value = value;
		}

		public L getLeft() {
			return value;
		}
	}

	public static final class Right<L, R> extends Either<L, R> {
		private final R value;

		Right(R value) {
			this.value = value;
		}

		public R getRight() {
			return value;
		}
	}
}
