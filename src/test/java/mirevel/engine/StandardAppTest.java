/*
 * Builds an app directory by hand and checks what config reads from it: the ${appName} placeholder
 * in a channel file name, overrides from app-env.xml, and failure on an unknown nature. write is
 * shared by the other tests to lay out app files.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.core.impl.ServerImpl;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.exception.ErrorsException;

public class StandardAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// mkdirs lets callers name files in folders not yet created; the text is written as UTF-8.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void appEnvParamsAndNatures() throws Exception {
		File home = tmp.getRoot();
		File appDir = new File(home, "app/e");
		// ${appName} becomes the app name e, so the channel is read from e.xml.
		write(appDir, "app.xml", "<app desc='test' stage='TOOL'><channels><channel name='c' file='${appName}.xml'/></channels></app>");
		write(appDir, "e.xml", "<channel desc='渠道'><process/></channel>");
		write(appDir, "app-env.xml", "<Configure><Set name='desc'>环境</Set>"
				+ "<Call name='putInstance'><Arg>greeting</Arg><Arg>hi</Arg></Call></Configure>");
		ServerImpl server = new ServerImpl(home.getPath());
		StandardApp app = new StandardApp("e", appDir.getPath(), server);
		app.config();
		// app-env.xml wins over app.xml: its Set replaces desc 'test', and its Call stores 'hi'
		// under the key greeting.
		assertEquals("环境", app.getDesc());
		assertEquals("hi", app.getInstance("greeting"));
		assertEquals("渠道", app.getInstance(TdChannelContainer.class).getChannel("c").getDesc());

		write(appDir, "app.xml", "<app natures='base,nosuch' stage='TOOL'/>");
		try {
			new StandardApp("e", appDir.getPath(), server).config();
			fail("不能识别的nature");
		} catch (ErrorsException e) {
			// The error names the unrecognised nature.
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
