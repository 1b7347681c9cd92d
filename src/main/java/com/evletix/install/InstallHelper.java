package com.evletix.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Silent install, quick install and system-app removal through the su shell of a rooted
 * device. Without a su binary at the device's system paths every root call fails.
 */
public class InstallHelper {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su" };
	private static InstallHelper instance;

	public static synchronized InstallHelper getInstance() {
		if (instance == null) {
			instance = new InstallHelper();
		}
		return instance;
	}

	/**
	 * Returns the first of the two paths that exists, or null. The file system is checked again on
	 * every call.
	 */
	private String suPath() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** True when the device has a su binary. */
	public boolean isRooted() {
		return suPath() != null;
	}

	public boolean isQuickInstallSupported() {
		return isRooted();
	}

	/** Asks su for a root shell; true when it is granted. */
	public boolean requestRoot() {
		// Granted only when the shell exits with 0 and the output of id shows uid=0.
		InstallResult result = runShell("id");
		return result.isSuccess() && result.getOutput().contains("uid=0");
	}

	public boolean hasRootPermission() {
		return requestRoot();
	}

	public boolean isRootAvailable() {
		return requestRoot();
	}

	/** Silent install needs nothing but a granted root shell. */
	public boolean enableAutoInstall() {
		return requestRoot();
	}

	public boolean enableQuickInstall() {
		return requestRoot();
	}

	/** Installs (or replaces) the APK with pm as root. */
	public InstallResult install(String apkPath) {
		// The exit code alone is not taken as success; pm's output must also contain "Success".
		InstallResult result = runShell("pm install -r " + quote(apkPath));
		return new InstallResult(result.isSuccess() && result.getOutput().contains("Success"),
				result.getOutput(), result.getErrorOutput());
	}

	public void runCommand(String command) {
		runShell(command);
	}

	/** Remounts /system writable and copies a system APK to the destination. */
	public boolean moveSystemApp(String systemApk, String destination) {
		// Both commands run in one shell, one per line. Success is the shell's exit status, which
		// comes from the last command, cat.
		return runShell("mount -o remount,rw /system\ncat " + quote(systemApk) + " > "
				+ quote(destination)).isSuccess();
	}

	/** Deletes a system APK file. */
	public InstallResult runUninstall(String systemApk) {
		return runShell("rm " + quote(systemApk));
	}

	public void removePackage(String packageName) {
		runShell("pm uninstall " + quote(packageName));
	}

	/** Runs the script in a su shell and waits for it; without su it fails at once. */
	public InstallResult runShell(String script) {
		String su = suPath();
		if (su == null) {
			// Every root call ends here on a device without su.
			return new InstallResult(false, "", "no root");
		}
		try {
			Process process = Runtime.getRuntime().exec(su);
			OutputStream in = process.getOutputStream();
			// The added exit ends the su shell, so reading its output reaches end of stream and
			// waitFor returns.
			in.write((script + "\nexit\n").getBytes("UTF-8"));
			in.flush();
			in.close();
			String output = read(process.getInputStream());
			String error = read(process.getErrorStream());
			return new InstallResult(process.waitFor() == 0, output, error);
		} catch (Exception e) {
			// A failure to start or talk to su gives a failed result with the exception text as
			// error output.
			return new InstallResult(false, "", e.toString());
		}
	}

	private static String read(InputStream stream) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Single-quotes the value for the shell, turning each ' into '\''. For example, it's becomes
	 * 'it'\''s'.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
