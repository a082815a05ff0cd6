/*
 * Starts Equinox and ends the process once the application returns, with its exit code. (Equinox's
 * own main keeps the framework, and so the process, running after the application ends.)
 */
public class Launch {

	public static void main(String[] args) throws Exception {
		Object result = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
		// A result that is not an Integer, null included, ends the process with exit code 1.
		System.exit(result instanceof Integer ? (Integer) result : 1);
	}
}
