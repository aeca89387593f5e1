/*
 * Builds and runs java child-process command lines. buildCommandLine quotes each argument into one
 * string, split reverses that quoting, and runCmd executes the split arguments while daemon
 * threads pump the child's stdout and stderr. The quoting rules in buildCommandLine and split must
 * stay in step, because runCmd only receives the joined string.
 */
package mirevel.start;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** 启动java子进程 */
public class Runner {

	/** 命令行: 含空白或引号的参数加双引号(内部的\和"前加\), runCmd据此切分 */
	public static String buildCommandLine(String javaHome, List<String> jvmArgs, Classpath classpath,
			String mainClass, List<String> args) {
		String home = javaHome != null ? javaHome : System.getProperty("java.home");
		// The executable is home/bin/java; with no javaHome, the current JVM's java.home is used.
		List<String> cmd = Lists.newArrayList(new File(new File(home, "bin"), "java").getPath());
		if (jvmArgs != null)
			cmd.addAll(jvmArgs);
		if (classpath != null) {
			cmd.add("-cp");
			cmd.add(classpath.toString());
		}
		cmd.add(mainClass);
		if (args != null)
			cmd.addAll(args);
		StringBuilder sb = new StringBuilder();
		for (String arg : cmd) {
			if (sb.length() > 0)
				sb.append(' ');
			// Plain arguments stay bare; empty ones, or ones with whitespace, quotes or
			// backslashes, are wrapped, e.g. a b\c becomes "a b\\c".
			sb.append(!arg.isEmpty() && arg.matches("[^\\s\"\\\\]+") ? arg
					: '"' + arg.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		}
		return sb.toString();
	}

	/**
	 * Splits on unquoted whitespace. A quote toggles quoted mode and is not kept, and inside
	 * quotes a backslash before \ or " yields that character. A token starts at its first
	 * non-blank character, so "" yields an empty argument: java "" x gives three items.
	 */
	static List<String> split(String cmd) {
		List<String> list = Lists.newArrayList();
		StringBuilder sb = null;
		boolean quoted = false;
		for (int i = 0; i < cmd.length(); i++) {
			char c = cmd.charAt(i);
			if (!quoted && Character.isWhitespace(c)) {
				if (sb != null)
					list.add(sb.toString());
				sb = null;
				continue;
			}
			if (sb == null)
				sb = new StringBuilder();
			if (c == '"')
				quoted = !quoted;
			else if (quoted && c == '\\' && i + 1 < cmd.length() && "\\\"".indexOf(cmd.charAt(i + 1)) >= 0)
				sb.append(cmd.charAt(++i));
			else
				sb.append(c);
		}
		if (sb != null)
			list.add(sb.toString());
		return list;
	}

	/** 启动进程, 其输出由后台线程复制到out/err; env不为null时为子进程的全部环境变量(名=值) */
	public static Process runCmd(String cmd, File dir, OutputStream out, OutputStream err, String[] env)
			throws IOException {
		// With a null env the child inherits this process's environment, and with a null dir it
		// runs in the current directory.
		Process process = Runtime.getRuntime().exec(split(cmd).toArray(new String[0]), env, dir);
		// Both streams are drained, since a child can block once an unread pipe buffer fills.
		copy(process.getInputStream(), out);
		copy(process.getErrorStream(), err);
		return process;
	}

	private static void copy(InputStream in, OutputStream out) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try (InputStream is = in) {
					for (int n; (n = is.read(buf)) != -1;) {
						// With a null target the stream is still read to the end and its bytes are
						// discarded.
						if (out != null) {
							out.write(buf, 0, n);
							out.flush();
						}
					}
				} catch (IOException e) {
					// 进程已结束
				}
			}
		}, "Runner-output");
		// Daemon threads, so the copiers never keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
