package world.juicy.virtours.sync.panic;

public class RuntimeExceptionHandler {

	private static class Holder {
		/**
		 * Initialized on first call to Instance(), when the JVM loads Holder; class loading makes
		 * this lazy and thread-safe.
		 */
		static final RuntimeExceptionHandler mInstance = new RuntimeExceptionHandler();
	}

	private IRuntimeException runtimeExceptionHandler;

	// declaration

	private RuntimeExceptionHandler() {}

	// getter/setter

	public static RuntimeExceptionHandler Instance() {
		return Holder.mInstance;
	}

	public void setRuntimeExceptionHandler(IRuntimeException handler) {
		runtimeExceptionHandler = handler;
	}

	// the façade interface

	public void mThrow(String exceptionMessage) {
		// With no handler set, the message is silently dropped and execution continues.
		if (null != runtimeExceptionHandler) { // prevent null exception in case someone forgets to assign an handler
			runtimeExceptionHandler.onRuntimeException(exceptionMessage);
		}
	}

	// design patterns support

	public interface IRuntimeException {

		void onRuntimeException(String exceptionMessage);
	}
}
