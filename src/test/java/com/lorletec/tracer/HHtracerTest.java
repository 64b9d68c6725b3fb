/*
 * Checks that HHtracer works as a log4j appender, both inside a full RdesktopHH session started in
 * a child JVM and when given an event with a null message.
 */
package com.lorletec.tracer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import standin.TerminalServer;

/** A session whose log4j configuration names HHtracer writes its log through hhjtrace. */
public class HHtracerTest {
	@Test
	public void sessionLogGoesThroughTheNativeLibrary() throws Exception {
		TerminalServer ts = new TerminalServer(0, new PrintStream(new ByteArrayOutputStream()));
		File config = File.createTempFile("trace", ".properties");
		Files.writeString(config.toPath(), "log4j.rootLogger=INFO, T\nlog4j.appender.T=com.lorletec.tracer.HHtracer\n");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target/native",
				"-cp", System.getProperty("java.class.path"), "com.lorletec.rdp.RdesktopHH", "--log4j_config",
				config.getPath(), "-t", "" + ts.getPort(), "127.0.0.1").start();
		// Three seconds lets the session log in before closing the server ends it.
		Thread.sleep(3000);
		ts.close();
		// readAllBytes returns only after the child closes its standard error, which is where both
		// expected session lines must appear.
		String err = new String(p.getErrorStream().readAllBytes());
		assertTrue(err, err.contains("20000 com.lorletec.rdp.SessionManager NetManSessionID: 0"));
		assertTrue(err, err.contains("20000 com.lorletec.rdp.SessionManager Delete Session: 0"));
	}

	@Test
	public void aNullMessageIsTraced() {
		// The test passes as long as appending an event whose message is null does not throw.
		new HHtracer().doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("trace"), Level.INFO, null, null));
	}
}
