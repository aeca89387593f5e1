/*
 * Accumulates classpath entries for a child process in insertion order, seeded from this JVM's
 * java.class.path; toString joins them with the platform path separator.
 */
package mirevel.start;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/** 子进程的classpath: 从本JVM的classpath开始 */
public class Classpath {
	/**
	 * A linked set keeps the order entries were first added, and adding the same path again
	 * changes nothing.
	 */
	private final Set<String> paths = Sets.newLinkedHashSet();

	public Classpath() {
		for (String path : Splitter.on(File.pathSeparator).omitEmptyStrings()
				.split(System.getProperty("java.class.path", "")))
			addComponent(path);
	}

	/** 加入目录中的jar文件, 目录不存在时什么也不做 */
	public void addJars(File dir, boolean recursive) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Sorting keeps the jar order the same whatever order the file system lists them in.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					addJars(f, true);
			} else if (f.getName().endsWith(".jar")) {
				paths.add(f.getCanonicalPath());
			}
		}
	}

	public void addComponent(File file) {
		paths.add(file.getAbsolutePath());
	}

	public void addComponent(String path) {
		addComponent(new File(path));
	}

	@Override
	public String toString() {
		return Joiner.on(File.pathSeparator).join(paths);
	}
}
